/*
 * Exposes one read-only endpoint that returns item counts for a single collection, logging the
 * requested id and wrapping the CollectionStatsService result in a success response. The
 * collection id is bound from the path as a Long, unlike the String ids used by the other metrics
 * controllers, so a non-numeric path segment fails binding before the method runs.
 */
package ai.jaltetro.admin.core.controller.metrics;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.metrics.CollectionStatsDto;
import ai.jaltetro.admin.core.service.metrics.CollectionStatsService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metrics/stats")
@Tag(name = "Stats", description = "Homepage statistics APIs")
public class StatsController {

    /**
     * A static logger through the project's LoggerUtil wrapper, shared by all requests.
     */
    private static final LoggerUtil log = LoggerUtil.of(StatsController.class);

    private final CollectionStatsService collectionStatsService;

    public StatsController(CollectionStatsService collectionStatsService) {
        this.collectionStatsService = collectionStatsService;
    }

    @Operation(
            summary = "Get collection-level statistics",
            description = "Returns counts for workspaces, toolsets, specs, contexts, and artifacts scoped to a specific collection."
    )
    @GetMapping("/collection/{collectionId}")
    public ResponseEntity<ApiResponse<CollectionStatsDto>> getCollectionStats(
            @PathVariable Long collectionId) {

        // The collectionId is attached as a structured LogTag rather than written into the message
        // text.
        log.info("获取集合的统计数据", new LogTag("collectionId", collectionId));

        // Whatever the service returns, including null, is wrapped unchanged in a success response
        // with HTTP 200.
        CollectionStatsDto stats = collectionStatsService.getCollectionStats(collectionId);

        return ResponseEntity.ok(ApiResponse.success(stats));
    }
}
