/*
 * Tells the caller what super-admin actions it may take. There are two independent capability
 * flags, plus an optional reason code and message explaining a denial. Clients can read these
 * flags to decide which management actions to offer.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 当前操作者的超级管理员维护/创建能力
 */
@Schema(description = "Super-admin capabilities of the current operator")
public class SuperAdminOperatorPermissionResponse {

    /**
     * Primitive flags default to false, so a fresh response grants nothing.
     */
    @Schema(description = "Whether the operator may list, promote, demote and reset super-admins")
    private boolean canManageSuperAdmin;

    /**
     * Set separately from canManageSuperAdmin, so one can be true while the other is false.
     */
    @Schema(description = "Whether the operator may create password-based users")
    private boolean canCreateSuperAdmin;

    /**
     * Null when nothing is denied.
     */
    @Schema(description = "Reason code when a capability is denied", example = "SUPER_ADMIN_NOT_WHITELISTED")
    private String reasonCode;

    /**
     * Text for display; clients should branch on reasonCode rather than on this message.
     */
    @Schema(description = "Human-readable reason")
    private String message;

    /**
     * The is-prefixed getter exposes the JavaBeans property canManageSuperAdmin.
     */
    public boolean isCanManageSuperAdmin() {
        return canManageSuperAdmin;
    }

    public void setCanManageSuperAdmin(boolean canManageSuperAdmin) {
        this.canManageSuperAdmin = canManageSuperAdmin;
    }

    public boolean isCanCreateSuperAdmin() {
        return canCreateSuperAdmin;
    }

    public void setCanCreateSuperAdmin(boolean canCreateSuperAdmin) {
        this.canCreateSuperAdmin = canCreateSuperAdmin;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    /**
     * Pair it with the flag it explains, so the client can tell which capability was refused.
     */
    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
