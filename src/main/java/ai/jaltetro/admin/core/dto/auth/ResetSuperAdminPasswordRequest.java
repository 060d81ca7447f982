/*
 * Request body for resetting a super-admin's password. The single password field must not be blank
 * and must be 8 to 72 characters long.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 重置超级管理员密码请求体
 */
@Schema(description = "Reset super-admin password request")
public class ResetSuperAdminPasswordRequest {

    /**
     * Raw new password; it is hashed by the service.
     */
    @NotBlank(message = "password must not be blank")
    @Size(min = 8, max = 72, message = "password length must be between 8 and 72")
    @Schema(description = "New raw password, 8 to 72 characters", requiredMode = Schema.RequiredMode.REQUIRED)
    private String password;

    /**
     * Holds plain text until the service hashes it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
