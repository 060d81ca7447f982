package ai.jaltetro.admin.core.dto.invitation;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;

/**
 * Outcome of accepting or rejecting an invitation. A failure is returned rather than thrown so
 * that the status change made with it (expired, invalidated) is committed.
 */
public class InvitationActionResult {

    private final boolean success;
    private final ErrorCode errorCode;
    private final String errorMessage;

    /**
     * The constructor is private, so results come only from success(), which never carries an
     * error, or failed().
     */
    private InvitationActionResult(boolean success, ErrorCode errorCode, String errorMessage) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static InvitationActionResult success() {
        return new InvitationActionResult(true, null, null);
    }

    /**
     * The arguments are stored as given, including null.
     */
    public static InvitationActionResult failed(ErrorCode errorCode, String errorMessage) {
        return new InvitationActionResult(false, errorCode, errorMessage);
    }

    public boolean isSuccess() { return success; }

    public ErrorCode getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }
}
