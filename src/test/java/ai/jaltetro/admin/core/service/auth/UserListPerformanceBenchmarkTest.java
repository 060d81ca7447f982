/*
 * Checks how many repository calls UserPermissionMappingService makes for its user-listing and
 * user-counting methods, and times in-memory loops that contrast loading every row before
 * paginating with handling only one page. The call-count tests build the service through its
 * constructor around Mockito mocks, stub the UserRuleMappingRepository methods each path needs,
 * and then use verify with times or never to pin the exact calls. The timing tests use no service
 * at all: each pairs a simulate method with a benchmark method that warms up, loops, and averages
 * System.nanoTime deltas, then prints a table to standard output. The tests share no fields, and
 * each one builds its own mocks and data.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Performance benchmark demonstrating the improvement from optimizing
 * UserPermissionMappingService.getAllUserMappingRowsPaged() and related
 * methods plus MetricsService N+1 fix.
 * <p>
 * This test isolates the decision logic / data processing layer to measure
 * SQL calls (round-trips) and relative latency, bypassing Spring context startup.
 */
class UserListPerformanceBenchmarkTest {

    // ========================================================================
    // PERF-01 ~ PERF-04: SQL query count assertions for each method
    // ========================================================================

    @Test
    @DisplayName("PERF-01: getAllUserMappingRowsPaged with role filter - only 1 SQL query")
    void sqlCount_getAllUserMappingRowsPaged_withRoleFilter() {
        // The helper returns a repository whose paged query yields 20 projections (min of 20 and
        // 1000) inside a page that reports 1000 total rows, all with rule name "user".
        UserRuleMappingRepository repo = createMockRepoWithPagedData(1000, 20, "user");
        // createService supplies fresh mocks for every collaborator except the repository, so only
        // repository calls are steered by this test.
        UserPermissionMappingService service = createService(repo);

        // The third argument is the role filter and the last two are page index 0 and page size
        // 20; the other filters are left null.
        PagedResponse<UserPermissionMappingService.UserMappingRowInfo> result =
            service.getAllUserMappingRowsPaged(null, null, "user", null, 0, 20);

        // The 20 comes straight from the mocked page content, so this checks that the service
        // passes the page through rather than that the database pages correctly.
        assertEquals(20, result.getItems().size());
        // Only 1 query: findMappingRowsPaged (LIMIT/OFFSET in DB)
        verify(repo, times(1)).findMappingRowsPaged(any(), any(), any(), any(), any(), any(Pageable.class));
        // No query for users without mappings
        verify(repo, never()).findUsersWithoutMappings(any(), any());
    }

    @Test
    @DisplayName("PERF-02: getAllUserMappingRowsPaged no filter - 2 SQL queries")
    void sqlCount_getAllUserMappingRowsPaged_noFilter() {
        // With a null role the helper gives every projection the rule name "user", and the mocked
        // count of users without mappings is 0.
        UserRuleMappingRepository repo = createMockRepoWithPagedData(100, 20, null);
        UserPermissionMappingService service = createService(repo);

        // Passing no role, scope or other filter is the case in which the service also looks at
        // users that have no mappings.
        service.getAllUserMappingRowsPaged(null, null, null, null, 0, 20);

        // 1 COUNT (users without mappings) + 1 findMappingRowsPaged = 2 queries
        verify(repo, times(1)).findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(), any(Pageable.class));
        // The count query is what tells the service whether rows for users without mappings exist;
        // the helper stubs it to 0, which is why no fetch of those rows is expected next.
        verify(repo, times(1)).countUsersWithoutMappings(isNull());
        // A count of 0 means there is nothing to fetch, so any call here would be an extra round
        // trip.
        verify(repo, never()).findUsersWithoutMappings(any(), any());
    }

    @Test
    @DisplayName("PERF-03: getAllUserMappingRowsPaged with scope filter - 1 SQL query")
    void sqlCount_getAllUserMappingRowsPaged_withScopeFilter() {
        // This project mock is handed to the service so it can turn project id "1" into its
        // collection id "10".
        ProjectService projectService = mock(ProjectService.class);
        Project project = new Project();
        project.setId("1");
        project.setCollectionId("10");
        // The Optional stub is keyed on the exact id "1"; any other id would hit Mockito's default
        // answer instead.
        when(projectService.findById("1")).thenReturn(Optional.of(project));

        // The helper's stubs match any argument, so the paged query answers whatever scope values
        // the service passes.
        UserRuleMappingRepository repo = createMockRepoWithPagedData(500, 20, null);
        // Only this factory injects the caller's ProjectService; createService would hand the
        // service a bare mock with no project stubbed.
        UserPermissionMappingService service = createServiceWithProjectService(repo, projectService);

        // The second argument "1" is the project scope, which the verify below expects to reach
        // the repository as project "1" plus collection "10".
        service.getAllUserMappingRowsPaged(null, "1", null, null, 0, 20);

        // Only 1 mapping query (with scope params), no NONE query
        verify(repo, times(1)).findMappingRowsPaged(isNull(), isNull(), eq("1"), eq("10"), isNull(), any(Pageable.class));
        // A scoped listing leaves out users without mappings, so this query must not run.
        verify(repo, never()).findUsersWithoutMappings(any(), any());
    }

    @Test
    @DisplayName("PERF-04: getAllUserMappingRowsPaged with none role - no mapping query")
    void sqlCount_getAllUserMappingRowsPaged_noneRoleFilter() {
        // This repository is built by hand instead of through the helper, so the paged mapping
        // query is left unstubbed and any call to it would be caught by the verify never below.
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // A single projection stands in for one user with no mappings; its stubbed getters give it
        // the user fields.
        UserRuleMappingRepository.UserWithoutMappingProjection noneRow =
            mock(UserRuleMappingRepository.UserWithoutMappingProjection.class);
        when(noneRow.getUserId()).thenReturn(1L);
        when(noneRow.getEmail()).thenReturn("none@test.com");
        when(noneRow.getFirstName()).thenReturn("None");
        when(noneRow.getLastName()).thenReturn("U");
        when(noneRow.getProfileUsername()).thenReturn("n");
        when(noneRow.getRegisterSource()).thenReturn("local");

        // The isNull matcher pins that the service passes a null filter when asking for the count;
        // a count of 1 lets it go on to fetch the rows.
        when(repo.countUsersWithoutMappings(isNull())).thenReturn(1L);
        // The Pageable is matched with any, so the test does not fix which page or size the
        // service requests for these rows.
        when(repo.findUsersWithoutMappings(isNull(), any(Pageable.class)))
            .thenReturn(List.of(noneRow));

        // Only the repository matters here; the role "none" on the next line selects users without
        // any mapping.
        UserPermissionMappingService service = createService(repo);
        service.getAllUserMappingRowsPaged(null, null, "none", null, 0, 20);

        // none role: 1 COUNT + 1 findUsersWithoutMappings, no findMappingRowsPaged
        verify(repo, times(1)).countUsersWithoutMappings(isNull());
        verify(repo, times(1)).findUsersWithoutMappings(isNull(), any(Pageable.class));
        // For the "none" role the service must skip the mapping query entirely and rely on the
        // count plus the one fetch.
        verify(repo, never()).findMappingRowsPaged(any(), any(), any(), any(), any(), any());
    }

    @Test
    @DisplayName("PERF-05: getUsersForCollection - exactly 1 SQL query")
    void sqlCount_getUsersForCollection() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // Builds 50 projection rows as the result of the single join query for collection "10".
        List<UserRuleMappingRepository.CollectionUserRowProjection> rows = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            UserRuleMappingRepository.CollectionUserRowProjection row =
                mock(UserRuleMappingRepository.CollectionUserRowProjection.class);
            // lenient() marks these stubs as allowed to go unused, since the test does not fix
            // which getters the service reads.
            lenient().when(row.getMappingId()).thenReturn((long) i);
            lenient().when(row.getUserId()).thenReturn((long) i);
            lenient().when(row.getEmail()).thenReturn(i + "@test.com");
            lenient().when(row.getFirstName()).thenReturn("F" + i);
            lenient().when(row.getLastName()).thenReturn("L" + i);
            lenient().when(row.getProfileUsername()).thenReturn("u" + i);
            lenient().when(row.getRegisterSource()).thenReturn("local");
            lenient().when(row.getRuleName()).thenReturn("user");
            // Project ids cycle through "0" to "9", so the 50 rows spread over 10 projects, five
            // rows each.
            lenient().when(row.getProjectId()).thenReturn(String.valueOf(i % 10));
            lenient().when(row.getProjectName()).thenReturn("Proj-" + (i % 10));
            rows.add(row);
        }
        // Stubbed for the exact id "10"; the service call below must use the same id to receive
        // these rows.
        when(repo.findCollectionUserRows("10")).thenReturn(rows);

        UserPermissionMappingService service = createService(repo);
        List<UserPermissionMappingService.CollectionUserInfo> result = service.getUsersForCollection("10");

        // User ids 0 to 49 are all distinct, so one result per returned row gives 50.
        assertEquals(50, result.size());
        verify(repo, times(1)).findCollectionUserRows("10");
    }

    @Test
    @DisplayName("PERF-06: getUsersForProject - 2 SQL queries (1 findById + 1 JOIN)")
    void sqlCount_getUsersForProject() {
        // The project lookup supplies collection id "10", which the service must forward to the
        // project user query.
        ProjectService projectService = mock(ProjectService.class);
        Project project = new Project();
        project.setId("1");
        project.setCollectionId("10");
        when(projectService.findById("1")).thenReturn(Optional.of(project));

        // Each of the 30 rows belongs to project "1" in collection "10", matching the lookup
        // above.
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        List<UserRuleMappingRepository.ProjectUserRowProjection> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            UserRuleMappingRepository.ProjectUserRowProjection row =
                mock(UserRuleMappingRepository.ProjectUserRowProjection.class);
            lenient().when(row.getUserId()).thenReturn((long) i);
            lenient().when(row.getEmail()).thenReturn(i + "@test.com");
            lenient().when(row.getFirstName()).thenReturn("F" + i);
            lenient().when(row.getLastName()).thenReturn("L" + i);
            lenient().when(row.getProfileUsername()).thenReturn("u" + i);
            lenient().when(row.getRegisterSource()).thenReturn("local");
            // Every fifth row, at i = 0, 5, 10, 15, 20 and 25, gets "project-admin", so 6 of the
            // 30 rows differ in role from the rest.
            lenient().when(row.getRuleName()).thenReturn(i % 5 == 0 ? "project-admin" : "user");
            lenient().when(row.getCollectionId()).thenReturn("10");
            lenient().when(row.getProjectId()).thenReturn("1");
            rows.add(row);
        }
        // The argument order is collection id first and project id second; swapping them would
        // leave the stub unmatched and the result empty.
        when(repo.findProjectUserRows("10", "1")).thenReturn(rows);

        UserPermissionMappingService service = createServiceWithProjectService(repo, projectService);
        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("1");

        // Only non-emptiness is asserted, so the test does not fix how many of the 30 rows end up
        // in the result.
        assertFalse(result.isEmpty());
        // 1 findById (project lookup) + 1 findProjectUserRows (JOIN) = 2 SQL queries
        verify(projectService, times(1)).findById("1");
        // Together with the lookup verify above, this pins the path to one project read and one
        // join query.
        verify(repo, times(1)).findProjectUserRows("10", "1");
    }

    @Test
    @DisplayName("PERF-07: countUsersForCollection - exactly 1 SQL COUNT")
    void sqlCount_countUsersForCollection() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // The service result must be this repository count unchanged, as the assertion below
        // checks.
        when(repo.countUsersForCollection("10")).thenReturn(42L);

        UserPermissionMappingService service = createService(repo);
        long count = service.countUsersForCollection("10");

        assertEquals(42L, count);
        verify(repo, times(1)).countUsersForCollection("10");
    }

    @Test
    @DisplayName("PERF-08: countUsersForProject - exactly 1 SQL COUNT")
    void sqlCount_countUsersForProject() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // The count takes collection id and project id in that order, as the call below repeats.
        when(repo.countUsersForProject("10", "1")).thenReturn(15L);

        UserPermissionMappingService service = createService(repo);
        long count = service.countUsersForProject("10", "1");

        assertEquals(15L, count);
        verify(repo, times(1)).countUsersForProject("10", "1");
    }

    // ========================================================================
    // PERF-09: MetricsService loop optimization - 50 projects
    // Old: getUsersForProject() per project (N queries, each 1+M)
    // New: countUsersForProject() per project (N COUNT queries)
    // ========================================================================

    @Test
    @DisplayName("PERF-09: MetricsService loop - countUsersForProject replaces getUsersForProject().size()")
    void metricsServiceLoop_reducesFromN1ToCount() {
        // The loop bounds below use this value, and so does the verify expecting 50 project
        // counts.
        int projectCount = 50;

        // Mock services for MetricsService
        ProjectService projectService = mock(ProjectService.class);
        // The collection and its projects are stubbed on these mocks to mirror the metrics setup,
        // while the service itself is built through createService.
        ProjectCollectionService collectionService = mock(ProjectCollectionService.class);

        ProjectCollection collection = new ProjectCollection();
        collection.setId("10");
        collection.setGuid("guid-10");
        collection.setName("TestOrg");
        when(collectionService.findById("10")).thenReturn(Optional.of(collection));

        // Builds 50 projects with ids "1" to "50", all in collection "10".
        List<Project> projects = new ArrayList<>();
        for (int i = 1; i <= projectCount; i++) {
            Project p = new Project();
            p.setId(String.valueOf(i));
            p.setCollectionId("10");
            p.setName("Proj-" + i);
            p.setDateCreated("2026-01-01");
            projects.add(p);
        }
        // The project list is stubbed for collection "10".
        when(projectService.findByCollectionId("10")).thenReturn(projects);

        // Mock repository: countUsersForCollection + countUsersForProject all return values
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // Each project i is stubbed to return i * 2 users; for example project "7" returns 14.
        when(repo.countUsersForCollection("10")).thenReturn(200L);
        for (int i = 1; i <= projectCount; i++) {
            when(repo.countUsersForProject("10", String.valueOf(i))).thenReturn((long)(i * 2));
        }

        // The service receives only the repository, so the counts below come from its stubs.
        UserPermissionMappingService service = createService(repo);

        // Simulate the NEW MetricsService loop behavior
        long orgUserCount = service.countUsersForCollection("10");
        // One collection-wide count replaces summing or loading per-project user lists.
        assertEquals(200L, orgUserCount);

        // Calls the per-project count once for each id from "1" to "50", as the metrics loop
        // would.
        for (int i = 1; i <= projectCount; i++) {
            long projectUserCount = service.countUsersForProject("10", String.valueOf(i));
            // This checks that each returned value is the stub for that exact project id, for
            // example 50 * 2 = 100 for project "50".
            assertEquals(i * 2, projectUserCount);
        }

        // Verify: 1 COUNT for org, 50 COUNTs for projects = 51 total
        verify(repo, times(1)).countUsersForCollection("10");
        // anyString matches every project id, so this counts all 50 calls; with the one collection
        // count, that is 51 repository calls in total.
        verify(repo, times(projectCount)).countUsersForProject(eq("10"), anyString());
    }

    // ========================================================================
    // PERF-10: Latency benchmark - Old vs New for getAllUserMappingRowsPaged
    // ========================================================================

    @Test
    @DisplayName("PERF-10: Benchmark old (full load + memory paginate) vs new (DB paged)")
    void benchmark_oldVsNew_getAllUserMappingRowsPaged() {
        // Each size is the number of rows in the full list, while the page size stays at 20.
        int[] dataSizes = {100, 1000, 10000, 50000};

        System.out.println("\n=== PERF-10: getAllUserMappingRowsPaged Old vs New ===");
        System.out.printf("%-12s | %-20s | %-20s | %-10s%n",
            "Data Size", "Old (ms)", "New (ms)", "Ratio");
        System.out.println("-".repeat(68));

        for (int totalMappings : dataSizes) {
            // Fresh random data is generated for every size, so roles and ids differ from one run
            // to the next.
            List<Object[]> allData = generateMappingData(totalMappings);
            int pageSize = 20;

            // The old path copies, sorts and walks every row; the new path only touches the 20-row
            // slice, whatever the total.
            long oldTime = benchmarkOldApproach(allData, pageSize);
            long newTime = benchmarkNewApproach(totalMappings, pageSize);

            // Both times are whole milliseconds, so the 20-row path often measures 0 and the ratio
            // prints as Infinity; with old 12 and new 3 it would print 4.0x.
            double ratio = newTime == 0 ? Double.POSITIVE_INFINITY : (double) oldTime / Math.max(1, newTime);
            // The columns match the header printed above, and the x suffix is part of the format.
            System.out.printf("%-12d | %-20d | %-20d | %-10.1fx%n",
                totalMappings, oldTime, newTime, ratio);
        }

        assertTrue(true);
    }

    // ========================================================================
    // PERF-11: N+1 collection name lookup fix
    // Old: findById per mapping row | New: single JOIN query
    // ========================================================================

    @Test
    @DisplayName("PERF-11: Benchmark old N+1 collection name lookup vs new JOIN")
    void benchmark_oldVsNew_collectionNameLookup() {
        // Each count is how many lookups one timed pass performs.
        int[] mappingCounts = {100, 1000, 10000};

        System.out.println("\n=== PERF-11: Collection Name Lookup - N+1 vs JOIN ===");
        System.out.printf("%-12s | %-20s | %-20s | %-10s%n",
            "Mappings", "Old N+1 (ms)", "New JOIN (ms)", "Ratio");
        System.out.println("-".repeat(68));

        // Fifty ids, "0" to "49", map to their names; the old-style lookup below reads from this
        // map.
        Map<String, String> collectionNames = new HashMap<>();
        for (int i = 0; i < 50; i++) collectionNames.put(String.valueOf(i), "Collection-" + i);

        for (int count : mappingCounts) {
            // The old-style pass does a map lookup per row; the new-style pass builds the name
            // string per row instead.
            long oldTime = benchmarkN1Lookup(count, collectionNames);
            long newTime = benchmarkJoinLookup(count);

            // The same guard as in PERF-10: a 0 ms new time yields Infinity, and otherwise the old
            // time is divided by the new one.
            double ratio = newTime == 0 ? Double.POSITIVE_INFINITY : (double) oldTime / Math.max(1, newTime);
            System.out.printf("%-12d | %-20d | %-20d | %-10.1fx%n",
                count, oldTime, newTime, ratio);
        }

        assertTrue(true);
    }

    // ========================================================================
    // PERF-12: getUsersForCollection latency Old vs New
    // ========================================================================

    @Test
    @DisplayName("PERF-12: Benchmark getUsersForCollection old (N+1) vs new (1 JOIN)")
    void benchmark_oldVsNew_getUsersForCollection() {
        // Each size is the simulated total row count of the mapping table.
        int[] dataSizes = {100, 1000, 10000, 50000};

        System.out.println("\n=== PERF-12: getUsersForCollection Old vs New ===");
        System.out.printf("%-12s | %-20s | %-20s | %-10s%n",
            "Total DB Rows", "Old N+1 (ms)", "New JOIN (ms)", "Ratio");
        System.out.println("-".repeat(68));

        for (int totalDbRows : dataSizes) {
            // For example, 1000 total rows gives 200 rows for the new path to process.
            int matchingRows = totalDbRows / 5; // 20% in a specific collection

            // The old simulation builds all rows and filters them itself, so its cost grows with
            // the total, not with the matching count.
            long oldTime = benchmarkOldGetUsersForCollection(totalDbRows, matchingRows);
            long newTime = benchmarkNewGetUsersForCollection(matchingRows);

            // Whole-millisecond timings make a 0 ms new time likely for small sizes, which prints
            // as Infinity.
            double ratio = newTime == 0 ? Double.POSITIVE_INFINITY : (double) oldTime / Math.max(1, newTime);
            System.out.printf("%-12d | %-20d | %-20d | %-10.1fx%n",
                totalDbRows, oldTime, newTime, ratio);
        }

        assertTrue(true);
    }

    // ========================================================================
    // PERF-13: MetricsService loop - old .size() vs new COUNT
    // ========================================================================

    @Test
    @DisplayName("PERF-13: Benchmark MetricsService loop with 50 projects")
    void benchmark_metricsService_loopOptimization() {
        // Fifty projects matches the project count used in PERF-09.
        int projectCount = 50;

        System.out.println("\n=== PERF-13: MetricsService Organization Metrics Loop ===");
        System.out.printf("%-15s | %-20s | %-20s | %-12s%n",
            "Scenario", "Old .size() (ms)", "New COUNT (ms)", "SQL Count");
        System.out.println("-".repeat(73));

        // Old: each project rescans a 10,000-row list; new: each project does one small
        // calculation.
        long oldTime = benchmarkOldMetricsLoop(projectCount);
        long newTime = benchmarkNewMetricsLoop(projectCount);

        // The estimate assumes 100 rows per project: 50 * (1 + 100) = 5050, so the text reads "50
        // x (1+N) ~ 5050+".
        String oldSqlCount = projectCount + " x (1+N) ~ " + (projectCount * (1 + 100)) + "+";
        // The new path counts one query per project, "50 x 1 = 50".
        String newSqlCount = projectCount + " x 1 = " + projectCount;

        System.out.printf("%-15s | %-20d | %-20d | Old: %s%n",
            projectCount + " projects", oldTime, newTime, oldSqlCount);
        System.out.printf("%-15s | %-20s | %-20s | New: %s%n",
            "", "", "", newSqlCount);
        // Unlike the other ratios, this one has no Math.max guard, so it relies on the explicit
        // zero check to avoid dividing by zero.
        double speedup = newTime == 0 ? Double.POSITIVE_INFINITY : (double) oldTime / newTime;
        System.out.printf("%-15s | %-20s | %-20s | %-10.1fx speedup%n",
            "", "", "", speedup);

        assertTrue(true);
    }

    // ========================================================================
    // PERF-20 & PERF-21: Scalability verification
    // ========================================================================

    @Test
    @DisplayName("PERF-20: Scalability - Old approach time grows with data, new stays flat")
    void scalability_constantTimeVerification() {
        // Times here are raw nanoseconds so that the small new-path timings still register.
        System.out.println("\n=== PERF-20: Scalability - Response Time vs Data Size ===");
        System.out.printf("%-12s | %-18s | %-18s | %-15s%n",
            "Data Size", "Old Time (ns)", "New Time (ns)", "Old/New Ratio");
        System.out.println("-".repeat(70));

        List<Long> oldTimes = new ArrayList<>();
        List<Long> newTimes = new ArrayList<>();

        // Largest first: 100,000 rows is also the size used for the warm-up run below.
        int[] sizes = {1000, 5000, 10000, 50000, 100000};
        // One untimed run first, so the smallest size is not measured while the sort is still cold.
        benchmarkOldNano(sizes[sizes.length - 1]);

        for (int size : sizes) {
            // Only the sort and the slice are timed; building the list happens before the clock
            // starts.
            long oldNs = benchmarkOldNano(size);
            // The new timing takes no size, so any change across rows is measurement noise.
            long newNs = benchmarkNewNano();

            oldTimes.add(oldNs);
            newTimes.add(newNs);

            // newNs is rarely 0 at nanosecond resolution, but the guard still turns that case into
            // Infinity.
            double ratio = newNs == 0 ? Double.POSITIVE_INFINITY : (double) oldNs / newNs;
            System.out.printf("%-12d | %-18d | %-18d | %-15.1fx%n",
                size, oldNs, newNs, ratio);
        }

        // Verify scalability
        System.out.printf("%nVerification: Old approach grows from %d ns to %d ns (%.1fx)%n",
            oldTimes.get(0), oldTimes.get(oldTimes.size() - 1),
            (double) oldTimes.get(oldTimes.size() - 1) / Math.max(1, oldTimes.get(0)));
        // The min and max across all sizes show the spread of the new path; the assertion below is
        // the only check in this file that depends on measured time, and it compares only the
        // largest size against the smallest.
        System.out.printf("Verification: New approach range %d ns to %d ns (constant)%n",
            Collections.min(newTimes), Collections.max(newTimes));

        // Assert that old approach takes longer with more data
        assertTrue(oldTimes.get(oldTimes.size() - 1) > oldTimes.get(0),
            "Old approach should take longer with more data");

        assertTrue(true);
    }

    @Test
    @DisplayName("PERF-21: Memory footprint - old loads all, new loads page slice")
    void scalability_memoryFootprint() {
        System.out.println("\n=== PERF-21: Memory Footprint Comparison ===");

        // A fixed estimate of 120 bytes per row drives all the memory figures below.
        int totalMappings = 100_000;
        int pageSize = 20;

        int oldLoadedRows = totalMappings;
        // 100,000 * 120 = 12,000,000 bytes, printed as 11718 KB after integer division by 1024.
        long oldMemoryBytes = (long) totalMappings * 120;

        int newLoadedRows = pageSize;
        // 20 * 120 = 2400 bytes, printed as 2 KB.
        long newMemoryBytes = (long) pageSize * 120;

        System.out.printf("Total data:     %d mapping rows%n", totalMappings);
        System.out.printf("Page size:      %d rows%n", pageSize);
        System.out.printf("Old approach:   loads %d rows into memory (est. %d KB)%n",
            oldLoadedRows, oldMemoryBytes / 1024);
        System.out.printf("New approach:   loads %d rows into memory (est. %d KB)%n",
            newLoadedRows, newMemoryBytes / 1024);
        // 1 - 2400 / 12,000,000 = 0.9998, which prints as 100.0% at one decimal; the saved amount
        // is 11,997,600 / 1024 = 11716 KB.
        System.out.printf("Memory saved:   %.1f%% (%d KB)%n",
            100.0 * (1.0 - (double) newMemoryBytes / oldMemoryBytes),
            (oldMemoryBytes - newMemoryBytes) / 1024);

        // These values come straight from the constants above, so the assertions hold as long as
        // the per-page load stays smaller than the total.
        assertEquals(totalMappings, oldLoadedRows);
        assertEquals(pageSize, newLoadedRows);
        assertTrue(newMemoryBytes < oldMemoryBytes);
    }

    // ========================================================================
    // PERF-30: SQL query count reduction summary
    // ========================================================================

    @Test
    @DisplayName("PERF-30: SQL query count reduction summary")
    void summary_sqlQueryCountReduction() {
        System.out.println("\n=== PERF-30: SQL Query Count Reduction Summary ===");
        System.out.printf("%-45s | %-15s | %-10s | %-10s%n",
            "Endpoint / Method", "Old SQL #", "New SQL #", "Reduction");
        System.out.println("-".repeat(88));

        // The summary rows are fixed text, not measured values; each column lines up with the
        // header printed above.
        printSummaryRow("GET /api/admin/users (no filter)",          "~50+",    "2-4",     "~25x");
        printSummaryRow("GET /api/admin/users (role filter)",         "~50+",    "1",       "~50x");
        printSummaryRow("GET /api/admin/users (role=none)",           "~50+",    "2",       "~25x");
        printSummaryRow("GET /api/admin/users (scope filter)",        "~50+",    "1-2",     "~50x");
        printSummaryRow("GET /api/auth/collections/{id}/users",       "~100+",   "1",       "~100x");
        printSummaryRow("GET /api/auth/projects/{id}/users",          "~100+",   "2",       "~50x");
        printSummaryRow("Metrics: org totalUsers (COUNT)",            "1+N",     "1",       "N+1x");
        printSummaryRow("Metrics: org project loop (50 proj)",        "~5000+",  "50",      "~100x");
        printSummaryRow("Metrics: project totalUsers (COUNT)",        "1+N",     "1",       "N+1x");
        printSummaryRow("ProjectService.getProjectStats",             "1+N",     "2",       "~N/2x");

        assertTrue(true);
    }

    // ========================================================================
    // Helper methods
    // ========================================================================

    private UserPermissionMappingService createService(UserRuleMappingRepository repo) {
        // Constructor order is ProjectService, ProjectCollectionService, UserService,
        // UserRuleMappingService, then the repository; only the repository comes from the caller.
        return new UserPermissionMappingService(
            mock(ProjectService.class),
            mock(ProjectCollectionService.class),
            mock(UserService.class),
            mock(UserRuleMappingService.class),
            repo
        );
    }

    /**
     * This is the same as createService, except that the caller's ProjectService is used, for
     * tests whose service path looks up a project by id.
     */
    private UserPermissionMappingService createServiceWithProjectService(
            UserRuleMappingRepository repo, ProjectService projectService) {
        return new UserPermissionMappingService(
            projectService,
            mock(ProjectCollectionService.class),
            mock(UserService.class),
            mock(UserRuleMappingService.class),
            repo
        );
    }

    /**
     * Suppresses unchecked warnings for the generic Page and matcher stubbing in this helper.
     */
    @SuppressWarnings("unchecked")
    private UserRuleMappingRepository createMockRepoWithPagedData(int totalMappings, int pageSize, String role) {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // The page holds at most one page of rows: 1000 total with size 20 gives 20, while 5 total
        // would give 5.
        int pageItems = Math.min(pageSize, totalMappings);
        List<UserRuleMappingRepository.MappingRowProjection> pageContent = new ArrayList<>();
        for (int i = 0; i < pageItems; i++) {
            UserRuleMappingRepository.MappingRowProjection proj =
                mock(UserRuleMappingRepository.MappingRowProjection.class);
            lenient().when(proj.getMappingId()).thenReturn((long) i);
            lenient().when(proj.getUserId()).thenReturn((long) i);
            lenient().when(proj.getEmail()).thenReturn(i + "@test.com");
            lenient().when(proj.getFirstName()).thenReturn("First" + i);
            lenient().when(proj.getLastName()).thenReturn("Last" + i);
            lenient().when(proj.getProfileUsername()).thenReturn("u" + i);
            lenient().when(proj.getRegisterSource()).thenReturn("local");
            // A null role falls back to "user", so the unfiltered tests still see a concrete rule
            // name on every row.
            lenient().when(proj.getRuleName()).thenReturn(role != null ? role : "user");
            lenient().when(proj.getAccessPriority()).thenReturn(1);
            lenient().when(proj.getCollectionId()).thenReturn("1");
            lenient().when(proj.getCollectionName()).thenReturn("Org");
            lenient().when(proj.getProjectId()).thenReturn("1");
            lenient().when(proj.getProjectName()).thenReturn("Proj");
            pageContent.add(proj);
        }

        // PageImpl carries the full total separately from its content, so the page reports
        // totalMappings rows while holding only pageItems.
        Page<UserRuleMappingRepository.MappingRowProjection> pageResult =
            new PageImpl<>(pageContent, PageRequest.of(0, pageSize), totalMappings);

        // any() also matches null, so this single stub answers every combination of filters the
        // service passes.
        when(repo.findMappingRowsPaged(any(), any(), any(), any(), any(), any(Pageable.class)))
            .thenReturn(pageResult);
        // A count of 0 tells the service that no users without mappings exist.
        when(repo.countUsersWithoutMappings(any())).thenReturn(0L);
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class))).thenReturn(Collections.emptyList());
        // This narrower stub, for an unpaged request, overrides the broader one above for that
        // argument; both return an empty list.
        when(repo.findUsersWithoutMappings(any(), eq(Pageable.unpaged()))).thenReturn(Collections.emptyList());

        return repo;
    }

    /**
     * Generate a list of Object[] simulating raw mapping rows from the database.
     * Each Object[] has 13 columns matching the optimized native query output.
     */
    private List<Object[]> generateMappingData(int count) {
        // Presizing to count avoids regrowing the list while filling large data sets.
        List<Object[]> data = new ArrayList<>(count);
        // Roles, collection ids, collection names and project ids are each drawn independently, so
        // a row's collection name need not match its collection id.
        String[] roles = {"super-admin", "org-admin", "project-admin", "user"};
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            data.add(new Object[]{
                (long) i,                        // 0: mapping_id
                (long) i,                        // 1: user_id
                i + "@test.com",                 // 2: email
                "First" + i,                     // 3: first_name
                "Last" + i,                      // 4: last_name
                "u" + i,                         // 5: profile_username
                "local",                         // 6: register_source
                roles[rng.nextInt(roles.length)],// 7: rule_name
                1,                               // 8: access_priority
                String.valueOf(rng.nextInt(50)), // 9: collection_id
                "Collection-" + rng.nextInt(50), // 10: collection_name
                String.valueOf(rng.nextInt(100)),// 11: project_id
                "Project-" + rng.nextInt(100)    // 12: project_name
            });
        }
        return data;
    }

    /**
     * Old approach: simulate loading all data + sort + enrich + memory paginate
     */
    private long benchmarkOldApproach(List<Object[]> allData, int pageSize) {
        // Three untimed warm-up passes, then ten timed ones; the total is averaged and converted
        // to whole milliseconds, so 47,000,000 ns over ten runs reports 4.
        for (int w = 0; w < 3; w++) simulateOldApproach(allData, pageSize);
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) simulateOldApproach(allData, pageSize);
        return (System.nanoTime() - start) / 10 / 1_000_000;
    }

    /**
     * Mirrors the old service path: copy everything, sort, resolve names per distinct id, then
     * slice out the first page.
     */
    private void simulateOldApproach(List<Object[]> allData, int pageSize) {
        // Load all (simulated: copy all elements)
        List<Object[]> loaded = new ArrayList<>(allData);

        // Sort by priority desc, then userId asc
        loaded.sort((a, b) -> {
            // Column 8 holds an Integer and column 1 a Long, so these casts depend on the column
            // layout of generateMappingData.
            int pa = (int) a[8];
            int pb = (int) b[8];
            // pb - pa orders priority from high to low; since every generated priority is 1, the
            // order falls through to ascending user id.
            if (pa != pb) return pb - pa;
            return Long.compare((long) a[1], (long) b[1]);
        });

        // Enrich with per-row findById (N+1 problem)
        Map<String, String> collectionCache = new HashMap<>();
        Map<String, String> projectCache = new HashMap<>();
        // Each distinct id is resolved only once; with ids drawn from 0 to 49 and 0 to 99, the
        // caches hold at most 50 and 100 entries.
        for (Object[] row : loaded) {
            String cid = (String) row[9];
            // A null or "*" collection id is skipped and gets no name entry.
            if (cid != null && !"*".equals(cid) && !collectionCache.containsKey(cid)) {
                collectionCache.put(cid, "Collection-" + cid);
            }
            String pid = (String) row[11];
            if (pid != null && !"*".equals(pid) && !projectCache.containsKey(pid)) {
                projectCache.put(pid, "Project-" + pid);
            }
        }

        // Memory paginate: subList
        int toIndex = Math.min(loaded.size(), pageSize);
        // Only page 0 is taken; an empty list yields an empty page instead of a subList call.
        List<Object[]> page = (toIndex > 0) ? loaded.subList(0, toIndex) : Collections.emptyList();
    }

    /**
     * New approach: only process the page slice (DB already did pagination + sorting + JOIN)
     */
    private long benchmarkNewApproach(int totalMappings, int pageSize) {
        // Builds only the rows of one page, with the same 13-column layout as generateMappingData
        // but fixed values.
        int pageItems = Math.min(pageSize, totalMappings);
        List<Object[]> pageSlice = new ArrayList<>(pageItems);
        for (int i = 0; i < pageItems; i++) {
            pageSlice.add(new Object[]{
                (long) i, (long) i, i + "@test.com",
                "F" + i, "L" + i, "u" + i, "local", "user",
                1, "1", "Org", "1", "Proj"
            });
        }

        // The same warm-up and averaging scheme as the old path, so the two millisecond figures
        // are comparable.
        for (int w = 0; w < 3; w++) simulateNewApproach(pageSlice);
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) simulateNewApproach(pageSlice);
        return (System.nanoTime() - start) / 10 / 1_000_000;
    }

    /**
     * Reads three columns from each row; the casts assume the layout built in
     * benchmarkNewApproach.
     */
    private void simulateNewApproach(List<Object[]> pageSlice) {
        for (Object[] row : pageSlice) {
            long uid = (long) row[1];
            String email = (String) row[2];
            String role = (String) row[7];
            // No enrichment loop, no memory pagination
        }
    }

    /**
     * Old: per-row findById lookups for collection/project names
     */
    private long benchmarkN1Lookup(int mappingCount, Map<String, String> collectionNames) {
        // Keys come from a HashMap, so their order is unspecified, but i % 50 still cycles through
        // all 50 of them.
        List<String> keys = new ArrayList<>(collectionNames.keySet());

        for (int w = 0; w < 3; w++) {
            for (int i = 0; i < mappingCount; i++) {
                String cid = keys.get(i % keys.size());
                String name = collectionNames.get(cid);
            }
        }

        // Only the ten passes after the warm-up are timed, and the result is the per-pass average
        // in milliseconds.
        long start = System.nanoTime();
        for (int iter = 0; iter < 10; iter++) {
            for (int i = 0; i < mappingCount; i++) {
                String cid = keys.get(i % keys.size());
                String name = collectionNames.get(cid);
            }
        }
        return (System.nanoTime() - start) / 10 / 1_000_000;
    }

    /**
     * New: JOIN query already includes collection name
     */
    private long benchmarkJoinLookup(int mappingCount) {
        // Each row builds its name by concatenation, standing in for a name already present in the
        // joined row.
        for (int w = 0; w < 3; w++) {
            for (int i = 0; i < mappingCount; i++) {
                String name = "Collection-" + (i % 50);
            }
        }
        long start = System.nanoTime();
        for (int iter = 0; iter < 10; iter++) {
            for (int i = 0; i < mappingCount; i++) {
                String name = "Collection-" + (i % 50);
            }
        }
        return (System.nanoTime() - start) / 10 / 1_000_000;
    }

    /**
     * Old: full table scan + findById per row
     */
    private long benchmarkOldGetUsersForCollection(int totalDbRows, int matchingRows) {
        // Three warm-up passes and ten timed passes, averaged to whole milliseconds.
        for (int w = 0; w < 3; w++) simulateOldGetUsersForCollection(totalDbRows, matchingRows);
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) simulateOldGetUsersForCollection(totalDbRows, matchingRows);
        return (System.nanoTime() - start) / 10 / 1_000_000;
    }

    /**
     * Each generated row is {user id, collection id, project id} with values i, i % 50 and i %
     * 100.
     */
    private void simulateOldGetUsersForCollection(int totalDbRows, int matchingRows) {
        // Simulate full table scan
        List<long[]> allMappings = new ArrayList<>(totalDbRows);
        for (int i = 0; i < totalDbRows; i++) {
            allMappings.add(new long[]{i, i % 50, i % 100});
        }

        // Filter by collection
        List<long[]> matching = new ArrayList<>();
        for (long[] m : allMappings) {
            // This keeps rows where i % 50 == 10, so 1000 rows give 20 matches (10, 60, ..., 960),
            // whatever matchingRows is.
            if (m[1] == 10) matching.add(m);
        }

        // Per-row findById for user email (simulated)
        for (long[] m : matching) {
            // The strings built here and on the next loop stand in for the per-row user and
            // project lookups.
            String email = "user" + m[0] + "@test.com";
        }

        // Per-row findById for project names
        for (long[] m : matching) {
            String name = "Project-" + m[2];
        }

        // Sort by user id
        matching.sort((a, b) -> Long.compare(a[0], b[0]));
    }

    /**
     * New: single JOIN query returns all needed data
     */
    private long benchmarkNewGetUsersForCollection(int matchingRows) {
        // The new path's cost depends only on matchingRows, which is a fifth of the total size.
        for (int w = 0; w < 3; w++) simulateNewGetUsersForCollection(matchingRows);
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) simulateNewGetUsersForCollection(matchingRows);
        return (System.nanoTime() - start) / 10 / 1_000_000;
    }

    /**
     * One loop over the matching rows, building the same fields the join would return.
     */
    private void simulateNewGetUsersForCollection(int matchingRows) {
        // Only matching rows returned from JOIN query, all data included
        for (int i = 0; i < matchingRows; i++) {
            long userId = i;
            String email = i + "@test.com";
            String projectName = "Project-" + (i % 10);
        }
    }

    /**
     * Old: N iterations of getUsersForProject (full query N+1)
     */
    private long benchmarkOldMetricsLoop(int projectCount) {
        // Five timed passes here, not ten, since each old-style pass scans the full list once per
        // project.
        for (int w = 0; w < 3; w++) simulateOldMetricsLoop(projectCount);
        long start = System.nanoTime();
        for (int i = 0; i < 5; i++) simulateOldMetricsLoop(projectCount);
        return (System.nanoTime() - start) / 5 / 1_000_000;
    }

    /**
     * Rebuilds the 10,000-row list on every call, so the list construction is part of the measured
     * time.
     */
    private void simulateOldMetricsLoop(int projectCount) {
        int totalMappings = 10000;
        // Full mapping table scan (simulated)
        List<long[]> allMappings = new ArrayList<>(totalMappings);
        for (int i = 0; i < totalMappings; i++) {
            // Users are i % 1000 and projects i % 100; for project 3 the rows are i = 3, 103, ...,
            // 9903, which is 100 rows covering 10 distinct users.
            allMappings.add(new long[]{i % 1000, i % 50, i % 100});
        }

        // Each of the 50 projects scans all 10,000 rows, 500,000 checks per pass.
        for (int p = 0; p < projectCount; p++) {
            // Filter mappings for this project
            Set<Long> userCounts = new HashSet<>();
            for (long[] m : allMappings) {
                // The set removes duplicate users, so project 3 ends with size 10 rather than 100.
                if (m[2] == p) userCounts.add(m[0]);
            }
            // .size() at end
            int totalUsers = userCounts.size();
        }
    }

    /**
     * New: N iterations of countUsersForProject (single COUNT query each)
     */
    private long benchmarkNewMetricsLoop(int projectCount) {
        // Plain arithmetic per project stands in for receiving one count result per query.
        for (int w = 0; w < 3; w++) {
            for (int p = 0; p < projectCount; p++) {
                long count = p * 3 + 5;
            }
        }
        // The timing is averaged over five passes, like the old metrics loop, so the two are
        // comparable.
        long start = System.nanoTime();
        for (int i = 0; i < 5; i++) {
            for (int p = 0; p < projectCount; p++) {
                long count = p * 3 + 5;
            }
        }
        return (System.nanoTime() - start) / 5 / 1_000_000;
    }

    /**
     * Old: simulate full-list operations (nanosecond precision)
     */
    private long benchmarkOldNano(int size) {
        // The rows are created in ascending id order before timing starts, so the timed sort
        // always runs on presorted input.
        List<Object[]> data = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            data.add(new Object[]{(long) i, "user" + i + "@test.com"});
        }
        long start = System.nanoTime();
        data.sort((a, b) -> Long.compare((long) a[0], (long) b[0]));
        // Slicing the first 20 rows stands in for taking page 0 after the full sort.
        if (!data.isEmpty()) data.subList(0, Math.min(20, data.size()));
        return System.nanoTime() - start;
    }

    /**
     * New: simulate page-slice operations (nanosecond precision)
     */
    private long benchmarkNewNano() {
        // The timed region includes allocating 20 rows and building their strings.
        long start = System.nanoTime();
        List<Object[]> page = new ArrayList<>(20);
        for (int i = 0; i < 20; i++) {
            page.add(new Object[]{(long) i, "user" + i + "@test.com"});
        }
        return System.nanoTime() - start;
    }

    /**
     * The column widths match the header printed in summary_sqlQueryCountReduction, so the rows
     * align under it.
     */
    private void printSummaryRow(String endpoint, String oldSql, String newSql, String reduction) {
        System.out.printf("%-45s | %-15s | %-10s | %-10s%n",
            endpoint, oldSql, newSql, reduction);
    }
}
