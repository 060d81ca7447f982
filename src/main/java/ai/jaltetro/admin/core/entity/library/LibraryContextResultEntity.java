/*
 * Maps one row of library_context_results, a single artifact produced for a context by a sync run.
 * The context is required, but the item and the sync run are nullable, so a result can be tied to
 * a context alone. Each of the three foreign keys has its own index so that results can be listed
 * by context, by item or by run. The table has only creation audit columns, with no updated_at.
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
 * JPA entity for one artifact of a context sync run (table library_context_results). New rows
 * point at the file service through fileMappingId (business_file_mappings.id); fileName and
 * fileContent are the legacy columns of older rows (a disk path and either the text itself or a
 * comma-separated list of files under that path).
 */
@Entity
@Table(name = "library_context_results", indexes = {
        @Index(name = "idx_lcr_context", columnList = "context_id"),
        @Index(name = "idx_lcr_context_item", columnList = "context_item_id"),
        @Index(name = "idx_lcr_sync_history", columnList = "sync_history_id")
})
public class LibraryContextResultEntity {

    // The database assigns this on insert through its identity column.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The caller must supply this; it must be unique and at most 64 characters.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // library_contexts.id
    @Column(name = "context_id", nullable = false)
    private Long contextId;

    // library_context_items.id
    @Column(name = "context_item_id")
    private Long contextItemId;

    // library_context_sync_history.id
    @Column(name = "sync_history_id")
    private Long syncHistoryId;

    // This is nullable and at most 255 characters.
    @Column(name = "artifact_name", length = 255)
    private String artifactName;

    // This is nullable. Rows stored in the file service can leave it empty and use fileMappingId
    // instead.
    @Column(name = "file_name", length = 1024)
    private String fileName;

    // The LONGTEXT type is used because the value may hold a whole artifact's text, which can
    // exceed ordinary VARCHAR limits.
    @Column(name = "file_content", columnDefinition = "LONGTEXT")
    private String fileContent;

    // business_file_mappings.id
    @Column(name = "file_mapping_id")
    private Long fileMappingId;

    // UTC wall-clock time.
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    // This is nullable and at most 255 characters.
    @Column(name = "created_by", length = 255)
    private String createdBy;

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

    public Long getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(Long contextItemId) {
        this.contextItemId = contextItemId;
    }

    public Long getSyncHistoryId() {
        return syncHistoryId;
    }

    public void setSyncHistoryId(Long syncHistoryId) {
        this.syncHistoryId = syncHistoryId;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public Long getFileMappingId() {
        return fileMappingId;
    }

    public void setFileMappingId(Long fileMappingId) {
        this.fileMappingId = fileMappingId;
    }

    // The value is a LocalDateTime with no zone, so it is correct only if writers store UTC as the
    // field comment requires.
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
}
