/*
 * Tests ReportingEventController without a Spring context, calling its methods directly with a
 * MockHttpServletRequest. Each test builds a real ReportingEventService on top of a repository
 * made with java.lang.reflect.Proxy, which stores saved entities in a list and answers the finder
 * methods. The cases cover a missing user attribute, a payload the service rejects and a valid
 * single-event batch. The service's real validation therefore decides the 400 and 200 outcomes.
 */
package ai.jaltetro.admin.core.controller.reporting;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.reporting.ReportingEventsRequest;
import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;
import ai.jaltetro.admin.core.repository.reporting.ReportingEventRepository;
import ai.jaltetro.admin.core.service.reporting.ReportingEventService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

class ReportingEventControllerTest {

    @Test
    void reportEvents_shouldReturn401_whenAuthorizationHeaderMissing() {
        // No "userId" attribute is set, so the controller must stop at its own check before the
        // service is called.
        ReportingEventController controller = new ReportingEventController(createRealService());
        MockHttpServletRequest httpRequest = new MockHttpServletRequest();

        ResponseEntity<?> response = controller.reportEvents(buildRequest(), httpRequest);

        Assertions.assertEquals(401, response.getStatusCode().value());
        // The cast is unchecked; it holds because the 401 path puts an auth ApiResponse error in
        // the body.
        ApiResponse<Void> body = (ApiResponse<Void>) response.getBody();
        Assertions.assertNotNull(body);
        Assertions.assertEquals(401, body.getCode());
    }

    @Test
    void reportEvents_shouldReturn400_whenServiceRejectsPayload() {
        ReportingEventController controller = new ReportingEventController(createRealService());
        MockHttpServletRequest httpRequest = new MockHttpServletRequest();
        httpRequest.setAttribute("userId", "1");
        ReportingEventsRequest invalidRequest = buildRequest();
        // A declared count of 2 against the one event built by buildRequest makes the payload
        // inconsistent, and the test expects the real service to report code 400 for it.
        invalidRequest.setEventCount(2);

        ResponseEntity<?> response = controller.reportEvents(invalidRequest, httpRequest);

        Assertions.assertEquals(400, response.getStatusCode().value());
    }

    @Test
    void reportEvents_shouldReturn200_whenServiceSucceeds() {
        ReportingEventController controller = new ReportingEventController(createRealService());
        MockHttpServletRequest httpRequest = new MockHttpServletRequest();
        // Any non-blank string attribute passes the controller's check; the value itself is never
        // read further.
        httpRequest.setAttribute("userId", "1");

        ResponseEntity<?> response = controller.reportEvents(buildRequest(), httpRequest);

        Assertions.assertEquals(200, response.getStatusCode().value());
    }

    private ReportingEventsRequest buildRequest() {
        ReportingEventsRequest request = new ReportingEventsRequest();
        request.setEvent("REPORT_DATA");
        request.setBatchId("batch-1");
        request.setEventCount(1);
        // The single event map carries a type, a timestamp and a session ID, and the declared
        // count of 1 matches the list size.
        request.setEvents(List.of(Map.of("type", "session_start", "timestamp", "2026-04-21T10:00:00Z", "sessionId", "session-1")));
        return request;
    }

    private ReportingEventService createRealService() {
        // Captures every entity passed to save so that later findAll calls on the same proxy
        // return them.
        List<ReportingEventEntity> savedEntities = new ArrayList<>();
        ReportingEventRepository repository = (ReportingEventRepository) Proxy.newProxyInstance(
                ReportingEventRepository.class.getClassLoader(),
                new Class[]{ReportingEventRepository.class},
                (proxy, method, args) -> {
                    // Returns the argument itself, as a repository save that changes nothing
                    // would.
                    if ("save".equals(method.getName()) && args != null && args.length == 1) {
                        savedEntities.add((ReportingEventEntity) args[0]);
                        return args[0];
                    }
                    if ("findAll".equals(method.getName())) {
                        return savedEntities;
                    }
                    // These finders always return an empty list, so any filtered read through this
                    // proxy finds nothing even after saves.
                    if ("findByBatchId".equals(method.getName())
                            || "findByEvent".equals(method.getName())
                            || "findByActiveWorkspaceId".equals(method.getName())
                            || "findByEventTimestampBetween".equals(method.getName())) {
                        return List.of();
                    }
                    // Object methods reach the handler too, so toString, hashCode and equals get
                    // answers based on the proxy's identity.
                    if ("toString".equals(method.getName())) {
                        return "ReportingEventRepositoryProxy";
                    }
                    if ("hashCode".equals(method.getName())) {
                        return System.identityHashCode(proxy);
                    }
                    if ("equals".equals(method.getName())) {
                        return args != null && args.length == 1 && proxy == args[0];
                    }
                    // Any other repository call fails loudly, so a test breaks if the service
                    // starts using a method this stub does not support.
                    throw new UnsupportedOperationException("Unexpected repository method: " + method.getName());
                }
        );
        // Uses a plain ObjectMapper with default settings.
        return new ReportingEventService(repository, new ObjectMapper());
    }
}
