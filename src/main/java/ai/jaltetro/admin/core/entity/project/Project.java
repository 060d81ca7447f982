/*
 * Carries a project to API clients as a plain bean of String properties with getters and setters,
 * without annotations, validation or conversion. Because every field is a String, typed values
 * such as Long ids and dates must be rendered to text before their setters are called, and the
 * class accepts any text unchecked.
 */
package ai.jaltetro.admin.core.entity.project;

/**
 * API view of a project. Ids and dates are strings: id and collectionId are the numeric keys as
 * text, dates are ISO-8601. createdByName is the resolved display name of createdBy.
 */
public class Project {

    private String id;
    /**
     * guid and projectUid are separate identifiers, both kept as text alongside id.
     */
    private String guid;
    private String projectUid;
    private String collectionId;
    private String name;
    private String status;
    /**
     * Dates are held as strings only: the class neither parses them nor checks that endDate
     * follows startDate.
     */
    private String startDate;
    private String endDate;
    private String dateCreated;
    /**
     * Raw creator value. createdByName is a separate field, so setting one never updates the
     * other.
     */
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

    public String getProjectUid() {
        return projectUid;
    }

    public void setProjectUid(String projectUid) {
        this.projectUid = projectUid;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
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
