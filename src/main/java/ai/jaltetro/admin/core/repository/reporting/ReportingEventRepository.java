package ai.jaltetro.admin.core.repository.reporting;

import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 上报事件 Repository
 *
 * 提供上报事件的数据访问操作。
 *
 */
@Repository
public interface ReportingEventRepository extends JpaRepository<ReportingEventEntity, Long> {

    /**
     * 根据批次ID查找事件
     *
     * @param batchId 批次ID
     * @return 事件列表
     */
    List<ReportingEventEntity> findByBatchId(String batchId);

    /**
     * 根据事件类型查找事件
     *
     * @param event 事件名称
     * @return 事件列表
     */
    List<ReportingEventEntity> findByEvent(String event);

    /**
     * 根据工作空间ID查找事件
     *
     * @param activeWorkspaceId 活动工作空间ID
     * @return 事件列表
     */
    List<ReportingEventEntity> findByActiveWorkspaceId(String activeWorkspaceId);

    /**
     * 根据时间范围查找事件
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 事件列表
     */
    List<ReportingEventEntity> findByEventTimestampBetween(Instant startTime, Instant endTime);

}
