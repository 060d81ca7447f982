package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * 更新项目集合请求体（仅名称）。
 */
@Schema(description = "请求体：更新项目集合名称")
public class UpdateProjectCollectionRequest {

    /**
     * Trimmed by the service; a case-only change counts as a rename.
     */
    @NotBlank(message = "集合名称不能为空")
    @Schema(description = "新的集合名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    /**
     * For example, "Team" to "team" counts as a rename, even though case-insensitive uniqueness
     * treats the two as equal.
     */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
