/*
 * Holds the transactional steps the migration runner calls: claiming the task row, rehashing one
 * page of users, and setting a final status. Each public method is @Transactional and is called
 * from another bean, so each one commits or rolls back on its own.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.OneTimeTaskControlEntity;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.repository.auth.OneTimeTaskControlRepository;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LocalPasswordMigrationTxService {

    private static final LoggerUtil log = LoggerUtil.of(LocalPasswordMigrationTxService.class);

    private final UserRepository userRepository;
    private final OneTimeTaskControlRepository oneTimeTaskControlRepository;
    private final PasswordSecurityService passwordSecurityService;

    public LocalPasswordMigrationTxService(UserRepository userRepository,
            OneTimeTaskControlRepository oneTimeTaskControlRepository,
            PasswordSecurityService passwordSecurityService) {
        this.userRepository = userRepository;
        this.oneTimeTaskControlRepository = oneTimeTaskControlRepository;
        this.passwordSecurityService = passwordSecurityService;
    }

    @Transactional
    public boolean markRunning(String taskCode, String fromStatus, String runningStatus) {
        // The for-update lookup locks the row until this transaction commits, so a concurrent
        // claimant sees the changed status and gets false.
        OneTimeTaskControlEntity task = oneTimeTaskControlRepository.findByTaskCodeForUpdate(taskCode)
                .orElse(null);
        // The status comparison ignores case, and a missing row also counts as not claimable.
        if (task == null || !fromStatus.equalsIgnoreCase(task.getStatus())) {
            return false;
        }
        task.setStatus(runningStatus);
        oneTimeTaskControlRepository.save(task);
        return true;
    }

    @Transactional
    public long migrateOneBatch(int batchSize) {
        // Always reads page 0. The caller's loop ends only when this comes back empty, so progress
        // needs users saved here to stop matching the legacy query.
        Page<UserEntity> page = userRepository.findLegacyLocalPasswordUsers(PageRequest.of(0, batchSize));
        List<UserEntity> users = page.getContent();
        if (users.isEmpty()) {
            return 0;
        }

        for (UserEntity user : users) {
            // The stored value is passed to hashPassword as the raw password, so afterwards the
            // column holds a BCrypt hash of its old content.
            user.setPassword(passwordSecurityService.hashPassword(user.getPassword()));
        }

        userRepository.saveAll(users);
        log.info("[SECURITY] 本地密码迁移批次完成, batchSize={}", new Object[]{users.size()});
        return users.size();
    }

    @Transactional
    public void markStatus(String taskCode, String targetStatus) {
        // A missing task row is ignored without error.
        oneTimeTaskControlRepository.findByTaskCodeForUpdate(taskCode).ifPresent(task -> {
            task.setStatus(targetStatus);
            oneTimeTaskControlRepository.save(task);
        });
    }
}
