/*
 * Holds a snapshot of one workflow run: its ID, status and conclusion, run URL, head commit SHA,
 * name and three timestamps. The class declares no constructor, so Java's default one creates it
 * with every field null, and callers fill it through the setters. No field is checked or converted
 * here: status and conclusion accept any string, and the times stay text.
 */
package ai.jaltetro.admin.core.dto.pipeline;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Workflow run status")
public class WorkflowRunStatus {

    @Schema(description = "GitHub workflow run ID")
    private Long runId;

    /**
     * Plain strings rather than an enum. The values listed in the schema annotation are not
     * enforced, so callers comparing them must match the exact spelling and case.
     */
    @Schema(description = "Workflow run status: queued, in_progress, completed", example = "completed")
    private String status;

    @Schema(description = "Workflow conclusion: success, failure, cancelled, skipped", example = "success")
    private String conclusion;

    @Schema(description = "Workflow run URL", example = "https://github.com/example-org/example-repo/actions/runs/1234567890")
    private String workflowUrl;

    @Schema(description = "Head commit SHA", example = "abc123def456")
    private String headSha;

    /**
     * Timestamps are kept as text, not parsed. ISO 8601 UTC strings in one identical format sort
     * in time order, but any arithmetic needs parsing first, for example with
     * java.time.Instant.parse.
     */
    @Schema(description = "Creation time (ISO 8601 format)", example = "2026-02-24T10:30:00Z")
    private String createdAt;

    @Schema(description = "Last update time (ISO 8601 format)", example = "2026-02-24T10:35:30Z")
    private String updatedAt;

    @Schema(description = "Run started time (ISO 8601 format)", example = "2026-02-24T10:30:05Z")
    private String runStartedAt;

    @Schema(description = "Workflow run name", example = "ASDM Context Space Sync")
    private String runName;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public void setWorkflowUrl(String workflowUrl) {
        this.workflowUrl = workflowUrl;
    }

    public String getHeadSha() {
        return headSha;
    }

    public void setHeadSha(String headSha) {
        this.headSha = headSha;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getRunStartedAt() {
        return runStartedAt;
    }

    public void setRunStartedAt(String runStartedAt) {
        this.runStartedAt = runStartedAt;
    }

    public String getRunName() {
        return runName;
    }

    public void setRunName(String runName) {
        this.runName = runName;
    }
}
