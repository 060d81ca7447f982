/*
 * Role item used in role lists. It has the same three fields as the role detail response: id, name
 * and display name.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 角色列表项
 */
@Schema(description = "Role summary")
public class RoleSummaryResponse {

    /**
     * A boxed Long, so it is null until a value is set.
     */
    @Schema(description = "Role id", example = "1")
    private Long id;

    @Schema(description = "Role name", example = "org-admin")
    private String name;

    /**
     * May be null, because role creation does not require it.
     */
    @Schema(description = "Display name", example = "Organization Admin")
    private String displayName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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
