/*
 * Serves the workspace REST API under /api/workspaces: workspace create, read, update and delete,
 * run-history records, resource links, linked context spaces, the resource manifest, the toolset
 * catalogue, and artifact upload and download. Each endpoint takes path and query values or a
 * loosely typed JSON map, turns them into entity objects or plain arguments, and hands the work to
 * one of the five injected services. Results come back wrapped in ApiResponse. Most failures still
 * return HTTP 200 and carry the error code inside the body; only artifact download and upload set
 * a real HTTP error status. The static helpers mapToStringList, parseLongObject and firstNonBlank
 * turn raw JSON values into the types the entities need. The controller keeps no mutable state
 * beyond its final service references, so endpoints can be called in any order.
 */
package ai.jaltetro.admin.core.controller.workspace;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceArtifactDTO;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceProjectResponse;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceResourcesResponse;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceSummaryDTO;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceToolsetsCommandsResponse;
import ai.jaltetro.admin.core.entity.library.LibraryContext;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.workspace.Workspace;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceKind;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceLinkEntity;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceRunHistory;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceType;
import ai.jaltetro.admin.core.service.library.LibraryService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.service.workspace.WorkspaceRunHistoryService;
import ai.jaltetro.admin.core.service.workspace.WorkspaceService;
import ai.jaltetro.admin.core.service.workspace.WorkspaceToolsetsCommandsService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 工作空间与运行历史 REST API
 */
@RestController
@RequestMapping("/api/workspaces")
@Tag(name = "Workspace", description = "Workspace related APIs")
public class WorkspaceController {

    /** Workspace 关联资源行（对应表 workspace_resource_links） */
    public record WorkspaceResourceLinkResponse(
        Long id,
        String resourceKind,
        Long libraryContextId,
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
    ) {}

    /** 工作空间关联上下文下的单条 item */
    public record LinkedWorkspaceContextItemEntry(
        String id,
        String guid,
        String name,
        String type,
        String projectRepositoryId,
        String uri,
        String branch,
        String promoteFilePath,
        String toolsetId,
        String toolsetCommand,
        String status,
        String syncStatus,
        String syncedAt
    ) {}

    /** 工作空间关联的一条 CONTEXT 库（对应表 library_contexts） */
    public record LinkedWorkspaceContextItem(
        String id,
        String guid,
        String name,
        String description,
        String status,
        List<LinkedWorkspaceContextItemEntry> items
    ) {}

    /**
     * Request body for POST /{workspaceId}/resource-links. resourceKind arrives as free text and
     * is matched to WorkspaceResourceKind without regard to case. The guid and createdBy/updatedBy
     * fields of the response are not part of this request; they are read back from the entity the
     * service returns.
     */
    public record AddWorkspaceResourceLinkRequest(
        String resourceKind,
        Long libraryContextId,
        String resourceId,
        String resourceName,
        String resourceDescription,
        String resourceVersion,
        String resourceEntryPoint,
        String resourceDateCreated,
        String resourceDateUpdated
    ) {}

    /**
     * Logging calls in this class pass a message template, then an Object[] holding the
     * placeholder values, then LogTag key/value pairs for structured fields such as workspace_id.
     */
    private static final LoggerUtil log = LoggerUtil.of(WorkspaceController.class);

    private final WorkspaceService workspaceService;

    private final WorkspaceRunHistoryService runHistoryService;

    private final WorkspaceToolsetsCommandsService workspaceToolsetsCommandsService;

    private final ProjectService projectService;

    private final LibraryService libraryService;

    /**
     * Spring supplies all five collaborators through constructor injection. The fields are final,
     * so every endpoint sees the same service instances for the life of the controller.
     */
    public WorkspaceController(WorkspaceService workspaceService,
                               WorkspaceRunHistoryService runHistoryService,
                               WorkspaceToolsetsCommandsService workspaceToolsetsCommandsService,
                               ProjectService projectService,
                               LibraryService libraryService) {
        this.workspaceService = workspaceService;
        this.runHistoryService = runHistoryService;
        this.workspaceToolsetsCommandsService = workspaceToolsetsCommandsService;
        this.projectService = projectService;
        this.libraryService = libraryService;
    }

    /**
     * Turns a raw JSON value into a list of strings. Null elements are dropped. Numbers go through
     * longValue, so 12 and 12.0 both become "12" and 3.9 is cut to "3". Any other element goes
     * through String.valueOf. For example, [5, null, "abc", 3.9] gives ["5", "abc", "3"]. A value
     * that is not a List (absent, null, or a single string) gives null rather than an empty list.
     * Callers use that null to mean "not supplied" and then try an alias key or skip the field.
     */
    private static List<String> mapToStringList(Object raw) {
        if (raw instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object o : list) {
                if (o == null) continue;
                if (o instanceof Number n) {
                    out.add(String.valueOf(n.longValue()));
                } else {
                    out.add(String.valueOf(o));
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Reads an optional long from JSON that may hold a number or a numeric string. A Number is cut
     * down by longValue. A string is trimmed before parsing, so " 42 " gives 42. Blank strings,
     * strings that fail to parse such as "4x", and any other type such as a boolean all give null
     * instead of throwing.
     */
    private static Long parseLongObject(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Number n) return n.longValue();
        if (raw instanceof String s && !s.isBlank()) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the list of context spaces linked to a workspace. It filters the workspace's resource
     * links down to the CONTEXT kind, resolves each one to a LibraryContext through
     * LibraryService, and copies the context and its items into response records. The result is
     * ordered by the first link that names each context.
     */
    @Operation(summary = "List contexts linked to a workspace",
        description = "仅返回 workspace_resource_links 中 resource_kind=CONTEXT 绑定的上下文空间（library_contexts）简要字段")
    @GetMapping("/{workspaceId}/linked-contexts")
    public ResponseEntity<ApiResponse<List<LinkedWorkspaceContextItem>>> listLinkedContexts(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId) {

        log.info("查询工作空间关联的上下文列表",
            new LogTag("workspace_id", workspaceId));

        // An unknown workspace still returns HTTP 200, with code 404 in the body. The existence
        // check runs before the links are read, so a missing workspace cannot be mistaken for one
        // with no links.
        if (workspaceService.findById(workspaceId).isEmpty()) {
            return ResponseEntity.ok(ApiResponse.error(404, "Workspace not found"));
        }

        List<WorkspaceResourceLinkEntity> links = workspaceService.findResourceLinks(workspaceId);
        List<LinkedWorkspaceContextItem> out = new ArrayList<>();
        // Records the context ids already emitted, so two links that point at the same context add
        // it only once.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (WorkspaceResourceLinkEntity link : links) {
            if (link.getResourceKind() != WorkspaceResourceKind.CONTEXT) {
                continue;
            }
            // libraryContextId takes priority over resourceId. A link with libraryContextId 7 and
            // resourceId "9" resolves to "7". resourceId is used, trimmed, only when
            // libraryContextId is null.
            String contextId = null;
            if (link.getLibraryContextId() != null) {
                contextId = String.valueOf(link.getLibraryContextId());
            } else if (link.getResourceId() != null && !link.getResourceId().isBlank()) {
                contextId = link.getResourceId().trim();
            }
            // Skips links that yield no usable id and links whose id was already handled. Nothing
            // is added to seen for skipped links.
            if (contextId == null || contextId.isBlank() || seen.contains(contextId)) {
                continue;
            }
            seen.add(contextId);
            // The id is added to seen before the lookup, so a second link to a context that is not
            // found is skipped silently instead of being looked up and warned about again.
            Optional<LibraryContext> ctx = libraryService.findContextById(contextId);
            // A dangling link is logged and left out rather than failing the whole list, so the
            // response may hold fewer contexts than there are CONTEXT links.
            if (ctx.isEmpty()) {
                log.warn("工作空间关联的上下文未找到", new LogTag("workspace_id", workspaceId),
                    new LogTag("context_id", contextId));
                continue;
            }
            LibraryContext c = ctx.get();
            List<LinkedWorkspaceContextItemEntry> items;
            // A null item collection becomes an empty list, so the JSON shows [] rather than null
            // for a context without items.
            if (c.getContextItems() == null) {
                items = List.of();
            } else {
                items = c.getContextItems().stream()
                    .map(i -> new LinkedWorkspaceContextItemEntry(
                        i.getId(), i.getGuid(), i.getName(), i.getType(),
                        i.getProjectRepositoryId(), i.getUri(), i.getBranch(), i.getPromoteFilePath(),
                        i.getToolsetId(), i.getToolsetCommand(),
                        i.getStatus(), i.getSyncStatus(), i.getSyncedAt()))
                    .toList();
            }
            out.add(new LinkedWorkspaceContextItem(c.getId(), c.getGuid(), c.getName(), c.getDescription(),
                c.getStatus(), items));
        }
        return ResponseEntity.ok(ApiResponse.success(out));
    }

    /**
     * Returns ResponseEntity<?> because the payload shape depends on the filters. With both
     * collectionId and projectId it is a paged Page<Workspace>. In every other case it is a plain
     * List<Workspace>, and page, size, keyword and status are not used.
     */
    @Operation(summary = "Get all workspaces",
               description = "Returns a list of all workspaces, optionally filtered by collectionId and projectId. " +
                             "Supports server-side pagination when both collectionId and projectId are provided.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace list")
    @GetMapping
    public ResponseEntity<?> getAllWorkspaces(
            @RequestParam(required = false)
            @Parameter(description = "Filter by collection ID") String collectionId,
            @RequestParam(required = false)
            @Parameter(description = "Filter by project ID") String projectId,
            @RequestParam(defaultValue = "0")
            @Parameter(description = "Page number (0-based), used when both collectionId and projectId are provided") int page,
            @RequestParam(defaultValue = "10")
            @Parameter(description = "Page size, used when both collectionId andprojectId are provided") int size,
            @RequestParam(required = false)
            @Parameter(description = "Keyword to search in name/description") String keyword,
            @RequestParam(required = false)
            @Parameter(description = "Filter by status (Active, Archived)") String status) {

        log.info("查询所有工作空间列表 - collectionId: {}, projectId: {}, page: {}, size: {}, keyword: {}, status: {}",
                 new Object[]{collectionId, projectId, page, size, keyword, status},
                 new LogTag("collection_id", collectionId), new LogTag("project_id", projectId));

        // The only branch that honours keyword, status, page and size. Example: collectionId=c1
        // and projectId=p1 with page=2 and size=10 asks the service for the third page of ten.
        if (collectionId != null && projectId != null) {
            Page<Workspace> workspacePage =
                    workspaceService.findByCollectionIdAndProjectId(collectionId, projectId,
                            keyword, status, page, size);
            return ResponseEntity.ok(ApiResponse.success(workspacePage));
        }

        // This branch runs only when at most one filter is given: collectionId alone, projectId
        // alone, or neither, which returns every workspace. Unlike the single-workspace endpoints,
        // these lists go out without toolsetGitUrls being cleared.
        List<Workspace> workspaces;
        if (collectionId != null) {
            workspaces = workspaceService.findByCollectionId(collectionId);
        } else if (projectId != null) {
            workspaces = workspaceService.findByProjectId(projectId);
        } else {
            workspaces = workspaceService.findAll();
        }

        return ResponseEntity.ok(ApiResponse.success(workspaces));
    }

    /**
     * Fetches one workspace by id. A missing one returns HTTP 200 with code 404 in the body.
     */
    @Operation(summary = "Get workspace by ID", description = "Returns a single workspace by its ID")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace")
    @GetMapping("/{id}")
    public ResponseEntity<ApiResponse<Workspace>> getWorkspaceById(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String id) {

        log.info("根据 ID 查询工作空间", new LogTag("id", id));

        Optional<Workspace> workspace = workspaceService.findById(id);

        if (workspace.isEmpty()) {
            log.warn("工作空间未找到", new LogTag("id", id));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(), "Workspace not found"));
        }

        Workspace w = workspace.get();
        // Empties toolsetGitUrls on the entity instance the service returned before it is
        // serialized. The change is made in place on that object, not on a copy.
        stripToolsetIdsFromApiPayload(w);
        return ResponseEntity.ok(ApiResponse.success(w));
    }

    /**
     * Same flow as the fetch by id, but the lookup key is the GUID. toolsetGitUrls is also cleared
     * before the workspace is returned.
     */
    @Operation(summary = "Get workspace by GUID", description = "Returns a single workspace by its GUID")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace")
    @GetMapping("/guid/{guid}")
    public ResponseEntity<ApiResponse<Workspace>> getWorkspaceByGuid(
        @PathVariable @Parameter(description = "Workspace GUID", required = true) String guid) {

        log.info("根据 GUID 查询工作空间", new LogTag("guid", guid));

        Optional<Workspace> workspace = workspaceService.findByGuid(guid);

        if (workspace.isEmpty()) {
            log.warn("根据 GUID 未找到工作空间", new LogTag("guid", guid));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(), "Workspace not found"));
        }

        Workspace w = workspace.get();
        stripToolsetIdsFromApiPayload(w);
        return ResponseEntity.ok(ApiResponse.success(w));
    }

    /**
     * Resolves workspace, then projectId, then Project, in that order. Each step has its own
     * not-found message in a 200 response, so a client can tell a missing workspace, a workspace
     * without a project, and a project id that does not resolve apart.
     */
    @Operation(summary = "Get project by workspace ID",
               description = "Returns the project associated with a workspace by workspace ID, including the associated project repository ID if any")
    @ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved project"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Workspace or project not found")
    })
    @GetMapping("/{workspaceId}/project")
    public ResponseEntity<ApiResponse<WorkspaceProjectResponse>> getProjectByWorkspaceId(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId) {

        log.info("根据工作空间 ID 查询关联项目", new LogTag("workspace_id", workspaceId));

        // 1. 查询工作空间
        Optional<Workspace> workspace = workspaceService.findById(workspaceId);
        if (workspace.isEmpty()) {
            log.warn("工作空间未找到", new LogTag("workspace_id", workspaceId));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(), "Workspace not found"));
        }

        Workspace w = workspace.get();

        // 2. 检查是否有关联的项目
        String projectId = w.getProjectId();
        // A null or empty projectId stops here, so ProjectService is never called with an empty
        // id.
        if (projectId == null || projectId.isEmpty()) {
            log.warn("工作空间没有关联的项目", new LogTag("workspace_id", workspaceId));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(), "Workspace has no associated project"));
        }

        // 3. 查询项目详情
        Optional<Project> project = projectService.findById(projectId);
        if (project.isEmpty()) {
            log.warn("工作空间关联的项目未找到",
                new LogTag("workspace_id", workspaceId),
                new LogTag("project_id", projectId));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(), "Project not found"));
        }

        // 4. 构建包含项目和项目仓库信息的响应
        Long projectRepositoryId = w.getProjectRepositoryId();
        WorkspaceProjectResponse response = new WorkspaceProjectResponse(project.get(), projectRepositoryId);

        log.info("成功获取工作空间关联项目",
            new LogTag("project_id", project.get().getId()),
            new LogTag("workspace_id", workspaceId),
            new LogTag("project_repository_id", projectRepositoryId));
        return ResponseEntity.ok(ApiResponse.success(response));
    }

    /**
     * Replaces the list with List.of(), which is immutable. Any later attempt to add to the list
     * on this instance throws UnsupportedOperationException.
     */
    private static void stripToolsetIdsFromApiPayload(Workspace w) {
        w.setToolsetGitUrls(List.of());
    }

    /**
     * Thin delegation. No existence check is made on the collection, so an unknown collectionId
     * gives whatever the service returns, normally an empty list.
     */
    @Operation(summary = "Get workspaces by collection ID", description = "Returns a list of workspaces for a specific collection")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace list")
    @GetMapping("/collection/{collectionId}")
    public ResponseEntity<ApiResponse<List<Workspace>>> getWorkspacesByCollection(
        @PathVariable @Parameter(description = "Collection ID", required = true) String collectionId) {

        log.info("根据组织 ID 查询工作空间列表", new LogTag("collection_id", collectionId));

        List<Workspace> workspaces = workspaceService.findByCollectionId(collectionId);

        return ResponseEntity.ok(ApiResponse.success(workspaces));
    }

    /**
     * Thin delegation to WorkspaceService.findByProjectId. Nothing is paged or filtered here.
     */
    @Operation(summary = "Get workspaces by project ID", description = "Returns a list of workspaces for a specific project")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace list")
    @GetMapping("/project/{projectId}")
    public ResponseEntity<ApiResponse<List<Workspace>>> getWorkspacesByProject(
        @PathVariable @Parameter(description = "Project ID", required = true) String projectId) {

        log.info("根据项目 ID 查询工作空间列表", new LogTag("project_id", projectId));

        List<Workspace> workspaces = workspaceService.findByProjectId(projectId);

        return ResponseEntity.ok(ApiResponse.success(workspaces));
    }

    /**
     * status is passed to the service exactly as written in the path. Any case-folding or
     * validation against the documented values happens, if at all, in the service.
     */
    @Operation(summary = "Get workspaces by status", description = "Returns a list of workspaces filtered by status")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace list")
    @GetMapping("/status/{status}")
    public ResponseEntity<ApiResponse<List<Workspace>>> getWorkspacesByStatus(
        @PathVariable @Parameter(description = "Workspace status (Active, Archived)", required = true) String status) {

        // The status is logged only through the template argument; unlike the other endpoints, no
        // LogTag is attached.
        log.info("根据状态查询工作空间列表: {}", new Object[]{status});

        List<Workspace> workspaces = workspaceService.findByStatus(status);

        return ResponseEntity.ok(ApiResponse.success(workspaces));
    }

    /**
     * Thin delegation to WorkspaceService.findByOwnerId, returned as an unpaged list.
     */
    @Operation(summary = "Get workspaces by owner ID", description = "Returns a list of workspaces for a specific owner")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace list")
    @GetMapping("/owner/{ownerId}")
    public ResponseEntity<ApiResponse<List<Workspace>>> getWorkspacesByOwner(
        @PathVariable @Parameter(description = "Owner ID", required = true) String ownerId) {

        log.info("根据所有者 ID 查询工作空间列表", new LogTag("owner_id", ownerId));

        List<Workspace> workspaces = workspaceService.findByOwnerId(ownerId);

        return ResponseEntity.ok(ApiResponse.success(workspaces));
    }

    /**
     * Returns the bare WorkspaceResourcesResponse with no ApiResponse wrapper. Links are sorted
     * into specs, toolsets and contexts, and each field gets a fallback value where the link
     * leaves it blank.
     */
    @Operation(summary = "Get workspace resource manifest", description = "Returns all specs, toolsets, and context spaces under one workspace")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved workspace resource manifest")
    @GetMapping("/{workspaceId}/resources-manifest")
    public ResponseEntity<WorkspaceResourcesResponse> getWorkspaceResourcesManifest(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId) {

        log.info("查询工作空间资源清单", new LogTag("workspace_id", workspaceId));

        Optional<Workspace> workspaceOpt = workspaceService.findById(workspaceId);
        // A missing workspace still yields HTTP 200. The body carries the version string
        // "mock-1.0.0", timestamps from the current instant and an empty workspaces list, so
        // clients detect absence through the empty list or that version string.
        if (workspaceOpt.isEmpty()) {
            WorkspaceResourcesResponse notFound = new WorkspaceResourcesResponse();
            notFound.setVersion("mock-1.0.0");
            notFound.setDateCreated(Instant.now().toString());
            notFound.setDateUpdated(Instant.now().toString());
            notFound.setCreatedBy("ASDM Platform");
            notFound.setUpdatedBy("ASDM Platform");
            notFound.setWorkspaces(List.of());
            return ResponseEntity.ok(notFound);
        }

        Workspace workspace = workspaceOpt.get();
        List<WorkspaceResourceLinkEntity> links = workspaceService.findResourceLinks(workspaceId);

        List<WorkspaceResourcesResponse.ResourceItem> toolsets = new ArrayList<>();
        List<WorkspaceResourcesResponse.ResourceItem> specs = new ArrayList<>();
        List<WorkspaceResourcesResponse.ResourceItem> contexts = new ArrayList<>();

        // Each link goes into at most one bucket by kind. A link whose kind is null, or any kind
        // other than the three tested here, fails every == comparison and is dropped from the
        // manifest.
        for (WorkspaceResourceLinkEntity link : links) {
            if (link.getResourceKind() == WorkspaceResourceKind.CONTEXT) {
                // For contexts the id prefers resourceId and falls back to libraryContextId, the
                // reverse of listLinkedContexts. Example: resourceId null, libraryContextId 7 and
                // a blank name give id "7" and name "Context 7". With both ids null, the id is
                // null and the name is "Context". The fifth field is always null for every kind.
                contexts.add(new WorkspaceResourcesResponse.ResourceItem(
                    firstNonBlank(link.getResourceId(), link.getLibraryContextId() != null ? String.valueOf(link.getLibraryContextId()) : null),
                    firstNonBlank(link.getResourceName(), link.getLibraryContextId() != null ? ("Context " + link.getLibraryContextId()) : "Context"),
                    link.getResourceDescription(),
                    link.getResourceVersion(),
                    null,
                    link.getResourceEntryPoint()
                ));
            } else if (link.getResourceKind() == WorkspaceResourceKind.TOOLSET) {
                // Blank toolset fields get fixed defaults. A link with only a version set becomes
                // id "unknown-toolset", name "Unknown Toolset" and the generic package
                // description. Version and entry point are copied as they are, null included.
                toolsets.add(new WorkspaceResourcesResponse.ResourceItem(
                    firstNonBlank(link.getResourceId(), "unknown-toolset"),
                    firstNonBlank(link.getResourceName(), "Unknown Toolset"),
                    firstNonBlank(link.getResourceDescription(), "Workspace linked toolset package"),
                    link.getResourceVersion(),
                    null,
                    link.getResourceEntryPoint()
                ));
            } else if (link.getResourceKind() == WorkspaceResourceKind.SPEC) {
                // Same fallback scheme as toolsets, with spec-specific defaults for id, name and
                // description.
                specs.add(new WorkspaceResourcesResponse.ResourceItem(
                    firstNonBlank(link.getResourceId(), "unknown-spec"),
                    firstNonBlank(link.getResourceName(), "Unknown Spec"),
                    firstNonBlank(link.getResourceDescription(), "Workspace linked spec package"),
                    link.getResourceVersion(),
                    null,
                    link.getResourceEntryPoint()
                ));
            }
        }

        WorkspaceResourcesResponse.WorkspaceResources workspaceResources = new WorkspaceResourcesResponse.WorkspaceResources();
        workspaceResources.setWorkspaceId(workspaceId);
        workspaceResources.setSpecs(specs);
        workspaceResources.setToolsets(toolsets);
        workspaceResources.setContexts(contexts);

        WorkspaceResourcesResponse response = new WorkspaceResourcesResponse();
        // "snapshot-1.0.0" marks a manifest built from a real workspace, as opposed to the
        // "mock-1.0.0" body returned when the workspace is missing.
        response.setVersion("snapshot-1.0.0");
        // Each audit field falls back separately. If getCreatedAtString is blank, the current
        // instant is used, so dateCreated can change between two calls for the same workspace.
        response.setDateCreated(firstNonBlank(workspace.getCreatedAtString(), Instant.now().toString()));
        response.setDateUpdated(firstNonBlank(workspace.getUpdatedAtString(), Instant.now().toString()));
        response.setCreatedBy(firstNonBlank(workspace.getCreatedBy(), "ASDM Platform"));
        response.setUpdatedBy(firstNonBlank(workspace.getUpdatedBy(), "ASDM Platform"));
        // In this path the workspaces list always holds exactly one entry, the workspace that was
        // asked for.
        response.setWorkspaces(List.of(workspaceResources));

        return ResponseEntity.ok(response);
    }

    /**
     * Chooses between two service builders. The default one works from the workspace's TOOLSET
     * links. catalog=full returns the full registry catalogue for the workspace instead.
     */
    @Operation(
            summary = "Get workspace toolsets and commands",
            description = "默认：workspace_resource_links 中 TOOLSET 的 resource_id + classpath toolsets-registry 补全。 "
                    + "查询参数 catalog=full 时：仅用于工作空间触发运行等场景，返回注册表全量条目，不读链接表。"
    )
    @GetMapping("/{workspaceId}/toolsets-commands")
    public ResponseEntity<ApiResponse<WorkspaceToolsetsCommandsResponse>> getWorkspaceToolsetsCommands(
            @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId,
            @RequestParam(required = false)
            @Parameter(description = "传 full 时返回注册表全量（触发运行）") String catalog) {

        log.info("查询工作空间工具集和命令 :{}", new Object[]{catalog}, new LogTag("workspace_id", workspaceId));

        // The match trims the value and ignores case, so " FULL " selects the full catalogue.
        // null, an empty string or any other word selects the link-based response.
        boolean fullCatalog = catalog != null && "full".equalsIgnoreCase(catalog.trim());
        Optional<WorkspaceToolsetsCommandsResponse> body = fullCatalog
                ? workspaceToolsetsCommandsService.buildToolsetsCatalogFromRegistry(workspaceId)
                : workspaceToolsetsCommandsService.buildWorkspaceToolsetsCommandsResponse(workspaceId);
        // An empty Optional from either builder becomes HTTP 200 with code 400 and a fixed
        // message. The controller does not tell apart which check failed.
        return body.map(data -> ResponseEntity.ok(ApiResponse.success(data)))
                .orElseGet(() -> ResponseEntity.ok(ApiResponse.error(400, "Invalid or missing workspaceId")));
    }

    /**
     * Paging is done in the service. The default page size here is 20, not the 10 used by the
     * other list endpoints.
     */
    @Operation(summary = "Get project workspace summaries (paginated)",
               description = "Returns paginated workspace summaries for a project, including run history count")
    @GetMapping("/project/{projectId}/summaries")
    public ResponseEntity<ApiResponse<Page<WorkspaceSummaryDTO>>> getProjectWorkspaceSummaries(
            @PathVariable @Parameter(description = "Project ID", required = true) String projectId,
            @RequestParam(defaultValue = "0") @Parameter(description = "Page number (0-based)") int page,
            @RequestParam(defaultValue = "20") @Parameter(description = "Page size") int size) {
        log.info("查询项目工作空间摘要, page: {}, size: {}", new Object[]{page, size}, new LogTag("project_id", projectId));
        Page<WorkspaceSummaryDTO> result = workspaceService.findWorkspaceSummariesByProjectId(projectId, page, size);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * Returns raw zip bytes on success and an ApiResponse on failure, hence ResponseEntity<?>. How
     * resourceId is read depends on sourceType, which is passed on as given, null included.
     */
    @Operation(summary = "Download workspace artifact as zip",
               description = "Packs all files from all artifacts of a run history into a zip and returns it as a binary download. " +
                             "Automatically handles both WORKSPACE (sourceType=1) and AGENTORBIT (sourceType=2) sources, " +
                             "organizing them into 'workspace/' and 'agentorbit/' subdirectories in the zip.")
    @ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Zip file returned"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "No active artifact found")
    })
    @GetMapping("/run-histories/{resourceId}/artifact-download")
    public ResponseEntity<?> downloadRunHistoryArtifact(
            @PathVariable @Parameter(description = "workspace_run_history.id (or workspaceId when sourceType=2)", required = true)
            Long resourceId,
            @RequestParam(required = false)
            @Parameter(description = "Artifact source type. Omit or 1 for workspace source, 2 for agentorbit (treats runHistoryId as workspaceId)")
            Integer sourceType) {
        log.info("下载运行产物压缩包:sourceType={}", new Object[]{sourceType}, new LogTag("resource_id", resourceId));
        try {
            // The whole archive is built in memory as one byte array before any of it is sent, so
            // response size is bounded only by available heap.
            byte[] zipBytes = runHistoryService.downloadArtifactZipByRunHistoryId(resourceId, sourceType);
            // The download filename comes from the numeric id. resourceId 42 gives
            // artifact-42.zip, whichever sourceType was used.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition",
                            "attachment; filename=\"artifact-" + resourceId + ".zip\"")
                    .body(zipBytes);
        } catch (IllegalArgumentException e) {
            // Unlike most endpoints here, this one sets the real HTTP status: an
            // IllegalArgumentException from the service becomes 404 carrying its message. Runtime
            // exceptions of other types are not caught and go to Spring's default handling.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiResponse.error(404, e.getMessage()));
        } catch (IOException e) {
            log.warn("构建产物压缩包失败", e);
            // An IOException while packing becomes HTTP 500, and its message is added to the error
            // text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error(500, "Failed to build artifact zip: " + e.getMessage()));
        }
    }

    /**
     * The path variable is read as a String and converted to a long here. The status filter is
     * passed on as given, null included.
     */
    @Operation(summary = "Get workspace artifacts",
               description = "Returns all artifacts for a workspace. Default filters to status=Active.")
    @GetMapping("/{workspaceId}/artifacts")
    public ResponseEntity<ApiResponse<List<WorkspaceArtifactDTO>>> getWorkspaceArtifacts(
            @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId,
            @RequestParam(required = false)
            @Parameter(description = "Artifact status filter, default Active") String status) {
        log.info("查询工作空间产物列表: workspaceId={} status={}", new Object[]{workspaceId, status},
                new LogTag("workspace_id", workspaceId));
        try {
            // Non-numeric ids such as "abc" end in the catch below with HTTP 200 and code 400.
            // Only NumberFormatException is handled here, so other service exceptions propagate.
            Long wid = Long.parseLong(workspaceId);
            List<WorkspaceArtifactDTO> artifacts = runHistoryService.listArtifactsByWorkspaceId(wid, status);
            return ResponseEntity.ok(ApiResponse.success(artifacts));
        } catch (NumberFormatException e) {
            return ResponseEntity.ok(ApiResponse.error(400, "Invalid workspace ID format: " + workspaceId));
        }
    }

    /**
     * Paged run history for one workspace. workspaceId stays a String here, unlike the artifact
     * listing, which converts it to a long.
     */
    @Operation(summary = "Get run history by workspace ID",
               description = "Returns run history for a specific workspace (paginated). " +
                             "When workspace type is NORMAL (common), each item may include artifactUrl = " +
                             "${app.asdm.artifacts.storage-path}/&lt;workspace_artifacts.relative_path&gt; for Active artifacts.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved run history")
    @GetMapping("/{workspaceId}/run-history")
    public ResponseEntity<ApiResponse<?>> getRunHistoryByWorkspaceId(
        @PathVariable @Parameter(description = "Workspace ID", required = true)
        String workspaceId,

        @RequestParam(defaultValue = "0")
        @Parameter(description = "Page number (0-based)") int page,

        @RequestParam(defaultValue = "10")
        @Parameter(description = "Page size") int size,

        @RequestParam(required = false)
        @Parameter(description = "Keyword to search in promptText") String keyword,

        @RequestParam(required = false)
        @Parameter(description = "Filter by workflowConclusion (success, failure, cancelled, skipped)") String status,

        @RequestParam(required = false)
        @Parameter(description = "Filter by workflowStatus") String workflowStatus) {

        log.info("查询工作空间运行历史 workspaceId: {}, page: {}, size: {}, keyword: {}, status: {}, workflowStatus: {}",
            new Object[]{workspaceId, page, size, keyword, status, workflowStatus},
            new LogTag("workspace_id", workspaceId));

        // status filters on workflow conclusion and workflowStatus filters on workflow status. The
        // two are separate columns and may be combined with keyword.
        Page<WorkspaceRunHistory> historyPage =
            runHistoryService.findByWorkspaceIdWithArtifactUrls(workspaceId, keyword, status,
                    workflowStatus, page, size);

        return ResponseEntity.ok(ApiResponse.success(historyPage));
    }

    /**
     * Builds a new WorkspaceRunHistory from a loosely typed JSON map and saves it through the
     * service. The required fields are copied straight across. The optional ones are set only when
     * present and non-null.
     */
    @Operation(summary = "Create run history record", description = "Creates a new run history record")
    @ApiResponses({
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully created run history"),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid request")
    })
    @PostMapping("/run-history")
    public ResponseEntity<ApiResponse<WorkspaceRunHistory>> createRunHistory(
        @RequestBody @Parameter(description = "Run history data") Map<String, Object> request) {

        log.info("创建运行历史记录", new LogTag("workspace_id", request.get("workspaceId")));

        // 创建实体
        WorkspaceRunHistory history = new WorkspaceRunHistory();
        // These keys must hold JSON strings, and verbose a JSON boolean, or be absent, which gives
        // null. Any other JSON type fails the cast, because the casts are not guarded.
        history.setWorkspaceId((String) request.get("workspaceId"));
        history.setPromptText((String) request.get("promptText"));
        history.setRepoUrl((String) request.get("repoUrl"));
        history.setBranch((String) request.get("branch"));
        history.setTriggeredAt((String) request.get("triggeredAt"));
        history.setTriggeredBy((String) request.get("triggeredBy"));
        history.setStatus((String) request.get("status"));
        history.setVerbose((Boolean) request.get("verbose"));
        history.setOutputFormat((String) request.get("outputFormat"));

        // 可选字段
        if (request.get("serverId") != null) {
            // Numeric fields accept any JSON number and are narrowed with longValue, so 7.9 is
            // stored as 7.
            history.setServerId(((Number) request.get("serverId")).longValue());
        }
        if (request.get("runId") != null) {
            history.setRunId(((Number) request.get("runId")).longValue());
        }
        if (request.get("workflowUrl") != null) {
            history.setWorkflowUrl((String) request.get("workflowUrl"));
        }
        if (request.get("errorMessage") != null) {
            history.setErrorMessage((String) request.get("errorMessage"));
        }
        if (request.get("completedAt") != null) {
            history.setCompletedAt((String) request.get("completedAt"));
        }
        // duration is narrowed with intValue, so 12.9 becomes 12, and a value above
        // Integer.MAX_VALUE wraps around as Java narrowing does.
        if (request.get("duration") != null) {
            history.setDuration(((Number) request.get("duration")).intValue());
        }

        // Whatever the service returns, such as an assigned id, is echoed back. The method adds no
        // validation of its own beyond the casts above.
        WorkspaceRunHistory created = runHistoryService.create(history);
        return ResponseEntity.ok(ApiResponse.success(created));
    }

    /**
     * Sends a sparse update. Only keys that are present and non-null are copied onto an empty
     * WorkspaceRunHistory, which the service applies to record id.
     */
    @Operation(summary = "Update run history record", description = "Updates an existing run history record")
    @ApiResponses({
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully updated run history"),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Run history not found")
    })
    @PutMapping("/run-history/{id}")
    public ResponseEntity<ApiResponse<WorkspaceRunHistory>> updateRunHistory(
        @PathVariable @Parameter(description = "Run history ID", required = true) String id,
        @RequestBody @Parameter(description = "Update data") Map<String, Object> request) {

        log.info("更新运行历史记录", new LogTag("id", id));

        // Fields not set stay at their defaults on this object. A JSON null looks the same as an
        // absent key, so this endpoint cannot clear a stored field back to null.
        WorkspaceRunHistory updates = new WorkspaceRunHistory();

        // 提取更新字段
        if (request.get("status") != null) {
            updates.setStatus((String) request.get("status"));
        }
        if (request.get("runId") != null) {
            // runId and serverId are narrowed with longValue and duration with intValue, the same
            // conversions used by createRunHistory.
            updates.setRunId(((Number) request.get("runId")).longValue());
        }
        if (request.get("workflowUrl") != null) {
            updates.setWorkflowUrl((String) request.get("workflowUrl"));
        }
        if (request.get("workflowStatus") != null) {
            updates.setWorkflowStatus((String) request.get("workflowStatus"));
        }
        if (request.get("workflowConclusion") != null) {
            updates.setWorkflowConclusion((String) request.get("workflowConclusion"));
        }
        if (request.get("errorMessage") != null) {
            updates.setErrorMessage((String) request.get("errorMessage"));
        }
        if (request.get("completedAt") != null) {
            updates.setCompletedAt((String) request.get("completedAt"));
        }
        if (request.get("duration") != null) {
            updates.setDuration(((Number) request.get("duration")).intValue());
        }
        if (request.get("prUrl") != null) {
            updates.setPrUrl((String) request.get("prUrl"));
        }
        if (request.get("serverId") != null) {
            updates.setServerId(((Number) request.get("serverId")).longValue());
        }

        // Only IllegalArgumentException, which the service uses for an unknown id, is turned into
        // a 404 body. The cast and narrowing steps above run before this try block.
        try {
            WorkspaceRunHistory updated = runHistoryService.update(id, updates);
            return ResponseEntity.ok(ApiResponse.success(updated));
        } catch (IllegalArgumentException e) {
            log.warn("运行历史记录未找到", e, new LogTag("id", id));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(), "Run history not found"));
        }
    }

    /**
     * Builds a Workspace from a loosely typed map. Key aliases are resolved (camelCase or
     * snake_case for the repository id, old or new names for the toolset and spec lists), and the
     * entity is passed to WorkspaceService.create.
     */
    @Operation(summary = "Create a workspace", description = "Creates a new workspace")
    @ApiResponses({
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully created workspace"),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid request")
    })
    @PostMapping
    public ResponseEntity<ApiResponse<Workspace>> createWorkspace(
        @RequestBody Map<String, Object> request) {

        log.info("创建工作空间");

        Workspace workspace = new Workspace();
        workspace.setGuid((String) request.get("guid"));
        workspace.setName((String) request.get("name"));
        workspace.setDescription((String) request.get("description"));
        workspace.setCollectionId((String) request.get("collectionId"));
        workspace.setProjectId((String) request.get("projectId"));
        workspace.setOwnerId((String) request.get("ownerId"));
        String typeStr = (String) request.get("type");
        // type ignores case and surrounding spaces, so " normal " maps to NORMAL. A name that is
        // not a WorkspaceType constant makes valueOf throw IllegalArgumentException, and this call
        // sits before the try block.
        if (typeStr != null && !typeStr.isBlank()) {
            workspace.setType(WorkspaceType.valueOf(typeStr.trim().toUpperCase()));
        }
        // The camelCase key is tried first. The snake_case key is used when the first is absent or
        // fails to parse. Example: {"projectRepositoryId":"x","project_repository_id":5} stores 5.
        Long projectRepositoryId = parseLongObject(request.get("projectRepositoryId"));
        if (projectRepositoryId == null) {
            projectRepositoryId = parseLongObject(request.get("project_repository_id"));
        }
        workspace.setProjectRepositoryId(projectRepositoryId);

        // contextIds is set only when the request holds a list, so an absent or non-list value
        // leaves the entity's own default untouched.
        List<String> contextIds = mapToStringList(request.get("contextIds"));
        if (contextIds != null) {
            workspace.setContextIds(contextIds);
        }
        // toolsetGitUrls takes priority. toolsetIds is read as an alias only when the primary key
        // is absent, null or not a list.
        List<String> toolsetGitUrls = mapToStringList(request.get("toolsetGitUrls"));
        if (toolsetGitUrls == null) {
            toolsetGitUrls = mapToStringList(request.get("toolsetIds"));
        }
        if (toolsetGitUrls != null) {
            workspace.setToolsetGitUrls(toolsetGitUrls);
        }
        // Same alias rule as for toolsets: specGitUrls first, then specIds.
        List<String> specGitUrls = mapToStringList(request.get("specGitUrls"));
        if (specGitUrls == null) {
            specGitUrls = mapToStringList(request.get("specIds"));
        }
        if (specGitUrls != null) {
            workspace.setSpecGitUrls(specGitUrls);
        }

        workspace.setStatus((String) request.get("status"));

        // Audit fields from request
        String createdBy = (String) request.get("createdBy");
        if (createdBy != null && !createdBy.isEmpty()) {
            workspace.setCreatedBy(createdBy);
        }
        String updatedBy = (String) request.get("updatedBy");
        if (updatedBy != null && !updatedBy.isEmpty()) {
            workspace.setUpdatedBy(updatedBy);
        }

        // Timestamp fields passed as strings
        String createdAt = (String) request.get("createdAt");
        if (createdAt != null && !createdAt.isEmpty()) {
            workspace.setCreatedAt(createdAt);
        }

        String updatedAt = (String) request.get("updatedAt");
        if (updatedAt != null && !updatedAt.isEmpty()) {
            workspace.setUpdatedAt(updatedAt);
        }

        // Any exception from the service, checked or unchecked, becomes HTTP 200 with code 400,
        // using the exception message or a fixed fallback when it is null.
        try {
            Workspace created = workspaceService.create(workspace);
            return ResponseEntity.ok(ApiResponse.success(created));
        } catch (Exception e) {
            log.warn("创建工作空间失败", e);
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Failed to create workspace" : e.getMessage()));
        }
    }

    /**
     * Builds an updates object and passes it to WorkspaceService.update, together with a separate
     * flag for the repository id. Merging into the stored workspace is done by the service.
     */
    @Operation(summary = "Update a workspace", description = "Updates fields of an existing workspace")
    @ApiResponses({
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully updated workspace"),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Workspace not found")
    })
    @PutMapping("/{id}")
    public ResponseEntity<ApiResponse<Workspace>> updateWorkspace(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String id,
        @RequestBody Map<String, Object> request) {

        log.info("更新工作空间", new LogTag("id", id));

        Workspace updates = new Workspace();

        // These scalars are set without a null check, so an absent key and a JSON null both reach
        // the service as null. Whether null means "keep" or "clear" is decided there.
        updates.setName((String) request.get("name"));
        updates.setDescription((String) request.get("description"));
        updates.setCollectionId((String) request.get("collectionId"));
        updates.setProjectId((String) request.get("projectId"));
        updates.setOwnerId((String) request.get("ownerId"));
        String typeStr = (String) request.get("type");
        if (typeStr != null && !typeStr.isBlank()) {
            updates.setType(WorkspaceType.valueOf(typeStr.trim().toUpperCase()));
        }
        // containsKey tells "absent" apart from "present". A missing key leaves contextIds unset
        // on the updates object. A present key whose value is null or not a list sends an empty
        // list. Example: {"contextIds":null} gives [].
        if (request.containsKey("contextIds")) {
            List<String> ctx = mapToStringList(request.get("contextIds"));
            updates.setContextIds(ctx != null ? ctx : new ArrayList<>());
        }
        // When both keys are present, toolsetGitUrls wins and toolsetIds is ignored, even if the
        // winning value is not a list and becomes an empty list.
        if (request.containsKey("toolsetGitUrls")) {
            List<String> t = mapToStringList(request.get("toolsetGitUrls"));
            updates.setToolsetGitUrls(t != null ? t : new ArrayList<>());
        } else if (request.containsKey("toolsetIds")) {
            List<String> t = mapToStringList(request.get("toolsetIds"));
            updates.setToolsetGitUrls(t != null ? t : new ArrayList<>());
        }
        // Same precedence for specs: specGitUrls over specIds, with an empty list for a value that
        // is present but not a list.
        if (request.containsKey("specGitUrls")) {
            List<String> s = mapToStringList(request.get("specGitUrls"));
            updates.setSpecGitUrls(s != null ? s : new ArrayList<>());
        } else if (request.containsKey("specIds")) {
            List<String> s = mapToStringList(request.get("specIds"));
            updates.setSpecGitUrls(s != null ? s : new ArrayList<>());
        }
        updates.setStatus((String) request.get("status"));
        updates.setUpdatedBy((String) request.get("updatedBy"));

        // A null repository id alone cannot tell "clear it" from "not sent", so presence is passed
        // as its own flag. Example: {"projectRepositoryId":null} gives touch true with value null;
        // a missing key gives touch false.
        boolean touchProjectRepository = request.containsKey("projectRepositoryId")
                || request.containsKey("project_repository_id");
        Long projectRepositoryId = null;
        if (touchProjectRepository) {
            // When both keys are present, the camelCase one is used with no fallback, unlike in
            // create. {"projectRepositoryId":"abc","project_repository_id":3} therefore gives
            // touch true with value null.
            Object raw = request.containsKey("projectRepositoryId")
                    ? request.get("projectRepositoryId")
                    : request.get("project_repository_id");
            projectRepositoryId = parseLongObject(raw);
        }

        try {
            Workspace updated = workspaceService.update(id, updates, touchProjectRepository, projectRepositoryId);
            return ResponseEntity.ok(ApiResponse.success(updated));
        } catch (IllegalArgumentException e) {
            log.warn("更新时工作空间未找到", e, new LogTag("id", id));
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(),
                e.getMessage() == null ? "Workspace not found" : e.getMessage()));
        } catch (Exception e) {
            log.warn("更新工作空间失败", e);
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Failed to update workspace" : e.getMessage()));
        }
    }

    /**
     * Deletion and any related cleanup are done entirely by WorkspaceService.deleteById.
     * IllegalArgumentException maps to a 404 body and every other exception to a 400 body, both
     * with HTTP 200.
     */
    @Operation(summary = "Delete a workspace", description = "Deletes a workspace and keeps run history deletion responsibility to backend (if needed)")
    @ApiResponses({
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully deleted workspace"),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Workspace not found")
    })
    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteWorkspace(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String id) {

        log.info("删除工作空间", new LogTag("id", id));

        try {
            workspaceService.deleteById(id);
            return ResponseEntity.ok(ApiResponse.success(null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(),
                e.getMessage() == null ? "Workspace not found" : e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Failed to delete workspace" : e.getMessage()));
        }
    }

    /**
     * Lists every resource link of a workspace, of all kinds, with no filtering. The enum kind is
     * turned into its name, or null when the kind is unset.
     */
    @Operation(summary = "Get workspace resource links", description = "Returns all links from workspace_resource_links for a workspace")
    @GetMapping("/{workspaceId}/resource-links")
    public ResponseEntity<ApiResponse<List<WorkspaceResourceLinkResponse>>> getWorkspaceResourceLinks(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId) {

        log.info("查询工作空间资源链接", new LogTag("workspace_id", workspaceId));

        try {
            List<WorkspaceResourceLinkResponse> data = workspaceService.findResourceLinks(workspaceId).stream()
                .map(e -> new WorkspaceResourceLinkResponse(
                    e.getId(),
                    e.getResourceKind() != null ? e.getResourceKind().name() : null,
                    e.getLibraryContextId(),
                    e.getResourceId(),
                    e.getResourceGuid(),
                    e.getResourceName(),
                    e.getResourceDescription(),
                    e.getResourceVersion(),
                    e.getResourceEntryPoint(),
                    e.getResourceDateCreated(),
                    e.getResourceDateUpdated(),
                    e.getResourceCreatedBy(),
                    e.getResourceUpdatedBy()
                ))
                .collect(Collectors.toList());
            return ResponseEntity.ok(ApiResponse.success(data));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(),
                e.getMessage() == null ? "Workspace not found" : e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Failed to query resource links" : e.getMessage()));
        }
    }

    /**
     * Parses the kind, asks the service to insert the link row, and echoes the stored entity back
     * in the same shape as the listing endpoint.
     */
    @Operation(summary = "Add workspace resource link", description = "Creates one row in workspace_resource_links")
    @PostMapping("/{workspaceId}/resource-links")
    public ResponseEntity<ApiResponse<WorkspaceResourceLinkResponse>> addWorkspaceResourceLink(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId,
        @RequestBody AddWorkspaceResourceLinkRequest request) {

        log.info("添加工作空间资源链接, kind={}", new Object[]{request.resourceKind()},
            new LogTag("workspace_id", workspaceId));

        try {
            // A null kind becomes "", which valueOf rejects with IllegalArgumentException.
            // "toolset " becomes TOOLSET. The parse runs inside the try, so a bad kind ends as a
            // 400 body.
            String kindRaw = request.resourceKind() == null ? "" : request.resourceKind().trim().toUpperCase();
            WorkspaceResourceKind kind = WorkspaceResourceKind.valueOf(kindRaw);

            // The request fields are passed on as they are, unvalidated. Whether libraryContextId
            // or resourceId is required for a given kind is decided by the service.
            WorkspaceResourceLinkEntity created = workspaceService.addResourceLink(
                workspaceId,
                kind,
                request.libraryContextId(),
                request.resourceId(),
                request.resourceName(),
                request.resourceDescription(),
                request.resourceVersion(),
                request.resourceEntryPoint(),
                request.resourceDateCreated(),
                request.resourceDateUpdated()
            );

            // Built from the entity the service returned, not from the request, so values the
            // service fills in or changes, such as id and guid, reach the client.
            WorkspaceResourceLinkResponse data = new WorkspaceResourceLinkResponse(
                created.getId(),
                created.getResourceKind() != null ? created.getResourceKind().name() : null,
                created.getLibraryContextId(),
                created.getResourceId(),
                created.getResourceGuid(),
                created.getResourceName(),
                created.getResourceDescription(),
                created.getResourceVersion(),
                created.getResourceEntryPoint(),
                created.getResourceDateCreated(),
                created.getResourceDateUpdated(),
                created.getResourceCreatedBy(),
                created.getResourceUpdatedBy()
            );
            return ResponseEntity.ok(ApiResponse.success(data));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Invalid resource link request" : e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Failed to add resource link" : e.getMessage()));
        }
    }

    /**
     * Both the workspace id and the link id are passed to the service. An IllegalArgumentException
     * maps to a 404 body and any other exception to a 400 body.
     */
    @Operation(summary = "Delete workspace resource link", description = "Deletes one row in workspace_resource_links")
    @DeleteMapping("/{workspaceId}/resource-links/{linkId}")
    public ResponseEntity<ApiResponse<Void>> deleteWorkspaceResourceLink(
        @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId,
        @PathVariable @Parameter(description = "Link ID", required = true) Long linkId) {

        log.info("删除工作空间资源链接", new LogTag("workspace_id", workspaceId), new LogTag("link_id", linkId));

        try {
            workspaceService.deleteResourceLink(workspaceId, linkId);
            return ResponseEntity.ok(ApiResponse.success(null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.NOT_FOUND.value(),
                e.getMessage() == null ? "Workspace resource link not found" : e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(HttpStatus.BAD_REQUEST.value(),
                e.getMessage() == null ? "Failed to delete resource link" : e.getMessage()));
        }
    }

    /**
     * Returns the first argument that is neither null nor whitespace-only, without trimming it, or
     * null when none qualifies. firstNonBlank(" ", null, "x") gives "x", and firstNonBlank(" a ")
     * gives " a ".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Accepts a multipart upload for a workspace and hands the file and the optional path suffix
     * to the run-history service, which stores them. workspaceId is bound as a Long, so a
     * non-numeric path segment fails during Spring's binding, before this method runs.
     */
    @Operation(summary = "Receive artifact package upload",
               description = "Accepts an artifact archive package (zip/tgz/tar) uploaded by AgentOrbit " +
                             "for a workspace run. Saves the file to filesystem and creates a DB record " +
                             "with sourceType=2(AGENTORBIT). Reuses same storage logic as Jenkins pipeline artifact download.")
    @ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Artifact received successfully"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid request or empty file"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Workspace not found")
    })
    @PostMapping(value = "/{workspaceId}/artifacts-receive",
                 consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<ApiResponse<WorkspaceArtifactDTO>> receiveArtifact(
            @PathVariable @Parameter(description = "Workspace ID", required = true)
            Long workspaceId,
            @RequestPart("file")
            MultipartFile file,
            @RequestParam(required = false)
            @Parameter(description = "Optional relative storage path suffix") String path) {
        // Filename and size are logged before the service sees the file, so empty or rejected
        // uploads are logged too.
        log.info("接收产物上传, filename={}, size={}", new Object[]{file.getOriginalFilename(), file.getSize()},
                new LogTag("workspace_id", workspaceId));
        try {
            // path may be null. How it is applied as a storage suffix is up to
            // receiveArtifactUpload.
            WorkspaceArtifactDTO result = runHistoryService.receiveArtifactUpload(workspaceId, file, path);
            return ResponseEntity.ok(ApiResponse.success(result));
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException from the service is returned as a real HTTP 404
            // carrying its message, whatever the cause.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiResponse.error(404, e.getMessage()));
        } catch (IOException e) {
            log.error("接收产物上传失败", e);
            // An IOException during storage is logged at error level and returned as HTTP 500.
            // Other runtime exceptions are not caught here.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error(500, "Failed to receive artifact: " + e.getMessage()));
        }
    }
}
