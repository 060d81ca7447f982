/*
 * Builds a workspace resource manifest from nested plain objects for JSON. A header of text fields
 * comes first, then a list of WorkspaceResources, each holding three lists of ResourceItem records
 * for specs, toolsets and contexts. The record is immutable, while the two classes are mutable
 * beans that store lists exactly as given.
 */
package ai.jaltetro.admin.core.dto.workspace;

import java.util.List;

/**
 * Resource manifest of a workspace: a header (version, dates, authors) and, per workspace, the
 * linked specs, toolsets and context spaces.
 */
public class WorkspaceResourcesResponse {

    private String version;

    private String dateCreated;

    private String dateUpdated;

    private String createdBy;

    private String updatedBy;

    /**
     * Null until set. Jackson writes a null list as null and an empty list as [], so choose
     * between them on purpose.
     */
    private List<WorkspaceResources> workspaces;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this response.
     */
    public List<WorkspaceResources> getWorkspaces() {
        return workspaces;
    }

    public void setWorkspaces(List<WorkspaceResources> workspaces) {
        this.workspaces = workspaces;
    }

    /**
     * The resources linked to one workspace.
     */
    public static class WorkspaceResources {

        private String workspaceId;

        /**
         * Stored as given and may be null. specs, toolsets and contexts share the ResourceItem
         * shape, so one routine can render all three.
         */
        private List<ResourceItem> specs;

        private List<ResourceItem> toolsets;

        /**
         * The linked context spaces, held in the same record shape as specs and toolsets.
         */
        private List<ResourceItem> contexts;

        public String getWorkspaceId() {
            return workspaceId;
        }

        public void setWorkspaceId(String workspaceId) {
            this.workspaceId = workspaceId;
        }

        public List<ResourceItem> getSpecs() {
            return specs;
        }

        public void setSpecs(List<ResourceItem> specs) {
            this.specs = specs;
        }

        public List<ResourceItem> getToolsets() {
            return toolsets;
        }

        public void setToolsets(List<ResourceItem> toolsets) {
            this.toolsets = toolsets;
        }

        public List<ResourceItem> getContexts() {
            return contexts;
        }

        public void setContexts(List<ResourceItem> contexts) {
            this.contexts = contexts;
        }
    }

    /**
     * One linked resource, in the field order of the registry items.
     */
    public record ResourceItem(
            String id,
            String name,
            String description,
            String version,
            String downloadUrl,
            String entryPoint
    ) {
    }
}
