/*
 * Carries the minimal body for creating a context space: a required name, collection and project,
 * plus an optional description and owner. Validation covers only presence, not ranges or whether
 * the referenced IDs exist.
 */
package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * 创建上下文空间请求，仅包含必要参数
 */
@Schema(description = "创建上下文空间请求，仅包含必要参数")
public class CreateLibraryContextRequest {

    @NotBlank(message = "上下文名称不能为空")
    @Schema(description = "上下文空间名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    @Schema(description = "描述，可选")
    private String description;

    /**
     * Only null is rejected, so 0 or negative IDs pass validation; the same holds for projectId
     * below.
     */
    @NotNull(message = "collectionId 不能为空")
    @Schema(description = "所属集合（组织）ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long collectionId;

    @NotNull(message = "projectId 不能为空")
    @Schema(description = "所属项目 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long projectId;

    /**
     * Has no constraint, so whatever a client sends is kept in the object as is.
     */
    @Schema(description = "拥有者用户 ID（创建时由后端使用当前用户，此字段可省略）")
    private Long ownerId;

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

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
}
