/*
 * Lists why a user cannot be invited, pairing each reason with the ErrorCode and English message
 * reported for it. The enum is package-private, so only code in the invitation service package can
 * use it.
 */
package ai.jaltetro.admin.core.service.invitation;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;

/**
 * Reasons why a user cannot be invited, with the matching error code and message.
 */
enum InviteeEligibilityError {
	ALREADY_IN_ORG(ErrorCode.INVITEE_ALREADY_IN_ORG, "Invitee already belongs to this organization"),
	NOT_IN_ORG(ErrorCode.INVITEE_NOT_IN_ORG, "Invitee is no longer in the organization"),
	ALREADY_IN_PROJECT(ErrorCode.INVITEE_ALREADY_IN_PROJECT, "Invitee already belongs to this project"),
	/**
	 * Concerns project invitations: an organization administrator is refused as a project invitee.
	 */
	IS_ORG_ADMIN(ErrorCode.INVITEE_IS_ORG_ADMIN,
			"Invitee is an organization administrator and cannot be invited to a project");

	private final ErrorCode errorCode;
	private final String message;

	InviteeEligibilityError(ErrorCode errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
