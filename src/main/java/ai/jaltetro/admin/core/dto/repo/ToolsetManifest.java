/*
 * Binds a package's manifest.json with Jackson. Each multi-word key has a snake_case property name
 * plus a camelCase alias, so either spelling fills the same field, and writing the manifest uses
 * the snake_case name. The fields match those of RegistryItem, with registryId in place of id, and
 * add configType, scenario and commands.
 */
package ai.jaltetro.admin.core.dto.repo;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The manifest.json of an asset package (toolset, spec, skill or mcp), found at the root of an
 * uploaded zip or in asdm-core-assets/<type>/<id>/ of an asset repository. Keys are read in
 * snake_case (registry_id, entry_point, config_type, date_created, ...) or in camelCase; other
 * keys are ignored. commands maps each command name to its scenario.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolsetManifest {

    /**
     * If a manifest has both registry_id and registryId, both bind to this field, and whichever
     * comes later in the file sets the value.
     */
    @JsonProperty("registry_id")
    @JsonAlias("registryId")
    private String registryId;

    /**
     * Single-word keys such as guid, name, description and version need no alias, because
     * snake_case and camelCase spell them the same way.
     */
    private String guid;

    private String name;

    private String description;

    private String version;

    @JsonProperty("download_url")
    @JsonAlias("downloadUrl")
    private String downloadUrl;

    @JsonProperty("entry_point")
    @JsonAlias("entryPoint")
    private String entryPoint;

    // toolset, spec, skill or mcp
    @JsonProperty("config_type")
    @JsonAlias("configType")
    private String configType;

    /**
     * A scenario for the whole package, separate from the per-command scenarios held in commands.
     */
    private String scenario;

    /**
     * Null when the manifest has no commands key, because the field has no default value. Check
     * for null before iterating.
     */
    private Map<String, String> commands;

    /**
     * Kept as text, as in RegistryItem, so the manifest's dates can be copied into a registry
     * entry unchanged.
     */
    @JsonProperty("date_created")
    @JsonAlias("dateCreated")
    private String dateCreated;

    @JsonProperty("date_updated")
    @JsonAlias("dateUpdated")
    private String dateUpdated;

    @JsonProperty("created_by")
    @JsonAlias("createdBy")
    private String createdBy;

    @JsonProperty("updated_by")
    @JsonAlias("updatedBy")
    private String updatedBy;

    public String getRegistryId() {
        return registryId;
    }

    public void setRegistryId(String registryId) {
        this.registryId = registryId;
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

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    /**
     * Returns the map itself, so any change a caller makes to it changes this manifest.
     */
    public Map<String, String> getCommands() {
        return commands;
    }

    public void setCommands(Map<String, String> commands) {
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
}
