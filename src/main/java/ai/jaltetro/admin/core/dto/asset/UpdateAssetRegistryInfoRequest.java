/*
 * Request body for updating a registry entry identified by its numeric id. Only id is constrained,
 * with NotNull, and every other field is optional and may arrive as null. The type cannot tell a
 * field left out of the JSON from one sent explicitly as null, because both leave the field null,
 * so any code applying the update sees the two cases the same way. The Schema annotations only
 * affect API documentation.
 */
package ai.jaltetro.admin.core.dto.asset;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

@Schema(description = "Update asset registry info request")
public class UpdateAssetRegistryInfoRequest {

    /**
     * NotNull only checks that the id is present, so 0 or a negative id passes validation, and it
     * is checked only when Bean Validation runs.
     */
    @NotNull(message = "id is required")
    @Schema(description = "ID", example = "1", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long id;

    /**
     * Unlike the create request, the level, registryId, configType and name here carry no NotBlank
     * rule, so blank strings are accepted.
     */
    @Schema(description = "Registry level: server | project", example = "server")
    private String registryLevel;

    /**
     * Textual identifier, matching the String registryId in the registry info DTO.
     */
    @Schema(description = "Registry ID", example = "kubernetes-mcp-server")
    private String registryId;

    @Schema(description = "Config type: toolset | spec | mcp | skill", example = "toolset")
    private String configType;

    @Schema(description = "Affiliated organization", example = "example-org")
    private String affiliatedOrganization;

    @Schema(description = "Affiliated project", example = "account-management-system")
    private String affiliatedProject;

    /**
     * The GUID is not validated, so this request can carry any string or null for it.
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
     * Packaging fields have no format checks, just as in the create request.
     */
    @Schema(description = "Download URL", example = "kubernetes-mcp-server.zip")
    private String downloadUrl;

    @Schema(description = "Asset path", example = "kubernetes-mcp-server")
    private String path;

    @Schema(description = "Entry point", example = "kubernetes-mcp-server/README.md")
    private String entryPoint;

    @Schema(description = "Commands", example = "asdm toolset install prototype-builder")
    private String commands;

    @Schema(description = "Scenario", example = "development")
    private String scenario;

    /**
     * Boxed Boolean: null is distinct from false, so code reading this value must handle all three
     * states.
     */
    @Schema(description = "Is shared: 0-no, 1-yes", example = "true")
    private Boolean isShare;

    /**
     * All accessors are pass-throughs, so values set after validation are not re-checked.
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
}
