/*
 * Describes one authorized target as a collection UID and name plus an optional project UID and
 * name. It can be built through its setters or in one call with the four-argument constructor.
 */
package ai.jaltetro.admin.core.dto.repo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "已授权的组织/项目信息")
public class AuthorizedAssetInfo {

    @Schema(description = "集合 UID", example = "org-uid-1")
    private String collectionUid;

    @Schema(description = "集合名称", example = "Core Banking")
    private String collectionName;

    @Schema(description = "项目 UID（可选，项目级别授权时有值）", example = "project-uid-1")
    private String projectUid;

    @Schema(description = "项目名称（可选，项目级别授权时有值）", example = "Mobile App")
    private String projectName;

    /**
     * Lets bean-style tools create an empty instance and then fill it through the setters.
     */
    public AuthorizedAssetInfo() {}

    /**
     * Arguments follow field order: collection UID, collection name, project UID, project name.
     * Pass null for both project values to describe a collection-level entry.
     */
    public AuthorizedAssetInfo(String collectionUid, String collectionName, String projectUid, String projectName) {
        this.collectionUid = collectionUid;
        this.collectionName = collectionName;
        this.projectUid = projectUid;
        this.projectName = projectName;
    }

    public String getCollectionUid() { return collectionUid; }
    public void setCollectionUid(String collectionUid) { this.collectionUid = collectionUid; }
    public String getCollectionName() { return collectionName; }
    public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
    public String getProjectUid() { return projectUid; }
    public void setProjectUid(String projectUid) { this.projectUid = projectUid; }
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
}
