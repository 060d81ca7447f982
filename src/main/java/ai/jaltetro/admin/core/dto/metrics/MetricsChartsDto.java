/*
 * Bundles three chart data series: one trend line of points and two share breakdowns that reuse
 * the same slice type. There is no constructor logic, so each list is whatever the setter was
 * given.
 */
package ai.jaltetro.admin.core.dto.metrics;

import java.util.List;

public class MetricsChartsDto {
    /**
     * All three lists start as null, not empty, so consumers must handle a series that was never
     * set.
     */
    private List<MetricsTrendPointDto> trendSeries;
    /**
     * Resource shares and scenario distribution share MetricsShareSliceDto, so one renderer can
     * draw either breakdown.
     */
    private List<MetricsShareSliceDto> resourceShares;
    private List<MetricsShareSliceDto> scenarioDistribution;

    public List<MetricsTrendPointDto> getTrendSeries() {
        return trendSeries;
    }

    public void setTrendSeries(List<MetricsTrendPointDto> trendSeries) {
        this.trendSeries = trendSeries;
    }

    public List<MetricsShareSliceDto> getResourceShares() {
        return resourceShares;
    }

    public void setResourceShares(List<MetricsShareSliceDto> resourceShares) {
        this.resourceShares = resourceShares;
    }

    public List<MetricsShareSliceDto> getScenarioDistribution() {
        return scenarioDistribution;
    }

    public void setScenarioDistribution(List<MetricsShareSliceDto> scenarioDistribution) {
        this.scenarioDistribution = scenarioDistribution;
    }
}
