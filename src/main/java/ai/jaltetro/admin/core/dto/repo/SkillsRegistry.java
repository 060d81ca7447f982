/*
 * Models the root of a skills registry document: version, creation and update header strings plus
 * a list of SkillsRegistryItem entries. Unknown JSON keys are ignored rather than rejected, and
 * the dates are stored as raw strings. empty() gives a placeholder with non-null header strings
 * and an empty list, which a plain new instance does not have.
 */
package ai.jaltetro.admin.core.dto.repo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Skills registry root class, parsed from JSON
 */
@Schema(description = "Skills registry containing all available skills")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkillsRegistry {

    @Schema(description = "Version of the registry format", example = "1.0.0")
    private String version;

    /**
     * A raw string; its format is neither parsed nor checked by this class.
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
     * Null after new, or after reading JSON that lacks a skills key, so code that iterates it must
     * first check for null.
     */
    @Schema(description = "List of skills in the registry")
    private List<SkillsRegistryItem> skills;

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

    public List<SkillsRegistryItem> getSkills() {
        return skills;
    }

    public void setSkills(List<SkillsRegistryItem> skills) {
        this.skills = skills;
    }

    /**
     * Create empty registry with default values
     */
    public static SkillsRegistry empty() {
        SkillsRegistry registry = new SkillsRegistry();
        // Fixes the version at 1.0.0 and sets each header field to an empty string instead of
        // leaving it null.
        registry.setVersion("1.0.0");
        registry.setDateCreated("");
        registry.setDateUpdated("");
        registry.setCreatedBy("");
        registry.setUpdatedBy("");
        // A fresh mutable ArrayList, so each call returns its own list that can be appended to
        // directly.
        registry.setSkills(new ArrayList<>());
        return registry;
    }
}
