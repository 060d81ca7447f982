/*
 * A plain transfer object with no persistence mapping that carries one file upload to the API. It
 * mirrors LibraryContextItemFileUploadEntity, but ids and uploadedAt are text and it adds
 * fileMappingGuid and fileUuid for the file proxy. Every field is a nullable wrapper, so an unset
 * field is null rather than a default value.
 */
package ai.jaltetro.admin.core.entity.library;

/**
 * API view of one upload of a file-type context item. fileMappingGuid and fileUuid name the
 * upload in the file proxy (/api/files/{fileUuid}/content, /api/files/{fileMappingGuid}/entries);
 * both are null for legacy uploads kept on disk.
 */
public class LibraryContextItemFileUpload {

    /**
     * This is the numeric row id written as text, for example 42 becomes "42".
     */
    private String id;
    private String guid;
    private String contextId;
    private String contextItemId;
    private String originalFilename;
    private String contentType;
    private Long sizeBytes;
    private String md5;
    /**
     * With Jackson, the getIsArchive accessor maps this to the JSON property isArchive.
     */
    private Boolean isArchive;
    /**
     * This is business_file_mappings.id as text, while fileMappingGuid is the value used in the
     * entries path.
     */
    private String fileMappingId;
    private String fileMappingGuid;
    private String fileUuid;
    /**
     * This is text here even though the entity holds a LocalDateTime. Any conversion between the
     * two happens outside this class.
     */
    private String uploadedAt;
    private String uploadedBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(String contextItemId) {
        this.contextItemId = contextItemId;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Null means the flag was not set, which is distinct from false.
     */
    public Boolean getIsArchive() {
        return isArchive;
    }

    public void setIsArchive(Boolean isArchive) {
        this.isArchive = isArchive;
    }

    public String getFileMappingId() {
        return fileMappingId;
    }

    public void setFileMappingId(String fileMappingId) {
        this.fileMappingId = fileMappingId;
    }

    public String getFileMappingGuid() {
        return fileMappingGuid;
    }

    public void setFileMappingGuid(String fileMappingGuid) {
        this.fileMappingGuid = fileMappingGuid;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }

    public String getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(String uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }
}
