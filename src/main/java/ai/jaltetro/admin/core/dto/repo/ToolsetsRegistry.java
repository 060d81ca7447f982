/*
 * Models the root of a toolsets registry document: version, creation and update strings plus a
 * list of ToolsetsRegistryItem entries. Unknown JSON properties are ignored, so newer documents
 * with extra keys still load. Date fields stay as raw strings. empty() creates a placeholder with
 * empty header strings and an empty list, while a plain new instance leaves every field null.
 */
package ai.jaltetro.admin.core.dto.repo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolsets registry root class, parsed from JSON
 */
@Schema(description = "Toolsets registry containing all available toolsets")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolsetsRegistry {

    /**
     * The schema example shows 1.0.1, but empty() sets 1.0.0, so a placeholder reports 1.0.0.
     */
    @Schema(description = "Version of the registry format", example = "1.0.1")
    private String version;

    /**
     * Kept as text; nothing here parses it or checks its format.
     */
    @Schema(description = "Date when the registry was created", example = "2024-01-01T00:00:00Z")
    private String dateCreated;

    @Schema(description = "Date when the registry was last updated", example = "2024-01-01T00:00:00Z")
    private String dateUpdated;

    @Schema(description = "Creator of the registry", example = "ASDM Platform")
    private String createdBy;

    @Schema(description = "Last updater of the registry", example = "ASDM Platform")
    private String updatedBy;

    /**
     * Null after new, or when the JSON lacks a toolsets key, so code that reads it should expect
     * null as well as an empty list.
     */
    @Schema(description = "List of toolsets in the registry")
    private List<ToolsetsRegistryItem> toolsets;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public List<ToolsetsRegistryItem> getToolsets() {
        return toolsets;
    }

    public void setToolsets(List<ToolsetsRegistryItem> toolsets) {
        this.toolsets = toolsets;
    }

    /**
     * Create empty registry with default values
     */
    public static ToolsetsRegistry empty() {
        ToolsetsRegistry registry = new ToolsetsRegistry();
        // Every placeholder starts at version 1.0.0, with empty strings instead of nulls in the
        // remaining header fields.
        registry.setVersion("1.0.0");
        registry.setDateCreated("");
        registry.setDateUpdated("");
        registry.setCreatedBy("");
        registry.setUpdatedBy("");
        // A fresh mutable ArrayList per call, so entries can be appended directly without
        // affecting other registries.
        registry.setToolsets(new ArrayList<>());
        return registry;
    }
}
