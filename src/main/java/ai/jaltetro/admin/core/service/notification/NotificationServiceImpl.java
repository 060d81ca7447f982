/*
 * Stores, lists and manages user notifications, and builds the notifications sent when an
 * invitation is created, answered, invalidated or expired. The invitation senders resolve names
 * for users, collections and projects, then put localization keys and their arguments into a JSON
 * metadata string. They also build English title and content text, and all of them save through
 * createNotification. The read paths load entities, check that the caller is the recipient, and
 * map them with toResponse. They then fill sender names and invitation statuses in one batch per
 * page through the two preload methods.
 */
package ai.jaltetro.admin.core.service.notification;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.dto.auth.UserDetailResponse;
import ai.jaltetro.admin.core.dto.notification.NotificationResponse;
import ai.jaltetro.admin.core.entity.invitation.InvitationEntity;
import ai.jaltetro.admin.core.entity.notification.NotificationEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.enums.NotificationType;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.exception.UnifiedApiBusinessException;
import ai.jaltetro.admin.core.repository.invitation.InvitationRepository;
import ai.jaltetro.admin.core.repository.notification.NotificationRepository;
import ai.jaltetro.admin.core.service.auth.UserDbService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通知服务实现类
 */
@Service
public class NotificationServiceImpl implements NotificationService {

    /**
     * Logger wrapper whose calls take a message, optional format arguments in an Object array, and
     * trailing LogTag key/value pairs.
     */
    private static final LoggerUtil log = LoggerUtil.of(NotificationServiceImpl.class);

    private final NotificationRepository notificationRepository;
    private final InvitationRepository invitationRepository;
    private final UserDbService userDbService;
    private final MessageSource messageSource;
    private final ProjectCollectionService projectCollectionService;
    private final ProjectService projectService;
    /**
     * Serializes the localization metadata maps into the JSON string kept on each notification.
     */
    private final ObjectMapper objectMapper;

    public NotificationServiceImpl(
            NotificationRepository notificationRepository,
            InvitationRepository invitationRepository,
            UserDbService userDbService,
            MessageSource messageSource,
            ProjectCollectionService projectCollectionService,
            ProjectService projectService,
            ObjectMapper objectMapper) {
        this.notificationRepository = notificationRepository;
        this.invitationRepository = invitationRepository;
        this.userDbService = userDbService;
        this.messageSource = messageSource;
        this.projectCollectionService = projectCollectionService;
        this.projectService = projectService;
        this.objectMapper = objectMapper;
    }

    @Override
    @Transactional
    public NotificationResponse createNotification(Long recipientUserId, Long senderUserId, NotificationType type,
                                                   String title, String content, Long relatedInvitationId, String metadata) {
        // Every new notification starts unread, with createdAt and updatedAt set from the server
        // clock at save time.
        NotificationEntity entity = new NotificationEntity();
        entity.setRecipientUserId(recipientUserId);
        entity.setSenderUserId(senderUserId);
        // A null type is stored as GENERAL, so toResponse can call name() on the type without a
        // null check.
        entity.setType(type != null ? type : NotificationType.GENERAL);
        entity.setTitle(title);
        entity.setContent(content);
        entity.setRelatedInvitationId(relatedInvitationId);
        entity.setMetadata(metadata);
        entity.setRead(false);
        entity.setCreatedAt(LocalDateTime.now());
        entity.setUpdatedAt(LocalDateTime.now());

        NotificationEntity saved = notificationRepository.save(entity);
        // The log records the type argument as passed, so a null type shows as null here even
        // though GENERAL was stored.
        log.info("创建通知成功, type={}", new Object[]{type},
                new LogTag("id", saved.getId()),
                new LogTag("recipient_user_id", recipientUserId));

        return toResponse(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public NotificationResponse getNotificationDetail(Long notificationId, Long currentUserId) {
        // A missing ID throws NOTIFICATION_NOT_FOUND before ownership is checked, while a foreign
        // ID throws FORBIDDEN from validateOwnership.
        NotificationEntity entity = notificationRepository.findById(notificationId)
                .orElseThrow(() -> new UnifiedApiBusinessException(ErrorCode.NOTIFICATION_NOT_FOUND));
        validateOwnership(entity, currentUserId);
        NotificationResponse response = toResponse(entity);
        // The single response is wrapped in a one-element list so the batch loaders can be reused;
        // they change the element, not the list.
        preloadSenderNames(List.of(response));
        preloadInvitationStatuses(List.of(response));
        return response;
    }

    @Override
    @Transactional(readOnly = true)
    public PagedResponse<NotificationResponse> listNotifications(Long currentUserId, String type, String keyword,
                                                                  int page, int size) {
        // Newest first; page is zero-based as PageRequest expects, and Spring rejects a negative
        // page or a size below one.
        PageRequest pageRequest = PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "createdAt"));

        boolean hasType = type != null && !type.isBlank();
        boolean hasKeyword = keyword != null && !keyword.isBlank();
        // Computed up front and passed only to the keyword queries; it is null when the keyword is
        // null or blank.
        String escapedKeyword = escapeLikeKeyword(keyword);

        // 将 type 字符串转换为枚举值
        NotificationType notificationType = null;
        if (hasType) {
            try {
                // valueOf matches the exact constant name, case included, so "invitation" does not
                // match INVITATION.
                notificationType = NotificationType.valueOf(type);
            } catch (IllegalArgumentException e) {
                log.warn("无效的通知类型 {} ，忽略类型过滤", new Object[]{type});
            }
        }

        Page<NotificationEntity> entityPage;
        // The four branches cover each mix of type filter and keyword filter, and each query is
        // scoped to the current user as recipient.
        if (hasType && hasKeyword) {
            entityPage = notificationRepository.findByRecipientUserIdAndTypeAndKeyword(
                    currentUserId, notificationType, escapedKeyword, pageRequest);
        } else if (hasType) {
            entityPage = notificationRepository.findByRecipientUserIdAndType(currentUserId, notificationType, pageRequest);
        } else if (hasKeyword) {
            entityPage = notificationRepository.findByRecipientUserIdAndKeyword(currentUserId, escapedKeyword, pageRequest);
        } else {
            entityPage = notificationRepository.findByRecipientUserId(currentUserId, pageRequest);
        }

        List<NotificationResponse> items = entityPage.getContent().stream()
                .map(this::toResponse)
                .collect(Collectors.toList());

        preloadSenderNames(items);
        preloadInvitationStatuses(items);

        // The page and size echoed back are the requested values, and the total comes from the
        // repository count across all pages.
        return new PagedResponse<>(page, size, entityPage.getTotalElements(), items);
    }

    @Override
    @Transactional(readOnly = true)
    public long getUnreadCount(Long currentUserId) {
        return notificationRepository.countByRecipientUserIdAndIsReadFalse(currentUserId);
    }

    @Override
    @Transactional
    public void markAsRead(Long notificationId, Long currentUserId) {
        NotificationEntity entity = notificationRepository.findById(notificationId)
                .orElseThrow(() -> new UnifiedApiBusinessException(ErrorCode.NOTIFICATION_NOT_FOUND));
        validateOwnership(entity, currentUserId);

        // Only an unread notification is written, so repeat calls on a read one change nothing and
        // keep its updatedAt.
        if (!entity.isRead()) {
            entity.setRead(true);
            entity.setUpdatedAt(LocalDateTime.now());
            notificationRepository.save(entity);
            log.info("标记通知为已读",
                    new LogTag("id", notificationId),
                    new LogTag("user_id", currentUserId));
        }
    }

    @Override
    @Transactional
    public void markAllAsRead(Long currentUserId) {
        // Bulk update in the repository; the returned row count is only logged.
        int updated = notificationRepository.markAllAsReadByRecipientUserId(currentUserId);
        log.info("全部标记为已读, count={}", new Object[]{updated},
                new LogTag("user_id", currentUserId));
    }

    @Override
    @Transactional
    public void deleteNotification(Long notificationId, Long currentUserId) {
        NotificationEntity entity = notificationRepository.findById(notificationId)
                .orElseThrow(() -> new UnifiedApiBusinessException(ErrorCode.NOTIFICATION_NOT_FOUND));
        validateOwnership(entity, currentUserId);

        // Deletes by ID after the ownership check passes on the loaded entity.
        notificationRepository.deleteById(notificationId);
        log.info("删除通知成功",
                new LogTag("id", notificationId),
                new LogTag("user_id", currentUserId));
    }

    @Override
    @Transactional
    public void deleteAllNotifications(Long currentUserId) {
        // Removes every notification of the user in one repository call and logs how many rows
        // went.
        int deleted = notificationRepository.deleteByRecipientUserId(currentUserId);
        log.info("删除全部通知成功, count={}", new Object[]{deleted},
                new LogTag("user_id", currentUserId));
    }

    @Override
    @Transactional
    public void markAsReadByInvitationId(Long relatedInvitationId, Long recipientUserId) {
        // Marks only notifications of this recipient tied to the given invitation; nothing is
        // logged when no row changed.
        int updated = notificationRepository.markAsReadByRelatedInvitationId(relatedInvitationId, recipientUserId);
        if (updated > 0) {
            log.info("标记{}条通知为已读", new Object[]{updated},
                    new LogTag("invitation_id", relatedInvitationId),
                    new LogTag("recipient_user_id", recipientUserId));
        }
    }

    @Override
    @Transactional
    public void sendInvitationNotification(InvitationEntity invitation) {
        String senderName = resolveUserName(invitation.getInviterUserId());
        String collectionName = resolveCollectionName(invitation.getCollectionId());
        String projectName = null;
        // A project ID of "*" is handled like no project, so the invitation is treated as one for
        // the whole organization.
        boolean isProjectInvitation = invitation.getProjectId() != null && !"*".equals(invitation.getProjectId());
        if (isProjectInvitation) {
            projectName = resolveProjectName(invitation.getProjectId());
        }
        // A missing role name shows as "user" in both the metadata and the fallback text.
        String roleName = Optional.ofNullable(invitation.getRoleName()).orElse("user");

        // 提前计算 title/content，同时用于国际化 key 和数据库回退
        String titleKey = isProjectInvitation ? "invitation.title.project" : "invitation.title.organization";
        // targetName is never null here: resolveProjectName returns the ID itself when no name is
        // found, and resolveCollectionName returns "" for a null ID.
        String targetName = isProjectInvitation ? projectName : collectionName;
        String contentKey = isProjectInvitation ? "invitation.content.project" : "invitation.content.organization";

        // 构建元数据中的国际化 key 和参数
        Map<String, Object> metadataMap = new HashMap<>();
        metadataMap.put("titleKey", titleKey);
        // Map.of rejects null keys and values, so each resolved name placed in these maps must be
        // non-null or the call throws NullPointerException.
        metadataMap.put("titleArgs", Map.of("targetName", targetName));
        metadataMap.put("contentKey", contentKey);
        if (isProjectInvitation) {
            // Project invitations carry four content arguments, and organization invitations leave
            // out "project".
            metadataMap.put("contentArgs", Map.of(
                    "sender", senderName,
                    "collection", collectionName,
                    "project", projectName,
                    "role", roleName
            ));
        } else {
            metadataMap.put("contentArgs", Map.of(
                    "sender", senderName,
                    "collection", collectionName,
                    "role", roleName
            ));
        }

        // 序列化元数据为 JSON
        String metadataJson;
        try {
            // For a project invitation the JSON looks like
            // {"titleKey":"invitation.title.project","titleArgs":{"targetName":"Alpha"},"contentKey":"invitation.content.project","contentArgs":{...}};
            // key order from a HashMap is not fixed.
            metadataJson = objectMapper.writeValueAsString(metadataMap);
        } catch (Exception e) {
            log.warn("序列化元数据JSON失败", e);
            // A serialization failure does not stop the notification; it is still saved with null
            // metadata and only the English text.
            metadataJson = null;
        }

        // English text stored in title and content as the fallback when the metadata keys are not
        // rendered.
        String title = isProjectInvitation
                ? "Invitation to join project " + targetName
                : "Invitation to join organization " + targetName;
        String content = isProjectInvitation
                ? senderName + " has invited you to join " + collectionName + " / " + projectName + " as " + roleName
                : senderName + " has invited you to join " + collectionName + " as " + roleName;

        // A direct this-call, so Spring's proxy does not apply createNotification's own
        // annotation; the save runs inside this method's transaction.
        createNotification(
                invitation.getInviteeUserId(),
                invitation.getInviterUserId(),
                NotificationType.INVITATION,
                title,
                content,
                invitation.getId(),
                metadataJson
        );
    }

    @Override
    @Transactional
    public void sendInvitationResultNotification(InvitationEntity invitation, boolean accepted) {
        // The result goes back to the inviter, so the invitee's name is resolved here, not the
        // inviter's.
        String inviteeName = resolveUserName(invitation.getInviteeUserId());
        String collectionName = resolveCollectionName(invitation.getCollectionId());
        String projectName = null;
        boolean isProjectInvitation = invitation.getProjectId() != null && !"*".equals(invitation.getProjectId());
        if (isProjectInvitation) {
            projectName = resolveProjectName(invitation.getProjectId());
        }

        // 提前计算 title/content，同时用于国际化 key 和数据库回退
        String targetName = isProjectInvitation ? projectName : collectionName;
        String action = accepted ? "accepted" : "rejected";
        String actionLabel = accepted ? "Accepted" : "Rejected";
        // Example: an accepted project invitation gives titleKey
        // "invitation.result.accepted.title" and contentKey
        // "invitation.result.accepted.content.project".
        String titleKey = "invitation.result." + action + ".title";
        String contentKey = "invitation.result." + action + ".content."
                + (isProjectInvitation ? "project" : "organization");

        // 构建元数据中的国际化 key 和参数
        Map<String, Object> metadataMap = new HashMap<>();
        metadataMap.put("titleKey", titleKey);
        metadataMap.put("titleArgs", Map.of());
        metadataMap.put("contentKey", contentKey);
        metadataMap.put("contentArgs", Map.of(
                "invitee", inviteeName,
                "targetName", targetName
        ));

        // 序列化元数据为 JSON
        String metadataJson;
        try {
            metadataJson = objectMapper.writeValueAsString(metadataMap);
        } catch (Exception e) {
            log.warn("序列化元数据JSON失败", e);
            metadataJson = null;
        }

        // The stored fallback title is just "Accepted" or "Rejected".
        String title = actionLabel;
        String content = inviteeName + " has " + action + " your invitation to join " + targetName;

        // Recipient and sender are swapped compared with the invitation notice, and the type is
        // GENERAL, so the batch status loader skips it.
        createNotification(
                invitation.getInviterUserId(),
                invitation.getInviteeUserId(),
                NotificationType.GENERAL,
                title,
                content,
                invitation.getId(),
                metadataJson
        );
    }

    @Override
    @Transactional
    public void sendInvitationInvalidatedNotification(InvitationEntity invitation, String reason) {
        // Both names are needed because this method writes two notifications, one to each side of
        // the invitation.
        String inviterName = resolveUserName(invitation.getInviterUserId());
        String inviteeName = resolveUserName(invitation.getInviteeUserId());
        String collectionName = resolveCollectionName(invitation.getCollectionId());
        String projectName = null;
        boolean isProjectInvitation = invitation.getProjectId() != null && !"*".equals(invitation.getProjectId());
        if (isProjectInvitation) {
            projectName = resolveProjectName(invitation.getProjectId());
        }

        // 提前计算文本
        String targetName = isProjectInvitation ? projectName : collectionName;
        String targetType = isProjectInvitation ? "project" : "organization";

        // 构建通知给被邀请者的元数据和内容
        Map<String, Object> inviteeMetadata = new HashMap<>();
        // The reason is stored both at the top level and among the content arguments; it must be
        // non-null because Map.of rejects null values.
        inviteeMetadata.put("reason", reason);
        inviteeMetadata.put("titleKey", "invitation.invalidated.title");
        inviteeMetadata.put("titleArgs", Map.of());
        inviteeMetadata.put("contentKey", "invitation.invalidated.content." + targetType);
        inviteeMetadata.put("contentArgs", Map.of(
                "inviter", inviterName,
                "targetName", targetName,
                "reason", reason
        ));

        String inviteeMetadataJson;
        try {
            inviteeMetadataJson = objectMapper.writeValueAsString(inviteeMetadata);
        } catch (Exception e) {
            log.warn("序列化元数据JSON失败", e);
            inviteeMetadataJson = null;
        }

        String inviteeTitle = "Invitation Invalidated";
        String inviteeContent = "The invitation from " + inviterName + " to join " + targetName
                + " has been invalidated: " + reason;

        // The invitee's copy is of type INVITATION, so list views attach the invitation's current
        // status to it.
        createNotification(
                invitation.getInviteeUserId(),
                invitation.getInviterUserId(),
                NotificationType.INVITATION,
                inviteeTitle,
                inviteeContent,
                invitation.getId(),
                inviteeMetadataJson
        );

        // 构建通知给邀请者的元数据和内容
        Map<String, Object> inviterMetadata = new HashMap<>();
        inviterMetadata.put("reason", reason);
        inviterMetadata.put("titleKey", "invitation.invalidated.inviter.title");
        inviterMetadata.put("titleArgs", Map.of());
        inviterMetadata.put("contentKey", "invitation.invalidated.inviter.content." + targetType);
        inviterMetadata.put("contentArgs", Map.of(
                "invitee", inviteeName,
                "targetName", targetName,
                "reason", reason
        ));

        String inviterMetadataJson;
        try {
            inviterMetadataJson = objectMapper.writeValueAsString(inviterMetadata);
        } catch (Exception e) {
            log.warn("序列化元数据JSON失败", e);
            inviterMetadataJson = null;
        }

        String inviterTitle = "Your invitation was invalidated";
        String inviterContent = "Your invitation to " + inviteeName + " to join " + targetName
                + " has been invalidated: " + reason;

        // The inviter's copy is GENERAL and so carries no invitation status when listed.
        createNotification(
                invitation.getInviterUserId(),
                invitation.getInviteeUserId(),
                NotificationType.GENERAL,
                inviterTitle,
                inviterContent,
                invitation.getId(),
                inviterMetadataJson
        );
    }

    @Override
    @Transactional
    public void sendInvitationExpiredNotification(InvitationEntity invitation) {
        String inviteeName = resolveUserName(invitation.getInviteeUserId());
        String collectionName = resolveCollectionName(invitation.getCollectionId());
        String projectName = null;
        boolean isProjectInvitation = invitation.getProjectId() != null && !"*".equals(invitation.getProjectId());
        if (isProjectInvitation) {
            projectName = resolveProjectName(invitation.getProjectId());
        }

        // 提前计算文本
        String targetName = isProjectInvitation ? projectName : collectionName;
        String targetType = isProjectInvitation ? "project" : "organization";

        // 构建通知给被邀请者的元数据和内容
        Map<String, Object> inviteeMetadata = new HashMap<>();
        inviteeMetadata.put("titleKey", "invitation.expired.title");
        inviteeMetadata.put("titleArgs", Map.of());
        inviteeMetadata.put("contentKey", "invitation.expired.content." + targetType);
        // The invitee's expiry message needs only the target name, while the inviter's also names
        // the invitee.
        inviteeMetadata.put("contentArgs", Map.of("targetName", targetName));

        String inviteeMetadataJson;
        try {
            inviteeMetadataJson = objectMapper.writeValueAsString(inviteeMetadata);
        } catch (Exception e) {
            log.warn("序列化元数据JSON失败", e);
            inviteeMetadataJson = null;
        }

        String inviteeTitle = "Invitation Expired";
        String inviteeContent = "Your invitation to join " + targetName + " has expired";

        createNotification(
                invitation.getInviteeUserId(),
                invitation.getInviterUserId(),
                NotificationType.INVITATION,
                inviteeTitle,
                inviteeContent,
                invitation.getId(),
                inviteeMetadataJson
        );

        // 构建通知给邀请者的元数据和内容
        Map<String, Object> inviterMetadata = new HashMap<>();
        inviterMetadata.put("titleKey", "invitation.expired.inviter.title");
        inviterMetadata.put("titleArgs", Map.of());
        inviterMetadata.put("contentKey", "invitation.expired.inviter.content." + targetType);
        inviterMetadata.put("contentArgs", Map.of(
                "invitee", inviteeName,
                "targetName", targetName
        ));

        String inviterMetadataJson;
        try {
            inviterMetadataJson = objectMapper.writeValueAsString(inviterMetadata);
        } catch (Exception e) {
            log.warn("序列化元数据JSON失败", e);
            inviterMetadataJson = null;
        }

        // Both sides get the same fallback title; only the keys and content text differ.
        String inviterTitle = "Invitation Expired";
        String inviterContent = "Your invitation to " + inviteeName + " to join " + targetName + " has expired";

        createNotification(
                invitation.getInviterUserId(),
                invitation.getInviteeUserId(),
                NotificationType.GENERAL,
                inviterTitle,
                inviterContent,
                invitation.getId(),
                inviterMetadataJson
        );

        // Logged only after both notifications were created without an exception.
        log.info("发送过期通知成功",
                new LogTag("invitation_id", invitation.getId()));
    }

    /* ===================== 私有方法 ===================== */

    private void validateOwnership(NotificationEntity entity, Long currentUserId) {
        // Compares with equals on the stored recipient, so a notification is visible only to its
        // recipient and never to its sender.
        if (!entity.getRecipientUserId().equals(currentUserId)) {
            log.warn("通知访问被拒绝",
                    new LogTag("id", entity.getId()),
                    new LogTag("requested_by", currentUserId));
            throw new ApiBusinessException(ErrorCode.FORBIDDEN);
        }
    }

    private String resolveUserName(Long userId) {
        // A null user ID stands for the system, whose display name comes from the "system.sender"
        // message in the request locale.
        if (userId == null) return resolveSystemSenderName();
        try {
            UserDetailResponse user = userDbService.getUserById(userId);
            String first = user.getFirstName() != null ? user.getFirstName() : "";
            String last = user.getLastName() != null ? user.getLastName() : "";
            // Example: first "Ana" with last null gives "Ana"; when both are null or empty the
            // trimmed result is empty and the email is used.
            String name = (first + " " + last).trim();
            return name.isEmpty() ? user.getEmail() : name;
        } catch (Exception e) {
            log.debug("解析用户名称失败", new LogTag("user_id", userId));
            // Any failure of the lookup falls back to the localized "unknown.user" message, so one
            // bad ID does not stop a notification.
            return resolveUnknownUser();
        }
    }

    private String resolveSystemSenderName() {
        // Messages are looked up in the locale held by RequestContext for the current request,
        // with no format arguments.
        return messageSource.getMessage("system.sender", null, RequestContext.getLocale());
    }

    private String resolveUnknownUser() {
        return messageSource.getMessage("unknown.user", null, RequestContext.getLocale());
    }

    private String resolveCollectionName(String collectionId) {
        if (collectionId == null) return "";
        try {
            // An unknown collection ID, or a failed lookup, yields the ID itself as the display
            // name.
            return projectCollectionService.findById(collectionId)
                    .map(ProjectCollection::getName)
                    .orElse(collectionId);
        } catch (Exception e) {
            log.debug("解析集合名称失败", new LogTag("collection_id", collectionId));
            return collectionId;
        }
    }

    private String resolveProjectName(String projectId) {
        if (projectId == null) return "";
        try {
            // Same fallback as for collections: the raw project ID is shown when no name can be
            // found.
            return projectService.findById(projectId)
                    .map(Project::getName)
                    .orElse(projectId);
        } catch (Exception e) {
            log.debug("解析项目名称失败", new LogTag("project_id", projectId));
            return projectId;
        }
    }

    /**
     * senderName, invitationStatus and invitationActionable are not set here; the preload methods
     * fill them after mapping, and updatedAt is not copied.
     */
    private NotificationResponse toResponse(NotificationEntity entity) {
        NotificationResponse response = new NotificationResponse();
        response.setId(entity.getId());
        response.setRecipientUserId(entity.getRecipientUserId());
        response.setSenderUserId(entity.getSenderUserId());
        response.setType(entity.getType().name());
        response.setTitle(entity.getTitle());
        response.setContent(entity.getContent());
        response.setRelatedInvitationId(entity.getRelatedInvitationId());
        response.setRead(entity.isRead());
        response.setMetadata(entity.getMetadata());
        response.setCreatedAt(entity.getCreatedAt());
        return response;
    }

    /**
     * Escapes LIKE wildcards for the keyword queries; the backslash is doubled first so that the
     * escapes added next are not doubled again.
     */
    private static String escapeLikeKeyword(String keyword) {
        if (keyword == null || keyword.isBlank()) return null;
        // Example: "50%_off" becomes "50\%\_off", so the query matches those characters literally.
        return keyword.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * 批量预加载发送者名称，避免 N+1 查询。
     * 通知列表使用分页返回单页数据（最多 size 条），因此此处仅加载当前页的发送者名称，开销可控。
     * 1. 从当前页通知列表中提取所有去重 senderUserId
     * 2. 通过 userDbService.getUsersByIds() 一次性查询本地用户库
     * 3. 回填每个通知中的 senderName 字段
     */
    private void preloadSenderNames(List<NotificationResponse> items) {
        // 收集所有去重的发送者 ID
        Set<Long> senderIds = items.stream()
                .map(NotificationResponse::getSenderUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // An empty page, or one with only system notifications, needs no user lookup.
        if (senderIds.isEmpty()) {
            return;
        }

        // 批量查询本地用户库，一次性获取所有用户信息
        Map<Long, UserDetailResponse> userMap;
        try {
            userMap = userDbService.getUsersByIds(senderIds);
        } catch (Exception e) {
            // If the batch lookup fails, every item keeps a null senderName instead of failing the
            // whole list.
            log.debug("批量加载发送者名称失败", e);
            return;
        }

        // 回填 senderName 到每个通知项
        for (NotificationResponse item : items) {
            if (item.getSenderUserId() != null) {
                UserDetailResponse user = userMap.get(item.getSenderUserId());
                if (user != null) {
                    String first = user.getFirstName() != null ? user.getFirstName() : "";
                    String last = user.getLastName() != null ? user.getLastName() : "";
                    String name = (first + " " + last).trim();
                    // Same naming rule as resolveUserName; a sender missing from the batch result
                    // gets the localized unknown-user text.
                    item.setSenderName(name.isEmpty() ? user.getEmail() : name);
                } else {
                    item.setSenderName(resolveUnknownUser());
                }
            }
        }
    }

    /**
     * 批量预加载邀请状态，避免 N+1 查询。
     */
    private void preloadInvitationStatuses(List<NotificationResponse> items) {
        // 收集所有关联的邀请 ID（去重，仅 INVITATION 类型）
        Set<Long> invitationIds = items.stream()
                .filter(item -> item.getRelatedInvitationId() != null
                        && "INVITATION".equals(item.getType()))
                .map(NotificationResponse::getRelatedInvitationId)
                .collect(Collectors.toSet());

        // Returning here leaves invitationActionable at the response's default for every item,
        // since the loop below does not run.
        if (invitationIds.isEmpty()) {
            return;
        }

        // 批量查询邀请状态
        Map<Long, String> statusMap = new HashMap<>();
        try {
            invitationRepository.findAllById(invitationIds)
                    .forEach(inv -> statusMap.put(inv.getId(), inv.getStatus().name()));
        } catch (Exception e) {
            // A failed lookup leaves the map empty or partly filled, and the items without a
            // status end up not actionable.
            log.debug("批量加载邀请状态失败", e);
        }

        // 回填到响应中
        for (NotificationResponse item : items) {
            // The loop checks only the map, so an item of another type whose invitation ID is also
            // on an INVITATION item of the same page gets that status too.
            if (item.getRelatedInvitationId() != null && statusMap.containsKey(item.getRelatedInvitationId())) {
                String status = statusMap.get(item.getRelatedInvitationId());
                item.setInvitationStatus(status);
                // Only a PENDING invitation is offered for action, so accepted, rejected or other
                // statuses show as read-only.
                item.setInvitationActionable("PENDING".equals(status));
            } else {
                item.setInvitationActionable(false);
            }
        }
    }
}
