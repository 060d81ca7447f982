/*
 * Maps one row of project_collections as a JPA entity with accessors only. guid and collectionUid
 * are each unique, name and status are required, and both timestamps are non-null, yet the class
 * assigns none of them, so the caller must build a complete instance before persisting. status is
 * a free string limited to 20 characters rather than a mapped enum.
 */
package ai.jaltetro.admin.core.entity.project;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one project collection, shown as an organization (table project_collections).
 * collectionUid is unique, so a concurrent insert with the same uid fails and the service
 * retries with a new suffix.
 */
@Entity
@Table(name = "project_collections")
public class ProjectCollectionEntity {

    /**
     * Database identity assigned on insert; projects.collection_id refers to this value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    /**
     * Up to 255 characters. AssetCollection.collectionUid refers to this value rather than to id,
     * so changing it on a saved row does not update those references through this mapping.
     */
    @Column(name = "collection_uid", nullable = false, unique = true, length = 255)
    private String collectionUid;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    /**
     * Mapped as TEXT and nullable, with no declared length, unlike name.
     */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    // A ProjectCollectionStatus code.
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    /**
     * Non-null and not filled in by the entity. dateUpdated likewise gets no automatic refresh on
     * save, so every change must set it explicitly.
     */
    @Column(name = "date_created", nullable = false)
    private LocalDateTime dateCreated;

    // A user id as text, or "system".
    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "date_updated", nullable = false)
    private LocalDateTime dateUpdated;

    /**
     * Nullable text of up to 255 characters, unlike the required timestamps.
     */
    @Column(name = "updated_by", length = 255)
    private String updatedBy;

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

    public String getCollectionUid() {
        return collectionUid;
    }

    public void setCollectionUid(String collectionUid) {
        this.collectionUid = collectionUid;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public LocalDateTime getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public LocalDateTime getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(LocalDateTime dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
