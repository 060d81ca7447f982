/*
 * Maps one workspace_artifacts row describing a stored artifact and, through fileEntries, the
 * files inside it. Both links to other tables are plain Long columns without JPA relationships, so
 * nothing here checks that the workspace or run exists. The prePersist hook runs before the first
 * insert and fills a random UUID guid and the current time when they are missing, which satisfies
 * two non-null columns a caller may leave unset; a value the caller supplies is kept. Indexes
 * serve lookups by workspace plus status and by run plus status.
 */
package ai.jaltetro.admin.core.entity.workspace;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

/**
 * JPA entity for one stored run artifact (table workspace_artifacts). relativePath is the
 * artifact directory under the storage root; fileEntries is a JSON array of
 * {relativePath, fileName, fileSizeBytes} inside it. The callers never set guid or createdAt, so
 * they are filled on first save.
 */
@Entity
@Table(name = "workspace_artifacts", indexes = {
        @Index(name = "idx_wa_workspace_status", columnList = "workspace_id, status"),
        @Index(name = "idx_wa_run_history_status", columnList = "run_history_id, status")
})
public class WorkspaceArtifact {

    // Assigned by the database's auto-increment on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // workspaces.id
    @Column(name = "workspace_id", nullable = false)
    private Long workspaceId;

    // workspace_run_history.id; null for uploaded or Jenkins-synced artifacts (sourceType 2).
    @Column(name = "run_history_id")
    private Long runHistoryId;

    @Column(name = "storage_name", length = 255)
    private String storageName;

    @Column(name = "relative_path", length = 1024)
    private String relativePath;

    // e.g. workspace-files, archive, log, report, output
    @Column(name = "artifact_type", length = 64)
    private String artifactType;

    // 1 = workspace run, 2 = AgentOrbit; null is read as 1.
    @Column(name = "source_type")
    private Integer sourceType;

    @Column(name = "file_size_bytes")
    private Long fileSizeBytes;

    @Column(name = "mime_type", length = 128)
    private String mimeType;

    // Raw JSON text that is never parsed here; LONGTEXT only shapes the generated column, so
    // writers must produce valid JSON themselves.
    @Column(name = "file_entries", columnDefinition = "LONGTEXT")
    private String fileEntries;

    // Nothing here sums fileEntries into this total, so the two are only as consistent as the code
    // that sets them.
    @Column(name = "total_file_size_bytes")
    private Long totalFileSizeBytes;

    // Non-null with no default, and prePersist does not fill it, so a status must be set before
    // saving.
    @Column(name = "status", nullable = false, length = 32)
    private String status;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    // Runs once, just before the insert; later updates do not call it, so a guid cleared after the
    // first save is not replaced.
    @PrePersist
    void prePersist() {
        // Blank counts as missing, so whitespace-only text gets a fresh UUID instead of being
        // stored and clashing with the unique constraint once a second such row appears.
        if (guid == null || guid.isBlank()) {
            guid = UUID.randomUUID().toString();
        }
        if (createdAt == null) {
            // Server clock at the moment of persisting, as an Instant, so it carries no local
            // zone.
            createdAt = Instant.now();
        }
    }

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

    public Long getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(Long workspaceId) {
        this.workspaceId = workspaceId;
    }

    public Long getRunHistoryId() {
        return runHistoryId;
    }

    public void setRunHistoryId(Long runHistoryId) {
        this.runHistoryId = runHistoryId;
    }

    public String getStorageName() {
        return storageName;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getArtifactType() {
        return artifactType;
    }

    public void setArtifactType(String artifactType) {
        this.artifactType = artifactType;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    // Null is accepted and stored as NULL; nothing in this class maps it to a default.
    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Long getFileSizeBytes() {
        return fileSizeBytes;
    }

    public void setFileSizeBytes(Long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileEntries() {
        return fileEntries;
    }

    public void setFileEntries(String fileEntries) {
        this.fileEntries = fileEntries;
    }

    public Long getTotalFileSizeBytes() {
        return totalFileSizeBytes;
    }

    public void setTotalFileSizeBytes(Long totalFileSizeBytes) {
        this.totalFileSizeBytes = totalFileSizeBytes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    // A value set before the first save is kept, because prePersist only fills a null.
    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
}
