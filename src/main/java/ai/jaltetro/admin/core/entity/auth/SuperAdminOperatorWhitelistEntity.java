package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity for one operator allowed to maintain super-admins. A row counts only while its status
 * is exactly "active"; such operators are also protected from demotion and password reset.
 */
@Entity
@Table(name = "super_admin_operator_whitelist")
public class SuperAdminOperatorWhitelistEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so a lookup by operator and status finds at most one row.
     */
    @Column(name = "operator_user_id", nullable = false, unique = true)
    private Long operatorUserId;

    /**
     * Exact match: "ACTIVE" or "Active" does not count. This differs from
     * OneTimeTaskControlEntity, whose status is compared ignoring case.
     */
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOperatorUserId() {
        return operatorUserId;
    }

    public void setOperatorUserId(Long operatorUserId) {
        this.operatorUserId = operatorUserId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
