/*
 * Maps one feature_flags row keyed by a unique flag_key. The value stays raw text with no parsing
 * here, so any code that needs the numeric state must interpret it itself. Creator, updater and
 * their times are write-only from this class: they have setters but no getters, and nothing fills
 * them automatically.
 */
package ai.jaltetro.admin.core.entity.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one row of feature_flags. flagValue is stored as text: "0", "1", "2", or a
 * legacy boolean word.
 */
@Entity
@Table(name = "feature_flags")
public class FeatureFlagEntity {

    /**
     * No getter or setter exists for id, so callers identify a row only through its other fields.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so inserting a second row with the same key fails in the database instead of
     * creating a duplicate.
     */
    @Column(name = "flag_key", nullable = false, length = 128, unique = true)
    private String flagKey;

    /**
     * Nullable, unlike flagKey, so a row can come back with no value and readers must handle null.
     */
    @Column(name = "flag_value", length = 32)
    private String flagValue;

    @Column(name = "description", length = 255)
    private String description;

    @Column(name = "created_by", length = 64)
    private String createdBy;

    @Column(name = "updated_by", length = 64)
    private String updatedBy;

    @Column(name = "date_created")
    private LocalDateTime dateCreated;

    @Column(name = "date_updated")
    private LocalDateTime dateUpdated;

    public String getFlagKey() {
        return flagKey;
    }

    public void setFlagKey(String flagKey) {
        this.flagKey = flagKey;
    }

    public String getFlagValue() {
        return flagValue;
    }

    public void setFlagValue(String flagValue) {
        this.flagValue = flagValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated(LocalDateTime dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
