/*
 * Maps one row of projects as a JPA entity with accessors only; it performs no validation and has
 * no association mappings. collectionId is a bare Long covered by idx_projects_collection, so
 * listing the projects of a collection is index-backed, but loading the collection itself takes a
 * separate lookup. status is kept as a string of up to 20 characters. ProjectStatus.fromCode can
 * read it by trimming and matching case-insensitively, so a stored " active" still resolves to
 * ACTIVE.
 */
package ai.jaltetro.admin.core.entity.project;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * JPA entity for one project (table projects). Deletion is a soft delete: status becomes
 * Removed and the row stays, so projectUid remains reserved.
 */
@Entity
@Table(name = "projects", indexes = {
        @Index(name = "idx_projects_collection", columnList = "collection_id")
})
public class ProjectEntity {

    // Database identity assigned on insert; ProjectSettingEntity.projectId refers to it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required, unique and at most 64 characters; the entity does not generate it.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // Unique over all statuses; used for frontend routing.
    @Column(name = "project_uid", nullable = false, unique = true, length = 255)
    private String projectUid;

    // project_collections.id
    @Column(name = "collection_id", nullable = false)
    private Long collectionId;

    // Required and up to 255 characters. Unlike projectUid it has no unique constraint, so two
    // projects may share a name.
    @Column(name = "name", nullable = false, length = 255)
    private String name;

    // A ProjectStatus code, stored as given by the caller.
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    // Calendar dates with no time or zone. Both are nullable, and nothing here checks that endDate
    // is not before startDate.
    @Column(name = "start_date")
    private LocalDate startDate;

    @Column(name = "end_date")
    private LocalDate endDate;

    // Both timestamps are required by the mapping but are set by the caller; no lifecycle callback
    // refreshes dateUpdated.
    @Column(name = "date_created", nullable = false)
    private LocalDateTime dateCreated;

    // A user id as text, or "system".
    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "date_updated", nullable = false)
    private LocalDateTime dateUpdated;

    // Nullable and bounded at 255 characters, like createdBy.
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

    public String getProjectUid() {
        return projectUid;
    }

    public void setProjectUid(String projectUid) {
        this.projectUid = projectUid;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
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
