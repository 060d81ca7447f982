/*
 * Serves invitation endpoints for creating invitations, searching users who can be invited, and
 * accepting or rejecting an invitation. Each handler gets the caller's id from the "userId"
 * request attribute through getUserIdFromRequest and parses it with Long.parseLong before calling
 * InvitationService. A missing caller is reported as an UNAUTHORIZED error body with HTTP 200, not
 * a 401 status. Accept and reject translate an unsuccessful InvitationActionResult into an error
 * response carrying the service's own code and message.
 */
package ai.jaltetro.admin.core.controller.invitation;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.invitation.CreateInvitationRequest;
import ai.jaltetro.admin.core.dto.invitation.InvitableUserResponse;
import ai.jaltetro.admin.core.dto.invitation.InvitationActionResult;
import ai.jaltetro.admin.core.dto.invitation.InvitationResponse;
import ai.jaltetro.admin.core.service.invitation.InvitationService;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Invitation REST API.
 */
@RestController
@RequestMapping("/api/invitations")
@Tag(name = "Invitation", description = "Invitation management APIs")
public class InvitationController {

    private static final LoggerUtil log = LoggerUtil.of(InvitationController.class);
    private final InvitationService invitationService;

    public InvitationController(InvitationService invitationService) {
        this.invitationService = invitationService;
    }

    @Operation(summary = "Create a new invitation")
    @PostMapping
    public ResponseEntity<ApiResponse<InvitationResponse>> createInvitation(
            HttpServletRequest httpRequest,
            @Valid @RequestBody CreateInvitationRequest request) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        InvitationResponse result = invitationService.createInvitation(Long.parseLong(userId), request);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * collectionId is required, while projectId and keyword may be null. Page is zero-based,
     * defaults to 0, and is passed through without clamping.
     */
    @Operation(summary = "Search for invitable users in a collection/project scope")
    @GetMapping("/search-users")
    public ResponseEntity<ApiResponse<PagedResponse<InvitableUserResponse>>> searchInvitableUsers(
            HttpServletRequest httpRequest,
            @Parameter(description = "Collection ID") @RequestParam String collectionId,
            @Parameter(description = "Project ID (optional)") @RequestParam(required = false) String projectId,
            @Parameter(description = "Search keyword") @RequestParam(required = false) String keyword,
            @Parameter(description = "Page index (0-based)") @RequestParam(defaultValue = "0") int page,
            @Parameter(description = "Page size") @RequestParam(defaultValue = "10") int size) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // The page size is clamped to the range 1 to 100 so that extreme values never reach the
        // service: 0 becomes 1, 500 becomes 100, and 20 stays 20.
        int safeSize = Math.min(100, Math.max(1, size));
        PagedResponse<InvitableUserResponse> result =
                invitationService.searchInvitableUsers(Long.parseLong(userId), collectionId, projectId, keyword, page, safeSize);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * Argument order differs from create: the invitation id comes first and the caller's id
     * second.
     */
    @Operation(summary = "Accept an invitation")
    @PostMapping("/{id}/accept")
    public ResponseEntity<ApiResponse<Void>> acceptInvitation(
            HttpServletRequest httpRequest,
            @Parameter(description = "Invitation ID") @PathVariable Long id) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        InvitationActionResult result = invitationService.acceptInvitation(id, Long.parseLong(userId));
        // A failed result still returns HTTP 200; the failure shows only in the ApiResponse error
        // code and message.
        if (!result.isSuccess()) {
            return ResponseEntity.ok(ApiResponse.error(result.getErrorCode(), result.getErrorMessage()));
        }
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * Follows the same flow as accept, including the argument order and the mapping of failures
     * into an error body.
     */
    @Operation(summary = "Reject an invitation")
    @PostMapping("/{id}/reject")
    public ResponseEntity<ApiResponse<Void>> rejectInvitation(
            HttpServletRequest httpRequest,
            @Parameter(description = "Invitation ID") @PathVariable Long id) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        InvitationActionResult result = invitationService.rejectInvitation(id, Long.parseLong(userId));
        if (!result.isSuccess()) {
            return ResponseEntity.ok(ApiResponse.error(result.getErrorCode(), result.getErrorMessage()));
        }
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * 从请求属性中获取用户ID
     */
    private String getUserIdFromRequest(HttpServletRequest request) {
        // Only a non-blank String attribute counts. An attribute of another type, such as a Long,
        // is treated the same as a missing one, logged as a warning, and yields null.
        Object userIdAttr = request.getAttribute("userId");
        if (userIdAttr instanceof String s && !s.isBlank()) {
            return s;
        }
        log.warn("请求属性中未找到用户ID");
        return null;
    }
}
