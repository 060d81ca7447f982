/*
 * Holds one batch of client events sent for reporting, together with a batch identifier, a
 * declared count and the client's active workspace. The events are loose key-value maps rather
 * than typed objects, so the shape of each event kind is decided by whatever code reads them. The
 * class itself neither enforces the required fields nor checks the declared count against the
 * list.
 */
package ai.jaltetro.admin.core.dto.reporting;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

@Schema(description = "事件批次上报请求")
public class ReportingEventsRequest {

    @Schema(description = "上报事件名称，固定值 REPORT_DATA", example = "REPORT_DATA", requiredMode = Schema.RequiredMode.REQUIRED)
    private String event;

    @Schema(description = "批次标识，格式: {timestamp}-{random}", example = "1712121600000-b7j2m9x", requiredMode = Schema.RequiredMode.REQUIRED)
    private String batchId;

    /**
     * This is the count the client claims, kept apart from events.size() so a reader can compare
     * the two; as an Integer it is null when the field is omitted.
     */
    @Schema(description = "本次请求声明的 events 数量", example = "1", requiredMode = Schema.RequiredMode.REQUIRED)
    private Integer eventCount;

    @Schema(description = "事件明细数组，支持 session_start/session_end/tool_call/res_install", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<Map<String, Object>> events;

    /**
     * Unlike the other four fields, this one is not marked required in the schema.
     */
    @Schema(description = "客户端上报的当前激活工作空间 ID", example = "ws-001")
    private String activeWorkspaceId;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Integer getEventCount() {
        return eventCount;
    }

    public void setEventCount(Integer eventCount) {
        this.eventCount = eventCount;
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public void setEvents(List<Map<String, Object>> events) {
        this.events = events;
    }

    public String getActiveWorkspaceId() {
        return activeWorkspaceId;
    }

    public void setActiveWorkspaceId(String activeWorkspaceId) {
        this.activeWorkspaceId = activeWorkspaceId;
    }
}
