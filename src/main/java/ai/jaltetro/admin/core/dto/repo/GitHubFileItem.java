/*
 * Describes one file or directory entry from the GitHub repository contents API: its name, path,
 * type, size and raw download URL. A directory entry has size 0 and no download URL, so readers
 * must check type before they use either of those fields.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One entry of a GitHub repository listing, taken from the contents API.
 */
@Schema(description = "A file or directory in a GitHub repository")
public class GitHubFileItem {

    @Schema(description = "File name", example = "toolsets-registry.json")
    private String name;

    /**
     * Full path from the root. name is its last segment: for the example path, name is
     * toolsets-registry.json.
     */
    @Schema(description = "Path from the repository root", example = "asdm-core-assets/toolsets/toolsets-registry.json")
    private String path;

    /**
     * Compare with "file" or "dir" before reading size or downloadUrl, because only file entries
     * carry real values in them.
     */
    @Schema(description = "file or dir", example = "file")
    private String type;

    /**
     * A Long wrapper, so it can be null when not set, not only 0. Unboxing a null value throws a
     * NullPointerException.
     */
    @Schema(description = "Size in bytes (0 for directories)", example = "1024")
    private Long size;

    /**
     * Null for directories, so check for null before fetching from it.
     */
    @Schema(description = "Raw download URL (null for directories)")
    private String downloadUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
