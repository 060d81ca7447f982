/*
 * Maps library_contexts for JPA, where each row is one context space tied to a collection and a
 * project by numeric ids. Ids and times stay typed here and become text in the LibraryContext
 * view. No callbacks fill the times, so callers must set createdAt and updatedAt before the row is
 * inserted. Status is a free string rather than an enum, so nothing in this mapping restricts it
 * to the listed values.
 */
package ai.jaltetro.admin.core.entity.library;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one context space of a project (table library_contexts). Its items live in
 * library_context_items, linked by context_id.
 */
@Entity
@Table(name = "library_contexts", indexes = {
        @Index(name = "idx_lc_collection_project", columnList = "collection_id, project_id"),
        @Index(name = "idx_lc_project_status", columnList = "project_id, status")
})
public class LibraryContextEntity {

    // Assigned by the identity column on insert and null until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Unique and not null, so each new context needs a distinct guid, and reusing one fails at
    // flush.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // Carries no unique constraint, so two contexts in the same project can share a name.
    @Column(name = "name", nullable = false, length = 255)
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    // project_collections.id
    @Column(name = "collection_id", nullable = false)
    private Long collectionId;

    // projects.id
    @Column(name = "project_id", nullable = false)
    private Long projectId;

    // users.id of the creator
    @Column(name = "owner_id")
    private Long ownerId;

    // Active or Archived
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    // Starts as FALSE on a new instance, so the not-null column gets a value even if the caller
    // never sets it. Passing null to the setter makes the insert or update fail.
    @Column(name = "auto_sync_enabled", nullable = false)
    private Boolean autoSyncEnabled = Boolean.FALSE;

    // Not null, and no callback fills it, so it must be set before the insert.
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    // A user id as text.
    @Column(name = "created_by", length = 255)
    private String createdBy;

    // Follows the same rule as createdAt. It does not advance by itself on updates, so code that
    // changes the row must set it again.
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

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

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    public void setAutoSyncEnabled(Boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
