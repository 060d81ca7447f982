/*
 * Serves read-only detail lookups for three library resource kinds (toolset, spec and skill) over
 * GET endpoints keyed by a GUID. Each handler passes a fixed kind string and the path GUID to
 * LibraryDetailService.getDetail and wraps the result in ApiResponse. The three handlers follow
 * the same pattern and differ only in that kind string and their log text. Errors never change the
 * HTTP status: the response is always 200, and the error code travels inside the ApiResponse body.
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.library.ResourceDetailResponse;
import ai.jaltetro.admin.core.service.library.LibraryDetailService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Library Detail Controller
 *
 * GET /api/v1/library/toolsets/{guid}/detail
 * GET /api/v1/library/specs/{guid}/detail
 * GET /api/v1/library/skills/{guid}/detail
 *
 */
@RestController
@RequestMapping("/api/v1/library")
@Tag(name = "Library Detail", description = "Resource detail APIs for Toolset, Spec, and Skill")
public class LibraryDetailController {

    private static final Logger log = LoggerFactory.getLogger(LibraryDetailController.class);

    /**
     * Field-injected by Spring and shared by all three handlers.
     */
    @Autowired
    private LibraryDetailService detailService;

    /**
     * The GUID is not checked here, so blank or malformed values go straight to the service.
     */
    @Operation(
            summary = "Get Toolset detail",
            description = "Returns complete detail information for a Toolset resource"
    )
    @GetMapping("/toolsets/{guid}/detail")
    public ResponseEntity<ApiResponse<ResourceDetailResponse>> getToolsetDetail(
            @PathVariable
            @Parameter(description = "Toolset GUID", required = true)
            String guid) {

        log.info("[API] Get Toolset detail: guid={}", guid);

        try {
            // The literal "toolset" selects the resource kind inside the service, so it must match
            // the kind names the service recognises.
            ResourceDetailResponse response = detailService.getDetail("toolset", guid);
            return ResponseEntity.ok(ApiResponse.success(response));
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the service is treated as "not found" and becomes
            // code 404 in the body with the exception's own message, while the HTTP status stays
            // 200.
            log.warn("[API] Toolset not found: guid={}", guid);
            return ResponseEntity.ok(ApiResponse.error(404, e.getMessage()));
        } catch (Exception e) {
            // Any other exception is logged with its stack trace, and the client gets only a
            // generic 500 message inside a 200 response.
            log.error("[API] Failed to get Toolset detail: guid={}", guid, e);
            return ResponseEntity.ok(ApiResponse.error(500, "Internal server error"));
        }
    }

    /**
     * Same flow as the toolset handler, with the resource kind "spec".
     */
    @Operation(
            summary = "Get Spec detail",
            description = "Returns complete detail information for a Spec resource"
    )
    @GetMapping("/specs/{guid}/detail")
    public ResponseEntity<ApiResponse<ResourceDetailResponse>> getSpecDetail(
            @PathVariable
            @Parameter(description = "Spec GUID", required = true)
            String guid) {

        log.info("[API] Get Spec detail: guid={}", guid);

        try {
            ResourceDetailResponse response = detailService.getDetail("spec", guid);
            return ResponseEntity.ok(ApiResponse.success(response));
        } catch (IllegalArgumentException e) {
            log.warn("[API] Spec not found: guid={}", guid);
            return ResponseEntity.ok(ApiResponse.error(404, e.getMessage()));
        } catch (Exception e) {
            log.error("[API] Failed to get Spec detail: guid={}", guid, e);
            return ResponseEntity.ok(ApiResponse.error(500, "Internal server error"));
        }
    }

    /**
     * Same flow as the toolset handler, with the resource kind "skill".
     */
    @Operation(
            summary = "Get Skill detail",
            description = "Returns complete detail information for a Skill resource"
    )
    @GetMapping("/skills/{guid}/detail")
    public ResponseEntity<ApiResponse<ResourceDetailResponse>> getSkillDetail(
            @PathVariable
            @Parameter(description = "Skill GUID", required = true)
            String guid) {

        log.info("[API] Get Skill detail: guid={}", guid);

        try {
            ResourceDetailResponse response = detailService.getDetail("skill", guid);
            return ResponseEntity.ok(ApiResponse.success(response));
        } catch (IllegalArgumentException e) {
            log.warn("[API] Skill not found: guid={}", guid);
            return ResponseEntity.ok(ApiResponse.error(404, e.getMessage()));
        } catch (Exception e) {
            log.error("[API] Failed to get Skill detail: guid={}", guid, e);
            return ResponseEntity.ok(ApiResponse.error(500, "Internal server error"));
        }
    }
}
