/*
 * Request body for updating a role. Both fields are optional and have no validation.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 更新角色请求体
 */
@Schema(description = "Update role request")
public class UpdateRoleRequest {

    /**
     * May be null; the code does not check that it is unique.
     */
    @Schema(description = "Role name (optional)", example = "org-admin")
    private String name;

    @Schema(description = "Display name", example = "Organization Admin")
    private String displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
