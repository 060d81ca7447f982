/*
 * Carries a context space and its items to API clients as plain fields, with every id, key and
 * date already converted to text, so the object holds no JPA or date types. It has no logic, and
 * whatever builds it chooses which items go into contextItems.
 */
package ai.jaltetro.admin.core.entity.library;

import java.util.List;

/**
 * API view of a context space. Ids are the numeric keys as text and dates ISO-8601 UTC;
 * contextItems holds its Active items.
 */
public class LibraryContext {

    /**
     * Text form of the numeric database key, while guid is the separate unique handle stored
     * alongside it.
     */
    private String id;
    private String guid;
    private String name;
    private String description;
    /**
     * Text form of the collection's numeric id as held by LibraryContextEntity, and projectId
     * follows the same rule.
     */
    private String collectionId;
    private String projectId;
    /**
     * The creator's user id, as text.
     */
    private String ownerId;
    private String status;
    /**
     * Boxed, so a client can receive null as well as true or false.
     */
    private Boolean autoSyncEnabled;
    private String createdAt;
    private String createdBy;
    private String updatedAt;
    private String updatedBy;
    /**
     * Holds LibraryContextItem views rather than entities. It is null if never set, because no
     * default list is assigned.
     */
    private List<LibraryContextItem> contextItems;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    public void setAutoSyncEnabled(Boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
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

    public List<LibraryContextItem> getContextItems() {
        return contextItems;
    }

    public void setContextItems(List<LibraryContextItem> contextItems) {
        this.contextItems = contextItems;
    }
}
