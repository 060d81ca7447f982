/*
 * Static conversions between role requests, RoleEntity and the detail and summary responses.
 * Create and update requests only touch name and displayName. The responses copy id, name and
 * displayName. Every method tolerates null input, returning null or doing nothing instead of
 * throwing.
 */
package ai.jaltetro.admin.core.mapper.auth;

import ai.jaltetro.admin.core.dto.auth.CreateRoleRequest;
import ai.jaltetro.admin.core.dto.auth.RoleDetailResponse;
import ai.jaltetro.admin.core.dto.auth.RoleSummaryResponse;
import ai.jaltetro.admin.core.dto.auth.UpdateRoleRequest;
import ai.jaltetro.admin.core.entity.auth.RoleEntity;

/**
 * 角色映射器
 */
public final class RoleMapper {

    /**
     * Holds only static methods, so no instances are made.
     */
    private RoleMapper() {
    }

    /**
     * Create request -> new entity; the id is left for the database to assign.
     */
    public static RoleEntity toEntity(CreateRoleRequest request) {
        // A null request yields null rather than an empty entity.
        if (request == null) {
            return null;
        }
        RoleEntity entity = new RoleEntity();
        entity.setName(request.getName());
        entity.setDisplayName(request.getDisplayName());
        return entity;
    }

    /**
     * Entity -> detail response
     */
    public static RoleDetailResponse toDetail(RoleEntity entity) {
        if (entity == null) {
            return null;
        }
        // Detail and summary currently carry the same three fields. A field added to one is not
        // added to the other.
        RoleDetailResponse response = new RoleDetailResponse();
        response.setId(entity.getId());
        response.setName(entity.getName());
        response.setDisplayName(entity.getDisplayName());
        return response;
    }

    /**
     * Entity -> summary response
     */
    public static RoleSummaryResponse toSummary(RoleEntity entity) {
        if (entity == null) {
            return null;
        }
        RoleSummaryResponse response = new RoleSummaryResponse();
        response.setId(entity.getId());
        response.setName(entity.getName());
        response.setDisplayName(entity.getDisplayName());
        return response;
    }

    /**
     * Applies the update in place; null fields in the request leave the entity unchanged.
     */
    public static void updateEntity(RoleEntity entity, UpdateRoleRequest request) {
        // If either argument is null, the call does nothing and reports nothing.
        if (entity == null || request == null) {
            return;
        }
        // Only null skips a field. An empty string is applied, so displayName "" replaces the
        // stored display name.
        if (request.getName() != null) {
            entity.setName(request.getName());
        }
        if (request.getDisplayName() != null) {
            entity.setDisplayName(request.getDisplayName());
        }
    }
}
