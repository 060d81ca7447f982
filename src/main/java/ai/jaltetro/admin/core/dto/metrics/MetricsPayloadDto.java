/*
 * Wraps a metrics reply in one generic shape, where T is the table row type, such as
 * OrganizationMetricsRowDto or ProjectMetricsRowDto. Unlike the library page replies it carries no
 * totalPages or hasNext, so a client works them out from page, pageSize and total.
 */
package ai.jaltetro.admin.core.dto.metrics;

import java.util.List;

/**
 * Answer of every metrics endpoint: the KPI summary, one page of table rows with its paging
 * figures, the chart series and where the figures come from.
 */
public class MetricsPayloadDto<T> {
    private MetricsSummaryDto summary;
    private List<T> items;
    private int page;
    private int pageSize;
    private long total;
    private MetricsChartsDto charts;
    /**
     * A free string; this class defines no set of values.
     */
    private String dataSourceType;

    public MetricsPayloadDto() {}

    /**
     * Fills summary, rows and paging only; charts and dataSourceType stay null until their setters
     * are called.
     */
    public MetricsPayloadDto(MetricsSummaryDto summary, List<T> items, int page, int pageSize, long total) {
        this.summary = summary;
        this.items = items;
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public MetricsSummaryDto getSummary() { return summary; }
    public void setSummary(MetricsSummaryDto summary) { this.summary = summary; }
    public List<T> getItems() { return items; }
    public void setItems(List<T> items) { this.items = items; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public long getTotal() { return total; }
    public void setTotal(long total) { this.total = total; }
    public MetricsChartsDto getCharts() { return charts; }
    public void setCharts(MetricsChartsDto charts) { this.charts = charts; }
    public String getDataSourceType() { return dataSourceType; }
    public void setDataSourceType(String dataSourceType) { this.dataSourceType = dataSourceType; }
}
