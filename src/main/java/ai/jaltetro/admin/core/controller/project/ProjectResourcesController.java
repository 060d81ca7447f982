/*
 * Serves a single read-only endpoint that returns a project's resource bundle, looked up by
 * project UID through ProjectResourcesService. Unlike the collection endpoints, a missing project
 * changes the HTTP status itself, set to PROJECT_NOT_FOUND's code, instead of answering 200.
 */
package ai.jaltetro.admin.core.controller.project;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.ProjectResourcesBundleDto;
import ai.jaltetro.admin.core.service.project.ProjectResourcesService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目资源只读 API：聚合与项目相关的轻量元数据（当前为 toolsets，数据固定来自 classpath JSON）。
 *
 * <p>
 * <b>GET /api/project/projects/uid/{projectUid}/resources</b> — 以项目 UID 为路径参数；
 * 响应体为
 * {@link ai.jaltetro.admin.core.dto.project.ProjectResourcesBundleDto}。
 * </p>
 *
 * <p>
 * 未命中项目时，HTTP 状态码取 {@code ErrorCode.PROJECT_NOT_FOUND.getCode()}，响应体为对应错误。
 * </p>
 *
 * @see ProjectResourcesService
 */
@RestController
@RequestMapping("/api/project")
@Tag(name = "Project resources", description = "Aggregated project resources (classpath-backed bridge)")
public class ProjectResourcesController {

    private static final LoggerUtil log = LoggerUtil.of(ProjectResourcesController.class);

    private final ProjectResourcesService projectResourcesService;

    /**
     * The service is supplied through constructor injection and is the only collaborator.
     */
    public ProjectResourcesController(ProjectResourcesService projectResourcesService) {
        this.projectResourcesService = projectResourcesService;
    }

    /**
     * 查询项目资源聚合（与 classpath toolsets 注册表关联）。
     *
     * <p>
     * 请求：<code>GET /api/project/projects/uid/{projectUid}/resources</code>。
     * </p>
     *
     * @param projectUid 项目 UID
     * @return 200：{@link ApiResponse} 包装 {@link ai.jaltetro.admin.core.dto.project.ProjectResourcesBundleDto}；
     *         未找到项目时：HTTP 状态码为项目未找到错误码，响应体为该错误
     */
    @Operation(summary = "查询项目下资源聚合", description = "当前仅返回该项目可用的 toolsets（固定从 classpath:mock-data/catalog/toolsets-registry.json 读取）。")
    @GetMapping("/projects/uid/{projectUid}/resources")
    public ResponseEntity<ApiResponse<ProjectResourcesBundleDto>> getProjectResources(
            @PathVariable @Parameter(description = "Project UID", required = true) String projectUid) {
        log.info("查询项目资源聚合", new LogTag("project_uid", projectUid));

        // An empty Optional is the only not-found signal the controller reacts to. How the UID is
        // resolved, and what the bundle contains, is left to the service.
        Optional<ProjectResourcesBundleDto> bundle = projectResourcesService.loadBundleByProjectUid(projectUid);
        if (bundle.isEmpty()) {
            // The HTTP status is the error code's numeric value, so that code must be a valid HTTP
            // status for ResponseEntity.status to accept it. The body carries the same error.
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }
        // Only a found bundle produces HTTP 200, wrapped in a success ApiResponse.
        return ResponseEntity.ok(ApiResponse.success(bundle.get()));
    }
}
