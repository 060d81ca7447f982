package ai.jaltetro.admin.core.enums;

/**
 * Kind of an in-app notification; INVITATION ones point at an invitation the recipient may act
 * on.
 */
public enum NotificationType {
    INVITATION,
    /**
     * Any notification that does not point at an invitation.
     */
    GENERAL
}
