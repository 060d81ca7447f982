/*
 * Maps the business_file_mappings table, tying a business record to one blob in the file service,
 * optionally nested under an archive row. Each of the three composite indexes ends in status,
 * which suits lookups that filter by business key, by file uuid or by parent row together with the
 * soft-delete status. The two lifecycle callbacks fill createdAt and updatedAt, so inserts satisfy
 * the not-null time columns without callers setting them.
 */
package ai.jaltetro.admin.core.entity.file;

import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.enums.MappingStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * JPA entity linking a business record (businessType + businessId) to a blob of the file service
 * (table business_file_mappings). guid is the external handle; fileUuid the file service's uuid.
 * Entries of an uploaded archive are child rows (blobKind ENTRY) pointing at the archive row by
 * parentMappingId, with their path inside the archive kept as {"entryPath": ...} in
 * extraMetadata. Removal is a soft delete through status. The callers never set the times, so
 * they are filled on save.
 */
@Entity
@Table(name = "business_file_mappings", indexes = {
        @Index(name = "idx_bfm_business", columnList = "business_type, business_id, status"),
        @Index(name = "idx_bfm_file_uuid", columnList = "file_uuid, status"),
        @Index(name = "idx_bfm_parent", columnList = "parent_mapping_id, status")
})
public class BusinessFileMappingEntity {

    // Assigned by the identity column on insert. ENTRY rows store this value of their archive row
    // in parentMappingId, so the archive row must be inserted before its entries can point at it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Unique across all rows, soft-deleted ones included, because the constraint does not consider
    // status.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // Stored by enum constant name, so renaming a constant makes existing rows that hold the old
    // name fail to load.
    @Enumerated(EnumType.STRING)
    @Column(name = "business_type", nullable = false, length = 64)
    private BusinessFileType businessType;

    @Column(name = "business_id", nullable = false, length = 255)
    private String businessId;

    @Column(name = "bucket", length = 255)
    private String bucket;

    @Column(name = "storage_prefix", length = 255)
    private String storagePrefix;

    // Carries no unique constraint, so several rows can hold the same file uuid, and the file_uuid
    // index serves lookups by it.
    @Column(name = "file_uuid", nullable = false, length = 64)
    private String fileUuid;

    @Enumerated(EnumType.STRING)
    @Column(name = "blob_kind", nullable = false, length = 20)
    private BlobKind blobKind;

    // business_file_mappings.id of the archive row, for ENTRY rows.
    @Column(name = "parent_mapping_id")
    private Long parentMappingId;

    @Column(name = "original_filename", length = 1024)
    private String originalFilename;

    @Column(name = "file_size_bytes")
    private Long fileSizeBytes;

    @Column(name = "content_type", length = 255)
    private String contentType;

    // Stored by constant name like the other enum columns. Rows stay in the table after removal,
    // so any query that wants only live rows must filter on this value.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private MappingStatus status;

    @Column(name = "extra_metadata", columnDefinition = "TEXT")
    private String extraMetadata;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    // Unlike the two times, no callback fills createdBy or updatedBy, so both stay null unless a
    // caller sets them.
    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    // Runs once, just before the first insert. createdAt keeps any value already present and
    // otherwise takes the current UTC time, while updatedAt is always overwritten. For example, a
    // new row saved at 09:30 UTC gets 09:30 in both fields.
    @PrePersist
    void prePersist() {
        // A single clock reading is shared by both fields, so a new row's two times are exactly
        // equal.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        if (createdAt == null) {
            createdAt = now;
        }
        updatedAt = now;
    }

    // Runs only when the flush finds the entity changed, so an unchanged row keeps its updatedAt.
    // For example, a status change saved at 11:00 UTC sets updatedAt to 11:00 and leaves createdAt
    // at 09:30.
    @PreUpdate
    void preUpdate() {
        updatedAt = LocalDateTime.now(ZoneOffset.UTC);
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

    public void setBusinessType(BusinessFileType businessType) {
        this.businessType = businessType;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getStoragePrefix() {
        return storagePrefix;
    }

    public void setStoragePrefix(String storagePrefix) {
        this.storagePrefix = storagePrefix;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }

    public BlobKind getBlobKind() {
        return blobKind;
    }

    public void setBlobKind(BlobKind blobKind) {
        this.blobKind = blobKind;
    }

    public Long getParentMappingId() {
        return parentMappingId;
    }

    public void setParentMappingId(Long parentMappingId) {
        this.parentMappingId = parentMappingId;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public Long getFileSizeBytes() {
        return fileSizeBytes;
    }

    public void setFileSizeBytes(Long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public MappingStatus getStatus() {
        return status;
    }

    public void setStatus(MappingStatus status) {
        this.status = status;
    }

    public String getExtraMetadata() {
        return extraMetadata;
    }

    public void setExtraMetadata(String extraMetadata) {
        this.extraMetadata = extraMetadata;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
