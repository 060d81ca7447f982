package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity controlling a task that must run once across all instances, keyed by a unique task
 * code. The status moves PENDING to RUNNING to DONE or FAILED.
 */
@Entity
@Table(name = "one_time_task_control")
public class OneTimeTaskControlEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique constraint lets only one row exist per task code, so concurrent inserts of the
     * same code cannot both succeed.
     */
    @Column(name = "task_code", nullable = false, length = 128, unique = true)
    private String taskCode;

    /**
     * Compared case-insensitively by callers.
     */
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    /**
     * Returned as stored. A value of "running" and one of "RUNNING" must be treated the same.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
