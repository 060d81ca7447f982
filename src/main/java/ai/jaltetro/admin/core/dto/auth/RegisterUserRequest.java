/*
 * Request body for self-service registration. The email must be present and valid. The password
 * must be 8 to 72 characters. The name parts are optional and may be up to 50 characters each.
 * These limits come from Bean Validation annotations and are checked before the service sees the
 * request.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 用户自助注册请求体
 */
@Schema(description = "Self-service registration request")
public class RegisterUserRequest {

    /**
     * Also used as the username; the service trims it before the uniqueness check.
     */
    @NotBlank(message = "email must not be blank")
    @Email(message = "email format is invalid")
    @Schema(description = "Email, also used as the username", example = "user@example.com",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private String email;

    /**
     * Raw password; it is hashed by the service. A Size failure on this field alone is reported
     * as PASSWORD_TOO_SHORT on the register path.
     */
    @NotBlank(message = "password must not be blank")
    @Size(min = 8, max = 72, message = "password length must be between 8 and 72")
    @Schema(description = "Raw password, 8 to 72 characters", example = "P@ssw0rd123",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private String password;

    /**
     * Not NotBlank, so the field may be left out; Size passes a null value.
     */
    @Size(max = 50, message = "firstName size must be at most 50")
    @Schema(description = "First name", example = "John")
    private String firstName;

    /**
     * The same rules as firstName: optional, and at most 50 characters when present.
     */
    @Size(max = 50, message = "lastName size must be at most 50")
    @Schema(description = "Last name", example = "Doe")
    private String lastName;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Holds plain text until the service hashes it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Stores the value as given; length is checked by validation, not here.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
