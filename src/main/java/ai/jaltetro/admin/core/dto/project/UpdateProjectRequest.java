/*
 * Carries an optional partial update to a project's name, status and date range. Every field is an
 * unconstrained string, and in the schema null is the signal for leaving a field unchanged.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 更新项目请求体（名称、日期、状态）。
 */
@Schema(description = "请求体：更新项目（名称、日期、状态）")
public class UpdateProjectRequest {

    @Schema(description = "项目名称（可选，不填则不修改）")
    private String name;

    @Schema(description = "状态：Active / Pending / Completed（可选，不填则不修改）")
    private String status;

    /**
     * Both dates are plain strings with no format constraint on this class; any parsing happens
     * outside it.
     */
    @Schema(description = "开始日期，如 2026-01-15（可选，不填则不修改）")
    private String startDate;

    @Schema(description = "结束日期，如 2026-06-30（可选，不填则不修改）")
    private String endDate;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
}
