/*
 * Fetches the organization-creation quota rule that matches both a subject type and a subject key,
 * and is empty when no row matches both.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.OrgCreateQuotaRuleEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrgCreateQuotaRuleRepository extends JpaRepository<OrgCreateQuotaRuleEntity, Long> {

    Optional<OrgCreateQuotaRuleEntity> findBySubjectTypeAndSubjectKey(String subjectType, String subjectKey);
}
