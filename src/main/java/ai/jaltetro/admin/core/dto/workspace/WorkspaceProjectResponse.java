package ai.jaltetro.admin.core.dto.workspace;

import ai.jaltetro.admin.core.entity.project.Project;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * The project of a workspace, shown with the project's own fields, plus the id of the project
 * repository the workspace is bound to (null when none).
 */
public class WorkspaceProjectResponse {

    @JsonUnwrapped
    private Project project;

    /**
     * Null when the workspace has no bound project repository.
     */
    private Long projectRepositoryId;

    /**
     * No-arg constructor so Jackson can build the object when reading.
     */
    public WorkspaceProjectResponse() {
    }

    public WorkspaceProjectResponse(Project project, Long projectRepositoryId) {
        this.project = project;
        this.projectRepositoryId = projectRepositoryId;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Long getProjectRepositoryId() {
        return projectRepositoryId;
    }

    public void setProjectRepositoryId(Long projectRepositoryId) {
        this.projectRepositoryId = projectRepositoryId;
    }
}
