/*
 * Manages workspace records and the resource links attached to them, keeping on each link row a
 * snapshot copied from a library context (CONTEXT) or from an asset registry entry (TOOLSET,
 * SPEC). Writes save the workspace first and then rebuild links: persistResourceLinks replaces
 * every kind on create, and replaceResourceKind replaces one kind on update, so the generated
 * workspace id must exist before any link is written. Reads go through applyResourceSnapshot,
 * which rebuilds the workspace's id lists from link rows and fills Git URL and branch from the
 * bound project repository, and then applyActorDisplayNamesBatch, which resolves creator and
 * updater names in one user-service call. A separate pair of methods turns a workspace's
 * repository binding into clone URL, branch, token and push base URL for execution: one returns
 * empty on any problem, the other throws.
 */
package ai.jaltetro.admin.core.service.workspace;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceSummaryDTO;
import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.entity.project.ProjectSettingEntity;
import ai.jaltetro.admin.core.entity.workspace.Workspace;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceKind;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceLinkEntity;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceType;
import ai.jaltetro.admin.core.repository.WorkspaceArtifactRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRepository;
import ai.jaltetro.admin.core.repository.WorkspaceResourceLinkRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRunHistoryRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectSettingService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.ProjectRepositoryCloneUrlBuilder;
import ai.jaltetro.admin.core.util.RequestContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Workspace CRUD service.
 * Resource links: context (library context); toolset/spec (snapshot from the asset registry).
 */
@Service
public class WorkspaceService {

    /**
     * Logs through LogTag key-value context; the lenient paths log a warning here and carry on
     * instead of failing.
     */
    private static final LoggerUtil log = LoggerUtil.of(WorkspaceService.class);

    private final WorkspaceRepository workspaceRepository;
    /**
     * Link rows are the stored source for a workspace's contextIds, toolsetGitUrls and
     * specGitUrls; the entity's list fields are rebuilt from this repository on every read.
     */
    private final WorkspaceResourceLinkRepository linkRepository;
    /**
     * Used only to count run-history rows per workspace for the summary page, keyed by workspace
     * id as a string.
     */
    private final WorkspaceRunHistoryRepository runHistoryRepository;
    /**
     * Used only to count artifacts per workspace for the summary page, keyed by workspace id as a
     * Long.
     */
    private final WorkspaceArtifactRepository artifactRepository;
    /**
     * Checks that context ids exist and supplies the name, guid, description and timestamps copied
     * into CONTEXT link snapshots.
     */
    private final LibraryContextRepository libraryContextRepository;
    /**
     * requireBindableProjectRepository is called with a repository id and the workspace's numeric
     * project id wherever a binding is validated or resolved; its result supplies base URL,
     * repository name, default branch, token and push settings.
     */
    private final ProjectSettingService projectSettingService;
    /**
     * Queried by project uid and config type "toolset" or "spec"; its entries supply the snapshot
     * fields of TOOLSET and SPEC links.
     */
    private final AssetRegistryInfoService assetRegistryInfoService;
    /**
     * Maps a numeric workspace projectId to the project's projectUid, which the asset registry is
     * keyed by.
     */
    private final ProjectRepository projectRepository;
    /**
     * Turns a set of numeric user id strings into display names in a single batch call.
     */
    private final UserService userService;

    /**
     * Constructor injection, so every collaborator is final and set once when the service is
     * built.
     */
    @Autowired
    public WorkspaceService(
            WorkspaceRepository workspaceRepository,
            WorkspaceResourceLinkRepository linkRepository,
            WorkspaceRunHistoryRepository runHistoryRepository,
            WorkspaceArtifactRepository artifactRepository,
            LibraryContextRepository libraryContextRepository,
            ProjectSettingService projectSettingService,
            AssetRegistryInfoService assetRegistryInfoService,
            ProjectRepository projectRepository,
            UserService userService
    ) {
        this.workspaceRepository = workspaceRepository;
        this.linkRepository = linkRepository;
        this.runHistoryRepository = runHistoryRepository;
        this.artifactRepository = artifactRepository;
        this.libraryContextRepository = libraryContextRepository;
        this.projectSettingService = projectSettingService;
        this.assetRegistryInfoService = assetRegistryInfoService;
        this.projectRepository = projectRepository;
        this.userService = userService;
    }

    /**
     * 执行阶段解析到的仓库 Git 信息。
     */
    public record WorkspaceExecutionGitInfo(
            String gitUrl,
            String gitBranch,
            String gitToken,
            /**
             * 仅 {@code repositorySourceType=custom} 时可能非空。
             */
            String gitPushBaseUrl
    ) {}

    /**
     * 按工作空间主键解析执行用 Git；若未绑定仓库或解析失败则返回 empty。
     */
    public Optional<WorkspaceExecutionGitInfo> resolveExecutionGit(Long workspaceTableId) {
        // Lenient variant: a missing workspace, no bound repository, an unparsable projectId, a
        // failed repository lookup or a blank clone URL all give Optional.empty. Unlike
        // resolveExecutionGitOrThrow it does not special-case NORMAL workspaces, and a blank
        // default branch falls back to "main".
        return workspaceRepository.findById(workspaceTableId).flatMap(w -> {
            if (w.getProjectRepositoryId() == null) {
                return Optional.<WorkspaceExecutionGitInfo>empty();
            }
            try {
                // projectId is stored as a string, so it is trimmed and parsed: " 42 " becomes 42.
                // A null or non-numeric value throws here and is caught below.
                long pid = Long.parseLong(w.getProjectId().trim());
                ProjectSettingEntity repo = projectSettingService.requireBindableProjectRepository(w.getProjectRepositoryId(), pid);
                // The clone URL is built from the repository's base URL and name; a null or blank
                // result means the binding cannot be used for execution.
                String url = ProjectRepositoryCloneUrlBuilder.build(repo.getBaseUrl(), repo.getRepositoryName());
                if (url == null || url.isBlank()) {
                    return Optional.<WorkspaceExecutionGitInfo>empty();
                }
                return Optional.of(new WorkspaceExecutionGitInfo(
                        url,
                        mainIfBlank(repo.getDefaultBranch()),
                        repo.getToken(),
                        resolveExecutionGitPushBaseUrl(repo)
                ));
            } catch (Exception e) {
                // Every failure, including exceptions from the repository lookup, is logged with
                // the workspace id and swallowed so the caller only sees empty.
                log.warn("解析执行Git信息失败", e, new LogTag("workspace_id", workspaceTableId));
                return Optional.<WorkspaceExecutionGitInfo>empty();
            }
        });
    }

    /**
     * 执行层所需 Git 信息：仅从 workspace -> projectRepositoryId -> project_repository 解析。
     * NORMAL 类型返回空 Git 信息；缺少仓库或仓库配置不完整时抛出异常。
     */
    public WorkspaceExecutionGitInfo resolveExecutionGitOrThrow(Long workspaceTableId) {
        // Strict variant for callers that must fail with a message; every failure becomes an
        // IllegalArgumentException except exceptions raised inside
        // requireBindableProjectRepository, which propagate as they are.
        if (workspaceTableId == null) {
            throw new IllegalArgumentException("workspaceId 不能为空");
        }
        Workspace w = workspaceRepository.findById(workspaceTableId)
                .orElseThrow(() -> new IllegalArgumentException("Workspace not found: " + workspaceTableId));
        // NORMAL workspaces run without a repository, so they get a fixed placeholder: empty URL,
        // branch "main", empty token and no push base URL. This check comes before the binding
        // check, so an unbound NORMAL workspace still succeeds.
        if (WorkspaceType.NORMAL.equals(w.getType())) {
            return new WorkspaceExecutionGitInfo("", "main", "", null);
        }
        // Every type other than NORMAL needs a bound repository here.
        if (w.getProjectRepositoryId() == null) {
            throw new IllegalArgumentException("workspace.projectRepositoryId 为空：请先为工作空间绑定项目仓库");
        }
        long pid;
        try {
            // trim on a null projectId throws a NullPointerException, which the broad catch also
            // turns into the same invalid-format error as a non-numeric value.
            pid = Long.parseLong(w.getProjectId().trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("workspace.projectId 格式无效，无法解析仓库");
        }
        ProjectSettingEntity repo = projectSettingService.requireBindableProjectRepository(w.getProjectRepositoryId(), pid);
        String url = ProjectRepositoryCloneUrlBuilder.build(repo.getBaseUrl(), repo.getRepositoryName());
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("所选仓库配置缺少 baseUrl 或 repositoryName，无法生成 gitUrl");
        }
        // Unlike the lenient method and hydrateRepoFields, a blank default branch is an error here
        // rather than defaulting to "main"; a present branch is trimmed.
        String branch = repo.getDefaultBranch();
        if (branch == null || branch.isBlank()) {
            throw new IllegalArgumentException("所选仓库配置缺少 defaultBranch，请在项目仓库设置中配置默认分支");
        }
        return new WorkspaceExecutionGitInfo(
                url,
                branch.trim(),
                repo.getToken(),
                resolveExecutionGitPushBaseUrl(repo)
        );
    }

    /**
     * A push base URL is returned only when the source type is "custom", compared
     * case-insensitively after trimming, so " Custom " qualifies. Any other type, a null type, or
     * a null or whitespace-only URL gives null; otherwise the URL is returned trimmed.
     */
    private static String resolveExecutionGitPushBaseUrl(ProjectSettingEntity repo) {
        if (repo == null || repo.getRepositorySourceType() == null) {
            return null;
        }
        if (!"custom".equalsIgnoreCase(repo.getRepositorySourceType().trim())) {
            return null;
        }
        String p = repo.getGitPushBaseUrl();
        if (p == null) {
            return null;
        }
        String t = p.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Branch fallback shared by the lenient paths: null or blank gives "main", anything else is
     * trimmed, so " dev " gives "dev".
     */
    private static String mainIfBlank(String branch) {
        return branch == null || branch.isBlank() ? "main" : branch.trim();
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for text like "abc", so both
     * become the same IllegalArgumentException.
     */
    private Long parseWorkspaceId(String workspaceId) {
        try {
            return Long.parseLong(workspaceId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid workspace ID format: " + workspaceId);
        }
    }

    /**
     * Shared entry for the link operations: a bad id format and an unknown id both surface as
     * IllegalArgumentException, which callers can treat as a client error.
     */
    private Workspace requireWorkspace(String workspaceId) {
        Long wid = parseWorkspaceId(workspaceId);
        return workspaceRepository.findById(wid)
                .orElseThrow(() -> new IllegalArgumentException("Workspace not found: " + workspaceId));
    }

    /**
     * Replaces the entity's three id lists with values rebuilt from the stored link rows, so
     * whatever lists the caller set are overwritten by what is persisted, then fills the
     * repository fields.
     */
    private void applyResourceSnapshot(Workspace workspace) {
        // A workspace with no id has no link rows to read, so it gets empty lists and repository
        // hydration is skipped.
        if (workspace.getId() == null) {
            workspace.setContextIds(List.of());
            workspace.setToolsetGitUrls(List.of());
            workspace.setSpecGitUrls(List.of());
            return;
        }
        List<WorkspaceResourceLinkEntity> links = linkRepository.findByWorkspaceId(workspace.getId());
        List<String> ctx = new ArrayList<>();
        List<String> tools = new ArrayList<>();
        List<String> specs = new ArrayList<>();
        for (WorkspaceResourceLinkEntity l : links) {
            // CONTEXT links contribute their library context id as a string; TOOLSET and SPEC
            // links contribute their resourceId. Order follows the order the repository returns
            // the rows in.
            switch (l.getResourceKind()) {
                case CONTEXT -> ctx.add(String.valueOf(l.getLibraryContextId()));
                case TOOLSET -> tools.add(l.getResourceId());
                case SPEC -> specs.add(l.getResourceId());
            }
        }
        workspace.setContextIds(ctx);
        workspace.setToolsetGitUrls(tools);
        workspace.setSpecGitUrls(specs);
        // Runs last, after the lists are set, and only touches Git fields.
        hydrateRepoFields(workspace);
    }

    /**
     * 根据 {@code created_by} / {@code updated_by} 展示 ID 批量换为 {@code created_by_name} / {@code updated_by_name}。
     */
    private void applyActorDisplayNamesBatch(Collection<Workspace> workspaces) {
        // Two passes over the same collection: the first gathers lookup keys, the single
        // user-service call resolves them, and the second assigns names. Null entries are skipped
        // in both passes.
        if (workspaces == null || workspaces.isEmpty()) {
            return;
        }
        // A LinkedHashSet removes duplicates, so a user who created or updated many workspaces is
        // looked up once.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Workspace w : workspaces) {
            if (w == null) {
                continue;
            }
            addNumericUserIdForNameLookup(ids, w.getCreatedBy());
            addNumericUserIdForNameLookup(ids, w.getUpdatedBy());
        }
        // Keys are already normalized, so the map can be probed with the same normalized form in
        // the second pass.
        Map<String, String> namesById = userService.resolveDisplayNamesByIds(ids);
        for (Workspace w : workspaces) {
            if (w == null) {
                continue;
            }
            String cbKey = normalizeNumericUserIdKey(w.getCreatedBy());
            String ubKey = normalizeNumericUserIdKey(w.getUpdatedBy());
            // Names are always overwritten, including with null when the actor is not numeric or
            // the user service has no entry for it.
            w.setCreatedByName(cbKey != null ? namesById.get(cbKey) : null);
            w.setUpdatedByName(ubKey != null ? namesById.get(ubKey) : null);
        }
    }

    /**
     * Non-numeric actor values give a null key and are left out of the lookup set.
     */
    private static void addNumericUserIdForNameLookup(Set<String> ids, String rawUserId) {
        String k = normalizeNumericUserIdKey(rawUserId);
        if (k != null) {
            ids.add(k);
        }
    }

    /**
     * Canonicalizes a numeric user id so differently formatted ids share one key: " 007 " becomes
     * "7". Blank, non-numeric values such as "system", and numbers beyond the long range all give
     * null.
     */
    private static String normalizeNumericUserIdKey(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return String.valueOf(Long.parseLong(raw.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Fills the Git URL and branch from the bound project repository and sets the token field on
     * the returned object to null. Any failure, including a null projectId (String.valueOf turns
     * it into "null", which does not parse), is logged and the fields are left as they were.
     */
    private void hydrateRepoFields(Workspace w) {
        if (w.getProjectRepositoryId() == null) {
            return;
        }
        try {
            long pid = Long.parseLong(String.valueOf(w.getProjectId()).trim());
            ProjectSettingEntity repo = projectSettingService.requireBindableProjectRepository(w.getProjectRepositoryId(), pid);
            w.setGitUrl(ProjectRepositoryCloneUrlBuilder.build(repo.getBaseUrl(), repo.getRepositoryName()));
            w.setGitBranch(mainIfBlank(repo.getDefaultBranch()));
            w.setGitHubToken(null);
        } catch (Exception e) {
            log.warn("回填仓库信息失败", e, new LogTag("workspace_id", w.getId()));
        }
    }

    /**
     * Trims, drops null and blank entries, and removes duplicates while keeping first-seen order:
     * [" 3", "3", "", "4"] gives ["3", "4"]. Callers substitute List.of() for a null list because
     * iterating null would throw.
     */
    private static List<String> normalizeContextIds(Iterable<String> ids) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            seen.add(id.trim());
        }
        return new ArrayList<>(seen);
    }

    /**
     * Same trimming, blank filtering and order-preserving de-duplication as normalizeContextIds,
     * applied to toolset and spec entries.
     */
    private static List<String> normalizeGitUrls(Iterable<String> urls) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String u : urls) {
            if (u == null || u.isBlank()) {
                continue;
            }
            seen.add(u.trim());
        }
        return new ArrayList<>(seen);
    }

    /**
     * Null and whitespace-only input both give null; anything else comes back trimmed.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Falls back to "system" when the request context carries no user id or only whitespace; a
     * present id is trimmed.
     */
    private static String resolveActorUserId() {
        String actor = RequestContext.getUserId();
        return actor == null || actor.isBlank() ? "system" : actor.trim();
    }

    private static String extractRepoSlug(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim();
        if (value.isEmpty()) {
            return null;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.lastIndexOf('/');
        String name = slash >= 0 ? value.substring(slash + 1) : value;
        if (name.endsWith(".git")) {
            name = name.substring(0, name.length() - 4);
        }
        return name.isBlank() ? null : name;
    }

    /**
     * Any kind other than SPEC, including CONTEXT, gets the toolset wording.
     */
    private static String defaultRepoDescription(WorkspaceResourceKind kind) {
        return kind == WorkspaceResourceKind.SPEC
                ? "Workspace linked spec resource"
                : "Workspace linked toolset resource";
    }

    /**
     * Copies id, guid, name, description, creator, updater and timestamps from the library context
     * into the link; version and entry point have no context equivalent and are set to null. A
     * missing context throws, which aborts the surrounding batch.
     */
    private void fillContextSnapshot(WorkspaceResourceLinkEntity entity, Long contextId) {
        LibraryContextEntity context = libraryContextRepository.findById(contextId)
                .orElseThrow(() -> new IllegalArgumentException("Library context not found: " + contextId));
        entity.setResourceId(String.valueOf(context.getId()));
        entity.setResourceGuid(context.getGuid());
        entity.setResourceName(context.getName());
        entity.setResourceDescription(context.getDescription());
        entity.setResourceVersion(null);
        entity.setResourceEntryPoint(null);
        entity.setResourceDateCreated(context.getCreatedAt() != null ? context.getCreatedAt().toString() : null);
        entity.setResourceDateUpdated(context.getUpdatedAt() != null ? context.getUpdatedAt().toString() : null);
        entity.setResourceCreatedBy(context.getCreatedBy());
        entity.setResourceUpdatedBy(context.getUpdatedBy());
    }

    /**
     * Loads all registry assets of the workspace's project for the given type and returns the
     * first whose registryId equals the trimmed resourceId. Any kind other than TOOLSET is queried
     * as "spec". A null project uid, for example when a numeric projectId names no project, fails
     * immediately.
     */
    private AssetRegistryInfoDTO findAssetFromRegistry(
            String affiliatedProjectUid,
            WorkspaceResourceKind kind,
            String resourceId
    ) {
        if (affiliatedProjectUid == null || resourceId == null) {
            throw new IllegalArgumentException("affiliatedProjectUid and resourceId must not be null");
        }
        String configType = (kind == WorkspaceResourceKind.TOOLSET) ? "toolset" : "spec";
        List<AssetRegistryInfoDTO> assets = assetRegistryInfoService.findByAffiliatedProject(affiliatedProjectUid, configType);
        String rid = resourceId.trim();
        // The blank check runs after the registry fetch, so a blank id still costs one registry
        // query before it is rejected.
        if (rid.isEmpty()) {
            throw new IllegalArgumentException("resourceId must not be blank");
        }
        return assets.stream()
                .filter(asset -> rid.equals(asset.getRegistryId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Asset not found in registry for registryId: "
                                + resourceId
                                + " (projectUid="
                                + affiliatedProjectUid
                                + ", configType="
                                + configType
                                + ")"
                ));
    }

    /**
     * Prefers registry values and falls back only for the id (the requested id), the name
     * ("Unknown Resource") and the description (the per-kind default). Timestamps are stored as
     * strings via toString.
     */
    private void fillRepoSnapshotFromRegistry(
            WorkspaceResourceLinkEntity entity,
            WorkspaceResourceKind kind,
            String resourceId,
            AssetRegistryInfoDTO asset
    ) {
        entity.setResourceId(asset.getRegistryId() != null ? asset.getRegistryId() : resourceId);
        entity.setResourceGuid(asset.getGuid());
        entity.setResourceName(asset.getName() != null ? asset.getName() : "Unknown Resource");
        entity.setResourceDescription(asset.getDescription() != null
                ? asset.getDescription()
                : defaultRepoDescription(kind));
        entity.setResourceVersion(asset.getVersion());
        entity.setResourceEntryPoint(asset.getEntryPoint());
        entity.setResourceDateCreated(asset.getDateCreated() != null ? asset.getDateCreated().toString() : null);
        entity.setResourceDateUpdated(asset.getDateUpdated() != null ? asset.getDateUpdated().toString() : null);
        entity.setResourceCreatedBy(asset.getCreatedBy());
        entity.setResourceUpdatedBy(asset.getUpdatedBy());
    }

    private void fillRepoSnapshot(
            WorkspaceResourceLinkEntity entity,
            WorkspaceResourceKind kind,
            String normalizedUrl,
            String resourceId,
            String resourceGuid,
            String resourceName,
            String resourceDescription,
            String resourceVersion,
            String resourceEntryPoint,
            String resourceDateCreated,
            String resourceDateUpdated,
            String resourceCreatedBy,
            String resourceUpdatedBy
    ) {
        String slug = extractRepoSlug(normalizedUrl);
        entity.setResourceId(resourceId != null && !resourceId.isBlank()
                ? resourceId.trim()
                : (slug != null ? slug : normalizedUrl));
        entity.setResourceGuid(resourceGuid);
        entity.setResourceName(resourceName != null && !resourceName.isBlank()
                ? resourceName.trim()
                : (slug != null ? slug : "Unknown Resource"));
        entity.setResourceDescription(resourceDescription != null && !resourceDescription.isBlank()
                ? resourceDescription.trim()
                : defaultRepoDescription(kind));
        entity.setResourceVersion(resourceVersion);
        entity.setResourceEntryPoint(resourceEntryPoint);
        entity.setResourceDateCreated(resourceDateCreated);
        entity.setResourceDateUpdated(resourceDateUpdated);
        entity.setResourceCreatedBy(resourceCreatedBy);
        entity.setResourceUpdatedBy(resourceUpdatedBy);
    }

    /**
     * Each entry must be non-blank, parse as a long and name an existing library context; the
     * first failure throws. This costs one lookup per id, and fillContextSnapshot later loads the
     * same context again.
     */
    private void validateContextIds(Iterable<String> contextIds) {
        for (String raw : contextIds) {
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("contextIds must not contain blank entries");
            }
            long lid;
            try {
                lid = Long.parseLong(raw.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid library context id: " + raw);
            }
            libraryContextRepository.findById(lid)
                    .orElseThrow(() -> new IllegalArgumentException("Library context not found: " + raw));
        }
    }

    /**
     * 解析用于 registry 资产查询的 {@code project_uid}：
     * 工作空间的 projectId 为数字时查询项目取 {@code projectUid}，否则直接视为 uid 返回。
     */
    private String resolveWorkspaceProjectUid(Long workspaceId) {
        // A missing workspace gives a null raw id, which resolveProjectUid maps to null.
        String raw = workspaceRepository.findById(workspaceId).map(Workspace::getProjectId).orElse(null);
        return resolveProjectUid(raw);
    }

    /**
     * "12" is treated as a project table id and gives that project's projectUid, or null if no
     * project 12 exists; a non-numeric value such as "proj-a" is returned as the uid itself; blank
     * input gives null.
     */
    private String resolveProjectUid(String workspaceProjectIdRaw) {
        String raw = trimToNull(workspaceProjectIdRaw);
        if (raw == null) {
            return null;
        }
        try {
            long pid = Long.parseLong(raw);
            return projectRepository.findById(pid)
                    .map(ProjectEntity::getProjectUid)
                    .orElse(null);
        } catch (NumberFormatException ignored) {
            return raw;
        }
    }

    /**
     * Full replacement used on create: the three input lists are normalized and the context ids
     * validated before anything is deleted, so a bad context id leaves existing links untouched. A
     * registry miss throws after the delete, and the exception rolls back the calling transaction.
     */
    private void persistResourceLinks(
            Long workspaceId,
            List<String> contextIds,
            List<String> toolsetGitUrls,
            List<String> specGitUrls
    ) {
        List<String> ctx = normalizeContextIds(contextIds != null ? contextIds : List.of());
        validateContextIds(ctx);
        List<String> tools = normalizeGitUrls(toolsetGitUrls != null ? toolsetGitUrls : List.of());
        List<String> specs = normalizeGitUrls(specGitUrls != null ? specGitUrls : List.of());

        // Clearing every link first keeps a repeated call from producing duplicate rows.
        linkRepository.deleteByWorkspaceId(workspaceId);
        // The project uid is resolved once and reused for every toolset and spec lookup in this
        // call.
        String projectUid = resolveWorkspaceProjectUid(workspaceId);
        List<WorkspaceResourceLinkEntity> batch = new ArrayList<>();
        for (String c : ctx) {
            WorkspaceResourceLinkEntity e = new WorkspaceResourceLinkEntity();
            e.setWorkspaceId(workspaceId);
            e.setResourceKind(WorkspaceResourceKind.CONTEXT);
            // Parsing cannot fail here because validateContextIds has already parsed every entry.
            Long contextId = Long.parseLong(c);
            e.setLibraryContextId(contextId);
            fillContextSnapshot(e, contextId);
            batch.add(e);
        }
        for (String u : tools) {
            WorkspaceResourceLinkEntity e = new WorkspaceResourceLinkEntity();
            e.setWorkspaceId(workspaceId);
            e.setResourceKind(WorkspaceResourceKind.TOOLSET);
            e.setLibraryContextId(null);
            AssetRegistryInfoDTO asset = findAssetFromRegistry(projectUid, WorkspaceResourceKind.TOOLSET, u);
            fillRepoSnapshotFromRegistry(e, WorkspaceResourceKind.TOOLSET, u, asset);
            batch.add(e);
        }
        for (String u : specs) {
            WorkspaceResourceLinkEntity e = new WorkspaceResourceLinkEntity();
            e.setWorkspaceId(workspaceId);
            e.setResourceKind(WorkspaceResourceKind.SPEC);
            e.setLibraryContextId(null);
            AssetRegistryInfoDTO asset = findAssetFromRegistry(projectUid, WorkspaceResourceKind.SPEC, u);
            fillRepoSnapshotFromRegistry(e, WorkspaceResourceKind.SPEC, u, asset);
            batch.add(e);
        }
        // Nothing is written when all three lists are empty, which leaves the workspace with no
        // links after the delete.
        if (!batch.isEmpty()) {
            linkRepository.saveAll(batch);
        }
    }

    /**
     * Replaces only the links of one kind and leaves the other kinds untouched. CONTEXT reads
     * contextIds and the other kinds read gitUrls. Unlike persistResourceLinks, the delete happens
     * before validation, so an invalid entry throws after the delete and relies on the caller's
     * transaction rolling back.
     */
    private void replaceResourceKind(Long workspaceId, WorkspaceResourceKind kind, List<String> contextIds, List<String> gitUrls) {
        linkRepository.deleteByWorkspaceIdAndResourceKind(workspaceId, kind);
        String projectUid = resolveWorkspaceProjectUid(workspaceId);
        List<WorkspaceResourceLinkEntity> batch = new ArrayList<>();
        if (kind == WorkspaceResourceKind.CONTEXT) {
            List<String> ctx = normalizeContextIds(contextIds != null ? contextIds : List.of());
            validateContextIds(ctx);
            for (String c : ctx) {
                WorkspaceResourceLinkEntity e = new WorkspaceResourceLinkEntity();
                e.setWorkspaceId(workspaceId);
                e.setResourceKind(kind);
                Long contextId = Long.parseLong(c);
                e.setLibraryContextId(contextId);
                fillContextSnapshot(e, contextId);
                batch.add(e);
            }
        } else {
            List<String> urls = normalizeGitUrls(gitUrls != null ? gitUrls : List.of());
            for (String u : urls) {
                WorkspaceResourceLinkEntity e = new WorkspaceResourceLinkEntity();
                e.setWorkspaceId(workspaceId);
                e.setResourceKind(kind);
                e.setLibraryContextId(null);
                AssetRegistryInfoDTO asset = findAssetFromRegistry(projectUid, kind, u);
                fillRepoSnapshotFromRegistry(e, kind, u, asset);
                batch.add(e);
            }
        }
        if (!batch.isEmpty()) {
            linkRepository.saveAll(batch);
        }
    }

    /**
     * Returns the raw link rows with their snapshots; the workspace is only loaded to validate the
     * id and confirm it exists.
     */
    @Transactional(readOnly = true)
    public List<WorkspaceResourceLinkEntity> findResourceLinks(String workspaceId) {
        Workspace workspace = requireWorkspace(workspaceId);
        return linkRepository.findByWorkspaceId(workspace.getId());
    }

    /**
     * Adds a single link and rejects duplicates per kind: by library context id for CONTEXT, and
     * by trimmed resourceId for TOOLSET and SPEC. The stored snapshot fields are taken from the
     * library context or the registry entry.
     */
    @Transactional
    public WorkspaceResourceLinkEntity addResourceLink(
            String workspaceId,
            WorkspaceResourceKind resourceKind,
            Long libraryContextId,
            String resourceId,
            String resourceName,
            String resourceDescription,
            String resourceVersion,
            String resourceEntryPoint,
            String resourceDateCreated,
            String resourceDateUpdated
    ) {
        Workspace workspace = requireWorkspace(workspaceId);
        WorkspaceResourceLinkEntity entity = new WorkspaceResourceLinkEntity();
        entity.setWorkspaceId(workspace.getId());
        entity.setResourceKind(resourceKind);

        // CONTEXT needs an id that exists and is not already linked to this workspace; the
        // existence check runs before the duplicate check.
        if (resourceKind == WorkspaceResourceKind.CONTEXT) {
            if (libraryContextId == null) {
                throw new IllegalArgumentException("libraryContextId is required when resourceKind is CONTEXT");
            }
            libraryContextRepository.findById(libraryContextId)
                    .orElseThrow(() -> new IllegalArgumentException("Library context not found: " + libraryContextId));
            if (linkRepository.existsByWorkspaceIdAndResourceKindAndLibraryContextId(
                    workspace.getId(), WorkspaceResourceKind.CONTEXT, libraryContextId)) {
                throw new IllegalArgumentException("Context already linked to workspace");
            }
            entity.setLibraryContextId(libraryContextId);
            fillContextSnapshot(entity, libraryContextId);
        } else {
            // The trimmed id is used for both the duplicate check and the registry lookup, so "
            // abc " and "abc" count as the same link.
            String normalizedResourceId = trimToNull(resourceId);
            if (normalizedResourceId == null) {
                throw new IllegalArgumentException("resourceId is required when resourceKind is TOOLSET or SPEC");
            }
            if (linkRepository.existsByWorkspaceIdAndResourceKindAndResourceId(
                    workspace.getId(), resourceKind, normalizedResourceId)) {
                throw new IllegalArgumentException(resourceKind + " resource already linked to workspace");
            }
            resolveActorUserId();
            String now = Instant.now().toString();
            String effectiveCreatedAt = trimToNull(resourceDateCreated);
            if (effectiveCreatedAt == null) {
                effectiveCreatedAt = now;
            }
            String effectiveUpdatedAt = trimToNull(resourceDateUpdated);
            if (effectiveUpdatedAt == null) {
                effectiveUpdatedAt = now;
            }

            entity.setLibraryContextId(null);
            // The registry is queried with the uid derived from this workspace's projectId, so
            // only assets of that project can be linked.
            String projectUid = resolveProjectUid(workspace.getProjectId());
            AssetRegistryInfoDTO asset = findAssetFromRegistry(projectUid, resourceKind, normalizedResourceId);
            fillRepoSnapshotFromRegistry(entity, resourceKind, normalizedResourceId, asset);
        }
        // The returned entity carries the id the repository assigned.
        return linkRepository.save(entity);
    }

    /**
     * The lookup is scoped to the workspace, so passing a link id that belongs to another
     * workspace reports not found instead of deleting it.
     */
    @Transactional
    public void deleteResourceLink(String workspaceId, Long linkId) {
        Workspace workspace = requireWorkspace(workspaceId);
        WorkspaceResourceLinkEntity existing = linkRepository.findByIdAndWorkspaceId(linkId, workspace.getId())
                .orElseThrow(() -> new IllegalArgumentException("Workspace resource link not found: " + linkId));
        linkRepository.delete(existing);
    }

    /**
     * Hydrates each workspace with its own link query and possible repository lookup, then
     * resolves all actor names in one batch for the whole list.
     */
    public List<Workspace> findAll() {
        List<Workspace> list = workspaceRepository.findAll().stream()
                .peek(this::applyResourceSnapshot)
                .collect(Collectors.toList());
        applyActorDisplayNamesBatch(list);
        return list;
    }

    /**
     * An unparsable id is logged and gives empty rather than throwing, so callers cannot tell it
     * apart from an unknown id.
     */
    public Optional<Workspace> findById(String id) {
        try {
            Long idLong = Long.parseLong(id);
            return workspaceRepository.findById(idLong)
                    .map(w -> {
                        applyResourceSnapshot(w);
                        applyActorDisplayNamesBatch(Collections.singletonList(w));
                        return w;
                    });
        } catch (NumberFormatException e) {
            log.warn("工作空间ID格式无效", e, new LogTag("id", id));
            return Optional.empty();
        }
    }

    /**
     * Same hydration as findById; a guid with no match gives empty.
     */
    public Optional<Workspace> findByGuid(String guid) {
        return workspaceRepository.findByGuid(guid)
                .map(w -> {
                    applyResourceSnapshot(w);
                    applyActorDisplayNamesBatch(Collections.singletonList(w));
                    return w;
                });
    }

    /**
     * This and the list finders below share one pattern: the repository query, per-workspace
     * snapshot hydration through peek, then one batched name lookup.
     */
    public List<Workspace> findByCollectionId(String collectionId) {
        List<Workspace> list = workspaceRepository.findByCollectionId(collectionId).stream()
                .peek(this::applyResourceSnapshot)
                .collect(Collectors.toList());
        applyActorDisplayNamesBatch(list);
        return list;
    }

    public List<Workspace> findByProjectId(String projectId) {
        List<Workspace> list = workspaceRepository.findByProjectId(projectId).stream()
                .peek(this::applyResourceSnapshot)
                .collect(Collectors.toList());
        applyActorDisplayNamesBatch(list);
        return list;
    }

    public List<Workspace> findByStatus(String status) {
        List<Workspace> list = workspaceRepository.findByStatus(status).stream()
                .peek(this::applyResourceSnapshot)
                .collect(Collectors.toList());
        applyActorDisplayNamesBatch(list);
        return list;
    }

    public List<Workspace> findByOwnerId(String ownerId) {
        List<Workspace> list = workspaceRepository.findByOwnerId(ownerId).stream()
                .peek(this::applyResourceSnapshot)
                .collect(Collectors.toList());
        applyActorDisplayNamesBatch(list);
        return list;
    }

    public List<Workspace> findByCollectionIdAndProjectId(String collectionId, String projectId) {
        List<Workspace> list = workspaceRepository.findByCollectionIdAndProjectId(collectionId, projectId).stream()
                .peek(this::applyResourceSnapshot)
                .collect(Collectors.toList());
        applyActorDisplayNamesBatch(list);
        return list;
    }

    /**
     * Convenience overload that passes null keyword and status to the filtered query below.
     */
    @Transactional(readOnly = true)
    public Page<Workspace> findByCollectionIdAndProjectId(
            String collectionId, String projectId, int page, int size) {
        return findByCollectionIdAndProjectId(collectionId, projectId, null, null, page, size);
    }

    @Transactional(readOnly = true)
    public Page<Workspace> findByCollectionIdAndProjectId(
            String collectionId, String projectId, String keyword, String status,
            int page, int size) {
        // PageRequest.of rejects a negative page or a size below one with an
        // IllegalArgumentException.
        PageRequest pageRequest = PageRequest.of(page, size);
        Page<Workspace> workspacePage = workspaceRepository.findByCollectionIdAndProjectId(
                collectionId, projectId, keyword, status, pageRequest);

        // Copies the page content into a mutable list, hydrates it, and rebuilds the page with the
        // original total so paging metadata is preserved.
        List<Workspace> content = new ArrayList<>(workspacePage.getContent());
        for (Workspace w : content) {
            applyResourceSnapshot(w);
        }
        applyActorDisplayNamesBatch(content);
        return new PageImpl<>(content, pageRequest, workspacePage.getTotalElements());
    }

    /**
     * 按 projectId 分页查询 NORMAL 类型工作空间的摘要信息（含执行记录数与产物数统计）。
     *
     * @param projectId 项目ID
     * @param page 页码
     * @param size 每页大小
     * @return 工作空间摘要分页结果
     */
    @Transactional(readOnly = true)
    public Page<WorkspaceSummaryDTO> findWorkspaceSummariesByProjectId(String projectId, int page, int size) {
        // Only NORMAL workspaces, newest first. Counts are fetched with one query per repository
        // for the whole page rather than one per workspace.
        PageRequest pageRequest = PageRequest.of(page, size);
        Page<Workspace> workspacePage = workspaceRepository.findByProjectIdAndTypeOrderByCreatedAtDesc(projectId, WorkspaceType.NORMAL, pageRequest);

        // The run-history repository takes workspace ids as strings while the artifact repository
        // takes Longs, so the ids are collected and the counts keyed in both forms.
        List<String> workspaceIds = workspacePage.getContent().stream()
                .map(w -> String.valueOf(w.getId()))
                .collect(Collectors.toList());
        Map<String, Long> runHistoryCountMap = new HashMap<>();
        if (!workspaceIds.isEmpty()) {
            List<Object[]> countResults = runHistoryRepository.countByWorkspaceIds(workspaceIds);
            for (Object[] row : countResults) {
                // Each row is [workspace id, count]; the casts expect a String id here and a Long
                // id in the artifact rows below.
                runHistoryCountMap.put((String) row[0], (Long) row[1]);
            }
        }

        List<Long> workspaceIdLongs = workspacePage.getContent().stream()
                .map(Workspace::getId)
                .collect(Collectors.toList());
        Map<Long, Long> artifactCountMap = new HashMap<>();
        if (!workspaceIdLongs.isEmpty()) {
            List<Object[]> artifactResults = artifactRepository.countByWorkspaceIds(workspaceIdLongs);
            for (Object[] row : artifactResults) {
                artifactCountMap.put((Long) row[0], (Long) row[1]);
            }
        }

        // A workspace with no run-history or artifact rows gets 0 for that count.
        List<WorkspaceSummaryDTO> summaries = workspacePage.getContent().stream()
                .map(w -> new WorkspaceSummaryDTO(
                        w.getId(),
                        w.getGuid(),
                        w.getName(),
                        w.getType() != null ? w.getType().name() : null,
                        w.getStatus(),
                        w.getCreatedAtString(),
                        w.getUpdatedAtString(),
                        runHistoryCountMap.getOrDefault(String.valueOf(w.getId()), 0L),
                        artifactCountMap.getOrDefault(w.getId(), 0L)
                ))
                .collect(Collectors.toList());

        return new PageImpl<>(summaries, pageRequest, workspacePage.getTotalElements());
    }

    @Transactional
    public Workspace create(Workspace toCreate) {
        Objects.requireNonNull(toCreate, "Workspace toCreate must not be null");

        // A missing or blank guid is replaced with a random UUID; a guid the caller supplies is
        // kept.
        if (toCreate.getGuid() == null || toCreate.getGuid().isBlank()) {
            toCreate.setGuid(UUID.randomUUID().toString());
        }
        if (toCreate.getContextIds() == null) {
            toCreate.setContextIds(Collections.emptyList());
        }
        if (toCreate.getToolsetGitUrls() == null) {
            toCreate.setToolsetGitUrls(Collections.emptyList());
        }
        if (toCreate.getSpecGitUrls() == null) {
            toCreate.setSpecGitUrls(Collections.emptyList());
        }
        // Copies the requested id lists before saving; links are written from these copies after
        // the save because link rows need the generated workspace id, and applyResourceSnapshot
        // later replaces the entity's lists with values read back from the links.
        List<String> ctxSnapshot = new ArrayList<>(toCreate.getContextIds());
        List<String> toolSnapshot = new ArrayList<>(toCreate.getToolsetGitUrls());
        List<String> specSnapshot = new ArrayList<>(toCreate.getSpecGitUrls());

        // Creation and update timestamps share one instant, so a new workspace reports identical
        // values.
        Instant now = Instant.now();
        toCreate.setCreatedAtInstant(now);
        toCreate.setUpdatedAtInstant(now);

        // 设置创建人和修改人（如果未设置）
        if (toCreate.getCreatedBy() == null || toCreate.getCreatedBy().isBlank()) {
            // When both are blank, createdBy takes ownerId and updatedBy then takes that same
            // value.
            toCreate.setCreatedBy(toCreate.getOwnerId());
        }
        if (toCreate.getUpdatedBy() == null || toCreate.getUpdatedBy().isBlank()) {
            toCreate.setUpdatedBy(toCreate.getCreatedBy());
        }

        // Validate projectRepositoryId if provided
        if (toCreate.getProjectRepositoryId() != null) {
            // A bound repository is validated against the numeric projectId; a non-numeric value
            // throws NumberFormatException, which is itself an IllegalArgumentException.
            long pid = Long.parseLong(toCreate.getProjectId().trim());
            projectSettingService.requireBindableProjectRepository(toCreate.getProjectRepositoryId(), pid);
        } else if (toCreate.getType() == WorkspaceType.CODE) {
            throw new IllegalArgumentException("CODE type workspace must have a project repository");
        }

        // The workspace is saved before its links because persistResourceLinks needs the generated
        // id.
        Workspace created = workspaceRepository.save(toCreate);
        // A context or registry failure here throws after the save, and the exception rolls back
        // the transaction.
        persistResourceLinks(created.getId(), ctxSnapshot, toolSnapshot, specSnapshot);
        applyResourceSnapshot(created);
        applyActorDisplayNamesBatch(Collections.singletonList(created));

        log.info("创建工作空间 {} 成功", new Object[]{created.getName()},
                new LogTag("id", created.getId()), new LogTag("guid", created.getGuid()));

        return created;
    }

    @Transactional
    public Workspace update(
            String id,
            Workspace updates,
            boolean touchProjectRepository,
            Long projectRepositoryId
    ) {
        // Partial update: each null field in updates means leave unchanged.
        Objects.requireNonNull(id, "Workspace id must not be empty");
        Objects.requireNonNull(updates, "Updates must not be null");

        Workspace existing;
        try {
            Long idLong = Long.parseLong(id);
            existing = workspaceRepository.findById(idLong)
                    .orElseThrow(() -> new IllegalArgumentException("Workspace not found: " + id));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid workspace ID format: " + id);
        }

        if (updates.getName() != null) {
            existing.setName(updates.getName());
        }
        if (updates.getDescription() != null) {
            existing.setDescription(updates.getDescription());
        }
        if (updates.getCollectionId() != null) {
            existing.setCollectionId(updates.getCollectionId());
        }
        if (updates.getProjectId() != null) {
            existing.setProjectId(updates.getProjectId());
        }
        if (updates.getOwnerId() != null) {
            existing.setOwnerId(updates.getOwnerId());
        }
        if (updates.getStatus() != null) {
            existing.setStatus(updates.getStatus());
        }
        if (updates.getType() != null) {
            existing.setType(updates.getType());
        }
        // For each list, null leaves that kind's links alone, while an empty list deletes all
        // links of that kind.
        if (updates.getContextIds() != null) {
            replaceResourceKind(existing.getId(), WorkspaceResourceKind.CONTEXT, updates.getContextIds(), null);
        }
        if (updates.getToolsetGitUrls() != null) {
            replaceResourceKind(existing.getId(), WorkspaceResourceKind.TOOLSET, null, updates.getToolsetGitUrls());
        }
        if (updates.getSpecGitUrls() != null) {
            replaceResourceKind(existing.getId(), WorkspaceResourceKind.SPEC, null, updates.getSpecGitUrls());
        }

        // The flag separates "leave the binding" from "change it": with the flag set, a null id
        // clears the binding and a non-null id is validated against the projectId, which may
        // already have been changed above.
        if (touchProjectRepository) {
            if (projectRepositoryId != null) {
                long pid = Long.parseLong(existing.getProjectId().trim());
                projectSettingService.requireBindableProjectRepository(projectRepositoryId, pid);
            }
            existing.setProjectRepositoryId(projectRepositoryId);
        }

        // Validate projectRepositoryId for CODE type
        if (existing.getType() == WorkspaceType.CODE && existing.getProjectRepositoryId() == null) {
            throw new IllegalArgumentException("CODE type workspace must have a project repository");
        }

        // updatedAt is always refreshed, while updatedBy changes only when supplied.
        existing.setUpdatedAtInstant(Instant.now());
        if (updates.getUpdatedBy() != null) {
            existing.setUpdatedBy(updates.getUpdatedBy());
        }

        // Saves the workspace itself and then re-hydrates it so the returned lists reflect the
        // links just replaced.
        Workspace updated = workspaceRepository.save(existing);
        applyResourceSnapshot(updated);
        applyActorDisplayNamesBatch(Collections.singletonList(updated));

        log.info("更新工作空间成功",
                new Object[]{updated.getId(), updated.getGuid(), updated.getName()},
                new LogTag("id", updated.getId()), new LogTag("guid", updated.getGuid()),
                new LogTag("name", updated.getName()));

        return updated;
    }

    /**
     * Checks existence first so an unknown id gives a "not found" error; only a bad id format is
     * converted by the catch.
     */
    @Transactional
    public void deleteById(String id) {
        Objects.requireNonNull(id, "Workspace id must not be empty");
        try {
            Long idLong = Long.parseLong(id);
            // This IllegalArgumentException is not a NumberFormatException, so it passes through
            // the catch below unchanged.
            if (!workspaceRepository.existsById(idLong)) {
                throw new IllegalArgumentException("Workspace not found: " + id);
            }
            workspaceRepository.deleteById(idLong);
            log.info("删除工作空间成功", new LogTag("id", id));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid workspace ID format: " + id);
        }
    }

    @Transactional
    public void deleteByGuid(String guid) {
        Objects.requireNonNull(guid, "Workspace guid must not be empty");
        // Loads the entity by guid first so an unknown guid gives an explicit error instead of a
        // silent no-op.
        Workspace workspace = workspaceRepository.findByGuid(guid)
                .orElseThrow(() -> new IllegalArgumentException("Workspace not found with guid: " + guid));
        workspaceRepository.delete(workspace);
        log.info("按GUID删除工作空间成功", new LogTag("guid", guid));
    }
}
