/*
 * Queries personal access tokens by owner, id or token prefix, and adds Specification-based
 * filtering through JpaSpecificationExecutor.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.PersonalAccessTokenEntity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PersonalAccessTokenRepository extends JpaRepository<PersonalAccessTokenEntity, Long>,
        JpaSpecificationExecutor<PersonalAccessTokenEntity> {

    /**
     * True when the user already has a live token with this name, ignoring case, so "CI" matches
     * "ci". Revoked tokens are skipped, a token expiring exactly at now still counts, and a null
     * expiry fails the comparison, so that row is not counted.
     */
    @Query("SELECT CASE WHEN COUNT(e) > 0 THEN true ELSE false END FROM PersonalAccessTokenEntity e "
            + "WHERE e.userId = :userId AND LOWER(e.name) = LOWER(:name) "
            + "AND e.revokedAt IS NULL AND e.expiresAt >= :now")
    boolean existsActiveByNameIgnoreCase(
            @Param("userId") Long userId,
            @Param("name") String name,
            @Param("now") LocalDateTime now);

    Optional<PersonalAccessTokenEntity> findByIdAndUserId(Long id, Long userId);

    List<PersonalAccessTokenEntity> findByTokenPrefix(String tokenPrefix);
}
