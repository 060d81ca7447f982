package ai.jaltetro.admin.core.repository;

import ai.jaltetro.admin.core.entity.workspace.WorkspaceArtifact;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 工作空间产物 Repository
 */
@Repository
public interface WorkspaceArtifactRepository extends JpaRepository<WorkspaceArtifact, Long> {

    /** 检查运行记录下是否已有该相对路径的产物 */
    boolean existsByRunHistoryIdAndRelativePath(Long runHistoryId, String relativePath);

    /** 检查运行记录下是否已有指定状态的产物 */
    boolean existsByRunHistoryIdAndStatus(Long runHistoryId, String status);

    /** 按运行记录 ID 和状态查找产物 */
    Optional<WorkspaceArtifact> findByRunHistoryIdAndStatus(Long runHistoryId, String status);

    /** 批量查询多个工作空间的产物数量 */
    @Query("SELECT a.workspaceId, COUNT(a) FROM WorkspaceArtifact a WHERE a.workspaceId IN :workspaceIds GROUP BY a.workspaceId")
    List<Object[]> countByWorkspaceIds(@Param("workspaceIds") List<Long> workspaceIds);

    /** 按工作空间 ID 和状态查询产物列表，按创建时间倒序 */
    List<WorkspaceArtifact> findByWorkspaceIdAndStatusOrderByCreatedAtDesc(Long workspaceId, String status);

    /**
     * 按成果物类型 + 状态 + 所属 Collection 统计数量（跨工作空间）。
     * 通过 workspace → collection 关联，统计指定 Collection 下所有工作空间的成果物。
     */
    @Query("SELECT COUNT(a) FROM WorkspaceArtifact a WHERE a.artifactType = :artifactType " +
           "AND a.status = :status AND a.workspaceId IN " +
           "(SELECT w.id FROM Workspace w WHERE w.collectionId = :collectionId)")
    long countByArtifactTypeAndStatusAndCollectionId(
            @Param("artifactType") String artifactType,
            @Param("status") String status,
            @Param("collectionId") String collectionId);

    /** 按 RunHistory ID 查询关联的成果物 */
    List<WorkspaceArtifact> findByRunHistoryId(Long runHistoryId);
}
