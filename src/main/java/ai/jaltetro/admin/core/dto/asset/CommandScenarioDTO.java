/*
 * Mutable bean for one command scenario: a command identifier tied to a registry row and a config
 * type, with its scenario label, Markdown body, and audit timestamps and users. Accessors pass
 * values through unchanged, so every field may be null, and the Schema annotations only shape API
 * documentation.
 */
package ai.jaltetro.admin.core.dto.asset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(description = "Command scenario info")
public class CommandScenarioDTO {

    @Schema(description = "ID", example = "1")
    private Long id;

    @Schema(description = "Config type: toolset | spec | mcp | skill", example = "toolset")
    private String configType;

    /**
     * Numeric Long reference, so it cannot hold the textual registryId string used in the registry
     * info DTO.
     */
    @Schema(description = "Registry ID", example = "1")
    private Long registryId;

    /**
     * The example shows a hyphenated command slug; no pattern or length rule is applied here.
     */
    @Schema(description = "Command identifier", example = "asdm-git-message")
    private String command;

    /**
     * The scenario label is free text and may be in any language, as the non-English example
     * shows.
     */
    @Schema(description = "Scenario description", example = "开发")
    private String scenario;

    /**
     * Holds raw Markdown source that is stored and returned as-is, without rendering or
     * sanitizing.
     */
    @Schema(description = "Markdown content")
    private String mdContent;

    /**
     * Zone-less timestamps, filled in by whatever code loads the row, not by this class.
     */
    @Schema(description = "Creation time")
    private LocalDateTime dateCreated;

    @Schema(description = "Update time")
    private LocalDateTime dateUpdated;

    @Schema(description = "Creator", example = "ASDM Platform")
    private String createdBy;

    @Schema(description = "Updater", example = "ASDM Platform")
    private String updatedBy;

    /**
     * Accessors below are plain pass-throughs with no validation.
     */
    public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getConfigType() {
            return configType;
        }

        public void setConfigType(String configType) {
            this.configType = configType;
        }

        public Long getRegistryId() {
            return registryId;
        }

        public void setRegistryId(Long registryId) {
            this.registryId = registryId;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public String getScenario() {
            return scenario;
        }

        public void setScenario(String scenario) {
            this.scenario = scenario;
        }

        public String getMdContent() {
            return mdContent;
        }

        public void setMdContent(String mdContent) {
            this.mdContent = mdContent;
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
