/*
 * Declares the paged mapping search that UserRuleMappingRepository inherits, returning
 * MappingRowProjection rows filtered by search text, scope, rule name and sort.
 */
package ai.jaltetro.admin.core.repository.auth;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserRuleMappingRepositoryCustom {
    Page<UserRuleMappingRepository.MappingRowProjection> findMappingRowsPaged(
            String search,
            String collectionId,
            String projectId,
            String ruleName,
            String sort,
            Pageable pageable);
}
