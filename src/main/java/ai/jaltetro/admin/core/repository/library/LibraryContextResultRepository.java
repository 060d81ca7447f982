/*
 * Spring Data JPA repository for library context results, each tied to a context, a context item
 * and a sync history.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextResultEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LibraryContextResultRepository extends JpaRepository<LibraryContextResultEntity, Long> {

    Optional<LibraryContextResultEntity> findByGuid(String guid);

    List<LibraryContextResultEntity> findByContextId(Long contextId);

    List<LibraryContextResultEntity> findByContextItemId(Long contextItemId);

    List<LibraryContextResultEntity> findBySyncHistoryId(Long syncHistoryId);

    List<LibraryContextResultEntity> findByContextIdAndFileName(Long contextId, String fileName);

    List<LibraryContextResultEntity> findBySyncHistoryIdAndFileName(Long syncHistoryId, String fileName);

    /**
     * Fetches results for several sync histories in one IN query.
     */
    List<LibraryContextResultEntity> findBySyncHistoryIdIn(Set<Long> syncHistoryIds);

    /**
     * Latest result of a context: ordered by createdAt descending, with id descending breaking
     * ties between equal timestamps. Empty Optional when the context has no results.
     */
    Optional<LibraryContextResultEntity> findTopByContextIdOrderByCreatedAtDescIdDesc(Long contextId);
}
