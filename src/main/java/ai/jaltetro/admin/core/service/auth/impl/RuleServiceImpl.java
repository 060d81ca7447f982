/*
 * Resolves a rule name to its database id, turning a blank name or an unknown rule into an
 * ApiBusinessException with the AUTH_CONFIG_ERROR code.
 */
package ai.jaltetro.admin.core.service.auth.impl;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.auth.RuleEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.RuleRepository;
import ai.jaltetro.admin.core.service.auth.RuleService;

import org.springframework.stereotype.Service;

@Service
public class RuleServiceImpl implements RuleService {

    private final RuleRepository ruleRepository;

    public RuleServiceImpl(RuleRepository ruleRepository) {
        this.ruleRepository = ruleRepository;
    }

    @Override
    public Long getRuleIdByName(String ruleName) {
        // Null, empty and whitespace-only names are rejected before any query, so the repository
        // is only asked about names with visible text.
        if (ruleName == null || ruleName.isBlank()) {
            throw new ApiBusinessException(ErrorCode.AUTH_CONFIG_ERROR, "Rule name must not be empty");
        }
        // A name with no stored rule fails here, so the method returns an id or throws.
        RuleEntity entity = ruleRepository.findByName(ruleName)
                .orElseThrow(() -> new ApiBusinessException(
                        ErrorCode.AUTH_CONFIG_ERROR,
                        "Rule not found for name: " + ruleName
                ));
        return entity.getId();
    }
}
