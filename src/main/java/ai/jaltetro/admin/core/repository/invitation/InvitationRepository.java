package ai.jaltetro.admin.core.repository.invitation;

import ai.jaltetro.admin.core.entity.invitation.InvitationEntity;
import ai.jaltetro.admin.core.enums.InvitationStatus;

import jakarta.persistence.LockModeType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Spring Data repository for invitations; status literals in the JPQL strings must match the
 * stored enum names exactly.
 */
public interface InvitationRepository extends JpaRepository<InvitationEntity, Long> {

    /**
     * Find invitations for a user with the given status
     */
    Page<InvitationEntity> findByInviteeUserIdAndStatus(
            Long inviteeUserId, 
            InvitationStatus status, 
            Pageable pageable);

    /**
     * Find invitations sent by a user
     */
    Page<InvitationEntity> findByInviterUserId(
            Long inviterUserId, 
            Pageable pageable);

    /**
     * Find an invitation by invitee, collection, project and status
     */
    Optional<InvitationEntity> findByInviteeUserIdAndCollectionIdAndProjectIdAndStatus(
            Long inviteeUserId,
            String collectionId,
            String projectId,
            InvitationStatus status);

    /**
     * Find invitations with the given status for a specific user and collection
     */
    List<InvitationEntity> findByInviteeUserIdAndCollectionIdAndStatus(
            Long inviteeUserId,
            String collectionId,
            InvitationStatus status);

    /**
     * Find invitation by ID with pessimistic lock for update
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select i from InvitationEntity i where i.id = :id")
    Optional<InvitationEntity> findByIdForUpdate(@Param("id") Long id);

    /**
     * Find invitations with the given status that expire before the given time
     */
    List<InvitationEntity> findByStatusAndExpiresAtBefore(
            InvitationStatus status, 
            LocalDateTime expiresAt);

    /**
     * Update all expired PENDING invitations to EXPIRED status
     */
    @Modifying
    @Query("UPDATE InvitationEntity i SET i.status = 'EXPIRED', i.updatedAt = :now " +
           "WHERE i.status = 'PENDING' AND i.expiresAt < :now")
    int expirePendingInvitations(@Param("now") LocalDateTime now);

    /**
     * Check if there's already a pending invitation for the given user, collection and project
     */
    @Query("SELECT COUNT(i) > 0 FROM InvitationEntity i " +
           "WHERE i.inviteeUserId = :inviteeUserId " +
           "AND i.collectionId = :collectionId " +
           "AND i.projectId = :projectId " +
           "AND i.status = 'PENDING'")
    boolean existsActiveInvitation(
            @Param("inviteeUserId") Long inviteeUserId,
            @Param("collectionId") String collectionId,
            @Param("projectId") String projectId);

    /**
     * Returns all PENDING invitations for the invitee in the collection, across every project, so
     * callers can get several rows. Unlike existsActiveInvitation it does not filter by project,
     * and it ignores expiresAt, so an expired row still counts until expirePendingInvitations has
     * run.
     */
    @Query("SELECT i FROM InvitationEntity i " +
           "WHERE i.inviteeUserId = :inviteeUserId " +
           "AND i.collectionId = :collectionId " +
           "AND i.status = 'PENDING'")
    List<InvitationEntity> findActiveInvitationsByInviteeAndCollection(
            @Param("inviteeUserId") Long inviteeUserId,
            @Param("collectionId") String collectionId);
}
