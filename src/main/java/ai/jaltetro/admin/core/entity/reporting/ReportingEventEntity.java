/*
 * Maps one row of reporting_events to a mutable bean with no logic of its own: the database
 * assigns id on insert, and every other column goes in through a setter and comes out through a
 * getter. Five columns are declared non-null (event, batch_id, event_count, events and
 * event_timestamp), and nothing in the class fills or checks them, so a caller must set all five
 * before saving or the save fails.
 */
package ai.jaltetro.admin.core.entity.reporting;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one reported batch of client events (table reporting_events). events holds the
 * whole batch as a JSON array; the metrics and download-stats queries expand it with JSON_TABLE.
 */
@Entity
@Table(name = "reporting_events")
public class ReportingEventEntity {

    /**
     * IDENTITY generation takes the value from the table's auto-increment on insert, so it stays
     * null until the entity is persisted, and there is no setter for it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // REPORT_DATA or WEB_DATA
    @Column(name = "event", nullable = false, length = 32)
    private String event;

    /**
     * No unique constraint, so the same batch id can be saved more than once; nothing here rejects
     * a resent batch.
     */
    @Column(name = "batch_id", nullable = false, length = 255)
    private String batchId;

    /**
     * Nothing here ties this count to the number of elements in events, so the writer has to keep
     * the two in step.
     */
    @Column(name = "event_count", nullable = false)
    private Integer eventCount;

    /**
     * Held as unparsed text; columnDefinition only shapes the generated DDL, so Java code reads
     * and writes the exact string.
     */
    @Column(name = "events", nullable = false, columnDefinition = "JSON")
    private String events;

    // workspaces.id as text
    @Column(name = "active_workspace_id", length = 64)
    private String activeWorkspaceId;

    // Server time when the batch was saved.
    @Column(name = "event_timestamp", nullable = false)
    private LocalDateTime eventTimestamp;

    public Long getId() {
        return id;
    }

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

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public String getActiveWorkspaceId() {
        return activeWorkspaceId;
    }

    public void setActiveWorkspaceId(String activeWorkspaceId) {
        this.activeWorkspaceId = activeWorkspaceId;
    }

    public LocalDateTime getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * LocalDateTime carries no zone, so the value is the wall-clock time the writer chose, and
     * readers comparing it with instants must assume the same zone.
     */
    public void setEventTimestamp(LocalDateTime eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }
}
