/*
 * Tests processEvents against a repository built as a JDK dynamic proxy, so no database or mocking
 * library is needed. Each test hands the proxy a fresh list that save appends to. Asserting that
 * this list is empty or holds one entity shows whether the service persisted anything.
 * buildBaseRequest returns a minimal valid session_start batch, which the tests change so that a
 * single rule fails.
 */
package ai.jaltetro.admin.core.service.reporting;

import ai.jaltetro.admin.core.dto.reporting.ReportingEventsRequest;
import ai.jaltetro.admin.core.dto.reporting.ReportingEventsResponse;
import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;
import ai.jaltetro.admin.core.repository.reporting.ReportingEventRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ReportingEventServiceTest {

    @Test
    void processEvents_shouldReturnBadRequest_whenEventCountMismatch() {
        List<ReportingEventEntity> savedEntities = new ArrayList<>();
        ReportingEventRepository repository = createRepository(savedEntities);
        ReportingEventService service = new ReportingEventService(repository, new ObjectMapper());

        ReportingEventsRequest request = buildBaseRequest();
        // Only the count changes, so one item against eventCount 2 trips the mismatch check before
        // any per-item validation runs.
        request.setEventCount(2);

        ReportingEventsResponse response = service.processEvents(request);

        Assertions.assertFalse(response.isSuccess());
        Assertions.assertEquals(400, response.getCode());
        Assertions.assertTrue(response.getError().contains("eventCount"));
        Assertions.assertTrue(savedEntities.isEmpty());
    }

    @Test
    void processEvents_shouldReturnBadRequest_whenToolCallMissingData() {
        List<ReportingEventEntity> savedEntities = new ArrayList<>();
        ReportingEventRepository repository = createRepository(savedEntities);
        ReportingEventService service = new ReportingEventService(repository, new ObjectMapper());

        ReportingEventsRequest request = new ReportingEventsRequest();
        request.setEvent("REPORT_DATA");
        request.setBatchId("batch-1");
        request.setEventCount(1);
        // The common fields are present, so the failure comes from the tool_call branch, whose
        // data message contains "tool_call".
        request.setEvents(List.of(Map.of(
                "type", "tool_call",
                "timestamp", "2026-04-21T10:00:00Z",
                "sessionId", "session-1"
        )));

        ReportingEventsResponse response = service.processEvents(request);

        Assertions.assertFalse(response.isSuccess());
        Assertions.assertEquals(400, response.getCode());
        Assertions.assertTrue(response.getError().contains("tool_call"));
        Assertions.assertTrue(savedEntities.isEmpty());
    }

    @Test
    void processEvents_shouldPersist_whenPayloadIsValid() {
        List<ReportingEventEntity> savedEntities = new ArrayList<>();
        ReportingEventRepository repository = createRepository(savedEntities);
        ReportingEventService service = new ReportingEventService(repository, new ObjectMapper());

        ReportingEventsRequest request = buildBaseRequest();

        ReportingEventsResponse response = service.processEvents(request);

        Assertions.assertTrue(response.isSuccess());
        // This asserts that a successful response carries code 0, while rejections use 400.
        Assertions.assertEquals(0, response.getCode());
        Assertions.assertEquals(1, response.getReceivedCount());
        Assertions.assertEquals(1, savedEntities.size());
    }

    private ReportingEventsRequest buildBaseRequest() {
        ReportingEventsRequest request = new ReportingEventsRequest();
        request.setEvent("REPORT_DATA");
        request.setBatchId("batch-1");
        request.setEventCount(1);
        request.setActiveWorkspaceId("ws-1");
        // session_start requires no further fields, so type, timestamp and sessionId are enough to
        // pass validation.
        request.setEvents(List.of(Map.of(
                "type", "session_start",
                "timestamp", "2026-04-21T10:00:00Z",
                "sessionId", "session-1"
        )));
        return request;
    }

    private ReportingEventRepository createRepository(List<ReportingEventEntity> savedEntities) {
        // The proxy answers by method name only. save records its argument and returns it, the
        // finders return lists, and Object's own methods are handled so the proxy can be printed,
        // hashed or compared.
        return (ReportingEventRepository) Proxy.newProxyInstance(
                ReportingEventRepository.class.getClassLoader(),
                new Class[]{ReportingEventRepository.class},
                (proxy, method, args) -> {
                    if ("save".equals(method.getName()) && args != null && args.length == 1) {
                        savedEntities.add((ReportingEventEntity) args[0]);
                        return args[0];
                    }
                    if ("findAll".equals(method.getName())) {
                        return savedEntities;
                    }
                    if ("findByBatchId".equals(method.getName())
                            || "findByEvent".equals(method.getName())
                            || "findByActiveWorkspaceId".equals(method.getName())
                            || "findByEventTimestampBetween".equals(method.getName())) {
                        return List.of();
                    }
                    if ("toString".equals(method.getName())) {
                        return "ReportingEventRepositoryProxy";
                    }
                    if ("hashCode".equals(method.getName())) {
                        // Identity hash plus reference equality keep hashCode consistent with
                        // equals for the proxy.
                        return System.identityHashCode(proxy);
                    }
                    if ("equals".equals(method.getName())) {
                        return args != null && args.length == 1 && proxy == args[0];
                    }
                    // Any other repository call throws; inside processEvents that exception would
                    // be caught and become an internal-error response, which would fail the
                    // success assertions.
                    throw new UnsupportedOperationException("Unexpected repository method: " + method.getName());
                }
        );
    }
}
