/*
 * Carries the body for creating a project: the owning collection ID, a required name and an
 * optional project UID. Bean Validation constraints and OpenAPI schema annotations sit on the
 * fields.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * 创建项目请求体。
 */
@Schema(description = "请求体：创建项目")
public class CreateProjectRequest {

    @NotNull(message = "collectionId 不能为空")
    @Schema(description = "所属项目集合 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private String collectionId;

    @NotBlank(message = "项目名称不能为空")
    @Schema(description = "项目名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    /**
     * No constraint applies, so null, empty or any text is accepted here.
     */
    @Schema(description = "项目唯一标识 (slug)，不填则根据名称自动生成")
    private String projectUid;

    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getProjectUid() { return projectUid; }
    public void setProjectUid(String projectUid) { this.projectUid = projectUid; }
}
