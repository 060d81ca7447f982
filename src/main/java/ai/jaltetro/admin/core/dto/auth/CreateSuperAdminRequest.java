/*
 * Request body for creating a password-based user. The email must be present and in a valid
 * format. The password must be 8 to 72 characters. Each name part may be up to 50 characters. Bean
 * Validation checks these limits before the service runs. The optional nested mappings are
 * validated one by one through @Valid. Each mapping names a role together with its collection
 * scope and project scope.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建本地账号（可选择同时下发角色映射）请求体
 */
@Schema(description = "Create a password-based user, optionally with role mappings")
public class CreateSuperAdminRequest {

    /**
     * Trimmed by the service before the duplicate check and insert.
     */
    @NotBlank(message = "email must not be blank")
    @Email(message = "email format is invalid")
    @Schema(description = "Email, also used as the username", example = "admin@example.com",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private String email;

    /**
     * Raw password; it is hashed by the service.
     */
    @NotBlank(message = "password must not be blank")
    @Size(min = 8, max = 72, message = "password length must be between 8 and 72")
    @Schema(description = "Raw password, 8 to 72 characters", example = "password12345",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private String password;

    /**
     * Not marked NotBlank: the service trims both name parts without a null check.
     */
    @Size(max = 50, message = "firstName size must be at most 50")
    @Schema(description = "First name", example = "Local")
    private String firstName;

    /**
     * The 50 limit counts characters; a null value passes the Size check.
     */
    @Size(max = 50, message = "lastName size must be at most 50")
    @Schema(description = "Last name", example = "Operator")
    private String lastName;

    /**
     * An empty list creates the user with no mappings, so it is listed as promotable.
     */
    @Valid
    @Schema(description = "Role mappings to create with the user; empty means none")
    private List<ProvisionMappingRequest> provisionMappings = new ArrayList<>();

    /**
     * Holds the value as sent; trimming happens only inside the service.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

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

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns the live list, so for a default instance this is an empty list and never null unless
     * setProvisionMappings was given null.
     */
    public List<ProvisionMappingRequest> getProvisionMappings() {
        return provisionMappings;
    }

    public void setProvisionMappings(List<ProvisionMappingRequest> provisionMappings) {
        this.provisionMappings = provisionMappings;
    }

    /**
     * One requested mapping. Values are normalized and conflict-checked by the service, not here.
     */
    @Schema(description = "Role mapping to provision")
    public static class ProvisionMappingRequest {

        /**
         * No validation annotation is present, so any string passes binding; the allowed values
         * only document the API.
         */
        @Schema(description = "Role name", allowableValues = {"super-admin", "org-admin", "project-admin", "user"},
                example = "org-admin")
        private String ruleName;

        /**
         * A string rather than a number, so the "*" wildcard can be passed in the same field as a
         * numeric id.
         */
        @Schema(description = "Collection id; '*' for global scope", example = "1")
        private String collectionId;

        /**
         * Like collectionId, this has no constraint; the "*" case is resolved by the service.
         */
        @Schema(description = "Project id; '*' for all projects by role semantics", example = "*")
        private String projectId;

        public String getRuleName() {
            return ruleName;
        }

        public void setRuleName(String ruleName) {
            this.ruleName = ruleName;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }
    }
}
