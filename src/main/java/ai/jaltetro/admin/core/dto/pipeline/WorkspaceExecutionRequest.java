/*
 * Collects the inputs for running a prompt against a workspace repository. These are the workspace
 * and prompt, an optional toolset and command, source and target branches with an access token and
 * push base URL, output options, the chosen server, and a flag for distributing workspace
 * resources. Three fields start with defaults (verbose true, outputFormat "stream-json",
 * distributeResources true), and the rest start null. The class only stores values and does no
 * validation, normalization or lookup itself.
 */
package ai.jaltetro.admin.core.dto.pipeline;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Workspace execution trigger request")
public class WorkspaceExecutionRequest {

    /**
     * A String here, while serverId is a Long, so numeric workspace IDs arrive as text such as
     * "1".
     */
    @Schema(description = "Workspace ID", example = "1")
    private String workspaceId;

    @Schema(description = "Prompt text for CodeBuddy", example = "Create a simple REST API")
    private String promptText;

    @Schema(description = "Selected toolset id (optional; used for Jenkins workspace execution pre-install)", example = "basic-tools")
    private String toolsetId;

    /**
     * Stored exactly as given; this class does not turn a command id into a slash command.
     */
    @Schema(description = "Selected command id or slash command (optional; will be normalized to a slash command in pipeline)", example = "/asdm-context-build")
    private String commandId;

    @Schema(description = "Git URL of the workspace repository", example = "https://github.com/example-org/example-repo")
    private String workspaceGitUrl;

    @Schema(description = "Branch of the workspace repository", example = "main")
    private String workspaceGitBranch;

    @Schema(description = "Target branch name to create for PR", example = "feature/new-changes")
    private String workspaceGitBranchTarget;

    @Schema(description = "Personal access token for the workspace repository")
    private String workspaceGitToken;

    /**
     * Null by default and set by neither constructor, only by its setter.
     */
    @Schema(description = "可省略：传 workspaceId 时由服务端从 project_repositories.git_push_base_url（custom 且已配置）补全；显式传入则覆盖。Jenkins 映射 GIT_PUSH_BASE_URL")
    private String gitPushBaseUrl;

    /**
     * Boxed Boolean: the setter and the eight-argument constructor accept null, which replaces the
     * true default. Unboxing a null value into a boolean throws NullPointerException.
     */
    @Schema(description = "Enable verbose logging", example = "true", defaultValue = "true")
    private Boolean verbose = true;

    /**
     * The allowableValues list only documents the schema; the setter accepts any string, including
     * null.
     */
    @Schema(description = "Output format", example = "stream-json", allowableValues = { "stream-json", "json", "text" }, defaultValue = "stream-json")
    private String outputFormat = "stream-json";

    @Schema(description = "Selected pipeline server ID (pipeline_servers.id)", example = "1")
    private Long serverId;

    /**
     * Also a boxed Boolean defaulting to true. No constructor takes it, so it changes only through
     * its setter.
     */
    @Schema(description = "是否下发工作空间资源：为 true 时执行 asdm workspace install 与 4.1 工具集安装；为 false 时跳过二者，仅执行业务 CodeBuddy 步骤", example = "true", defaultValue = "true")
    private Boolean distributeResources = true;

    public WorkspaceExecutionRequest() {
    }

    /**
     * Sets eight fields from its arguments, so verbose and outputFormat take whatever is passed,
     * even null. toolsetId, commandId, gitPushBaseUrl and serverId stay null, and
     * distributeResources stays true.
     */
    public WorkspaceExecutionRequest(String workspaceId, String promptText, String workspaceGitUrl,
                                    String workspaceGitBranch, String workspaceGitBranchTarget,
                                    String workspaceGitToken, Boolean verbose, String outputFormat) {
        this.workspaceId = workspaceId;
        this.promptText = promptText;
        this.workspaceGitUrl = workspaceGitUrl;
        this.workspaceGitBranch = workspaceGitBranch;
        this.workspaceGitBranchTarget = workspaceGitBranchTarget;
        this.workspaceGitToken = workspaceGitToken;
        this.verbose = verbose;
        this.outputFormat = outputFormat;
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

    public String getToolsetId() {
        return toolsetId;
    }

    public void setToolsetId(String toolsetId) {
        this.toolsetId = toolsetId;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getWorkspaceGitUrl() {
        return workspaceGitUrl;
    }

    public void setWorkspaceGitUrl(String workspaceGitUrl) {
        this.workspaceGitUrl = workspaceGitUrl;
    }

    public String getWorkspaceGitBranch() {
        return workspaceGitBranch;
    }

    public void setWorkspaceGitBranch(String workspaceGitBranch) {
        this.workspaceGitBranch = workspaceGitBranch;
    }

    public String getWorkspaceGitBranchTarget() {
        return workspaceGitBranchTarget;
    }

    public void setWorkspaceGitBranchTarget(String workspaceGitBranchTarget) {
        this.workspaceGitBranchTarget = workspaceGitBranchTarget;
    }

    public String getWorkspaceGitToken() {
        return workspaceGitToken;
    }

    public void setWorkspaceGitToken(String workspaceGitToken) {
        this.workspaceGitToken = workspaceGitToken;
    }

    public String getGitPushBaseUrl() {
        return gitPushBaseUrl;
    }

    public void setGitPushBaseUrl(String gitPushBaseUrl) {
        this.gitPushBaseUrl = gitPushBaseUrl;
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

    public Boolean getDistributeResources() {
        return distributeResources;
    }

    public void setDistributeResources(Boolean distributeResources) {
        this.distributeResources = distributeResources;
    }
}
