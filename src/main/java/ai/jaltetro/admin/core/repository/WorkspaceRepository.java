package ai.jaltetro.admin.core.repository;

import ai.jaltetro.admin.core.entity.workspace.Workspace;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 工作空间 Repository
 */
@Repository
public interface WorkspaceRepository extends JpaRepository<Workspace, Long> {

    /**
     * 根据 GUID 查找工作空间
     */
    Optional<Workspace> findByGuid(String guid);

    /**
     * 根据 Collection GUID 查找工作空间列表
     */
    List<Workspace> findByCollectionId(String collectionId);

    /**
     * 统计指定 Collection 下指定状态的工作空间数量
     */
    long countByCollectionIdAndStatus(String collectionId, String status);

    /**
     * 根据 Project GUID 查找工作空间列表
     */
    List<Workspace> findByProjectId(String projectId);

    /**
     * 根据状态查找工作空间列表
     */
    List<Workspace> findByStatus(String status);

    /**
     * 根据所有者查找工作空间列表
     */
    List<Workspace> findByOwnerId(String ownerId);

    /**
     * 根据Collection和Project查找工作空间列表
     */
    List<Workspace> findByCollectionIdAndProjectId(String collectionId, String projectId);

    /**
     * 分页查询 Collection 下的工作空间
     */
    @Query("SELECT w FROM Workspace w WHERE w.collectionId = :collectionId AND w.projectId = :projectId ORDER BY w.updatedAt DESC")
    Page<Workspace> findByCollectionIdAndProjectId(
            @Param("collectionId") String collectionId,
            @Param("projectId") String projectId,
            Pageable pageable);

    /**
     * 按关键字和状态分页查询 Collection 下的工作空间
     */
    @Query("SELECT w FROM Workspace w WHERE w.collectionId = :collectionId AND w.projectId = :projectId " +
           "AND (:keyword IS NULL OR :keyword = '' OR LOWER(w.name) LIKE LOWER(CONCAT('%', :keyword, '%')) " +
           "OR LOWER(w.description) LIKE LOWER(CONCAT('%', :keyword, '%'))) " +
           "AND (:status IS NULL OR :status = '' OR w.status = :status) " +
           "ORDER BY w.updatedAt DESC")
    Page<Workspace> findByCollectionIdAndProjectId(
            @Param("collectionId") String collectionId,
            @Param("projectId") String projectId,
            @Param("keyword") String keyword,
            @Param("status") String status,
            Pageable pageable);

    /**
     * 查询 Collection 下指定状态的工作空间
     */
    @Query("SELECT w FROM Workspace w WHERE w.collectionId = :collectionId AND w.projectId = :projectId AND w.status = :status")
    List<Workspace> findByCollectionIdAndProjectIdAndStatus(
            @Param("collectionId") String collectionId,
            @Param("projectId") String projectId,
            @Param("status") String status);

    /**
     * 检查 GUID 是否已存在
     */
    boolean existsByGuid(String guid);

    /**
     * 根据Project GUID分页查找工作空间列表
     */
    Page<Workspace> findByProjectId(String projectId, Pageable pageable);

    /**
     * 根据Project GUID和创建时间排序查找工作空间列表
     */
    @Query("SELECT w FROM Workspace w WHERE w.projectId = :projectId ORDER BY w.createdAt DESC")
    Page<Workspace> findByProjectIdOrderByCreatedAtDesc(
            @Param("projectId") String projectId,
            Pageable pageable);

    /**
     * 根据Project GUID和类型查找工作空间列表
     */
    @Query("SELECT w FROM Workspace w WHERE w.projectId = :projectId AND w.type = :type ORDER BY w.createdAt DESC")
    Page<Workspace> findByProjectIdAndTypeOrderByCreatedAtDesc(
            @Param("projectId") String projectId,
            @Param("type") WorkspaceType type,
            Pageable pageable);
}
