/*
 * Carries one user's full record for API replies as a plain bean: the implicit no-argument
 * constructor plus one getter and one setter per field, with no checks, so a JSON mapper can fill
 * and read it and any field not set stays null. The @Schema annotations only describe each field
 * and its example in the generated OpenAPI document; they do not validate input.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 用户详情响应
 */
@Schema(description = "User detail")
public class UserDetailResponse {

    @Schema(description = "User id", example = "1")
    private Long id;

    @Schema(description = "Email", example = "user@example.com")
    private String email;

    /**
     * Either name part may be null; callers fall back to the email when both are missing.
     */
    @Schema(description = "First name", example = "John")
    private String firstName;

    @Schema(description = "Last name", example = "Doe")
    private String lastName;

    /**
     * Boxed, so an unset status is null rather than 0; this class gives the numbers no meaning of
     * its own.
     */
    @Schema(description = "Account status", example = "1")
    private Integer status;

    @Schema(description = "Register source, e.g. LOCAL or ADMIN_PROVISIONED", example = "LOCAL")
    private String registerSource;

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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getRegisterSource() {
        return registerSource;
    }

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }
}
