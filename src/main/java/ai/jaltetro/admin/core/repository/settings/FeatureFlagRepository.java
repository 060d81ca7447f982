/*
 * Spring Data JPA repository for feature flags, looked up, checked and listed by flag key.
 */
package ai.jaltetro.admin.core.repository.settings;

import ai.jaltetro.admin.core.entity.settings.FeatureFlagEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeatureFlagRepository extends JpaRepository<FeatureFlagEntity, Long> {

    /**
     * Empty Optional when no flag has this key.
     */
    Optional<FeatureFlagEntity> findByFlagKey(String flagKey);

    boolean existsByFlagKey(String flagKey);

    // Stable ordering by flag key
    List<FeatureFlagEntity> findAllByOrderByFlagKeyAsc();
}
