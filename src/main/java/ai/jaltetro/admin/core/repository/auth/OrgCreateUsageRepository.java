/*
 * Reads a user's organization-creation usage row, either with a plain read or under a pessimistic
 * write lock.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.OrgCreateUsageEntity;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

public interface OrgCreateUsageRepository extends JpaRepository<OrgCreateUsageEntity, Long> {

    Optional<OrgCreateUsageEntity> findByUserId(Long userId);

    /**
     * Locked read for read-modify-write updates; the lock holds until the transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<OrgCreateUsageEntity> findWithLockByUserId(Long userId);
}
