package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.SuperAdminOperationAuditLogEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * SuperAdmin operation audit log repository
 */
public interface SuperAdminOperationAuditLogRepository extends JpaRepository<SuperAdminOperationAuditLogEntity, Long> {
}
