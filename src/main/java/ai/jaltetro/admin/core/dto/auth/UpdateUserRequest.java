/*
 * Request body for updating a user. Each field is optional, and a field left null passes
 * validation. An email that is present must be well formed. Name parts that are present may be at
 * most 50 characters.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Size;

/**
 * 更新用户请求体
 */
@Schema(description = "Update user request")
public class UpdateUserRequest {

    @Email(message = "email format is invalid")
    @Schema(description = "New email (optional)", example = "user@example.com")
    private String email;

    /**
     * Limited to 50 characters only when present; null passes.
     */
    @Size(max = 50, message = "firstName size must be at most 50")
    @Schema(description = "New first name (optional)", example = "John")
    private String firstName;

    /**
     * Same rule as firstName: checked only when sent.
     */
    @Size(max = 50, message = "lastName size must be at most 50")
    @Schema(description = "New last name (optional)", example = "Doe")
    private String lastName;

    /**
     * Returned as sent, without trimming.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
