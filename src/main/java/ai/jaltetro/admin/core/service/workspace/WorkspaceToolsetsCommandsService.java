/*
 * Builds the toolset-and-slash-command response for a workspace in two ways: from the workspace's
 * own TOOLSET resource links joined against the project's toolsets registry, or from the whole
 * registry as a catalog. Both paths map the numeric workspace id to a project uid through the
 * workspace and project repositories, then load the registry from the database through
 * ProjectResourcesService. Each registry entry is shaped by the same helpers for name, version and
 * commands. The registry is read anew on every call, and nothing is kept between calls.
 */
package ai.jaltetro.admin.core.service.workspace;

import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistryItem;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceToolsetsCommandsResponse;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.entity.workspace.Workspace;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceKind;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceLinkEntity;
import ai.jaltetro.admin.core.repository.WorkspaceRepository;
import ai.jaltetro.admin.core.repository.WorkspaceResourceLinkRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.service.project.ProjectResourcesService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * 工作空间工具集与 Slash 命令聚合：从工作空间资源关联中获取工具集，
 * 从项目数据库加载工具集注册表解析名称与 commands（slash list）。
 */
@Service
public class WorkspaceToolsetsCommandsService {

    private static final LoggerUtil log = LoggerUtil.of(WorkspaceToolsetsCommandsService.class);

    private final WorkspaceResourceLinkRepository linkRepository;
    private final ProjectResourcesService projectResourcesService;
    private final WorkspaceRepository workspaceRepository;
    private final ProjectRepository projectRepository;

    public WorkspaceToolsetsCommandsService(
            WorkspaceResourceLinkRepository linkRepository,
            ProjectResourcesService projectResourcesService,
            WorkspaceRepository workspaceRepository,
            ProjectRepository projectRepository) {
        this.linkRepository = linkRepository;
        this.projectResourcesService = projectResourcesService;
        this.workspaceRepository = workspaceRepository;
        this.projectRepository = projectRepository;
    }

    /**
     * 根据数字形式的 workspaceId 构建已关联工具集及其 slash 命令；空或非数字 id 返回 {@link Optional#empty()}，
     * 找不到工作空间对应项目时抛出 {@link IllegalArgumentException}。
     */
    public Optional<WorkspaceToolsetsCommandsResponse> buildWorkspaceToolsetsCommandsResponse(String workspaceId) {
        if (workspaceId == null || workspaceId.isBlank()) {
            return Optional.empty();
        }
        // The id must parse as a long because both the link and workspace lookups take a long; a
        // non-numeric id yields empty here, whereas the catalog method throws.
        long wid;
        try {
            wid = Long.parseLong(workspaceId.trim());
        } catch (NumberFormatException e) {
            return Optional.empty();
        }

        // seen only answers whether a trimmed id was already taken, while linkedToolsetIds keeps
        // first-seen link order: TOOLSET links " a ", "a", "b" give [a, b], and links of other
        // kinds or with blank ids are dropped.
        List<String> linkedToolsetIds = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (WorkspaceResourceLinkEntity row : linkRepository.findByWorkspaceId(wid)) {
            if (row.getResourceKind() != WorkspaceResourceKind.TOOLSET) {
                continue;
            }
            String rid = row.getResourceId();
            if (rid == null || rid.isBlank()) {
                continue;
            }
            String id = rid.trim();
            if (seen.add(id)) {
                linkedToolsetIds.add(id);
            }
        }

        // The project is resolved after the links are read, so a workspace with no toolset links
        // still throws when it has no project; an unknown workspace id also ends in the exception,
        // since the lookup then yields null.
        String projectUid = resolveWorkspaceProjectUid(wid);
        if (projectUid == null || projectUid.isBlank()) {
            throw new IllegalArgumentException("No projectUid found for workspace: " + workspaceId);
        }

        ToolsetsRegistry registry = projectResourcesService.readToolsetsRegistryFromDatabase(projectUid);
        log.info("从数据库加载工具集注册表",
                new LogTag("workspace_id", workspaceId),
                new LogTag("project_uid", projectUid));

        List<WorkspaceToolsetsCommandsResponse.ToolsetItem> out = new ArrayList<>();
        for (String id : linkedToolsetIds) {
            // Lookup compares trimmed registry ids with the trimmed link id, but the response
            // keeps reg.getId() as stored, so a registry id " a " matched by link "a" is returned
            // with its spaces; the name falls back to the trimmed link id.
            ToolsetsRegistryItem reg = findRegistryItemById(registry, id);
            if (reg != null) {
                out.add(new WorkspaceToolsetsCommandsResponse.ToolsetItem(
                        reg.getId(),
                        blankToDefault(reg.getName(), id),
                        blankToDefault(reg.getVersion(), ""),
                        commandItemsFromRegistry(reg)));
            } else {
                // A linked id absent from the registry still appears, with the id as its name, an
                // empty version and no commands, so the output has one item per distinct linked id
                // in link order.
                out.add(new WorkspaceToolsetsCommandsResponse.ToolsetItem(id, id, "", List.of()));
            }
        }
        // The response carries the trimmed workspace id, not the raw argument.
        return Optional.of(new WorkspaceToolsetsCommandsResponse(workspaceId.trim(), out));
    }

    /**
     * 从数据库加载工作空间对应项目的工具集注册表（不依赖工作空间关联），
     * 返回 wsId + toolsets[]（每项含 id/name/version/commands）。
     * 非数字 id 或找不到对应项目时抛出 {@link IllegalArgumentException}。
     */
    public Optional<WorkspaceToolsetsCommandsResponse> buildToolsetsCatalogFromRegistry(String workspaceId) {
        if (workspaceId == null || workspaceId.isBlank()) {
            return Optional.empty();
        }
        String wid = workspaceId.trim();
        Long workspaceTableId;
        try {
            // Unlike the linked variant, a non-numeric id is an error here; only null or blank ids
            // give an empty result.
            workspaceTableId = Long.parseLong(wid);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid workspace ID format: " + workspaceId);
        }

        String projectUid = resolveWorkspaceProjectUid(workspaceTableId);
        if (projectUid == null || projectUid.isBlank()) {
            throw new IllegalArgumentException("No projectUid found for workspace: " + workspaceId);
        }

        ToolsetsRegistry registry = projectResourcesService.readToolsetsRegistryFromDatabase(projectUid);
        log.info("从数据库加载工具集目录",
                new LogTag("workspace_id", workspaceId),
                new LogTag("project_uid", projectUid));

        List<WorkspaceToolsetsCommandsResponse.ToolsetItem> out = new ArrayList<>();
        if (registry.getToolsets() != null) {
            // Registry order is kept and entries are not deduplicated, so two entries with the
            // same id both appear; null entries and entries with null or blank ids are skipped.
            for (ToolsetsRegistryItem reg : registry.getToolsets()) {
                if (reg == null || reg.getId() == null || reg.getId().isBlank()) continue;
                String id = reg.getId().trim();
                out.add(new WorkspaceToolsetsCommandsResponse.ToolsetItem(
                        reg.getId(),
                        blankToDefault(reg.getName(), id),
                        blankToDefault(reg.getVersion(), ""),
                        commandItemsFromRegistry(reg)));
            }
        }
        return Optional.of(new WorkspaceToolsetsCommandsResponse(wid, out));
    }

    /**
     * Returns null when the workspace row does not exist or its project id is null or blank;
     * otherwise defers to resolveProjectUid.
     */
    private String resolveWorkspaceProjectUid(Long workspaceId) {
        String raw = workspaceRepository.findById(workspaceId)
                .map(Workspace::getProjectId).orElse(null);
        return resolveProjectUid(raw);
    }

    /**
     * 数字形式的项目 id 按主键查出 projectUid；非数字值本身即视为 projectUid。
     */
    private String resolveProjectUid(String workspaceProjectIdRaw) {
        String raw = trimToNull(workspaceProjectIdRaw);
        if (raw == null) {
            return null;
        }
        try {
            // "42" returns the uid of project 42, or null when that row is missing, while "proj-x"
            // fails to parse and is returned unchanged as the uid.
            long pid = Long.parseLong(raw);
            return projectRepository.findById(pid)
                    .map(ProjectEntity::getProjectUid)
                    .orElse(null);
        } catch (NumberFormatException ignored) {
            return raw;
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Linear scan in which the first entry whose trimmed id equals id wins, so later duplicates
     * are never returned; a null registry or list returns null, which the caller treats as not
     * registered.
     */
    private static ToolsetsRegistryItem findRegistryItemById(ToolsetsRegistry registry, String id) {
        if (registry == null || registry.getToolsets() == null) {
            return null;
        }
        for (ToolsetsRegistryItem item : registry.getToolsets()) {
            if (item != null && item.getId() != null && id.equals(item.getId().trim())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Null and whitespace-only values both take the default; non-blank values are returned
     * untrimmed.
     */
    private static String blankToDefault(String v, String d) {
        return v == null || v.isBlank() ? d : v;
    }

    /**
     * 将注册表条目的 commands（slash list）转为响应结构。
     * 每条命令的值为去除首尾空白后的原字符串；标题在以 `/` 开头时取原值，否则截断为不超过 56 个字符；
     * 描述使用注册表条目 description（无则空）。
     */
    private static List<WorkspaceToolsetsCommandsResponse.CommandItem> commandItemsFromRegistry(ToolsetsRegistryItem reg) {
        List<WorkspaceToolsetsCommandsResponse.CommandItem> cmds = new ArrayList<>();
        // Returns a new empty list, never null, when the entry has no commands, so callers can
        // embed the result directly.
        if (reg.getCommands() == null || reg.getCommands().isEmpty()) {
            return cmds;
        }
        for (String raw : reg.getCommands()) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String slash = raw.trim();
            // A slash command such as "/deploy" is its own title; any other text is shortened by
            // abbreviateForTitle.
            String title = slash.startsWith("/") ? slash : abbreviateForTitle(slash);
            // Every command of a toolset gets the same description, the entry's description or ""
            // when it is null.
            String desc = reg.getDescription() != null ? reg.getDescription() : "";
            cmds.add(new WorkspaceToolsetsCommandsResponse.CommandItem(slash, title, desc));
        }
        return cmds;
    }

    /**
     * Keeps the title within 56 characters: a 60-character string becomes its first 53 characters
     * plus "...", 56 in all, while 56 characters or fewer pass through.
     */
    private static String abbreviateForTitle(String s) {
        if (s.length() <= 56) {
            return s;
        }
        return s.substring(0, 53) + "...";
    }
}
