/*
 * Carries a project collection to API clients as a plain bean of String properties, without
 * annotations, validation or conversion; every typed value must be rendered to text before its
 * setter is called. It mirrors ProjectCollectionEntity field by field, except for createdByName,
 * which has no entity column.
 */
package ai.jaltetro.admin.core.entity.project;

/**
 * API view of a project collection. id is the numeric key as text and dates are ISO-8601
 * strings; createdByName is the resolved display name of createdBy.
 */
public class ProjectCollection {

    private String id;
    private String guid;
    private String collectionUid;
    /**
     * No length limit applies here, although the entity column is declared at 255 characters.
     */
    private String name;
    private String description;
    /**
     * Plain text; nothing in this class ties it to a ProjectCollectionStatus code.
     */
    private String status;
    private String dateCreated;
    private String createdBy;
    private String createdByName;
    private String dateUpdated;
    /**
     * Unlike createdBy, updatedBy has no display-name counterpart.
     */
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

    public String getCollectionUid() {
        return collectionUid;
    }

    public void setCollectionUid(String collectionUid) {
        this.collectionUid = collectionUid;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
