/*
 * A transfer object for one sync run, used both as the response and as the request body. It holds
 * the context and item ids, the repository and branch, workflow tracking data, and the outcome.
 * Ids and times are text, but runId and serverId are Long and duration is an Integer, so those
 * three are the only numeric fields. Nothing here derives duration from the timestamps or checks
 * that status and workflow fields agree.
 */
package ai.jaltetro.admin.core.entity.library;

/**
 * API view of a sync run; also the request body of create and update. Ids are the numeric keys
 * as text, times ISO-8601 UTC, duration in seconds.
 */
public class LibraryContextSyncHistory {

    /**
     * This is the numeric key as text.
     */
    private String id;
    private String guid;
    private String contextId;
    private String contextItemId;
    private String repoName;
    private String repoUrl;
    private String branch;
    private String triggeredAt;
    private String triggeredBy;
    /**
     * This is numeric, unlike the text ids. It is null until a caller sets it.
     */
    private Long runId;
    /**
     * This is a numeric identifier, and it is nullable.
     */
    private Long serverId;
    /**
     * This is nullable, since a run may not have a workflow address.
     */
    private String workflowUrl;
    private String workflowStatus;
    private String workflowConclusion;
    /**
     * The class does not link this to workflowStatus or workflowConclusion, so callers must keep
     * all three consistent.
     */
    private String status;
    /**
     * This is null when no error was recorded.
     */
    private String errorMessage;
    /**
     * This stays null while a run has not completed.
     */
    private String completedAt;
    /**
     * The value is in seconds, so a run of 2 minutes 30 seconds is 150. Nothing here computes it
     * from triggeredAt and completedAt.
     */
    private Integer duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(String contextItemId) {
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

    public String getTriggeredAt() {
        return triggeredAt;
    }

    public void setTriggeredAt(String triggeredAt) {
        this.triggeredAt = triggeredAt;
    }

    public String getTriggeredBy() {
        return triggeredBy;
    }

    public void setTriggeredBy(String triggeredBy) {
        this.triggeredBy = triggeredBy;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(String completedAt) {
        this.completedAt = completedAt;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
}
