package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.UserEntity;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In the keyword queries a null keyword disables the filter, while an empty one matches every row
 * whose field is non-null. Those results are ordered by id, so pages neither repeat nor skip rows.
 * findByIdForUpdate must run inside a transaction, and its lock is held until that transaction
 * ends.
 */
public interface UserRepository extends JpaRepository<UserEntity, Long> {

    /**
     * Exact match on the stored value. The mappers store emails trimmed, so pass a trimmed
     * address.
     */
    Optional<UserEntity> findByEmail(String email);

    /**
     * Same exact match as findByEmail.
     */
    boolean existsByEmail(String email);

    /**
     * Takes a row lock for the current transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT u FROM UserEntity u WHERE u.id = :id")
    Optional<UserEntity> findByIdForUpdate(@Param("id") Long id);

    /**
     * Ids of users whose first name, last name, email or user name contains the term, ignoring case.
     */
    @Query("SELECT u.id FROM UserEntity u WHERE LOWER(u.firstName) LIKE LOWER(CONCAT('%', :search, '%')) "
            + "OR LOWER(u.lastName) LIKE LOWER(CONCAT('%', :search, '%')) "
            + "OR LOWER(u.email) LIKE LOWER(CONCAT('%', :search, '%')) "
            + "OR LOWER(u.profileDisplayName) LIKE LOWER(CONCAT('%', :search, '%'))")
    List<Long> findIdsBySearch(@Param("search") String search);

    /**
     * Users outside the excluded ids; the keyword arrives with LIKE wildcards escaped by backslash,
     * which is MySQL's default LIKE escape.
     */
    @Query("SELECT u FROM UserEntity u WHERE u.id NOT IN :excludeIds AND (:keyword IS NULL "
            + "OR LOWER(u.email) LIKE LOWER(CONCAT('%', :keyword, '%')) "
            + "OR LOWER(u.firstName) LIKE LOWER(CONCAT('%', :keyword, '%')) "
            + "OR LOWER(u.lastName) LIKE LOWER(CONCAT('%', :keyword, '%'))) ORDER BY u.id")
    Page<UserEntity> findInvitableUsers(@Param("excludeIds") Collection<Long> excludeIds,
            @Param("keyword") String keyword, Pageable pageable);

    /**
     * Users among the given ids; the keyword arrives with LIKE wildcards escaped by backslash.
     */
    @Query("SELECT u FROM UserEntity u WHERE u.id IN :ids AND (:keyword IS NULL "
            + "OR LOWER(u.email) LIKE LOWER(CONCAT('%', :keyword, '%')) "
            + "OR LOWER(u.firstName) LIKE LOWER(CONCAT('%', :keyword, '%')) "
            + "OR LOWER(u.lastName) LIKE LOWER(CONCAT('%', :keyword, '%'))) ORDER BY u.id")
    Page<UserEntity> findUsersByIdsAndKeyword(@Param("ids") Collection<Long> ids,
            @Param("keyword") String keyword, Pageable pageable);

    /**
     * Local users whose stored password is not yet a BCrypt hash ("$2a$", "$2b$", "$2y$").
     */
    @Query("SELECT u FROM UserEntity u WHERE u.password IS NOT NULL AND u.password <> '' "
            + "AND u.password NOT LIKE '$2%' ORDER BY u.id")
    Page<UserEntity> findLegacyLocalPasswordUsers(Pageable pageable);
}
