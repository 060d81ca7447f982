/*
 * Maps one row of asset_command_scenario as a plain JPA bean. A row has a generated key, a numeric
 * link to the owning asset row, the command name with its scenario, the action-file markdown and
 * audit columns. The link is a bare Long column, not a JPA relationship. JPA therefore neither
 * loads the asset together with a scenario nor cascades an asset delete to these rows.
 */
package ai.jaltetro.admin.core.entity.asset;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one command of an asset and its scenario (table asset_command_scenario).
 * registry_id is the asset_registry_info row id, not the asset's registry id string.
 */
@Entity
@Table(name = "asset_command_scenario")
public class CommandScenarioEntity {

    /**
     * IDENTITY key assigned by the database on insert; it is null before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nullable here, while AssetRegistryInfoEntity.configType is declared NOT NULL.
     */
    @Column(name = "config_type", length = 32)
    private String configType;

    // asset_registry_info.id
    @Column(name = "registry_id", nullable = false)
    private Long registryId;

    /**
     * Required and at most 255 characters. Saving a scenario without a command fails on the NOT
     * NULL column.
     */
    @Column(name = "command", nullable = false, length = 255)
    private String command;

    /**
     * Optional scenario name for this one command, at most 255 characters.
     */
    @Column(name = "scenario", length = 255)
    private String scenario;

    // Markdown of the command's action file, filled by a repository sync.
    @Column(name = "md_content", columnDefinition = "MEDIUMTEXT")
    private String mdContent;

    /**
     * No defaults are set for the date and user audit fields, so the saving code must fill them.
     */
    @Column(name = "date_created")
    private LocalDateTime dateCreated;

    @Column(name = "date_updated")
    private LocalDateTime dateUpdated;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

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

    /**
     * Returns the owning asset row's numeric id, which can be passed to a lookup of
     * AssetRegistryInfoEntity by primary key.
     */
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
