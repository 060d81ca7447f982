/*
 * Groups the toolset entries that apply to one project, together with the project UID taken from
 * the request path.
 */
package ai.jaltetro.admin.core.dto.project;

import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistryItem;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目维度资源聚合（Toolsets）。
 */
@Schema(description = "Project-scoped bundle of toolsets")
public class ProjectResourcesBundleDto {

    @Schema(description = "Project UID from path")
    private String projectUid;

    /**
     * Starts empty, so a freshly built bundle never returns null from its getter.
     */
    @Schema(description = "适用于「上下文空间 → 添加代码库项目」的 toolset 列表")
    private List<ToolsetsRegistryItem> libraryContextToolsets = new ArrayList<>();

    public String getProjectUid() {
        return projectUid;
    }

    public void setProjectUid(String projectUid) {
        this.projectUid = projectUid;
    }

    public List<ToolsetsRegistryItem> getLibraryContextToolsets() {
        return libraryContextToolsets;
    }

    /**
     * A null argument becomes a new empty list, which keeps the field non-null; any other list is
     * kept by reference, not copied.
     */
    public void setLibraryContextToolsets(List<ToolsetsRegistryItem> libraryContextToolsets) {
        this.libraryContextToolsets = libraryContextToolsets != null ? libraryContextToolsets : new ArrayList<>();
    }
}
