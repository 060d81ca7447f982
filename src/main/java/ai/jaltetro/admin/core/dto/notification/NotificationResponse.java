/*
 * Carries one notification for API replies as a plain getter/setter bean with no logic. Reference
 * fields stay null until set and the two flags default to false, so an object whose extra fields
 * were never filled reports the notification as unread and its invitation as not actionable.
 */
package ai.jaltetro.admin.core.dto.notification;

import java.time.LocalDateTime;

/**
 * One notification as the API returns it. senderName, invitationStatus and invitationActionable
 * are filled after loading, from the users and invitations tables.
 */
public class NotificationResponse {

    private Long id;
    private Long recipientUserId;
    private Long senderUserId;
    private String senderName;
    /**
     * A free string, not an enum; the class defines no set of types.
     */
    private String type;
    private String title;
    private String content;
    /**
     * Boxed, so it can be null; nothing here requires invitationStatus to be null when it is.
     */
    private Long relatedInvitationId;
    private String invitationStatus;
    /**
     * Primitive, so it is false until set, which reads the same as an invitation that can no
     * longer be acted on.
     */
    private boolean invitationActionable;
    /**
     * The getter is isRead, so a bean-based JSON mapper names the property read.
     */
    private boolean read;
    /**
     * Kept as a raw string; this class does not parse it.
     */
    private String metadata;
    /**
     * LocalDateTime, so the time goes out without a zone or offset.
     */
    private LocalDateTime createdAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRecipientUserId() {
        return recipientUserId;
    }

    public void setRecipientUserId(Long recipientUserId) {
        this.recipientUserId = recipientUserId;
    }

    public Long getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(Long senderUserId) {
        this.senderUserId = senderUserId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getRelatedInvitationId() {
        return relatedInvitationId;
    }

    public void setRelatedInvitationId(Long relatedInvitationId) {
        this.relatedInvitationId = relatedInvitationId;
    }

    public String getInvitationStatus() {
        return invitationStatus;
    }

    public void setInvitationStatus(String invitationStatus) {
        this.invitationStatus = invitationStatus;
    }

    public boolean isInvitationActionable() {
        return invitationActionable;
    }

    public void setInvitationActionable(boolean invitationActionable) {
        this.invitationActionable = invitationActionable;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }
}
