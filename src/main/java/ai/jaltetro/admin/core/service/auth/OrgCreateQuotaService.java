/*
 * Looks up how many organizations a user may create, keyed by the user type that
 * OrgUserTypeService returns.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.OrgCreateQuotaRuleEntity;
import ai.jaltetro.admin.core.repository.auth.OrgCreateQuotaRuleRepository;

import org.springframework.stereotype.Service;

@Service
public class OrgCreateQuotaService {

    private static final String SUBJECT_TYPE = "USER_TYPE";

    private final OrgCreateQuotaRuleRepository quotaRuleRepository;
    private final OrgUserTypeService orgUserTypeService;

    public OrgCreateQuotaService(OrgCreateQuotaRuleRepository quotaRuleRepository,
            OrgUserTypeService orgUserTypeService) {
        this.quotaRuleRepository = quotaRuleRepository;
        this.orgUserTypeService = orgUserTypeService;
    }

    public int resolveQuotaLimit(String userId) {
        String userType = orgUserTypeService.resolveUserType(userId);
        // Lookup order is the rule for the user's own type, then the NON_SUPER_ADMIN rule (queried
        // only if the first misses), then a fixed 1. A rule with a null limit also gives 1. For
        // example, a SUPER_ADMIN with no rule of its own gets the NON_SUPER_ADMIN limit.
        OrgCreateQuotaRuleEntity rule = quotaRuleRepository.findBySubjectTypeAndSubjectKey(SUBJECT_TYPE, userType)
                .orElseGet(() -> quotaRuleRepository
                .findBySubjectTypeAndSubjectKey(SUBJECT_TYPE, "NON_SUPER_ADMIN")
                .orElse(null));

        if (rule == null || rule.getQuotaLimit() == null) {
            return 1;
        }
        return rule.getQuotaLimit();
    }
}
