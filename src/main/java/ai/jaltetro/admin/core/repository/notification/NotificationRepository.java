package ai.jaltetro.admin.core.repository.notification;

import ai.jaltetro.admin.core.entity.notification.NotificationEntity;
import ai.jaltetro.admin.core.enums.NotificationType;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * 站内通知 Repository
 */
public interface NotificationRepository extends JpaRepository<NotificationEntity, Long> {

    /**
     * 查询用户的所有通知（分页）
     *
     * @param recipientUserId 收件人用户ID
     * @param pageable        分页参数
     * @return 通知分页结果
     */
    Page<NotificationEntity> findByRecipientUserId(Long recipientUserId, Pageable pageable);

    /**
     * 根据通知类型查询用户通知（分页）
     *
     * @param recipientUserId 收件人用户ID
     * @param type            通知类型
     * @param pageable        分页参数
     * @return 通知分页结果
     */
    Page<NotificationEntity> findByRecipientUserIdAndType(Long recipientUserId, NotificationType type, Pageable pageable);

    /**
     * 在用户通知中按标题或内容关键词搜索（分页）
     *
     * @param recipientUserId 收件人用户ID
     * @param keyword         搜索关键词（在标题和内容中搜索）
     * @param pageable        分页参数
     * @return 通知分页结果
     */
    @Query("SELECT n FROM NotificationEntity n WHERE n.recipientUserId = :recipientUserId " +
           "AND (LOWER(n.title) LIKE LOWER(CONCAT('%', :keyword, '%')) ESCAPE '\\' OR LOWER(n.content) LIKE LOWER(CONCAT('%', :keyword, '%')) ESCAPE '\\')")
    Page<NotificationEntity> findByRecipientUserIdAndKeyword(
            @Param("recipientUserId") Long recipientUserId, @Param("keyword") String keyword, Pageable pageable);

    /**
     * 在指定类型的用户通知中按标题或内容关键词搜索（分页）
     *
     * @param recipientUserId 收件人用户ID
     * @param type            通知类型
     * @param keyword         搜索关键词（在标题和内容中搜索）
     * @param pageable        分页参数
     * @return 通知分页结果
     */
    @Query("SELECT n FROM NotificationEntity n WHERE n.recipientUserId = :recipientUserId AND n.type = :type " +
           "AND (LOWER(n.title) LIKE LOWER(CONCAT('%', :keyword, '%')) ESCAPE '\\' OR LOWER(n.content) LIKE LOWER(CONCAT('%', :keyword, '%')) ESCAPE '\\')")
    Page<NotificationEntity> findByRecipientUserIdAndTypeAndKeyword(
            @Param("recipientUserId") Long recipientUserId,
            @Param("type") NotificationType type,
            @Param("keyword") String keyword,
            Pageable pageable);

    /**
     * 统计用户未读通知数量
     *
     * @param recipientUserId 收件人用户ID
     * @return 未读通知数量
     */
    long countByRecipientUserIdAndIsReadFalse(Long recipientUserId);

    /**
     * 查询用户未读通知（分页）
     *
     * @param recipientUserId 收件人用户ID
     * @param pageable        分页参数
     * @return 未读通知列表
     */
    List<NotificationEntity> findByRecipientUserIdAndIsReadFalse(Long recipientUserId, Pageable pageable);

    /**
     * 删除用户的所有通知
     *
     * @param recipientUserId 收件人用户ID
     * @return 删除的记录数
     */
    @Modifying
    @Query("delete from NotificationEntity n where n.recipientUserId = :recipientUserId")
    int deleteByRecipientUserId(@Param("recipientUserId") Long recipientUserId);

    /**
     * Bulk-update all unread notifications of a user to read=true.
     *
     * @param recipientUserId recipient user ID
     * @return number of records updated
     */
    @Modifying
    @Query("update NotificationEntity n set n.isRead = true where n.recipientUserId = :recipientUserId and n.isRead = false")
    int markAllAsReadByRecipientUserId(@Param("recipientUserId") Long recipientUserId);

    /**
     * 根据关联的邀请ID和收件人查询通知
     *
     * @param relatedInvitationId 关联的邀请ID
     * @param recipientUserId     收件人用户ID
     * @return 匹配的通知列表
     */
    List<NotificationEntity> findByRelatedInvitationIdAndRecipientUserId(Long relatedInvitationId, Long recipientUserId);

    /**
     * 根据关联的邀请ID和收件人批量将通知标记为已读
     *
     * @param relatedInvitationId 关联的邀请ID
     * @param recipientUserId     收件人用户ID
     * @return 更新的记录数
     */
    @Modifying
    @Query("update NotificationEntity n set n.isRead = true where n.relatedInvitationId = :relatedInvitationId and n.recipientUserId = :recipientUserId and n.isRead = false")
    int markAsReadByRelatedInvitationId(@Param("relatedInvitationId") Long relatedInvitationId, @Param("recipientUserId") Long recipientUserId);
}
