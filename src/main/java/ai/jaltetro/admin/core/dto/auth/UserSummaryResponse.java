/*
 * Carries the short form of a user for list views: id, email and the two name parts, the same
 * fields as UserDetailResponse without status and register source. It is a plain getter/setter
 * bean with the implicit no-argument constructor, so any field not set stays null.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 用户列表项
 */
@Schema(description = "User summary for list views")
public class UserSummaryResponse {

    @Schema(description = "User id", example = "1")
    private Long id;

    @Schema(description = "Email", example = "user@example.com")
    private String email;

    @Schema(description = "First name", example = "John")
    private String firstName;

    @Schema(description = "Last name", example = "Doe")
    private String lastName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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
