/*
 * Holds one table row of organization metrics as a plain bean whose counts are primitive longs, so
 * an unset count reads as 0 rather than null.
 */
package ai.jaltetro.admin.core.dto.metrics;

/**
 * One project row of the organization metrics table.
 */
public class OrganizationMetricsRowDto {
    private String id;
    private String name;
    private long userCount;
    private long workspaceCount;
    /**
     * A String, so its date format is whatever the code filling it writes.
     */
    private String createdAt;
    private String status;

    public OrganizationMetricsRowDto() {}

    /**
     * Sets id, name and userCount only; workspaceCount stays 0, and createdAt and status stay null
     * until their setters are called.
     */
    public OrganizationMetricsRowDto(String id, String name, long userCount) {
        this.id = id;
        this.name = name;
        this.userCount = userCount;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getUserCount() { return userCount; }
    public void setUserCount(long userCount) { this.userCount = userCount; }
    public long getWorkspaceCount() { return workspaceCount; }
    public void setWorkspaceCount(long workspaceCount) { this.workspaceCount = workspaceCount; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
