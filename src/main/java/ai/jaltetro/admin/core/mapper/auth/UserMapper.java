package ai.jaltetro.admin.core.mapper.auth;

import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRequest;
import ai.jaltetro.admin.core.dto.auth.UserDetailResponse;
import ai.jaltetro.admin.core.dto.auth.UserSummaryResponse;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.service.auth.UserRegisterSources;

/**
 * 用户实体与领域对象、DTO 之间的转换。
 */
public final class UserMapper {

    private UserMapper() {
    }

    /**
     * The email doubles as the user name, as registration sets it.
     */
    public static User toDomain(UserEntity entity) {
        if (entity == null) {
            return null;
        }
        User user = new User();
        // The numeric id becomes text, e.g. 42 becomes "42". A missing id stays null.
        user.setId(entity.getId() != null ? String.valueOf(entity.getId()) : null);
        user.setUsername(entity.getEmail());
        user.setEmail(entity.getEmail());
        user.setPassword(entity.getPassword());
        user.setFirstName(entity.getFirstName());
        user.setLastName(entity.getLastName());
        // Both nickname and profileUsername come from the same profileDisplayName column.
        user.setNickname(entity.getProfileDisplayName());
        user.setProfileUsername(entity.getProfileDisplayName());
        user.setRegisterSource(entity.getRegisterSource());
        user.setLoginPageAllowed(entity.getLoginPageAllowed());
        // createdAt is rendered with its own toString, and stays null when unset.
        user.setCreatedAt(entity.getCreatedAt() != null ? entity.getCreatedAt().toString() : null);
        return user;
    }

    /**
     * A self-registered account: local source, active, allowed on the login page.
     */
    public static UserEntity toEntity(RegisterUserRequest request, String hashedPassword) {
        UserEntity entity = new UserEntity();
        entity.setEmail(request.getEmail().trim());
        // The caller hashes the password first; this method stores the value as given.
        entity.setPassword(hashedPassword);
        entity.setFirstName(request.getFirstName());
        entity.setLastName(request.getLastName());
        entity.setRegisterSource(UserRegisterSources.LOCAL);
        entity.setLoginPageAllowed(true);
        entity.setStatus(1);
        return entity;
    }

    /**
     * The response copies no password. A null entity throws here.
     */
    public static UserDetailResponse toDetail(UserEntity entity) {
        UserDetailResponse detail = new UserDetailResponse();
        detail.setId(entity.getId());
        detail.setEmail(entity.getEmail());
        detail.setFirstName(entity.getFirstName());
        detail.setLastName(entity.getLastName());
        detail.setStatus(entity.getStatus());
        detail.setRegisterSource(entity.getRegisterSource());
        return detail;
    }

    public static UserSummaryResponse toSummary(UserEntity entity) {
        UserSummaryResponse summary = new UserSummaryResponse();
        summary.setId(entity.getId());
        summary.setEmail(entity.getEmail());
        summary.setFirstName(entity.getFirstName());
        summary.setLastName(entity.getLastName());
        return summary;
    }

    /**
     * Only the fields present in the request are changed.
     */
    public static void updateEntity(UserEntity entity, UpdateUserRequest request) {
        // The email is trimmed as at registration, so stored emails keep the same form. Both
        // arguments must be non-null.
        if (request.getEmail() != null) {
            entity.setEmail(request.getEmail().trim());
        }
        if (request.getFirstName() != null) {
            entity.setFirstName(request.getFirstName());
        }
        if (request.getLastName() != null) {
            entity.setLastName(request.getLastName());
        }
    }
}
