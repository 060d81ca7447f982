/*
 * Lists the collections and projects that the current user may choose as a metrics scope. Both
 * handlers reject a missing or blank user id from RequestContext with UNAUTHORIZED before doing
 * anything else. getCollections passes its projectOnly flag straight to MetricsScopeService.
 * getProjects also checks that collectionId is present, that the collection exists and that the
 * user may access it, in that order, and only then asks the service for the project list. Failures
 * return an ApiResponse error with the ErrorCode code as the HTTP status.
 */
package ai.jaltetro.admin.core.controller.metrics;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.metrics.MetricsScopeCollectionDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsScopeProjectDto;
import ai.jaltetro.admin.core.service.metrics.MetricsScopeService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.util.RequestContext;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metrics/scope")
public class MetricsScopeController {
    private final MetricsScopeService metricsScopeService;
    private final ProjectCollectionService projectCollectionService;

    public MetricsScopeController(MetricsScopeService metricsScopeService,
                                  ProjectCollectionService projectCollectionService) {
        this.metricsScopeService = metricsScopeService;
        this.projectCollectionService = projectCollectionService;
    }

    /**
     * projectOnly is false when the request omits it; any filtering it triggers happens inside
     * MetricsScopeService.getAccessibleCollections.
     */
    @GetMapping("/collections")
    public ResponseEntity<ApiResponse<List<MetricsScopeCollectionDto>>> getCollections(
            @RequestParam(value = "projectOnly", defaultValue = "false") boolean projectOnly
    ) {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // The user id is passed on so the service can build the list for this caller; the
        // controller applies no further filtering.
        return ResponseEntity.ok(ApiResponse.success(metricsScopeService.getAccessibleCollections(userId, projectOnly)));
    }

    @GetMapping("/projects")
    public ResponseEntity<ApiResponse<List<MetricsScopeProjectDto>>> getProjects(
            @RequestParam("collectionId") String collectionId
    ) {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        if (collectionId == null || collectionId.isBlank()) {
            return ResponseEntity.status(ErrorCode.BAD_REQUEST.getCode())
                    .body(ApiResponse.error(ErrorCode.BAD_REQUEST, "collectionId is required"));
        }
        // A missing collection gives COLLECTION_NOT_FOUND before access is checked, matching the
        // guard order in MetricsController.
        if (projectCollectionService.findById(collectionId).isEmpty()) {
            return ResponseEntity.status(ErrorCode.COLLECTION_NOT_FOUND.getCode())
                    .body(ApiResponse.error(ErrorCode.COLLECTION_NOT_FOUND));
        }
        if (!metricsScopeService.hasAccessToCollection(userId, collectionId)) {
            return ResponseEntity.status(ErrorCode.FORBIDDEN.getCode())
                    .body(ApiResponse.error(ErrorCode.FORBIDDEN, "No access to this collection"));
        }
        // Reached only after the collection has been found and access has been granted.
        return ResponseEntity.ok(ApiResponse.success(metricsScopeService.getAccessibleProjects(userId, collectionId)));
    }
}
