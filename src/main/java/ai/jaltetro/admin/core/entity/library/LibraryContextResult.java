/*
 * A transfer object for one result, used both as the response and as the request body. Every field
 * is text or null, so callers must convert ids and times to and from the entity's Long and
 * LocalDateTime types.
 */
package ai.jaltetro.admin.core.entity.library;

/**
 * API view of a context result; also the request body of create and update. Ids are the numeric
 * keys as text and createdAt ISO-8601 UTC. contextName is only filled by the latest-for-workspace
 * lookup.
 */
public class LibraryContextResult {

    /**
     * This is the numeric key as text, for example 7 becomes "7".
     */
    private String id;
    private String guid;
    private String contextId;
    private String contextItemId;
    private String syncHistoryId;
    private String artifactName;
    private String fileName;
    /**
     * This carries either the stored text or a comma-separated list of file names, the same as the
     * entity column it is copied from.
     */
    private String fileContent;
    /**
     * This is business_file_mappings.id as text. Null means the result has no file-service
     * mapping.
     */
    private String fileMappingId;
    /**
     * For example, a stored UTC time of 14:05 is sent as "…T14:05:00" in the ISO-8601 form.
     */
    private String createdAt;
    private String createdBy;
    /**
     * There is no entity column for this, so the context name must come from a separate lookup.
     */
    private String contextName;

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

    public String getSyncHistoryId() {
        return syncHistoryId;
    }

    public void setSyncHistoryId(String syncHistoryId) {
        this.syncHistoryId = syncHistoryId;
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

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileMappingId() {
        return fileMappingId;
    }

    public void setFileMappingId(String fileMappingId) {
        this.fileMappingId = fileMappingId;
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

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }
}
