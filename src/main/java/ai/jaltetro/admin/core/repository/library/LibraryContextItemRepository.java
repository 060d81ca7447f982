/*
 * Spring Data JPA repository for library context items; most finds take a String status filter.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LibraryContextItemRepository extends JpaRepository<LibraryContextItemEntity, Long> {

    /**
     * Returns items of every status.
     */
    List<LibraryContextItemEntity> findByContextId(Long contextId);

    Optional<LibraryContextItemEntity> findByGuid(String guid);

    List<LibraryContextItemEntity> findByContextIdAndStatus(Long contextId, String status);

    Optional<LibraryContextItemEntity> findByIdAndStatus(Long id, String status);

    Optional<LibraryContextItemEntity> findByGuidAndStatus(String guid, String status);

    /**
     * Both the syncStatus column and the separate status column must match.
     */
    List<LibraryContextItemEntity> findBySyncStatusAndStatus(String syncStatus, String status);

    /**
     * Loads items for several contexts in one IN query instead of one query per context.
     */
    List<LibraryContextItemEntity> findByContextIdInAndStatus(Collection<Long> contextIds, String status);

}
