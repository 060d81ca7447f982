/*
 * Maps one row of asset_repository as a JPA entity with accessors only. It stores the location,
 * access settings and classification of a Git repository but does not validate any of them. The
 * config, source and auth type columns are required free strings, and the entity never checks them
 * against the listed values. id has a getter but no setter, so its value comes only from the
 * database on insert; AssetCollection.repositoryId refers to it.
 */
package ai.jaltetro.admin.core.entity.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one asset repository (table asset_repository): a Git repository that holds
 * assets under asdm-core-assets/<type>/, reached at baseUrl + "/" + repositoryName. Its grants to
 * organizations and projects are AssetCollection rows.
 */
@Entity
@Table(name = "asset_repository")
public class AssetRepository {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // server, org or project
    @Column(name = "asset_level", length = 20)
    private String assetLevel;

    // toolset_repo, spec_repo, mcp_repo or skills_repo
    @Column(name = "config_type", nullable = false, length = 32)
    private String configType;

    // gitlab, github or custom
    @Column(name = "repository_source_type", nullable = false, length = 20)
    private String repositorySourceType;

    /**
     * Required, up to 512 characters. The class doc joins this with repositoryName using a slash,
     * so a trailing slash stored here would produce a double slash in the address.
     */
    @Column(name = "base_url", nullable = false, length = 512)
    private String baseUrl;

    // public or private
    @Column(name = "repository_auth_method", nullable = false, length = 20)
    private String repositoryAuthMethod;

    /**
     * Nullable and up to 1024 characters, twice the token bound in ProjectSettingEntity. The
     * entity applies no encoding or masking, and getToken returns the stored value.
     */
    @Column(name = "token", length = 1024)
    private String token;

    /**
     * Required. Together with baseUrl it forms the repository address, and it carries no unique
     * constraint, so several rows may point at the same repository.
     */
    @Column(name = "repository_name", nullable = false, length = 255)
    private String repositoryName;

    /**
     * Nullable, up to 128 characters; the entity supplies no branch when it is empty.
     */
    @Column(name = "default_branch", length = 128)
    private String defaultBranch;

    // Active or Deactive
    @Column(name = "status", length = 20)
    private String status;

    // A user id as text.
    @Column(name = "created_by", length = 255)
    private String createdBy;

    /**
     * Nullable, up to 255 characters, like createdBy.
     */
    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    /**
     * Both timestamps are nullable and are set only through their setters; nothing in this class
     * stamps them on insert or update.
     */
    @Column(name = "date_created")
    private LocalDateTime dateCreated;

    @Column(name = "date_updated")
    private LocalDateTime dateUpdated;

    public Long getId() {
        return id;
    }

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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public LocalDateTime getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public LocalDateTime getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(LocalDateTime dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
