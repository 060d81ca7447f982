/*
 * Maps one row of super_admin_operation_audit_log through JPA. A row records who acted on whom,
 * what was requested, the outcome with an optional error code and message, the client address and
 * agent, and when it happened. Three declared indexes serve lookups by operator, by target and by
 * creation time. The class is a plain bean with a setter for every field and no logic.
 */
package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one audited super-admin operation (PROVISION, PROMOTE, DEMOTE, RESET_PASSWORD),
 * written once and never updated.
 */
@Entity
@Table(name = "super_admin_operation_audit_log", indexes = {
        @Index(name = "idx_saoal_operator", columnList = "operator_user_id"),
        @Index(name = "idx_saoal_target", columnList = "target_user_id"),
        @Index(name = "idx_saoal_created_at", columnList = "created_at")
})
public class SuperAdminOperationAuditLogEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required, at most 32 characters.
    @Column(name = "operation_type", nullable = false, length = 32)
    private String operationType;

    // Nullable, so a row can be written even when the acting user is not known.
    @Column(name = "operator_user_id")
    private Long operatorUserId;

    // Nullable as well, for operations whose target user is not known.
    @Column(name = "target_user_id")
    private Long targetUserId;

    /**
     * JSON text built by the caller; null for operations without a payload.
     */
    @Column(name = "request_payload", columnDefinition = "TEXT")
    private String requestPayload;

    /**
     * "SUCCESS" or "REJECTED".
     */
    @Column(name = "result_status", nullable = false, length = 20)
    private String resultStatus;

    // Optional error code of at most 64 characters.
    @Column(name = "error_code", length = 64)
    private String errorCode;

    // Declared with length 1024, so longer messages have to be shortened before saving.
    @Column(name = "error_message", length = 1024)
    private String errorMessage;

    // 64 characters leaves room for a textual IPv6 address, which is at most 45 characters.
    @Column(name = "client_ip", length = 64)
    private String clientIp;

    // Declared with length 1024, so longer agent strings have to be shortened before saving.
    @Column(name = "user_agent", length = 1024)
    private String userAgent;

    // NOT NULL and indexed by idx_saoal_created_at; nothing here sets it, so the writer must.
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public Long getOperatorUserId() {
        return operatorUserId;
    }

    public void setOperatorUserId(Long operatorUserId) {
        this.operatorUserId = operatorUserId;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(Long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getRequestPayload() {
        return requestPayload;
    }

    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }
}
