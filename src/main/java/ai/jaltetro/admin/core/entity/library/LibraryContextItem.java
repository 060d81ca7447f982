/*
 * Holds one context item in the shape sent to API clients, with every value a string or null and
 * no behavior. The fields group into identity and parent link, source location (repository id,
 * uri, branch, promote file path), toolset settings, lifecycle and sync state, and audit fields.
 * Callers fill them through the setters, and none has a default.
 */
package ai.jaltetro.admin.core.entity.library;

/**
 * API view of a context item. Ids are the numeric keys as text, type is the lower-case
 * LibraryContextItemType code and dates are ISO-8601 UTC.
 */
public class LibraryContextItem {

    private String id;
    private String guid;
    /**
     * Text form of the owning context's numeric id, the same value as that context's
     * LibraryContext id.
     */
    private String contextId;
    private String name;
    /**
     * Kept as a string rather than the enum, so this class does not check the code it carries.
     */
    private String type;
    /**
     * Id of a project repository, as text like the other ids.
     */
    private String projectRepositoryId;
    private String uri;
    private String branch;
    private String promoteFilePath;
    private String toolsetId;
    private String toolsetCommand;
    /**
     * Status and syncStatus are independent strings, and this class does not tie one to the other.
     */
    private String status;
    private String syncStatus;
    private String syncedAt;
    private String createdAt;
    /**
     * createdBy and updatedBy are plain strings that this class does not resolve to users.
     */
    private String createdBy;
    private String updatedAt;
    private String updatedBy;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProjectRepositoryId() {
        return projectRepositoryId;
    }

    public void setProjectRepositoryId(String projectRepositoryId) {
        this.projectRepositoryId = projectRepositoryId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getPromoteFilePath() {
        return promoteFilePath;
    }

    public void setPromoteFilePath(String promoteFilePath) {
        this.promoteFilePath = promoteFilePath;
    }

    public String getToolsetId() {
        return toolsetId;
    }

    public void setToolsetId(String toolsetId) {
        this.toolsetId = toolsetId;
    }

    public String getToolsetCommand() {
        return toolsetCommand;
    }

    public void setToolsetCommand(String toolsetCommand) {
        this.toolsetCommand = toolsetCommand;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(String syncedAt) {
        this.syncedAt = syncedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
