/*
 * Exposes REST endpoints for submitting batches of reporting events and for reading stored events
 * back, all or filtered by batch ID or by top-level event name. Every endpoint first reads a user
 * ID that earlier request handling placed in the "userId" request attribute, and answers 401 with
 * an UNAUTHORIZED error body when it is absent. The submit endpoint passes the whole batch to
 * ReportingEventService.processEvents and turns the response's own code into the HTTP status. The
 * read endpoints wrap the service's entity lists in a success ApiResponse. The controller keeps no
 * state of its own besides the injected service.
 */
package ai.jaltetro.admin.core.controller.reporting;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.reporting.ReportingEventsRequest;
import ai.jaltetro.admin.core.dto.reporting.ReportingEventsResponse;
import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;
import ai.jaltetro.admin.core.service.reporting.ReportingEventService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/reporting/events")
@Tag(name = "Reporting Events", description = "Event reporting APIs for session lifecycle and tool/resource tracking")
public class ReportingEventController {

    /**
     * Class-level logger shared by all requests; calls pass positional arguments as an Object
     * array and extra key/value context as LogTag values.
     */
    private static final LoggerUtil log = LoggerUtil.of(ReportingEventController.class);
    private final ReportingEventService reportingEventService;

    public ReportingEventController(ReportingEventService reportingEventService) {
        this.reportingEventService = reportingEventService;
    }

    @Operation(summary = "Report events", description = "Accept and store reporting event batches")
    @ApiResponse(responseCode = "200", description = "Events accepted", content = @Content(schema = @Schema(implementation = ReportingEventsResponse.class)))
    @PostMapping
    public ResponseEntity<?> reportEvents(@RequestBody ReportingEventsRequest request,
                                          HttpServletRequest httpRequest) {
        // The user ID only gates access here; the request is passed to the service unchanged, and
        // the ID is not forwarded.
        String userId = extractUserIdFromContext(httpRequest);
        if (userId == null) {
            return ResponseEntity.status(401).body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Logs the declared event count with the batch ID as a tag, before the service has checked
        // anything in the request.
        log.debug("接收上报事件请求  eventCount: {}", new Object[]{request.getEventCount()},
                new LogTag("batch_id", request.getBatchId()));
        // Validation and storage both happen inside the service, which reports the outcome through
        // the response's success flag and code rather than by throwing.
        ReportingEventsResponse response = reportingEventService.processEvents(request);

        // A successful response is returned as 200 no matter what its code field holds.
        if (response.isSuccess()) {
            return ResponseEntity.ok(response);
        }
        // Only codes 400 and 401 keep their own HTTP status; any other failure code falls through
        // to 500. For example, a failed response with code 422 is sent as 500 with the same body.
        if (response.getCode() == 400) {
            return ResponseEntity.badRequest().body(response);
        }
        if (response.getCode() == 401) {
            return ResponseEntity.status(401).body(response);
        }
        return ResponseEntity.internalServerError().body(response);
    }

    @Operation(summary = "List all events", description = "Query all persisted reporting events")
    @GetMapping
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<ReportingEventEntity>>> getAllEvents(HttpServletRequest httpRequest) {
        // The list endpoints repeat the attribute check because none of them rely on a shared
        // guard in this class.
        String userId = extractUserIdFromContext(httpRequest);
        if (userId == null) {
            return ResponseEntity.status(401).body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Returns every stored event with no paging, so the size of the response grows with the
        // table.
        List<ReportingEventEntity> events = reportingEventService.getAllEvents();
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(events));
    }

    @Operation(summary = "Query events by batch ID", description = "Query reporting events by batch ID")
    @GetMapping("/batch/{batchId}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<ReportingEventEntity>>> getEventsByBatchId(
            @Parameter(description = "Batch ID") @PathVariable String batchId,
            HttpServletRequest httpRequest) {
        String userId = extractUserIdFromContext(httpRequest);
        if (userId == null) {
            return ResponseEntity.status(401).body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // The batch ID comes from the path as-is; an unknown ID gives an empty list inside a 200
        // success, not a 404.
        List<ReportingEventEntity> events = reportingEventService.getEventsByBatchId(batchId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(events));
    }

    @Operation(summary = "Query events by event name", description = "Query reporting events by top-level event name, for example REPORT_DATA")
    @GetMapping("/event/{event}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<ReportingEventEntity>>> getEventsByEvent(
            @Parameter(description = "Top-level event name") @PathVariable String event,
            HttpServletRequest httpRequest) {
        String userId = extractUserIdFromContext(httpRequest);
        if (userId == null) {
            return ResponseEntity.status(401).body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Passes the path segment to getEventsByEventType, which is matched against the top-level
        // event name such as REPORT_DATA.
        List<ReportingEventEntity> events = reportingEventService.getEventsByEventType(event);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(events));
    }

    /**
     * 从 HttpServletRequest 的 Attribute 中提取用户 ID
     */
    private String extractUserIdFromContext(HttpServletRequest request) {
        // Only a non-blank String attribute counts; a missing attribute, a blank string or a value
        // of another type, such as a Long 1L, all give null and so a 401.
        Object userIdAttr = request.getAttribute("userId");
        if (userIdAttr instanceof String s && !s.isBlank()) {
            return s;
        }
        log.warn("缺少认证用户上下文");
        return null;
    }
}
