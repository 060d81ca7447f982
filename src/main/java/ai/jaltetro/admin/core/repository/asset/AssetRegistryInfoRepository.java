package ai.jaltetro.admin.core.repository.asset;

import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * AssetRegistryInfo Repository
 * Provides data access for asset registries
 */
@Repository
public interface AssetRegistryInfoRepository extends JpaRepository<AssetRegistryInfoEntity, Long> {

    /**
     * Find by registry ID
     */
    Optional<AssetRegistryInfoEntity> findByRegistryId(String registryId);

    /**
     * Find by registry ID and config type
     */
    Optional<AssetRegistryInfoEntity> findByRegistryIdAndConfigType(String registryId, String configType);

    /**
     * Check if registry exists with given ID and type
     */
    boolean existsByRegistryIdAndConfigType(String registryId, String configType);

    /**
     * Find all registries by level
     */
    List<AssetRegistryInfoEntity> findByRegistryLevel(String registryLevel);

    /**
     * Find all registries by organization
     */
    List<AssetRegistryInfoEntity> findByAffiliatedOrganization(String affiliatedOrganization);

    /**
     * Find all registries by project
     */
    List<AssetRegistryInfoEntity> findByAffiliatedProject(String affiliatedProject);

    /**
     * Find registries by level, project and config type
     */
    List<AssetRegistryInfoEntity> findByRegistryLevelAndAffiliatedProjectAndConfigType(
            String registryLevel, String affiliatedProject, String configType);

    /**
     * Find shared registries for an organization
     */
    List<AssetRegistryInfoEntity> findByRegistryLevelAndAffiliatedOrganizationAndConfigTypeAndIsShare(
            String registryLevel, String affiliatedOrganization, String configType, Boolean isShare);

    /**
     * Find all registries by config type
     */
    List<AssetRegistryInfoEntity> findByConfigType(String configType);

    /**
     * Find registries by level and configType
     */
    List<AssetRegistryInfoEntity> findByRegistryLevelAndConfigType(
            String registryLevel, String configType);

    /**
     * Find by GUID
     */
    Optional<AssetRegistryInfoEntity> findByGuid(String guid);

    /**
     * Find by GUID and config type
     */
    Optional<AssetRegistryInfoEntity> findByGuidAndConfigType(String guid, String configType);
}
