/*
 * Describes one project's repository source settings as returned to clients: identifiers, source
 * type, base URLs, auth type, repository name, default branch, status and timestamps. The class
 * has no raw token field; only a masked string is carried. Every field is a plain string with a
 * getter and setter and no validation, so whatever the producer sets is returned as it is.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 项目设置（仓库源）响应，token 返回脱敏。
 */
@Schema(description = "项目设置（仓库源）响应，token 返回脱敏")
public class ProjectSettingResponse {

    @Schema(description = "主键 ID")
    private String id;

    @Schema(description = "项目 ID")
    private String projectId;

    /**
     * Kept as a free string; the schema lists gitlab, github and custom, but nothing in this class
     * restricts the value.
     */
    @Schema(description = "仓库源类型：gitlab / github / custom")
    private String repositorySourceType;

    @Schema(description = "仓库源 Base URL")
    private String baseUrl;

    /**
     * Can hold a different address from baseUrl, so readers must not assume the two URLs match.
     */
    @Schema(description = "仅 custom：git push 用 Base URL（与 baseUrl 可不同）")
    private String gitPushBaseUrl;

    /**
     * Whoever fills this must put the masked form here, not the real token, because this object is
     * sent back to the client.
     */
    @Schema(description = "Token（脱敏显示，如 ****）")
    private String tokenMasked;

    @Schema(description = "鉴权方式：none | token")
    private String repositoryAuthType;

    @Schema(description = "仓库名称或路径")
    private String repositoryName;

    @Schema(description = "默认分支")
    private String defaultBranch;

    /**
     * Also a free string; the schema names Active, Deactive and Removed, but no check here
     * enforces them.
     */
    @Schema(description = "状态：Active / Deactive / Removed")
    private String status;

    /**
     * Both timestamps are carried as strings, so their format is whatever the producer writes.
     */
    @Schema(description = "创建时间")
    private String dateCreated;

    @Schema(description = "更新时间")
    private String dateUpdated;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }

    public String getRepositorySourceType() { return repositorySourceType; }
    public void setRepositorySourceType(String repositorySourceType) { this.repositorySourceType = repositorySourceType; }

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public String getGitPushBaseUrl() { return gitPushBaseUrl; }
    public void setGitPushBaseUrl(String gitPushBaseUrl) { this.gitPushBaseUrl = gitPushBaseUrl; }

    public String getTokenMasked() { return tokenMasked; }
    public void setTokenMasked(String tokenMasked) { this.tokenMasked = tokenMasked; }

    public String getRepositoryAuthType() { return repositoryAuthType; }
    public void setRepositoryAuthType(String repositoryAuthType) { this.repositoryAuthType = repositoryAuthType; }

    public String getRepositoryName() { return repositoryName; }
    public void setRepositoryName(String repositoryName) { this.repositoryName = repositoryName; }

    public String getDefaultBranch() { return defaultBranch; }
    public void setDefaultBranch(String defaultBranch) { this.defaultBranch = defaultBranch; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getDateCreated() { return dateCreated; }
    public void setDateCreated(String dateCreated) { this.dateCreated = dateCreated; }

    public String getDateUpdated() { return dateUpdated; }
    public void setDateUpdated(String dateUpdated) { this.dateUpdated = dateUpdated; }
}
