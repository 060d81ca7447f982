/*
 * Carries the input for registering a repository, with Jakarta Bean Validation constraints that
 * reject a bad request before any field is used. The enumerated fields are checked by anchored,
 * case-sensitive regular expressions, so GitHub or PUBLIC fail where github or public pass. The
 * token and the organization and project UIDs carry no constraints, and no annotation here links
 * one field to another.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

@Schema(description = "创建资源库请求")
public class CreateAssetRepositoryRequest {

    @Schema(description = "关联级别：org | project | server（后端自动判断）", example = "org")
    @Pattern(regexp = "^(org|project|server)$", message = "关联级别必须是 org、project 或 server")
    private String assetLevel;

    @Schema(description = "组织 UID（可选，后端根据此字段自动判断 assetLevel）", example = "org-123")
    private String organizationUid;

    @Schema(description = "项目 UID（可选，后端根据此字段自动判断 assetLevel）", example = "proj-456")
    private String projectUid;

    @Schema(description = "配置类型：toolset_repo | spec_repo", example = "toolset_repo")
    @NotBlank(message = "配置类型不能为空")
    @Pattern(regexp = "^(toolset_repo|spec_repo|mcp_repo|skills_repo)$", message = "配置类型必须是 toolset_repo、spec_repo、mcp_repo或skills_repo")
    private String configType;

    @Schema(description = "仓库源类型：gitlab / github /custom", example = "github")
    @NotBlank(message = "仓库源类型不能为空")
    @Pattern(regexp = "^(gitlab|github|custom)$", message = "仓库源类型必须是 gitlab、github或custom")
    private String repositorySourceType;

    @Schema(description = "仓库源 Base URL", example = "https://github.com")
    @NotBlank(message = "Base URL 不能为空")
    @Size(max = 512, message = "Base URL 长度不能超过 512 个字符")
    private String baseUrl;

    @Schema(description = "仓库授权方式：public | private", example = "private")
    @NotBlank(message = "仓库授权方式不能为空")
    @Pattern(regexp = "^(public|private)$", message = "仓库授权方式必须是 public 或 private")
    private String repositoryAuthMethod;

    /**
     * Nothing in this class requires it when repositoryAuthMethod is private, so these annotations
     * do not enforce that rule.
     */
    @Schema(description = "访问 Token（私有仓库必填）", example = "ghp_xxxxxxxxxxxx")
    private String token;

    @Schema(description = "仓库名称或路径", example = "mygroup/myrepo")
    @NotBlank(message = "仓库名称不能为空")
    @Size(max = 255, message = "仓库名称长度不能超过 255 个字符")
    private String repositoryName;

    /**
     * Only a length limit applies, so null and an empty string both pass validation.
     */
    @Schema(description = "默认分支", example = "main")
    @Size(max = 128, message = "默认分支长度不能超过 128 个字符")
    private String defaultBranch;

    public String getAssetLevel() { return assetLevel; }
    public void setAssetLevel(String assetLevel) { this.assetLevel = assetLevel; }
    public String getConfigType() { return configType; }
    public void setConfigType(String configType) { this.configType = configType; }
    public String getRepositorySourceType() { return repositorySourceType; }
    public void setRepositorySourceType(String repositorySourceType) { this.repositorySourceType = repositorySourceType; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getRepositoryAuthMethod() { return repositoryAuthMethod; }
    public void setRepositoryAuthMethod(String repositoryAuthMethod) { this.repositoryAuthMethod = repositoryAuthMethod; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getRepositoryName() { return repositoryName; }
    public void setRepositoryName(String repositoryName) { this.repositoryName = repositoryName; }
    public String getDefaultBranch() { return defaultBranch; }
    public void setDefaultBranch(String defaultBranch) { this.defaultBranch = defaultBranch; }
    public String getOrganizationUid() { return organizationUid; }
    public void setOrganizationUid(String organizationUid) { this.organizationUid = organizationUid; }
    public String getProjectUid() { return projectUid; }
    public void setProjectUid(String projectUid) { this.projectUid = projectUid; }
}
