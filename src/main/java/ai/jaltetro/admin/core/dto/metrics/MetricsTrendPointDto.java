package ai.jaltetro.admin.core.dto.metrics;

/**
 * One day of a trend chart (yyyy-MM-dd). Server metrics put new users in primary and new
 * projects in secondary; project metrics put tool calls in primary and 0 in secondary.
 */
public class MetricsTrendPointDto {
    /**
     * date is a String, not a LocalDate, so it is sent exactly as formatted.
     */
    private String date;
    /**
     * Both counts are primitive longs, so an unset count reads 0, never null.
     */
    private long primary;
    private long secondary;

    public MetricsTrendPointDto() {}

    public MetricsTrendPointDto(String date, long primary, long secondary) {
        this.date = date;
        this.primary = primary;
        this.secondary = secondary;
    }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public long getPrimary() { return primary; }
    public void setPrimary(long primary) { this.primary = primary; }
    public long getSecondary() { return secondary; }
    public void setSecondary(long secondary) { this.secondary = secondary; }
}
