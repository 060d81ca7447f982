/*
 * Models the root of an MCP registry document: header strings for version, creation and update,
 * plus a list of McpRegistryItem entries. Unknown JSON keys are skipped instead of failing the
 * read. Dates stay as raw strings and are never parsed. empty() supplies a placeholder whose list
 * starts as an empty ArrayList, unlike a plain new instance.
 */
package ai.jaltetro.admin.core.dto.repo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * MCP registry root class, parsed from JSON
 */
@Schema(description = "MCP registry containing all available MCPs")
@JsonIgnoreProperties(ignoreUnknown = true)
public class McpRegistry {

    @Schema(description = "Version of the registry format", example = "1.0.0")
    private String version;

    /**
     * Kept as text, so a malformed timestamp is stored as is and nothing here checks its format.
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
     * Stays null when the object is built with new or when the JSON omits the mcps key, so callers
     * must handle null as well as an empty list.
     */
    @Schema(description = "List of MCPs in the registry")
    private List<McpRegistryItem> mcps;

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

    public List<McpRegistryItem> getMcps() {
        return mcps;
    }

    public void setMcps(List<McpRegistryItem> mcps) {
        this.mcps = mcps;
    }

    /**
     * Create empty registry with default values
     */
    public static McpRegistry empty() {
        McpRegistry registry = new McpRegistry();
        // Every empty registry reports version 1.0.0 and uses empty strings rather than null for
        // the header fields.
        registry.setVersion("1.0.0");
        registry.setDateCreated("");
        registry.setDateUpdated("");
        registry.setCreatedBy("");
        registry.setUpdatedBy("");
        // A mutable ArrayList, so items can be appended to the returned registry directly.
        registry.setMcps(new ArrayList<>());
        return registry;
    }
}
