package ai.jaltetro.admin.core.entity.library;

/**
 * API view of one file inside an uploaded archive. For uploads in the file service fileUuid is the
 * entry's uuid and id is null; for legacy uploads id is the entry row id.
 */
public class LibraryContextItemFileUploadEntry {

    /**
     * Null for file-service entries; for legacy entries the text of the entry row id.
     */
    private String id;
    private String uploadId;
    /**
     * Path inside the archive; for legacy entries relative to the upload's extracted root.
     */
    private String relativePath;
    private String fileName;
    private Long sizeBytes;
    private String contentType;
    /**
     * Set for file-service entries, where it is the entry's uuid and id is null.
     */
    private String fileUuid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }
}
