/*
 * Periodically marks overdue pending invitations as expired and sends a notification for each. One
 * timestamp drives both the lookup and the bulk update inside a single transaction, and
 * notifications are sent after the update, so one failed send does not stop the rest.
 */
package ai.jaltetro.admin.core.service.invitation;

import ai.jaltetro.admin.core.entity.invitation.InvitationEntity;
import ai.jaltetro.admin.core.enums.InvitationStatus;
import ai.jaltetro.admin.core.repository.invitation.InvitationRepository;
import ai.jaltetro.admin.core.service.notification.NotificationService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InvitationExpirationJob {

	private static final LoggerUtil log = LoggerUtil.of(InvitationExpirationJob.class);

	private final InvitationRepository invitationRepository;
	private final NotificationService notificationService;

	public InvitationExpirationJob(InvitationRepository invitationRepository, NotificationService notificationService) {
		this.invitationRepository = invitationRepository;
		this.notificationService = notificationService;
	}

	/**
	 * The delay counts from the end of each run; it defaults to 300000 ms, five minutes.
	 */
	@Scheduled(fixedDelayString = "${asdm.invitation.expiration-check-fixed-delay-ms:300000}")
	@Transactional
	public void expirePendingInvitations() {
		// Taken in UTC, so expiresAt is compared as a UTC wall-clock time.
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		List<InvitationEntity> expiredList = invitationRepository.findByStatusAndExpiresAtBefore(InvitationStatus.PENDING, now);
		// Nothing overdue means no bulk update and no logging.
		if (expiredList.isEmpty()) {
			return;
		}
		log.info("发现{}个过期邀请待处理", expiredList.size());
		int count = invitationRepository.expirePendingInvitations(now);
		log.info("已过期待处理邀请数量：{}", count);
		for (InvitationEntity invitation : expiredList) {
			try {
				notificationService.sendInvitationExpiredNotification(invitation);
			} catch (Exception e) {
				log.warn("发送邀请过期通知失败", e, new LogTag("invitation_id", String.valueOf(invitation.getId())));
			}
		}
	}
}
