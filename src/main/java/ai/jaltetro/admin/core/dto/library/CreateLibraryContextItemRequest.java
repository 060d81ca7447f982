/*
 * Holds the body for adding one item to a context space: a required name and type, plus optional
 * fields whose use depends on the type. Only name and type carry validation annotations. The
 * per-type requirements the schema text gives for codebase and database items are not backed by
 * any constraint in this class, so a codebase item without projectRepositoryId still passes bean
 * validation.
 */
package ai.jaltetro.admin.core.dto.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * 在上下文空间新增条目请求
 */
@Schema(description = "在上下文空间中新增条目请求")
public class CreateLibraryContextItemRequest {

    @NotBlank(message = "条目名称不能为空")
    @Schema(description = "条目名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    /**
     * Only null is rejected here; the LibraryContextItemType enum decides which type values exist.
     */
    @NotNull(message = "type 不能为空")
    @Schema(description = "条目类型（当前支持 codebase、document、file、database）", requiredMode = Schema.RequiredMode.REQUIRED)
    private LibraryContextItemType type;

    /**
     * Plain string with no length check and no check of the path format.
     */
    @Schema(description = "当 type=codebase 或 type=database 时必填：promote 文件路径（仓库相对路径）")
    private String promoteFilePath;

    @Schema(description = "当 type=codebase 或 type=database 时可选：所选工具集 ID（与 project catalog toolsets-registry 中 id 一致）")
    private String toolsetId;

    @Schema(description = "当 type=codebase 或 type=database 时必填：所选工具集下的具体 command（如 /ctx-analysis-generic）")
    private String toolsetCommand;

    /**
     * Stored as a Long with no range constraint.
     */
    @Schema(description = "当 type=codebase 时必填：project_repositories.id（仓库配置 ID）")
    private Long projectRepositoryId;

    /**
     * Kept as free text, and this class does no URI format check.
     */
    @Schema(description = "当 type=database 时必填：数据库连接 URI")
    private String connectionUri;

    /**
     * Any string passes, including values outside the four listed states. A missing value stays
     * null in this object.
     */
    @Schema(description = "同步状态(NotStarted/InProgress/Success/Failed)，可选，默认 NotStarted")
    private String syncStatus;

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

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }
}
