package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One entry of a skills registry, read from skills-registry.json or built from the database.
 */
@Schema(description = "One skill in the skills registry")
public class SkillsRegistryItem extends RegistryItem {

    /**
     * Folder of the package inside the repository. It adds to the inherited RegistryItem fields.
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
