/*
 * Shared keys for the registration switch setting: its unique name and the key inside its value.
 */
package ai.jaltetro.admin.core.service.auth;

public final class RegistrationPolicyConstants {

    public static final String CONFIG_UNAME = "auth-register-switch";
    public static final String VALUE_KEY_REGISTER_ENABLED = "registerEnabled";

    private RegistrationPolicyConstants() {
    }
}
