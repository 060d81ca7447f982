/*
 * Combines a user-rule mapping row, the user it points to (which may be absent), and separately
 * supplied collection and project names into one read-only row for
 * UserRuleMappingRepository.MappingRowProjection. Ids and the rule name come from the mapping,
 * profile fields come from the user, and the two names are returned as given. The mapping must be
 * non-null, while a null user only makes each profile getter return null instead of failing.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;

/**
 * 映射行投影实现类
 *
 * <p>将UserRuleMappingEntity和UserEntity组合成投影对象
 */
public record MappingRowProjectionImpl(
        UserRuleMappingEntity mapping,
        UserEntity user,
        String collectionName,
        String projectName) implements UserRuleMappingRepository.MappingRowProjection {

    @Override
    public Long getMappingId() {
        return mapping.getId();
    }

    @Override
    public Long getUserId() {
        return mapping.getUserId();
    }

    @Override
    public String getEmail() {
        return user != null ? user.getEmail() : null;
    }

    @Override
    public String getFirstName() {
        return user != null ? user.getFirstName() : null;
    }

    @Override
    public String getLastName() {
        return user != null ? user.getLastName() : null;
    }

    @Override
    public String getProfileUsername() {
        return user != null ? user.getProfileDisplayName() : null;
    }

    @Override
    public String getRegisterSource() {
        return user != null ? user.getRegisterSource() : null;
    }

    @Override
    public String getRuleName() {
        return mapping.getRuleName();
    }

    @Override
    public Integer getAccessPriority() {
        // Ranks rules from 4 down to 1, so "org-admin" yields 3 and any unlisted name such as
        // "custom-role" falls to 1; a null rule name throws, because a String switch cannot take
        // null.
        return switch (mapping.getRuleName()) {
            case "super-admin" -> 4;
            case "org-admin" -> 3;
            case "project-admin" -> 2;
            default -> 1; // user 或其他
        };
    }

    @Override
    public String getCollectionId() {
        return mapping.getCollectionId();
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public String getProjectId() {
        return mapping.getProjectId();
    }

    @Override
    public String getProjectName() {
        return projectName;
    }
}
