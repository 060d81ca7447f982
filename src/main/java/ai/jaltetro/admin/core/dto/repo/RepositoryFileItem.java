package ai.jaltetro.admin.core.dto.repo;

/**
 * One file of an asset repository's directory, as listed by a RepositoryStrategy.
 */
public class RepositoryFileItem {

    /**
     * Unlike GitHubFileItem, this has no size field.
     */
    private String name;

    // Path from the repository root
    private String path;

    // file or dir
    private String type;

    /**
     * No Jackson or Schema annotations here, so the property names follow the getters as written.
     */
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

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
