/*
 * Holds one link between a workspace and a resource as a row of workspace_resource_links, with a
 * plain getter and setter per column. Only workspaceId and resourceKind are required; the other
 * columns are nullable and carry the resource's identifiers, description, version, entry point,
 * dates and authors as plain values. Indexes on workspace_id, library_context_id and resource_kind
 * back lookups by those columns.
 */
package ai.jaltetro.admin.core.entity.workspace;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

@Entity
@Table(name = "workspace_resource_links", indexes = {
        @Index(name = "idx_wrl_workspace", columnList = "workspace_id"),
        @Index(name = "idx_wrl_library_context", columnList = "library_context_id"),
        @Index(name = "idx_wrl_kind", columnList = "resource_kind")
})
public class WorkspaceResourceLinkEntity {

    // Database-generated key; null until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required raw numeric key rather than a mapped association, so this mapping does not check
    // that the workspace exists.
    @Column(name = "workspace_id", nullable = false)
    private Long workspaceId;

    // Stored as the constant's name, such as TOOLSET, so renaming a WorkspaceResourceKind constant
    // leaves existing rows unreadable; 20 characters fit every current name.
    @Enumerated(EnumType.STRING)
    @Column(name = "resource_kind", nullable = false, length = 20)
    private WorkspaceResourceKind resourceKind;

    // Optional and indexed, so a link can exist without a library context.
    @Column(name = "library_context_id")
    private Long libraryContextId;

    // Both this and resourceGuid are optional strings of up to 255 characters.
    @Column(name = "resource_id", length = 255)
    private String resourceId;

    @Column(name = "resource_guid", length = 255)
    private String resourceGuid;
    @Column(name = "resource_name", length = 255)
    private String resourceName;

    // Mapped to a TEXT column, so unlike the other strings it carries no length in the mapping.
    @Column(name = "resource_description", columnDefinition = "TEXT")
    private String resourceDescription;

    @Column(name = "resource_version", length = 128)
    private String resourceVersion;

    // Up to 1024 characters, the widest length given here.
    @Column(name = "resource_entry_point", length = 1024)
    private String resourceEntryPoint;

    // Dates are strings of up to 64 characters, not parsed timestamps, so their format is whatever
    // the caller stored and they compare only as text.
    @Column(name = "resource_date_created", length = 64)
    private String resourceDateCreated;

    @Column(name = "resource_date_updated", length = 64)
    private String resourceDateUpdated;

    // Optional author names, up to 255 characters each, here and in resourceUpdatedBy.
    @Column(name = "resource_created_by", length = 255)
    private String resourceCreatedBy;

    @Column(name = "resource_updated_by", length = 255)
    private String resourceUpdatedBy;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(Long workspaceId) {
        this.workspaceId = workspaceId;
    }

    public WorkspaceResourceKind getResourceKind() {
        return resourceKind;
    }

    // Accepts null, but resource_kind is mapped as not-null, so a link needs a kind before it is
    // saved.
    public void setResourceKind(WorkspaceResourceKind resourceKind) {
        this.resourceKind = resourceKind;
    }

    public Long getLibraryContextId() {
        return libraryContextId;
    }

    public void setLibraryContextId(Long libraryContextId) {
        this.libraryContextId = libraryContextId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceDescription() {
        return resourceDescription;
    }

    public void setResourceDescription(String resourceDescription) {
        this.resourceDescription = resourceDescription;
    }

    public String getResourceVersion() {
        return resourceVersion;
    }

    public void setResourceVersion(String resourceVersion) {
        this.resourceVersion = resourceVersion;
    }

    public String getResourceEntryPoint() {
        return resourceEntryPoint;
    }

    public void setResourceEntryPoint(String resourceEntryPoint) {
        this.resourceEntryPoint = resourceEntryPoint;
    }

    public String getResourceDateCreated() {
        return resourceDateCreated;
    }

    public void setResourceDateCreated(String resourceDateCreated) {
        this.resourceDateCreated = resourceDateCreated;
    }

    public String getResourceDateUpdated() {
        return resourceDateUpdated;
    }

    public void setResourceDateUpdated(String resourceDateUpdated) {
        this.resourceDateUpdated = resourceDateUpdated;
    }

    public String getResourceCreatedBy() {
        return resourceCreatedBy;
    }

    public void setResourceCreatedBy(String resourceCreatedBy) {
        this.resourceCreatedBy = resourceCreatedBy;
    }

    public String getResourceUpdatedBy() {
        return resourceUpdatedBy;
    }

    public void setResourceUpdatedBy(String resourceUpdatedBy) {
        this.resourceUpdatedBy = resourceUpdatedBy;
    }
}
