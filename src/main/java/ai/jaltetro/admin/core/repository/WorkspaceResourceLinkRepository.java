/*
 * Spring Data JPA repository for links between a workspace and its resources, mixing derived
 * lookups and existence checks with two bulk JPQL deletes.
 */
package ai.jaltetro.admin.core.repository;

import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceKind;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceLinkEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WorkspaceResourceLinkRepository extends JpaRepository<WorkspaceResourceLinkEntity, Long> {

    List<WorkspaceResourceLinkEntity> findByWorkspaceId(Long workspaceId);

    /**
     * Duplicate check keyed by library context id, within one workspace and resource kind; the
     * next method does the same by string resource id.
     */
    boolean existsByWorkspaceIdAndResourceKindAndLibraryContextId(Long workspaceId, WorkspaceResourceKind resourceKind, Long libraryContextId);

    boolean existsByWorkspaceIdAndResourceKindAndResourceId(
            Long workspaceId, WorkspaceResourceKind resourceKind, String resourceId);

    /**
     * Looks up a link scoped to its workspace, so an id that belongs to another workspace yields
     * an empty result.
     */
    Optional<WorkspaceResourceLinkEntity> findByIdAndWorkspaceId(Long id, Long workspaceId);

    /**
     * Bulk delete runs directly in the database and skips entity callbacks; clearAutomatically
     * clears the persistence context afterwards so links loaded earlier are not served stale.
     */
    @Modifying(clearAutomatically = true)
    @Query("DELETE FROM WorkspaceResourceLinkEntity e WHERE e.workspaceId = :workspaceId")
    void deleteByWorkspaceId(@Param("workspaceId") Long workspaceId);

    /**
     * Same bulk pattern, limited to links of one resource kind.
     */
    @Modifying(clearAutomatically = true)
    @Query("DELETE FROM WorkspaceResourceLinkEntity e WHERE e.workspaceId = :workspaceId AND e.resourceKind = :kind")
    void deleteByWorkspaceIdAndResourceKind(
            @Param("workspaceId") Long workspaceId, @Param("kind") WorkspaceResourceKind kind);
}
