/*
 * Carries the JSON body for creating an invitation: who is invited, at which scope (organization
 * or project), into which collection and project, and with which role. Jakarta Bean Validation
 * annotations check each field on its own once a caller validates the object. No rule here links
 * one field to another, so a combination such as PROJECT without a projectId passes these checks.
 */
package ai.jaltetro.admin.core.dto.invitation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * Request body for creating an invitation.
 */
@Schema(description = "Create invitation request")
public class CreateInvitationRequest {

    @Schema(description = "Target user ID to invite", example = "42",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull
    private Long inviteeUserId;

    @Schema(description = "Invitation type: ORG or PROJECT", example = "ORG",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"ORG", "PROJECT"})
    @NotBlank
    @Pattern(regexp = "^(ORG|PROJECT)$")
    private String invitationType;

    @Schema(description = "Invitation source context: ORG (from org settings) or PROJECT (from project settings). "
            + "Determines eligibility validation scope. Defaults to invitationType if not specified.",
            example = "ORG", allowableValues = {"ORG", "PROJECT"})
    @Pattern(regexp = "^(ORG|PROJECT)$")
    private String invitationSource;

    @Schema(description = "Organization collection ID", example = "collection-001",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank
    @Size(max = 50)
    private String collectionId;

    @Schema(description = "Project ID (required when invitationType is PROJECT, ignored for ORG)",
            example = "proj-100")
    @Size(max = 50)
    private String projectId;

    /**
     * Needs an exact, case-sensitive match against the three role names, so "Org-Admin" is
     * rejected.
     */
    @Schema(description = "Role to assign: org-admin, project-admin, or user", example = "user",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"org-admin", "project-admin", "user"})
    @NotBlank
    @Pattern(regexp = "^(org-admin|project-admin|user)$")
    private String roleName;

    public Long getInviteeUserId() { return inviteeUserId; }
    public void setInviteeUserId(Long inviteeUserId) { this.inviteeUserId = inviteeUserId; }

    public String getInvitationType() { return invitationType; }
    public void setInvitationType(String invitationType) { this.invitationType = invitationType; }

    public String getInvitationSource() { return invitationSource; }
    public void setInvitationSource(String invitationSource) { this.invitationSource = invitationSource; }

    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }

    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
}
