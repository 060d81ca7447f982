/*
 * Looks up a single rule by its name, and returns empty when none matches.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.RuleEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RuleRepository extends JpaRepository<RuleEntity, Long> {

    Optional<RuleEntity> findByName(String name);
}
