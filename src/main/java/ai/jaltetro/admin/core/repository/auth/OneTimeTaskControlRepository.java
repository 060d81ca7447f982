/*
 * Looks up one-time task control rows by task code, either with a plain read or with a row lock,
 * so that concurrent callers working on the same code run one at a time.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.OneTimeTaskControlEntity;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OneTimeTaskControlRepository extends JpaRepository<OneTimeTaskControlEntity, Long> {

    Optional<OneTimeTaskControlEntity> findByTaskCode(String taskCode);

    /**
     * The write lock lasts until the enclosing transaction ends, so this must be called inside
     * one.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select t from OneTimeTaskControlEntity t where t.taskCode = :taskCode")
    Optional<OneTimeTaskControlEntity> findByTaskCodeForUpdate(@Param("taskCode") String taskCode);
}
