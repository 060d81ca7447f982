/*
 * Runs a one-time startup job that rehashes stored local passwords with BCrypt in batches, gated
 * by a task-control row keyed by TASK_CODE. When the application is ready it proceeds only if that
 * row is PENDING, claims it through txService.markRunning, then calls migrateOneBatch until a
 * batch returns 0. The row then ends as DONE, or as FAILED on any exception. Each txService call
 * goes through a separate bean and runs in its own transaction, so finished batches stay committed
 * even if a later one fails.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.OneTimeTaskControlEntity;
import ai.jaltetro.admin.core.repository.auth.OneTimeTaskControlRepository;
import ai.jaltetro.admin.core.util.LoggerUtil;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class LocalPasswordMigrationService {

    private static final LoggerUtil log = LoggerUtil.of(LocalPasswordMigrationService.class);
    private static final int BATCH_SIZE = 1000;
    private static final String TASK_CODE = "local-password-bcrypt-migration";
    private static final String STATUS_PENDING = "PENDING";
    private static final String STATUS_RUNNING = "RUNNING";
    private static final String STATUS_DONE = "DONE";
    private static final String STATUS_FAILED = "FAILED";

    private final OneTimeTaskControlRepository oneTimeTaskControlRepository;
    private final LocalPasswordMigrationTxService txService;

    public LocalPasswordMigrationService(OneTimeTaskControlRepository oneTimeTaskControlRepository,
            LocalPasswordMigrationTxService txService) {
        this.oneTimeTaskControlRepository = oneTimeTaskControlRepository;
        this.txService = txService;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void migrateLegacyLocalPasswords() {
        OneTimeTaskControlEntity task = oneTimeTaskControlRepository.findByTaskCode(TASK_CODE)
                .orElse(null);
        if (task == null) {
            log.info("[SECURITY] 跳过本地密码迁移：任务控制记录未找到, taskCode={}", new Object[]{TASK_CODE});
            return;
        }
        // This unlocked read is only a quick skip. A DONE or FAILED row never reruns on its own,
        // and the real claim happens under a row lock in markRunning.
        if (!STATUS_PENDING.equalsIgnoreCase(task.getStatus())) {
            log.info("[SECURITY] 跳过本地密码迁移：任务状态非PENDING: taskCode={}, status={}",
                    new Object[]{TASK_CODE, task.getStatus()});
            return;
        }

        // PENDING is checked again under a lock, so when several instances start together only one
        // claims the task. The others get false and skip.
        if (!txService.markRunning(TASK_CODE, STATUS_PENDING, STATUS_RUNNING)) {
            log.info("[SECURITY] 跳过本地密码迁移：任务已被其他实例认领, taskCode={}", new Object[]{TASK_CODE});
            return;
        }

        long totalMigrated = 0;
        try {
            // Counts add up per batch: for example 1000, 1000, 350, then 0 gives 2350 and stops on
            // the empty batch.
            while (true) {
                long migrated = txService.migrateOneBatch(BATCH_SIZE);
                totalMigrated += migrated;
                if (migrated == 0) {
                    break;
                }
            }
            txService.markStatus(TASK_CODE, STATUS_DONE);
            if (totalMigrated > 0) {
                log.info("[SECURITY] 本地密码迁移完成，有用户被迁移, taskCode={}, migratedCount={}",
                        new Object[]{TASK_CODE, totalMigrated});
            } else {
                log.info("[SECURITY] 本地密码迁移完成，无用户需迁移, taskCode={}, migratedCount=0", new Object[]{TASK_CODE});
            }
        } catch (Exception ex) {
            // The failure is recorded first, then the exception is rethrown so the startup
            // listener still fails.
            txService.markStatus(TASK_CODE, STATUS_FAILED);
            throw ex;
        }
    }
}
