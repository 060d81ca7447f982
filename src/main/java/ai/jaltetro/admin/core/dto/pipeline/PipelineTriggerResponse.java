/*
 * Carries the outcome of a pipeline trigger back to the caller: a success flag and message, plus
 * an optional run URL, run ID and server ID. Each constructor in the chain adds one more trailing
 * field, and setters let any field be changed after construction.
 */
package ai.jaltetro.admin.core.dto.pipeline;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Pipeline trigger response")
public class PipelineTriggerResponse {

    /**
     * Primitive boolean, so it reads false until set; an object built with the no-argument
     * constructor reports failure.
     */
    @Schema(description = "Whether the pipeline was triggered successfully")
    private boolean success;

    @Schema(description = "Response message")
    private String message;

    @Schema(description = "Workflow run URL (if available)")
    private String workflowUrl;

    /**
     * Boxed, so it stays null when a shorter constructor is used and nothing calls setRunId.
     */
    @Schema(description = "GitHub workflow run ID")
    private Long runId;

    @Schema(description = "Server configuration ID used to trigger this run")
    private Long serverId;

    public PipelineTriggerResponse() {
    }

    /**
     * Leaves workflowUrl, runId and serverId null.
     */
    public PipelineTriggerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public PipelineTriggerResponse(boolean success, String message, String workflowUrl) {
        this.success = success;
        this.message = message;
        this.workflowUrl = workflowUrl;
    }

    public PipelineTriggerResponse(boolean success, String message, String workflowUrl, Long runId) {
        this.success = success;
        this.message = message;
        this.workflowUrl = workflowUrl;
        this.runId = runId;
    }

    public PipelineTriggerResponse(boolean success, String message, String workflowUrl, Long runId, Long serverId) {
        this.success = success;
        this.message = message;
        this.workflowUrl = workflowUrl;
        this.runId = runId;
        this.serverId = serverId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public void setWorkflowUrl(String workflowUrl) {
        this.workflowUrl = workflowUrl;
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
}
