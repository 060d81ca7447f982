/*
 * Maps one row of asset_registry_info through JPA. A row has a generated identity key, a required
 * registry id and config type, descriptive metadata, the package location, command data in two
 * forms and audit columns. Every persisted field is a plain column with a getter and setter and no
 * logic. The one transient map is never written to or read from the table, so it is null on any
 * entity loaded from the database until code sets it.
 */
package ai.jaltetro.admin.core.entity.asset;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * JPA entity for one registered asset (toolset, spec, skill or mcp) in table asset_registry_info.
 * An asset is keyed by registry id and config type. registry_level is "server" for assets synced
 * from an asset repository and "project" for uploaded ones; affiliated_organization and
 * affiliated_project hold the collection and project guids.
 */
@Entity
@Table(name = "asset_registry_info")
public class AssetRegistryInfoEntity {

    /**
     * IDENTITY generation lets the database assign the key on insert, so id is null on a new
     * entity until the row has been inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // server or project
    @Column(name = "registry_level", length = 20)
    private String registryLevel;

    /**
     * This is the asset's registry id string. CommandScenarioEntity.registryId is different: it is
     * a Long that holds this entity's id.
     */
    @Column(name = "registry_id", nullable = false, length = 255)
    private String registryId;

    // toolset, spec, skill or mcp
    @Column(name = "config_type", nullable = false, length = 32)
    private String configType;

    // project_collections.guid
    @Column(name = "affiliated_organization", length = 255)
    private String affiliatedOrganization;

    // projects.guid
    @Column(name = "affiliated_project", length = 255)
    private String affiliatedProject;

    /**
     * Nullable and at most 64 characters; nothing in this class generates it.
     */
    @Column(name = "guid", length = 64)
    private String guid;

    @Column(name = "name", length = 255)
    private String name;

    /**
     * columnDefinition sets the TEXT type directly, so no length limit is declared for
     * description.
     */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "version", length = 64)
    private String version;

    // The package file name, e.g. "basic-tools.zip"; path holds its folder.
    @Column(name = "download_url", length = 1024)
    private String downloadUrl;

    /**
     * Holds the folder of the package file named in downloadUrl, up to 512 characters.
     */
    @Column(name = "path", length = 512)
    private String path;

    /**
     * Nullable, up to 512 characters; this class does not check whether it points inside path.
     */
    @Column(name = "entry_point", length = 512)
    private String entryPoint;

    // Command names joined with ","
    @Column(name = "commands", columnDefinition = "TEXT")
    private String commands;

    // The manifest's commands map (command to scenario) as JSON, written by the repository sync.
    @Column(name = "commands_json", columnDefinition = "TEXT")
    private String commandsJson;

    /**
     * A single scenario on the asset row. The per-command scenarios live in commandsJson and in
     * asset_command_scenario rows.
     */
    @Column(name = "scenario", length = 255)
    private String scenario;

    /**
     * Initialized to FALSE so that a new entity meets the NOT NULL column even when callers never
     * set it. Passing null to setIsShare gives up that guarantee, and the write would then fail on
     * the column.
     */
    @Column(name = "is_share", nullable = false)
    private Boolean isShare = Boolean.FALSE;

    // Entry point or README.md text of an uploaded package, at most 512 KB.
    @Column(name = "readme_md_content", columnDefinition = "MEDIUMTEXT")
    private String readmeMdContent;

    /**
     * Nothing in this class fills the date or user audit fields, so the code that saves the entity
     * must set them.
     */
    @Column(name = "date_created")
    private LocalDateTime dateCreated;

    @Column(name = "date_updated")
    private LocalDateTime dateUpdated;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    // Markdown of each command's action file, read during a repository sync and stored with the
    // command scenarios, not in this table.
    @Transient
    private Map<String, String> commandMdContents;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRegistryLevel() {
        return registryLevel;
    }

    public void setRegistryLevel(String registryLevel) {
        this.registryLevel = registryLevel;
    }

    public String getRegistryId() {
        return registryId;
    }

    public void setRegistryId(String registryId) {
        this.registryId = registryId;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getAffiliatedOrganization() {
        return affiliatedOrganization;
    }

    public void setAffiliatedOrganization(String affiliatedOrganization) {
        this.affiliatedOrganization = affiliatedOrganization;
    }

    public String getAffiliatedProject() {
        return affiliatedProject;
    }

    public void setAffiliatedProject(String affiliatedProject) {
        this.affiliatedProject = affiliatedProject;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getCommands() {
        return commands;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public String getCommandsJson() {
        return commandsJson;
    }

    public void setCommandsJson(String commandsJson) {
        this.commandsJson = commandsJson;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    /**
     * Named getIsShare on a Boolean field, so JavaBeans-based tools such as Jackson see a property
     * called isShare.
     */
    public Boolean getIsShare() {
        return isShare;
    }

    public void setIsShare(Boolean isShare) {
        this.isShare = isShare;
    }

    public String getReadmeMdContent() {
        return readmeMdContent;
    }

    public void setReadmeMdContent(String readmeMdContent) {
        this.readmeMdContent = readmeMdContent;
    }

    public LocalDateTime getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public LocalDateTime getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(LocalDateTime dateUpdated) {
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

    /**
     * Returns the stored map itself, so changes a caller makes to it change this entity's map too.
     */
    public Map<String, String> getCommandMdContents() {
        return commandMdContents;
    }

    /**
     * Stores the given reference as is; a later change to the caller's map shows up here.
     */
    public void setCommandMdContents(Map<String, String> commandMdContents) {
        this.commandMdContents = commandMdContents;
    }
}
