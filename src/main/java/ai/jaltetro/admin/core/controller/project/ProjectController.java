/*
 * Serves REST endpoints under /api/project for projects and their repository settings, and wraps
 * every result in ApiResponse, with the HTTP status taken from an ErrorCode. Most handlers that
 * change data follow the same order: read the caller id from RequestContext (401 if absent), load
 * the project (404 if absent), check access to the project's collection (403), and only then call
 * ProjectService or ProjectSettingService. Calls to those services that sit in a try block turn an
 * ApiBusinessException into its own status and message, and any other exception into a logged 500.
 * The project list, single-project, UID, stats and repository-lookup reads read no caller id,
 * while the repository-settings reads do.
 */
package ai.jaltetro.admin.core.controller.project;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.CreateProjectRequest;
import ai.jaltetro.admin.core.dto.project.ProjectRepoAvailabilityResponse;
import ai.jaltetro.admin.core.dto.project.ProjectSettingResponse;
import ai.jaltetro.admin.core.dto.project.ProjectStats;
import ai.jaltetro.admin.core.dto.project.UpdateProjectRequest;
import ai.jaltetro.admin.core.dto.project.UpdateProjectSettingRequest;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.service.project.ProjectSettingService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目管理控制器
 */
@RestController
@RequestMapping("/api/project")
@Tag(name = "Project", description = "Project related APIs")
public class ProjectController {

    /**
     * Shared static logger; its calls take LogTag key/value pairs such as project_id or
     * collection_id next to the message, so a log entry can be filtered by entity.
     */
    private static final LoggerUtil log = LoggerUtil.of(ProjectController.class);

    private final ProjectService projectService;
    private final UserPermissionMappingService permissionMappingService;
    private final ProjectSettingService projectSettingService;

    /**
     * Spring injects all three services through this constructor; the fields are final, so they
     * are set once and shared by every request this controller handles.
     */
    public ProjectController(
            ProjectService projectService,
            UserPermissionMappingService permissionMappingService,
            ProjectSettingService projectSettingService
    ) {
        this.projectService = projectService;
        this.permissionMappingService = permissionMappingService;
        this.projectSettingService = projectSettingService;
    }

    @Operation(summary = "Create a new project", description = "Create a new project under a collection. User must have access to the collection.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully created project")
    @PostMapping("/projects")
    public ResponseEntity<ApiResponse<Project>> createProject(@RequestBody @Valid CreateProjectRequest request) {
        // A null id means RequestContext holds no authenticated caller; returning 401 here keeps
        // the permission service from being asked about a null user.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // 创建项目需要组织管理权限
        if (!permissionMappingService.hasAdminAccessToCollection(userId, request.getCollectionId())) {
            // The collection id comes from the request body because the project does not exist
            // yet; update, delete and the settings handlers instead read it from the stored
            // project.
            log.warn("用户尝试在无管理权限的组织下创建项目",
                    new LogTag("user_id", userId),
                    new LogTag("collection_id", request.getCollectionId()));
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "Admin access required to create projects."));
        }

        // ApiBusinessException is caught first so that its own error code and message reach the
        // client; every other exception falls through to the generic 500 below and is logged with
        // its stack trace.
        try {
            Project created = projectService.create(request, userId);
            return ResponseEntity.ok(ApiResponse.success(created));
        } catch (ApiBusinessException ex) {
            // The ErrorCode supplies both the HTTP status through getCode() and the error body, so
            // a business failure such as a duplicate or invalid input keeps the status the service
            // chose rather than becoming 500.
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            log.error("创建项目失败", ex);
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "Failed to create project"));
        }
    }

    @Operation(summary = "Get all projects", description = "Returns a list of projects. Use ?status=active to filter active only.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved project list")
    @GetMapping("/projects")
    public ResponseEntity<ApiResponse<List<Project>>> getAllProjects(
            @RequestParam(required = false) @Parameter(description = "Filter by status, e.g. 'active'") String status
    ) {
        // The status is passed in an Object array to fill the {} placeholder; it is null when the
        // query parameter is omitted.
        log.info("查询所有项目列表 - status={}", new Object[]{status});

        List<Project> projects;
        // Calling equalsIgnoreCase on the literal avoids a NullPointerException when status is
        // absent. For example, status=ACTIVE or Active selects findActive, while null, an empty
        // string or any other value such as removed falls through to the unfiltered list instead
        // of producing an error.
        if ("active".equalsIgnoreCase(status)) {
            projects = projectService.findActive();
        } else {
            projects = projectService.findAll();
        }

        return ResponseEntity.ok(ApiResponse.success(projects));
    }

    @Operation(summary = "Get projects by collection ID", description = "Returns a list of projects for a specific collection. Use ?status=active to filter active only.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved project list")
    @GetMapping("/projects/collection/{collectionId}")
    public ResponseEntity<ApiResponse<List<Project>>> getProjectsByCollection(
            @PathVariable @Parameter(description = "Collection ID", required = true) String collectionId,
            @RequestParam(required = false) @Parameter(description = "Filter by status, e.g. 'active'") String status
    ) {
        log.info("根据组织ID查询项目列表 - status={}", new Object[]{status}, new LogTag("collection_id", collectionId));

        List<Project> projects;
        // Same rule as the unscoped list: only a case-insensitive "active" narrows to active
        // projects, and any other value, null included, returns every project in the collection.
        if ("active".equalsIgnoreCase(status)) {
            projects = projectService.findActiveByCollectionId(collectionId);
        } else {
            projects = projectService.findByCollectionId(collectionId);
        }

        return ResponseEntity.ok(ApiResponse.success(projects));
    }

    @Operation(summary = "Get project by ID", description = "Returns a single project by its ID")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved project")
    @GetMapping("/projects/{id}")
    public ResponseEntity<ApiResponse<Project>> getProjectById(
            @PathVariable @Parameter(description = "Project ID", required = true) String id
    ) {
        log.info("根据ID查询项目", new LogTag("project_id", id));

        // An empty Optional becomes a 404 with the PROJECT_NOT_FOUND code; a found project is
        // returned as the entity itself, not as a DTO.
        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
            log.warn("项目未找到", new LogTag("project_id", id));
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        return ResponseEntity.ok(ApiResponse.success(project.get()));
    }

    @Operation(summary = "Get project by project UID", description = "Returns a single project by its project UID (used for frontend routing)")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved project")
    @GetMapping("/projects/uid/{projectUid}")
    public ResponseEntity<ApiResponse<Project>> getProjectByUid(
            @PathVariable @Parameter(description = "Project UID (for frontend routing)", required = true) String projectUid
    ) {
        log.info("根据项目UID查询项目", new LogTag("project_uid", projectUid));

        // The UID is a separate key from the database id, used for routing, but a miss gives the
        // same PROJECT_NOT_FOUND response as a lookup by id.
        Optional<Project> project = projectService.findByProjectUid(projectUid);
        if (project.isEmpty()) {
            log.warn("项目未找到（按UID查询）", new LogTag("project_uid", projectUid));
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        return ResponseEntity.ok(ApiResponse.success(project.get()));
    }

    @Operation(summary = "Get project statistics", description = "Returns statistics for a project including user count and workspace count")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved project statistics")
    @GetMapping("/projects/{id}/stats")
    public ResponseEntity<ApiResponse<ProjectStats>> getProjectStats(
            @PathVariable @Parameter(description = "Project ID", required = true) String id
    ) {
        log.info("查询项目统计信息", new LogTag("project_id", id));

        // The project is loaded only to prove that it exists, so an unknown id gets a 404 before
        // getProjectStats is asked to compute counts for it; the loaded entity is not used
        // afterwards.
        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
                    log.warn("项目未找到", new LogTag("project_id", id));
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        // The statistics are computed from the id alone; this handler adds nothing to what the
        // service returns.
        ProjectStats stats = projectService.getProjectStats(id);
        return ResponseEntity.ok(ApiResponse.success(stats));
    }

    @Operation(summary = "Update a project", description = "Update project name, dates and status. User must have access to the project collection.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully updated project")
    @PutMapping("/projects/{id}")
    public ResponseEntity<ApiResponse<Project>> updateProject(
            @PathVariable @Parameter(description = "Project ID", required = true) String id,
            @RequestBody UpdateProjectRequest request
    ) {
        // Same caller check as creation; the id is later passed to the service along with the
        // update.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Unlike delete and the settings handlers, this handler loads the project through
        // findByIdIncludingRemoved, so the lookup behind its 404 and access check is a different
        // service call from theirs.
        Optional<Project> existing = projectService.findByIdIncludingRemoved(id);
        if (existing.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        // The collection is taken from the stored project, not from the request, so the permission
        // check runs against the collection the project currently belongs to, whatever the body
        // contains.
        String collectionId = existing.get().getCollectionId();
        // Update only needs hasAccessToCollection, a different check from the
        // hasAdminAccessToCollection call that project creation requires.
        if (!permissionMappingService.hasAccessToCollection(userId, collectionId)) {
            log.warn("用户尝试在无权限的组织下更新项目",
                    new LogTag("user_id", userId),
                    new LogTag("project_id", id),
                    new LogTag("collection_id", collectionId));
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "No access to this collection."));
        }

        try {
            // The project id, the request and the caller id all go to the service, which applies
            // the change and returns the updated entity shown to the client.
            Project updated = projectService.update(id, request, userId);
            return ResponseEntity.ok(ApiResponse.success(updated));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            log.error("更新项目失败", ex, new LogTag("project_id", id));
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "Failed to update project"));
        }
    }

    @Operation(summary = "Delete a project", description = "Soft delete a project by setting status=Removed. User must have access to the project collection.")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully deleted project")
    @DeleteMapping("/projects/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteProject(
            @PathVariable @Parameter(description = "Project ID", required = true) String id
    ) {
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Delete uses plain findById, so this lookup follows whatever rule that service call
        // applies, which may differ from the one used for update.
        Optional<Project> existing = projectService.findById(id);
        if (existing.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        String collectionId = existing.get().getCollectionId();
        if (!permissionMappingService.hasAccessToCollection(userId, collectionId)) {
            log.warn("用户尝试在无权限的组织下删除项目",
                    new LogTag("user_id", userId),
                    new LogTag("project_id", id),
                    new LogTag("collection_id", collectionId));
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "No access to this collection."));
        }

        try {
            // The service returns nothing, so success carries null data in an ApiResponse typed as
            // Void.
            projectService.delete(id, userId);
            return ResponseEntity.ok(ApiResponse.success(null));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            log.error("删除项目失败", ex, new LogTag("project_id", id));
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "Failed to delete project"));
        }
    }

    @Operation(summary = "获取项目仓库列表", description = "获取项目下 project_repo 类型仓库列表，token 脱敏返回")
    @GetMapping("/projects/{id}/settings")
    public ResponseEntity<ApiResponse<List<ProjectSettingResponse>>> getProjectSettings(
            @PathVariable @Parameter(description = "项目 ID", required = true) String id
    ) {
        // The repository-settings handlers all start with the same three guards: a caller, an
        // existing project and collection access. Even this read requires them, unlike the project
        // reads above.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        if (!permissionMappingService.hasAccessToCollection(userId, project.get().getCollectionId())) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "无权限访问该项目"));
        }

        // The service builds the response DTOs from the project id; the controller passes the list
        // through without filtering it.
        List<ProjectSettingResponse> list = projectSettingService.listProjectReposByProjectId(id);
        return ResponseEntity.ok(ApiResponse.success(list));
    }

    @Operation(summary = "创建项目仓库", description = "创建项目下 project_repo 类型仓库（单条创建）")
    @PostMapping("/projects/{id}/settings")
    public ResponseEntity<ApiResponse<ProjectSettingResponse>> createProjectRepository(
            @PathVariable @Parameter(description = "项目 ID", required = true) String id,
            @RequestBody @Valid UpdateProjectSettingRequest request
    ) {
        // Creation repeats the caller, existence and access guards; @Valid on the body means
        // constraint violations reject the request before this code runs.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        if (!permissionMappingService.hasAccessToCollection(userId, project.get().getCollectionId())) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "无权限修改该项目"));
        }

        try {
            // The same UpdateProjectSettingRequest type serves both create and update; the project
            // id from the path and the caller id go alongside it to the service.
            ProjectSettingResponse created = projectSettingService.createProjectRepo(id, request, userId);
            return ResponseEntity.ok(ApiResponse.success(created));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            log.error("创建项目仓库失败", ex, new LogTag("project_id", id));
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "创建项目仓库失败"));
        }
    }

    @Operation(summary = "检测项目仓库可用性", description = "按已保存的源类型、仓库路径与凭据执行 Git 远端探测（JGit ls-remote），不写库")
    @PostMapping("/projects/{id}/settings/{settingId}/check-availability")
    public ResponseEntity<ApiResponse<ProjectRepoAvailabilityResponse>> checkProjectRepositoryAvailability(
            @PathVariable @Parameter(description = "项目 ID", required = true) String id,
            @PathVariable @Parameter(description = "仓库配置 ID（project_repositories.id）", required = true) String settingId
    ) {
        // The availability probe writes nothing but is still restricted to callers with access to
        // the project's collection.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        if (!permissionMappingService.hasAccessToCollection(userId, project.get().getCollectionId())) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "无权限访问该项目"));
        }

        try {
            // Both ids go to the service so it can find the saved setting within this project; no
            // caller id is passed, since the probe only reads.
            ProjectRepoAvailabilityResponse result = projectSettingService.checkRepositoryAvailability(id, settingId);
            return ResponseEntity.ok(ApiResponse.success(result));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            // Both the project id and the setting id are tagged so a failed probe can be traced to
            // a specific repository configuration.
            log.error("检测项目仓库可用性失败", ex,
                    new LogTag("project_id", id), new LogTag("setting_id", settingId));
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "检测仓库可用性失败"));
        }
    }

    @Operation(summary = "修改项目仓库", description = "按 project_repositories.id 单条修改（不支持批量）")
    @PutMapping("/projects/{id}/settings/{settingId}")
    public ResponseEntity<ApiResponse<ProjectSettingResponse>> updateProjectRepositoryById(
            @PathVariable @Parameter(description = "项目 ID", required = true) String id,
            @PathVariable @Parameter(description = "仓库配置 ID（project_repositories.id）", required = true) String settingId,
            @RequestBody @Valid UpdateProjectSettingRequest request
    ) {
        // Editing a single setting uses the same guard sequence as creation, and the same 无权限修改该项目
        // message on a 403.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        if (!permissionMappingService.hasAccessToCollection(userId, project.get().getCollectionId())) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "无权限修改该项目"));
        }

        try {
            // Passing the project id together with the setting id lets the service relate the
            // setting to the project that was access-checked above.
            ProjectSettingResponse updated = projectSettingService.updateById(id, settingId, request, userId);
            return ResponseEntity.ok(ApiResponse.success(updated));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            // Unexpected failures are logged with both ids and reported as a generic 500; business
            // errors from the service keep their own code.
            log.error("修改项目仓库失败", ex, new LogTag("project_id", id), new LogTag("setting_id", settingId));
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "修改项目仓库失败"));
        }
    }

    @Operation(summary = "根据 Git Remote URL 查询项目仓库 ID",
            description = "通过 git remote URL 自动解析仓库源类型、baseUrl 和 repositoryName，查询 project_repositories 表的 ID")
    @GetMapping("/settings/lookup")
    public ResponseEntity<ApiResponse<Long>> lookupProjectRepositoryId(
            @RequestParam @Parameter(description = "Git Remote URL（如 https://github.com/owner/repo.git）", required = true)
            String gitRemoteUrl
    ) {
        // Unlike the other handlers, this lookup reads no caller id and performs no project or
        // collection check; the URL is concatenated into the message instead of being passed as a
        // placeholder argument.
        log.info("[API] Lookup project repository ID by git remote URL: {" + gitRemoteUrl + "}");
        // The service parses the remote URL and resolves the id; whatever it returns is wrapped in
        // success, so this handler never produces a not-found status itself.
        Long id = projectSettingService.findIdByGitRemoteUrl(gitRemoteUrl);
        return ResponseEntity.ok(ApiResponse.success(id));
    }

    @Operation(summary = "删除项目仓库", description = "按 project_repositories.id 软删除（置为 Removed）")
    @DeleteMapping("/projects/{id}/settings/{settingId}")
    public ResponseEntity<ApiResponse<Void>> removeProjectRepositoryById(
            @PathVariable @Parameter(description = "项目 ID", required = true) String id,
            @PathVariable @Parameter(description = "仓库配置 ID（project_repositories.id）", required = true) String settingId
    ) {
        // Removal is guarded like the other setting changes: caller, existing project and
        // collection access, in that order.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        Optional<Project> project = projectService.findById(id);
        if (project.isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }

        if (!permissionMappingService.hasAccessToCollection(userId, project.get().getCollectionId())) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "无权限修改该项目"));
        }

        try {
            // The service receives the project id, setting id and caller id; success carries null
            // data because the response type is Void.
            projectSettingService.removeById(id, settingId, userId);
            return ResponseEntity.ok(ApiResponse.success(null));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode())
                    .body(ApiResponse.error(ex.getErrorCode(), ex.getMessageToUse()));
        } catch (Exception ex) {
            // As in the other setting handlers, both ids are tagged on the error log before the
            // generic 500 is returned.
            log.error("删除项目仓库失败", ex, new LogTag("project_id", id), new LogTag("setting_id", settingId));
            return ResponseEntity.status(500)
                    .body(ApiResponse.error(ErrorCode.INTERNAL_ERROR, "删除项目仓库失败"));
        }
    }
}
