/*
 * Maps one user's org_create_usage row through JPA. It holds the running creation and closure
 * counters, the time and collection id of the last use, and creation and update times. Because
 * userId is unique, each user has at most one row. The class only stores values; incrementing the
 * counters and stamping the times are left to callers.
 */
package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity counting the organizations one user has created and closed; one row per user. The
 * effective used quota is usedCount minus closedOrganizationCount.
 */
@Entity
@Table(name = "org_create_usage")
public class OrgCreateUsageEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so inserting a second row for the same user fails on the constraint instead of
     * splitting the counts.
     */
    @Column(name = "user_id", nullable = false, unique = true)
    private Long userId;

    /**
     * Cumulative number of creations; never decremented.
     */
    @Column(name = "used_count", nullable = false)
    private Integer usedCount;

    /**
     * Starts at 0, since a new row is saved without setting it.
     */
    @Column(name = "closed_organization_count", nullable = false)
    private Integer closedOrganizationCount = 0;

    /**
     * Nullable: the time of the last use, which callers set.
     */
    @Column(name = "last_used_at")
    private LocalDateTime lastUsedAt;

    /**
     * Nullable: the collection id from the last use, which callers set.
     */
    @Column(name = "last_collection_id")
    private Long lastCollectionId;

    /**
     * Both timestamps are NOT NULL and have no default here, so a new row must have them set
     * before it is saved.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * An Integer with no initial value, unlike closedOrganizationCount. A new row must therefore
     * set it before saving, or the NOT NULL column rejects the insert.
     */
    public Integer getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(Integer usedCount) {
        this.usedCount = usedCount;
    }

    /**
     * For example, usedCount 5 and closedOrganizationCount 2 give an effective use of 3 against
     * the quota.
     */
    public Integer getClosedOrganizationCount() {
        return closedOrganizationCount;
    }

    public void setClosedOrganizationCount(Integer closedOrganizationCount) {
        this.closedOrganizationCount = closedOrganizationCount;
    }

    public LocalDateTime getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(LocalDateTime lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public Long getLastCollectionId() {
        return lastCollectionId;
    }

    public void setLastCollectionId(Long lastCollectionId) {
        this.lastCollectionId = lastCollectionId;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
