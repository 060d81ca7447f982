/*
 * Inherits only standard JPA CRUD and paging operations for URL mapping entities.
 */
package ai.jaltetro.admin.core.repository.settings;

import ai.jaltetro.admin.core.entity.settings.SysUrlMappingEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SysUrlMappingRepository extends JpaRepository<SysUrlMappingEntity, Long> {
}
