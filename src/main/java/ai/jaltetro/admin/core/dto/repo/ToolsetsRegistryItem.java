package ai.jaltetro.admin.core.dto.repo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a toolsets registry, read from toolsets-registry.json or built from the database.
 */
@Schema(description = "One toolset in the toolsets registry")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolsetsRegistryItem {

    @Schema(description = "Registry id of the item", example = "basic-tools")
    private String id;

    @Schema(description = "Global unique identifier")
    private String guid;

    @Schema(description = "Display name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Version", example = "1.0.0")
    private String version;

    @Schema(description = "Package file name or download URL", example = "basic-tools.zip")
    private String downloadUrl;

    @Schema(description = "Entry point folder of the toolset", example = "basic-tools")
    private String entryPoint;

    @Schema(description = "Slash commands of the toolset")
    private List<String> commands;

    @Schema(description = "Date when the item was created", example = "2024-01-01T00:00:00Z")
    private String dateCreated;

    @Schema(description = "Date when the item was last updated", example = "2024-01-01T00:00:00Z")
    private String dateUpdated;

    @Schema(description = "Creator", example = "ASDM Platform")
    private String createdBy;

    @Schema(description = "Last updater", example = "ASDM Platform")
    private String updatedBy;

    @Schema(description = "Registry level: server or project", example = "server")
    private String registryLevel;

    @Schema(description = "Guid of the project the item belongs to")
    private String affiliatedProject;

    @Schema(description = "1 when shared with the organization, else 0")
    private Integer isShare;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getRegistryLevel() {
        return registryLevel;
    }

    public void setRegistryLevel(String registryLevel) {
        this.registryLevel = registryLevel;
    }

    public String getAffiliatedProject() {
        return affiliatedProject;
    }

    public void setAffiliatedProject(String affiliatedProject) {
        this.affiliatedProject = affiliatedProject;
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
        if (commands == null || commands.isBlank()) {
            return list;
        }
        for (String command : commands.split(",")) {
            String trimmed = command.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }
}
