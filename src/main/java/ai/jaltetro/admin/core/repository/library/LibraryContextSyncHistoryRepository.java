/*
 * Spring Data JPA repository for library context sync history rows. Lists come newest first by
 * triggeredAt; paged queries take their order from the caller's Pageable.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextSyncHistoryEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LibraryContextSyncHistoryRepository extends JpaRepository<LibraryContextSyncHistoryEntity, Long> {

    Optional<LibraryContextSyncHistoryEntity> findByGuid(String guid);

    List<LibraryContextSyncHistoryEntity> findAllByOrderByTriggeredAtDesc();

    /**
     * With no criteria, this pages over every row; any order comes only from the Pageable.
     */
    Page<LibraryContextSyncHistoryEntity> findAllBy(Pageable pageable);

    List<LibraryContextSyncHistoryEntity> findByContextIdOrderByTriggeredAtDesc(Long contextId);

    Page<LibraryContextSyncHistoryEntity> findByContextId(Long contextId, Pageable pageable);

    List<LibraryContextSyncHistoryEntity> findByContextItemIdOrderByTriggeredAtDesc(Long contextItemId);

    /**
     * Status matches case-insensitively, so "failed" and "FAILED" return the same rows.
     */
    List<LibraryContextSyncHistoryEntity> findByStatusIgnoreCaseOrderByTriggeredAtDesc(String status);

    /**
     * A null workflowConclusion makes the OR true and drops that filter, so passing null returns
     * every history of the context. A non-null value must match exactly.
     */
    @Query("SELECT e FROM LibraryContextSyncHistoryEntity e WHERE e.contextId = :contextId AND (:workflowConclusion IS NULL OR e.workflowConclusion = :workflowConclusion)")
    Page<LibraryContextSyncHistoryEntity> findByContextIdAndWorkflowConclusion(
            @Param("contextId") Long contextId,
            @Param("workflowConclusion") String workflowConclusion,
            Pageable pageable);

}
