package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a toolsets registry, read from toolsets-registry.json or built from the database.
 */
@Schema(description = "One toolset in the toolsets registry")
public class ToolsetsRegistryItem extends RegistryItem {

    @Schema(description = "Slash commands of the toolset")
    private List<String> commands;

    /**
     * Boxed, so it can be null. Null is neither shared (1) nor not shared (0), so check for it
     * before comparing.
     */
    @Schema(description = "1 when shared with the organization, else 0")
    private Integer isShare;

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public Integer getIsShare() {
        return isShare;
    }

    public void setIsShare(Integer isShare) {
        this.isShare = isShare;
    }

    /**
     * Turns the commands column of asset_registry_info ("a,b") into a list; entries are trimmed
     * and empty ones dropped, and a null or blank value gives an empty list.
     */
    public static List<String> commandsListFromDbField(String commands) {
        List<String> list = new ArrayList<>();
        // isBlank also covers whitespace-only input, so "  " gives an empty list without
        // splitting.
        if (commands == null || commands.isBlank()) {
            return list;
        }
        // split(",") drops trailing empty strings, and the isEmpty check drops the rest. For
        // example, " a, ,b," gives ["a", "b"].
        for (String command : commands.split(",")) {
            String trimmed = command.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }
}
