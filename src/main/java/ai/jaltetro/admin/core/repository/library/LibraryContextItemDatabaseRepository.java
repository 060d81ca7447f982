/*
 * Spring Data JPA repository for the per-table database entries of a library context item.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemDatabaseEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LibraryContextItemDatabaseRepository extends JpaRepository<LibraryContextItemDatabaseEntity, Long> {

    /**
     * Results are filtered by a String status and sorted by tableName.
     */
    List<LibraryContextItemDatabaseEntity> findByContextIdAndContextItemIdAndStatusOrderByTableName(
            Long contextId, Long contextItemId, String status);

    List<LibraryContextItemDatabaseEntity> findByContextIdAndStatusOrderByTableName(
            Long contextId, String status);

    /**
     * Deletes rows of any status for the context and item; as a derived delete it needs an active
     * transaction.
     */
    void deleteByContextIdAndContextItemId(Long contextId, Long contextItemId);
}
