/*
 * Serves paged metrics at three scopes: the whole server, one project collection and one project.
 * Each handler reads the caller's id from RequestContext and runs its guards in a fixed order,
 * returning the first failure as an ApiResponse error whose ErrorCode code is also the HTTP
 * status. The server scope needs super-admin rights. The collection and project scopes first check
 * that the target exists and then check access through MetricsScopeService. Only after every guard
 * passes does a handler call MetricsService. The server and project handlers first pass the trend
 * window through normalizeTrendDays.
 */
package ai.jaltetro.admin.core.controller.metrics;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.metrics.MetricsPayloadDto;
import ai.jaltetro.admin.core.service.metrics.MetricsScopeService;
import ai.jaltetro.admin.core.service.metrics.MetricsService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.RequestContext;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metrics")
public class MetricsController {
    /**
     * Each handler only reads these injected services; the controller keeps no per-request state
     * in fields.
     */
    private final MetricsService metricsService;
    private final MetricsScopeService metricsScopeService;
    private final ProjectCollectionService projectCollectionService;
    private final ProjectService projectService;

    public MetricsController(MetricsService metricsService,
                             MetricsScopeService metricsScopeService,
                             ProjectCollectionService projectCollectionService,
                             ProjectService projectService) {
        this.metricsService = metricsService;
        this.metricsScopeService = metricsScopeService;
        this.projectCollectionService = projectCollectionService;
        this.projectService = projectService;
    }

    /**
     * Guards run as login, then super-admin, then paging, so a non-admin gets FORBIDDEN even when
     * page or pageSize is also invalid.
     */
    @GetMapping("/server")
    public ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> getServerMetrics(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int pageSize,
            @RequestParam(required = false) Integer days
    ) {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            // ErrorCode's code is used as the HTTP status, so each code used here must be a valid
            // HTTP status number for ResponseEntity.status to accept it.
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        if (!metricsScopeService.isSuperAdmin(userId)) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "Only super-admin can access server metrics"));
        }
        // Page 0 is accepted and is the default; a pageSize of 0 or less is rejected, as is any
        // negative page.
        if (page < 0 || pageSize <= 0) {
            return ResponseEntity.status(ErrorCode.BAD_REQUEST.getCode())
                    .body(ApiResponse.error(ErrorCode.BAD_REQUEST, "Invalid page or pageSize"));
        }
        // Any days value outside the allowed set becomes 7; for example days=14 yields a 7-day
        // trend.
        int trendDays = normalizeTrendDays(days);
        return ResponseEntity.ok(ApiResponse.success(metricsService.getServerMetrics(page, pageSize, trendDays)));
    }

    /**
     * This handler takes no days parameter, so no trend window is passed; keyword may be null and
     * is handed to the service unchanged.
     */
    @GetMapping("/organization")
    public ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> getOrganizationMetrics(
            @RequestParam String collectionId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int pageSize,
            @RequestParam(required = false) String keyword
    ) {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // One combined check with one message covers a missing or blank collectionId and bad
        // paging, so the response does not say which value failed.
        if (collectionId == null || collectionId.isBlank() || page < 0 || pageSize <= 0) {
            return ResponseEntity.status(ErrorCode.BAD_REQUEST.getCode())
                    .body(ApiResponse.error(ErrorCode.BAD_REQUEST, "Invalid collectionId/page/pageSize"));
        }
        // The existence check runs before the access check, so an unknown id yields
        // COLLECTION_NOT_FOUND even for a user who would be denied.
        if (projectCollectionService.findById(collectionId).isEmpty()) {
            return ResponseEntity.status(ErrorCode.COLLECTION_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.COLLECTION_NOT_FOUND));
        }
        if (!metricsScopeService.hasAccessToCollection(userId, collectionId)) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "No access to this collection"));
        }
        return ResponseEntity.ok(ApiResponse.success(metricsService.getOrganizationMetrics(collectionId, page, pageSize, keyword)));
    }

    /**
     * Same guard order as the organization handler, but checked against a project, and it also
     * normalizes the optional days window.
     */
    @GetMapping("/project")
    public ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> getProjectMetrics(
            @RequestParam String projectId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int pageSize,
            @RequestParam(required = false) Integer days,
            @RequestParam(required = false) String keyword
    ) {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        if (projectId == null || projectId.isBlank() || page < 0 || pageSize <= 0) {
            return ResponseEntity.status(ErrorCode.BAD_REQUEST.getCode())
                    .body(ApiResponse.error(ErrorCode.BAD_REQUEST, "Invalid projectId/page/pageSize"));
        }
        if (projectService.findById(projectId).isEmpty()) {
            return ResponseEntity.status(ErrorCode.PROJECT_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }
        if (!metricsScopeService.hasAccessToProject(userId, projectId)) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "No access to this project"));
        }

        int trendDays = normalizeTrendDays(days);
        return ResponseEntity.ok(ApiResponse.success(metricsService.getProjectMetrics(projectId, page, pageSize, trendDays, keyword)));
    }

    /**
     * Only 7, 30 and 90 pass through unchanged; null and every other value fall back to 7, so
     * days=30 gives 30 while days=0 or days=365 give 7.
     */
    private static int normalizeTrendDays(Integer days) {
        if (days == null) {
            return 7;
        }
        if (days != 7 && days != 30 && days != 90) {
            return 7;
        }
        return days;
    }
}
