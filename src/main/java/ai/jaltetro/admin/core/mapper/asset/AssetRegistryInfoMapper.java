/*
 * Converts asset registry records between the persistence entity, the read DTO, and the create and
 * update requests, using static methods only. toDTO copies each field one to one, and
 * toDTOWithDynamicUrl builds on it, then rewrites the host part of the download URL through
 * replaceDownloadUrlBase. toEntity builds a new entity from a create request, while updateEntity
 * patches an existing entity in place with the request's non-null fields. No state is shared
 * beyond one constant.
 */
package ai.jaltetro.admin.core.mapper.asset;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.asset.CreateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.asset.UpdateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;

/**
 * 资产注册表映射器
 */
public final class AssetRegistryInfoMapper {

    /**
     * Marker used to split a stored download URL: everything from its first occurrence onward is
     * kept as the resource path when the base is swapped.
     */
    private static final String ARTIFACTS_PATH_PREFIX = "/_artifacts";

    /**
     * Private so the class is used only through its static methods.
     */
    private AssetRegistryInfoMapper() {
    }

    /**
     * Entity -> DTO
     */
    public static AssetRegistryInfoDTO toDTO(AssetRegistryInfoEntity entity) {
        // A null entity maps to null rather than to an empty DTO.
        if (entity == null) {
            return null;
        }
        AssetRegistryInfoDTO dto = new AssetRegistryInfoDTO();
        dto.setId(entity.getId());
        dto.setRegistryLevel(entity.getRegistryLevel());
        dto.setRegistryId(entity.getRegistryId());
        dto.setConfigType(entity.getConfigType());
        dto.setAffiliatedOrganization(entity.getAffiliatedOrganization());
        dto.setAffiliatedProject(entity.getAffiliatedProject());
        dto.setGuid(entity.getGuid());
        dto.setName(entity.getName());
        dto.setDescription(entity.getDescription());
        dto.setVersion(entity.getVersion());
        dto.setDownloadUrl(entity.getDownloadUrl());
        dto.setPath(entity.getPath());
        dto.setEntryPoint(entity.getEntryPoint());
        dto.setCommands(entity.getCommands());
        dto.setScenario(entity.getScenario());
        dto.setIsShare(entity.getIsShare());
        dto.setDateCreated(entity.getDateCreated());
        dto.setDateUpdated(entity.getDateUpdated());
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setUpdatedBy(entity.getUpdatedBy());
        return dto;
    }

    /**
     * Entity -> DTO with dynamic downloadUrl replacement based on runtime configuration
     *
     * @param entity
     * @param currentBaseUrl 当前系统的baseUrl
     * @return
     */
    public static AssetRegistryInfoDTO toDTOWithDynamicUrl(AssetRegistryInfoEntity entity, String currentBaseUrl) {
        if (entity == null) {
            return null;
        }
        // Reuses the plain copy so both conversions stay in step; only downloadUrl may change
        // afterwards.
        AssetRegistryInfoDTO dto = toDTO(entity);
        // 动态替换downloadUrl中的baseUrl
        if (dto.getDownloadUrl() != null && currentBaseUrl != null) {
            dto.setDownloadUrl(replaceDownloadUrlBase(entity.getDownloadUrl(), currentBaseUrl));
        }
        return dto;
    }

    /**
     * 替换downloadUrl中的baseUrl部分
     *
     * @param originalUrl 原始URL (如: http://old-host:8080/_artifacts/assets/...)
     * @param newBaseUrl  新的baseUrl (如: http://new-host:9090)
     * @return 替换后的URL
     */
    private static String replaceDownloadUrlBase(String originalUrl, String newBaseUrl) {
        if (originalUrl == null || newBaseUrl == null) {
            return originalUrl;
        }

        // 查找 /_artifacts 的位置，提取资源路径部分
        int pathIndex = originalUrl.indexOf(ARTIFACTS_PATH_PREFIX);
        // Only a match after position 0 counts: a URL without the prefix (-1) or one that already
        // starts with /_artifacts (0) is returned unchanged, so relative paths are never given a
        // base.
        if (pathIndex > 0) {
            String resourcePath = originalUrl.substring(pathIndex);
            return newBaseUrl + resourcePath;
        }

        return originalUrl;
    }

    /**
     * DTO -> Entity
     */
    public static AssetRegistryInfoEntity toEntity(CreateAssetRegistryInfoRequest request) {
        if (request == null) {
            return null;
        }
        // Only request fields are copied; id, timestamps and creator fields are not set here.
        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        entity.setRegistryLevel(request.getRegistryLevel());
        entity.setRegistryId(request.getRegistryId());
        entity.setConfigType(request.getConfigType());
        entity.setAffiliatedOrganization(request.getAffiliatedOrganization());
        entity.setAffiliatedProject(request.getAffiliatedProject());
        entity.setGuid(request.getGuid());
        entity.setName(request.getName());
        entity.setDescription(request.getDescription());
        entity.setVersion(request.getVersion());
        entity.setDownloadUrl(request.getDownloadUrl());
        entity.setPath(request.getPath());
        entity.setEntryPoint(request.getEntryPoint());
        entity.setCommands(request.getCommands());
        entity.setScenario(request.getScenario());
        // A missing isShare flag defaults to false, so a new record is unshared unless the request
        // says otherwise.
        entity.setIsShare(request.getIsShare() != null ? request.getIsShare() : false);
        return entity;
    }

    /**
     * Update request -> Entity
     */
    public static void updateEntity(AssetRegistryInfoEntity entity, UpdateAssetRegistryInfoRequest request) {
        // Patches the given entity in place and returns nothing; a null entity or request makes
        // the call a no-op.
        if (entity == null || request == null) {
            return;
        }
        // Each field follows the same rule: null in the request means keep the current value, so
        // an update can change a field but never clear it to null.
        if (request.getRegistryLevel() != null) {
            entity.setRegistryLevel(request.getRegistryLevel());
        }
        if (request.getRegistryId() != null) {
            entity.setRegistryId(request.getRegistryId());
        }
        if (request.getConfigType() != null) {
            entity.setConfigType(request.getConfigType());
        }
        if (request.getAffiliatedOrganization() != null) {
            entity.setAffiliatedOrganization(request.getAffiliatedOrganization());
        }
        if (request.getAffiliatedProject() != null) {
            entity.setAffiliatedProject(request.getAffiliatedProject());
        }
        if (request.getGuid() != null) {
            entity.setGuid(request.getGuid());
        }
        if (request.getName() != null) {
            entity.setName(request.getName());
        }
        if (request.getDescription() != null) {
            entity.setDescription(request.getDescription());
        }
        if (request.getVersion() != null) {
            entity.setVersion(request.getVersion());
        }
        if (request.getDownloadUrl() != null) {
            entity.setDownloadUrl(request.getDownloadUrl());
        }
        if (request.getPath() != null) {
            entity.setPath(request.getPath());
        }
        if (request.getEntryPoint() != null) {
            entity.setEntryPoint(request.getEntryPoint());
        }
        if (request.getCommands() != null) {
            entity.setCommands(request.getCommands());
        }
        if (request.getScenario() != null) {
            entity.setScenario(request.getScenario());
        }
        if (request.getIsShare() != null) {
            entity.setIsShare(request.getIsShare());
        }
    }

}
