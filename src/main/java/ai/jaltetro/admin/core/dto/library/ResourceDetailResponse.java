/*
 * Mutable bean that describes one registry resource in detail: identity, registry placement,
 * affiliation, audit fields, toolset commands, README text, download count, version history,
 * referencing workspaces and install hints. The code that builds the response fills each field
 * through its setter, and each getter returns the stored value unchanged, so the class itself
 * derives nothing. Collection fields keep whatever reference a setter receives, so the list or map
 * is shared with the caller rather than copied.
 */
package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Resource detail response DTO.
 */
@Schema(description = "Resource detail response")
public class ResourceDetailResponse {

    /**
     * Numeric ID, held apart from the string guid below.
     */
    @Schema(description = "Resource ID", example = "1")
    private Long id;

    @Schema(description = "Global unique identifier (UUID)", example = "a1b2c3d4-e5f6-7890-abcd-ef1234567890")
    private String guid;

    @Schema(description = "Registry ID", example = "basic-tools")
    private String registryId;

    @Schema(description = "Resource name", example = "Basic Tools")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Version", example = "0.2")
    private String version;

    /**
     * Free string: toolset, spec and skill are the documented values, but this class does not
     * enforce them.
     */
    @Schema(description = "Config type: toolset / spec / skill", example = "toolset")
    private String configType;

    /**
     * Free string: server and project are the documented values, not a checked set.
     */
    @Schema(description = "Registry level: server / project", example = "server")
    private String registryLevel;

    @Schema(description = "Affiliated organization GUID", example = "org-guid-123")
    private String affiliatedOrganization;

    @Schema(description = "Affiliated project GUID", example = "project-guid-456")
    private String affiliatedProject;

    @Schema(description = "Scenario", example = "git")
    private String scenario;

    /**
     * Boxed Boolean, so null is possible besides true and false. Because the getter is named
     * getIsShare, Jackson's bean naming exposes it as isShare.
     */
    @Schema(description = "Is shared", example = "true")
    private Boolean isShare;

    @Schema(description = "Entry point path", example = "basic-tools/README.md")
    private String entryPoint;

    @Schema(description = "Download URL", example = "https://example.com/basic-tools.zip")
    private String downloadUrl;

    /**
     * LocalDateTime carries no zone or offset, so clients get a wall-clock time with no time zone
     * attached; the same holds for dateUpdated.
     */
    @Schema(description = "Created time (ISO 8601)")
    private LocalDateTime dateCreated;

    @Schema(description = "Updated time (ISO 8601)")
    private LocalDateTime dateUpdated;

    @Schema(description = "Created by", example = "ASDM Platform")
    private String createdBy;

    @Schema(description = "Updated by", example = "System")
    private String updatedBy;

    @Schema(description = "Created by role", example = "admin")
    private String createdByRole;

    /**
     * Key is the command name and value its description. Nothing here stops it being set for spec
     * or skill resources, so the toolset-only rule depends on the code that fills it.
     */
    @Schema(description = "Commands map (only for toolset), key: command name, value: description")
    private Map<String, String> commands;

    /**
     * Null stands for a missing README; otherwise it holds the raw Markdown text.
     */
    @Schema(description = "README.md content in Markdown format, null if not available")
    private String readmeContent;

    /**
     * Starts at 0 rather than null, so a response built without calling setDownloadCount still
     * reports zero downloads.
     */
    @Schema(description = "Download count", example = "128")
    private Long downloadCount = 0L;

    /**
     * Stored by reference, like referencedWorkspaces below, and can hold either null or an empty
     * list.
     */
    @Schema(description = "Version history list")
    private List<VersionInfo> versions;

    @Schema(description = "Referenced workspaces list")
    private List<WorkspaceReference> referencedWorkspaces;

    /**
     * Ready-to-run CLI command, passed in as finished text.
     */
    @Schema(description = "CLI install command", example = "asdm toolset install basic-tools")
    private String cliInstallCommand;

    /**
     * Text prompt for an agent, which this class treats as an opaque string.
     */
    @Schema(description = "Agent install prompt template", example = "使用 ASDM CLI 运行指令 asdm toolset install basic-tools 完成安装，并根据安装目录中的INSTALL.md 完成资源初始化")
    private String agentInstallPrompt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getRegistryId() {
        return registryId;
    }

    public void setRegistryId(String registryId) {
        this.registryId = registryId;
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

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getRegistryLevel() {
        return registryLevel;
    }

    public void setRegistryLevel(String registryLevel) {
        this.registryLevel = registryLevel;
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

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public Boolean getIsShare() {
        return isShare;
    }

    public void setIsShare(Boolean isShare) {
        this.isShare = isShare;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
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

    public String getCreatedByRole() {
        return createdByRole;
    }

    public void setCreatedByRole(String createdByRole) {
        this.createdByRole = createdByRole;
    }

    public Map<String, String> getCommands() {
        return commands;
    }

    /**
     * Assigns the given map directly, so later changes the caller makes to that map show up in
     * this response.
     */
    public void setCommands(Map<String, String> commands) {
        this.commands = commands;
    }

    public String getReadmeContent() {
        return readmeContent;
    }

    public void setReadmeContent(String readmeContent) {
        this.readmeContent = readmeContent;
    }

    public Long getDownloadCount() {
        return downloadCount;
    }

    /**
     * Accepts null, which replaces the 0 default; getDownloadCount then returns null.
     */
    public void setDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public List<VersionInfo> getVersions() {
        return versions;
    }

    /**
     * Keeps the caller's list instance, and getVersions hands back that same instance.
     */
    public void setVersions(List<VersionInfo> versions) {
        this.versions = versions;
    }

    public List<WorkspaceReference> getReferencedWorkspaces() {
        return referencedWorkspaces;
    }

    public void setReferencedWorkspaces(List<WorkspaceReference> referencedWorkspaces) {
        this.referencedWorkspaces = referencedWorkspaces;
    }

    public String getCliInstallCommand() {
        return cliInstallCommand;
    }

    public void setCliInstallCommand(String cliInstallCommand) {
        this.cliInstallCommand = cliInstallCommand;
    }

    public String getAgentInstallPrompt() {
        return agentInstallPrompt;
    }

    public void setAgentInstallPrompt(String agentInstallPrompt) {
        this.agentInstallPrompt = agentInstallPrompt;
    }
}
