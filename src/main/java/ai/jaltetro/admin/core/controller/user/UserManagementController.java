/*
 * REST endpoints that let an operator list and change the role mappings of users within one
 * collection named in the path. Each endpoint resolves the operator through extractUserId and then
 * authorizes: listings need canManageCollection, while changes go through checkCanManageTarget,
 * which also ranks the operator against the target. Changes are delegated to the base class,
 * applyBatch or removeAccess, inside a transaction. The overridden hooks confine every operation,
 * touched mapping and final state to the path collection. Error answers come from the base
 * toErrorResponse, which also rolls the transaction back.
 */
package ai.jaltetro.admin.core.controller.user;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.RemoveUserAccessRequest;
import ai.jaltetro.admin.core.dto.auth.SaveAdminUserEditRequest;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.AuthorizationFacade;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.RuleService;
import ai.jaltetro.admin.core.service.auth.ScopedRuleMappingNormalizer;
import ai.jaltetro.admin.core.service.auth.SsoUserGuardService;
import ai.jaltetro.admin.core.service.auth.UserDbService;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserRoleBatchUpsertSupportService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Organization-scoped user management: an org-admin (or an operator with global access) manages
 * the users of one collection. Every change is limited to the collection in the path, and the
 * operator must rank above the target user. Every outcome is sent as HTTP 200 with the status
 * code in the ApiResponse body.
 */
@RestController
@RequestMapping("/api/user-management")
@Tag(name = "User Management", description = "Organization-scoped user and role mapping management")
public class UserManagementController extends AbstractUserMappingController {

    /**
     * Spring supplies every collaborator, and each is passed unchanged to the base class.
     */
    public UserManagementController(AuthorizationFacade authorizationFacade,
                                    UserDbService userDbService,
                                    UserPermissionMappingService permissionMappingService,
                                    UserRuleMappingRepository userRuleMappingRepository,
                                    ProjectService projectService,
                                    ProjectCollectionService projectCollectionService,
                                    JwtTokenService jwtTokenService,
                                    SsoUserGuardService ssoUserGuardService,
                                    UserService userService,
                                    RuleService ruleService,
                                    UserRoleBatchUpsertSupportService batchUpsertSupportService) {
        super(authorizationFacade, userDbService, permissionMappingService, userRuleMappingRepository,
                projectService, projectCollectionService, jwtTokenService, ssoUserGuardService, userService,
                ruleService, batchUpsertSupportService);
    }

    @Operation(summary = "List collection users", description = "One entry per mapping row of the collection and its projects.")
    @GetMapping("/collections/{collectionId}/users")
    public ResponseEntity<ApiResponse<List<UserPermissionMappingService.CollectionUserInfo>>> listCollectionUsers(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("collectionId") String collectionId) {
        // Missing or invalid credentials are answered before any authorization lookup.
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // Listing needs only the right to manage the collection; no rank comparison with the
        // listed users applies.
        if (!canManageCollection(operatorUserId, collectionId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN));
        }
        return ResponseEntity.ok(ApiResponse.success(permissionMappingService.getUsersForCollection(collectionId)));
    }

    @Operation(summary = "List project users", description = "Users of a project, including those covered by a collection-wide role, highest access first.")
    @GetMapping("/projects/{projectId}/users")
    public ResponseEntity<ApiResponse<List<UserPermissionMappingService.ProjectUserInfo>>> listProjectUsers(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("projectId") String projectId) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // The collection to authorize against comes from the stored project, so an unknown project
        // id is answered with PROJECT_NOT_FOUND before the access check.
        Optional<Project> project = projectService.findById(projectId);
        if (project.isEmpty()) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
        }
        if (!canManageCollection(operatorUserId, project.get().getCollectionId())) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN));
        }
        return ResponseEntity.ok(ApiResponse.success(permissionMappingService.getUsersForProject(projectId)));
    }

    @Operation(summary = "Batch upsert rule mappings in a collection", description = "Applies add/update/remove operations inside the collection and an optional name change all-or-nothing; only the final state is validated.")
    @PostMapping("/collections/{collectionId}/users/{userId}/mappings/batch")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> batchUpsertUserRuleMappingsScoped(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("userId") Long userId,
            @PathVariable("collectionId") String collectionId,
            @RequestBody BatchUserRoleMappingUpsertRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // Authorization comes before applyBatch, so a refused operator triggers none of its lock,
        // read or write steps.
        ApiResponse<BatchUserRoleMappingUpsertResponse> denied = checkCanManageTarget(operatorUserId, collectionId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        // The hooks compare against the path collection id, and the request's own id is echoed in
        // the response.
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, collectionId, request.getRequestId(),
                request.getFirstName(), request.getLastName(), request.getOperations(), httpRequest));
    }

    @Operation(summary = "Remove user access in a collection", description = "With projectId, removes the user's mappings on that project of the collection; otherwise all of the user's mappings in the collection.")
    @PostMapping("/collections/{collectionId}/users/{userId}/remove-access")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<Integer>> removeUserAccess(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("collectionId") String collectionId,
            @PathVariable("userId") Long userId,
            @RequestBody RemoveUserAccessRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        ApiResponse<Integer> denied = checkCanManageTarget(operatorUserId, collectionId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        // Body ids are optional, and blank values count as absent. A body collectionId, once
        // trimmed, must equal the path id: " c1 " passes for path c1, while "c2" is FORBIDDEN.
        String requestCollectionId = trimToNull(request.getCollectionId());
        String projectId = trimToNull(request.getProjectId());
        if (requestCollectionId != null && !requestCollectionId.equals(collectionId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "collectionId is outside the managed collection"));
        }
        // The project must exist and belong to the path collection; either failure gives the same
        // PROJECT_NOT_FOUND.
        if (projectId != null) {
            Optional<Project> project = projectService.findById(projectId);
            if (project.isEmpty() || !collectionId.equals(project.get().getCollectionId())) {
                return ResponseEntity.ok(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
            }
        }
        try {
            // With no projectId, the user's mappings in the path collection are removed.
            int deleted = removeAccess(operatorUserId, userId, collectionId, projectId);
            log.info("Removed user access in collection",
                    new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                    new LogTag("collection_id", collectionId), new LogTag("deleted", deleted),
                    new LogTag("client_ip", getClientIp(httpRequest)));
            return ResponseEntity.ok(ApiResponse.success(deleted));
        } catch (Exception e) {
            return ResponseEntity.ok(toErrorResponse(e));
        }
    }

    @Operation(summary = "Save user edit in a collection", description = "Saves the edit form: name fields and one mapping of the collection (update when mappingId is set, add otherwise; none when ruleName is blank).")
    @PostMapping("/collections/{collectionId}/users/{userId}/edit")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> saveUserEdit(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("collectionId") String collectionId,
            @PathVariable("userId") Long userId,
            @RequestBody SaveAdminUserEditRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        ApiResponse<BatchUserRoleMappingUpsertResponse> denied = checkCanManageTarget(operatorUserId, collectionId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        // No request id is echoed for the edit form, and toEditOperations turns the form into at
        // most one operation.
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, collectionId, null,
                request.getFirstName(), request.getLastName(), toEditOperations(request), httpRequest));
    }

    /**
     * Operations must lie in the managed collection.
     */
    @Override
    protected void checkOperationScope(String collectionId, BatchUserRoleMappingUpsertRequest.Operation op) {
        // A null operation collectionId is refused. The operation's value is trimmed before
        // comparing, but the path id is not. This runs before normalization, so it sees the raw
        // request value.
        if (op.getCollectionId() == null || !collectionId.equals(op.getCollectionId().trim())) {
            throw new IllegalArgumentException("collectionId is outside the managed collection");
        }
    }

    /**
     * Mappings an operation touches must lie in the managed collection.
     */
    @Override
    protected void checkDraftMapping(String collectionId, UserRuleMappingEntity mapping) {
        // The comparison with the stored collection id is exact, so mappings of other collections,
        // including "*"-scoped ones, cannot be updated or removed from here.
        if (!collectionId.equals(mapping.getCollectionId())) {
            throw new IllegalArgumentException("Mapping is outside the managed collection: " + mapping.getId());
        }
    }

    /**
     * In the managed collection a user holds either the collection-wide user role or roles on
     * single projects, not both.
     */
    @Override
    protected void checkFinalState(String collectionId, List<ScopedRuleMappingNormalizer.ScopedMapping> finalState) {
        boolean collectionWide = false;
        boolean projectLevel = false;
        for (ScopedRuleMappingNormalizer.ScopedMapping mapping : finalState) {
            if (!collectionId.equals(mapping.collectionId())) {
                continue;
            }
            if (GLOBAL_SCOPE.equals(mapping.projectId())) {
                collectionWide |= "user".equals(mapping.ruleName());
            } else {
                projectLevel = true;
            }
        }
        if (collectionWide && projectLevel) {
            throw new IllegalArgumentException("ROLE_SCOPE_MISMATCH");
        }
    }

    @Override
    protected void logRolesSaved(String operatorUserId, Long userId, String collectionId,
                                 int operations, HttpServletRequest httpRequest) {
        // Unlike the access-removal log, this one also records the User-Agent header.
        log.info("Saved user roles in collection",
                new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                new LogTag("collection_id", collectionId), new LogTag("operations", operations),
                new LogTag("client_ip", getClientIp(httpRequest)),
                new LogTag("user_agent", httpRequest.getHeader("User-Agent")));
    }

    @Override
    protected String failureLogMessage() {
        // Used by toErrorResponse only for exceptions it has no specific code for.
        return "User management operation failed";
    }

    private boolean canManageCollection(String operatorUserId, String collectionId) {
        // Global user-management access is enough on its own; otherwise the operator needs admin
        // access to this particular collection.
        return authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)
                || permissionMappingService.hasAdminAccessToCollection(operatorUserId, collectionId);
    }

    /**
     * The operator must manage the collection and rank above the target; whitelisted super-admin
     * operators are protected.
     */
    private <T> ApiResponse<T> checkCanManageTarget(String operatorUserId, String collectionId, Long targetUserId) {
        // Checks run in order: collection rights, then protection of whitelisted targets, then
        // rank, and the first refusal is returned. The method is generic so each endpoint gets an
        // error of its own response type.
        if (!canManageCollection(operatorUserId, collectionId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN);
        }
        if (authorizationFacade.isProtectedWhitelistUser(targetUserId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "SUPER_ADMIN_OPERATOR_PROTECTED");
        }
        // Each side is reduced to the priority of its top access level, and the target's id is
        // passed as a string.
        int operatorPriority = permissionMappingService.getAccessLevelPriority(
                permissionMappingService.getTopAccessLevel(operatorUserId));
        int targetPriority = permissionMappingService.getAccessLevelPriority(
                permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId)));
        // The operator's rank must be strictly higher. Operator priority 5 against target priority
        // 5 is refused, although assertCanGrant lets the same operator grant a priority-5 role.
        if (operatorPriority <= targetPriority) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "Target user's access level is not below yours");
        }
        // Null means the operator may manage the target.
        return null;
    }
}
