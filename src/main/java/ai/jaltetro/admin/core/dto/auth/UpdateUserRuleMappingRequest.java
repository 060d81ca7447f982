/*
 * Request body carrying a new role name and project id for an existing user role mapping, held as
 * plain strings with no checks.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 更新用户规则映射请求体
 */
@Schema(description = "Update user_rule_mappings request")
public class UpdateUserRuleMappingRequest {

    /**
     * Unlike the other role requests, the documented values here include super-admin; none are
     * enforced.
     */
    @Schema(description = "New rule name", example = "org-admin", allowableValues = {"super-admin", "org-admin", "project-admin", "user"})
    private String ruleName;

    @Schema(description = "New project id. Use '*' for org-admin/all projects; required for project-admin/user", example = "10")
    private String projectId;

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
