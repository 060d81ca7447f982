/*
 * Holds the body of an admin edit that saves a user's profile names and one permission mapping in
 * a single request. It is a plain mutable bean with only getters and setters. Every field may be
 * null, and nothing here validates or relates the fields to one another.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 管理端用户编辑保存请求（资料 + 权限映射）
 */
@Schema(description = "Save admin user edit request (profile + permission mapping)")
public class SaveAdminUserEditRequest {

    @Schema(description = "First name", example = "David")
    private String firstName;

    @Schema(description = "Last name", example = "Li")
    private String lastName;

    /**
     * The allowableValues list documents the API only; the field takes any string.
     */
    @Schema(description = "Role name", example = "user", allowableValues = {"org-admin", "project-admin", "user"})
    private String ruleName;

    @Schema(description = "Organization id", example = "1")
    private String collectionId;

    /**
     * Kept as a literal string, so '*' is stored exactly as sent with no expansion.
     */
    @Schema(description = "Project id; use '*' for unbound/all by role semantics", example = "*")
    private String projectId;

    /**
     * A free-form string, not an enum, so any value from the client is kept.
     */
    @Schema(description = "Target user current access level from user list", example = "none")
    private String accessLevel;

    /**
     * Boxed Long so a user with no existing mapping stays null rather than 0.
     */
    @Schema(description = "Existing mapping id if present", example = "100")
    private Long mappingId;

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

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public void setMappingId(Long mappingId) {
        this.mappingId = mappingId;
    }
}
