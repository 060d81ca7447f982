package ai.jaltetro.admin.core.controller.user;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.RemoveUserAccessRequest;
import ai.jaltetro.admin.core.dto.auth.SaveAdminUserEditRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRequest;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.exception.UnifiedApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.AuthorizationFacade;
import ai.jaltetro.admin.core.service.auth.EditableUserProfileNameValidator;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.RuleService;
import ai.jaltetro.admin.core.service.auth.ScopedRoleConflictValidator;
import ai.jaltetro.admin.core.service.auth.ScopedRuleMappingNormalizer;
import ai.jaltetro.admin.core.service.auth.SsoUserGuardService;
import ai.jaltetro.admin.core.service.auth.UserDbService;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserRegisterSources;
import ai.jaltetro.admin.core.service.auth.UserRoleBatchUpsertSupportService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;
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
public class UserManagementController {

    private static final LoggerUtil log = LoggerUtil.of(UserManagementController.class);

    private static final String GLOBAL_SCOPE = "*";

    private final AuthorizationFacade authorizationFacade;
    private final UserDbService userDbService;
    private final UserPermissionMappingService permissionMappingService;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final ProjectService projectService;
    private final ProjectCollectionService projectCollectionService;
    private final JwtTokenService jwtTokenService;
    private final SsoUserGuardService ssoUserGuardService;
    private final UserService userService;
    private final RuleService ruleService;
    private final UserRoleBatchUpsertSupportService batchUpsertSupportService;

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
        this.authorizationFacade = authorizationFacade;
        this.userDbService = userDbService;
        this.permissionMappingService = permissionMappingService;
        this.userRuleMappingRepository = userRuleMappingRepository;
        this.projectService = projectService;
        this.projectCollectionService = projectCollectionService;
        this.jwtTokenService = jwtTokenService;
        this.ssoUserGuardService = ssoUserGuardService;
        this.userService = userService;
        this.ruleService = ruleService;
        this.batchUpsertSupportService = batchUpsertSupportService;
    }

    @Operation(summary = "List collection users", description = "One entry per mapping row of the collection and its projects.")
    @GetMapping("/collections/{collectionId}/users")
    public ResponseEntity<ApiResponse<List<UserPermissionMappingService.CollectionUserInfo>>> listCollectionUsers(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("collectionId") String collectionId) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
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
        ApiResponse<BatchUserRoleMappingUpsertResponse> denied = checkCanManageTarget(operatorUserId, collectionId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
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
        String requestCollectionId = trimToNull(request.getCollectionId());
        String projectId = trimToNull(request.getProjectId());
        if (requestCollectionId != null && !requestCollectionId.equals(collectionId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "collectionId is outside the managed collection"));
        }
        if (projectId != null) {
            Optional<Project> project = projectService.findById(projectId);
            if (project.isEmpty() || !collectionId.equals(project.get().getCollectionId())) {
                return ResponseEntity.ok(ApiResponse.error(ErrorCode.PROJECT_NOT_FOUND));
            }
        }
        try {
            userService.lockUserForRoleMutation(userId);
            int deleted = projectId != null
                    ? permissionMappingService.removeUserAccessForProject(userId, projectId, operatorUserId)
                    : permissionMappingService.removeUserAccessForCollection(userId, collectionId);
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
        List<BatchUserRoleMappingUpsertRequest.Operation> operations = new ArrayList<>();
        if (request.getRuleName() != null && !request.getRuleName().isBlank()) {
            BatchUserRoleMappingUpsertRequest.Operation op = new BatchUserRoleMappingUpsertRequest.Operation();
            op.setAction(request.getMappingId() != null ? "update" : "add");
            op.setMappingId(request.getMappingId());
            op.setRuleName(request.getRuleName());
            op.setCollectionId(request.getCollectionId());
            op.setProjectId(request.getProjectId());
            operations.add(op);
        }
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, collectionId, null,
                request.getFirstName(), request.getLastName(), operations, httpRequest));
    }

    /**
     * Order: profile check, operations on a working copy, final-state validation (scope, then
     * conflicts), then the profile write and the mapping write. A failure before the writes leaves
     * everything as it was.
     */
    private ApiResponse<BatchUserRoleMappingUpsertResponse> applyBatch(
            String operatorUserId, Long userId, String collectionId, String requestId, String firstName,
            String lastName, List<BatchUserRoleMappingUpsertRequest.Operation> operations,
            HttpServletRequest httpRequest) {
        List<BatchUserRoleMappingUpsertRequest.Operation> ops = operations == null ? List.of() : operations;
        try {
            userService.lockUserForRoleMutation(userId);
            UpdateUserRequest profileUpdate = checkProfile(userId, firstName, lastName);

            BatchUserRoleMappingUpsertResponse response = new BatchUserRoleMappingUpsertResponse();
            response.setRequestId(requestId);
            List<UserRuleMappingEntity> existing = ops.isEmpty() ? List.of() : userRuleMappingRepository.findByUserId(userId);
            List<UserRuleMappingEntity> draft = batchUpsertSupportService.cloneMappings(existing);
            // Per operation, the mapping it leaves behind (null for a remove or a failure).
            List<UserRuleMappingEntity> outcomes = new ArrayList<>();
            String firstFailure = null;
            for (int i = 0; i < ops.size(); i++) {
                BatchUserRoleMappingUpsertRequest.Operation op = ops.get(i);
                String action = op == null || op.getAction() == null ? "" : op.getAction().trim().toLowerCase(Locale.ROOT);
                BatchUserRoleMappingUpsertResponse.ItemResult item = new BatchUserRoleMappingUpsertResponse.ItemResult(i, action, false);
                response.getResults().add(item);
                try {
                    outcomes.add(applyOperation(operatorUserId, userId, collectionId, action, op, draft));
                    item.setSuccess(true);
                } catch (IllegalArgumentException e) {
                    outcomes.add(null);
                    item.setMessage(e.getMessage());
                    firstFailure = firstFailure == null ? e.getMessage() : firstFailure;
                }
            }
            if (firstFailure != null) {
                response.setSuccess(false);
                return new ApiResponse<>(ErrorCode.BAD_REQUEST.getCode(), firstFailure, response);
            }

            if (!ops.isEmpty()) {
                List<ScopedRuleMappingNormalizer.ScopedMapping> finalState = batchUpsertSupportService.toScopedMappings(draft);
                assertSingleScopeInCollection(finalState, collectionId);
                ScopedRoleConflictValidator.validateFinalState(finalState, countProjectsByCollection(finalState));
            }

            if (profileUpdate != null) {
                userDbService.updateUser(userId, profileUpdate);
            }
            if (!ops.isEmpty()) {
                batchUpsertSupportService.persistDraft(existing, draft, id -> {
                    userRuleMappingRepository.deleteById(id);
                    // Deletes reach the database before the saves, so a freed key can be taken.
                    userRuleMappingRepository.flush();
                }, userRuleMappingRepository::saveAll);
                List<UserRoleBatchUpsertSupportService.BatchSuccessTrace> traces = new ArrayList<>();
                for (int i = 0; i < outcomes.size(); i++) {
                    traces.add(batchUpsertSupportService.toSuccessTrace(i, outcomes.get(i)));
                }
                batchUpsertSupportService.applyBatchPersistedMappings(
                        response.getResults(), traces, userRuleMappingRepository.findByUserId(userId));
            }
            response.setSuccess(true);
            log.info("Saved user roles in collection",
                    new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                    new LogTag("collection_id", collectionId), new LogTag("operations", ops.size()),
                    new LogTag("client_ip", getClientIp(httpRequest)),
                    new LogTag("user_agent", httpRequest.getHeader("User-Agent")));
            return ApiResponse.success(response);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Applies one operation to the working copy and returns the mapping it leaves, or null for a
     * remove. Operations and the mappings they touch must lie in the managed collection.
     */
    private UserRuleMappingEntity applyOperation(String operatorUserId, Long userId, String collectionId,
                                                 String action, BatchUserRoleMappingUpsertRequest.Operation op,
                                                 List<UserRuleMappingEntity> draft) {
        switch (action) {
            case "add": {
                UserRuleMappingEntity entity = new UserRuleMappingEntity();
                entity.setUserId(userId);
                applyScopedMapping(operatorUserId, collectionId, entity, op);
                draft.add(entity);
                return entity;
            }
            case "update": {
                UserRuleMappingEntity entity = findDraftMapping(draft, op.getMappingId(), collectionId);
                applyScopedMapping(operatorUserId, collectionId, entity, op);
                return entity;
            }
            case "remove": {
                draft.remove(findDraftMapping(draft, op.getMappingId(), collectionId));
                return null;
            }
            default:
                throw new IllegalArgumentException("Invalid action");
        }
    }

    private void applyScopedMapping(String operatorUserId, String collectionId, UserRuleMappingEntity entity,
                                    BatchUserRoleMappingUpsertRequest.Operation op) {
        if (op.getCollectionId() == null || !collectionId.equals(op.getCollectionId().trim())) {
            throw new IllegalArgumentException("collectionId is outside the managed collection");
        }
        ScopedRuleMappingNormalizer.ScopedMapping scoped = ScopedRuleMappingNormalizer.normalize(
                op.getRuleName(), op.getCollectionId(), op.getProjectId(), projectService, projectCollectionService);
        String operatorLevel = permissionMappingService.getTopAccessLevel(operatorUserId);
        // An operator cannot hand out a role ranked above its own top level.
        if (permissionMappingService.getAccessLevelPriority(scoped.ruleName())
                > permissionMappingService.getAccessLevelPriority(operatorLevel)) {
            throw new SecurityException("Cannot grant a role above your own access level");
        }
        entity.setRuleName(scoped.ruleName());
        entity.setRuleId(ruleService.getRuleIdByName(scoped.ruleName()));
        entity.setCollectionId(scoped.collectionId());
        entity.setProjectId(scoped.projectId());
    }

    private UserRuleMappingEntity findDraftMapping(List<UserRuleMappingEntity> draft, Long mappingId, String collectionId) {
        for (UserRuleMappingEntity entity : draft) {
            if (mappingId != null && mappingId.equals(entity.getId())) {
                if (!collectionId.equals(entity.getCollectionId())) {
                    throw new IllegalArgumentException("Mapping is outside the managed collection: " + mappingId);
                }
                return entity;
            }
        }
        throw new IllegalArgumentException("Mapping not found: " + mappingId);
    }

    /**
     * In the managed collection a user holds either the collection-wide user role or roles on
     * single projects, not both.
     */
    private void assertSingleScopeInCollection(List<ScopedRuleMappingNormalizer.ScopedMapping> finalState,
                                               String collectionId) {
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

    /**
     * Checks the name fields and returns the change to store, or null when the names stay. Names
     * are checked when they change or when the account's profile is admin-editable.
     */
    private UpdateUserRequest checkProfile(Long userId, String firstName, String lastName) {
        Optional<User> user = userService.findById(String.valueOf(userId));
        String storedFirstName = user.map(User::getFirstName).orElse(null);
        String storedLastName = user.map(User::getLastName).orElse(null);
        boolean nameChange = isNameChange(firstName, storedFirstName) || isNameChange(lastName, storedLastName);
        boolean editable = user.map(u -> UserRegisterSources.allowsAdminEditableDisplayName(u.getRegisterSource())).orElse(false);
        if (nameChange) {
            ssoUserGuardService.assertAllowedForNameUpdate(userId);
        }
        if (!nameChange && !editable) {
            return null;
        }
        String newFirstName = firstName != null ? firstName : storedFirstName;
        String newLastName = lastName != null ? lastName : storedLastName;
        EditableUserProfileNameValidator.validateOrThrow(newFirstName, newLastName);
        if (!nameChange) {
            return null;
        }
        UpdateUserRequest update = new UpdateUserRequest();
        update.setFirstName(EditableUserProfileNameValidator.trimFirstName(newFirstName));
        update.setLastName(EditableUserProfileNameValidator.trimLastName(newLastName));
        return update;
    }

    private static boolean isNameChange(String requested, String stored) {
        return requested != null && !requested.trim().equals(stored == null ? "" : stored.trim());
    }

    private Map<String, Integer> countProjectsByCollection(List<ScopedRuleMappingNormalizer.ScopedMapping> mappings) {
        Map<String, Integer> counts = new HashMap<>();
        for (ScopedRuleMappingNormalizer.ScopedMapping mapping : mappings) {
            String id = mapping.collectionId();
            if (id != null && !id.isBlank() && !GLOBAL_SCOPE.equals(id)) {
                counts.computeIfAbsent(id, key -> projectService.findByCollectionId(key).size());
            }
        }
        return counts;
    }

    private boolean canManageCollection(String operatorUserId, String collectionId) {
        return authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)
                || permissionMappingService.hasAdminAccessToCollection(operatorUserId, collectionId);
    }

    /**
     * The operator must manage the collection and rank above the target; whitelisted super-admin
     * operators are protected.
     */
    private <T> ApiResponse<T> checkCanManageTarget(String operatorUserId, String collectionId, Long targetUserId) {
        if (!canManageCollection(operatorUserId, collectionId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN);
        }
        if (authorizationFacade.isProtectedWhitelistUser(targetUserId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "SUPER_ADMIN_OPERATOR_PROTECTED");
        }
        int operatorPriority = permissionMappingService.getAccessLevelPriority(
                permissionMappingService.getTopAccessLevel(operatorUserId));
        int targetPriority = permissionMappingService.getAccessLevelPriority(
                permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId)));
        if (operatorPriority <= targetPriority) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "Target user's access level is not below yours");
        }
        return null;
    }

    private <T> ApiResponse<T> toErrorResponse(Exception e) {
        markRollbackOnly();
        if (e instanceof UnifiedApiBusinessException ex) {
            return ApiResponse.error(ex);
        }
        if (e instanceof ApiBusinessException ex) {
            return ApiResponse.error(ex);
        }
        if (e instanceof SecurityException) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), e.getMessage());
        }
        if (e instanceof IllegalArgumentException) {
            String message = e.getMessage();
            if ("ROLE_SCOPE_MISMATCH".equals(message)
                    || "ROLE_DUPLICATE_MAPPING".equals(message)
                    || "ROLE_CONFLICT_ORG_ADMIN_COVERAGE".equals(message)
                    || "ROLE_CONFLICT_PROJECT_ADMIN_COVERAGE".equals(message)
                    || "ROLE_PROJECT_SLOT_OVERFLOW".equals(message)) {
                return ApiResponse.error(ErrorCode.CONFLICT.getCode(), message);
            }
            return ApiResponse.error(ErrorCode.BAD_REQUEST.getCode(), message);
        }
        log.error("User management operation failed", e);
        return ApiResponse.error(ErrorCode.INTERNAL_ERROR);
    }

    /**
     * Errors are answered in the body, so a write already made in this request is rolled back here.
     */
    private void markRollbackOnly() {
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
    }

    private static String trimToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    private String extractUserId(String authHeader) {
        String fromContext = RequestContext.getUserId();
        if (fromContext != null && !fromContext.isBlank()) {
            return fromContext;
        }
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7);
            if (!jwtTokenService.validateToken(token)) {
                return null;
            }
            return jwtTokenService.getUserIdFromToken(token);
        }
        return null;
    }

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
}
