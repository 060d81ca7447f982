/*
 * Validates a batch of reported events and stores the whole batch as one record. processEvents
 * runs its checks in a fixed order and returns a bad-request response with the first failure
 * message: the request itself, the event kind, the batch id, the count, the list, whether the
 * count matches the list size, and then per-item rules through validateEvents. validateEvents
 * relies on asText, which treats missing, non-string and blank values alike as absent. Only when
 * every check passes does it serialize the list to JSON with the injected ObjectMapper and save
 * one entity through the repository. The query methods hand their arguments straight to the
 * repository.
 */
package ai.jaltetro.admin.core.service.reporting;

import ai.jaltetro.admin.core.dto.reporting.ReportingEventsRequest;
import ai.jaltetro.admin.core.dto.reporting.ReportingEventsResponse;
import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;
import ai.jaltetro.admin.core.repository.reporting.ReportingEventRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 上报事件服务
 * 处理上报事件的业务逻辑
 */
@Service
public class ReportingEventService {

    private static final LoggerUtil log = LoggerUtil.of(ReportingEventService.class);

    /**
     * Matching is exact and case-sensitive, so "report_data" or " WEB_DATA" is rejected as an
     * invalid event type.
     */
    private static final Set<String> VALID_EVENT_VALUES = Set.of("REPORT_DATA", "WEB_DATA");

    private final ReportingEventRepository reportingEventRepository;
    private final ObjectMapper objectMapper;

    public ReportingEventService(ReportingEventRepository reportingEventRepository, ObjectMapper objectMapper) {
        this.reportingEventRepository = reportingEventRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * 处理并保存上报事件
     * 
     * @param request 上报事件请求
     * @return 响应结果
     */
    @Transactional
    public ReportingEventsResponse processEvents(ReportingEventsRequest request) {
        if (request == null) {
            log.warn("收到空请求");
            return ReportingEventsResponse.badRequest("Invalid request: null");
        }

        String event = request.getEvent();
        if (event == null || !VALID_EVENT_VALUES.contains(event)) {
            log.warn("无效的事件类型", event);
            return ReportingEventsResponse.badRequest("Invalid event type");
        }

        if (request.getBatchId() == null || request.getBatchId().isBlank()) {
            log.warn("缺少batchId参数");
            return ReportingEventsResponse.badRequest("batchId is required");
        }

        // A null count or one below 1 fails here, before the list is looked at; for example
        // eventCount 0 with three items reports the count rule, not a mismatch.
        if (request.getEventCount() == null || request.getEventCount() < 1) {
            log.warn("无效的eventCount： {}", request.getEventCount());
            return ReportingEventsResponse.badRequest("eventCount must be greater than 0");
        }

        List<Map<String, Object>> eventsList = request.getEvents();
        if (eventsList == null || eventsList.isEmpty()) {
            log.warn("事件列表为空");
            return ReportingEventsResponse.badRequest("events must not be empty");
        }

        // getEventCount() is unboxed because size() is an int, so the values are compared, not
        // references; eventCount 2 with one item fails here.
        if (request.getEventCount() != eventsList.size()) {
            log.warn("事件数量不匹配，记录事件数：{}，实际数量：{}", 
                    request.getEventCount(), eventsList.size());
            return ReportingEventsResponse.badRequest("eventCount must match events array size");
        }

        // The result is null when every item passes, otherwise the message for the first failing
        // item only.
        String validationError = validateEvents(eventsList);
        if (validationError != null) {
            log.warn("无效的事件载荷: {}", validationError);
            return ReportingEventsResponse.badRequest(validationError);
        }

        try {
            // The whole list becomes a single JSON string on one entity, so a batch is one stored
            // row, not one row per item.
            String eventsJson = objectMapper.writeValueAsString(eventsList);
            
            ReportingEventEntity entity = new ReportingEventEntity();
            entity.setEvent(event);
            entity.setBatchId(request.getBatchId());
            entity.setEventCount(request.getEventCount());
            entity.setEvents(eventsJson);
            entity.setActiveWorkspaceId(request.getActiveWorkspaceId());
            // The stored time is when the server handled the request; the items' own timestamp
            // strings are only checked for being non-blank and are never parsed.
            entity.setEventTimestamp(LocalDateTime.now());
            
            reportingEventRepository.save(entity);
            
            log.info("保存报告事件成功", new LogTag("batch_id", request.getBatchId()));
            // By this point the list size equals eventCount, so either value gives the same
            // received count.
            return ReportingEventsResponse.success(eventsList.size());
        } catch (JsonProcessingException e) {
            log.error("序列化事件失败", e);
            return ReportingEventsResponse.internalError("JSON serialization error: " + e.getMessage());
        } catch (Exception e) {
            log.error("保存报告事件失败", e);
            return ReportingEventsResponse.internalError("Database error: " + e.getMessage());
        }
    }

    /**
     * Walks the items in index order and stops at the first broken rule, naming the index; for
     * example, an empty sessionId on the third item gives "events[2].sessionId is required". type,
     * timestamp and sessionId are checked before any type-specific rule.
     */
    private String validateEvents(List<Map<String, Object>> eventsList) {
        for (int i = 0; i < eventsList.size(); i++) {
            Map<String, Object> eventItem = eventsList.get(i);
            if (eventItem == null) {
                return "events[" + i + "] must not be null";
            }

            String type = asText(eventItem.get("type"));
            String timestamp = asText(eventItem.get("timestamp"));
            String sessionId = asText(eventItem.get("sessionId"));

            if (type == null) {
                return "events[" + i + "].type is required";
            }
            if (timestamp == null) {
                return "events[" + i + "].timestamp is required";
            }
            if (sessionId == null) {
                return "events[" + i + "].sessionId is required";
            }

            // Type names must match exactly; anything else, including "Tool_Call", falls to
            // default and fails the batch.
            switch (type) {
                case "session_start" -> {
                    // session_start的data字段可选，不强制要求
                }
                // These keys sit at the top level of the item, and registry_id must be spelled
                // with an underscore. success must be a real Boolean, so the string "true" fails.
                case "res_install" -> {
                    String configType = asText(eventItem.get("configType"));
                    String version = asText(eventItem.get("version"));
                    String registryId = asText(eventItem.get("registry_id"));
                    if (configType == null) {
                        return "events[" + i + "].configType is required for res_install";
                    }
                    if (version == null) {
                        return "events[" + i + "].version is required for res_install";
                    }
                    if (registryId == null) {
                        return "events[" + i + "].registry_id is required for res_install";
                    }
                    if (!(eventItem.get("success") instanceof Boolean)) {
                        return "events[" + i + "].success is required for res_install";
                    }
                }
                // A tool_call needs a nested data map holding a toolArgs map. Each string must be
                // non-blank, and duration may be any Number type, whether Integer or Double.
                case "tool_call" -> {
                    Object dataObj = eventItem.get("data");
                    if (!(dataObj instanceof Map<?, ?> dataMap)) {
                        return "events[" + i + "].data is required for tool_call";
                    }
                    if (!(dataMap.get("toolName") instanceof String toolName) || toolName.isBlank()) {
                        return "events[" + i + "].data.toolName is required for tool_call";
                    }
                    Object toolArgsObj = dataMap.get("toolArgs");
                    if (!(toolArgsObj instanceof Map<?, ?> toolArgsMap)) {
                        return "events[" + i + "].data.toolArgs is required for tool_call";
                    }
                    if (!(toolArgsMap.get("commandName") instanceof String commandName) || commandName.isBlank()) {
                        return "events[" + i + "].data.toolArgs.commandName is required for tool_call";
                    }
                    if (!(toolArgsMap.get("sessionContent") instanceof String sessionContent) || sessionContent.isBlank()) {
                        return "events[" + i + "].data.toolArgs.sessionContent is required for tool_call";
                    }
                    if (!(dataMap.get("command") instanceof String command) || command.isBlank()) {
                        return "events[" + i + "].data.command is required for tool_call";
                    }
                    if (!(dataMap.get("success") instanceof Boolean)) {
                        return "events[" + i + "].data.success is required for tool_call";
                    }
                    if (!(dataMap.get("duration") instanceof Number)) {
                        return "events[" + i + "].data.duration is required for tool_call";
                    }
                }
                case "session_end" -> {
                    Object dataObj = eventItem.get("data");
                    // A missing or non-map data and a missing or non-numeric toolCallCount give
                    // the same message.
                    if (!(dataObj instanceof Map<?, ?> dataMap) || !(dataMap.get("toolCallCount") instanceof Number)) {
                        return "events[" + i + "].data.toolCallCount is required for session_end";
                    }
                }
                default -> {
                    return "events[" + i + "].type is invalid";
                }
            }
        }
        return null;
    }

    /**
     * Returns the value only when it is a non-blank String; null, numbers, booleans and blank text
     * all give null, so a timestamp sent as a number counts as missing.
     */
    private String asText(Object value) {
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        return null;
    }

    /**
     * 根据批次ID查询事件
     */
    public List<ReportingEventEntity> getEventsByBatchId(String batchId) {
        // These lookups do no validation and return whatever the repository gives back.
        return reportingEventRepository.findByBatchId(batchId);
    }

    /**
     * 根据事件类型查询
     */
    public List<ReportingEventEntity> getEventsByEventType(String event) {
        return reportingEventRepository.findByEvent(event);
    }

    /**
     * 查询所有事件
     */
    public List<ReportingEventEntity> getAllEvents() {
        return reportingEventRepository.findAll();
    }
}
