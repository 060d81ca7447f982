/*
 * Serves the current user's notification endpoints under /api/notifications. Each handler first
 * reads the user id from the request attribute "userId". If the id is absent, the handler answers
 * HTTP 200 with an UNAUTHORIZED error body instead of calling the service. Otherwise the id is
 * parsed as a long and passed to NotificationService, together with any path id, query filters or
 * paging values. The service's result, or a null payload, is wrapped in ApiResponse.success. The
 * only state is the injected service and a logger used for the missing-id warning.
 */
package ai.jaltetro.admin.core.controller.notification;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.notification.NotificationResponse;
import ai.jaltetro.admin.core.service.notification.NotificationService;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通知管理 Controller
 */
@RestController
@RequestMapping("/api/notifications")
@Tag(name = "Notification", description = "Notification management APIs")
public class NotificationController {

    /**
     * Used only by getUserIdFromRequest, to warn when a request has no usable user id.
     */
    private static final LoggerUtil log = LoggerUtil.of(NotificationController.class);

    /**
     * Injected through the constructor; every handler delegates its real work here.
     */
    private final NotificationService notificationService;

    public NotificationController(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * 获取当前用户的通知列表
     * GET /api/notifications
     */
    @Operation(summary = "List notifications for the current user")
    @GetMapping
    public ResponseEntity<ApiResponse<PagedResponse<NotificationResponse>>> listNotifications(
            HttpServletRequest httpRequest,
            @Parameter(description = "Filter by type: INVITATION or GENERAL") @RequestParam(required = false) String type,
            @Parameter(description = "Search keyword") @RequestParam(required = false) String keyword,
            @Parameter(description = "Page index (0-based)") @RequestParam(defaultValue = "0") int page,
            @Parameter(description = "Page size") @RequestParam(defaultValue = "10") int size) {

        // The attribute must hold a decimal long string such as "42", because Long.parseLong below
        // throws NumberFormatException for anything else.
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            // The rejection travels in the body: the HTTP status stays 200, so clients must check
            // the ApiResponse error code.
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // 限制每页最大100条
        int safeSize = Math.min(100, Math.max(1, size));

        // Only size is clamped, to the range 1..100: size=0 becomes 1, size=-5 becomes 1 and
        // size=500 becomes 100. Page is passed as given, so a negative page reaches the service
        // unchanged.
        PagedResponse<NotificationResponse> result = notificationService
                .listNotifications(Long.parseLong(userId), type, keyword, page, safeSize);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 获取未读通知数量
     * GET /api/notifications/unread-count
     */
    @Operation(summary = "Get unread notification count")
    @GetMapping("/unread-count")
    public ResponseEntity<ApiResponse<Long>> getUnreadCount(HttpServletRequest httpRequest) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        long count = notificationService.getUnreadCount(Long.parseLong(userId));
        return ResponseEntity.ok(ApiResponse.success(count));
    }

    /**
     * 获取通知详情
     * GET /api/notifications/{id}
     */
    @Operation(summary = "Get notification detail")
    @GetMapping("/{id}")
    public ResponseEntity<ApiResponse<NotificationResponse>> getNotificationDetail(
            HttpServletRequest httpRequest,
            @Parameter(description = "Notification ID") @PathVariable Long id) {

        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // The controller does no ownership check of its own; it hands both the notification id and
        // the caller's id to the service.
        NotificationResponse result = notificationService.getNotificationDetail(id, Long.parseLong(userId));
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 标记通知为已读
     * PUT /api/notifications/{id}/read
     */
    @Operation(summary = "Mark a notification as read")
    @PutMapping("/{id}/read")
    public ResponseEntity<ApiResponse<Void>> markAsRead(
            HttpServletRequest httpRequest,
            @Parameter(description = "Notification ID") @PathVariable Long id) {

        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        notificationService.markAsRead(id, Long.parseLong(userId));
        // The operation returns no data, so success carries a null payload of type Void.
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * 标记所有通知为已读
     * PUT /api/notifications/read-all
     */
    @Operation(summary = "Mark all notifications as read")
    @PutMapping("/read-all")
    public ResponseEntity<ApiResponse<Void>> markAllAsRead(HttpServletRequest httpRequest) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // A bulk operation scoped only by the caller's id; no notification ids are taken from the
        // request.
        notificationService.markAllAsRead(Long.parseLong(userId));
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * 删除通知
     * DELETE /api/notifications/{id}
     */
    @Operation(summary = "Delete a notification")
    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteNotification(
            HttpServletRequest httpRequest,
            @Parameter(description = "Notification ID") @PathVariable Long id) {

        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        notificationService.deleteNotification(id, Long.parseLong(userId));
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * 删除所有通知
     * DELETE /api/notifications
     */
    @Operation(summary = "Delete all notifications for the current user")
    @DeleteMapping
    public ResponseEntity<ApiResponse<Void>> deleteAllNotifications(HttpServletRequest httpRequest) {
        String userId = getUserIdFromRequest(httpRequest);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Like markAllAsRead, this is keyed solely on the caller's id, so every notification the
        // service finds for that user is affected.
        notificationService.deleteAllNotifications(Long.parseLong(userId));
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * 从请求属性中获取用户ID
     */
    private String getUserIdFromRequest(HttpServletRequest request) {
        Object userIdAttr = request.getAttribute("userId");
        // Pattern matching accepts only a non-blank String. An attribute stored as another type,
        // for example a Long, counts as missing, just like null or "  ".
        if (userIdAttr instanceof String s && !s.isBlank()) {
            return s;
        }
        // Warns once for each rejected request, so each unauthenticated call leaves one log line.
        log.warn("请求属性中未找到用户ID");
        return null;
    }
}
