/*
 * Request body naming the collection and project scope of an access removal. Both fields are plain
 * strings that may be null, and nothing in this class enforces the scope rules the schema text
 * describes.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 移除用户访问请求
 */
@Schema(description = "Remove user access request (admin)")
public class RemoveUserAccessRequest {

    @Schema(
            description = "Collection id scope. If provided without projectId, remove all mappings under this collection (including org-level and project-level in that collection).",
            example = "1"
    )
    private String collectionId;

    /**
     * May be set with or without collectionId; no combination is rejected here.
     */
    @Schema(
            description = "Project id scope. If provided, remove mappings for this project id. Typically used for project-scope removal.",
            example = "10"
    )
    private String projectId;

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
}
