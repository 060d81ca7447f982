/*
 * Holds six registry asset counts as mutable long fields with plain getters and setters. Each
 * field name and type also appears on MetricsSummaryDto, so the counts map across one-to-one.
 */
package ai.jaltetro.admin.core.dto.metrics;

/**
 * Registry asset KPI counts.
 */
public class AssetRegistryKpiCountDto {
    /**
     * These are primitive longs that default to 0, so a count that was never set cannot be told
     * apart from a real zero, and none can be null.
     */
    private long totalToolsets;
    private long totalSpecs;
    private long totalSkills;
    private long totalMcps;
    private long totalToolsetVersions;
    private long totalSlashCommands;

    public long getTotalToolsets() {
        return totalToolsets;
    }

    public void setTotalToolsets(long totalToolsets) {
        this.totalToolsets = totalToolsets;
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

    public long getTotalToolsetVersions() {
        return totalToolsetVersions;
    }

    public void setTotalToolsetVersions(long totalToolsetVersions) {
        this.totalToolsetVersions = totalToolsetVersions;
    }

    public long getTotalSlashCommands() {
        return totalSlashCommands;
    }

    public void setTotalSlashCommands(long totalSlashCommands) {
        this.totalSlashCommands = totalSlashCommands;
    }
}
