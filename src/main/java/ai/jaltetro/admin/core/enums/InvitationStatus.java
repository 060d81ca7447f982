package ai.jaltetro.admin.core.enums;

/**
 * Invitation states, stored by name; the code is what InvitationResponse shows.
 */
public enum InvitationStatus {
    PENDING("pending"),
    ACCEPTED("accepted"),
    REJECTED("rejected"),
    EXPIRED("expired"),
    CANCELLED("cancelled"),
    INVALIDATED("invalidated");

    private final String code;

    InvitationStatus(String code) {
        this.code = code;
    }

    /**
     * Constants are stored by name, so renaming one changes stored values; the code only changes
     * responses.
     */
    public String getCode() {
        return code;
    }
}
