/*
 * Describes one grant of a rule to a user over a collection and project scope, as a plain
 * getter/setter bean for API replies. The two scope fields are strings rather than numbers so they
 * can hold the wildcard. The mapping, user and rule ids are boxed Longs that stay null until set,
 * and no field is validated here.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 用户规则映射详情
 */
@Schema(description = "User rule mapping detail")
public class UserRuleMappingDetailResponse {

    /**
     * Id of this mapping itself, not of the user or the rule.
     */
    @Schema(description = "Mapping id", example = "100")
    private Long id;

    @Schema(description = "User id", example = "10")
    private Long userId;

    /**
     * "*" means all collections (super-admin scope).
     */
    @Schema(description = "Collection id; '*' for global scope", example = "1")
    private String collectionId;

    /**
     * "*" means all projects in the collection.
     */
    @Schema(description = "Project id; '*' for all projects", example = "*")
    private String projectId;

    @Schema(description = "Rule id", example = "2")
    private Long ruleId;

    /**
     * Travels beside ruleId so the rule can be shown by name; nothing in this class keeps the two
     * in step.
     */
    @Schema(description = "Rule name", example = "org-admin")
    private String ruleName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
