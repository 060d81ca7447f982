package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One entry of a mcps registry, read from mcps-registry.json or built from the database.
 */
@Schema(description = "One mcp in the mcps registry")
public class McpRegistryItem extends RegistryItem {

    /**
     * The only field added to the shared RegistryItem fields. The specs and skills items add the
     * same one.
     */
    @Schema(description = "Folder of the package", example = "_artifacts/specs")
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
