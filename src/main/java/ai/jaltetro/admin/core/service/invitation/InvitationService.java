/*
 * Declares the invitation operations: creating an invitation, paging through users the inviter may
 * invite, filtered by keyword, scope and project, and letting the invitee accept or reject an
 * invitation by id.
 */
package ai.jaltetro.admin.core.service.invitation;

import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.invitation.CreateInvitationRequest;
import ai.jaltetro.admin.core.dto.invitation.InvitableUserResponse;
import ai.jaltetro.admin.core.dto.invitation.InvitationActionResult;
import ai.jaltetro.admin.core.dto.invitation.InvitationResponse;

public interface InvitationService {

	InvitationResponse createInvitation(Long inviterId, CreateInvitationRequest request);

	PagedResponse<InvitableUserResponse> searchInvitableUsers(Long inviterId, String keyword, String scope, String projectId,
			int page, int size);

	/**
	 * The first id is the acting invitee, the second the invitation being answered.
	 */
	InvitationActionResult acceptInvitation(Long inviteeId, Long invitationId);

	InvitationActionResult rejectInvitation(Long inviteeId, Long invitationId);
}
