/*
 * Reads users from the repository and maps them to domain User objects, returning empty results
 * for blank or non-numeric ids instead of throwing. It also formats display names, resolves names
 * for many ids in one repository call, checks passwords through PasswordSecurityService and looks
 * a user up through findByIdForUpdate before role changes. Lookups trim their input first.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.mapper.auth.UserMapper;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class UserService {

    private static final LoggerUtil log = LoggerUtil.of(UserService.class);

    private final UserRepository userRepository;
    private final PasswordSecurityService passwordSecurityService;

    public UserService(UserRepository userRepository, PasswordSecurityService passwordSecurityService) {
        this.userRepository = userRepository;
        this.passwordSecurityService = passwordSecurityService;
    }

    public Optional<User> findByEmail(String email) {
        if (email == null || email.isBlank()) {
            return Optional.empty();
        }
        // The email is only trimmed, not case-normalized, before the lookup.
        return userRepository.findByEmail(email.trim()).map(UserMapper::toDomain);
    }

    public Optional<User> findById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        Long longId;
        try {
            // A parse failure is logged at debug level and returns empty, so callers cannot tell a
            // malformed id from a missing user.
            longId = Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            log.debug("无效的用户ID格式", e, new LogTag("user_id", id));
            return Optional.empty();
        }
        return userRepository.findById(longId).map(UserMapper::toDomain);
    }

    /**
     * firstName + lastName（中间空格）；两者皆空时返回 null。
     */
    public static String formatFullName(User user) {
        if (user == null) {
            return null;
        }
        String fn = user.getFirstName() == null ? "" : user.getFirstName().trim();
        String ln = user.getLastName() == null ? "" : user.getLastName().trim();
        // Whitespace-only names count as empty after trimming; for example " Ada " and null give
        // "Ada".
        if (fn.isEmpty() && ln.isEmpty()) {
            return null;
        }
        if (fn.isEmpty()) {
            return ln;
        }
        if (ln.isEmpty()) {
            return fn;
        }
        return fn + " " + ln;
    }

    /**
     * 按用户ID批量解析展示名（注册信息）；key 为用户 id 字符串。
     */
    public Map<String, String> resolveDisplayNamesByIds(Collection<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Map.of();
        }
        // The set drops duplicates such as "7" and " 7 ", which parse to the same id, so each id
        // is queried once.
        Set<Long> longIds = new LinkedHashSet<>();
        for (String raw : userIds) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                longIds.add(Long.parseLong(raw.trim()));
            } catch (NumberFormatException e) {
                log.debug("跳过非数字格式的用户ID", e, new LogTag("raw_id", raw));
            }
        }
        if (longIds.isEmpty()) {
            return Map.of();
        }
        // Users not found are absent from the result, and users without a usable name are omitted,
        // so the map can hold fewer entries than the input.
        List<UserEntity> entities = userRepository.findAllById(longIds);
        Map<String, String> out = new LinkedHashMap<>();
        for (UserEntity entity : entities) {
            if (entity == null || entity.getId() == null) {
                continue;
            }
            User u = UserMapper.toDomain(entity);
            String name = formatFullName(u);
            if (name != null && !name.isBlank()) {
                out.put(String.valueOf(entity.getId()), name);
            }
        }
        // The returned map is unmodifiable in both branches.
        return out.isEmpty() ? Map.of() : Collections.unmodifiableMap(out);
    }

    public List<User> findAll() {
        return userRepository.findAll().stream().map(UserMapper::toDomain).toList();
    }

    public boolean validatePassword(User user, String rawPassword) {
        // A null user returns false without calling the password matcher.
        return user != null && passwordSecurityService.matches(rawPassword, user.getPassword());
    }

    public void lockUserForRoleMutation(Long userId) {
        if (userId == null) {
            throw new IllegalArgumentException("ROLE_BINDING_INVALID");
        }
        // The loaded row is discarded; a missing user raises the same error code as a null id.
        userRepository.findByIdForUpdate(userId)
            .orElseThrow(() -> new IllegalArgumentException("ROLE_BINDING_INVALID"));
    }

    public boolean isUserAdmin(String userId) {
        return false;
    }
}
