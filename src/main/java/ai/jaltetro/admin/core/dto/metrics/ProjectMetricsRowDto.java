/*
 * Holds one table row of project metrics as a plain bean. The counts are primitive longs that read
 * 0 when unset, while rating is boxed.
 */
package ai.jaltetro.admin.core.dto.metrics;

/**
 * One toolset row of the project metrics table: downloads are res_install events, usages are
 * tool calls mapped to the toolset's commands.
 */
public class ProjectMetricsRowDto {
    private String id;
    private String name;
    /**
     * A free string; no format is checked.
     */
    private String version;
    private long downloads;
    /**
     * Boxed, so a toolset with no rating can be null rather than 0.0.
     */
    private Double rating;
    private long usages;
    private String status;

    public ProjectMetricsRowDto() {}

    /**
     * Sets id, name and downloads only; usages stays 0, and version, rating and status stay null
     * until their setters run.
     */
    public ProjectMetricsRowDto(String id, String name, long downloads) {
        this.id = id;
        this.name = name;
        this.downloads = downloads;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public long getDownloads() { return downloads; }
    public void setDownloads(long downloads) { this.downloads = downloads; }
    public Double getRating() { return rating; }
    public void setRating(Double rating) { this.rating = rating; }
    public long getUsages() { return usages; }
    public void setUsages(long usages) { this.usages = usages; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
