/*
 * Maps one row of project_repositories, a Git repository configured under a project, as a JPA
 * entity; despite the class name, it holds repository settings. It has accessors only: the source
 * and auth types are free strings, projectId is a bare id with its own index, and repository_name
 * is indexed for lookups by name. The entity applies no transformation to token and getToken
 * returns it as stored, so any masking has to happen wherever responses are built.
 */
package ai.jaltetro.admin.core.entity.project;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one repository configured under a project (table project_repositories).
 * Removal is a soft delete through status (see ProjectRepoStatus).
 */
@Entity
@Table(name = "project_repositories", indexes = {
        @Index(name = "idx_project_repositories_project", columnList = "project_id"),
        @Index(name = "idx_project_repositories_repo_name", columnList = "repository_name")
})
public class ProjectSettingEntity {

    // Database identity assigned on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // projects.id
    @Column(name = "project_id", nullable = false)
    private Long projectId;

    // github, gitlab or custom
    @Column(name = "repository_source_type", nullable = false, length = 32)
    private String repositorySourceType;

    // Nullable and up to 512 characters, the same bound as gitPushBaseUrl.
    @Column(name = "base_url", length = 512)
    private String baseUrl;

    // Only kept for custom sources; null otherwise.
    @Column(name = "git_push_base_url", length = 512)
    private String gitPushBaseUrl;

    // none or token
    @Column(name = "repository_auth_type", length = 20)
    private String repositoryAuthType;

    // Never returned by the API; responses carry a mask only.
    @Column(name = "token", length = 512)
    private String token;

    // Required. The column is indexed but not unique, so the same name may appear under several
    // projects, or more than once under one project.
    @Column(name = "repository_name", nullable = false, length = 255)
    private String repositoryName;

    // Nullable, up to 128 characters; the entity supplies no default when it is empty.
    @Column(name = "default_branch", length = 128)
    private String defaultBranch;

    // A ProjectRepoStatus code.
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    // Required by the mapping but never set by the entity; dateUpdated gets no automatic refresh
    // either, so each change must set it.
    @Column(name = "date_created", nullable = false)
    private LocalDateTime dateCreated;

    // Nullable, up to 255 characters, like updatedBy.
    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "date_updated", nullable = false)
    private LocalDateTime dateUpdated;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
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

    public String getGitPushBaseUrl() {
        return gitPushBaseUrl;
    }

    // Stores any value passed to it; keeping this null for non-custom sources is left to the
    // caller.
    public void setGitPushBaseUrl(String gitPushBaseUrl) {
        this.gitPushBaseUrl = gitPushBaseUrl;
    }

    public String getRepositoryAuthType() {
        return repositoryAuthType;
    }

    // Accepts any string. The entity checks neither that it is none or token, nor that a token is
    // present when the type is token.
    public void setRepositoryAuthType(String repositoryAuthType) {
        this.repositoryAuthType = repositoryAuthType;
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

    public LocalDateTime getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public LocalDateTime getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(LocalDateTime dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
