/*
 * Hashes and checks passwords with one shared BCrypt encoder of strength 12, that is 2^12
 * key-expansion rounds.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.util.LoggerUtil;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class PasswordSecurityService {

    private static final LoggerUtil log = LoggerUtil.of(PasswordSecurityService.class);
    private final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder(12);

    public String hashPassword(String rawPassword) {
        // Each call uses a random salt, so hashing the same input twice gives different strings.
        // Compare with matches, not equals.
        return encoder.encode(rawPassword);
    }

    /**
     * Blank inputs never match. Digest comparison uses BCrypt.
     */
    public boolean matches(String rawPassword, String hashedPassword) {
        if (rawPassword == null || rawPassword.isBlank() || hashedPassword == null || hashedPassword.isBlank()) {
            return false;
        }
        try {
            return encoder.matches(rawPassword, hashedPassword);
        } catch (IllegalArgumentException ex) {
            log.warn("[SECURITY] 密码哈希格式无效，回退到认证失败");
            return false;
        }
    }

}
