package ai.jaltetro.admin.core.dto.pipeline;

/**
 * One file taken out of a run artifact, with its text content. Some callers put other values
 * in fileName and sizeInBytes (a folder and a file count); see the method that fills it.
 */
public class ArtifactFileContent {

    private Long artifactId;

    private String artifactName;

    /**
     * Usually a file name, but some callers put a folder name here. Check which before treating it
     * as a file path.
     */
    private String fileName;

    private String content;

    /**
     * Either a byte size or a file count, depending on the caller. Don't format or add it up as
     * bytes without knowing which.
     */
    private Long sizeInBytes;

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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }
}
