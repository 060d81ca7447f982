/*
 * Carries an asset-repository update request whose nine String fields are all optional, with rules
 * checked by Bean Validation annotations only when a caller triggers validation. Because @Pattern
 * and @Size treat null as valid, a field left out of the request passes every check. This lets the
 * object describe a partial change. Getters and setters only read and write the fields, with no
 * trimming or defaulting.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

@Schema(description = "更新资源库请求")
public class UpdateAssetRepositoryRequest {

    /**
     * The anchored pattern must match the whole string and is case-sensitive, so "org" passes
     * while "Org" or " org" is rejected with the given message.
     */
    @Schema(description = "关联级别：org | project", example = "org")
    @Pattern(regexp = "^(org|project)$", message = "关联级别必须是 org 或 project")
    private String assetLevel;

    /**
     * The pattern accepts four values: toolset_repo, spec_repo, mcp_repo and skills_repo.
     */
    @Schema(description = "配置类型：toolset_repo | spec_repo", example = "toolset_repo")
    @Pattern(regexp = "^(toolset_repo|spec_repo|mcp_repo|skills_repo)$", message = "配置类型必须是 toolset_repo、spec_repo、mcp_repo或skills_repo")
    private String configType;

    @Schema(description = "仓库源类型：gitlab / github / custom", example = "github")
    @Pattern(regexp = "^(gitlab|github|custom)$", message = "仓库源类型必须是 gitlab、github或custom")
    private String repositorySourceType;

    @Schema(description = "仓库源 Base URL", example = "https://github.com")
    @Size(max = 512, message = "Base URL 长度不能超过 512 个字符")
    private String baseUrl;

    @Schema(description = "仓库授权方式：public | private", example = "private")
    @Pattern(regexp = "^(public|private)$", message = "仓库授权方式必须是 public 或 private")
    private String repositoryAuthMethod;

    /**
     * No constraint is attached, so a token of any length, or an empty one, passes validation
     * whatever the auth method is.
     */
    @Schema(description = "访问 Token（私有仓库必填）", example = "ghp_xxxxxxxxxxxx")
    private String token;

    @Schema(description = "仓库名称或路径", example = "mygroup/myrepo")
    @Size(max = 255, message = "仓库名称长度不能超过 255 个字符")
    private String repositoryName;

    @Schema(description = "默认分支", example = "main")
    @Size(max = 128, message = "默认分支长度不能超过 128 个字符")
    private String defaultBranch;

    /**
     * Status values are mixed-case, so "active" fails while "Active" and "Deactive" pass.
     */
    @Schema(description = "状态：Active / Deactive", example = "Active")
    @Pattern(regexp = "^(Active|Deactive)$", message = "状态必须是 Active 或 Deactive")
    private String status;

    public String getAssetLevel() {
        return assetLevel;
    }

    public void setAssetLevel(String assetLevel) {
        this.assetLevel = assetLevel;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getRepositorySourceType() {
        return repositorySourceType;
    }

    public void setRepositorySourceType(String repositorySourceType) {
        this.repositorySourceType = repositorySourceType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getRepositoryAuthMethod() {
        return repositoryAuthMethod;
    }

    public void setRepositoryAuthMethod(String repositoryAuthMethod) {
        this.repositoryAuthMethod = repositoryAuthMethod;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
