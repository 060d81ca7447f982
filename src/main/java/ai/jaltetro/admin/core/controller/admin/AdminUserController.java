/*
 * Every endpoint first resolves the operator id from the Authorization header and answers
 * UNAUTHORIZED when there is none. It then requires global user-management access, and the
 * mutating endpoints also refuse protected whitelisted targets through checkCanManageTarget. The
 * two read endpoints hand off to UserPermissionMappingService. The single-mapping update is done
 * here: it locks the target user, resolves the new scope, validates the user's whole resulting
 * mapping set and saves the row. Batch upsert, edit and remove-access reuse the inherited
 * applyBatch and removeAccess. The overridden hooks adapt that shared base-class flow to this
 * controller's rules and log lines.
 */
package ai.jaltetro.admin.core.controller.admin;

import ai.jaltetro.admin.core.controller.user.AbstractUserMappingController;
import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.auth.RemoveUserAccessRequest;
import ai.jaltetro.admin.core.dto.auth.SaveAdminUserEditRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRuleMappingRequest;
import ai.jaltetro.admin.core.dto.auth.UserRuleMappingDetailResponse;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.AuthorizationFacade;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.RuleService;
import ai.jaltetro.admin.core.service.auth.ScopedRoleConflictValidator;
import ai.jaltetro.admin.core.service.auth.ScopedRuleMappingNormalizer;
import ai.jaltetro.admin.core.service.auth.SsoUserGuardService;
import ai.jaltetro.admin.core.service.auth.UserDbService;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserRoleBatchUpsertSupportService;
import ai.jaltetro.admin.core.service.auth.UserRuleMappingService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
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
public class AdminUserController extends AbstractUserMappingController {

    private final UserRuleMappingService userRuleMappingService;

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
        super(authorizationFacade, userDbService, permissionMappingService, userRuleMappingRepository,
                projectService, projectCollectionService, jwtTokenService, ssoUserGuardService, userService,
                ruleService, batchUpsertSupportService);
        this.userRuleMappingService = userRuleMappingService;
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
        // A null operator id is answered before any permission lookup.
        String operatorUserId = extractUserId(authHeader);
        if (operatorUserId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // Only global user-management access is checked here; the collection and project filters
        // do not narrow who may list.
        if (!authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN));
        }
        // Filters and search are passed through as given and may be null; page defaults to 0 and
        // size to 20.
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
        // The numeric path id is passed as its decimal string, so 42 becomes "42", because this
        // service looks users up by string id.
        Optional<UserPermissionMappingService.AllUserInfo> info =
                permissionMappingService.getAllUserInfoByUserId(String.valueOf(userId));
        // An absent user is reported as NOT_FOUND in the body, not as an HTTP 404.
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
        // Permission and protected-target checks run before the try block and the user lock, so a
        // denial returns without locking the target user.
        ApiResponse<UserRuleMappingDetailResponse> denied = checkCanManageTarget(operatorUserId, userId);
        if (denied != null) {
            return ResponseEntity.ok(denied);
        }
        try {
            // The lock is taken before the user's rows are read, so the lookup, the final-state
            // check and the save below all happen after it is held.
            userService.lockUserForRoleMutation(userId);
            Optional<UserRuleMappingEntity> mappingOpt = userRuleMappingRepository.findById(mappingId);
            // A mapping that belongs to another user gets the same NOT_FOUND answer as a mapping
            // id that does not exist.
            if (mappingOpt.isEmpty() || !userId.equals(mappingOpt.get().getUserId())) {
                return ResponseEntity.ok(ApiResponse.error(ErrorCode.NOT_FOUND, "Mapping not found"));
            }
            UserRuleMappingEntity mapping = mappingOpt.get();
            // Editing a super-admin row throws here, and the catch below turns that into an error
            // body.
            assertNotSuperAdminMapping(mapping);

            // The rule name is trimmed and lower-cased in the root locale, so " Project-Admin "
            // becomes "project-admin". A null name becomes an empty name, which
            // resolveProjectForRule rejects.
            String ruleName = request.getRuleName() == null ? "" : request.getRuleName().trim().toLowerCase(Locale.ROOT);
            // The scope is resolved before the grant check. An unknown rule or an invalid project
            // therefore fails with its own message before the operator's right to grant is looked
            // at.
            String projectId = resolveProjectForRule(ruleName, mapping.getCollectionId(), request.getProjectId());
            // assertCanGrant returns nothing, so a refused grant can only surface as an exception,
            // which ends the update before any row is built or saved.
            assertCanGrant(operatorUserId, ruleName);

            // The whole final state of the user is checked, with the edited row in its new form.
            // Rows are not merged by key here, so an edit onto another row's key is a duplicate.
            List<ScopedRuleMappingNormalizer.ScopedMapping> finalState = new ArrayList<>();
            // The user's rows are read again here, after the lock. Every row other than the one
            // being edited is copied unchanged.
            for (UserRuleMappingEntity entity : userRuleMappingRepository.findByUserId(userId)) {
                if (mappingId.equals(entity.getId())) {
                    continue;
                }
                finalState.add(new ScopedRuleMappingNormalizer.ScopedMapping(
                        entity.getCollectionId(), entity.getProjectId(), entity.getRuleName()));
            }
            // The edited row is added once, with its stored collection and its new project and
            // rule.
            finalState.add(new ScopedRuleMappingNormalizer.ScopedMapping(mapping.getCollectionId(), projectId, ruleName));
            // The per-collection project counts are computed from the same final list. A conflict
            // throws here, before any field of the entity is changed.
            ScopedRoleConflictValidator.validateFinalState(finalState, countProjectsByCollection(finalState));

            // The fields are set only after every check has passed, so a rejected request leaves
            // the loaded entity untouched.
            mapping.setRuleName(ruleName);
            // The rule id is looked up by the normalised name, the same value that is stored in
            // ruleName.
            mapping.setRuleId(ruleService.getRuleIdByName(ruleName));
            mapping.setProjectId(projectId);
            UserRuleMappingEntity saved = userRuleMappingRepository.save(mapping);
            log.info("Admin updated user rule mapping",
                    new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                    new LogTag("mapping_id", mappingId), new LogTag("client_ip", getClientIp(httpRequest)));
            // The response is built from the entity that save returned, not from the request.
            return ResponseEntity.ok(ApiResponse.success(toMappingResponse(saved)));
        } catch (Exception e) {
            // Any exception, including the IllegalArgumentException messages thrown above, is
            // turned into an error body by toErrorResponse and does not propagate.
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
        // Everything after the permission check is done by the inherited applyBatch. This endpoint
        // passes the request id, the name fields and the operation list as given, and has no try
        // block of its own.
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, null, request.getRequestId(),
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
            // Both "neither id given" and "an id equal to the global scope" give BAD_REQUEST with
            // the same message. For example, collectionId "c1" with projectId "*" is refused.
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.BAD_REQUEST, "collectionId or projectId is required"));
        }
        try {
            // The number of deleted mappings returned by removeAccess is both logged and sent back
            // as the response data.
            int deleted = removeAccess(operatorUserId, userId, collectionId, projectId);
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
        // The edit form is converted into operations by the inherited toEditOperations and runs
        // through the same applyBatch path as the batch endpoint, with no request id.
        return ResponseEntity.ok(applyBatch(operatorUserId, userId, null, null,
                request.getFirstName(), request.getLastName(), toEditOperations(request), httpRequest));
    }

    @Override
    protected void checkDraftMapping(String collectionId, UserRuleMappingEntity mapping) {
        // This hook is overridden from the base class. Here it only refuses super-admin rows,
        // whatever the collection.
        assertNotSuperAdminMapping(mapping);
    }

    @Override
    protected void logRolesSaved(String operatorUserId, Long userId, String collectionId,
                                 int operations, HttpServletRequest httpRequest) {
        // Besides the operation count, this log line records the operator, the target, the client
        // IP and the raw User-Agent header.
        log.info("Admin saved user roles",
                new LogTag("operator_user_id", operatorUserId), new LogTag("target_user_id", userId),
                new LogTag("operations", operations), new LogTag("client_ip", getClientIp(httpRequest)),
                new LogTag("user_agent", httpRequest.getHeader("User-Agent")));
    }

    @Override
    protected String failureLogMessage() {
        // The message text this controller supplies to the base class for failure logging.
        return "Admin user operation failed";
    }

    /**
     * The global super-admin row is granted and revoked only through the super-admin endpoints.
     */
    private void assertNotSuperAdminMapping(UserRuleMappingEntity mapping) {
        // Uses the ROLE_BINDING_INVALID message, the same one resolveProjectForRule throws for
        // rule names it does not accept.
        if ("super-admin".equals(mapping.getRuleName())) {
            throw new IllegalArgumentException("ROLE_BINDING_INVALID");
        }
    }

    /**
     * Project scope for a single-mapping update inside the mapping's stored collection: org-admin
     * covers "*", project-admin names one project of that collection, user takes either.
     */
    private String resolveProjectForRule(String ruleName, String collectionId, String projectIdRaw) {
        String projectId = trimToNull(projectIdRaw);
        if ("org-admin".equals(ruleName)) {
            // org-admin accepts no project or the global scope, and always stores the global
            // scope. A concrete projectId such as "p1" throws.
            if (projectId != null && !GLOBAL_SCOPE.equals(projectId)) {
                throw new IllegalArgumentException("org-admin mapping must use projectId='*'");
            }
            return GLOBAL_SCOPE;
        }
        // Any other rule, including super-admin and the empty name, is refused here.
        if (!"project-admin".equals(ruleName) && !"user".equals(ruleName)) {
            throw new IllegalArgumentException("ROLE_BINDING_INVALID");
        }
        // For user, a missing project or the global scope is stored as the global scope. For
        // project-admin the same input throws.
        if (projectId == null || GLOBAL_SCOPE.equals(projectId)) {
            if ("project-admin".equals(ruleName)) {
                throw new IllegalArgumentException("projectId is required for project-admin");
            }
            return GLOBAL_SCOPE;
        }
        // A named project must exist and belong to the mapping's stored collection. For example, a
        // project of collection c2 sent for a c1 mapping gives "Invalid projectId".
        Optional<Project> project = projectService.findById(projectId);
        if (project.isEmpty() || !collectionId.equals(project.get().getCollectionId())) {
            throw new IllegalArgumentException("Invalid projectId");
        }
        return projectId;
    }

    /**
     * Global user-management access is required; whitelisted super-admin operators are protected.
     */
    private <T> ApiResponse<T> checkCanManageTarget(String operatorUserId, Long targetUserId) {
        // Returns null when the operator may act; callers send back any non-null value as it is.
        // Because the access check comes first, an operator without access gets plain FORBIDDEN
        // even when the target is protected.
        if (!authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)) {
            return ApiResponse.error(ErrorCode.FORBIDDEN);
        }
        if (authorizationFacade.isProtectedWhitelistUser(targetUserId)) {
            // This keeps the FORBIDDEN code but adds its own message, so a client can tell a
            // protected target apart from missing rights.
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), "SUPER_ADMIN_OPERATOR_PROTECTED");
        }
        return null;
    }

    /**
     * Copies the entity field by field into the response DTO.
     */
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
}
