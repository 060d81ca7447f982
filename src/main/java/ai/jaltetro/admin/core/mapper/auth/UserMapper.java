package ai.jaltetro.admin.core.mapper.auth;

import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserEntity;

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
        user.setId(entity.getId() != null ? String.valueOf(entity.getId()) : null);
        user.setUsername(entity.getEmail());
        user.setEmail(entity.getEmail());
        user.setPassword(entity.getPassword());
        user.setFirstName(entity.getFirstName());
        user.setLastName(entity.getLastName());
        user.setNickname(entity.getProfileDisplayName());
        user.setProfileUsername(entity.getProfileDisplayName());
        user.setRegisterSource(entity.getRegisterSource());
        user.setLoginPageAllowed(entity.getLoginPageAllowed());
        user.setCreatedAt(entity.getCreatedAt() != null ? entity.getCreatedAt().toString() : null);
        return user;
    }
}
