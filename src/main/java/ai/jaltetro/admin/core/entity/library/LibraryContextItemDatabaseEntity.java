/*
 * Maps one row of library_context_item_database. Each row holds the DDL of a single table captured
 * for a database context item, and is keyed by the ids of its context and its item. The composite
 * index orders context_id, context_item_id, then status, so it serves queries that list one item's
 * tables filtered by status when they constrain those columns from the left. There are no
 * lifecycle callbacks here, so callers must fill guid, status, createdAt and updatedAt before
 * persisting, because all of them are non-null.
 */
package ai.jaltetro.admin.core.entity.library;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for the DDL of one table of a database context item (table
 * library_context_item_database), fetched from the item's connection URI. status is a
 * LibraryContextItemStatus code.
 */
@Entity
@Table(name = "library_context_item_database", indexes = {
        @Index(name = "idx_lcid_context_item", columnList = "context_id, context_item_id, status")
})
public class LibraryContextItemDatabaseEntity {

    // The database assigns this on insert through its identity column, so it stays null until the
    // entity is persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Nothing here generates the guid, so the caller must supply it. It must be at most 64
    // characters, and a duplicate value fails the insert on the unique constraint.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    // library_contexts.id
    @Column(name = "context_id", nullable = false)
    private Long contextId;

    // library_context_items.id
    @Column(name = "context_item_id", nullable = false)
    private Long contextItemId;

    // The schema is nullable, so a table can be recorded by name alone.
    @Column(name = "table_schema", length = 255)
    private String tableSchema;

    @Column(name = "table_name", nullable = false, length = 255)
    private String tableName;

    // LONGTEXT is a MySQL-family column type. It is used because a full table definition can
    // exceed the length limits of an ordinary VARCHAR.
    @Column(name = "ddl", columnDefinition = "LONGTEXT")
    private String ddl;

    // This is mapped as a plain string of at most 20 characters, so JPA does not reject a value
    // that is not a LibraryContextItemStatus code.
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    // This is non-null like createdAt. Nothing refreshes it automatically, so every update must
    // set it.
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Long getContextId() {
        return contextId;
    }

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    public Long getContextItemId() {
        return contextItemId;
    }

    public void setContextItemId(Long contextItemId) {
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

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
