/*
 * Maps one row of library_context_items, the item entity that the database, upload and result
 * tables point back to through context_item_id. The type is written by constant name through
 * EnumType.STRING, so renaming a LibraryContextItemType constant leaves existing rows unreadable,
 * while the lower-case code only appears in JSON. One index on (context_id, status) serves listing
 * a context's items by status, and the other on (sync_status, status) serves finding items by sync
 * state. No code here derives or validates fields, and audit timestamps must be set by callers.
 */
package ai.jaltetro.admin.core.entity.library;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one item of a context space (table library_context_items). Which optional
 * columns are filled depends on type: codebase items point at a project repository, database
 * items keep their connection URI in uri, url items keep the address in uri. status and
 * syncStatus are plain strings matched exactly by the repository queries.
 */
@Entity
@Table(name = "library_context_items", indexes = {
        @Index(name = "idx_lci_context_status", columnList = "context_id, status"),
        @Index(name = "idx_lci_sync_status", columnList = "sync_status, status")
})
public class LibraryContextItemEntity {

    // The database assigns this on insert through its identity column. Other tables store this
    // value as context_item_id.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The caller must supply this; it must be unique and at most 64 characters, and a duplicate
    // fails the insert.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // library_contexts.id
    @Column(name = "context_id", nullable = false)
    private Long contextId;

    // This is required and at most 255 characters.
    @Column(name = "name", nullable = false, length = 255)
    private String name;

    // Stored by constant name, e.g. CODEBASE.
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, length = 32)
    private LibraryContextItemType type;

    // project_repositories.id, for codebase items.
    @Column(name = "project_repository_id")
    private Long projectRepositoryId;

    // Repository address, database connection URI or URL, depending on type.
    @Column(name = "uri", length = 2048)
    private String uri;

    // This is nullable. Nothing here checks it against type, so a branch can be stored on any kind
    // of item.
    @Column(name = "branch", length = 255)
    private String branch;

    // Path of the promote file, relative to the repository root.
    @Column(name = "promote_file_path", length = 1024)
    private String promoteFilePath;

    // This is a free-text identifier with no foreign-key mapping, and it is nullable.
    @Column(name = "toolset_id", length = 255)
    private String toolsetId;

    // Slash command of the chosen toolset, e.g. /ctx-analysis-generic.
    @Column(name = "toolset_command", length = 255)
    private String toolsetCommand;

    // A LibraryContextItemStatus code.
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    // NotStarted, InProgress, Success or Failed
    @Column(name = "sync_status", length = 32)
    private String syncStatus;

    // This is nullable. It is not tied to syncStatus in this class, so a caller that changes one
    // must update the other itself.
    @Column(name = "synced_at")
    private LocalDateTime syncedAt;

    // This is non-null. There is no @PrePersist, so an insert without it fails.
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    // This is non-null as well, and it is not refreshed automatically when other fields change.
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

    public Long getContextId() {
        return contextId;
    }

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // This returns the enum constant. The database holds its name, such as DATABASE, while getCode
    // gives the API form, such as database.
    public LibraryContextItemType getType() {
        return type;
    }

    public void setType(LibraryContextItemType type) {
        this.type = type;
    }

    public Long getProjectRepositoryId() {
        return projectRepositoryId;
    }

    public void setProjectRepositoryId(Long projectRepositoryId) {
        this.projectRepositoryId = projectRepositoryId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getPromoteFilePath() {
        return promoteFilePath;
    }

    public void setPromoteFilePath(String promoteFilePath) {
        this.promoteFilePath = promoteFilePath;
    }

    public String getToolsetId() {
        return toolsetId;
    }

    public void setToolsetId(String toolsetId) {
        this.toolsetId = toolsetId;
    }

    public String getToolsetCommand() {
        return toolsetCommand;
    }

    public void setToolsetCommand(String toolsetCommand) {
        this.toolsetCommand = toolsetCommand;
    }

    public String getStatus() {
        return status;
    }

    // The value must be a LibraryContextItemStatus code such as Active. Queries compare strings
    // exactly, so "active" would not match.
    public void setStatus(String status) {
        this.status = status;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public LocalDateTime getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(LocalDateTime syncedAt) {
        this.syncedAt = syncedAt;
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

    // Callers that modify an item should set this themselves, since nothing here updates it.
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
