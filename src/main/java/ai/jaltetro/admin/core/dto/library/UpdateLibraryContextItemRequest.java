/*
 * Carries what a client sends to update a library context item. Bean Validation only requires a
 * non-blank name and a non-null type. The other five fields are described per type in their
 * schemas but carry no constraint annotation, so nothing in this class checks them.
 */
package ai.jaltetro.admin.core.dto.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * 更新上下文条目请求
 */
@Schema(description = "更新上下文项目请求")
public class UpdateLibraryContextItemRequest {

  @NotBlank(message = "条目名称不能为空")
  @Schema(description = "条目名称", requiredMode = Schema.RequiredMode.REQUIRED)
  private String name;

  @NotNull(message = "type 不能为空")
  @Schema(description = "条目类型（当前支持 codebase、document、file、database）", requiredMode = Schema.RequiredMode.REQUIRED)
  private LibraryContextItemType type;

  /**
   * The schema marks this as required for codebase and database, but with no annotation an empty
   * or null path still passes bean validation here.
   */
  @Schema(description = "当 type=codebase 或 type=database 时必填：promote 文件路径（仓库相对路径）")
  private String promoteFilePath;

  @Schema(description = "当 type=codebase 或 type=database 时可选：所选工具集 ID")
  private String toolsetId;

  @Schema(description = "当 type=codebase 或 type=database 时必填：所选工具集下的具体 command（如 /ctx-analysis-generic）")
  private String toolsetCommand;

  /**
   * The value is a boxed Long, so an absent id stays null instead of turning into 0, and callers
   * must null-check before unboxing.
   */
  @Schema(description = "当 type=codebase 时必填：project_repositories.id（仓库配置 ID）")
  private Long projectRepositoryId;

  @Schema(description = "当 type=database 时必填：数据库连接 URI")
  private String connectionUri;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LibraryContextItemType getType() {
    return type;
  }

  public void setType(LibraryContextItemType type) {
    this.type = type;
  }

  public String getPromoteFilePath() {
    return promoteFilePath;
  }

  public void setPromoteFilePath(String promoteFilePath) {
    this.promoteFilePath = promoteFilePath;
  }

  public String getToolsetId() {
    return toolsetId;
  }

  public void setToolsetId(String toolsetId) {
    this.toolsetId = toolsetId;
  }

  public String getToolsetCommand() {
    return toolsetCommand;
  }

  public void setToolsetCommand(String toolsetCommand) {
    this.toolsetCommand = toolsetCommand;
  }

  public Long getProjectRepositoryId() {
    return projectRepositoryId;
  }

  public void setProjectRepositoryId(Long projectRepositoryId) {
    this.projectRepositoryId = projectRepositoryId;
  }

  public String getConnectionUri() {
    return connectionUri;
  }

  public void setConnectionUri(String connectionUri) {
    this.connectionUri = connectionUri;
  }
}
