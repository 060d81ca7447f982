/*
 * Gates organization creation behind a per-user quota. checkQuota combines the limit from
 * OrgCreateQuotaService with the count from OrgCreateUsageService. createCollectionWithQuota
 * reruns that check and creates the collection through ProjectCollectionService. It then grants
 * the creator org-admin on the new collection, unless they already hold the global super-admin
 * mapping, and only after that records the usage against the new collection id. User ids arrive as
 * strings and must parse as Long; anything else is rejected as UNAUTHORIZED before any quota
 * lookup.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.OrgCreateQuotaCheckResponse;
import ai.jaltetro.admin.core.entity.auth.RoleEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.RoleRepository;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.OrgCreateQuotaService;
import ai.jaltetro.admin.core.service.auth.OrgCreateUsageService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrgCreationOrchestratorService {

    private final OrgCreateQuotaService orgCreateQuotaService;
    private final OrgCreateUsageService orgCreateUsageService;
    private final ProjectCollectionService projectCollectionService;
    private final RoleRepository roleRepository;
    private final UserRuleMappingRepository userRuleMappingRepository;

    public OrgCreationOrchestratorService(OrgCreateQuotaService orgCreateQuotaService,
                                          OrgCreateUsageService orgCreateUsageService,
                                          ProjectCollectionService projectCollectionService,
                                          RoleRepository roleRepository,
                                          UserRuleMappingRepository userRuleMappingRepository) {
        this.orgCreateQuotaService = orgCreateQuotaService;
        this.orgCreateUsageService = orgCreateUsageService;
        this.projectCollectionService = projectCollectionService;
        this.roleRepository = roleRepository;
        this.userRuleMappingRepository = userRuleMappingRepository;
    }

    /**
     * A negative limit means unlimited. Worked cases: limit 1 and used 0 give allowed with
     * remaining 1; limit 1 and used 1 give refused with remaining 0; limit -1 gives allowed with
     * remaining -1 whatever the count.
     */
    public OrgCreateQuotaCheckResponse checkQuota(String userId) {
        // Parsed first so a malformed id fails before the quota services are called; the quota
        // service itself still receives the raw string.
        Long userIdLong = parseUserId(userId);
        int quotaLimit = orgCreateQuotaService.resolveQuotaLimit(userId);
        int usedCount = orgCreateUsageService.getUsedCount(userIdLong);
        boolean unlimited = quotaLimit < 0;
        boolean allowed = unlimited || usedCount < quotaLimit;

        OrgCreateQuotaCheckResponse response = new OrgCreateQuotaCheckResponse();
        response.setAllowed(allowed);
        response.setQuotaLimit(quotaLimit);
        response.setUsedCount(usedCount);
        // 说明：
        // - remainingCount 保持非负；不限额时为 -1。
        // - 即使 usedCount > quotaLimit，也不返回负数。
        response.setRemainingCount(unlimited ? -1 : Math.max(0, quotaLimit - usedCount));
        response.setMessage(allowed ? "可以创建组织" : "你已达到可创建组织上限（1个）。如需继续创建，请联系管理员。");
        return response;
    }

    /**
     * The check, insert, role grant and usage increment share one transaction, so under Spring's
     * default rules an unchecked exception in a later step rolls back the earlier writes.
     */
    @Transactional
    public ProjectCollection createCollectionWithQuota(String userId, String name, String description) {
        Long userIdLong = parseUserId(userId);
        OrgCreateQuotaCheckResponse quota = checkQuota(userId);
        if (!quota.isAllowed()) {
            throw new ApiBusinessException(ErrorCode.ORG_CREATE_QUOTA_EXCEEDED);
        }

        ProjectCollection created = projectCollectionService.createCollection(name, description, userId);

        // The DTO carries the id as a string; it is converted back to Long for the role mapping
        // and the usage record.
        Long collectionId = Long.parseLong(created.getId());

        // Both steps need the id of the collection just created, so they must follow the insert.
        grantOrgAdminIfMissing(userIdLong, collectionId);
        orgCreateUsageService.incrementUsage(userIdLong, collectionId);
        return created;
    }

    /**
     * Returns without writing when the user already has the super-admin mapping with wildcard
     * collection and project, or already has org-admin on this collection. If either role is
     * missing from the role table, an INTERNAL_ERROR is thrown, which propagates out of
     * createCollectionWithQuota.
     */
    private void grantOrgAdminIfMissing(Long userId, Long collectionId) {
        RoleEntity superAdminRole = roleRepository.findByName("super-admin")
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Role super-admin not found"));
        boolean isSuperAdmin = userRuleMappingRepository
                .findByUserIdAndCollectionIdAndProjectIdAndRuleId(userId, "*", "*", superAdminRole.getId())
                .isPresent();
        if (isSuperAdmin) {
            // 已是超级管理员，无需再赋予 org-admin
            return;
        }

        RoleEntity orgAdminRole = roleRepository.findByName("org-admin")
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Role org-admin not found"));
        String collectionIdStr = String.valueOf(collectionId);

        boolean exists = userRuleMappingRepository
                .findByUserIdAndCollectionIdAndProjectIdAndRuleId(userId, collectionIdStr, "*", orgAdminRole.getId())
                .isPresent();
        if (exists) {
            return;
        }

        UserRuleMappingEntity mapping = new UserRuleMappingEntity();
        mapping.setUserId(userId);
        mapping.setCollectionId(collectionIdStr);
        // Stored in the same form the lookup above searches for, so a repeated call finds this row
        // and skips the insert.
        mapping.setProjectId("*");
        mapping.setRuleId(orgAdminRole.getId());
        mapping.setRuleName("org-admin");

        userRuleMappingRepository.save(mapping);
    }

    /**
     * Any parse failure is reported as UNAUTHORIZED rather than as a bad request. This includes
     * null, non-numeric text and values outside the long range.
     */
    private Long parseUserId(String userId) {
        try {
            return Long.parseLong(userId);
        } catch (Exception ex) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED);
        }
    }
}
