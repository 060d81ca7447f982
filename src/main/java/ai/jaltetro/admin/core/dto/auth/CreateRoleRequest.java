/*
 * Request body for creating a role. The name must not be blank. The display name is optional and
 * has no constraint.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * 创建角色请求体
 */
@Schema(description = "Create role request")
public class CreateRoleRequest {

    /**
     * Must be unique; the service rejects an existing name before inserting.
     */
    @NotBlank(message = "name must not be blank")
    @Schema(description = "Role name", example = "org-admin", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    /**
     * Not validated, so it may be null or blank.
     */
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
