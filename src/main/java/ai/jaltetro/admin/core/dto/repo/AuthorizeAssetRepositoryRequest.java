/*
 * Describes which organizations or projects a repository is being authorized for. assetLevel names
 * the level, collectionUids lists organization UIDs, and projects lists pairs of organization and
 * project UIDs.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

@Schema(description = "授权资源库请求")
public class AuthorizeAssetRepositoryRequest {

    /**
     * The only constraint on the outer object: null, empty or whitespace-only values fail, but any
     * other text, such as team, passes.
     */
    @Schema(description = "关联级别：org | project", example = "org")
    @NotBlank(message = "关联级别不能为空")
    private String assetLevel;

    /**
     * Carries no constraint, so both null and an empty list are accepted.
     */
    @Schema(description = "组织 UID 列表", example = "[\"org-uid-1\", \"org-uid-2\"]")
    private List<String> collectionUids;

    @Schema(description = "项目 UID 列表（当 assetLevel 为 project 时使用）")
    private List<ProjectAuthInfo> projects;

    public String getAssetLevel() { return assetLevel; }
    public void setAssetLevel(String assetLevel) { this.assetLevel = assetLevel; }
    public List<String> getCollectionUids() { return collectionUids; }
    public void setCollectionUids(List<String> collectionUids) { this.collectionUids = collectionUids; }
    public List<ProjectAuthInfo> getProjects() { return projects; }
    public void setProjects(List<ProjectAuthInfo> projects) { this.projects = projects; }

    /**
     * Pairs a project with the organization that owns it; both UIDs must be non-blank when an
     * instance of this class is validated.
     */
    public static class ProjectAuthInfo {
        @Schema(description = "组织 UID", example = "org-uid-1")
        @NotBlank(message = "组织 UID 不能为空")
        private String collectionUid;

        @Schema(description = "项目 UID", example = "project-uid-1")
        @NotBlank(message = "项目 UID 不能为空")
        private String projectUid;

        public String getCollectionUid() { return collectionUid; }
        public void setCollectionUid(String collectionUid) { this.collectionUid = collectionUid; }
        public String getProjectUid() { return projectUid; }
        public void setProjectUid(String projectUid) { this.projectUid = projectUid; }
    }
}
