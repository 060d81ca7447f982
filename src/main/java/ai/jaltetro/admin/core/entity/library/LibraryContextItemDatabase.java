/*
 * Holds the saved DDL of one table for return to API clients, linked to its context and to its
 * context item by text ids. It has only fields and accessors, and nothing here parses or checks
 * the DDL.
 */
package ai.jaltetro.admin.core.entity.library;

/**
 * API view of the saved DDL of one table of a database context item.
 */
public class LibraryContextItemDatabase {

    private String id;
    private String guid;
    /**
     * Carries the context id as well as the item id, so a client can relate the table to its
     * context without first looking up the item.
     */
    private String contextId;
    private String contextItemId;
    /**
     * The schema and the table name together name the table that the DDL describes.
     */
    private String tableSchema;
    private String tableName;
    /**
     * The DDL text as saved, which the getter returns unchanged.
     */
    private String ddl;
    private String status;
    private String createdAt;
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

    public String getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(String contextItemId) {
        this.contextItemId = contextItemId;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public void setTableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDdl() {
        return ddl;
    }

    public void setDdl(String ddl) {
        this.ddl = ddl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
