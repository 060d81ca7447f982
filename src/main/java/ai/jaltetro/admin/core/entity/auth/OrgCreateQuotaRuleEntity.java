/*
 * Maps one row of org_create_quota_rules through JPA. A row has an identity key, a subject type
 * and subject key that must be unique as a pair under uk_ocqr_subject, and a nullable limit. The
 * class holds no logic, so what a null, negative or zero limit means is decided by the code that
 * reads the row.
 */
package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * JPA entity for one organization-creation quota, unique per subject type and key (for example
 * USER_TYPE / NON_SUPER_ADMIN). A negative limit means unlimited.
 */
@Entity
@Table(name = "org_create_quota_rules",
        uniqueConstraints = @UniqueConstraint(name = "uk_ocqr_subject",
                columnNames = {"subject_type", "subject_key"}))
public class OrgCreateQuotaRuleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Together with subjectKey this names one rule. Saving a second row with the same pair fails
    // on uk_ocqr_subject.
    @Column(name = "subject_type", nullable = false, length = 32)
    private String subjectType;

    // At most 64 characters, for example NON_SUPER_ADMIN under USER_TYPE.
    @Column(name = "subject_key", nullable = false, length = 64)
    private String subjectKey;

    /**
     * Null is read as a limit of one.
     */
    @Column(name = "quota_limit")
    private Integer quotaLimit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public String getSubjectKey() {
        return subjectKey;
    }

    public void setSubjectKey(String subjectKey) {
        this.subjectKey = subjectKey;
    }

    // Returns Integer so that a null limit reaches the caller unchanged. Unboxing it straight into
    // an int would throw NullPointerException.
    public Integer getQuotaLimit() {
        return quotaLimit;
    }

    public void setQuotaLimit(Integer quotaLimit) {
        this.quotaLimit = quotaLimit;
    }
}
