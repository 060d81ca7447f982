/*
 * Holds the two inputs for looking up MCP toolset content: a slash command to match a toolset and
 * a project UID that scopes the repositories searched. Both must be non-blank.
 */
package ai.jaltetro.admin.core.dto.mcp;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * @description MCP工具集查询请求对象
 */
@Schema(description = "Request for querying MCP toolset content by slash command and project UID")
public class McpToolsetQueryRequest {

    /**
     * Only non-blankness is enforced. The leading slash in the example is not checked by any
     * pattern here.
     */
    @NotBlank(message = "Slash command is required")
    @Schema(description = "Slash command to match toolset (e.g., '/sample', '/pdf')",
            example = "/sample", required = true)
    private String slashCommand;

    @NotBlank(message = "Project UID is required")
    @Schema(description = "Project UID to query associated repositories",
            example = "project-123", required = true)
    private String projectUid;

    public String getSlashCommand() {
        return slashCommand;
    }

    public void setSlashCommand(String slashCommand) {
        this.slashCommand = slashCommand;
    }

    public String getProjectUid() {
        return projectUid;
    }

    public void setProjectUid(String projectUid) {
        this.projectUid = projectUid;
    }
}
