/*
 * Creates, searches for and resolves user invitations to a project collection (type ORG) or to one
 * project inside it (type PROJECT), storing each invitation as a row that moves from PENDING to
 * ACCEPTED, REJECTED, EXPIRED or INVALIDATED. createInvitation checks the inviter's right to grant
 * the role, the invitee's eligibility, role conflicts and overlapping active invitations before
 * saving, then notifies the invitee. acceptInvitation and rejectInvitation lock the row, check
 * status, ownership and expiry, and run the same eligibility check again because memberships may
 * have changed since creation. Acceptance then merges the new role into the invitee's existing
 * mappings, validates the result and persists only the difference.
 */
package ai.jaltetro.admin.core.service.invitation;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.invitation.CreateInvitationRequest;
import ai.jaltetro.admin.core.dto.invitation.InvitableUserResponse;
import ai.jaltetro.admin.core.dto.invitation.InvitationActionResult;
import ai.jaltetro.admin.core.dto.invitation.InvitationResponse;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.invitation.InvitationEntity;
import ai.jaltetro.admin.core.enums.InvitationStatus;
import ai.jaltetro.admin.core.exception.UnifiedApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.repository.invitation.InvitationRepository;
import ai.jaltetro.admin.core.service.auth.RuleService;
import ai.jaltetro.admin.core.service.auth.ScopedRoleConflictValidator;
import ai.jaltetro.admin.core.service.auth.ScopedRuleMappingNormalizer;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserRoleBatchUpsertSupportService;
import ai.jaltetro.admin.core.service.auth.UserRuleMappingService;
import ai.jaltetro.admin.core.service.notification.NotificationService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户邀请服务实现类。
 * <p>
 * 提供项目和项目集合级别的用户邀请功能，包括创建邀请、可邀请用户搜索、邀请接受和拒绝。
 * 接受 (Accept) 时需重新校验资格和冲突。
 * </p>
 * <p>
 * 支持两种邀请类型：
 * <ul>
 *   <li>ORG — 项目集合级别邀请</li>
 *   <li>PROJECT — 项目级别邀请（向已有项目集合用户发送项目级权限分配）</li>
 * </ul>
 * </p>
 *
 * @see InvitationService
 */
@Service
@RequiredArgsConstructor
public class InvitationServiceImpl implements InvitationService {

    private static final LoggerUtil log = LoggerUtil.of(InvitationServiceImpl.class);

    /** 邀请过期天数（7天） */
    private static final int INVITATION_EXPIRY_DAYS = 7;

    private final InvitationRepository invitationRepository;
    private final NotificationService notificationService;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final UserRuleMappingService userRuleMappingService;
    private final UserRepository userRepository;
    private final UserPermissionMappingService userPermissionMappingService;
    private final ProjectCollectionService projectCollectionService;
    private final ProjectService projectService;
    private final RuleService ruleService;
    /**
     * Converts stored mappings into scoped mappings for conflict validation, and writes an
     * accepted draft back as deletes plus saves.
     */
    private final UserRoleBatchUpsertSupportService batchUpsertSupportService;
    /**
     * Resolves the localized text for the two cross-scope conflict errors in createInvitation,
     * falling back to English defaults.
     */
    private final MessageSource messageSource;

    /**
     * 创建邀请并通知被邀请人。
     *
     * <p>支持 ORG 和 PROJECT 两种邀请类型。invitationType 由规范化后的 projectId 推导：
     * projectId 为空或 "*" 时为 ORG，否则为 PROJECT。</p>
     *
     * @param inviterUserId 邀请人用户 ID
     * @param request       邀请请求 DTO
     * @return 创建的邀请信息
     * @throws UnifiedApiBusinessException 邀请人权限不足、被邀请人资格不符或存在重复邀请
     */
    @Override
    @Transactional
    public InvitationResponse createInvitation(Long inviterUserId, CreateInvitationRequest request) {
        // Normalize request parameters
        String roleName = request.getRoleName().trim().toLowerCase(Locale.ROOT);
        // Role names are lower-cased and types upper-cased with Locale.ROOT, so comparisons
        // against "org-admin", "ORG" and "PROJECT" below do not depend on the server locale.
        String collectionId = request.getCollectionId().trim();
        String projectId = request.getProjectId() != null ? request.getProjectId().trim() : null;
        // This value is only a starting point: it is replaced below by a type derived from the
        // normalized projectId, while invitationSource keeps the value taken from the request.
        String invitationType = request.getInvitationType().trim().toUpperCase(Locale.ROOT);
        Long inviteeUserId = request.getInviteeUserId();
        // A blank or missing source falls back to the requested type, so a request with type "org"
        // and no source stores source "ORG". The source, not the derived type, drives the
        // eligibility check both here and again at accept or reject time.
        String invitationSource = request.getInvitationSource() != null && !request.getInvitationSource().isBlank()
                ? request.getInvitationSource().trim().toUpperCase(Locale.ROOT)
                : invitationType;

        // 校验 collectionId 对应的集合存在
        if (projectCollectionService.findById(collectionId).isEmpty()) {
            throw new UnifiedApiBusinessException(ErrorCode.COLLECTION_NOT_FOUND);
        }

        // 校验被邀请人存在
        userRepository.findById(inviteeUserId)
                .orElseThrow(() -> new UnifiedApiBusinessException(ErrorCode.NOT_FOUND, "Invitee user not found"));

        // 规范化 scope-role mapping:
        // projectId="*" 或为空 -> invitationType="ORG", 具体 projectId -> invitationType="PROJECT"
        ScopedRuleMappingNormalizer.ScopedMapping scopedMapping = ScopedRuleMappingNormalizer.normalize(
                roleName, collectionId, projectId, projectService, projectCollectionService);
        // The normalizer may rewrite projectId, and every later check, the duplicate lookup and
        // the stored row use this normalized value. A null or "*" result makes the invitation ORG;
        // any other value makes it PROJECT, whatever type the request asked for.
        String normalizedProjectId = scopedMapping.projectId();
        if (!"*".equals(normalizedProjectId) && normalizedProjectId != null) {
            invitationType = "PROJECT";
        } else {
            invitationType = "ORG";
        }

        // ========== 校验1: 权限校验（确保 inviter 有权分配该角色）==========
        validateAssignPermission(inviterUserId, roleName, collectionId, normalizedProjectId);

        // ========== 校验2: 被邀请人资格校验 ==========
        // ORG 类型需要被邀请人没有该组织成员关系；
        // PROJECT 类型需要被邀请人已有组织成员关系，但没有项目级别关系
        validateInviteeEligibility(inviteeUserId, invitationSource, collectionId, normalizedProjectId);

        // ========== 校验3: 角色冲突校验 ==========
        // 被邀请人接受邀请后，其角色映射应不会产生冲突
        validateRoleConflict(inviteeUserId, roleName, collectionId, normalizedProjectId);

        // ========== 校验4: 重复邀请检查 ==========
        if (invitationRepository.existsActiveInvitation(inviteeUserId, collectionId, normalizedProjectId)) {
            // Rejects a second active invitation for the same invitee, collection and normalized
            // project; the loop below handles the overlap between the ORG level and the project
            // level, which this exact-match lookup does not cover.
            throw new UnifiedApiBusinessException(ErrorCode.DUPLICATE_INVITATION);
        }

        // ========== 校验5: 双向范围冲突检查 ==========
        // 查询同用户同集合下所有活跃邀请
        List<InvitationEntity> existingInvitations = invitationRepository
                .findActiveInvitationsByInviteeAndCollection(inviteeUserId, collectionId);

        // Example: the invitee has an active invitation for project "p1" in this collection and an
        // ORG invitation (null or "*") is requested, so 05a rejects it; the reverse case of a
        // pending ORG invitation and a requested "p2" hits 05b. Two different projects in the same
        // collection pass this loop.
        for (InvitationEntity existing : existingInvitations) {
            // A stored null projectId and "*" both mean collection level, so both are mapped to
            // "*" before comparing.
            String existingProjectId = existing.getProjectId() != null ? existing.getProjectId() : "*";
            String requestedProjectId = normalizedProjectId != null ? normalizedProjectId : "*";
            // The request locale picks the language of the conflict message; the message source
            // returns the English default when no key matches.
            Locale locale = RequestContext.getLocale();

            // 05a: 待处理为项目级邀请，但尝试创建组织级邀请 -> 拒绝
            if ("*".equals(requestedProjectId) && !"*".equals(existingProjectId)) {
                String message = messageSource.getMessage(
                        "invitation.conflict.org_level_blocked",
                        null,
                        "Cannot send organization-level invitation: user already has a pending project invitation in this organization",
                        locale
                );
                throw new UnifiedApiBusinessException(ErrorCode.DUPLICATE_INVITATION, message);
            }

            // 05b: 待处理为组织级邀请，但尝试创建项目级邀请 -> 拒绝
            if (!"*".equals(requestedProjectId) && "*".equals(existingProjectId)) {
                String message = messageSource.getMessage(
                        "invitation.conflict.project_level_blocked",
                        null,
                        "Cannot send project-level invitation: user already has a pending organization invitation",
                        locale
                );
                throw new UnifiedApiBusinessException(ErrorCode.DUPLICATE_INVITATION, message);
            }

            // 05c: 同范围重复邀请 - 已由上面的 existsActiveInvitation 覆盖
        }

        // 创建邀请（使用当前 UTC 时间）
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        InvitationEntity entity = new InvitationEntity();
        entity.setInviterUserId(inviterUserId);
        entity.setInviteeUserId(inviteeUserId);
        entity.setInvitationType(invitationType);
        entity.setInvitationSource(invitationSource);
        entity.setCollectionId(collectionId);
        entity.setProjectId(normalizedProjectId);
        entity.setRoleName(roleName);
        // Every new invitation starts PENDING with both timestamps taken from one UTC reading, so
        // createdAt equals updatedAt at creation.
        entity.setStatus(InvitationStatus.PENDING);
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        // Expiry is seven whole days after creation in UTC: an invitation made at 10:00 UTC can
        // still be answered up to 10:00 UTC seven days later, after which accept and reject mark
        // it EXPIRED.
        entity.setExpiresAt(now.plusDays(INVITATION_EXPIRY_DAYS));

        // The saved entity is used from here on so that the notification, the log tag and the
        // response carry the generated id.
        entity = invitationRepository.save(entity);

        // 发送通知给被邀请人
        notificationService.sendInvitationNotification(entity);

        log.info("创建邀请并发送通知: inviter={}, invitee={}, type={}, role={}, collection={}, project={}",
                new Object[] { inviterUserId, inviteeUserId, invitationType, roleName, collectionId, normalizedProjectId },
                new LogTag("id", entity.getId()));

        // The response is filled with display names through the same batch loader used for lists,
        // here called with a single item.
        InvitationResponse response = toInvitationResponse(entity);
        preloadInvitationDisplayNames(List.of(response));
        return response;
    }

    /**
     * 搜索可邀请用户。
     *
     * <p>支持两种模式：
     * <ul>
     *   <li>projectId 为空或 "*" -- 查询项目集合以外的用户（调用 findInvitableUsers）</li>
     *   <li>projectId 为具体项目 -- 查询已在项目集合但不在该项目的用户（调用 findUsersByIdsAndKeyword）</li>
     * </ul>
     * 搜索前执行权限校验，确保 operatorUserId 有权访问指定范围。
     * </p>
     *
     * @param operatorUserId 操作者用户 ID
     * @param collectionId   项目集合 ID
     * @param projectId      项目 ID（可为 null 或 "*" 表示项目集合级别搜索）
     * @param keyword        搜索关键词
     * @param page           页码
     * @param size           页大小
     * @return 分页的可邀请用户列表
     * @throws UnifiedApiBusinessException 权限不足或资源不存在
     */
    @Override
    public PagedResponse<InvitableUserResponse> searchInvitableUsers(Long operatorUserId,
                                                                     String collectionId,
                                                                     String projectId,
                                                                     String keyword,
                                                                     int page,
                                                                     int size) {
        // Clamps paging input: page -3 becomes 0, size 0 becomes 1 and size 500 becomes 100, and
        // the clamped values are echoed in the response.
        int safePage = Math.max(0, page);
        int safeSize = Math.min(100, Math.max(1, size));
        // A blank keyword becomes null, which the repository queries receive as "no keyword
        // filter" after escapeKeyword also returns null for it.
        String normalizedKeyword = keyword == null || keyword.isBlank() ? null : keyword.trim();

        // 校验 collectionId 对应的集合存在
        if (projectCollectionService.findById(collectionId).isEmpty()) {
            // The collection must exist before any permission check, so an unknown collection id
            // reports COLLECTION_NOT_FOUND rather than FORBIDDEN.
            throw new UnifiedApiBusinessException(ErrorCode.COLLECTION_NOT_FOUND);
        }

        // 权限校验：确保 operatorUserId 有权访问指定范围
        validateSearchPermission(operatorUserId, collectionId, projectId);

        // 查询所有超管用户 ID（两种模式均需排除）
        Set<Long> superAdminIds = userRuleMappingRepository.findByRuleName("super-admin")
                .stream()
                .map(UserRuleMappingEntity::getUserId)
                .collect(Collectors.toSet());

        // Assigned by exactly one of the two branches below; both leave out every user holding a
        // "super-admin" mapping and the operator.
        Page<UserEntity> userPage;

        // 当 projectId 有值且不为 "*" 时，只在项目集合成员中搜索尚未加入该项目的用户
        if (projectId != null && !projectId.isBlank() && !"*".equals(projectId)) {
            // 校验 projectId 对应的项目存在
            if (projectService.findById(projectId).isEmpty()) {
                throw new UnifiedApiBusinessException(ErrorCode.PROJECT_NOT_FOUND);
            }

            // 查询当前项目的直接成员 userIds
            List<UserRuleMappingEntity> projectMappings = userRuleMappingRepository.findByProjectId(projectId);
            // Project mode: candidates are users with any mapping in the collection who have no
            // mapping on this project, the project's existence having been checked first so a
            // missing id reports PROJECT_NOT_FOUND.
            Set<Long> projectUserIds = projectMappings.stream()
                    .map(UserRuleMappingEntity::getUserId)
                    .collect(Collectors.toSet());

            // 查询项目集合用户（collection-scoped）
            List<UserRuleMappingEntity> orgMappings = userRuleMappingRepository.findByCollectionId(collectionId);
            // All mappings of the collection are loaded once and serve both as the member set and
            // as the source of the org-admin set below.
            Set<Long> orgUserIds = orgMappings.stream()
                    .map(UserRuleMappingEntity::getUserId)
                    .collect(Collectors.toSet());

            // 查询该组织的 org-admin 用户（不可被邀请为项目级角色）
            Set<Long> orgAdminIds = orgMappings.stream()
                    .filter(m -> "org-admin".equals(m.getRuleName()) && collectionId.equals(m.getCollectionId()))
                    .map(UserRuleMappingEntity::getUserId)
                    .collect(Collectors.toSet());

            // 计算候选用户：在组织中但不在项目中，排除 org-admin、super-admin 和操作者本人
            Set<Long> candidateUserIds = new java.util.HashSet<>(orgUserIds);
            // Example: collection members {1,2,3,4}, project members {2}, org-admins {3},
            // super-admins {9} and operator 4 leave candidates {1}.
            candidateUserIds.removeAll(projectUserIds);
            candidateUserIds.removeAll(orgAdminIds);
            candidateUserIds.removeAll(superAdminIds);
            // When nothing is left, the set {-1L} is passed instead so the IN clause in the query
            // is never empty.
            candidateUserIds.remove(operatorUserId);
            // 候选集为空时使用 {-1L}，避免空的 IN 集合
            Set<Long> effectiveInclude = candidateUserIds.isEmpty()
                    ? Collections.singleton(-1L)
                    : candidateUserIds;

            // The escaped keyword goes to findUsersByIdsAndKeyword, which searches only within the
            // candidate ids.
            String escapedKeyword = escapeKeyword(normalizedKeyword);
            Pageable pageable = PageRequest.of(safePage, safeSize);
            userPage = userRepository.findUsersByIdsAndKeyword(effectiveInclude, escapedKeyword, pageable);
        } else {
            // 查询该集合下所有已分配用户（用于从结果中排除）
            List<UserRuleMappingEntity> existingMappings = userRuleMappingRepository.findByCollectionId(collectionId);
            // Collection mode: anyone with a mapping in this collection is already a member and is
            // excluded, along with the operator and the super-admins, and findInvitableUsers
            // returns everyone else.
            Set<Long> excludeUserIds = existingMappings.stream()
                    .map(UserRuleMappingEntity::getUserId)
                    .collect(Collectors.toSet());
            excludeUserIds.add(operatorUserId);
            excludeUserIds.addAll(superAdminIds);

            // 排除集为空时使用 {-1L}，避免空的 IN 集合
            Set<Long> effectiveExclude = excludeUserIds.isEmpty()
                    ? Collections.singleton(-1L)
                    : excludeUserIds;

            // 转义 SQL 通配符避免意外被当作通配符解释
            String escapedKeyword = escapeKeyword(normalizedKeyword);

            Pageable pageable = PageRequest.of(safePage, safeSize);
            // Paging and counting happen in the repository query, so total counts the filtered
            // users, not the whole user table.
            userPage = userRepository.findInvitableUsers(effectiveExclude, escapedKeyword, pageable);
        }

        List<InvitableUserResponse> items = userPage.getContent().stream()
                .map(this::toInvitableUserResponse)
                .collect(Collectors.toList());

        // The response reports the clamped page and size with the query's total element count.
        return new PagedResponse<>(safePage, safeSize, userPage.getTotalElements(), items);
    }

    /** 转义 SQL LIKE 通配符（%, _, \）避免意外被解释为通配符 */
    private static String escapeKeyword(String keyword) {
        if (keyword == null || keyword.isBlank()) {
            return null;
        }
        // Backslashes are doubled first so the backslashes inserted for % and _ are not escaped
        // again; for example 50%_a\b becomes 50\%\_a\\b.
        return keyword.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Checks whether a user has the 'super-admin' role.
     *
     * @param userId the user ID to check
     * @return true if the user has the super-admin role
     */
    private boolean isSuperAdmin(Long userId) {
        return userRuleMappingService.findByUserId(userId).stream()
                .anyMatch(mapping -> "super-admin".equals(mapping.getRuleName()));
    }

    /**
     * 搜索前权限校验。
     *
     * <ul>
     *   <li>超级管理员：直接放行</li>
     *   <li>普通用户：必须有权访问 collectionId 对应的项目集合。
     *       若 projectId 不为空且不为 "*"，还需具备对该项目的权限</li>
     * </ul>
     *
     * @param operatorUserId 操作者用户 ID
     * @param collectionId   项目集合 ID
     * @param projectId      项目 ID（可为 null）
     * @throws UnifiedApiBusinessException 权限不足时抛出
     */
    private void validateSearchPermission(Long operatorUserId, String collectionId, String projectId) {
        String operatorUserIdStr = String.valueOf(operatorUserId);
        // The top level is global across all the operator's mappings, so a super-admin mapping
        // anywhere skips every scope check.
        String operatorLevel = userPermissionMappingService.getTopAccessLevel(operatorUserIdStr);

        // Super-admin has global access, skip all checks
        if ("super-admin".equals(operatorLevel)) {
            return;
        }

        // Verify the operator has access to the target collection
        boolean hasAccess = userPermissionMappingService.hasAccessToCollection(operatorUserIdStr, collectionId);
        // A non-super-admin operator needs collection access for any search, and project access as
        // well when a specific project is searched.
        if (!hasAccess) {
            throw new UnifiedApiBusinessException(ErrorCode.FORBIDDEN,
                    "You do not have permission to search users in this organization");
        }

        // If searching within a specific project, verify project-level access
        if (projectId != null && !projectId.isBlank() && !"*".equals(projectId)) {
            boolean hasProjectAccess = userPermissionMappingService.hasAccessToProject(operatorUserIdStr, projectId);
            if (!hasProjectAccess) {
                throw new UnifiedApiBusinessException(ErrorCode.FORBIDDEN,
                        "You do not have permission to search users in this project");
            }
        }
    }

    /**
     * 接受邀请。
     *
     * <p>校验邀请状态、所有权和过期时间，然后创建角色映射并通知邀请人。</p>
     *
     * @param invitationId 邀请 ID
     * @param currentUserId 当前用户 ID（必须为被邀请人）
     * @return 操作结果
     * @throws UnifiedApiBusinessException 邀请不存在、已处理、已过期或不属于当前用户
     */
    @Override
    @Transactional
    public InvitationActionResult acceptInvitation(Long invitationId, Long currentUserId) {
        // The invitation is read through findByIdForUpdate inside this transaction, and the status
        // checks and updates below act on that row.
        InvitationEntity invitation = invitationRepository.findByIdForUpdate(invitationId)
                .orElseThrow(() -> new UnifiedApiBusinessException(ErrorCode.INVITATION_NOT_FOUND));

        // 校验状态必须为 PENDING
        if (invitation.getStatus() != InvitationStatus.PENDING) {
            // Each non-PENDING status maps to its own error code; INVALIDATED also reports the
            // stored reason, and ACCEPTED, REJECTED and any other status report
            // INVITATION_ALREADY_PROCESSED.
            if (invitation.getStatus() == InvitationStatus.INVALIDATED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_INVALIDATED,
                        "Invitation has been invalidated: " + invitation.getInvalidatedReason());
            }
            if (invitation.getStatus() == InvitationStatus.ACCEPTED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_ALREADY_PROCESSED);
            }
            if (invitation.getStatus() == InvitationStatus.REJECTED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_ALREADY_PROCESSED);
            }
            if (invitation.getStatus() == InvitationStatus.CANCELLED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_CANCELLED);
            }
            if (invitation.getStatus() == InvitationStatus.EXPIRED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_EXPIRED);
            }
            throw new UnifiedApiBusinessException(ErrorCode.INVITATION_ALREADY_PROCESSED);
        }

        // 校验被邀请人身份
        if (!invitation.getInviteeUserId().equals(currentUserId)) {
            // Status is checked before ownership, so a user who is not the invitee still learns
            // that a processed invitation is processed.
            throw new UnifiedApiBusinessException(ErrorCode.INVITATION_NOT_YOURS);
        }

        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

        // 校验过期
        if (invitation.getExpiresAt() != null && invitation.getExpiresAt().isBefore(now)) {
            // A PENDING invitation past expiresAt is switched to EXPIRED here; a null expiresAt
            // never expires. The method returns a failed result instead of throwing, so it
            // completes normally with the EXPIRED status saved.
            invitation.setStatus(InvitationStatus.EXPIRED);
            invitation.setUpdatedAt(now);
            invitationRepository.save(invitation);
            return InvitationActionResult.failed(ErrorCode.INVITATION_EXPIRED, "Invitation has expired");
        }

        // Accept 时重新校验资格（条件可能已变化）
        InviteeEligibilityError invalidationReason = null;
        // Rows without a source fall back to their invitation type, so eligibility is judged by
        // the same key createInvitation used.
        String eligibilitySource = invitation.getInvitationSource();
        if (eligibilitySource == null || eligibilitySource.isBlank()) {
            eligibilitySource = invitation.getInvitationType();
        }
        // Conditions may have changed since creation, for example the invitee joined the
        // collection through another path; an ORG invitation then yields ALREADY_IN_ORG.
        invalidationReason = checkInviteeEligibilityReason(currentUserId, eligibilitySource,
                invitation.getCollectionId(), invitation.getProjectId());
        if (invalidationReason != null) {
            // An ineligible invitation is closed as INVALIDATED with the reason text saved, and a
            // failed result is returned so this change completes with the method instead of being
            // thrown away.
            invitation.setStatus(InvitationStatus.INVALIDATED);
            invitation.setInvalidatedReason(invalidationReason.getMessage());
            invitation.setUpdatedAt(now);
            invitationRepository.save(invitation);
            log.warn("邀请在接受时已失效:{}", new Object[] { invalidationReason.getMessage() },
                    new LogTag("invitationId", invitationId));
            return InvitationActionResult.failed(invalidationReason.getErrorCode(), invalidationReason.getMessage());
        }

        // 创建角色映射
        String targetProjectId = invitation.getProjectId() != null ? invitation.getProjectId() : "*";
        // The role is resolved to its id once; the id, not the name, decides whether the invitee
        // already holds this exact grant.
        Long ruleId = ruleService.getRuleIdByName(invitation.getRoleName());

        // 检查用户是否已有该映射（幂等性检查）
        List<UserRuleMappingEntity> existingMappings = userRuleMappingService.findByUserId(currentUserId);
        // A mapping with the same collection, the same project ("*" for collection level) and the
        // same rule id counts as already granted, so no mapping is written but the invitation is
        // still marked ACCEPTED and the inviter is still notified.
        boolean alreadyHasMapping = existingMappings.stream()
                .anyMatch(m -> invitation.getCollectionId().equals(m.getCollectionId())
                        && targetProjectId.equals(m.getProjectId())
                        && ruleId.equals(m.getRuleId()));

        if (!alreadyHasMapping) {
            // 基于现有映射构建新的目标状态
            List<UserRuleMappingEntity> draft = new ArrayList<>(existingMappings);

            // 如果新角色优先级高于同范围的某条旧映射，先移除该旧映射
            int proposedPriority = userPermissionMappingService.getAccessLevelPriority(invitation.getRoleName());
            // Only mappings on exactly this collection and project are compared. The first one
            // whose priority is lower than the invited role's is dropped and the loop stops, so at
            // most one old mapping is replaced; mappings of equal or higher priority stay and are
            // judged by the validator together with the new one.
            for (int i = 0; i < draft.size(); i++) {
                UserRuleMappingEntity existing = draft.get(i);
                if (!invitation.getCollectionId().equals(existing.getCollectionId())
                        || !targetProjectId.equals(existing.getProjectId())) continue;
                int existingPriority = userPermissionMappingService.getAccessLevelPriority(existing.getRuleName());
                if (proposedPriority > existingPriority) {
                    // 移除低优先级旧映射(持久化时删除)
                    draft.remove(i);
                    // Stopping right after remove also keeps the index from skipping the element
                    // that shifted into position i.
                    break;
                }
                // 新角色优先级 <= 旧优先级,保留旧映射不改动
            }

            // 添加新映射
            UserRuleMappingEntity newMapping = new UserRuleMappingEntity();
            newMapping.setUserId(currentUserId);
            newMapping.setCollectionId(invitation.getCollectionId());
            newMapping.setProjectId(targetProjectId);
            newMapping.setRuleId(ruleId);
            newMapping.setRuleName(invitation.getRoleName());
            // The new mapping has no id; persistDraft receives it as part of the draft to save.
            draft.add(newMapping);

            // 冲突校验
            try {
                // The validator reports conflicts as IllegalArgumentException messages carrying
                // rule tokens, which are mapped to specific user-facing texts; an unknown token or
                // a null message falls through to the generic error.
                ScopedRoleConflictValidator.validateFinalState(batchUpsertSupportService.toScopedMappings(draft));
            } catch (IllegalArgumentException ex) {
                String msg = ex.getMessage();
                if (msg != null) {
                    if (msg.contains("ORG_ADMIN_COVERAGE")) {
                        throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                                "Cannot accept: org-admin already covers this scope");
                    }
                    if (msg.contains("PROJECT_ADMIN_COVERAGE")) {
                        throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                                "Cannot accept: project-admin already covers this project");
                    }
                    if (msg.contains("DUPLICATE_MAPPING")) {
                        throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                                "Cannot accept: duplicate role mapping");
                    }
                }
                throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                        "Role conflict during acceptance: " + (msg != null ? msg : "unknown conflict"));
            }

            // 持久化差异: 删除被移除的旧映射,保存新映射
            batchUpsertSupportService.persistDraft(
                    existingMappings, draft,
                    userRuleMappingRepository::deleteById,
                    userRuleMappingRepository::saveAll);
            log.info("邀请接受时为用户持久化角色映射: role={} collection={} project={}",
                    new Object[] { invitation.getRoleName(), invitation.getCollectionId(), targetProjectId },
                    new LogTag("currentUserId", currentUserId),
                    new LogTag("invitationId", invitationId));
        } else {
            log.info("用户已有邀请对应的权限映射，标记为已接受",
                    new LogTag("currentUserId", currentUserId),
                    new LogTag("invitationId", invitationId));
        }

        // 更新邀请状态为 ACCEPTED
        invitation.setStatus(InvitationStatus.ACCEPTED);
        // The accepted status is saved only after the role mapping has been written or found, so a
        // conflict exception above leaves the invitation PENDING.
        invitation.setUpdatedAt(now);
        invitationRepository.save(invitation);

        // 通知邀请人接受结果
        notificationService.sendInvitationResultNotification(invitation, true);

        // 将对应的邀请通知标记为已读
        notificationService.markAsReadByInvitationId(invitationId, currentUserId);

        log.info("用户接受邀请",
                new LogTag("currentUserId", currentUserId),
                new LogTag("invitationId", invitationId));

        return InvitationActionResult.success();
    }

    /**
     * 拒绝邀请。
     *
     * <p>校验邀请状态、所有权和过期时间，然后更新邀请状态并通知邀请人。</p>
     *
     * @param invitationId 邀请 ID
     * @param currentUserId 当前用户 ID（必须为被邀请人）
     * @return 操作结果
     * @throws UnifiedApiBusinessException 邀请不存在、已处理、已过期或不属于当前用户
     */
    @Override
    @Transactional
    public InvitationActionResult rejectInvitation(Long invitationId, Long currentUserId) {
        // Same locking, status, ownership and expiry checks as acceptInvitation, in the same
        // order.
        InvitationEntity invitation = invitationRepository.findByIdForUpdate(invitationId)
                .orElseThrow(() -> new UnifiedApiBusinessException(ErrorCode.INVITATION_NOT_FOUND));

        // 校验状态必须为 PENDING
        if (invitation.getStatus() != InvitationStatus.PENDING) {
            if (invitation.getStatus() == InvitationStatus.INVALIDATED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_INVALIDATED,
                        "Invitation has been invalidated: " + invitation.getInvalidatedReason());
            }
            if (invitation.getStatus() == InvitationStatus.ACCEPTED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_ALREADY_PROCESSED);
            }
            if (invitation.getStatus() == InvitationStatus.REJECTED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_ALREADY_PROCESSED);
            }
            if (invitation.getStatus() == InvitationStatus.CANCELLED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_CANCELLED);
            }
            if (invitation.getStatus() == InvitationStatus.EXPIRED) {
                throw new UnifiedApiBusinessException(ErrorCode.INVITATION_EXPIRED);
            }
            throw new UnifiedApiBusinessException(ErrorCode.INVITATION_ALREADY_PROCESSED);
        }

        // 校验被邀请人身份
        if (!invitation.getInviteeUserId().equals(currentUserId)) {
            throw new UnifiedApiBusinessException(ErrorCode.INVITATION_NOT_YOURS);
        }

        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

        // 校验过期
        if (invitation.getExpiresAt() != null && invitation.getExpiresAt().isBefore(now)) {
            invitation.setStatus(InvitationStatus.EXPIRED);
            invitation.setUpdatedAt(now);
            invitationRepository.save(invitation);
            // As on accept, an expired invitation returns a failed result with the EXPIRED status
            // saved instead of throwing.
            return InvitationActionResult.failed(ErrorCode.INVITATION_EXPIRED, "Invitation has expired");
        }

        // 拒绝前也重新校验被邀请人资格
        InviteeEligibilityError invalidationReason = null;
        // Eligibility is checked here too, so an invitee who is no longer eligible cannot reject:
        // the invitation becomes INVALIDATED and the eligibility error is returned instead.
        String eligibilitySource = invitation.getInvitationSource();
        if (eligibilitySource == null || eligibilitySource.isBlank()) {
            eligibilitySource = invitation.getInvitationType();
        }
        invalidationReason = checkInviteeEligibilityReason(currentUserId, eligibilitySource,
                invitation.getCollectionId(), invitation.getProjectId());
        if (invalidationReason != null) {
            invitation.setStatus(InvitationStatus.INVALIDATED);
            invitation.setInvalidatedReason(invalidationReason.getMessage());
            invitation.setUpdatedAt(now);
            invitationRepository.save(invitation);
            log.warn("邀请在拒绝时已失效:{}", new Object[] { invalidationReason.getMessage() },
                    new LogTag("invitationId", invitationId));
            return InvitationActionResult.failed(invalidationReason.getErrorCode(), invalidationReason.getMessage());
        }

        // 更新邀请状态为 REJECTED
        invitation.setStatus(InvitationStatus.REJECTED);
        // Rejection touches no role mappings; only the invitation status and timestamps change.
        invitation.setUpdatedAt(now);
        invitationRepository.save(invitation);

        // 通知邀请人拒绝结果
        notificationService.sendInvitationResultNotification(invitation, false);

        // 将对应的邀请通知标记为已读
        notificationService.markAsReadByInvitationId(invitationId, currentUserId);

        log.info("用户拒绝邀请",
                new LogTag("invitationId", invitationId),
                new LogTag("currentUserId", currentUserId));

        return InvitationActionResult.success();
    }

    // ========== 私有方法 ==========

    /**
     * Validate that the inviter has permission to assign the specified role.
     *
     * <p>
     * Rules:
     * <ul>
     *   <li>Super admin can assign any role</li>
     *   <li>org-admin can assign project-admin and lower roles (NOT org-admin)</li>
     *   <li>project-admin can assign roles other than org-admin and project-admin</li>
     * </ul>
     * The inviter must also have access to the target collection.
     * </p>
     */
    private void validateAssignPermission(Long operatorUserId, String roleName,
                                           String collectionId, String projectId) {
        String operatorUserIdStr = String.valueOf(operatorUserId);
        // The global top level decides the super-admin bypass, while the role check below uses the
        // level within the target scope only.
        String operatorLevel = userPermissionMappingService.getTopAccessLevel(operatorUserIdStr);

        // Super-admin has no restrictions
        if ("super-admin".equals(operatorLevel)) {
            return;
        }

        // eligibility check: inviter must at least be in the target collection
        boolean hasAccessToCollection = userPermissionMappingService.hasAccessToCollection(operatorUserIdStr, collectionId);
        // Membership of the collection is required first, so an operator with no access there gets
        // the organization message before any role comparison.
        if (!hasAccessToCollection) {
            throw new UnifiedApiBusinessException(ErrorCode.FORBIDDEN,
                    "You do not have permission to invite users to this organization");
        }

        // Determine operator's access level in the target scope
        String accessLevelInTargetScope;
        // For a specific project the operator's level on that project is used; for null, blank or
        // "*" the level on the collection is used.
        if (projectId != null && !projectId.isBlank() && !"*".equals(projectId)) {
            // Project-scoped invitation
            accessLevelInTargetScope = userPermissionMappingService.getTopAccessLevelForProject(operatorUserIdStr, projectId);
        } else {
            // Collection-scoped invitation
            accessLevelInTargetScope = userPermissionMappingService.getTopAccessLevelForCollection(operatorUserIdStr, collectionId);
        }

        int operatorPriority = userPermissionMappingService.getAccessLevelPriority(accessLevelInTargetScope);

        // Determine the minimum priority required to assign the target role
        int requiredPriority;
        // Each target role maps to the level whose priority the operator must reach: org-admin
        // needs the super-admin priority, project-admin needs the org-admin priority and any other
        // role needs the project-admin priority. Example: an org-admin assigning project-admin has
        // a priority equal to the required one and passes.
        if ("org-admin".equals(roleName)) {
            // Only super-admin can assign org-admin
            requiredPriority = userPermissionMappingService.getAccessLevelPriority("super-admin");
        } else if ("project-admin".equals(roleName)) {
            // Only org-admin (or super-admin) can assign project-admin
            requiredPriority = userPermissionMappingService.getAccessLevelPriority("org-admin");
        } else {
            // Other roles -- project-admin or above can assign
            requiredPriority = userPermissionMappingService.getAccessLevelPriority("project-admin");
        }

        // Equal priority is enough; only a strictly lower priority is refused.
        if (operatorPriority < requiredPriority) {
            throw new UnifiedApiBusinessException(ErrorCode.FORBIDDEN,
                    "You do not have permission to assign the role: " + roleName);
        }
    }

    /**
     * Validate that accepting this invitation would not create a role conflict.
     *
     * <p>Uses {@link ScopedRoleConflictValidator} on the invitee's mappings plus the invited role.</p>
     */
    private void validateRoleConflict(Long inviteeUserId, String roleName,
                                       String collectionId, String projectId) {
        // Fetch current mappings
        List<UserRuleMappingEntity> existingMappings = userRuleMappingService.findByUserId(inviteeUserId);
        // The invitee's current mappings plus the proposed one form the state that acceptance
        // would produce, which is validated before the invitation exists.
        List<ScopedRuleMappingNormalizer.ScopedMapping> finalState = batchUpsertSupportService.toScopedMappings(existingMappings);

        // Simulate accepted invitation by running normal conflict validation on the final state.
        finalState.add(new ScopedRuleMappingNormalizer.ScopedMapping(collectionId, projectId, roleName));

        try {
            ScopedRoleConflictValidator.validateFinalState(finalState);
        } catch (IllegalArgumentException ex) {
            String msg = ex.getMessage();
            if (msg != null) {
                // Tokens are tested in a fixed order, so a message carrying more than one token
                // reports the first one listed here.
                if (msg.contains("SUPER_ADMIN_EXCLUSIVE")) {
                    throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                            "Cannot assign role: super-admin is exclusive");
                }
                if (msg.contains("ORG_ADMIN_COVERAGE")) {
                    throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                            "Role conflict: org-admin already covers this scope");
                }
                if (msg.contains("PROJECT_ADMIN_COVERAGE")) {
                    throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                            "Role conflict: project-admin already covers this project");
                }
            }
            throw new UnifiedApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Role conflict: " + (msg != null ? msg : "unknown conflict"));
        }
    }

    /**
     * 校验被邀请人资格。
     *
     * <ul>
     *   <li>ORG 类型：被邀请人不能已有该 collectionId 的任何映射（未加入组织）</li>
     *   <li>PROJECT 类型：被邀请人必须已有该 collectionId 的映射，
     *       但不能有该 projectId 的项目级别映射，也不能是该组织的 org-admin</li>
     * </ul>
     *
     * @param inviteeUserId 被邀请人用户 ID
     * @param invitationType 邀请类型（"ORG" 或 "PROJECT"）
     * @param collectionId   邀请的集合 ID
     * @param projectId      邀请的项目 ID（PROJECT 类型时使用）
     * @throws UnifiedApiBusinessException 被邀请人不符合资格时抛出
     */
    private void validateInviteeEligibility(Long inviteeUserId, String invitationType,
                                             String collectionId, String projectId) {
        // Throwing wrapper around checkInviteeEligibilityReason used at creation; accept and
        // reject call the non-throwing form so they can save an INVALIDATED status instead.
        InviteeEligibilityError error = checkInviteeEligibilityReason(inviteeUserId, invitationType, collectionId, projectId);
        if (error != null) {
            throw new UnifiedApiBusinessException(error.getErrorCode(), error.getMessage());
        }
    }

    /**
     * If the invitation is no longer applicable, returns an {@link InviteeEligibilityError}
     * with an error code suitable for the response. Otherwise returns null.
     */
    private InviteeEligibilityError checkInviteeEligibilityReason(Long inviteeUserId, String invitationSource,
                                                                   String collectionId, String projectId) {
        // All of the invitee's mappings are loaded once and every rule below is a scan over that
        // list.
        List<UserRuleMappingEntity> inviteeMappings = userRuleMappingService.findByUserId(inviteeUserId);

        // A source other than "ORG" or "PROJECT" matches neither branch and is treated as
        // eligible.
        if ("ORG".equals(invitationSource)) {
            // ORG invitation: user must NOT already be in this collection
            boolean inOrg = inviteeMappings.stream()
                    .anyMatch(m -> collectionId.equals(m.getCollectionId()));
            // ORG: any mapping at all in the collection, at collection or project level, makes the
            // user ineligible.
            if (inOrg) {
                return InviteeEligibilityError.ALREADY_IN_ORG;
            }
        } else if ("PROJECT".equals(invitationSource)) {
            // PROJECT invitation: user must already be in the collection
            boolean inOrg = inviteeMappings.stream()
                    .anyMatch(m -> collectionId.equals(m.getCollectionId()));
            // PROJECT rules are checked in order: not in the collection, then already on the
            // project, then org-admin of the collection; the first failing rule is returned.
            if (!inOrg) {
                return InviteeEligibilityError.NOT_IN_ORG;
            }

            // PROJECT invitation: user must NOT already have project-level access
            // project-level means projectId is specific and not wildcard
            boolean inProject = inviteeMappings.stream()
                    .anyMatch(m -> collectionId.equals(m.getCollectionId())
                            && projectId != null && projectId.equals(m.getProjectId())
                            && !"*".equals(m.getProjectId()));
            // A mapping counts as project membership only when its projectId equals the invited
            // one and is not "*"; a null invited projectId never matches.
            if (inProject) {
                return InviteeEligibilityError.ALREADY_IN_PROJECT;
            }

            // Org-admin users of this organization cannot be invited to a project.
            boolean isOrgAdmin = inviteeMappings.stream()
                    .anyMatch(m -> "org-admin".equals(m.getRuleName()) && collectionId.equals(m.getCollectionId()));
            if (isOrgAdmin) {
                return InviteeEligibilityError.IS_ORG_ADMIN;
            }
        }

        return null;
    }

    private InvitationResponse toInvitationResponse(InvitationEntity entity) {
        // Copies the stored fields only; names and email are filled later by
        // preloadInvitationDisplayNames, and the status is exposed as its code.
        InvitationResponse resp = new InvitationResponse();
        resp.setId(entity.getId());
        resp.setInviterUserId(entity.getInviterUserId());
        resp.setInviteeUserId(entity.getInviteeUserId());
        resp.setInvitationType(entity.getInvitationType());
        resp.setInvitationSource(entity.getInvitationSource());
        resp.setCollectionId(entity.getCollectionId());
        resp.setProjectId(entity.getProjectId());
        resp.setRoleName(entity.getRoleName());
        resp.setStatus(entity.getStatus().getCode());
        resp.setInvalidatedReason(entity.getInvalidatedReason());
        resp.setCreatedAt(entity.getCreatedAt());
        resp.setExpiresAt(entity.getExpiresAt());
        return resp;
    }

    private void preloadInvitationDisplayNames(List<InvitationResponse> items) {
        // Ids are gathered into sets so each user, collection and project is looked up once
        // however many items refer to it; "*" is left out because it names no project.
        Set<Long> userIds = new HashSet<>();
        Set<String> collectionIds = new HashSet<>();
        Set<String> projectIds = new HashSet<>();

        for (var item : items) {
            if (item.getInviterUserId() != null) {
                userIds.add(item.getInviterUserId());
            }
            if (item.getInviteeUserId() != null) {
                userIds.add(item.getInviteeUserId());
            }
            if (item.getCollectionId() != null) {
                collectionIds.add(item.getCollectionId());
            }
            if (item.getProjectId() != null && !"*".equals(item.getProjectId())) {
                projectIds.add(item.getProjectId());
            }
        }

        // Load users in batch; degrade on failure
        Map<Long, UserEntity> userMap = new HashMap<>();
        // Each of the three lookups catches its own failure and logs it at debug level, so one
        // failing source only leaves its names empty and never fails the caller.
        try {
            userRepository.findAllById(userIds).forEach(u -> userMap.put(u.getId(), u));
        } catch (Exception e) {
            log.debug("批量加载邀请响应用户信息失败", e);
        }

        // Load collection names; degrade on failure
        Map<String, String> collectionNameMap = new HashMap<>();
        try {
            projectCollectionService.findAllByIds(collectionIds)
                    .forEach((id, c) -> collectionNameMap.put(id, c.getName()));
        } catch (Exception e) {
            log.debug("批量加载集合名称失败", e);
        }

        // Load project names; degrade on failure
        Map<String, String> projectNameMap = new HashMap<>();
        try {
            projectService.findAllByIds(projectIds)
                    .forEach((id, p) -> projectNameMap.put(id, p.getName()));
        } catch (Exception e) {
            log.debug("批量加载项目名称失败", e);
        }

        // Apply to response items; skip lookups that were not found
        for (var item : items) {
            // Items are changed in place; a user, collection or project that was not loaded leaves
            // the matching name field unset rather than null-filled.
            var inviter = userMap.get(item.getInviterUserId());
            if (inviter != null) {
                item.setInviterName(buildDisplayName(inviter));
            }
            var invitee = userMap.get(item.getInviteeUserId());
            if (invitee != null) {
                item.setInviteeName(buildDisplayName(invitee));
                item.setInviteeEmail(invitee.getEmail());
            }
            if (collectionNameMap.containsKey(item.getCollectionId())) {
                item.setCollectionName(collectionNameMap.get(item.getCollectionId()));
            }
            // Items with a null or "*" projectId never match a loaded project and keep no project
            // name.
            if (projectNameMap.containsKey(item.getProjectId())) {
                item.setProjectName(projectNameMap.get(item.getProjectId()));
            }
        }
    }

    private InvitableUserResponse toInvitableUserResponse(UserEntity user) {
        InvitableUserResponse resp = new InvitableUserResponse();
        resp.setUserId(user.getId());
        resp.setEmail(user.getEmail());
        resp.setFirstName(user.getFirstName());
        resp.setLastName(user.getLastName());
        // The display name comes from the same rule used for inviter and invitee names in
        // invitation responses.
        resp.setProfileDisplayName(buildDisplayName(user));
        return resp;
    }

    private String buildDisplayName(UserEntity user) {
        if (user == null) {
            return null;
        }
        // Names are trimmed and checked for content: first "X" and last "Y" give "X Y", only one
        // non-blank part gives that part, and two blank parts fall back to the profile display
        // name and then to the email.
        String first = user.getFirstName() != null ? user.getFirstName().trim() : "";
        String last = user.getLastName() != null ? user.getLastName().trim() : "";
        if (!first.isEmpty() && !last.isEmpty()) {
            return first + " " + last;
        }
        if (!first.isEmpty()) {
            return first;
        }
        if (!last.isEmpty()) {
            return last;
        }
        return user.getProfileDisplayName() != null ? user.getProfileDisplayName() : user.getEmail();
    }
}
