/*
 * Base class that holds the fields shared by all registry entries. McpRegistryItem,
 * SkillsRegistryItem, SpecsRegistryItem and ToolsetsRegistryItem extend it with their own fields.
 * Jackson ignores unknown keys here, so registry JSON that carries extra fields still binds to
 * this class or to any subclass. Every field, the dates included, is a plain string, so values
 * pass through exactly as written.
 */
package ai.jaltetro.admin.core.dto.repo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Fields shared by the entries of the toolsets, specs, skills and mcps registries, read from their
 * *-registry.json files or built from the database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistryItem {

    /**
     * The item's registry id, for example basic-tools. It is a separate value from guid, which
     * holds the global unique identifier.
     */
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

    /**
     * Holds either a bare package file name or a full download URL, so check which form it has
     * before fetching.
     */
    @Schema(description = "Package file name or download URL", example = "basic-tools.zip")
    private String downloadUrl;

    @Schema(description = "Entry point inside the package")
    private String entryPoint;

    /**
     * ISO-8601 text kept unparsed. Sorting these strings matches time order only while every value
     * uses the same UTC "Z" form shown in the example.
     */
    @Schema(description = "Date when the item was created", example = "2024-01-01T00:00:00Z")
    private String dateCreated;

    /**
     * Same text form as dateCreated.
     */
    @Schema(description = "Date when the item was last updated", example = "2024-01-01T00:00:00Z")
    private String dateUpdated;

    @Schema(description = "Creator", example = "ASDM Platform")
    private String createdBy;

    @Schema(description = "Last updater", example = "ASDM Platform")
    private String updatedBy;

    /**
     * Either "server" or "project". For a project-level item, affiliatedProject names the owning
     * project.
     */
    @Schema(description = "Registry level: server or project", example = "server")
    private String registryLevel;

    /**
     * Holds the owning project's guid rather than its numeric id.
     */
    @Schema(description = "Guid of the project the item belongs to")
    private String affiliatedProject;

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
}
