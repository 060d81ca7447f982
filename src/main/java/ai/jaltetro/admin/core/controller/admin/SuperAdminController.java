/*
 * Exposes HTTP endpoints that list super-admin users, create them, promote or demote them and
 * reset their passwords, handing each operation to SuperAdminManagementService. Every endpoint
 * first resolves the caller's id with extractUserId. That method prefers an id already held in
 * RequestContext and otherwise validates a Bearer token through JwtTokenService. When no id is
 * found, the endpoint answers with code 401. The write endpoints also pass the client IP and
 * User-Agent on to the service. Failures come back as an ApiResponse error code inside an HTTP 200
 * response, and the exception type or message decides the code.
 */
package ai.jaltetro.admin.core.controller.admin;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.CreateSuperAdminRequest;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.auth.ResetSuperAdminPasswordRequest;
import ai.jaltetro.admin.core.dto.auth.SuperAdminOperatorPermissionResponse;
import ai.jaltetro.admin.core.dto.auth.SuperAdminUserResponse;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.SsoUserGuardService;
import ai.jaltetro.admin.core.service.auth.SuperAdminManagementService;
import ai.jaltetro.admin.core.util.RequestContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin/super-admins")
public class SuperAdminController {

    /**
     * The management service does the super-admin work. The SSO guard is consulted before any
     * password reset. The token service is used only when RequestContext holds no user id.
     */
    private final SuperAdminManagementService superAdminManagementService;
    private final SsoUserGuardService ssoUserGuardService;
    private final JwtTokenService jwtTokenService;

    public SuperAdminController(SuperAdminManagementService superAdminManagementService,
                                SsoUserGuardService ssoUserGuardService,
                                JwtTokenService jwtTokenService) {
        this.superAdminManagementService = superAdminManagementService;
        this.ssoUserGuardService = ssoUserGuardService;
        this.jwtTokenService = jwtTokenService;
    }

    @GetMapping("/operators")
    public ResponseEntity<ApiResponse<SuperAdminOperatorPermissionResponse>> getOperatorPermission(
            @RequestHeader(value = "Authorization", required = false) String authHeader) {
        String userId = extractUserId(authHeader);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        }
        // There is no try block here, so an exception thrown by the service is not turned into an
        // ApiResponse error and propagates out of the controller.
        return ResponseEntity.ok(ApiResponse.success(superAdminManagementService.getOperatorPermission(userId)));
    }

    @GetMapping
    public ResponseEntity<ApiResponse<PagedResponse<SuperAdminUserResponse>>> listSuperAdmins(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @RequestParam(value = "mode", defaultValue = "all") String mode,
            @RequestParam(value = "search", required = false) String search,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "size", defaultValue = "20") int size) {
        String userId = extractUserId(authHeader);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        }
        try {
            // The operator's permission is checked on every list call. When canManageSuperAdmin is
            // false, the response is 403 with the service's reason code, or with
            // SUPER_ADMIN_NOT_WHITELISTED if the service gave none.
            SuperAdminOperatorPermissionResponse permission = superAdminManagementService.getOperatorPermission(userId);
            if (!permission.isCanManageSuperAdmin()) {
                return ResponseEntity.ok(ApiResponse.error(403,
                        permission.getReasonCode() != null ? permission.getReasonCode() : "SUPER_ADMIN_NOT_WHITELISTED"));
            }
            return ResponseEntity.ok(ApiResponse.success(superAdminManagementService.listSuperAdmins(mode, search, page, size)));
        } catch (Exception e) {
            // Any exception from either the permission check or the listing is reported as 403
            // with the exception's message.
            return ResponseEntity.ok(ApiResponse.error(403, e.getMessage()));
        }
    }

    @PostMapping
    public ResponseEntity<ApiResponse<SuperAdminUserResponse>> createSuperAdmin(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @RequestBody @Valid CreateSuperAdminRequest request,
            HttpServletRequest httpRequest) {
        // The write endpoints need a numeric id. A token whose user id cannot be parsed as a long
        // is treated like a missing token and yields 401.
        Long operatorUserId = extractUserIdAsLong(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        }
        try {
            SuperAdminUserResponse result = superAdminManagementService.createSuperAdmin(
                    operatorUserId, request, getClientIp(httpRequest), httpRequest.getHeader("User-Agent"));
            return ResponseEntity.ok(ApiResponse.success(result));
        } catch (SecurityException e) {
            // SecurityException is caught before the general clause, so it maps straight to 403
            // and never reaches resolveCreateSuperAdminErrorCode.
            return ResponseEntity.ok(ApiResponse.error(403, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(resolveCreateSuperAdminErrorCode(e), e.getMessage()));
        }
    }

    @PostMapping("/{userId}/promote")
    public ResponseEntity<ApiResponse<SuperAdminUserResponse>> promoteToSuperAdmin(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable Long userId,
            HttpServletRequest httpRequest) {
        Long operatorUserId = extractUserIdAsLong(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        }
        try {
            // SecurityException maps to 403, IllegalStateException to 409 and any other exception
            // to 400. The specific clauses must stay ahead of the general Exception clause.
            SuperAdminUserResponse result = superAdminManagementService.promoteToSuperAdmin(
                    operatorUserId, userId, getClientIp(httpRequest), httpRequest.getHeader("User-Agent"));
            return ResponseEntity.ok(ApiResponse.success(result));
        } catch (SecurityException e) {
            return ResponseEntity.ok(ApiResponse.error(403, e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.ok(ApiResponse.error(409, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(400, e.getMessage()));
        }
    }

    @PostMapping("/{userId}/demote")
    public ResponseEntity<ApiResponse<SuperAdminUserResponse>> demoteSuperAdmin(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable Long userId,
            HttpServletRequest httpRequest) {
        Long operatorUserId = extractUserIdAsLong(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        }
        try {
            // Uses the same error mapping as promotion.
            SuperAdminUserResponse result = superAdminManagementService.demoteSuperAdmin(
                    operatorUserId, userId, getClientIp(httpRequest), httpRequest.getHeader("User-Agent"));
            return ResponseEntity.ok(ApiResponse.success(result));
        } catch (SecurityException e) {
            return ResponseEntity.ok(ApiResponse.error(403, e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.ok(ApiResponse.error(409, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(400, e.getMessage()));
        }
    }

    @PostMapping("/{userId}/reset-password")
    public ResponseEntity<ApiResponse<Boolean>> resetSuperAdminPassword(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable Long userId,
            @RequestBody @Valid ResetSuperAdminPasswordRequest request,
            HttpServletRequest httpRequest) {
        Long operatorUserId = extractUserIdAsLong(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        }

        try {
            // The SSO guard runs first, so a user it rejects is never passed to the service's
            // password reset.
            ssoUserGuardService.assertAllowedForPasswordReset(userId);
            superAdminManagementService.resetSuperAdminPassword(
                    operatorUserId, userId, request, getClientIp(httpRequest), httpRequest.getHeader("User-Agent"));
            return ResponseEntity.ok(ApiResponse.success(true));
        } catch (ApiBusinessException e) {
            // An ApiBusinessException from either call keeps its own error code and message
            // instead of one of the fixed codes below.
            return ResponseEntity.ok(ApiResponse.error(e.getErrorCode(), e.getMessageToUse()));
        } catch (SecurityException e) {
            return ResponseEntity.ok(ApiResponse.error(403, e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.ok(ApiResponse.error(409, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.ok(ApiResponse.error(400, e.getMessage()));
        }
    }

    /**
     * A non-blank id in RequestContext wins. Otherwise only an Authorization header that starts
     * with "Bearer " and carries a token passing validateToken yields an id. A missing header,
     * another scheme or an invalid token all give null.
     */
    private String extractUserId(String authHeader) {
        String fromContext = RequestContext.getUserId();
        if (fromContext != null && !fromContext.isBlank()) {
            return fromContext;
        }
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ", so the token starts right after the space. A lowercase
            // "bearer " prefix falls through to null.
            String token = authHeader.substring(7);
            if (!jwtTokenService.validateToken(token)) {
                return null;
            }
            return jwtTokenService.getUserIdFromToken(token);
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the id is not numeric, for example "abc", so callers
     * handle it the same way as missing authentication.
     */
    private Long extractUserIdAsLong(String authHeader) {
        String userId = extractUserId(authHeader);
        if (userId == null) {
            return null;
        }
        try {
            return Long.parseLong(userId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses X-Forwarded-For when that header is present and not "unknown", and the socket peer
     * address otherwise. When the value lists several entries separated by commas, only the first
     * one, trimmed, is kept; for example "a, b" becomes "a".
     */
    private String getClientIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        if (ip != null && ip.contains(",")) {
            ip = ip.split(",")[0].trim();
        }
        return ip;
    }

    /**
     * Maps a failed creation to a code by exact, case-sensitive comparison of the exception
     * message. A duplicate email or any of the four role conflict codes gives 409. A null or blank
     * message, ROLE_BINDING_INVALID and any other text give 400, so a reworded service message
     * falls back to 400.
     */
    private int resolveCreateSuperAdminErrorCode(Exception e) {
        String message = e == null ? null : e.getMessage();
        if (message == null || message.isBlank()) {
            return 400;
        }
        if ("Email already exists".equals(message)) {
            return 409;
        }
        if ("ROLE_DUPLICATE_MAPPING".equals(message)
                || "ROLE_CONFLICT_ORG_ADMIN_COVERAGE".equals(message)
                || "ROLE_CONFLICT_PROJECT_ADMIN_COVERAGE".equals(message)
                || "ROLE_PROJECT_SLOT_OVERFLOW".equals(message)) {
            return 409;
        }
        if ("ROLE_BINDING_INVALID".equals(message)) {
            return 400;
        }
        return 400;
    }
}
