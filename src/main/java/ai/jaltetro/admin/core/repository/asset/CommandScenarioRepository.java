package ai.jaltetro.admin.core.repository.asset;

import ai.jaltetro.admin.core.entity.asset.CommandScenarioEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * CommandScenario Repository
 * Provides data access for command scenarios
 */
@Repository
public interface CommandScenarioRepository extends JpaRepository<CommandScenarioEntity, Long> {

    /**
     * Find scenarios by registry ID
     */
    List<CommandScenarioEntity> findByRegistryId(Long registryId);

    /**
     * Find scenarios by registry ID and config type
     */
    List<CommandScenarioEntity> findByRegistryIdAndConfigType(Long registryId, String configType);

    /**
     * Delete all scenarios for a registry
     */
    void deleteByRegistryId(Long registryId);

    /**
     * Delete all scenarios for a registry by config type
     */
    void deleteByRegistryIdAndConfigType(Long registryId, String configType);

    /**
     * Find scenario by registry ID and command
     */
    Optional<CommandScenarioEntity> findByRegistryIdAndCommand(Long registryId, String command);

    /**
     * Check if command scenario exists for registry
     */
    boolean existsByRegistryIdAndConfigTypeAndCommand(Long registryId, String configType, String command);
}
