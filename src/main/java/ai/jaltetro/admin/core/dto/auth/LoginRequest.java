/*
 * Request body for email and password login. Both fields must not be blank. The password must also
 * be 8 to 72 characters long.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 邮箱密码登录请求体
 */
@Schema(description = "Email and password login request")
public class LoginRequest {

    @NotBlank(message = "email must not be blank")
    @Schema(description = "Email", example = "user@example.com", requiredMode = Schema.RequiredMode.REQUIRED)
    private String email;

    /**
     * A Size failure on this field alone is reported as PASSWORD_TOO_SHORT on the login path.
     */
    @NotBlank(message = "password must not be blank")
    @Size(min = 8, max = 72, message = "password length must be between 8 and 72")
    @Schema(description = "Raw password", requiredMode = Schema.RequiredMode.REQUIRED)
    private String password;

    /**
     * Returned as sent, without trimming.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The raw value, compared by the service against the stored hash.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
