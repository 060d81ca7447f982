/*
 * Unit tests for MetricsService that check which asset-registry and project-metrics queries each
 * scope uses, and how their counts reach the payload summary. Each test builds its own eight
 * Mockito mocks, passes them to the constructor and stubs only what its path reads, so no state is
 * shared between tests. The server test checks that summary counts come only from the server-wide
 * calculator. The organization tests check that collection counts are added to server-level-only
 * counts and how the collection guid is passed on. The project test checks counts from the scoped
 * KPI projection, downloads from install events and the success rate.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.AssetRegistryKpiCountDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsPayloadDto;
import ai.jaltetro.admin.core.dto.metrics.ProjectMetricsRowDto;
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

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * The class has no fields or setup method, so each test repeats the mock wiring and depends on
 * nothing outside its own body.
 */
class MetricsServiceTest {

    /**
     * Server scope is expected to take its six asset totals unchanged from calculateForServer and
     * never touch the project-scoped repository queries.
     */
    @Test
    void getServerMetrics_shouldUseServerCalculatorOnlyWithoutScopedQueries() {
        // Plain mocks with default answers: any call left unstubbed returns null, zero or an empty
        // collection.
        ProjectService projectService = Mockito.mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = Mockito.mock(ProjectCollectionService.class);
        WorkspaceService workspaceService = Mockito.mock(WorkspaceService.class);
        UserService userService = Mockito.mock(UserService.class);
        UserPermissionMappingService userPermissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        LibraryContextRepository libraryContextRepository = Mockito.mock(LibraryContextRepository.class);
        AssetRegistryMetricsCalculator assetRegistryMetricsCalculator = Mockito.mock(AssetRegistryMetricsCalculator.class);
        ProjectMetricsQueryRepository projectMetricsQueryRepository = Mockito.mock(ProjectMetricsQueryRepository.class);

        // Arguments are passed by position and must follow the order of the MetricsService
        // constructor parameters.
        MetricsService service = new MetricsService(
                projectService,
                projectCollectionService,
                workspaceService,
                userService,
                userPermissionMappingService,
                libraryContextRepository,
                assetRegistryMetricsCalculator,
                projectMetricsQueryRepository
        );

        // Empty lists keep the project, user and collection parts of the server payload empty, so
        // only the calculator's counts can show up in the summary.
        Mockito.when(projectService.findAll()).thenReturn(List.of());
        Mockito.when(userService.findAll()).thenReturn(List.of());
        Mockito.when(projectCollectionService.findAll()).thenReturn(List.of());

        // Each total gets a different value (2, 3, 5, 7, 11, 13), so a field copied into the wrong
        // summary slot makes one of the assertions below fail.
        AssetRegistryKpiCountDto serverKpi = new AssetRegistryKpiCountDto();
        serverKpi.setTotalToolsets(2L);
        serverKpi.setTotalToolsetVersions(3L);
        serverKpi.setTotalSpecs(5L);
        serverKpi.setTotalSkills(7L);
        serverKpi.setTotalMcps(11L);
        serverKpi.setTotalSlashCommands(13L);
        Mockito.when(assetRegistryMetricsCalculator.calculateForServer()).thenReturn(serverKpi);

        // The three int arguments are passed straight to the service; the assertions do not depend
        // on their values.
        MetricsPayloadDto<?> payload = service.getServerMetrics(0, 10, 7);

        // Each summary total must equal the matching calculator field exactly, with nothing added
        // from another source.
        Assertions.assertEquals(2L, payload.getSummary().getTotalToolsets());
        Assertions.assertEquals(3L, payload.getSummary().getTotalToolsetVersions());
        Assertions.assertEquals(5L, payload.getSummary().getTotalSpecs());
        Assertions.assertEquals(7L, payload.getSummary().getTotalSkills());
        Assertions.assertEquals(11L, payload.getSummary().getTotalMcps());
        Assertions.assertEquals(13L, payload.getSummary().getTotalSlashCommands());

        // Confirms the server-wide calculator is called once, the default for verify.
        Mockito.verify(assetRegistryMetricsCalculator).calculateForServer();
        // With never() these checks fail if the server path calls the project-scoped aggregate or
        // count queries with string arguments.
        Mockito.verify(projectMetricsQueryRepository, Mockito.never())
                .aggregateProjectScopeKpi(Mockito.anyString(), Mockito.anyString());
        // Same check for the project install-event count, matched with any string ids and any time
        // bounds.
        Mockito.verify(projectMetricsQueryRepository, Mockito.never())
                .countProjectResInstallEventsInScope(
                        Mockito.anyString(),
                        Mockito.anyString(),
                        Mockito.anyString(),
                        Mockito.any(LocalDateTime.class),
                        Mockito.any(LocalDateTime.class)
                );
        // Same check for the used-toolset count used by the project success rate.
        Mockito.verify(projectMetricsQueryRepository, Mockito.never())
                .countUsedProjectToolsets(
                        Mockito.anyString(),
                        Mockito.anyString(),
                        Mockito.anyString(),
                        Mockito.any(LocalDateTime.class),
                        Mockito.any(LocalDateTime.class)
                );
    }

    /**
     * Organization scope is expected to look up the collection by id, pass its guid to
     * calculateForOrganization and add the server-level-only counts to it.
     */
    @Test
    void getOrganizationMetrics_shouldUseCollectionGuidWhenPresent() {
        ProjectService projectService = Mockito.mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = Mockito.mock(ProjectCollectionService.class);
        WorkspaceService workspaceService = Mockito.mock(WorkspaceService.class);
        UserService userService = Mockito.mock(UserService.class);
        UserPermissionMappingService userPermissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        LibraryContextRepository libraryContextRepository = Mockito.mock(LibraryContextRepository.class);
        AssetRegistryMetricsCalculator assetRegistryMetricsCalculator = Mockito.mock(AssetRegistryMetricsCalculator.class);
        ProjectMetricsQueryRepository projectMetricsQueryRepository = Mockito.mock(ProjectMetricsQueryRepository.class);

        MetricsService service = new MetricsService(
                projectService,
                projectCollectionService,
                workspaceService,
                userService,
                userPermissionMappingService,
                libraryContextRepository,
                assetRegistryMetricsCalculator,
                projectMetricsQueryRepository
        );

        // The collection's id is what the service gets, and its guid and name are what the
        // assertions expect to see passed on.
        ProjectCollection collection = new ProjectCollection();
        collection.setId("c-1");
        collection.setGuid("collection-guid-1");
        collection.setName("Collection-1");

        // The collection has no projects and no users, so the only summary figures come from the
        // two calculator stubs.
        Mockito.when(projectService.findByCollectionId("c-1")).thenReturn(List.of());
        // The service resolves id c-1 to this entity to get its guid and name.
        Mockito.when(projectCollectionService.findById("c-1")).thenReturn(Optional.of(collection));
        Mockito.when(userPermissionMappingService.getUsersForCollection("c-1")).thenReturn(List.of());

        // Counts for this collection alone; they are added to the server-level-only counts stubbed
        // below.
        AssetRegistryKpiCountDto orgKpi = new AssetRegistryKpiCountDto();
        orgKpi.setTotalToolsets(2L);
        orgKpi.setTotalToolsetVersions(2L);
        orgKpi.setTotalSpecs(1L);
        orgKpi.setTotalSkills(1L);
        orgKpi.setTotalMcps(7L);
        orgKpi.setTotalSlashCommands(11L);
        // eq() limits the stub to the exact guid; with any other argument the mock returns null
        // instead of these counts.
        Mockito.when(assetRegistryMetricsCalculator.calculateForOrganization(ArgumentMatchers.eq("collection-guid-1")))
                .thenReturn(orgKpi);

        // Server-level-only counts, a separate calculator method from calculateForServer in the
        // first test.
        AssetRegistryKpiCountDto serverKpi = new AssetRegistryKpiCountDto();
        serverKpi.setTotalToolsets(3L);
        serverKpi.setTotalToolsetVersions(3L);
        serverKpi.setTotalSpecs(4L);
        serverKpi.setTotalSkills(5L);
        serverKpi.setTotalMcps(13L);
        serverKpi.setTotalSlashCommands(17L);
        // Only calculateForServerLevelOnly is stubbed here, so the sums below hold only if the
        // organization path calls this method and not calculateForServer.
        Mockito.when(assetRegistryMetricsCalculator.calculateForServerLevelOnly()).thenReturn(serverKpi);

        // The last argument is null, and none of the expected values below depend on it.
        MetricsPayloadDto<?> payload = service.getOrganizationMetrics("c-1", 0, 10, null);

        // The scope name is expected to come from the collection's name.
        Assertions.assertEquals("Collection-1", payload.getSummary().getScopeName());
        // Each total is the organization value plus the server-level value: toolsets 2+3=5,
        // versions 2+3=5, specs 1+4=5, skills 1+5=6, MCPs 7+13=20, slash commands 11+17=28.
        Assertions.assertEquals(5L, payload.getSummary().getTotalToolsets());
        Assertions.assertEquals(5L, payload.getSummary().getTotalToolsetVersions());
        Assertions.assertEquals(5L, payload.getSummary().getTotalSpecs());
        Assertions.assertEquals(6L, payload.getSummary().getTotalSkills());
        Assertions.assertEquals(20L, payload.getSummary().getTotalMcps());
        Assertions.assertEquals(28L, payload.getSummary().getTotalSlashCommands());

        // Pins the guid, not the id c-1, as the argument to the organization calculator.
        Mockito.verify(assetRegistryMetricsCalculator).calculateForOrganization("collection-guid-1");
        Mockito.verify(assetRegistryMetricsCalculator).calculateForServerLevelOnly();
    }

    /**
     * A blank guid on the collection is expected to reach calculateForOrganization as an empty
     * string.
     */
    @Test
    void getOrganizationMetrics_shouldFallbackToEmptyGuidWhenMissing() {
        ProjectService projectService = Mockito.mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = Mockito.mock(ProjectCollectionService.class);
        WorkspaceService workspaceService = Mockito.mock(WorkspaceService.class);
        UserService userService = Mockito.mock(UserService.class);
        UserPermissionMappingService userPermissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        LibraryContextRepository libraryContextRepository = Mockito.mock(LibraryContextRepository.class);
        AssetRegistryMetricsCalculator assetRegistryMetricsCalculator = Mockito.mock(AssetRegistryMetricsCalculator.class);
        ProjectMetricsQueryRepository projectMetricsQueryRepository = Mockito.mock(ProjectMetricsQueryRepository.class);

        MetricsService service = new MetricsService(
                projectService,
                projectCollectionService,
                workspaceService,
                userService,
                userPermissionMappingService,
                libraryContextRepository,
                assetRegistryMetricsCalculator,
                projectMetricsQueryRepository
        );

        ProjectCollection collection = new ProjectCollection();
        collection.setId("c-1");
        // The guid is a single space, not null, so the test covers a blank value that needs
        // trimming to become empty.
        collection.setGuid(" ");

        // Stubs mirror the previous test so the service gets past project, collection and user
        // lookups.
        Mockito.when(projectService.findByCollectionId("c-1")).thenReturn(List.of());
        Mockito.when(projectCollectionService.findById("c-1")).thenReturn(Optional.of(collection));
        Mockito.when(userPermissionMappingService.getUsersForCollection("c-1")).thenReturn(List.of());
        // Only the empty-string argument is stubbed; both calculators return DTOs with default
        // field values because this test asserts only the call argument.
        Mockito.when(assetRegistryMetricsCalculator.calculateForOrganization(ArgumentMatchers.eq("")))
                .thenReturn(new AssetRegistryKpiCountDto());
        Mockito.when(assetRegistryMetricsCalculator.calculateForServerLevelOnly())
                .thenReturn(new AssetRegistryKpiCountDto());

        // The returned payload is ignored; the verify below is the only check.
        service.getOrganizationMetrics("c-1", 0, 10, null);

        // Fails if the space is passed through as is or the call uses some other value.
        Mockito.verify(assetRegistryMetricsCalculator).calculateForOrganization("");
    }

    /**
     * Project scope is expected to take its asset totals from the scoped KPI projection, downloads
     * from install events, and a success rate from used versus total toolsets.
     */
    @Test
    void getProjectMetrics_shouldUseScopedKpiCountsForProjectSummary() {
        ProjectService projectService = Mockito.mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = Mockito.mock(ProjectCollectionService.class);
        WorkspaceService workspaceService = Mockito.mock(WorkspaceService.class);
        UserService userService = Mockito.mock(UserService.class);
        UserPermissionMappingService userPermissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        LibraryContextRepository libraryContextRepository = Mockito.mock(LibraryContextRepository.class);
        AssetRegistryMetricsCalculator assetRegistryMetricsCalculator = Mockito.mock(AssetRegistryMetricsCalculator.class);
        ProjectMetricsQueryRepository projectMetricsQueryRepository = Mockito.mock(ProjectMetricsQueryRepository.class);

        MetricsService service = new MetricsService(
                projectService,
                projectCollectionService,
                workspaceService,
                userService,
                userPermissionMappingService,
                libraryContextRepository,
                assetRegistryMetricsCalculator,
                projectMetricsQueryRepository
        );

        // The numeric string id, its guid and its collection id each appear in the repository
        // stubs below, so changing one means changing the matching stubs.
        Project project = new Project();
        project.setId("1");
        project.setGuid("p-guid-1");
        project.setCollectionId("c-1");
        project.setName("Project-1");
        // The created date is set as a string; no assertion reads it.
        project.setDateCreated("2026-01-01");

        // The project lookup by id supplies the guid and collection id used by the later queries.
        Mockito.when(projectService.findById("1")).thenReturn(Optional.of(project));
        // No collection is found, and the scoped queries below are stubbed and verified with an
        // empty string in the collection guid argument.
        Mockito.when(projectCollectionService.findById("c-1")).thenReturn(Optional.empty());
        // Workspaces, users and library contexts are all empty, so they add nothing to the
        // summary.
        Mockito.when(workspaceService.findByProjectId("1")).thenReturn(List.of());
        Mockito.when(userPermissionMappingService.getUsersForProject("1")).thenReturn(List.of());
        // The library lookup is stubbed with the long value 1L and status Active for project id
        // "1".
        Mockito.when(libraryContextRepository.findByProjectIdAndStatus(1L, "Active")).thenReturn(List.of());

        // The projection is an interface nested in the repository, so it is mocked rather than
        // built; each getter returns a fixed total.
        ProjectMetricsQueryRepository.ProjectScopeKpiProjection scopeKpi = Mockito.mock(ProjectMetricsQueryRepository.ProjectScopeKpiProjection.class);
        Mockito.when(scopeKpi.getTotalToolsets()).thenReturn(9L);
        Mockito.when(scopeKpi.getTotalToolsetVersions()).thenReturn(9L);
        Mockito.when(scopeKpi.getTotalSpecs()).thenReturn(4L);
        Mockito.when(scopeKpi.getTotalSkills()).thenReturn(3L);
        Mockito.when(scopeKpi.getTotalMcps()).thenReturn(2L);
        Mockito.when(scopeKpi.getTotalSlashCommands()).thenReturn(8L);
        // The stub expects the project guid and an empty collection guid, matching the collection
        // lookup that returns empty.
        Mockito.when(projectMetricsQueryRepository.aggregateProjectScopeKpi("p-guid-1", ""))
                .thenReturn(scopeKpi);

        // Six install events inside the time window should become the summary's total downloads.
        Mockito.when(projectMetricsQueryRepository.countProjectResInstallEventsInScope(
                ArgumentMatchers.eq("1"),
                ArgumentMatchers.eq("p-guid-1"),
                ArgumentMatchers.eq(""),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        )).thenReturn(6L);
        // Tool-call count, average duration, scenario distribution and daily invocations return
        // zero or empty, so no assertion depends on them.
        Mockito.when(projectMetricsQueryRepository.countProjectToolCallEvents(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        )).thenReturn(0L);
        Mockito.when(projectMetricsQueryRepository.averageProjectToolCallDurationMs(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        )).thenReturn(0.0);
        Mockito.when(projectMetricsQueryRepository.countProjectScenarioDistribution(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.anyString(),
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        )).thenReturn(List.of());
        Mockito.when(projectMetricsQueryRepository.countProjectDailyInvocations(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        )).thenReturn(List.of());
        // The third argument is exactly null here; the usage-rows stub below uses any() in that
        // slot, which also matches null.
        Mockito.when(projectMetricsQueryRepository.countProjectToolsetRows("p-guid-1", "", null)).thenReturn(0L);
        // No usage rows are returned, so the payload's row page is empty and only the summary is
        // checked.
        Mockito.when(projectMetricsQueryRepository.findProjectToolsetUsageRows(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.anyString(),
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(),
                ArgumentMatchers.anyInt(),
                ArgumentMatchers.anyInt()
        )).thenReturn(List.of());
        // Three toolsets used in the window, against nine total toolsets from the projection.
        Mockito.when(projectMetricsQueryRepository.countUsedProjectToolsets(
                ArgumentMatchers.eq("1"),
                ArgumentMatchers.eq("p-guid-1"),
                ArgumentMatchers.eq(""),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        )).thenReturn(3L);

        // Typed payload: the project path returns rows of ProjectMetricsRowDto.
        MetricsPayloadDto<ProjectMetricsRowDto> payload = service.getProjectMetrics("1", 0, 10, 7, null);

        // The asset totals must match the projection getters one for one: 9, 9, 4, 3, 2, 8.
        Assertions.assertEquals(9L, payload.getSummary().getTotalToolsets());
        Assertions.assertEquals(9L, payload.getSummary().getTotalToolsetVersions());
        Assertions.assertEquals(4L, payload.getSummary().getTotalSpecs());
        Assertions.assertEquals(3L, payload.getSummary().getTotalSkills());
        Assertions.assertEquals(2L, payload.getSummary().getTotalMcps());
        Assertions.assertEquals(8L, payload.getSummary().getTotalSlashCommands());
        // Total downloads equals the stubbed install-event count of 6.
        Assertions.assertEquals(6L, payload.getSummary().getTotalDownloads());
        // The expected 33.3 fits 3 used toolsets out of 9 total: 3 / 9 = 0.3333, shown as a
        // percentage with one decimal.
        Assertions.assertEquals(33.3, payload.getSummary().getSuccessRate());

        // Each scoped query must have been called exactly once with the project guid and the empty
        // collection guid.
        Mockito.verify(projectMetricsQueryRepository).aggregateProjectScopeKpi("p-guid-1", "");
        Mockito.verify(projectMetricsQueryRepository).countProjectResInstallEventsInScope(
                ArgumentMatchers.eq("1"),
                ArgumentMatchers.eq("p-guid-1"),
                ArgumentMatchers.eq(""),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        );
        // Checks that the success-rate input query got the project id, the guid and the empty
        // collection guid.
        Mockito.verify(projectMetricsQueryRepository).countUsedProjectToolsets(
                ArgumentMatchers.eq("1"),
                ArgumentMatchers.eq("p-guid-1"),
                ArgumentMatchers.eq(""),
                ArgumentMatchers.any(LocalDateTime.class),
                ArgumentMatchers.any(LocalDateTime.class)
        );
    }
}
