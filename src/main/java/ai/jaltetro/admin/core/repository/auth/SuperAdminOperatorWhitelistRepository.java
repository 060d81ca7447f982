/*
 * Finds the whitelist entry for an operator user id in a given status; entries in other statuses
 * are not returned.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.SuperAdminOperatorWhitelistEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * SuperAdmin operator whitelist repository
 */
public interface SuperAdminOperatorWhitelistRepository extends JpaRepository<SuperAdminOperatorWhitelistEntity, Long> {

    Optional<SuperAdminOperatorWhitelistEntity> findByOperatorUserIdAndStatus(Long operatorUserId, String status);
}
