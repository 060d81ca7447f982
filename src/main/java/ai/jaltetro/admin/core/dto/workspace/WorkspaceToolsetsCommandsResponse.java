package ai.jaltetro.admin.core.dto.workspace;

import java.util.List;

/**
 * The toolsets of a workspace with their slash commands: wsId is the workspace id as requested,
 * each toolset carries id, name, version and commands.
 */
public record WorkspaceToolsetsCommandsResponse(
        String wsId,
        List<ToolsetItem> toolsets
) {

    /**
     * A record keeps the list reference it is given without copying it, so a caller that later
     * mutates the list changes this response too.
     */
    public record ToolsetItem(
            String id,
            String name,
            String version,
            List<CommandItem> commands
    ) {
    }

    /**
     * value is the slash command as registered, title its display form, description the toolset's
     * description.
     */
    public record CommandItem(
            String value,
            String title,
            String description
    ) {
    }
}
