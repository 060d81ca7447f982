/*
 * Spring Data JPA repository for library contexts, scoped by collectionId and projectId. Most
 * queries are derived from method names. The two @Query methods order contexts by how many
 * LibraryContextItemEntity rows point at each one, computed by a correlated subquery in the ORDER
 * BY.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface LibraryContextRepository extends JpaRepository<LibraryContextEntity, Long> {

    Page<LibraryContextEntity> findByCollectionIdAndProjectId(
            Long collectionId, Long projectId, Pageable pageable);

    Page<LibraryContextEntity> findByCollectionIdAndProjectIdAndStatus(
            Long collectionId, Long projectId, String status, Pageable pageable);

    @Query("SELECT c FROM LibraryContextEntity c " +
           "WHERE c.collectionId = :collectionId AND c.projectId = :projectId " +
           "ORDER BY (SELECT COUNT(i) FROM LibraryContextItemEntity i WHERE i.contextId = c.id) DESC")
    Page<LibraryContextEntity> findByCollectionIdAndProjectIdOrderByItemsCountDesc(
            Long collectionId, Long projectId, Pageable pageable);

    /**
     * Same ordering, but restricted to one context status; the item count still ignores item
     * status.
     */
    @Query("SELECT c FROM LibraryContextEntity c " +
           "WHERE c.collectionId = :collectionId AND c.projectId = :projectId AND c.status = :status " +
           "ORDER BY (SELECT COUNT(i) FROM LibraryContextItemEntity i WHERE i.contextId = c.id) DESC")
    Page<LibraryContextEntity> findByCollectionIdAndProjectIdAndStatusOrderByItemsCountDesc(
            Long collectionId, Long projectId, String status, Pageable pageable);

    /**
     * Unpaged overload that returns every matching context.
     */
    List<LibraryContextEntity> findByCollectionIdAndProjectId(Long collectionId, Long projectId);

    Page<LibraryContextEntity> findByCollectionId(Long collectionId, Pageable pageable);

    List<LibraryContextEntity> findByCollectionId(Long collectionId);

    List<LibraryContextEntity> findByProjectId(Long projectId);

    /**
     * Counts contexts with the given status across all projects in the collection.
     */
    long countByCollectionIdAndStatus(Long collectionId, String status);

    List<LibraryContextEntity> findByProjectIdAndStatus(Long projectId, String status);

    List<LibraryContextEntity> findByStatus(String status);

    Optional<LibraryContextEntity> findByGuid(String guid);

}
