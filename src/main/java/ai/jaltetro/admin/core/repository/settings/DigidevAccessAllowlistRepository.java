/*
 * Spring Data JPA repository for allowlist entities with a user-ID existence check.
 */
package ai.jaltetro.admin.core.repository.settings;

import ai.jaltetro.admin.core.entity.settings.DigidevAccessAllowlistEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DigidevAccessAllowlistRepository extends JpaRepository<DigidevAccessAllowlistEntity, Long> {

    /**
     * True when at least one allowlist row matches.
     */
    boolean existsByUserId(Long userId);
}
