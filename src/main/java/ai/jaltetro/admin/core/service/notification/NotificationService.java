package ai.jaltetro.admin.core.service.notification;

import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.notification.NotificationResponse;
import ai.jaltetro.admin.core.entity.invitation.InvitationEntity;
import ai.jaltetro.admin.core.enums.NotificationType;

/**
 * Service contract for user notifications; every read, mark and delete operation takes the acting
 * userId alongside the notification id, so the scope of each call is tied to that user.
 */
public interface NotificationService {

    /**
     * referenceId and referenceType travel together to point a notification at a related record,
     * such as an invitation.
     */
    NotificationResponse createNotification(
            Long recipientId, Long senderId, NotificationType type,
            String title, String message,
            Long referenceId, String referenceType);

    NotificationResponse getNotificationDetail(Long userId, Long notificationId);

    /**
     * type and status are passed as plain strings for filtering; page and size select the slice
     * returned.
     */
    PagedResponse<NotificationResponse> listNotifications(
            Long userId, String type, String status, int page, int size);

    long getUnreadCount(Long userId);

    void markAsRead(Long userId, Long notificationId);

    void markAllAsRead(Long userId);

    void deleteNotification(Long userId, Long notificationId);

    void deleteAllNotifications(Long userId);

    /**
     * Matches notifications by the invitation they reference rather than by notification id.
     */
    void markAsReadByInvitationId(Long userId, Long invitationId);

    // ---- Convenience methods for invitation-related notifications ----

    /**
     * Create and send notification for a new invitation.
     */
    void sendInvitationNotification(InvitationEntity invitation);

    /**
     * Create and send notification when invitation is accepted or rejected.
     */
    void sendInvitationResultNotification(InvitationEntity invitation, boolean accepted);

    /**
     * Create and send notification when invitation is invalidated.
     */
    void sendInvitationInvalidatedNotification(InvitationEntity invitation, String reason);

    /**
     * Create and send notification when invitation expires.
     */
    void sendInvitationExpiredNotification(InvitationEntity invitation);
}
