/*
 * Maps the invitations table for JPA, recording who invited whom, into which collection and
 * project, with which role, and the invitation's current state. It has no lifecycle callbacks, so
 * callers must set createdAt and updatedAt before saving or the not-null constraints reject the
 * insert. There is no setter for the id, which the database assigns.
 */
package ai.jaltetro.admin.core.entity.invitation;

import ai.jaltetro.admin.core.enums.InvitationStatus;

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
 * JPA entity for one invitation to an organization (projectId "*") or to a project (table
 * invitations). The status is stored by name, as the repository's JPQL compares it with
 * 'PENDING' and 'EXPIRED'. Times are UTC.
 */
@Entity
@Table(name = "invitations")
public class InvitationEntity {

    /**
     * Generated by the identity column and never set by application code, since no setter exists.
     * It stays null on an unsaved instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both user ids are plain numbers, not associations, so loading the users takes a separate
     * lookup.
     */
    @Column(name = "inviter_user_id", nullable = false)
    private Long inviterUserId;

    /**
     * Not null, so every invitation targets one user id.
     */
    @Column(name = "invitee_user_id", nullable = false)
    private Long inviteeUserId;

    // ORG or PROJECT
    @Column(name = "invitation_type", nullable = false, length = 16)
    private String invitationType;

    // ORG or PROJECT: where the invitation was sent from, which decides the eligibility rules
    @Column(name = "invitation_source", length = 16)
    private String invitationSource;

    @Column(name = "collection_id", nullable = false, length = 64)
    private String collectionId;

    /**
     * The column allows null as well as "*".
     */
    @Column(name = "project_id", length = 64)
    private String projectId;

    @Column(name = "role_name", nullable = false, length = 64)
    private String roleName;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private InvitationStatus status;

    /**
     * Free text, limited to 255 characters by the column definition.
     */
    @Column(name = "invalidated_reason", length = 255)
    private String invalidatedReason;

    /**
     * Not null and not filled automatically, so a value must be set before the insert.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    /**
     * Has a setter but no getter, and like createdAt it must be set before the row is saved.
     */
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Nullable, unlike the other two times, so an invitation can be stored without an expiry time.
     */
    @Column(name = "expires_at")
    private LocalDateTime expiresAt;

    public Long getId() {
        return id;
    }

    public Long getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(Long inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    public Long getInviteeUserId() {
        return inviteeUserId;
    }

    public void setInviteeUserId(Long inviteeUserId) {
        this.inviteeUserId = inviteeUserId;
    }

    public String getInvitationType() {
        return invitationType;
    }

    public void setInvitationType(String invitationType) {
        this.invitationType = invitationType;
    }

    public String getInvitationSource() {
        return invitationSource;
    }

    public void setInvitationSource(String invitationSource) {
        this.invitationSource = invitationSource;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public InvitationStatus getStatus() {
        return status;
    }

    public void setStatus(InvitationStatus status) {
        this.status = status;
    }

    public String getInvalidatedReason() {
        return invalidatedReason;
    }

    public void setInvalidatedReason(String invalidatedReason) {
        this.invalidatedReason = invalidatedReason;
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

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(LocalDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }
}
