/*
 * Tracks per-user organization creation counts that quota checks compare against a limit.
 * getUsedCount reports creates minus closes. incrementUsage raises the cumulative create count and
 * incrementClosedOrganizationCount raises the close count, and both read the row through the
 * lock-taking lookup.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.OrgCreateUsageEntity;
import ai.jaltetro.admin.core.repository.auth.OrgCreateUsageRepository;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
public class OrgCreateUsageService {

    private final OrgCreateUsageRepository usageRepository;

    public OrgCreateUsageService(OrgCreateUsageRepository usageRepository) {
        this.usageRepository = usageRepository;
    }

    /**
     * A user with no usage row counts as 0 used.
     */
    public int getUsedCount(Long userId) {
        return usageRepository.findByUserId(userId)
                .map(OrgCreateUsageService::effectiveUsedCountForQuota)
                .orElse(0);
    }

    /**
     * Used quota = max(0, cumulative creates − closed). Closing an organization increments
     * {@code closed_organization_count}, restoring the corresponding creation quota slot.
     */
    private static int effectiveUsedCountForQuota(OrgCreateUsageEntity entity) {
        // Nulls count as 0. For example, 3 created and 1 closed gives 2, and 1 created with 2
        // closed clamps to 0 rather than going negative.
        int totalCreated = entity.getUsedCount() == null ? 0 : entity.getUsedCount();
        int closed = entity.getClosedOrganizationCount() == null ? 0 : entity.getClosedOrganizationCount();
        return Math.max(0, totalCreated - closed);
    }

    /**
     * Returns the new cumulative create count, not the effective count from getUsedCount. A user's
     * first create inserts a row with count 1 and leaves the closed count null, which the readers
     * treat as 0.
     */
    public int incrementUsage(Long userId, Long collectionId) {
        LocalDateTime now = LocalDateTime.now();
        OrgCreateUsageEntity entity = usageRepository.findWithLockByUserId(userId).orElse(null);
        if (entity == null) {
            entity = new OrgCreateUsageEntity();
            entity.setUserId(userId);
            entity.setUsedCount(1);
            entity.setLastUsedAt(now);
            entity.setLastCollectionId(collectionId);
            entity.setCreatedAt(now);
            entity.setUpdatedAt(now);
            usageRepository.save(entity);
            return 1;
        }

        int next = (entity.getUsedCount() == null ? 0 : entity.getUsedCount()) + 1;
        entity.setUsedCount(next);
        entity.setLastUsedAt(now);
        entity.setLastCollectionId(collectionId);
        entity.setUpdatedAt(now);
        usageRepository.save(entity);
        return next;
    }

    /**
     * A null user ID, or a user with no usage row, does nothing, so a close is only recorded
     * against an existing row.
     */
    public void incrementClosedOrganizationCount(Long userId) {
        if (userId == null) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        usageRepository.findWithLockByUserId(userId).ifPresent(entity -> {
            int next = (entity.getClosedOrganizationCount() == null ? 0 : entity.getClosedOrganizationCount()) + 1;
            entity.setClosedOrganizationCount(next);
            entity.setUpdatedAt(now);
            usageRepository.save(entity);
        });
    }
}
