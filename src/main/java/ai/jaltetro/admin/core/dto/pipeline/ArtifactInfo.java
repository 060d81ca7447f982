/*
 * Describes one artifact of a workflow run as its fields arrive from the run's artifacts listing.
 * The id and name identify the artifact, and the size, download URL and two timestamps describe
 * it. The timestamps are kept as plain strings.
 */
package ai.jaltetro.admin.core.dto.pipeline;

/**
 * One artifact of a GitHub Actions run, as listed by the run's artifacts API.
 * Times are ISO-8601 text as GitHub sends them.
 */
public class ArtifactInfo {

    private Long id;

    private String name;

    private Long sizeInBytes;

    /**
     * URL the listing gives for fetching the artifact's archive; fetching it is a separate request
     * from the listing.
     */
    private String downloadUrl;

    /**
     * ISO-8601 text left unparsed. To compare it with the current time, parse it first, for
     * example with Instant.parse.
     */
    private String createdAt;

    /**
     * Like createdAt, this is unparsed ISO-8601 text. Parse it before deciding whether the
     * artifact can still be fetched.
     */
    private String expiresAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }
}
