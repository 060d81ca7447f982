/*
 * Holds one configured pipeline server as a row of pipeline_servers through JPA, with a plain
 * getter and setter per column. The columns form groups: naming, a required repository connection
 * (source type, auth type, repository name) with optional URL, token, workflow id and branch, an
 * all-optional set of Jenkins git repository settings, two Jenkinsfile columns, one more
 * credential column, and status plus audit stamps. The setters store whatever they are given; the
 * not-null, unique and length limits exist only as column mappings.
 */
package ai.jaltetro.admin.core.entity.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "pipeline_servers")
public class PipelineServerEntity {

    /**
     * Database-assigned identity key; null on a new instance until the provider inserts the row
     * and reads back the generated value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 255)
    private String name;

    /**
     * Required, at most 100 characters and declared unique, so two servers may not share a uname
     * where the schema carries this constraint.
     */
    @Column(nullable = false, length = 100, unique = true)
    private String uname;

    /**
     * Optional, unlike repositorySourceType below, which the mapping requires.
     */
    @Column(name = "server_type", length = 32)
    private String serverType;

    /**
     * Kept as a free string of up to 32 characters with no enum mapping, so any value a caller
     * sets is persisted as is.
     */
    @Column(name = "repository_source_type", nullable = false, length = 32)
    private String repositorySourceType;

    /**
     * Optional, up to 512 characters.
     */
    @Column(name = "base_url", length = 512)
    private String baseUrl;

    @Column(name = "repository_auth_type", nullable = false, length = 20)
    private String repositoryAuthType;

    /**
     * Optional string of up to 512 characters; the column does not require a value even though the
     * auth type is required.
     */
    @Column(name = "token", length = 512)
    private String token;

    @Column(name = "repository_name", nullable = false, length = 255)
    private String repositoryName;

    /**
     * Optional, as is defaultBranch below, so a server can be saved without either.
     */
    @Column(name = "workflow_id", length = 255)
    private String workflowId;

    @Column(name = "default_branch", length = 128)
    private String defaultBranch;

    /**
     * Start of the Jenkins git group: all six columns from here through jenkinsGitDefaultBranch
     * are nullable, so a server can be saved without any of them.
     */
    @Column(name = "jenkins_git_repository_source_type", length = 32)
    private String jenkinsGitRepositorySourceType;

    @Column(name = "jenkins_git_base_url", length = 512)
    private String jenkinsGitBaseUrl;

    @Column(name = "jenkins_git_repository_auth_type", length = 20)
    private String jenkinsGitRepositoryAuthType;

    @Column(name = "jenkins_git_token", length = 512)
    private String jenkinsGitToken;

    @Column(name = "jenkins_git_repository_name", length = 255)
    private String jenkinsGitRepositoryName;

    @Column(name = "jenkins_git_default_branch", length = 128)
    private String jenkinsGitDefaultBranch;

    /**
     * Optional strings of up to 255 characters each, here and in the next column.
     */
    @Column(name = "jenkins_context_sync_jenkinsfile", length = 255)
    private String jenkinsContextSyncJenkinsfile;

    @Column(name = "jenkins_workspace_execution_jenkinsfile", length = 255)
    private String jenkinsWorkspaceExecutionJenkinsfile;

    @Column(name = "asdm_api_pat", length = 512)
    private String asdmApiPat;

    /**
     * Required, at most 20 characters, and a plain string rather than an enum, so nothing here
     * limits it to a fixed set of values.
     */
    @Column(nullable = false, length = 20)
    private String status;

    /**
     * Both timestamps are required but never set by this class, so callers must fill dateCreated
     * and dateUpdated before the first save to satisfy the not-null mapping.
     */
    @Column(name = "date_created", nullable = false)
    private LocalDateTime dateCreated;

    /**
     * Optional, like updatedBy, so audit timestamps can exist without an actor name.
     */
    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "date_updated", nullable = false)
    private LocalDateTime dateUpdated;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    /**
     * Null until the entity has been persisted.
     */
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

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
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

    public String getRepositoryAuthType() {
        return repositoryAuthType;
    }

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

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

    public String getJenkinsGitRepositorySourceType() {
        return jenkinsGitRepositorySourceType;
    }

    public void setJenkinsGitRepositorySourceType(String jenkinsGitRepositorySourceType) {
        this.jenkinsGitRepositorySourceType = jenkinsGitRepositorySourceType;
    }

    public String getJenkinsGitBaseUrl() {
        return jenkinsGitBaseUrl;
    }

    public void setJenkinsGitBaseUrl(String jenkinsGitBaseUrl) {
        this.jenkinsGitBaseUrl = jenkinsGitBaseUrl;
    }

    public String getJenkinsGitRepositoryAuthType() {
        return jenkinsGitRepositoryAuthType;
    }

    public void setJenkinsGitRepositoryAuthType(String jenkinsGitRepositoryAuthType) {
        this.jenkinsGitRepositoryAuthType = jenkinsGitRepositoryAuthType;
    }

    public String getJenkinsGitToken() {
        return jenkinsGitToken;
    }

    public void setJenkinsGitToken(String jenkinsGitToken) {
        this.jenkinsGitToken = jenkinsGitToken;
    }

    public String getJenkinsGitRepositoryName() {
        return jenkinsGitRepositoryName;
    }

    public void setJenkinsGitRepositoryName(String jenkinsGitRepositoryName) {
        this.jenkinsGitRepositoryName = jenkinsGitRepositoryName;
    }

    public String getJenkinsGitDefaultBranch() {
        return jenkinsGitDefaultBranch;
    }

    public void setJenkinsGitDefaultBranch(String jenkinsGitDefaultBranch) {
        this.jenkinsGitDefaultBranch = jenkinsGitDefaultBranch;
    }

    public String getJenkinsContextSyncJenkinsfile() {
        return jenkinsContextSyncJenkinsfile;
    }

    public void setJenkinsContextSyncJenkinsfile(String jenkinsContextSyncJenkinsfile) {
        this.jenkinsContextSyncJenkinsfile = jenkinsContextSyncJenkinsfile;
    }

    public String getJenkinsWorkspaceExecutionJenkinsfile() {
        return jenkinsWorkspaceExecutionJenkinsfile;
    }

    public void setJenkinsWorkspaceExecutionJenkinsfile(String jenkinsWorkspaceExecutionJenkinsfile) {
        this.jenkinsWorkspaceExecutionJenkinsfile = jenkinsWorkspaceExecutionJenkinsfile;
    }

    public String getAsdmApiPat() {
        return asdmApiPat;
    }

    public void setAsdmApiPat(String asdmApiPat) {
        this.asdmApiPat = asdmApiPat;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string, including null, even though the column is mapped as not-null.
     */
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

    /**
     * This class does not refresh the value on change, so it tracks the last update only if
     * callers set it each time.
     */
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
