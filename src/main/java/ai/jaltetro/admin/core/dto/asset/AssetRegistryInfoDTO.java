/*
 * Mutable bean describing one asset registry entry. It carries the entry's identity (id, guid,
 * registryId), its classification (level and config type), ownership (organization and project),
 * packaging details (download URL, path, entry point, commands), a share flag, and audit
 * timestamps and user names. Every accessor stores and returns the field exactly as given, with no
 * validation, defaulting or conversion, so any field can be null. The Schema annotations only feed
 * the generated OpenAPI description. The create and update requests in this package carry the same
 * descriptive fields but no audit fields.
 */
package ai.jaltetro.admin.core.dto.asset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

/**
 * The Schema text on each field appears only in API documentation and has no effect on binding or
 * validation.
 */
@Schema(description = "Asset registry info")
public class AssetRegistryInfoDTO {

    /**
     * Boxed Long, so an instance that has not been filled in carries null here instead of 0.
     */
    @Schema(description = "ID", example = "1")
    private Long id;

    /**
     * Plain String: the values "server" and "project" listed in the schema are not enforced
     * anywhere in this class.
     */
    @Schema(description = "Registry level: server | project", example = "server")
    private String registryLevel;

    /**
     * This is a textual identifier like the example slug, unlike the numeric registryId carried by
     * the command scenario DTO.
     */
    @Schema(description = "Registry ID", example = "kubernetes-mcp-server")
    private String registryId;

    /**
     * The four listed config types are documentation only, and any string, including null or
     * blank, is accepted.
     */
    @Schema(description = "Config type: toolset | spec | mcp | skill", example = "toolset")
    private String configType;

    @Schema(description = "Affiliated organization", example = "example-org")
    private String affiliatedOrganization;

    @Schema(description = "Affiliated project", example = "account-management-system")
    private String affiliatedProject;

    /**
     * No format check is applied; the example has UUID shape, but the setter takes any string.
     */
    @Schema(description = "Global unique identifier", example = "d4e5f6a7-b8c9-0123-defa-456789012345")
    private String guid;

    @Schema(description = "Registry name", example = "Kubernetes MCP Server test")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Version", example = "3.3.1")
    private String version;

    /**
     * As the example shows, this can be a bare file name rather than an absolute URL, so consumers
     * should not assume a scheme or host.
     */
    @Schema(description = "Download URL", example = "kubernetes-mcp-server.zip")
    private String downloadUrl;

    @Schema(description = "Asset path", example = "kubernetes-mcp-server")
    private String path;

    /**
     * The example is a file path under the asset path, for instance the README inside the
     * directory named by path.
     */
    @Schema(description = "Entry point", example = "kubernetes-mcp-server/README.md")
    private String entryPoint;

    /**
     * All commands are held in one String, and this class does no splitting or parsing.
     */
    @Schema(description = "Commands", example = "asdm toolset install prototype-builder")
    private String commands;

    @Schema(description = "Scenario", example = "development")
    private String scenario;

    /**
     * Boxed Boolean, so the flag has three states (true, false and unset null), and it is written
     * as a JSON boolean like the example.
     */
    @Schema(description = "Is shared: 0-no, 1-yes", example = "true")
    private Boolean isShare;

    /**
     * LocalDateTime has no zone or offset, so the time zone is whatever the code that fills it
     * uses.
     */
    @Schema(description = "Creation time")
    private LocalDateTime dateCreated;

    @Schema(description = "Update time")
    private LocalDateTime dateUpdated;

    /**
     * Free-text audit names; the example is a display label rather than a user id.
     */
    @Schema(description = "Creator", example = "ASDM Platform")
    private String createdBy;

    @Schema(description = "Updater", example = "ASDM Platform")
    private String updatedBy;

    /**
     * From here on the accessors are plain pass-throughs; changing one does not affect any other
     * field.
     */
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
}
