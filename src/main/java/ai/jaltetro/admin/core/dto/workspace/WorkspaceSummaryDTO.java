/*
 * Carries one workspace summary as a mutable bean with Swagger schema annotations. It is filled
 * either by the all-arguments constructor or by the no-argument constructor plus setters. Ids,
 * type, status and times are plain strings, so formatting the times into text happens before the
 * values reach this object.
 */
package ai.jaltetro.admin.core.dto.workspace;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One row of the paged workspace summaries of a project, with run and artifact counts.
 */
@Schema(description = "Workspace summary with run history and artifact counts")
public class WorkspaceSummaryDTO {

    /**
     * Boxed Long, so a summary built with the no-argument constructor has a null id until setId is
     * called, not 0.
     */
    @Schema(description = "Workspace ID")
    private Long id;

    @Schema(description = "Workspace GUID")
    private String guid;

    @Schema(description = "Workspace name")
    private String name;

    /**
     * A free string; nothing in this class limits it to CODE or NORMAL.
     */
    @Schema(description = "Workspace type name (CODE / NORMAL)")
    private String type;

    @Schema(description = "Workspace status")
    private String status;

    /**
     * Held as a String, so this object neither parses nor checks the ISO-8601 text it is given.
     */
    @Schema(description = "Creation time, ISO-8601")
    private String createdAt;

    @Schema(description = "Last update time, ISO-8601")
    private String updatedAt;

    /**
     * Primitive long, so an unset count reads as 0 rather than null in the serialized summary.
     */
    @Schema(description = "Number of run history records")
    private long runHistoryCount;

    @Schema(description = "Number of artifacts")
    private long artifactCount;

    public WorkspaceSummaryDTO() {
    }

    /**
     * Arguments are assigned in declaration order. createdAt and updatedAt are both Strings, and
     * the two counts are both longs, so swapping either pair still compiles and silently fills the
     * wrong fields.
     */
    public WorkspaceSummaryDTO(Long id, String guid, String name, String type, String status,
                               String createdAt, String updatedAt,
                               long runHistoryCount, long artifactCount) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        this.type = type;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.runHistoryCount = runHistoryCount;
        this.artifactCount = artifactCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getRunHistoryCount() {
        return runHistoryCount;
    }

    public void setRunHistoryCount(long runHistoryCount) {
        this.runHistoryCount = runHistoryCount;
    }

    public long getArtifactCount() {
        return artifactCount;
    }

    public void setArtifactCount(long artifactCount) {
        this.artifactCount = artifactCount;
    }
}
