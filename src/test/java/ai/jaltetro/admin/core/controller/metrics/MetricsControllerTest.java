/*
 * Tests MetricsController in two ways. The serialization tests write MetricsPayloadDto values with
 * a plain Jackson ObjectMapper and check the JSON text for expected keys and for five keys that
 * must not appear. The guard tests build the controller directly with fake service subclasses
 * whose boolean or Optional fields choose which guard fails. Each guard test sets a user id in
 * RequestContext, except the one that needs it absent, and tearDown clears it after every test.
 * MetricsService is passed as null because no test reaches the step where the controller delegates
 * to it.
 */
package ai.jaltetro.admin.core.controller.metrics;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.metrics.MetricsChartsDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsPayloadDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsSummaryDto;
import ai.jaltetro.admin.core.dto.metrics.OrganizationMetricsRowDto;
import ai.jaltetro.admin.core.dto.metrics.ProjectMetricsRowDto;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.service.metrics.MetricsScopeService;
import ai.jaltetro.admin.core.service.metrics.MetricsService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.RequestContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsControllerTest {

    /**
     * Uses default settings, which write compact JSON with no space after colons; the substring
     * checks such as "\"total\":99" depend on that format.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Test
    void organizationPayload_shouldExposeNewFieldsAndRejectLegacyContract() throws Exception {
        // The test expects the constructor's third argument, 3L, to appear under the key
        // "userCount".
        OrganizationMetricsRowDto row = new OrganizationMetricsRowDto("p-1", "Project A", 3L);
        row.setWorkspaceCount(2L);
        row.setCreatedAt("2026-04-01 12:00");
        row.setStatus("Active");

        MetricsSummaryDto summary = new MetricsSummaryDto();
        // The payload is built from summary, items, page, pageSize and total; the assertions below
        // expect 1, 20 and 99 to come out as "page", "pageSize" and "total".
        MetricsPayloadDto<OrganizationMetricsRowDto> payload =
                new MetricsPayloadDto<>(summary, List.of(row), 1, 20, 99L);
        payload.setCharts(new MetricsChartsDto());

        String json = OBJECT_MAPPER.writeValueAsString(payload);

        // These are substring checks on the whole JSON string, so key order does not matter and
        // the same key inside the nested row or summary would also match.
        assertTrue(json.contains("\"id\":\"p-1\""));
        assertTrue(json.contains("\"name\":\"Project A\""));
        assertTrue(json.contains("\"userCount\":3"));
        assertTrue(json.contains("\"createdAt\":\"2026-04-01 12:00\""));
        assertTrue(json.contains("\"workspaceCount\":2"));
        assertTrue(json.contains("\"page\":1"));
        assertTrue(json.contains("\"pageSize\":20"));
        assertTrue(json.contains("\"total\":99"));
        assertNoLegacyMetricFields(json);
    }

    @Test
    void projectPayload_shouldExposeNewFieldsAndRejectLegacyContract() throws Exception {
        // The test expects the third constructor argument, 8L, to appear under the key
        // "downloads".
        ProjectMetricsRowDto row = new ProjectMetricsRowDto("r-1", "Toolset A", 8L);
        row.setVersion("1.0.0");
        // The rating is set to null explicitly; the later check only ensures it is not rendered as
        // 100 and does not test whether the key is present.
        row.setRating(null);
        row.setUsages(4L);
        row.setStatus("Active");

        MetricsSummaryDto summary = new MetricsSummaryDto();
        MetricsPayloadDto<ProjectMetricsRowDto> payload =
                new MetricsPayloadDto<>(summary, List.of(row), 0, 10, 1L);
        payload.setCharts(new MetricsChartsDto());

        String json = OBJECT_MAPPER.writeValueAsString(payload);

        assertTrue(json.contains("\"id\":\"r-1\""));
        assertTrue(json.contains("\"name\":\"Toolset A\""));
        assertTrue(json.contains("\"version\":\"1.0.0\""));
        assertTrue(json.contains("\"downloads\":8"));
        // A negative check: it passes whether "rating" is written as null or left out entirely.
        assertFalse(json.contains("\"rating\":100"));
        assertTrue(json.contains("\"usages\":4"));
        assertTrue(json.contains("\"page\":0"));
        assertTrue(json.contains("\"pageSize\":10"));
        assertTrue(json.contains("\"total\":1"));
        assertNoLegacyMetricFields(json);
    }

    @Test
    void payload_shouldSupportEmptyItemsWithoutLegacyFields() throws Exception {
        MetricsSummaryDto summary = new MetricsSummaryDto();
        // No charts are set here, unlike the other payload tests, so the check covers a payload
        // with both empty items and null charts.
        MetricsPayloadDto<ProjectMetricsRowDto> payload =
                new MetricsPayloadDto<>(summary, List.of(), 0, 10, 0L);

        String json = OBJECT_MAPPER.writeValueAsString(payload);

        // An empty list is expected to serialize as an empty array, not as null or a missing key.
        assertTrue(json.contains("\"items\":[]"));
        assertTrue(json.contains("\"total\":0"));
        assertNoLegacyMetricFields(json);
    }

    /**
     * Fails if any of the five quoted keys appears. Because this is a plain substring search, a
     * string value equal to one of these words would also fail it. The closing quote keeps
     * "\"value\"" from matching "\"value2\"".
     */
    private static void assertNoLegacyMetricFields(String json) {
        assertFalse(json.contains("\"value\""));
        assertFalse(json.contains("\"value2\""));
        assertFalse(json.contains("\"value3\""));
        assertFalse(json.contains("\"valueText\""));
        assertFalse(json.contains("\"category\""));
    }

    @Test
    void getServerMetrics_shouldReturnUnauthorized_whenNoUserId() {
        MetricsController controller = createController();

        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response = controller.getServerMetrics(0, 10, 7);

        assertEquals(ErrorCode.UNAUTHORIZED.getCode(), response.getStatusCode().value());
        ApiResponse<MetricsPayloadDto<?>> body = response.getBody();
        assertNotNull(body);
        assertEquals(ErrorCode.UNAUTHORIZED.getCode(), body.getCode());
    }

    @Test
    void getServerMetrics_shouldReturnForbidden_whenNotSuperAdmin() {
        FakeMetricsScopeService scopeService = new FakeMetricsScopeService();
        // With isSuperAdmin false, the handler returns FORBIDDEN before it reaches the paging
        // check or the null MetricsService.
        scopeService.isSuperAdmin = false;
        MetricsController controller = createController(null, scopeService,
                new FakeProjectCollectionService(), new FakeProjectService());
        RequestContext.setUserId("u-1");

        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response = controller.getServerMetrics(0, 10, 7);

        assertEquals(ErrorCode.FORBIDDEN.getCode(), response.getStatusCode().value());
    }

    @Test
    void getOrganizationMetrics_shouldReturnBadRequest_whenCollectionIdInvalid() {
        MetricsController controller = createController();
        RequestContext.setUserId("u-2");

        // A blank collectionId of " " passes the login check, because a user is set, and fails the
        // parameter check.
        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response = controller.getOrganizationMetrics(" ", 0, 10, null);

        assertEquals(ErrorCode.BAD_REQUEST.getCode(), response.getStatusCode().value());
    }

    @Test
    void getOrganizationMetrics_shouldReturnNotFound_whenCollectionMissing() {
        FakeProjectCollectionService collectionService = new FakeProjectCollectionService();
        // An empty lookup makes the handler stop with COLLECTION_NOT_FOUND before it consults the
        // scope service.
        collectionService.collectionLookup = Optional.empty();
        MetricsController controller = createController(null, new FakeMetricsScopeService(),
                collectionService, new FakeProjectService());
        RequestContext.setUserId("u-3");

        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response =
                controller.getOrganizationMetrics("c-404", 0, 10, null);

        assertEquals(ErrorCode.COLLECTION_NOT_FOUND.getCode(), response.getStatusCode().value());
    }

    @Test
    void getOrganizationMetrics_shouldReturnForbidden_whenNoCollectionAccess() {
        FakeProjectCollectionService collectionService = new FakeProjectCollectionService();
        FakeMetricsScopeService scopeService = new FakeMetricsScopeService();
        ProjectCollection collection = new ProjectCollection();
        // A found collection lets the flow reach the access check, where hasCollectionAccess=false
        // produces FORBIDDEN.
        collectionService.collectionLookup = Optional.of(collection);
        scopeService.hasCollectionAccess = false;
        MetricsController controller = createController(null, scopeService,
                collectionService, new FakeProjectService());
        RequestContext.setUserId("u-4");

        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response =
                controller.getOrganizationMetrics("c-1", 0, 10, null);

        assertEquals(ErrorCode.FORBIDDEN.getCode(), response.getStatusCode().value());
    }

    @Test
    void getProjectMetrics_shouldReturnNotFound_whenProjectMissing() {
        FakeProjectService projectService = new FakeProjectService();
        // The project lookup returns empty, so PROJECT_NOT_FOUND is returned before the access
        // check runs.
        projectService.projectLookup = Optional.empty();
        MetricsController controller = createController(null, new FakeMetricsScopeService(),
                new FakeProjectCollectionService(), projectService);
        RequestContext.setUserId("u-5");

        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response =
                controller.getProjectMetrics("p-404", 0, 10, 7, null);

        assertEquals(ErrorCode.PROJECT_NOT_FOUND.getCode(), response.getStatusCode().value());
    }

    @Test
    void getProjectMetrics_shouldReturnForbidden_whenNoProjectAccess() {
        FakeProjectService projectService = new FakeProjectService();
        FakeMetricsScopeService scopeService = new FakeMetricsScopeService();
        Project project = new Project();
        // The project is found, so only the hasProjectAccess=false flag decides the FORBIDDEN
        // result.
        projectService.projectLookup = Optional.of(project);
        scopeService.hasProjectAccess = false;
        MetricsController controller = createController(null, scopeService,
                new FakeProjectCollectionService(), projectService);
        RequestContext.setUserId("u-6");

        ResponseEntity<ApiResponse<MetricsPayloadDto<?>>> response =
                controller.getProjectMetrics("p-1", 0, 10, 7, null);

        assertEquals(ErrorCode.FORBIDDEN.getCode(), response.getStatusCode().value());
    }

    /**
     * The default fakes find every collection and project and grant every check, so each test
     * changes only the one flag it exercises.
     */
    private static MetricsController createController() {
        return createController(null, new FakeMetricsScopeService(),
                new FakeProjectCollectionService(), new FakeProjectService());
    }

    /**
     * A null MetricsService would throw NullPointerException if a test reached the delegation
     * step; every test here ends at an earlier guard.
     */
    private static MetricsController createController(MetricsService metricsService,
                                                      MetricsScopeService metricsScopeService,
                                                      ProjectCollectionService projectCollectionService,
                                                      ProjectService projectService) {
        return new MetricsController(metricsService, metricsScopeService, projectCollectionService, projectService);
    }

    /**
     * Clearing after each test stops a user id set in one test from leaking into another, which
     * the unauthorized test depends on.
     */
    @AfterEach
    void tearDown() {
        RequestContext.clear();
    }

    /**
     * Overrides only the three checks the controller calls and returns fixed flags, all true by
     * default. The null passed to super is never used, because no unoverridden method is called.
     */
    private static final class FakeMetricsScopeService extends MetricsScopeService {
        private boolean isSuperAdmin = true;
        private boolean hasCollectionAccess = true;
        private boolean hasProjectAccess = true;

        private FakeMetricsScopeService() {
            super(null);
        }

        @Override
        public boolean isSuperAdmin(String userId) {
            return isSuperAdmin;
        }

        @Override
        public boolean hasAccessToCollection(String userId, String collectionId) {
            return hasCollectionAccess;
        }

        @Override
        public boolean hasAccessToProject(String userId, String projectId) {
            return hasProjectAccess;
        }
    }

    private static final class FakeProjectCollectionService extends ProjectCollectionService {
        /**
         * Defaults to a present, empty collection so the existence guard passes unless a test sets
         * the lookup to empty.
         */
        private Optional<ProjectCollection> collectionLookup = Optional.of(new ProjectCollection());

        private FakeProjectCollectionService() {
            super(null, null);
        }

        @Override
        public Optional<ProjectCollection> findById(String id) {
            return collectionLookup;
        }
    }

    private static final class FakeProjectService extends ProjectService {
        /**
         * Defaults to a present, empty project; findById ignores the id and always returns this
         * field.
         */
        private Optional<Project> projectLookup = Optional.of(new Project());

        private FakeProjectService() {
            super(null, null);
        }

        @Override
        public Optional<Project> findById(String id) {
            return projectLookup;
        }
    }
}
