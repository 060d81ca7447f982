/*
 * Flattens one invitation for API replies. Each person appears by id and by name, and the target
 * scope appears by collection and project ids and by their names, so no further lookups are needed
 * to show it. Every field is a nullable reference type with a one-line getter and setter, so
 * nothing here checks that ids, names and status agree.
 */
package ai.jaltetro.admin.core.dto.invitation;

import java.time.LocalDateTime;

/**
 * One invitation as the API returns it; status is the status code (for example "pending").
 */
public class InvitationResponse {

    private Long id;
    private Long inviterUserId;
    private String inviterName;
    private Long inviteeUserId;
    private String inviteeName;
    private String inviteeEmail;
    /**
     * Type and source are free strings; this class restricts neither.
     */
    private String invitationType;
    private String invitationSource;
    private String collectionId;
    private String collectionName;
    /**
     * A String, like collectionId, matching the string scope ids of UserRuleMappingDetailResponse.
     */
    private String projectId;
    private String projectName;
    /**
     * The role travels by name only; there is no role id field.
     */
    private String roleName;
    private String status;
    /**
     * Free text not tied to status here, so it may be null or set whatever the status is.
     */
    private String invalidatedReason;
    /**
     * LocalDateTime has no zone or offset, so these times go out without one and a reader must
     * know which zone they were taken in.
     */
    private LocalDateTime createdAt;
    /**
     * Stored only; nothing here compares it with the current time.
     */
    private LocalDateTime expiresAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Long getInviterUserId() { return inviterUserId; }
    public void setInviterUserId(Long inviterUserId) { this.inviterUserId = inviterUserId; }

    public String getInviterName() { return inviterName; }
    public void setInviterName(String inviterName) { this.inviterName = inviterName; }

    public Long getInviteeUserId() { return inviteeUserId; }
    public void setInviteeUserId(Long inviteeUserId) { this.inviteeUserId = inviteeUserId; }

    public String getInviteeName() { return inviteeName; }
    public void setInviteeName(String inviteeName) { this.inviteeName = inviteeName; }

    public String getInviteeEmail() { return inviteeEmail; }
    public void setInviteeEmail(String inviteeEmail) { this.inviteeEmail = inviteeEmail; }

    public String getInvitationType() { return invitationType; }
    public void setInvitationType(String invitationType) { this.invitationType = invitationType; }

    public String getInvitationSource() { return invitationSource; }
    public void setInvitationSource(String invitationSource) { this.invitationSource = invitationSource; }

    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    public String getCollectionName() { return collectionName; }
    public void setCollectionName(String collectionName) { this.collectionName = collectionName; }

    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }

    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }

    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getInvalidatedReason() { return invalidatedReason; }
    public void setInvalidatedReason(String invalidatedReason) { this.invalidatedReason = invalidatedReason; }

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    public LocalDateTime getExpiresAt() { return expiresAt; }
    public void setExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; }
}
