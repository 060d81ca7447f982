/*
 * Maps asset repository records between create and update requests, the entity and the DTO through
 * static methods. toEntity builds a new entity and marks it active, toDTO copies fields for
 * display but leaves the stored token out, and updateEntity patches an existing entity with the
 * request's non-null fields.
 */
package ai.jaltetro.admin.core.mapper.repo;

import ai.jaltetro.admin.core.dto.repo.AssetRepositoryDTO;
import ai.jaltetro.admin.core.dto.repo.CreateAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.UpdateAssetRepositoryRequest;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;

/**
 * 资产仓库映射器
 */
public final class AssetRepositoryMapper {

    private AssetRepositoryMapper() {
    }

    public static AssetRepository toEntity(CreateAssetRepositoryRequest request) {
        if (request == null) {
            return null;
        }
        // id and audit fields are not taken from the request; the token is stored on the entity
        // exactly as the request gives it.
        AssetRepository entity = new AssetRepository();
        entity.setAssetLevel(request.getAssetLevel());
        entity.setConfigType(request.getConfigType());
        entity.setRepositorySourceType(request.getRepositorySourceType());
        entity.setBaseUrl(request.getBaseUrl());
        entity.setRepositoryAuthMethod(request.getRepositoryAuthMethod());
        entity.setToken(request.getToken());
        entity.setRepositoryName(request.getRepositoryName());
        entity.setDefaultBranch(request.getDefaultBranch());
        // Status is fixed to Active for every new repository; the create request has no say in it.
        entity.setStatus("Active");
        return entity;
    }

    /**
     * Copies identity, source, auth method, naming, branch, status and audit fields; the token
     * value itself is never copied into the DTO.
     */
    public static AssetRepositoryDTO toDTO(AssetRepository entity) {
        if (entity == null) {
            return null;
        }
        AssetRepositoryDTO dto = new AssetRepositoryDTO();
        dto.setId(entity.getId());
        dto.setAssetLevel(entity.getAssetLevel());
        dto.setConfigType(entity.getConfigType());
        dto.setRepositorySourceType(entity.getRepositorySourceType());
        dto.setBaseUrl(entity.getBaseUrl());
        dto.setRepositoryAuthMethod(entity.getRepositoryAuthMethod());
        
        // 处理token显示逻辑
        if (entity.getToken() != null && !entity.getToken().isEmpty()) {
            dto.setRepositoryAuthMethod(entity.getRepositoryAuthMethod());
        }
        
        dto.setRepositoryName(entity.getRepositoryName());
        dto.setDefaultBranch(entity.getDefaultBranch());
        dto.setStatus(entity.getStatus());
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setUpdatedBy(entity.getUpdatedBy());
        dto.setDateCreated(entity.getDateCreated());
        dto.setDateUpdated(entity.getDateUpdated());
        return dto;
    }

    /**
     * Each request field replaces the entity value only when non-null, so omitted fields keep
     * their values. An empty string is non-null and does overwrite, which for the token replaces
     * the stored one.
     */
    public static void updateEntity(AssetRepository entity, UpdateAssetRepositoryRequest request) {
        if (entity == null || request == null) {
            return;
        }
        if (request.getAssetLevel() != null) {
            entity.setAssetLevel(request.getAssetLevel());
        }
        if (request.getConfigType() != null) {
            entity.setConfigType(request.getConfigType());
        }
        if (request.getRepositorySourceType() != null) {
            entity.setRepositorySourceType(request.getRepositorySourceType());
        }
        if (request.getBaseUrl() != null) {
            entity.setBaseUrl(request.getBaseUrl());
        }
        if (request.getRepositoryAuthMethod() != null) {
            entity.setRepositoryAuthMethod(request.getRepositoryAuthMethod());
        }
        if (request.getToken() != null) {
            entity.setToken(request.getToken());
        }
        if (request.getRepositoryName() != null) {
            entity.setRepositoryName(request.getRepositoryName());
        }
        if (request.getDefaultBranch() != null) {
            entity.setDefaultBranch(request.getDefaultBranch());
        }
        // Unlike creation, status can be taken from the request here, for example to move a
        // repository away from Active.
        if (request.getStatus() != null) {
            entity.setStatus(request.getStatus());
        }
    }
}
