/*
 * Holds a whole artifact archive in one JSON-friendly object. The id and name identify the
 * artifact, contentType and sizeInBytes describe the archive, and content holds the archive bytes
 * as Base64 text.
 */
package ai.jaltetro.admin.core.dto.pipeline;

/**
 * A whole artifact archive (zip) with its content Base64-encoded.
 */
public class ArtifactContent {

    private Long artifactId;

    private String artifactName;

    private String contentType;

    private Long sizeInBytes;

    /**
     * Base64 text, so decode it before writing a zip file. Base64 makes the text four thirds the
     * length of the raw data: for example, 3,000 raw bytes become 4,000 characters.
     */
    private String content;

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
