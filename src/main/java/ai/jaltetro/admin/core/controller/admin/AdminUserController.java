package ai.jaltetro.admin.core.controller.admin;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.auth.RemoveUserAccessRequest;
import ai.jaltetro.admin.core.dto.auth.SaveAdminUserEditRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRuleMappingRequest;
import ai.jaltetro.admin.core.dto.auth.UserRuleMappingDetailResponse;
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
import ai.jaltetro.admin.core.service.auth.UserRuleMappingService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Global user management for operators with global user-management access (super-admin): user
 * list and detail, rule mapping edits, batch role upsert, access removal and the admin edit form.
 * Like SuperAdminController, every outcome is sent as HTTP 200 with the status code in the
 * ApiResponse body.
 */
@RestController
@RequestMapping("/api/admin/users")
@Tag(name = "Admin Users", description = "Global user and role mapping management (super-admin)")
public class AdminUserController {

    private static final LoggerUtil log = LoggerUtil.of(AdminUserController.class);

    private static final String GLOBAL_SCOPE = "*";

    private final AuthorizationFacade authorizationFacade;
    private final UserPermissionMappingService permissionMappingService;
    private final UserDbService userDbService;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final UserRuleMappingService userRuleMappingService;
    private final ProjectService projectService;
    private final ProjectCollectionService projectCollectionService;
    private final RuleService ruleService;
    private final JwtTokenService jwtTokenService;
    private final SsoUserGuardService ssoUserGuardService;
    private final UserService userService;
    private final UserRoleBatchUpsertSupportService batchUpsertSupportService;

    public AdminUserController(AuthorizationFacade authorizationFacade,
                               UserPermissionMappingService permissionMappingService,
                               UserDbService userDbService,
                               UserRuleMappingRepository userRuleMappingRepository,
                               UserRuleMappingService userRuleMappingService,
                               ProjectService projectService,
                               ProjectCollectionService projectCollectionService,
                               RuleService ruleService,
                               JwtTokenService jwtTokenService,
                               SsoUserGuardService ssoUserGuardService,
                               UserService userService,
                               UserRoleBatchUpsertSupportService batchUpsertSupportService) {
        this.authorizationFacade = authorizationFacade;
        this.permissionMappingService = permissionMappingService;
        this.userDbService = userDbService;
        this.userRuleMappingRepository = userRuleMappingRepository;
        this.userRuleMappingService = userRuleMappingService;
        this.projectService = projectService;
        this.projectCollectionService = projectCollectionService;
        this.ruleService = ruleService;
        this.jwtTokenService = jwtTokenService;
        this.ssoUserGuardService = ssoUserGuardService;
        this.userService = userService;
        this.batchUpsertSupportService = batchUpsertSupportService;
    }

    @Operation(summary = "List users", description = "One row per rule mapping (users without mappings get one 'none' row), filtered and paged.")
    @GetMapping
    public ResponseEntity<ApiResponse<PagedResponse<UserPermissionMappingService.UserMappingRowInfo>>> listUsers(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @RequestParam(value = "collectionId", required = false) String collectionId,
            @RequestParam(value = "projectId", required = false) String projectId,
            @RequestParam(value = "role", required = false)
            @Parameter(description = "super-admin | org-admin | project-admin | user | none") String role,
            @RequestParam(value = "search", required = false) String search,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "size", defaultValue = "20") int size) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        if (!authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN));
        }
        return ResponseEntity.ok(ApiResponse.success(
                permissionMappingService.getAllUserMappingRowsPaged(collectionId, projectId, role, search, page, size)));
    }

    @Operation(summary = "Get user detail", description = "Profile fields and top access level of one user.")
    @GetMapping("/{userId}")
    public ResponseEntity<ApiResponse<UserPermissionMappingService.AllUserInfo>> getUser(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("userId") Long userId) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        if (!authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN));
        }
        Optional<UserPermissionMappingService.AllUserInfo> info =
                permissionMappingService.getAllUserInfoByUserId(String.valueOf(userId));
        if (info.isEmpty()) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.NOT_FOUND, "User not found"));
        }
        return ResponseEntity.ok(ApiResponse.success(info.get()));
    }

    @Operation(summary = "Update one rule mapping", description = "Changes the rule and project of a mapping; the collection stays. The rule id follows the rule name.")
    @PutMapping("/{userId}/mappings/{mappingId}")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<UserRuleMappingDetailResponse>> updateUserRuleMapping(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("userId") Long userId,
            @PathVariable("mappingId") Long mappingId,
            @RequestBody UpdateUserRuleMappingRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        ApiResponse<UserRuleMappingDetailResponse> denied = checkCanManageTarget(operatorUserId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        try {
            userService.lockUserForRoleMutation(userId);
            Optional<UserRuleMappingEntity> mappingOpt = userRuleMappingRepository.findById(mappingId);
            if (mappingOpt.isEmpty() || !userId.equals(mappingOpt.get().getUserId())) {
                return ResponseEntity.ok(ApiResponse.error(ErrorCode.NOT_FOUND, "Mapping not found"));
            }
            UserRuleMappingEntity mapping = mappingOpt.get();
            assertNotSuperAdminMapping(mapping);

            String ruleName = request.getRuleName() == null ? "" : request.getRuleName().trim().toLowerCase(Locale.ROOT);
            String projectId = resolveProjectForRule(ruleName, mapping.getCollectionId(), request.getProjectId());
            assertCanGrant(operatorUserId, ruleName);

            // The whole final state of the user is checked, with the edited row in its new form.
            // Rows are not merged by key here, so an edit onto another row's key is a duplicate.
            List<ScopedRuleMappingNormalizer.ScopedMapping> finalState = new ArrayList<>();
            for (UserRuleMappingEntity entity : userRuleMappingRepository.findByUserId(userId)) {
                if (mappingId.equals(entity.getId())) {
                    continue;
                }
                finalState.add(new ScopedRuleMappingNormalizer.ScopedMapping(
                        entity.getCollectionId(), entity.getProjectId(), entity.getRuleName()));
            }
            finalState.add(new ScopedRuleMappingNormalizer.ScopedMapping(mapping.getCollectionId(), projectId, ruleName));
            ScopedRoleConflictValidator.validateFinalState(finalState, countProjectsByCollection(finalState));

            mapping.setRuleName(ruleName);
            mapping.setRuleId(ruleService.getRuleIdByName(ruleName));
            mapping.setProjectId(projectId);
            UserRuleMappingEntity saved = userRuleMappingRepository.save(mapping);
            log.info("Admin updated user rule mapping",
                    new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                    new LogTag("mapping_id", mappingId), new LogTag("client_ip", getClientIp(httpRequest)));
            return ResponseEntity.ok(ApiResponse.success(toMappingResponse(saved)));
        } catch (Exception e) {
            return ResponseEntity.ok(toErrorResponse(e));
        }
    }

    @Operation(summary = "Batch upsert rule mappings", description = "Applies add/update/remove operations and an optional name change all-or-nothing; only the final state is validated.")
    @PostMapping("/{userId}/mappings/batch")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> batchUpsertUserRuleMappings(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("userId") Long userId,
            @RequestBody BatchUserRoleMappingUpsertRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        ApiResponse<BatchUserRoleMappingUpsertResponse> denied = checkCanManageTarget(operatorUserId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, request.getRequestId(),
                request.getFirstName(), request.getLastName(), request.getOperations(), httpRequest));
    }

    @Operation(summary = "Remove user access", description = "With projectId, removes the user's mappings on that project; with collectionId only, removes all of the user's mappings in that collection.")
    @PostMapping("/{userId}/remove-access")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<Integer>> removeUserAccess(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("userId") Long userId,
            @RequestBody RemoveUserAccessRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        ApiResponse<Integer> denied = checkCanManageTarget(operatorUserId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        String collectionId = trimToNull(request.getCollectionId());
        String projectId = trimToNull(request.getProjectId());
        // "*" would reach the global super-admin row, which only the super-admin endpoints change.
        if ((collectionId == null && projectId == null)
                || GLOBAL_SCOPE.equals(collectionId) || GLOBAL_SCOPE.equals(projectId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.BAD_REQUEST, "collectionId or projectId is required"));
        }
        try {
            userService.lockUserForRoleMutation(userId);
            int deleted = projectId != null
                    ? permissionMappingService.removeUserAccessForProject(userId, projectId, operatorUserId)
                    : permissionMappingService.removeUserAccessForCollection(userId, collectionId);
            log.info("Admin removed user access",
                    new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                    new LogTag("deleted", deleted), new LogTag("client_ip", getClientIp(httpRequest)));
            return ResponseEntity.ok(ApiResponse.success(deleted));
        } catch (Exception e) {
            return ResponseEntity.ok(toErrorResponse(e));
        }
    }

    @Operation(summary = "Save admin user edit", description = "Saves the edit form: name fields and one mapping (update when mappingId is set, add otherwise; none when ruleName is blank).")
    @PostMapping("/{userId}/edit")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> saveUserEdit(
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            @PathVariable("userId") Long userId,
            @RequestBody SaveAdminUserEditRequest request,
            HttpServletRequest httpRequest) {
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        ApiResponse<BatchUserRoleMappingUpsertResponse> denied = checkCanManageTarget(operatorUserId, userId);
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
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, null,
                request.getFirstName(), request.getLastName(), operations, httpRequest));
    }

    /**
     * Order: profile check, operations on a working copy, final-state validation, then the
     * profile write and the mapping write. A failure before the writes leaves everything as it was.
     */
    private ApiResponse<BatchUserRoleMappingUpsertResponse> applyBatch(
            String operatorUserId, Long userId, String requestId, String firstName, String lastName,
            List<BatchUserRoleMappingUpsertRequest.Operation> operations, HttpServletRequest httpRequest) {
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
                    outcomes.add(applyOperation(operatorUserId, userId, action, op, draft));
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
            log.info("Admin saved user roles",
                    new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                    new LogTag("operations", ops.size()), new LogTag("client_ip", getClientIp(httpRequest)),
                    new LogTag("user_agent", httpRequest.getHeader("User-Agent")));
            return ApiResponse.success(response);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Applies one operation to the working copy and returns the mapping it leaves, or null for a
     * remove. Invalid operations throw IllegalArgumentException with the reason.
     */
    private UserRuleMappingEntity applyOperation(String operatorUserId, Long userId, String action,
                                                 BatchUserRoleMappingUpsertRequest.Operation op,
                                                 List<UserRuleMappingEntity> draft) {
        switch (action) {
            case "add": {
                UserRuleMappingEntity entity = new UserRuleMappingEntity();
                entity.setUserId(userId);
                applyScopedMapping(operatorUserId, entity, op);
                draft.add(entity);
                return entity;
            }
            case "update": {
                UserRuleMappingEntity entity = findDraftMapping(draft, op.getMappingId());
                applyScopedMapping(operatorUserId, entity, op);
                return entity;
            }
            case "remove": {
                draft.remove(findDraftMapping(draft, op.getMappingId()));
                return null;
            }
            default:
                throw new IllegalArgumentException("Invalid action");
        }
    }

    private void applyScopedMapping(String operatorUserId, UserRuleMappingEntity entity,
                                    BatchUserRoleMappingUpsertRequest.Operation op) {
        ScopedRuleMappingNormalizer.ScopedMapping scoped = ScopedRuleMappingNormalizer.normalize(
                op.getRuleName(), op.getCollectionId(), op.getProjectId(), projectService, projectCollectionService);
        assertCanGrant(operatorUserId, scoped.ruleName());
        entity.setRuleName(scoped.ruleName());
        entity.setRuleId(ruleService.getRuleIdByName(scoped.ruleName()));
        entity.setCollectionId(scoped.collectionId());
        entity.setProjectId(scoped.projectId());
    }

    private UserRuleMappingEntity findDraftMapping(List<UserRuleMappingEntity> draft, Long mappingId) {
        for (UserRuleMappingEntity entity : draft) {
            if (mappingId != null && mappingId.equals(entity.getId())) {
                assertNotSuperAdminMapping(entity);
                return entity;
            }
        }
        throw new IllegalArgumentException("Mapping not found: " + mappingId);
    }

    /**
     * The global super-admin row is granted and revoked only through the super-admin endpoints.
     */
    private void assertNotSuperAdminMapping(UserRuleMappingEntity mapping) {
        if ("super-admin".equals(mapping.getRuleName())) {
            throw new IllegalArgumentException("ROLE_BINDING_INVALID");
        }
    }

    /**
     * An operator cannot hand out a role ranked above its own top level.
     */
    private void assertCanGrant(String operatorUserId, String ruleName) {
        String operatorLevel = permissionMappingService.getTopAccessLevel(operatorUserId);
        if (permissionMappingService.getAccessLevelPriority(ruleName)
                > permissionMappingService.getAccessLevelPriority(operatorLevel)) {
            throw new SecurityException("Cannot grant a role above your own access level");
        }
    }

    /**
     * Project scope for a single-mapping update inside the mapping's stored collection: org-admin
     * covers "*", project-admin names one project of that collection, user takes either.
     */
    private String resolveProjectForRule(String ruleName, String collectionId, String projectIdRaw) {
        String projectId = trimToNull(projectIdRaw);
        if ("org-admin".equals(ruleName)) {
            if (projectId != null && !GLOBAL_SCOPE.equals(projectId)) {
                throw new IllegalArgumentException("org-admin mapping must use projectId='*'");
            }
            return GLOBAL_SCOPE;
        }
        if (!"project-admin".equals(ruleName) && !"user".equals(ruleName)) {
            throw new IllegalArgumentException("ROLE_BINDING_INVALID");
        }
        if (projectId == null || GLOBAL_SCOPE.equals(projectId)) {
            if ("project-admin".equals(ruleName)) {
                throw new IllegalArgumentException("projectId is required for project-admin");
            }
            return GLOBAL_SCOPE;
        }
        Optional<Project> project = projectService.findById(projectId);
        if (project.isEmpty() || !collectionId.equals(project.get().getCollectionId())) {
            throw new IllegalArgumentException("Invalid projectId");
        }
        return projectId;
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
            String collectionId = mapping.collectionId();
            if (collectionId != null && !collectionId.isBlank() && !GLOBAL_SCOPE.equals(collectionId)) {
                counts.computeIfAbsent(collectionId, id -> projectService.findByCollectionId(id).size());
            }
        }
        return counts;
    }

    /**
     * Global user-management access is required; whitelisted super-admin operators are protected.
     */
    private <T> ApiResponse<T> checkCanManageTarget(String operatorUserId, Long targetUserId) {
        if (!authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN);
        }
        if (authorizationFacade.isProtectedWhitelistUser(targetUserId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "SUPER_ADMIN_OPERATOR_PROTECTED");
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
            if ("ROLE_DUPLICATE_MAPPING".equals(message)
                    || "ROLE_CONFLICT_ORG_ADMIN_COVERAGE".equals(message)
                    || "ROLE_CONFLICT_PROJECT_ADMIN_COVERAGE".equals(message)
                    || "ROLE_PROJECT_SLOT_OVERFLOW".equals(message)) {
                return ApiResponse.error(ErrorCode.CONFLICT.getCode(), message);
            }
            return ApiResponse.error(ErrorCode.BAD_REQUEST.getCode(), message);
        }
        log.error("Admin user operation failed", e);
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

    private UserRuleMappingDetailResponse toMappingResponse(UserRuleMappingEntity entity) {
        UserRuleMappingDetailResponse response = new UserRuleMappingDetailResponse();
        response.setId(entity.getId());
        response.setUserId(entity.getUserId());
        response.setCollectionId(entity.getCollectionId());
        response.setProjectId(entity.getProjectId());
        response.setRuleId(entity.getRuleId());
        response.setRuleName(entity.getRuleName());
        return response;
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
