/*
 * Carries the body for creating or updating a project's repository source settings. Only
 * repositorySourceType is validated here. The schema gives null a meaning for token, auth type and
 * status, so when this request is mapped, null must be kept distinct from an explicitly chosen
 * value.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * 更新项目设置（仓库源）请求体。
 */
@Schema(description = "请求体：更新项目设置（仓库源）")
public class UpdateProjectSettingRequest {

    @NotBlank(message = "仓库源类型不能为空")
    @Schema(description = "仓库源类型：gitlab / github / custom（custom 为自建，须传 baseUrl）", requiredMode = Schema.RequiredMode.REQUIRED)
    private String repositorySourceType;

    /**
     * No constraint on this class ties this field to the source type, so the schema's requirement
     * for custom sources lies outside Bean Validation.
     */
    @Schema(description = "仓库源 Base URL；gitlab/github 可由服务端固定；custom 必填，如 https://gitlab.example.com")
    private String baseUrl;

    @Schema(description = "仅 custom 可选：git push 使用的 Base URL（可与 baseUrl 不同，如内网写地址）；写入 project_repositories.git_push_base_url")
    private String gitPushBaseUrl;

    /**
     * Carries the raw token, unlike the masked form in ProjectSettingResponse; the schema
     * documents null or empty as keeping the stored token.
     */
    @Schema(description = "访问 Token；不传或空则不更新原 token（repositoryAuthType=token 时）")
    private String token;

    @Schema(description = "鉴权方式：none（匿名/不携带凭据）| token；不传则更新时保持原值，新建时按请求体推断")
    private String repositoryAuthType;

    @Schema(description = "仓库名称或路径，如 group/repo")
    private String repositoryName;

    @Schema(description = "默认分支，如 main")
    private String defaultBranch;

    @Schema(description = "状态：Active / Deactive / Removed；不传则保持原值或新建时为 Active")
    private String status;

    public String getRepositorySourceType() { return repositorySourceType; }
    public void setRepositorySourceType(String repositorySourceType) { this.repositorySourceType = repositorySourceType; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getGitPushBaseUrl() { return gitPushBaseUrl; }
    public void setGitPushBaseUrl(String gitPushBaseUrl) { this.gitPushBaseUrl = gitPushBaseUrl; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getRepositoryAuthType() { return repositoryAuthType; }
    public void setRepositoryAuthType(String repositoryAuthType) { this.repositoryAuthType = repositoryAuthType; }
    public String getRepositoryName() { return repositoryName; }
    public void setRepositoryName(String repositoryName) { this.repositoryName = repositoryName; }
    public String getDefaultBranch() { return defaultBranch; }
    public void setDefaultBranch(String defaultBranch) { this.defaultBranch = defaultBranch; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
