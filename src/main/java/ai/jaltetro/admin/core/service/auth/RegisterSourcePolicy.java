/*
 * Classifies users by how they registered: any non-blank source other than LOCAL or
 * ADMIN_PROVISIONED counts as SSO. The login page is open only to non-SSO users whose
 * loginPageAllowed flag is true.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserEntity;

import org.springframework.stereotype.Component;

@Component
public class RegisterSourcePolicy {

    public boolean isSsoRegistered(UserEntity user) {
        if (user == null) {
            return false;
        }
        return isSsoRegistered(user.getRegisterSource());
    }

    public boolean isSsoRegistered(String registerSource) {
        if (registerSource == null || registerSource.isBlank()) {
            return false;
        }
        // Matching ignores case and surrounding spaces, so " local " is not SSO.
        String normalized = registerSource.trim().toUpperCase();
        return !"LOCAL".equals(normalized) && !"ADMIN_PROVISIONED".equals(normalized);
    }

    public boolean canUseLoginPage(User user) {
        if (user == null) {
            return false;
        }
        if (isSsoRegistered(user.getRegisterSource())) {
            return false;
        }
        // A null flag counts as not allowed.
        return Boolean.TRUE.equals(user.getLoginPageAllowed());
    }
}
