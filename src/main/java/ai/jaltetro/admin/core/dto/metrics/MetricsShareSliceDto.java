package ai.jaltetro.admin.core.dto.metrics;

/**
 * One slice of a share chart: its name (a resource kind or a scenario) and its percentage with
 * one decimal.
 */
public class MetricsShareSliceDto {
    private String name;
    /**
     * percent is on a 0–100 scale. Rounded slices need not sum to 100; three equal thirds give
     * 33.3 each, 99.9 in all.
     */
    private double percent;

    public MetricsShareSliceDto() {}

    public MetricsShareSliceDto(String name, double percent) {
        this.name = name;
        this.percent = percent;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public double getPercent() { return percent; }
    public void setPercent(double percent) { this.percent = percent; }
}
