/*
 * Maps one workspace run to a workspace_run_history row holding the request (prompt, repo, branch,
 * options), the pipeline run it started and its outcome. Each time column has two accessor pairs:
 * the Instant pair carries @JsonIgnore, so Jackson reads and writes only the String pair, which
 * formats with Instant.toString and parses through Workspace.parseIsoInstant. Both pairs act on
 * the same field, so a value set through either one is seen through the other.
 */
package ai.jaltetro.admin.core.entity.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;

/**
 * JPA entity for one workspace run (table workspace_run_history). triggeredAt and completedAt are
 * stored as instants; the String accessors read and write the same columns as ISO-8601 text,
 * which is also their JSON form.
 */
@Entity
@Table(name = "workspace_run_history", indexes = {
        @Index(name = "idx_wrh_workspace_triggered", columnList = "workspace_id, triggered_at"),
        @Index(name = "idx_wrh_status", columnList = "status"),
        @Index(name = "idx_wrh_run_server", columnList = "run_id, server_id")
})
public class WorkspaceRunHistory {

    // Assigned by the database's auto-increment on insert; it stays null until the run is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Non-null and unique, with no generator or prePersist hook in this class, so the caller must
    // supply a distinct value before saving.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // workspaces.id as text (a GUID is also accepted by the readers).
    @Column(name = "workspace_id", length = 64)
    private String workspaceId;

    @Column(name = "prompt_text", columnDefinition = "TEXT")
    private String promptText;

    @Column(name = "repo_url", length = 1024)
    private String repoUrl;

    @Column(name = "branch", length = 255)
    private String branch;

    // Single store behind both accessor pairs below; the Instant form is kept and text is only
    // produced on read.
    @Column(name = "triggered_at")
    private Instant triggeredAt;

    @Column(name = "triggered_by", length = 255)
    private String triggeredBy;

    // Queued, Running, Success or Failed
    @Column(name = "status", length = 32)
    private String status;

    // Boxed, so null means not set and differs from false; callers that unbox it must check for
    // null first.
    @Column(name = "verbose")
    private Boolean verbose;

    @Column(name = "output_format", length = 32)
    private String outputFormat;

    // pipeline_servers.id
    @Column(name = "server_id")
    private Long serverId;

    // Run id on the pipeline server (GitHub run or Jenkins build).
    @Column(name = "run_id")
    private Long runId;

    @Column(name = "workflow_url", length = 1024)
    private String workflowUrl;

    @Column(name = "workflow_status", length = 64)
    private String workflowStatus;

    @Column(name = "workflow_conclusion", length = 64)
    private String workflowConclusion;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "completed_at")
    private Instant completedAt;

    // Seconds.
    @Column(name = "duration")
    private Integer duration;

    @Column(name = "pr_url", length = 1024)
    private String prUrl;

    // Filled on read for NORMAL workspaces from the run's Active artifact; not a column.
    @Transient
    private String artifactUrl;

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

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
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

    public Boolean getVerbose() {
        return verbose;
    }

    public void setVerbose(Boolean verbose) {
        this.verbose = verbose;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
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

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getPrUrl() {
        return prUrl;
    }

    public void setPrUrl(String prUrl) {
        this.prUrl = prUrl;
    }

    public String getArtifactUrl() {
        return artifactUrl;
    }

    public void setArtifactUrl(String artifactUrl) {
        this.artifactUrl = artifactUrl;
    }

    /**
     * ISO-8601 text of triggered_at, or null.
     */
    public String getTriggeredAt() {
        // Instant.toString always gives UTC with a Z suffix and omits a zero fraction, so a run
        // stored from "2024-01-05T18:00:00+08:00" reads back as "2024-01-05T10:00:00Z".
        return triggeredAt != null ? triggeredAt.toString() : null;
    }

    /**
     * Takes ISO-8601 text (instant, offset or local date-time read as UTC); null or blank clears
     * the value and anything else unparseable throws IllegalArgumentException.
     */
    public void setTriggeredAt(String triggeredAt) {
        // Workspace.parseIsoInstant trims the text, then tries Instant.parse, OffsetDateTime.parse
        // and LocalDateTime.parse in that order, so "2024-01-05T10:00:00" and
        // "2024-01-05T10:00:00Z" store the same instant; the field name is used only in the error
        // message.
        this.triggeredAt = Workspace.parseIsoInstant(triggeredAt, "triggeredAt");
    }

    @JsonIgnore
    public Instant getTriggeredAtInstant() {
        // Raw field for Java callers; @JsonIgnore keeps it out of JSON, where it would otherwise
        // appear as an extra triggeredAtInstant property.
        return triggeredAt;
    }

    @JsonIgnore
    public void setTriggeredAtInstant(Instant triggeredAt) {
        // Skips parsing entirely; passing null clears the value just as a blank string does
        // through the String setter.
        this.triggeredAt = triggeredAt;
    }

    /**
     * ISO-8601 text of completed_at, or null.
     */
    public String getCompletedAt() {
        // Same formatting as getTriggeredAt: always UTC with a Z suffix, or null when unset.
        return completedAt != null ? completedAt.toString() : null;
    }

    /**
     * Same parsing rules as {@link #setTriggeredAt(String)}.
     */
    public void setCompletedAt(String completedAt) {
        // Null or blank clears completed_at rather than keeping the old value, so a partial JSON
        // update that sends an empty string erases it.
        this.completedAt = Workspace.parseIsoInstant(completedAt, "completedAt");
    }

    @JsonIgnore
    public Instant getCompletedAtInstant() {
        // Returns the stored Instant directly, so Java callers can compare times without parsing
        // text.
        return completedAt;
    }

    @JsonIgnore
    public void setCompletedAtInstant(Instant completedAt) {
        // Skips parsing; null clears the completion time.
        this.completedAt = completedAt;
    }
}
