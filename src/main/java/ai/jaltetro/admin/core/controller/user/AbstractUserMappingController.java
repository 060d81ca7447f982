/*
 * Shared logic for changing one target user's role mappings and name fields, called from subclass
 * endpoints. applyBatch drives the main path. It checks the name fields, then replays add, update
 * and remove operations through applyOperation on a copy of the user's stored mappings. It
 * validates the resulting state and only then writes the profile and the mapping changes.
 * Subclasses steer it through the hooks checkOperationScope, checkDraftMapping and checkFinalState
 * and supply its log lines. Per-operation failures are collected item by item and answered with
 * BAD_REQUEST; every other exception goes to toErrorResponse, which marks the transaction
 * rollback-only and picks the error code.
 */
package ai.jaltetro.admin.core.controller.user;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.SaveAdminUserEditRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRequest;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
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
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * What the global (AdminUserController) and the organization-scoped (UserManagementController)
 * user management share: batch role upsert, profile check, access removal and error mapping.
 * A collectionId argument is the managed collection, or null under global management.
 */
public abstract class AbstractUserMappingController {

    /**
     * Wildcard scope value. As a collectionId it is left out of project counting; as a projectId
     * the subclass treats it as a collection-wide mapping.
     */
    protected static final String GLOBAL_SCOPE = "*";

    // Named after the concrete controller, as before.
    protected final LoggerUtil log = LoggerUtil.of(getClass());

    protected final AuthorizationFacade authorizationFacade;
    protected final UserDbService userDbService;
    protected final UserPermissionMappingService permissionMappingService;
    protected final UserRuleMappingRepository userRuleMappingRepository;
    protected final ProjectService projectService;
    protected final ProjectCollectionService projectCollectionService;
    protected final JwtTokenService jwtTokenService;
    protected final SsoUserGuardService ssoUserGuardService;
    protected final UserService userService;
    protected final RuleService ruleService;
    protected final UserRoleBatchUpsertSupportService batchUpsertSupportService;

    protected AbstractUserMappingController(AuthorizationFacade authorizationFacade,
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

    /**
     * Checks a mapping an update or remove operation names; throws IllegalArgumentException to
     * refuse it.
     */
    protected abstract void checkDraftMapping(String collectionId, UserRuleMappingEntity mapping);

    /**
     * Checks an add or update operation before it is normalized; none by default.
     */
    protected void checkOperationScope(String collectionId, BatchUserRoleMappingUpsertRequest.Operation op) {
    }

    /**
     * Checks the final state before the conflict rules; none by default.
     */
    protected void checkFinalState(String collectionId, List<ScopedRuleMappingNormalizer.ScopedMapping> finalState) {
    }

    /**
     * Called only at the end of a successful applyBatch, with the number of operations in the
     * batch (zero for a name-only save).
     */
    protected abstract void logRolesSaved(String operatorUserId, Long userId, String collectionId,
                                          int operations, HttpServletRequest httpRequest);

    /**
     * Message logged by toErrorResponse, and only for exceptions it has no specific mapping for.
     */
    protected abstract String failureLogMessage();

    /**
     * The edit form as a batch: one add or update, or nothing when ruleName is blank.
     */
    protected static List<BatchUserRoleMappingUpsertRequest.Operation> toEditOperations(SaveAdminUserEditRequest request) {
        // A set mappingId makes the save an update of that mapping; without it a new mapping is
        // added. A null or blank ruleName gives an empty list, so applyBatch then handles only the
        // name fields.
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
        return operations;
    }

    /**
     * Order: profile check, operations on a working copy, final-state validation (checkFinalState,
     * then conflicts), then the profile write and the mapping write. A failure before the writes
     * leaves everything as it was.
     */
    protected ApiResponse<BatchUserRoleMappingUpsertResponse> applyBatch(
            String operatorUserId, Long userId, String collectionId, String requestId, String firstName,
            String lastName, List<BatchUserRoleMappingUpsertRequest.Operation> operations,
            HttpServletRequest httpRequest) {
        // A null operation list is treated as empty, so a request carrying only names still
        // reaches the profile check and write.
        List<BatchUserRoleMappingUpsertRequest.Operation> ops = operations == null ? List.of() : operations;
        try {
            // Called before the profile and mapping reads below, ahead of every other step of the
            // batch.
            userService.lockUserForRoleMutation(userId);
            UpdateUserRequest profileUpdate = checkProfile(userId, firstName, lastName);

            BatchUserRoleMappingUpsertResponse response = new BatchUserRoleMappingUpsertResponse();
            response.setRequestId(requestId);
            // With no operations the stored mappings are not read, and validation and the mapping
            // write are skipped further down.
            List<UserRuleMappingEntity> existing = ops.isEmpty() ? List.of() : userRuleMappingRepository.findByUserId(userId);
            List<UserRuleMappingEntity> draft = batchUpsertSupportService.cloneMappings(existing);
            // Per operation, the mapping it leaves behind (null for a remove or a failure).
            List<UserRuleMappingEntity> outcomes = new ArrayList<>();
            // Every operation is attempted even after one fails, so each gets its own result; only
            // the first failure message becomes the top-level message.
            String firstFailure = null;
            for (int i = 0; i < ops.size(); i++) {
                BatchUserRoleMappingUpsertRequest.Operation op = ops.get(i);
                // The action is trimmed and lower-cased, so " Add " becomes "add". A null
                // operation or action becomes the empty string, which applyOperation rejects as an
                // invalid action before it reads the operation.
                String action = op == null || op.getAction() == null ? "" : op.getAction().trim().toLowerCase(Locale.ROOT);
                // The item is added before the attempt, so results stay index-aligned with the
                // request even when an operation fails.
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
            // This return comes before any write, so the stored mappings and profile are
            // unchanged; the response still lists each item's success or message.
            if (firstFailure != null) {
                response.setSuccess(false);
                return new ApiResponse<>(ErrorCode.BAD_REQUEST.getCode(), firstFailure, response);
            }

            if (!ops.isEmpty()) {
                // Validation runs on the complete draft rather than after each step, so a batch
                // may pass through an invalid intermediate state as long as the end result is
                // valid.
                List<ScopedRuleMappingNormalizer.ScopedMapping> finalState = batchUpsertSupportService.toScopedMappings(draft);
                checkFinalState(collectionId, finalState);
                // The conflict rules receive the number of projects in each collection the draft
                // names, as computed by countProjectsByCollection.
                ScopedRoleConflictValidator.validateFinalState(finalState, countProjectsByCollection(finalState));
            }

            // The profile is written only after every mapping check has passed, so a rejected
            // batch leaves the names unchanged.
            if (profileUpdate != null) {
                userDbService.updateUser(userId, profileUpdate);
            }
            if (!ops.isEmpty()) {
                // persistDraft receives the loaded mappings, the draft, a per-id delete callback
                // and saveAll for the rows to store.
                batchUpsertSupportService.persistDraft(existing, draft, id -> {
                    userRuleMappingRepository.deleteById(id);
                    // Deletes reach the database before the saves, so a freed key can be taken.
                    userRuleMappingRepository.flush();
                }, userRuleMappingRepository::saveAll);
                // One trace per operation, in request order; a remove or failure contributes a
                // null outcome.
                List<UserRoleBatchUpsertSupportService.BatchSuccessTrace> traces = new ArrayList<>();
                for (int i = 0; i < outcomes.size(); i++) {
                    traces.add(batchUpsertSupportService.toSuccessTrace(i, outcomes.get(i)));
                }
                // Mappings are read again after the writes and, together with the traces, are used
                // to fill in the result items.
                batchUpsertSupportService.applyBatchPersistedMappings(
                        response.getResults(), traces, userRuleMappingRepository.findByUserId(userId));
            }
            response.setSuccess(true);
            logRolesSaved(operatorUserId, userId, collectionId, ops.size(), httpRequest);
            return ApiResponse.success(response);
        } catch (Exception e) {
            // Any exception, including one from the profile check or from persistence, becomes an
            // error body; toErrorResponse also marks the transaction rollback-only so earlier
            // writes in the request are undone.
            return toErrorResponse(e);
        }
    }

    /**
     * Applies one operation to the working copy and returns the mapping it leaves, or null for a
     * remove. Invalid operations throw IllegalArgumentException with the reason.
     */
    private UserRuleMappingEntity applyOperation(String operatorUserId, Long userId, String collectionId,
                                                 String action, BatchUserRoleMappingUpsertRequest.Operation op,
                                                 List<UserRuleMappingEntity> draft) {
        // Add builds a new entity for the user and appends it. Update edits the matched draft
        // entity in place. Remove drops it from the draft. Anything else, including the empty
        // string, is an invalid action.
        switch (action) {
            case "add": {
                UserRuleMappingEntity entity = new UserRuleMappingEntity();
                entity.setUserId(userId);
                applyScopedMapping(operatorUserId, collectionId, entity, op);
                draft.add(entity);
                return entity;
            }
            case "update": {
                // Lookup is by id within the draft. A mapping added earlier in the same batch has
                // no id yet and cannot be targeted, and one removed earlier is reported as not
                // found.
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

    /**
     * The checks come before any field is set: the scope hook, then normalization, then the grant
     * rank check. An operation refused by one of them leaves the entity's fields as they were.
     */
    private void applyScopedMapping(String operatorUserId, String collectionId, UserRuleMappingEntity entity,
                                    BatchUserRoleMappingUpsertRequest.Operation op) {
        checkOperationScope(collectionId, op);
        ScopedRuleMappingNormalizer.ScopedMapping scoped = ScopedRuleMappingNormalizer.normalize(
                op.getRuleName(), op.getCollectionId(), op.getProjectId(), projectService, projectCollectionService);
        assertCanGrant(operatorUserId, scoped.ruleName());
        entity.setRuleName(scoped.ruleName());
        entity.setRuleId(ruleService.getRuleIdByName(scoped.ruleName()));
        entity.setCollectionId(scoped.collectionId());
        entity.setProjectId(scoped.projectId());
    }

    /**
     * A null mappingId never matches and gives "Mapping not found: null". The subclass hook runs
     * only on the match, so it can refuse an existing mapping outside its scope.
     */
    private UserRuleMappingEntity findDraftMapping(List<UserRuleMappingEntity> draft, Long mappingId, String collectionId) {
        for (UserRuleMappingEntity entity : draft) {
            if (mappingId != null && mappingId.equals(entity.getId())) {
                checkDraftMapping(collectionId, entity);
                return entity;
            }
        }
        throw new IllegalArgumentException("Mapping not found: " + mappingId);
    }

    /**
     * An operator cannot hand out a role ranked above its own top level.
     */
    protected void assertCanGrant(String operatorUserId, String ruleName) {
        // Ranks are compared as numeric priorities, and a role at the operator's own level is
        // allowed. With operator priority 3, a role of priority 3 passes and one of priority 4
        // throws a SecurityException, which toErrorResponse reports as FORBIDDEN.
        String operatorLevel = permissionMappingService.getTopAccessLevel(operatorUserId);
        if (permissionMappingService.getAccessLevelPriority(ruleName)
                > permissionMappingService.getAccessLevelPriority(operatorLevel)) {
            throw new SecurityException("Cannot grant a role above your own access level");
        }
    }

    /**
     * Removes the user's mappings on projectId when set, otherwise those in collectionId; returns
     * how many were deleted.
     */
    protected int removeAccess(String operatorUserId, Long userId, String collectionId, String projectId) {
        // Same call as at the start of applyBatch, made before the delete. A set projectId takes
        // precedence, and only that branch passes the operator id on.
        userService.lockUserForRoleMutation(userId);
        return projectId != null
                ? permissionMappingService.removeUserAccessForProject(userId, projectId, operatorUserId)
                : permissionMappingService.removeUserAccessForCollection(userId, collectionId);
    }

    /**
     * Checks the name fields and returns the change to store, or null when the names stay. Names
     * are checked when they change or when the account's profile is admin-editable.
     */
    private UpdateUserRequest checkProfile(Long userId, String firstName, String lastName) {
        // A missing user gives null stored names and a non-editable profile, so the method can
        // then do more than return null only when a name changes.
        Optional<User> user = userService.findById(String.valueOf(userId));
        String storedFirstName = user.map(User::getFirstName).orElse(null);
        String storedLastName = user.map(User::getLastName).orElse(null);
        // A change is judged on trimmed values, and an omitted (null) name never counts as one.
        boolean nameChange = isNameChange(firstName, storedFirstName) || isNameChange(lastName, storedLastName);
        boolean editable = user.map(u -> UserRegisterSources.allowsAdminEditableDisplayName(u.getRegisterSource())).orElse(false);
        if (nameChange) {
            // The guard runs only when a name actually changes; any exception it throws ends the
            // batch through toErrorResponse.
            ssoUserGuardService.assertAllowedForNameUpdate(userId);
        }
        if (!nameChange && !editable) {
            return null;
        }
        // Omitted fields keep their stored value, so validation sees the names as they will be
        // after the save.
        String newFirstName = firstName != null ? firstName : storedFirstName;
        String newLastName = lastName != null ? lastName : storedLastName;
        // For an editable profile this runs even when nothing changes, so stored names that fail
        // the validator block the whole batch.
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
        // A stored null compares as empty. Requested "" against stored null is no change, and "
        // Ann " against "Ann" is none either.
        return requested != null && !requested.trim().equals(stored == null ? "" : stored.trim());
    }

    /**
     * Counts projects per distinct collection named in the mappings, skipping null, blank and the
     * "*" scope. computeIfAbsent makes one project query per collection: two mappings in c1 and
     * one in "*" yield {c1: project count of c1} from a single lookup.
     */
    protected Map<String, Integer> countProjectsByCollection(List<ScopedRuleMappingNormalizer.ScopedMapping> mappings) {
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
     * Maps a failure to the answer sent. ROLE_SCOPE_MISMATCH comes only from the
     * organization-scoped final-state check.
     */
    protected <T> ApiResponse<T> toErrorResponse(Exception e) {
        markRollbackOnly();
        // Business exceptions carry their own code and are passed through as they are; the unified
        // type is tested first.
        if (e instanceof UnifiedApiBusinessException ex) {
            return ApiResponse.error(ex);
        }
        if (e instanceof ApiBusinessException ex) {
            return ApiResponse.error(ex);
        }
        // A SecurityException, for example from assertCanGrant, becomes FORBIDDEN with its
        // message.
        if (e instanceof SecurityException) {
            return ApiResponse.error(ErrorCode.FORBIDDEN.getCode(), e.getMessage());
        }
        // Final-state rule codes are reported as CONFLICT with the code as the message. Any other
        // IllegalArgumentException, such as a missing mapping, becomes BAD_REQUEST.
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
        // Only exceptions not matched above are logged, under the subclass's message, and their
        // text is not sent back.
        log.error(failureLogMessage(), e);
        return ApiResponse.error(ErrorCode.INTERNAL_ERROR);
    }

    /**
     * Errors are answered in the body, so a write already made in this request is rolled back here.
     */
    private static void markRollbackOnly() {
        // currentTransactionStatus is reached only inside an active transaction, since Spring
        // throws when none is bound.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
    }

    protected static String trimToNull(String value) {
        // Blank input such as "  " becomes null; anything else is returned trimmed.
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    protected String extractUserId(String authHeader) {
        String fromContext = RequestContext.getUserId();
        if (fromContext != null && !fromContext.isBlank()) {
            return fromContext;
        }
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ", so only the token remains. An invalid token gives
            // null, which the endpoints answer with UNAUTHORIZED.
            String token = authHeader.substring(7);
            if (!jwtTokenService.validateToken(token)) {
                return null;
            }
            return jwtTokenService.getUserIdFromToken(token);
        }
        return null;
    }

    protected static String getClientIp(HttpServletRequest request) {
        // The forwarded header is used when present and not "unknown"; otherwise the socket
        // address is used. A comma list keeps only its first entry, so "first, second" gives
        // "first".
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
