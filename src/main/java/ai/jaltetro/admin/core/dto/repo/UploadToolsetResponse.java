/*
 * Describes the result of a toolset upload: the stored file's name, its size, the URL it can be
 * fetched from and when it was uploaded. The four-argument constructor fills every field at once,
 * while the no-argument one leaves them null or zero for setters to fill.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Response for toolset upload operation")
public class UploadToolsetResponse {

    @Schema(description = "File name of the uploaded toolset", example = "my-toolset.zip")
    private String fileName;

    /**
     * Size is a primitive long in bytes, so it defaults to 0 rather than null and can hold sizes
     * past 2 GB that an int would overflow.
     */
    @Schema(description = "File size in bytes", example = "1024000")
    private long fileSize;

    @Schema(description = "Access URL for the uploaded toolset", 
        example = "https://platform.example/_artifacts/toolsets/my-toolset.zip")
    private String accessUrl;

    /**
     * The timestamp is kept as a String, so its format is whatever the producer writes; the
     * example uses ISO-8601 UTC with a trailing Z.
     */
    @Schema(description = "Upload timestamp", example = "2026-04-13T11:00:00Z")
    private String uploadedAt;

    public UploadToolsetResponse() {
    }

    public UploadToolsetResponse(String fileName, long fileSize, String accessUrl, String uploadedAt) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.accessUrl = accessUrl;
        this.uploadedAt = uploadedAt;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(String uploadedAt) {
        this.uploadedAt = uploadedAt;
    }
}
