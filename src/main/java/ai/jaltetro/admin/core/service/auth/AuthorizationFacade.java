/*
 * Decides whether an operator may maintain or create super-admin accounts. It combines three
 * inputs: the global-access check from UserPermissionMappingService, an active row in the
 * super-admin whitelist, and whether RegisterSourcePolicy classes the operator as SSO-registered.
 * getSuperAdminOperatorPermission builds the full answer with a reason code. The two assert
 * methods reuse that answer and turn a denial into an exception. The facade keeps no state of its
 * own beyond its injected collaborators.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.SuperAdminOperatorPermissionResponse;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperatorWhitelistRepository;
import ai.jaltetro.admin.core.repository.auth.UserRepository;

import org.springframework.stereotype.Service;

/**
 * Unified permission entry for user lifecycle and profile capability decisions.
 */
@Service
public class AuthorizationFacade {

    /**
     * Whitelist lookups match this exact status string, so whitelist rows with any other status
     * never grant anything.
     */
    private static final String ACTIVE = "active";

    private final UserPermissionMappingService userPermissionMappingService;
    private final SuperAdminOperatorWhitelistRepository whitelistRepository;
    private final UserRepository userRepository;
    private final RegisterSourcePolicy registerSourcePolicy;

    public AuthorizationFacade(
            UserPermissionMappingService userPermissionMappingService,
            SuperAdminOperatorWhitelistRepository whitelistRepository,
            UserRepository userRepository,
            RegisterSourcePolicy registerSourcePolicy
    ) {
        this.userPermissionMappingService = userPermissionMappingService;
        this.whitelistRepository = whitelistRepository;
        this.userRepository = userRepository;
        this.registerSourcePolicy = registerSourcePolicy;
    }

    public boolean hasGlobalUserManagementAccess(String userId) {
        return userPermissionMappingService.hasGlobalAccess(userId);
    }

    /**
     * A null id returns false without querying the repository.
     */
    public boolean isProtectedWhitelistUser(Long userId) {
        if (userId == null) {
            return false;
        }
        return whitelistRepository.findByOperatorUserIdAndStatus(userId, ACTIVE).isPresent();
    }

    /**
     * A failed id parse or a missing global access denies both capabilities and returns early.
     * Otherwise the two capabilities are decided separately. Manage depends only on the whitelist,
     * and create depends only on the register source.
     */
    public SuperAdminOperatorPermissionResponse getSuperAdminOperatorPermission(String operatorUserId) {
        SuperAdminOperatorPermissionResponse response = new SuperAdminOperatorPermissionResponse();
        // Create starts false so that both early returns deny it without setting it again. Manage
        // is set on every path.
        response.setCanCreateSuperAdmin(false);
        Long operatorId = parseUserId(operatorUserId);
        if (operatorId == null) {
            response.setCanManageSuperAdmin(false);
            response.setReasonCode("INVALID_OPERATOR");
            response.setMessage("Invalid operator user id");
            return response;
        }

        // The raw string is passed here, not the parsed Long, so the global check sees the id as
        // the caller sent it, including any padding.
        if (!userPermissionMappingService.hasGlobalAccess(operatorUserId)) {
            response.setCanManageSuperAdmin(false);
            response.setReasonCode("NOT_GLOBAL_SUPER_ADMIN");
            response.setMessage("Only super-admin can access this capability");
            return response;
        }

        // If no user row exists, the operator is null. That null goes straight to isSsoRegistered,
        // which decides how it is classified.
        UserEntity operator = userRepository.findById(operatorId).orElse(null);
        boolean whitelisted = whitelistRepository.findByOperatorUserIdAndStatus(operatorId, ACTIVE).isPresent();
        boolean ssoOperator = registerSourcePolicy.isSsoRegistered(operator);
        // For example, a whitelisted BANK_SSO operator gets manage true and create false. A
        // non-whitelisted LOCAL operator gets manage false and create true.
        response.setCanManageSuperAdmin(whitelisted);
        response.setCanCreateSuperAdmin(!ssoOperator);

        // When the operator is both SSO and not whitelisted, the SSO reason wins. A whitelisted
        // non-SSO operator gets no reason code at all.
        if (ssoOperator) {
            response.setReasonCode("SSO_OPERATOR_CREATE_FORBIDDEN");
            response.setMessage("SSO registered operator cannot create password-based users");
        } else if (!whitelisted) {
            response.setReasonCode("SUPER_ADMIN_NOT_WHITELISTED");
            response.setMessage("Current account has no super-admin maintenance permission");
        }
        return response;
    }

    /**
     * Reuses the full permission check by passing the id as a string. A denial raises
     * SecurityException with the reason code, so a non-whitelisted SSO operator fails with
     * SSO_OPERATOR_CREATE_FORBIDDEN rather than SUPER_ADMIN_NOT_WHITELISTED.
     */
    public void assertCanManageSuperAdmin(Long operatorUserId) {
        if (operatorUserId == null) {
            throw new IllegalArgumentException("Invalid operator");
        }
        SuperAdminOperatorPermissionResponse permission = getSuperAdminOperatorPermission(String.valueOf(operatorUserId));
        if (!permission.isCanManageSuperAdmin()) {
            throw new SecurityException(permission.getReasonCode() == null
                    ? "SUPER_ADMIN_NOT_WHITELISTED"
                    : permission.getReasonCode());
        }
    }

    /**
     * A non-whitelisted LOCAL operator passes this check, because create ignores the whitelist. A
     * caller without global access fails with NOT_GLOBAL_SUPER_ADMIN.
     */
    public void assertCanCreateSuperAdmin(Long operatorUserId) {
        if (operatorUserId == null) {
            throw new IllegalArgumentException("Invalid operator");
        }
        SuperAdminOperatorPermissionResponse permission = getSuperAdminOperatorPermission(String.valueOf(operatorUserId));
        if (!permission.isCanCreateSuperAdmin()) {
            throw new SecurityException(permission.getReasonCode() == null
                    ? "SSO_OPERATOR_CREATE_FORBIDDEN"
                    : permission.getReasonCode());
        }
    }

    /**
     * The id is trimmed before parsing, so " 10 " becomes 10. Null, blank, non-numeric or
     * out-of-range input such as "abc" or a 20-digit number yields null, because every parse
     * exception is caught.
     */
    private Long parseUserId(String userId) {
        if (userId == null || userId.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(userId.trim());
        } catch (Exception ex) {
            return null;
        }
    }
}
