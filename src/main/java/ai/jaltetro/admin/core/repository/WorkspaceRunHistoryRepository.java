package ai.jaltetro.admin.core.repository;

import ai.jaltetro.admin.core.entity.workspace.WorkspaceRunHistory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 工作空间运行历史 Repository
 */
@Repository
public interface WorkspaceRunHistoryRepository extends JpaRepository<WorkspaceRunHistory, Long> {

    /**
     * 根据 GUID 查找运行记录
     */
    Optional<WorkspaceRunHistory> findByGuid(String guid);

    /**
     * 根据工作空间 ID 查找运行记录列表
     */
    List<WorkspaceRunHistory> findByWorkspaceIdOrderByTriggeredAtDesc(String workspaceId);

    /**
     * 分页查询工作空间运行记录
     */
    Page<WorkspaceRunHistory> findByWorkspaceIdOrderByTriggeredAtDesc(String workspaceId, Pageable pageable);

    /**
     * 带筛选分页查询
     */
    @Query("SELECT h FROM WorkspaceRunHistory h WHERE h.workspaceId = :workspaceId " +
           "AND (:keyword IS NULL OR :keyword = '' OR LOWER(h.promptText) LIKE LOWER(CONCAT('%', :keyword, '%'))) " +
           "AND (:conclusion IS NULL OR :conclusion = '' OR h.workflowConclusion = :conclusion) " +
           "AND (:workflowStatus IS NULL OR :workflowStatus = '' OR h.workflowStatus = :workflowStatus) " +
           "ORDER BY h.triggeredAt DESC")
    Page<WorkspaceRunHistory> findByWorkspaceIdWithFilters(
            @Param("workspaceId") String workspaceId,
            @Param("keyword") String keyword,
            @Param("conclusion") String conclusion,
            @Param("workflowStatus") String workflowStatus,
            Pageable pageable);

    /**
     * 根据状态查找运行记录
     */
    List<WorkspaceRunHistory> findByStatus(String status);

    /**
     * 根据状态集合查找运行记录（仅返回有 runId 的记录）
     */
    List<WorkspaceRunHistory> findByStatusInAndRunIdIsNotNullOrderByTriggeredAtDesc(List<String> statuses);

    /**
     * 根据工作流状态查找运行记录
     */
    List<WorkspaceRunHistory> findByWorkflowStatus(String workflowStatus);

    /**
     * 根据工作流结论查找运行记录
     */
    List<WorkspaceRunHistory> findByWorkflowConclusion(String workflowConclusion);

    /**
     * 根据 Run ID 查找运行记录
     */
    Optional<WorkspaceRunHistory> findByRunId(Long runId);

    /**
     * 根据 Run ID 和 Server ID 查找最近的运行记录
     */
    Optional<WorkspaceRunHistory> findFirstByRunIdAndServerIdOrderByTriggeredAtDesc(Long runId, Long serverId);

    /**
     * 查找活动的运行记录（有 runId 的）
     */
    @Query("SELECT h FROM WorkspaceRunHistory h WHERE h.runId IS NOT NULL AND h.status = :status " +
            "ORDER BY h.triggeredAt DESC")
    List<WorkspaceRunHistory> findActiveRunHistoryByStatus(@Param("status") String status);

    /**
     * 查找工作空间下的活动运行记录
     */
    @Query("SELECT h FROM WorkspaceRunHistory h WHERE h.workspaceId = :workspaceId " +
            "AND h.runId IS NOT NULL ORDER BY h.triggeredAt DESC")
    List<WorkspaceRunHistory> findActiveRunHistoryByWorkspaceId(@Param("workspaceId") String workspaceId);

    /**
     * 检查 GUID 是否已存在
     */
    boolean existsByGuid(String guid);

    /**
     * 统计工作空间的运行次数
     */
    long countByWorkspaceId(String workspaceId);

    /**
     * 批量统计多个工作空间的运行次数
     */
    @Query("SELECT h.workspaceId, COUNT(h) FROM WorkspaceRunHistory h WHERE h.workspaceId IN :workspaceIds GROUP BY h.workspaceId")
    List<Object[]> countByWorkspaceIds(@Param("workspaceIds") List<String> workspaceIds);
}
