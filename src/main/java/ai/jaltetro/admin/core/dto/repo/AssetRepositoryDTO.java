/*
 * Holds one asset repository record as a mutable bean with its source location, access mode,
 * branch, status and audit fields. Each property is documented for OpenAPI through @Schema.
 * Nothing here validates or normalizes a value, so a getter returns exactly what its setter
 * received. Unlike CreateAssetRepositoryRequest it declares no token field, so an access token
 * cannot travel in this shape.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(description = "资源库信息")
public class AssetRepositoryDTO {

    @Schema(description = "资源库 ID", example = "1")
    private Long id;

    /**
     * Plain String with no constraint here; the org and project values in the schema are
     * documentation only, and CreateAssetRepositoryRequest also accepts server.
     */
    @Schema(description = "关联级别：org | project", example = "org")
    private String assetLevel;

    /**
     * Unchecked String; the creation request accepts mcp_repo and skills_repo as well as the two
     * values listed in this schema.
     */
    @Schema(description = "配置类型：toolset_repo | spec_repo", example = "toolset_repo")
    private String configType;

    @Schema(description = "仓库源类型：gitlab / github", example = "github")
    private String repositorySourceType;

    /**
     * The host part of the location only; the repository path is kept separately in
     * repositoryName.
     */
    @Schema(description = "仓库源 Base URL", example = "https://github.com")
    private String baseUrl;

    @Schema(description = "仓库授权方式：public | private", example = "private")
    private String repositoryAuthMethod;

    @Schema(description = "仓库名称或路径", example = "mygroup/myrepo")
    private String repositoryName;

    @Schema(description = "默认分支", example = "main")
    private String defaultBranch;

    /**
     * Free-form String; the class does not restrict it to Active or Deactive, and casing is
     * whatever the setter was given.
     */
    @Schema(description = "状态：Active / Deactive", example = "Active")
    private String status;

    @Schema(description = "创建人")
    private String createdBy;

    @Schema(description = "更新人")
    private String updatedBy;

    /**
     * LocalDateTime carries no time zone or offset, so the zone this time was taken in is not
     * recorded in this object.
     */
    @Schema(description = "创建时间")
    private LocalDateTime dateCreated;

    @Schema(description = "更新时间")
    private LocalDateTime dateUpdated;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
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
    public String getRepositoryName() { return repositoryName; }
    public void setRepositoryName(String repositoryName) { this.repositoryName = repositoryName; }
    public String getDefaultBranch() { return defaultBranch; }
    public void setDefaultBranch(String defaultBranch) { this.defaultBranch = defaultBranch; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public String getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
    public LocalDateTime getDateCreated() { return dateCreated; }
    public void setDateCreated(LocalDateTime dateCreated) { this.dateCreated = dateCreated; }
    public LocalDateTime getDateUpdated() { return dateUpdated; }
    public void setDateUpdated(LocalDateTime dateUpdated) { this.dateUpdated = dateUpdated; }
}
