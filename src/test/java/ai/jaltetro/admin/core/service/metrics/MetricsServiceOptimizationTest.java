/*
 * Checks that MetricsService builds its user totals from the count methods of
 * UserPermissionMappingService and never from the methods that return user lists. Each test wires
 * a MetricsService from Mockito mocks, stubs only the calls its code path reads, runs either
 * getOrganizationMetrics or getProjectMetrics once, and then checks the summary total or the
 * recorded permission-service calls. The organization tests key the collection lookup and user
 * counts on the id "c1" and the KPI calculator on the guid "guid-c1". The project tests also stub
 * every ProjectMetricsQueryRepository query with zero or empty results.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.AssetRegistryKpiCountDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsPayloadDto;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.metrics.ProjectMetricsQueryRepository;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.service.workspace.WorkspaceService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Tests for {@link MetricsService}.
 *
 * <p>Verifies that the metrics service uses {@code countUsersForCollection}/
 * {@code countUsersForProject} instead of {@code getUsersForCollection}
 * /{@code getUsersForProject} to compute user totals.</p>
 */
class MetricsServiceOptimizationTest {

    /**
     * Lets each test pass the mocks it stubs or verifies and fresh mocks for the rest, so every
     * test gets its own MetricsService with no shared state between tests.
     */
    private MetricsService createService(
            ProjectService projectService,
            ProjectCollectionService projectCollectionService,
            WorkspaceService workspaceService,
            UserService userService,
            UserPermissionMappingService userPermissionMappingService,
            LibraryContextRepository libraryContextRepository,
            AssetRegistryMetricsCalculator assetRegistryMetricsCalculator,
            ProjectMetricsQueryRepository projectMetricsQueryRepository
    ) {
        // Arguments go to the constructor in the same order as this method's parameters, so a test
        // that swaps two mocks here wires the wrong collaborator into the service.
        return new MetricsService(
                projectService,
                projectCollectionService,
                workspaceService,
                userService,
                userPermissionMappingService,
                libraryContextRepository,
                assetRegistryMetricsCalculator,
                projectMetricsQueryRepository
        );
    }

    /**
     * Builds a service where every dependency is an unstubbed mock, so each call returns Mockito's
     * default: null for objects, zero for numbers, and empty for lists and Optionals.
     */
    private MetricsService createDefaultService() {
        return createService(
                mock(ProjectService.class),
                mock(ProjectCollectionService.class),
                mock(WorkspaceService.class),
                mock(UserService.class),
                mock(UserPermissionMappingService.class),
                mock(LibraryContextRepository.class),
                mock(AssetRegistryMetricsCalculator.class),
                mock(ProjectMetricsQueryRepository.class)
        );
    }

    // ───────── Org-level: getOrganizationMetrics uses countUsersForCollection ─────────

    @Test
    void getOrganizationMetrics_usesCountUsersForCollection() {
        // Only these collaborators need stubbing or checking on the organization path; the service
        // gets fresh mocks for the rest.
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);
        AssetRegistryMetricsCalculator kpiCalc = mock(AssetRegistryMetricsCalculator.class);
        ProjectMetricsQueryRepository metricsRepo = mock(ProjectMetricsQueryRepository.class);

        // The collection has two keys: the id "c1" drives the service lookups and user counts, and
        // the guid "guid-c1" is what the KPI calculator stub expects.
        ProjectCollection collection = new ProjectCollection();
        collection.setId("c1");
        collection.setGuid("guid-c1");
        collection.setName("Org-1");

        when(collectionService.findById("c1")).thenReturn(Optional.of(collection));
        // An empty project list means no per-project rows, so the total below can only come from
        // the collection-level count.
        when(projectService.findByCollectionId("c1")).thenReturn(List.of());
        // 42 is a distinctive value, so the assertion shows the summary total comes straight from
        // this count and not from a default or some other source.
        when(permissionService.countUsersForCollection("c1")).thenReturn(42L);
        // Both KPI calls return an empty DTO instead of Mockito's default null, so the service can
        // read the result without a null on this path.
        when(kpiCalc.calculateForOrganization("guid-c1")).thenReturn(new AssetRegistryKpiCountDto());
        when(kpiCalc.calculateForServerLevelOnly()).thenReturn(new AssetRegistryKpiCountDto());

        MetricsService service = createService(
                projectService, collectionService, mock(WorkspaceService.class), mock(UserService.class),
                permissionService, mock(LibraryContextRepository.class), kpiCalc, metricsRepo
        );

        // The arguments after the collection id are passed as given and do not affect which
        // user-count method is checked.
        MetricsPayloadDto<?> payload = service.getOrganizationMetrics("c1", 0, 10, null);

        // Traced through the stubs: countUsersForCollection("c1") returns 42, and that value must
        // come out unchanged as the summary's totalUsers.
        assertEquals(42L, payload.getSummary().getTotalUsers());
        // Plain verify means exactly one call with "c1"; a second call or a different id fails the
        // test.
        verify(permissionService).countUsersForCollection("c1");
    }

    // ───────── Org-level: does NOT call getUsersForCollection ─────────

    @Test
    void getOrganizationMetrics_doesNotCallGetUsersForCollection() {
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);
        AssetRegistryMetricsCalculator kpiCalc = mock(AssetRegistryMetricsCalculator.class);

        ProjectCollection collection = new ProjectCollection();
        collection.setId("c1");
        collection.setGuid("guid-c1");
        collection.setName("Org-1");

        // Here the project service is a fresh mock, so findByCollectionId gets Mockito's default
        // empty list and the service sees no projects.
        when(collectionService.findById("c1")).thenReturn(Optional.of(collection));
        // A zero count still gives the service a value, so only the list-returning method is under
        // test here.
        when(permissionService.countUsersForCollection("c1")).thenReturn(0L);
        when(kpiCalc.calculateForOrganization("guid-c1")).thenReturn(new AssetRegistryKpiCountDto());
        when(kpiCalc.calculateForServerLevelOnly()).thenReturn(new AssetRegistryKpiCountDto());

        MetricsService service = createService(
                mock(ProjectService.class), collectionService, mock(WorkspaceService.class), mock(UserService.class),
                permissionService, mock(LibraryContextRepository.class), kpiCalc,
                mock(ProjectMetricsQueryRepository.class)
        );

        // The payload is ignored; only the calls recorded on the permission service matter.
        service.getOrganizationMetrics("c1", 0, 10, null);

        // never() with anyString() fails if getUsersForCollection is called with any non-null id,
        // not only "c1".
        verify(permissionService, never()).getUsersForCollection(anyString());
    }

    // ───────── Org-level per-project row: uses countUsersForProject ─────────

    @Test
    void getOrganizationMetrics_perProjectRow_usesCountUsersForProject() {
        // The three services are declared first because the collection and project stubs below
        // refer to them.
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);

        ProjectCollection collection = new ProjectCollection();
        collection.setId("c1");
        collection.setGuid("guid-c1");
        collection.setName("Org-1");

        when(collectionService.findById("c1")).thenReturn(Optional.of(collection));

        // The project has id "p1" and belongs to "c1", the two keys the per-project user count is
        // stubbed for; no guid is set because the organization path here does not need one.
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");
        project.setName("Proj-1");
        project.setDateCreated("2026-01-01");
        // One project means one per-project row, so countUsersForProject is reached once.
        when(projectService.findByCollectionId("c1")).thenReturn(List.of(project));

        // Different values for the collection count (5) and the project count (3) keep the two
        // calls apart if either result is inspected.
        when(permissionService.countUsersForCollection("c1")).thenReturn(5L);
        when(permissionService.countUsersForProject("c1", "p1")).thenReturn(3L);

        AssetRegistryMetricsCalculator kpiCalc = mock(AssetRegistryMetricsCalculator.class);
        when(kpiCalc.calculateForOrganization("guid-c1")).thenReturn(new AssetRegistryKpiCountDto());
        when(kpiCalc.calculateForServerLevelOnly()).thenReturn(new AssetRegistryKpiCountDto());

        // The workspace, user and library dependencies stay unstubbed mocks because this path is
        // not expected to need stubbed values from them.
        MetricsService service = createService(
                projectService, collectionService, mock(WorkspaceService.class), mock(UserService.class),
                permissionService, mock(LibraryContextRepository.class), kpiCalc,
                mock(ProjectMetricsQueryRepository.class)
        );

        MetricsPayloadDto<?> payload = service.getOrganizationMetrics("c1", 0, 10, null);

        // Only non-null is asserted; the row's user value is not read back from the payload.
        assertNotNull(payload);
        // The project count must be called exactly once with the collection id first and the
        // project id second; swapping them fails verification.
        verify(permissionService).countUsersForProject("c1", "p1");
    }

    // ───────── Org-level per-project row: does NOT call getUsersForProject ─────────

    @Test
    void getOrganizationMetrics_perProjectRow_doesNotCallGetUsersForProject() {
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);

        // Unlike the other organization tests the collection name is left unset, so this path must
        // also work without a name.
        ProjectCollection collection = new ProjectCollection();
        collection.setId("c1");
        collection.setGuid("guid-c1");
        when(collectionService.findById("c1")).thenReturn(Optional.of(collection));

        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");
        project.setName("Proj-1");
        project.setDateCreated("2026-01-01");
        when(projectService.findByCollectionId("c1")).thenReturn(List.of(project));

        // Both counts return zero so the per-project row can be built; the check is only that the
        // list-returning method is never called.
        when(permissionService.countUsersForCollection("c1")).thenReturn(0L);
        when(permissionService.countUsersForProject("c1", "p1")).thenReturn(0L);

        AssetRegistryMetricsCalculator kpiCalc = mock(AssetRegistryMetricsCalculator.class);
        when(kpiCalc.calculateForOrganization("guid-c1")).thenReturn(new AssetRegistryKpiCountDto());
        when(kpiCalc.calculateForServerLevelOnly()).thenReturn(new AssetRegistryKpiCountDto());

        MetricsService service = createService(
                projectService, collectionService, mock(WorkspaceService.class), mock(UserService.class),
                permissionService, mock(LibraryContextRepository.class), kpiCalc,
                mock(ProjectMetricsQueryRepository.class)
        );

        service.getOrganizationMetrics("c1", 0, 10, null);

        // getUsersForProject takes one argument, so a single anyString() matcher covers every call
        // with a non-null id.
        verify(permissionService, never()).getUsersForProject(anyString());
    }

    // ───────── Project-level: getProjectMetrics uses countUsersForProject ─────────

    @Test
    void getProjectMetrics_usesCountUsersForProject() {
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);
        ProjectMetricsQueryRepository metricsRepo = mock(ProjectMetricsQueryRepository.class);

        // The project-level path needs the project guid, because the repository KPI stub below
        // matches only "guid-p1".
        Project project = new Project();
        project.setId("p1");
        project.setGuid("guid-p1");
        project.setCollectionId("c1");
        project.setName("Proj-1");
        project.setDateCreated("2026-01-01");

        when(projectService.findById("p1")).thenReturn(Optional.of(project));
        // If the service looks up the parent collection, it gets an empty Optional, so the project
        // path must complete without one.
        when(collectionService.findById("c1")).thenReturn(Optional.empty());
        // 7 is what the summary total must show; it is unrelated to the fourth argument passed to
        // getProjectMetrics.
        when(permissionService.countUsersForProject("c1", "p1")).thenReturn(7L);

        // Stub remaining project-metrics repository methods with safe defaults
        ProjectMetricsQueryRepository.ProjectScopeKpiProjection scopeKpi =
                mock(ProjectMetricsQueryRepository.ProjectScopeKpiProjection.class);
        // Each getter on the mocked projection returns 0L explicitly, so every KPI field the
        // service reads has a numeric value.
        when(scopeKpi.getTotalToolsets()).thenReturn(0L);
        when(scopeKpi.getTotalToolsetVersions()).thenReturn(0L);
        when(scopeKpi.getTotalSpecs()).thenReturn(0L);
        when(scopeKpi.getTotalSkills()).thenReturn(0L);
        when(scopeKpi.getTotalMcps()).thenReturn(0L);
        when(scopeKpi.getTotalSlashCommands()).thenReturn(0L);
        // This stub matches only these exact arguments; if the service passes a different guid or
        // second argument, the call returns Mockito's default null.
        when(metricsRepo.aggregateProjectScopeKpi("guid-p1", "")).thenReturn(scopeKpi);
        // The event and usage queries are stubbed with argument matchers, so any time window the
        // service computes gets zero or an empty list.
        when(metricsRepo.countProjectResInstallEventsInScope(anyString(), anyString(), anyString(),
                any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0L);
        when(metricsRepo.countProjectToolCallEvents(anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0L);
        when(metricsRepo.averageProjectToolCallDurationMs(anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0.0);
        when(metricsRepo.countUsedProjectToolsets(anyString(), anyString(), anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0L);
        when(metricsRepo.countProjectScenarioDistribution(anyString(), anyString(), anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(List.of());
        when(metricsRepo.countProjectDailyInvocations(anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(List.of());
        // The plain any() matcher accepts null, so this stub works whatever the service passes as
        // its last argument, including null.
        when(metricsRepo.countProjectToolsetRows(anyString(), anyString(), any())).thenReturn(0L);
        // The row query returns an empty list for any paging values, so no toolset usage rows are
        // built.
        when(metricsRepo.findProjectToolsetUsageRows(anyString(), anyString(), anyString(), any(LocalDateTime.class), any(LocalDateTime.class), any(), anyInt(), anyInt())).thenReturn(List.of());

        // The AssetRegistryMetricsCalculator is left as a fresh mock because the project path is
        // not expected to need stubbed values from it.
        MetricsService service = createService(
                projectService, collectionService, mock(WorkspaceService.class), mock(UserService.class),
                permissionService, mock(LibraryContextRepository.class),
                mock(AssetRegistryMetricsCalculator.class), metricsRepo
        );

        // The extra argument 7 and the trailing null are passed through to the service as given.
        MetricsPayloadDto<?> payload = service.getProjectMetrics("p1", 0, 10, 7, null);
        // The total must equal the stubbed project count of 7, which proves it comes from
        // countUsersForProject.
        assertEquals(7L, payload.getSummary().getTotalUsers());
        // This is the same key order as the organization path: collection id, then project id.
        verify(permissionService).countUsersForProject("c1", "p1");
    }

    // ───────── Project-level: does NOT call getUsersForProject ─────────

    @Test
    void getProjectMetrics_doesNotCallGetUsersForProject() {
        // The setup repeats the previous test so the same code path is reached; only the final
        // check differs.
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);
        ProjectMetricsQueryRepository metricsRepo = mock(ProjectMetricsQueryRepository.class);

        Project project = new Project();
        project.setId("p1");
        project.setGuid("guid-p1");
        project.setCollectionId("c1");
        project.setName("Proj-1");
        project.setDateCreated("2026-01-01");

        when(projectService.findById("p1")).thenReturn(Optional.of(project));
        when(collectionService.findById("c1")).thenReturn(Optional.empty());
        // Returning zero keeps the count call alive while the test checks that no user list is
        // fetched.
        when(permissionService.countUsersForProject("c1", "p1")).thenReturn(0L);

        // All projection getters are stubbed to 0L again, as the service reads them on this path.
        ProjectMetricsQueryRepository.ProjectScopeKpiProjection scopeKpi =
                mock(ProjectMetricsQueryRepository.ProjectScopeKpiProjection.class);
        when(scopeKpi.getTotalToolsets()).thenReturn(0L);
        when(scopeKpi.getTotalToolsetVersions()).thenReturn(0L);
        when(scopeKpi.getTotalSpecs()).thenReturn(0L);
        when(scopeKpi.getTotalSkills()).thenReturn(0L);
        when(scopeKpi.getTotalMcps()).thenReturn(0L);
        when(scopeKpi.getTotalSlashCommands()).thenReturn(0L);
        // This stub again depends on the exact guid and the same empty second argument.
        when(metricsRepo.aggregateProjectScopeKpi("guid-p1", "")).thenReturn(scopeKpi);
        when(metricsRepo.countProjectResInstallEventsInScope(anyString(), anyString(), anyString(),
                any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0L);
        when(metricsRepo.countProjectToolCallEvents(anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0L);
        when(metricsRepo.averageProjectToolCallDurationMs(anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0.0);
        when(metricsRepo.countUsedProjectToolsets(anyString(), anyString(), anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(0L);
        when(metricsRepo.countProjectScenarioDistribution(anyString(), anyString(), anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(List.of());
        when(metricsRepo.countProjectDailyInvocations(anyString(), any(LocalDateTime.class), any(LocalDateTime.class))).thenReturn(List.of());
        when(metricsRepo.countProjectToolsetRows(anyString(), anyString(), any())).thenReturn(0L);
        when(metricsRepo.findProjectToolsetUsageRows(anyString(), anyString(), anyString(), any(LocalDateTime.class), any(LocalDateTime.class), any(), anyInt(), anyInt())).thenReturn(List.of());

        MetricsService service = createService(
                projectService, collectionService, mock(WorkspaceService.class), mock(UserService.class),
                permissionService, mock(LibraryContextRepository.class),
                mock(AssetRegistryMetricsCalculator.class), metricsRepo
        );

        // The payload is ignored; only the interactions with the permission service are checked.
        service.getProjectMetrics("p1", 0, 10, 7, null);
        // Fails if any getUsersForProject call with a non-null id happens anywhere on the
        // project-metrics path.
        verify(permissionService, never()).getUsersForProject(anyString());
    }
}
