/*
 * Maps one row of library_context_item_file_upload_entries, a single file unpacked from an archive
 * upload. It is linked to the upload only by the numeric uploadId, with no JPA relationship, so
 * deleting an upload does not remove its entries through this mapping.
 */
package ai.jaltetro.admin.core.entity.library;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * JPA entity for one file of an unpacked legacy archive upload (table
 * library_context_item_file_upload_entries); relativePath is inside the upload's extracted root.
 */
@Entity
@Table(name = "library_context_item_file_upload_entries", indexes = {
        @Index(name = "idx_lcifue_upload", columnList = "upload_id")
})
public class LibraryContextItemFileUploadEntryEntity {

    // The database assigns this on insert through its identity column.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // library_context_item_file_uploads.id
    @Column(name = "upload_id", nullable = false)
    private Long uploadId;

    // This is required and at most 1024 characters. It is relative to the upload's extracted root,
    // not to the storage root.
    @Column(name = "relative_path", nullable = false, length = 1024)
    private String relativePath;

    // This is nullable and at most 255 characters, which is shorter than relativePath.
    @Column(name = "file_name", length = 255)
    private String fileName;

    // This is nullable, so an unknown size is stored as NULL rather than 0.
    @Column(name = "size_bytes")
    private Long sizeBytes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUploadId() {
        return uploadId;
    }

    public void setUploadId(Long uploadId) {
        this.uploadId = uploadId;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }
}
