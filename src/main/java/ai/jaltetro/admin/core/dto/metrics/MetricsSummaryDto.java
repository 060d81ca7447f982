/*
 * Gathers a dashboard's scope labels, asset and activity totals, and invocation statistics into
 * one flat mutable object. Numeric fields are primitives that default to 0, and the three scope
 * strings default to null. The three-argument constructor fills only projects, users and
 * workspaces, leaving every other total, the rating and the invocation figures at zero. Producers
 * must therefore call setters for the rest. Several asset totals share names and types with
 * AssetRegistryKpiCountDto.
 */
package ai.jaltetro.admin.core.dto.metrics;

/**
 * @description Statistics summary DTO containing KPI data
 */
public class MetricsSummaryDto {
    /**
     * Scope name and sub-name label whichever entity the summary covers. Nothing here requires
     * them to be non-null.
     */
    private String scopeName;
    private String scopeSubName;
    /**
     * The creation time is held as a String, so its format is whatever the producer writes. No
     * parsing or validation happens in this class.
     */
    private String scopeCreatedAt;
    private long totalCollections;      // 数据合集总量
    private long totalProjects;         // 项目总量
    private long totalUsers;            // 成员总量
    private long totalToolsets;         // 工具集数量
    private long totalToolsetVersions;  // 工具集版本数量
    private long totalSpecs;            // Specs 数量
    private long totalSkills;           // Skills 数量
    private long totalMcps;             // MCP 数量
    private long totalDownloads;        // 下载量
    /**
     * The rating is a double with no enforced range, and an unrated scope reads as 0.0.
     */
    private double toolsetRating;       // 工具集评分
    private long totalContexts;         // 上下文数量
    private long totalWorkspaces;       // 工作区数量
    private long totalSlashCommands;    // 斜杠命令数量
    private long totalInvocations;      // 调用总次数
    /**
     * Held as a whole number of milliseconds. A computed double average must be cast or rounded
     * before it can be passed to the setter.
     */
    private long avgResponseTimeMs;     // 平均响应时长（毫秒）
    /**
     * The class does not fix whether this is a 0–1 fraction or a 0–100 percentage, and an unset
     * rate reads as 0.0.
     */
    private double successRate;         // 调用成功率

    /**
     * Leaves all counts at 0 and all strings null, for setter-based population.
     */
    public MetricsSummaryDto() {}

    /**
     * The argument order is projects, users, workspaces, which differs from the field declaration
     * order. For example, new MetricsSummaryDto(4, 10, 2) gives 4 projects, 10 users and 2
     * workspaces, with everything else zero.
     */
    public MetricsSummaryDto(long totalProjects, long totalUsers, long totalWorkspaces) {
        this.totalProjects = totalProjects;
        this.totalUsers = totalUsers;
        this.totalWorkspaces = totalWorkspaces;
    }

    public long getTotalProjects() {
        return totalProjects;
    }

    public void setTotalProjects(long totalProjects) {
        this.totalProjects = totalProjects;
    }

    public String getScopeName() { return scopeName; }
    public void setScopeName(String scopeName) { this.scopeName = scopeName; }
    public String getScopeSubName() { return scopeSubName; }
    public void setScopeSubName(String scopeSubName) { this.scopeSubName = scopeSubName; }
    public String getScopeCreatedAt() { return scopeCreatedAt; }
    public void setScopeCreatedAt(String scopeCreatedAt) { this.scopeCreatedAt = scopeCreatedAt; }

    public long getTotalCollections() { return totalCollections; }
    public void setTotalCollections(long totalCollections) { this.totalCollections = totalCollections; }

    public long getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(long totalUsers) {
        this.totalUsers = totalUsers;
    }

    public long getTotalToolsets() {
        return totalToolsets;
    }

    public void setTotalToolsets(long totalToolsets) {
        this.totalToolsets = totalToolsets;
    }

    public long getTotalToolsetVersions() {
        return totalToolsetVersions;
    }

    public void setTotalToolsetVersions(long totalToolsetVersions) {
        this.totalToolsetVersions = totalToolsetVersions;
    }

    public long getTotalSpecs() {
        return totalSpecs;
    }

    public void setTotalSpecs(long totalSpecs) {
        this.totalSpecs = totalSpecs;
    }

    public long getTotalSkills() {
        return totalSkills;
    }

    public void setTotalSkills(long totalSkills) {
        this.totalSkills = totalSkills;
    }

    public long getTotalMcps() {
        return totalMcps;
    }

    public void setTotalMcps(long totalMcps) {
        this.totalMcps = totalMcps;
    }

    public long getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(long totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public double getToolsetRating() {
        return toolsetRating;
    }

    public void setToolsetRating(double toolsetRating) {
        this.toolsetRating = toolsetRating;
    }

    public long getTotalContexts() {
        return totalContexts;
    }

    public void setTotalContexts(long totalContexts) {
        this.totalContexts = totalContexts;
    }

    public long getTotalWorkspaces() {
        return totalWorkspaces;
    }

    public void setTotalWorkspaces(long totalWorkspaces) {
        this.totalWorkspaces = totalWorkspaces;
    }

    public long getTotalSlashCommands() {
        return totalSlashCommands;
    }

    public void setTotalSlashCommands(long totalSlashCommands) {
        this.totalSlashCommands = totalSlashCommands;
    }

    /**
     * The invocation count, average response time and success rate are independent setters, so
     * nothing here keeps them consistent with each other.
     */
    public long getTotalInvocations() { return totalInvocations; }
    public void setTotalInvocations(long totalInvocations) { this.totalInvocations = totalInvocations; }

    public long getAvgResponseTimeMs() { return avgResponseTimeMs; }
    public void setAvgResponseTimeMs(long avgResponseTimeMs) { this.avgResponseTimeMs = avgResponseTimeMs; }

    public double getSuccessRate() { return successRate; }
    public void setSuccessRate(double successRate) { this.successRate = successRate; }
}
