/*
 * Manages super-admin accounts: it lists super-admins and users who could be promoted, provisions
 * new users with optional scoped role mappings, and promotes, demotes and resets the passwords of
 * super-admins. Membership is stored only as user-rule mapping rows. A super-admin has a row with
 * rule "super-admin" and "*" as both collection and project, and a promotable user has no mapping
 * rows at all. Each write method first has the authorization facade check the operator, then
 * validates the target, changes user or mapping rows, and saves an audit row inside its
 * transaction. Users on the active operator whitelist are flagged as protected, listed first, and
 * cannot be demoted or have their password reset here.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.CreateSuperAdminRequest;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.auth.ResetSuperAdminPasswordRequest;
import ai.jaltetro.admin.core.dto.auth.SuperAdminOperatorPermissionResponse;
import ai.jaltetro.admin.core.dto.auth.SuperAdminUserResponse;
import ai.jaltetro.admin.core.entity.auth.RoleEntity;
import ai.jaltetro.admin.core.entity.auth.SuperAdminOperationAuditLogEntity;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.repository.auth.RoleRepository;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperationAuditLogRepository;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperatorWhitelistRepository;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean built by constructor injection; each public method sets its own transaction boundary
 * through its annotation.
 */
@Service
public class SuperAdminManagementService {

    private static final LoggerUtil log = LoggerUtil.of(SuperAdminManagementService.class);

    /**
     * Rule name that marks a super-admin; it also serves as the list mode and as the membership
     * type in responses.
     */
    private static final String SUPER_ADMIN = "super-admin";
    /**
     * Membership type and list mode for users with zero mapping rows of any kind.
     */
    private static final String PROMOTABLE = "promotable";
    /**
     * Membership type returned only by createSuperAdmin, when the new user gets scoped mappings
     * and none of them names the super-admin rule.
     */
    private static final String PROVISIONED_SCOPED = "provisioned-scoped";
    /**
     * Only whitelist rows with this status make an operator protected; rows with any other status
     * are ignored.
     */
    private static final String ACTIVE = "active";
    /**
     * Wildcard stored in the collection and project columns; a super-admin mapping needs it in
     * both.
     */
    private static final String GLOBAL_SCOPE = "*";

    private final AuthorizationFacade authorizationFacade;
    private final SuperAdminOperatorWhitelistRepository whitelistRepository;
    private final SuperAdminOperationAuditLogRepository auditLogRepository;
    private final UserRepository userRepository;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final RoleRepository roleRepository;
    private final ProjectService projectService;
    private final ProjectCollectionService projectCollectionService;
    private final RuleService ruleService;
    private final PasswordSecurityService passwordSecurityService;

    public SuperAdminManagementService(AuthorizationFacade authorizationFacade,
            SuperAdminOperatorWhitelistRepository whitelistRepository,
            SuperAdminOperationAuditLogRepository auditLogRepository,
            UserRepository userRepository,
            UserRuleMappingRepository userRuleMappingRepository,
            RoleRepository roleRepository,
            ProjectService projectService,
            ProjectCollectionService projectCollectionService,
            RuleService ruleService,
            PasswordSecurityService passwordSecurityService) {
        this.authorizationFacade = authorizationFacade;
        this.whitelistRepository = whitelistRepository;
        this.auditLogRepository = auditLogRepository;
        this.userRepository = userRepository;
        this.userRuleMappingRepository = userRuleMappingRepository;
        this.roleRepository = roleRepository;
        this.projectService = projectService;
        this.projectCollectionService = projectCollectionService;
        this.ruleService = ruleService;
        this.passwordSecurityService = passwordSecurityService;
    }

    /**
     * Read-only pass-through; all of the permission logic lives in the authorization facade.
     */
    @Transactional(readOnly = true)
    public SuperAdminOperatorPermissionResponse getOperatorPermission(String operatorUserId) {
        return authorizationFacade.getSuperAdminOperatorPermission(operatorUserId);
    }

    @Transactional(readOnly = true)
    public PagedResponse<SuperAdminUserResponse> listSuperAdmins(String mode, String search, int page, int size) {
        int safePage = Math.max(0, page);
        int safeSize = Math.min(200, Math.max(1, size));
        // Trimmed and lower-cased once here, so matchesSearch only lower-cases the user fields; a
        // blank search becomes "" and matches everyone.
        String searchLower = search == null ? null : search.trim().toLowerCase();

        String normalizedMode = normalizeMode(mode);
        List<SuperAdminUserResponse> all = new ArrayList<>();

        // In "all" mode both sources are merged. The lists cannot overlap, because a super-admin
        // has a mapping row and a promotable user has none.
        if ("all".equals(normalizedMode) || SUPER_ADMIN.equals(normalizedMode)) {
            all.addAll(loadSuperAdminUsers());
        }
        if ("all".equals(normalizedMode) || PROMOTABLE.equals(normalizedMode)) {
            all.addAll(loadPromotableUsers());
        }

        // Sorts by group first (protected 0, super-admin 1, promotable 2, anything else 3) and
        // then by user id in descending order, with null ids last in each group.
        List<SuperAdminUserResponse> filtered = all.stream().filter(r -> matchesSearch(r, searchLower))
                .sorted(Comparator.comparingInt(this::getSuperAdminSortGroup).thenComparing(
                        SuperAdminUserResponse::getUserId, Comparator.nullsLast(Comparator.reverseOrder())))
                .toList();

        // Example: page 2 with size 50 gives from = 100. With 120 matches, to = 120 and the page
        // holds items 100 to 119. With 90 matches, an empty page is returned, but the total still
        // reports 90.
        int from = safePage * safeSize;
        if (from >= filtered.size()) {
            return new PagedResponse<>(safePage, safeSize, filtered.size(), List.of());
        }
        int to = Math.min(filtered.size(), from + safeSize);
        return new PagedResponse<>(safePage, safeSize, filtered.size(), filtered.subList(from, to));
    }

    @Transactional
    public SuperAdminUserResponse createSuperAdmin(Long operatorUserId, CreateSuperAdminRequest request,
            String clientIp, String userAgent) {
        authorizationFacade.assertCanCreateSuperAdmin(operatorUserId);

        if (request == null || request.getEmail() == null || request.getEmail().isBlank()) {
            throw new IllegalArgumentException("Email is required");
        }
        // Mappings are normalized and conflict-checked before the duplicate-email check and before
        // anything is saved, so an invalid binding leaves no user row behind.
        List<ScopedRuleMappingNormalizer.ScopedMapping> scopedMappings = resolveProvisionMappings(request);

        // 检查邮箱是否已存在
        if (userRepository.existsByEmail(request.getEmail().trim())) {
            throw new IllegalArgumentException("Email already exists");
        }

        // 创建新用户
        UserEntity user = new UserEntity();
        user.setEmail(request.getEmail().trim());
        String rawPassword = request.getPassword();
        // Only the hash from the password service is stored on the entity.
        user.setPassword(passwordSecurityService.hashPassword(rawPassword));

        user.setFirstName(request.getFirstName().trim());
        user.setLastName(request.getLastName().trim());
        // New users start with status 1, the provisioned register source, and login-page access
        // enabled.
        user.setStatus(1);
        user.setRegisterSource("ADMIN_PROVISIONED");
        user.setLoginPageAllowed(true);

        // Mappings need the generated user id, so the user is saved first and its mapping rows are
        // built from the saved entity.
        UserEntity saved = userRepository.save(user);
        if (!scopedMappings.isEmpty()) {
            userRuleMappingRepository.saveAll(buildMappingEntities(saved.getId(), scopedMappings));
        }

        // The audit payload lists every normalized mapping; with no mappings it ends with an empty
        // "provisionMappings" array.
        String auditPayload = buildProvisionAuditPayload(saved.getEmail(), scopedMappings);
        saveAudit("PROVISION", operatorUserId, saved.getId(), auditPayload, "SUCCESS", null, null, clientIp, userAgent);
        // Response type follows the mappings. None gives promotable. Any mapping whose rule name
        // is super-admin, whatever its scope, gives super-admin. Otherwise the user is
        // provisioned-scoped and labelled with the first mapping's rule.
        if (scopedMappings.isEmpty()) {
            return toSuperAdminUser(saved, PROMOTABLE);
        }
        boolean hasSuperAdmin = scopedMappings.stream().anyMatch(m -> SUPER_ADMIN.equals(m.ruleName()));
        if (hasSuperAdmin) {
            return toSuperAdminUser(saved, SUPER_ADMIN);
        }
        return toProvisionedScopedUser(saved, scopedMappings.get(0).ruleName());
    }

    /**
     * Null or empty input gives an immutable empty list. Null entries are skipped, so a list
     * holding only nulls also ends up empty and yields a promotable user.
     */
    private List<ScopedRuleMappingNormalizer.ScopedMapping> resolveProvisionMappings(CreateSuperAdminRequest request) {
        List<CreateSuperAdminRequest.ProvisionMappingRequest> requestedMappings = request.getProvisionMappings();
        if (requestedMappings != null && !requestedMappings.isEmpty()) {
            List<ScopedRuleMappingNormalizer.ScopedMapping> normalized = new ArrayList<>();
            for (CreateSuperAdminRequest.ProvisionMappingRequest mapping : requestedMappings) {
                if (mapping == null) {
                    continue;
                }
                try {
                    normalized.add(ScopedRuleMappingNormalizer.normalize(mapping.getRuleName(),
                            mapping.getCollectionId(), mapping.getProjectId(), projectService, projectCollectionService));
                } catch (IllegalArgumentException ex) {
                    if (isDeterministicRoleErrorCode(ex.getMessage())) {
                        throw ex;
                    }
                    throw new IllegalArgumentException("ROLE_BINDING_INVALID");
                }
            }
            // Validates the whole set at once, using per-collection project counts. Its exceptions
            // are not caught here and reach the caller as thrown.
            ScopedRoleConflictValidator.validateFinalState(normalized, buildProjectCountByCollection(normalized));
            return normalized;
        }
        return List.of();
    }

    /**
     * Counts projects for each distinct concrete collection. Example: collections "c1", "c1" and
     * "*" produce one lookup and one entry for "c1". Null, blank and wildcard ids get no entry,
     * and null or empty input returns an empty map.
     */
    private Map<String, Integer> buildProjectCountByCollection(
            List<ScopedRuleMappingNormalizer.ScopedMapping> mappings) {
        Map<String, Integer> projectCountByCollection = new HashMap<>();
        if (mappings == null || mappings.isEmpty()) {
            return projectCountByCollection;
        }
        Set<String> collectionIds = new HashSet<>();
        for (ScopedRuleMappingNormalizer.ScopedMapping mapping : mappings) {
            if (mapping == null) {
                continue;
            }
            String collectionId = mapping.collectionId();
            if (collectionId == null || collectionId.isBlank() || GLOBAL_SCOPE.equals(collectionId)) {
                continue;
            }
            collectionIds.add(collectionId);
        }
        for (String collectionId : collectionIds) {
            projectCountByCollection.put(collectionId, projectService.findByCollectionId(collectionId).size());
        }
        return projectCountByCollection;
    }

    /**
     * Returns true only for an exact match on one of the five known codes; null or blank messages
     * are never treated as known codes.
     */
    private boolean isDeterministicRoleErrorCode(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        return "ROLE_DUPLICATE_MAPPING".equals(message) || "ROLE_CONFLICT_ORG_ADMIN_COVERAGE".equals(message)
                || "ROLE_CONFLICT_PROJECT_ADMIN_COVERAGE".equals(message)
                || "ROLE_PROJECT_SLOT_OVERFLOW".equals(message) || "ROLE_BINDING_INVALID".equals(message);
    }

    /**
     * Each rule id is resolved by name through the rule service, one lookup per mapping; null
     * entries are skipped.
     */
    @NonNull
    private List<UserRuleMappingEntity> buildMappingEntities(Long userId,
            List<ScopedRuleMappingNormalizer.ScopedMapping> scopedMappings) {
        List<UserRuleMappingEntity> entities = new ArrayList<>();
        for (ScopedRuleMappingNormalizer.ScopedMapping scoped : scopedMappings) {
            if (scoped == null) {
                continue;
            }
            Long ruleId = ruleService.getRuleIdByName(scoped.ruleName());
            UserRuleMappingEntity entity = new UserRuleMappingEntity();
            entity.setUserId(userId);
            entity.setRuleId(ruleId);
            entity.setRuleName(scoped.ruleName());
            entity.setCollectionId(scoped.collectionId());
            entity.setProjectId(scoped.projectId());
            entities.add(entity);
        }
        return entities;
    }

    private String buildProvisionAuditPayload(String email,
            List<ScopedRuleMappingNormalizer.ScopedMapping> scopedMappings) {
        // Builds the JSON by hand, escaping only backslashes and double quotes. Example: email
        // a"b@x with one mapping gives
        // {"email":"a\"b@x","provisionMappings":[{"collectionId":"c1","projectId":"*","ruleName":"r"}]}.
        String safeEmail = email == null ? "" : email.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder();
        sb.append("{\"email\":\"").append(safeEmail).append("\"");
        sb.append(",\"provisionMappings\":[");
        for (int i = 0; i < scopedMappings.size(); i++) {
            ScopedRuleMappingNormalizer.ScopedMapping scoped = scopedMappings.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append("{\"collectionId\":\"").append(escapeJson(scoped.collectionId())).append("\",\"projectId\":\"")
                    .append(escapeJson(scoped.projectId())).append("\",\"ruleName\":\"")
                    .append(escapeJson(scoped.ruleName())).append("\"}");
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * A null value is written as an empty string, so a null project id shows as "" in the payload.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Mirrors toSuperAdminUser, but it always sets a role name: the role's display name if a role
     * with that name exists, otherwise the raw rule name.
     */
    private SuperAdminUserResponse toProvisionedScopedUser(UserEntity entity, String ruleName) {
        SuperAdminUserResponse response = new SuperAdminUserResponse();
        response.setUserId(entity.getId());
        response.setEmail(entity.getEmail());
        response.setRegisterSource(entity.getRegisterSource());
        response.setUsername(entity.getEmail());
        response.setProfileUsername(entity.getProfileDisplayName());
        response.setFirstName(entity.getFirstName());
        response.setLastName(entity.getLastName());
        response.setOperatorProtected(isWhitelistedOperator(entity.getId()));
        response.setMembershipType(PROVISIONED_SCOPED);
        response.setRoleName(roleRepository.findByName(ruleName).map(RoleEntity::getDisplayName).orElse(ruleName));
        return response;
    }

    /**
     * IllegalStateException does not roll back here, so the rejection audit row below is kept when
     * the method throws.
     */
    @Transactional(noRollbackFor = IllegalStateException.class)
    public SuperAdminUserResponse promoteToSuperAdmin(Long operatorUserId, Long targetUserId, String clientIp,
            String userAgent) {
        ensureOperatorCanManage(operatorUserId);
        if (targetUserId == null) {
            throw new IllegalArgumentException("Target user id is required");
        }

        // Uses the locking lookup on the target's mappings. Any existing mapping, scoped or
        // super-admin, blocks promotion, which matches the zero-mapping rule in
        // loadPromotableUsers.
        List<UserRuleMappingEntity> lockedMappings = userRuleMappingRepository.findByUserIdForUpdate(targetUserId);
        if (!lockedMappings.isEmpty()) {
            saveAudit("PROMOTE", operatorUserId, targetUserId, null, "REJECTED", "PROMOTE_TARGET_HAS_ROLE",
                    "Target user already has role mappings", clientIp, userAgent);
            // The audit row is saved in the same transaction, which does not roll back on
            // IllegalStateException, so the row is kept.
            throw new IllegalStateException("PROMOTE_TARGET_HAS_ROLE");
        }

        // Unboxes the id for findById; a missing user gives IllegalArgumentException, which does
        // roll back.
        long targetId = requireUserId(targetUserId);
        UserEntity user = userRepository.findById(targetId).orElseThrow(() -> new IllegalArgumentException("Target user not found"));

        // The role row must exist, otherwise the IllegalStateException aborts the promotion before
        // any mapping is written.
        grantSuperAdminMapping(targetId);

        // The success audit is written after the mapping, so a failed grant leaves no success row.
        saveAudit("PROMOTE", operatorUserId, targetUserId, null, "SUCCESS", null, null, clientIp, userAgent);
        return toSuperAdminUser(user, SUPER_ADMIN);
    }

    /**
     * Checks come first: the target must hold the global super-admin mapping and must not be a
     * protected operator. The mappings are read under lock.
     */
    @Transactional
    public SuperAdminUserResponse demoteSuperAdmin(Long operatorUserId, Long targetUserId, String clientIp,
            String userAgent) {
        ensureOperatorCanManage(operatorUserId);
        ensureCanOperateSuperAdminTarget(targetUserId, true);

        // Deletes only the global super-admin row and leaves other mappings in place. A count of
        // zero means the row vanished after the check, and the call is rejected.
        int deleted = userRuleMappingRepository.deleteByUserIdAndRuleNameAndCollectionIdAndProjectId(targetUserId,
                SUPER_ADMIN, GLOBAL_SCOPE, GLOBAL_SCOPE);
        if (deleted <= 0) {
            throw new IllegalArgumentException("Target user is not super-admin");
        }

        long targetId = requireUserId(targetUserId);
        UserEntity user = userRepository.findById(targetId).orElseThrow(() -> new IllegalArgumentException("Target user not found"));
        saveAudit("DEMOTE", operatorUserId, targetUserId, "{\"mode\":\"remove-super-admin-mapping-only\"}", "SUCCESS",
                null, null, clientIp, userAgent);
        return toSuperAdminUser(user, PROMOTABLE);
    }

    @Transactional
    public void resetSuperAdminPassword(Long operatorUserId, Long targetUserId, ResetSuperAdminPasswordRequest request,
            String clientIp, String userAgent) {
        ensureOperatorCanManage(operatorUserId);
        // The target checks run before the request is validated, so a non-super-admin target fails
        // with that message even when the password is blank.
        ensureCanOperateSuperAdminTarget(targetUserId, false);

        if (request == null || request.getPassword() == null || request.getPassword().isBlank()) {
            throw new IllegalArgumentException("password is required");
        }

        long targetId = requireUserId(targetUserId);
        UserEntity user = userRepository.findById(targetId).orElseThrow(() -> new IllegalArgumentException("Target user not found"));
        String rawPassword = request.getPassword();
        user.setPassword(passwordSecurityService.hashPassword(rawPassword));
        // Saves the new hash explicitly and then records the reset in the audit log without the
        // password.
        userRepository.save(user);

        saveAudit("RESET_PASSWORD", operatorUserId, targetUserId, null, "SUCCESS", null, null, clientIp, userAgent);
    }

    private void ensureOperatorCanManage(Long operatorUserId) {
        authorizationFacade.assertCanManageSuperAdmin(operatorUserId);
    }

    /**
     * Order matters: a null id fails first, then a user who is not a super-admin, then a protected
     * operator. The first two raise IllegalArgumentException and the last raises
     * IllegalStateException. lockMappings picks the locking lookup.
     */
    private void ensureCanOperateSuperAdminTarget(Long targetUserId, boolean lockMappings) {
        if (targetUserId == null) {
            throw new IllegalArgumentException("Target user id is required");
        }

        List<UserRuleMappingEntity> mappings = lockMappings
                ? userRuleMappingRepository.findByUserIdForUpdate(targetUserId)
                : userRuleMappingRepository.findByUserId(targetUserId);
        // Super-admin status needs all three fields to match; a super-admin rule on a concrete
        // collection or project does not count.
        boolean isSuperAdmin = mappings.stream().anyMatch(
                m -> SUPER_ADMIN.equals(m.getRuleName()) && GLOBAL_SCOPE.equals(m.getCollectionId())
                        && GLOBAL_SCOPE.equals(m.getProjectId()));

        if (!isSuperAdmin) {
            throw new IllegalArgumentException("Target user is not super-admin");
        }
        if (isWhitelistedOperator(targetUserId)) {
            throw new IllegalStateException("SUPER_ADMIN_OPERATOR_PROTECTED");
        }
    }

    /**
     * Takes the rule id from the role table, not from the rule service, and fails with
     * IllegalStateException when no super-admin role row exists.
     */
    private void grantSuperAdminMapping(Long userId) {
        RoleEntity role = roleRepository.findByName(SUPER_ADMIN)
                .orElseThrow(() -> new IllegalStateException("Role not found: " + SUPER_ADMIN));
        UserRuleMappingEntity mapping = new UserRuleMappingEntity();
        mapping.setUserId(userId);
        mapping.setRuleId(role.getId());
        mapping.setRuleName(SUPER_ADMIN);
        mapping.setCollectionId(GLOBAL_SCOPE);
        mapping.setProjectId(GLOBAL_SCOPE);
        userRuleMappingRepository.save(mapping);
    }

    /**
     * Runs a lookup for each call, so each built response costs one whitelist query.
     */
    private boolean isWhitelistedOperator(Long userId) {
        return whitelistRepository.findByOperatorUserIdAndStatus(userId, ACTIVE).isPresent();
    }

    private long requireUserId(Long userId) {
        if (userId == null) {
            throw new IllegalArgumentException("Target user id is required");
        }
        return userId;
    }

    /**
     * Returns null for a null id or a missing user; loadSuperAdminUsers drops those, so mappings
     * left without a user are not listed.
     */
    private UserEntity getUserByIdNullable(Long userId) {
        if (userId == null) {
            return null;
        }
        return userRepository.findById(userId).orElse(null);
    }

    /**
     * Trims and lower-cases with the root locale; "Super-Admin " becomes "super-admin", and
     * anything unrecognized falls back to "all".
     */
    private String normalizeMode(String mode) {
        if (mode == null || mode.isBlank()) {
            return "all";
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        if (!"all".equals(normalized) && !SUPER_ADMIN.equals(normalized) && !PROMOTABLE.equals(normalized)) {
            return "all";
        }
        return normalized;
    }

    private List<SuperAdminUserResponse> loadSuperAdminUsers() {
        return userRuleMappingRepository.findByRuleNameAndCollectionIdAndProjectId(SUPER_ADMIN, GLOBAL_SCOPE,
                        GLOBAL_SCOPE).stream().map(m -> getUserByIdNullable(m.getUserId())).filter(u -> u != null)
                .map(u -> toSuperAdminUser(u, SUPER_ADMIN)).toList();
    }

    /**
     * Scans every user and counts mappings per user; only users with a non-null id and a count of
     * exactly zero qualify.
     */
    private List<SuperAdminUserResponse> loadPromotableUsers() {
        return userRepository.findAll().stream()
                .filter(u -> u.getId() != null && userRuleMappingRepository.countByUserId(u.getId()) == 0L)
                .map(u -> toSuperAdminUser(u, PROMOTABLE)).toList();
    }

    /**
     * Uses the email as the username. The role name is filled only for super-admins, with the
     * role's display name or "super-admin" if that role row is missing.
     */
    private SuperAdminUserResponse toSuperAdminUser(UserEntity entity, String membershipType) {
        SuperAdminUserResponse response = new SuperAdminUserResponse();
        response.setUserId(entity.getId());
        response.setEmail(entity.getEmail());
        response.setRegisterSource(entity.getRegisterSource());
        response.setUsername(entity.getEmail());
        response.setProfileUsername(entity.getProfileDisplayName());
        response.setFirstName(entity.getFirstName());
        response.setLastName(entity.getLastName());
        response.setOperatorProtected(isWhitelistedOperator(entity.getId()));
        response.setMembershipType(membershipType);

        if (SUPER_ADMIN.equals(membershipType)) {
            response.setRoleName(
                    roleRepository.findByName(SUPER_ADMIN).map(RoleEntity::getDisplayName).orElse(SUPER_ADMIN));
        }

        return response;
    }

    private void saveAudit(String operationType, Long operatorUserId, Long targetUserId, String payload,
            String resultStatus, String errorCode, String errorMessage, String clientIp, String userAgent) {
        SuperAdminOperationAuditLogEntity entity = new SuperAdminOperationAuditLogEntity();
        entity.setOperationType(operationType);
        entity.setOperatorUserId(operatorUserId);
        entity.setTargetUserId(targetUserId);
        entity.setRequestPayload(payload);
        entity.setResultStatus(resultStatus);
        entity.setErrorCode(errorCode);
        entity.setErrorMessage(errorMessage);
        entity.setClientIp(clientIp);
        entity.setUserAgent(userAgent);
        // The timestamp comes from the server's local clock at the moment of the call, not from
        // the database.
        entity.setCreatedAt(LocalDateTime.now());
        auditLogRepository.save(entity);
    }

    /**
     * Case-insensitive substring match on email, first name or last name; null fields simply never
     * match.
     */
    private boolean matchesSearch(SuperAdminUserResponse user, String searchLower) {
        if (searchLower == null || searchLower.isEmpty()) {
            return true;
        }
        if (user.getEmail() != null && user.getEmail().toLowerCase().contains(searchLower)) {
            return true;
        }
        if (user.getFirstName() != null && user.getFirstName().toLowerCase().contains(searchLower)) {
            return true;
        }
        if (user.getLastName() != null && user.getLastName().toLowerCase().contains(searchLower)) {
            return true;
        }
        return false;
    }

    /**
     * Protection outranks membership type, so a whitelisted operator sorts into group 0 whatever
     * its type; null responses and unknown types share the last group.
     */
    private int getSuperAdminSortGroup(SuperAdminUserResponse user) {
        if (user == null) {
            return 3;
        }
        if (user.isOperatorProtected()) {
            return 0;
        }
        String membershipType = user.getMembershipType();
        if (SUPER_ADMIN.equals(membershipType)) {
            return 1;
        }
        if (PROMOTABLE.equals(membershipType)) {
            return 2;
        }
        return 3;
    }
}
