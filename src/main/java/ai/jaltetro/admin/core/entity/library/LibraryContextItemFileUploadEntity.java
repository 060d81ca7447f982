/*
 * Maps one row of library_context_item_file_uploads, which records a single file attached to a
 * file-type context item under its context. The index on context_id, context_item_id and
 * uploaded_at serves listing one item's uploads ordered by upload time. Two storage layouts share
 * this table: fileMappingId points into the file service, while the path columns point into the
 * storage root. Nothing here enforces which set is filled, so readers must check fileMappingId
 * before relying on the path columns.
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
 * JPA entity for one file uploaded to a file-type context item (table
 * library_context_item_file_uploads). New uploads live in the file service and point at it through
 * fileMappingId (business_file_mappings.id); relativePath, storedFilename and
 * extractedRootRelativePath describe older uploads kept under the artifacts storage root, whose
 * unpacked archive files are listed in library_context_item_file_upload_entries.
 */
@Entity
@Table(name = "library_context_item_file_uploads", indexes = {
        @Index(name = "idx_lcifu_context_item", columnList = "context_id, context_item_id, uploaded_at")
})
public class LibraryContextItemFileUploadEntity {

    // The database assigns this on insert through its identity column. Rows in the entries table
    // refer to it as upload_id.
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
    @Column(name = "context_item_id", nullable = false)
    private Long contextItemId;

    // This is the file's name as supplied at upload. It is nullable and at most 1024 characters.
    @Column(name = "original_filename", length = 1024)
    private String originalFilename;

    // This is nullable so that rows stored in the file service can leave it empty.
    @Column(name = "stored_filename", length = 1024)
    private String storedFilename;

    // Legacy: path of the stored file under the artifacts storage root.
    @Column(name = "relative_path", length = 1024)
    private String relativePath;

    // Legacy: folder an archive was unpacked into, under the storage root.
    @Column(name = "extracted_root_relative_path", length = 1024)
    private String extractedRootRelativePath;

    // This is a Boolean wrapper on a non-null column, so leaving it null makes the insert fail.
    // Callers must set true or false explicitly.
    @Column(name = "is_archive", nullable = false)
    private Boolean isArchive;

    // The length of 32 fits an MD5 digest in hex, since 16 bytes at 2 hex characters each gives
    // 32.
    @Column(name = "md5", length = 32)
    private String md5;

    // This is nullable, so an unknown size is stored as NULL rather than 0.
    @Column(name = "size_bytes")
    private Long sizeBytes;

    // This is nullable and at most 255 characters.
    @Column(name = "content_type", length = 255)
    private String contentType;

    // business_file_mappings.id
    @Column(name = "file_mapping_id")
    private Long fileMappingId;

    // This is non-null. It is also the last column of the index, so it sets the order in which an
    // item's uploads are listed.
    @Column(name = "uploaded_at", nullable = false)
    private LocalDateTime uploadedAt;

    // This is nullable, so an upload can be stored without an uploader.
    @Column(name = "uploaded_by", length = 255)
    private String uploadedBy;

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

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getStoredFilename() {
        return storedFilename;
    }

    public void setStoredFilename(String storedFilename) {
        this.storedFilename = storedFilename;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getExtractedRootRelativePath() {
        return extractedRootRelativePath;
    }

    public void setExtractedRootRelativePath(String extractedRootRelativePath) {
        this.extractedRootRelativePath = extractedRootRelativePath;
    }

    // Null is possible in memory before the value is set, even though the column is non-null.
    public Boolean getIsArchive() {
        return isArchive;
    }

    public void setIsArchive(Boolean isArchive) {
        this.isArchive = isArchive;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getFileMappingId() {
        return fileMappingId;
    }

    public void setFileMappingId(Long fileMappingId) {
        this.fileMappingId = fileMappingId;
    }

    // This must be set before persisting, because nothing here fills it.
    public LocalDateTime getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(LocalDateTime uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }
}
