/*
 * Request body for creating a project collection (organization). It has a required name, which
 * bean validation rejects when blank, and an optional description.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * 创建项目集合（组织）请求体。
 */
@Schema(description = "请求体：创建项目集合（组织）")
public class CreateProjectCollectionRequest {

    /**
     * Trimmed by the service; must be unique (case-insensitive) among non-removed collections.
     */
    @NotBlank(message = "集合名称不能为空")
    @Schema(description = "集合名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    /**
     * May be null or left out; unlike name, it has no validation constraint.
     */
    @Schema(description = "集合描述（可选）")
    private String description;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
