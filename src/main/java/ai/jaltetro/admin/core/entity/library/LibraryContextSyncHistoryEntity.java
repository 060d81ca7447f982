/*
 * Maps one row of library_context_sync_history as a plain mutable JPA entity. Its fields carry
 * column mappings and are read and written only through getters and setters, with no logic of
 * their own. Both composite indexes start with a parent id (context_id or context_item_id)
 * followed by triggered_at, so queries that filter by either parent and order by trigger time can
 * use an index; status has its own index. Only guid, contextId and contextItemId are declared
 * non-null, so every other column may be left unset on a saved row.
 */
package ai.jaltetro.admin.core.entity.library;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one sync run of a context item (table library_context_sync_history). Times are
 * UTC wall-clock values.
 */
@Entity
@Table(name = "library_context_sync_history", indexes = {
        @Index(name = "idx_lcsh_context_triggered", columnList = "context_id, triggered_at"),
        @Index(name = "idx_lcsh_item_triggered", columnList = "context_item_id, triggered_at"),
        @Index(name = "idx_lcsh_status", columnList = "status")
})
public class LibraryContextSyncHistoryEntity {

    // Database identity, null on a new instance until the persistence provider inserts the row.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The entity does not generate this value, so the caller must set it before persisting; the
    // mapping declares it non-null, unique and at most 64 characters.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // library_contexts.id
    @Column(name = "context_id", nullable = false)
    private Long contextId;

    // library_context_items.id
    @Column(name = "context_item_id", nullable = false)
    private Long contextItemId;

    // Repository name, URL and branch are stored as plain text copies on the row rather than as
    // references, so later changes elsewhere do not alter them.
    @Column(name = "repo_name", length = 255)
    private String repoName;

    // Allows up to 1024 characters, against 255 for the name and branch columns.
    @Column(name = "repo_url", length = 1024)
    private String repoUrl;

    @Column(name = "branch", length = 255)
    private String branch;

    // Second column of both composite indexes, so a time range or ordering on this field after
    // filtering by context or item can be served by an index.
    @Column(name = "triggered_at")
    private LocalDateTime triggeredAt;

    // Free text of up to 255 characters; the entity places no format on it.
    @Column(name = "triggered_by", length = 255)
    private String triggeredBy;

    // e.g. InProgress, Success, Failed; matched ignoring case.
    @Column(name = "status", length = 32)
    private String status;

    // Nullable, like serverId and the workflow fields, so a row can be saved before any pipeline
    // run is known.
    @Column(name = "run_id")
    private Long runId;

    // pipeline_servers.id
    @Column(name = "server_id")
    private Long serverId;

    @Column(name = "workflow_url", length = 1024)
    private String workflowUrl;

    // Free text of up to 64 characters, kept separately from status and not derived from it by
    // this class.
    @Column(name = "workflow_status", length = 64)
    private String workflowStatus;

    // success, failure, cancelled or skipped
    @Column(name = "workflow_conclusion", length = 64)
    private String workflowConclusion;

    // Mapped as TEXT, so unlike the bounded varchar fields it has no declared length limit.
    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    // Nullable. duration is stored in its own column, and this class does not compute it from
    // triggeredAt and completedAt, so the caller must keep the two consistent.
    @Column(name = "completed_at")
    private LocalDateTime completedAt;

    // Seconds.
    @Column(name = "duration")
    private Integer duration;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Long getContextId() {
        return contextId;
    }

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    public Long getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(Long contextItemId) {
        this.contextItemId = contextItemId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public LocalDateTime getTriggeredAt() {
        return triggeredAt;
    }

    public void setTriggeredAt(LocalDateTime triggeredAt) {
        this.triggeredAt = triggeredAt;
    }

    public String getTriggeredBy() {
        return triggeredBy;
    }

    public void setTriggeredBy(String triggeredBy) {
        this.triggeredBy = triggeredBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public void setWorkflowUrl(String workflowUrl) {
        this.workflowUrl = workflowUrl;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public String getWorkflowConclusion() {
        return workflowConclusion;
    }

    public void setWorkflowConclusion(String workflowConclusion) {
        this.workflowConclusion = workflowConclusion;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public LocalDateTime getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(LocalDateTime completedAt) {
        this.completedAt = completedAt;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
}
