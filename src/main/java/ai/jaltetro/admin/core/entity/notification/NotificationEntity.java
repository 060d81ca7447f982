/*
 * Maps one row of notifications as a JPA entity with no behaviour beyond its accessors. id has
 * only a getter, so its value comes from the database on insert; updatedAt has only a setter. type
 * is stored as the enum constant's name (EnumType.STRING), so renaming a NotificationType constant
 * stops existing rows from reading back, while reordering the constants does not.
 */
package ai.jaltetro.admin.core.entity.notification;

import ai.jaltetro.admin.core.enums.NotificationType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one in-app notification (table notifications). metadata is JSON text with the
 * i18n keys and arguments of the title and content.
 */
@Entity
@Table(name = "notifications")
public class NotificationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, and stored as a bare id: no association to a user entity is mapped.
     */
    @Column(name = "recipient_user_id", nullable = false)
    private Long recipientUserId;

    // null for system-sent notifications
    @Column(name = "sender_user_id")
    private Long senderUserId;

    /**
     * The column holds at most 32 characters, so every NotificationType constant name must fit
     * within that length.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, length = 32)
    private NotificationType type;

    /**
     * Title is limited to 255 characters, while content below is TEXT with no declared length.
     */
    @Column(name = "title", length = 255)
    private String title;

    @Column(name = "content", columnDefinition = "TEXT")
    private String content;

    /**
     * Optional bare id; no association to an invitation entity is mapped.
     */
    @Column(name = "related_invitation_id")
    private Long relatedInvitationId;

    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    /**
     * A primitive boolean, so a new instance starts unread (false) and the value can never be
     * null; the accessors are isRead and setRead.
     */
    @Column(name = "is_read", nullable = false)
    private boolean isRead;

    /**
     * Both timestamps are declared non-null, but nothing in this class fills them, so the caller
     * must set createdAt and updatedAt before saving.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() {
        return id;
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

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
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

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        this.isRead = read;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
