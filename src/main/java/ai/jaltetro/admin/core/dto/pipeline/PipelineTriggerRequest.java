/*
 * Carries the inputs for starting a pipeline run: a repository URL and branch, optional server,
 * collection and project IDs, a pipeline type, library context IDs, a selected toolset and
 * command, a clone token and a source URL. It is a mutable bean read and written through plain
 * getters and setters. Apart from branch, which starts as "main", every field is null until set.
 * The schema annotations only describe the fields for generated API documentation, and the class
 * itself checks nothing and resolves nothing.
 */
package ai.jaltetro.admin.core.dto.pipeline;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Pipeline trigger request")
public class PipelineTriggerRequest {

    @Schema(description = "Public GitHub repository URL", example = "https://github.com/owner/repo")
    private String repoUrl;

    /**
     * Initialized to "main", so a request bound without a branch still carries that value. The
     * setter and the two-argument constructor replace it, and passing null there leaves branch
     * null rather than restoring the default.
     */
    @Schema(description = "Branch name (fallback to master if main not found)", example = "main", defaultValue = "main")
    private String branch = "main";

    @Schema(description = "Server ID for GitHub Server configuration lookup", example = "1", required = false)
    private Long serverId;

    @Schema(description = "Collection ID for configuration scope", example = "1", required = false)
    private Long collectionId;

    @Schema(description = "Project ID for configuration scope", example = "1", required = false)
    private Long projectId;

    @Schema(description = "Pipeline type key used to resolve promote path", example = "context_code_analysis", required = false)
    private String pipelineType;

    /**
     * Boxed Long, so an omitted ID stays null instead of 0; the same holds for serverId,
     * collectionId, projectId and contextId.
     */
    @Schema(description = "Library context item ID (used to resolve project repository token)", example = "123")
    private Long contextItemId;

    /**
     * Kept as its own field: nothing in this class derives it from contextItemId, so whatever
     * fills one must fill the other.
     */
    @Schema(description = "Library context ID (resolved server-side from contextItemId; used for database-type context sync)", example = "456", required = false)
    private Long contextId;

    @Schema(description = "Selected toolset id (from library_context_items.toolset_id)", example = "ctx-repo-scan-zh", required = false)
    private String toolsetId;

    @Schema(description = "Selected toolset slash command for CodeBuddy (from library_context_items.toolset_command)", example = "/ctx-repo-scan-zh", required = false)
    private String toolsetCommand;

    @Schema(description = "Git clone token for target repository (resolved server-side when contextItemId is provided)")
    private String gitCloneToken;

    @Schema(description = "Source URL for URL-type pipeline (e.g. webpage URL, used as Jenkins SOURCE_URL parameter)", example = "https://example.com")
    private String sourceUrl;

    /**
     * The no-argument constructor lets reflection-based binders create the object first and then
     * fill it through the setters.
     */
    public PipelineTriggerRequest() {
    }

    /**
     * Sets only repoUrl and branch; all scope, context, toolset, token and source fields stay
     * null.
     */
    public PipelineTriggerRequest(String repoUrl, String branch) {
        this.repoUrl = repoUrl;
        this.branch = branch;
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

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getPipelineType() {
        return pipelineType;
    }

    public void setPipelineType(String pipelineType) {
        this.pipelineType = pipelineType;
    }

    public Long getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(Long contextItemId) {
        this.contextItemId = contextItemId;
    }

    public Long getContextId() {
        return contextId;
    }

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    public String getGitCloneToken() {
        return gitCloneToken;
    }

    public void setGitCloneToken(String gitCloneToken) {
        this.gitCloneToken = gitCloneToken;
    }

    public String getToolsetId() {
        return toolsetId;
    }

    public void setToolsetId(String toolsetId) {
        this.toolsetId = toolsetId;
    }

    public String getToolsetCommand() {
        return toolsetCommand;
    }

    public void setToolsetCommand(String toolsetCommand) {
        this.toolsetCommand = toolsetCommand;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
