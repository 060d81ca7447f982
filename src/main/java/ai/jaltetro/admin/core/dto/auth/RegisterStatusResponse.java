/*
 * Response body with one flag for self-registration; the no-arg constructor leaves registerEnabled
 * at the boolean default false until the setter runs, and the other constructor sets it directly.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 注册开关状态
 */
@Schema(description = "Whether self-service registration is enabled on this server")
public class RegisterStatusResponse {

    @Schema(description = "When false, POST /api/auth/register must be rejected")
    private boolean registerEnabled;

    public RegisterStatusResponse() {
    }

    public RegisterStatusResponse(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }
}
