/*
 * Unit tests pin down how UserPermissionMappingService ranks roles, resolves a user's top access
 * level globally, per project and per collection, and builds its paged list of user-mapping rows.
 * Each test builds the service through createService from Mockito mocks, stubs only the calls its
 * path needs, and checks returned strings, row DTOs or recorded repository calls. The top-level
 * lookups read a user's rule mappings from UserRuleMappingService, and project lookups also go
 * through ProjectService. The paging tests check that page and size are normalised, blank filters
 * become null, and users without any mapping are counted in and appended after the real mapping
 * rows.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.entity.auth.UserPermissionMapping;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService.UserMappingRowInfo;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * No Spring context is started; every collaborator is a plain Mockito mock passed to the
 * constructor. Any call a test leaves unstubbed gets Mockito's default answer: an empty list or
 * Optional, zero for counts, and null for other objects such as a Page.
 */
class UserPermissionMappingServiceTest {

    /**
     * Collaborators are passed in constructor order: project service, collection service, user
     * service, rule-mapping service, then the repository. Tests put a stubbed mock only in the
     * slot their path uses and fresh mocks in the others.
     */
    private UserPermissionMappingService createService(ProjectService projectService,
            ProjectCollectionService projectCollectionService,
            UserService userService, UserRuleMappingService userRuleMappingService,
            UserRuleMappingRepository userRuleMappingRepository) {
        return new UserPermissionMappingService(projectService, projectCollectionService,
                userService, userRuleMappingService, userRuleMappingRepository);
    }

    /**
     * Used by tests that need no stubbed answers, such as priority lookups and null or blank ids;
     * any call the service makes still gets Mockito's defaults.
     */
    private UserPermissionMappingService createServiceWithMocks() {
        return createService(mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class),
                mock(UserRuleMappingRepository.class));
    }

    // ---- Access level priority ----

    @Test
    void getAccessLevelPriority_none_isZero() {
        // The six priority tests fix the ladder none 0, user 1, project-admin 2, org-admin 3,
        // super-admin 4. The top-level, merge and sort tests below expect results that follow this
        // order.
        UserPermissionMappingService service = createServiceWithMocks();

        // Of the tested names, only "none" maps to 0, so it ranks below every role, including an
        // unrecognised one.
        assertEquals(0, service.getAccessLevelPriority("none"));
    }

    @Test
    void getAccessLevelPriority_user_isOne() {
        UserPermissionMappingService service = createServiceWithMocks();

        // "user" and any unknown role share priority 1, so a comparison cannot tell them apart.
        assertEquals(1, service.getAccessLevelPriority("user"));
    }

    @Test
    void getAccessLevelPriority_projectAdmin_isTwo() {
        UserPermissionMappingService service = createServiceWithMocks();

        // project-admin sits one step above user. The merge test for getUsersForProject expects it
        // to win when one user has both roles on the same project.
        assertEquals(2, service.getAccessLevelPriority("project-admin"));
    }

    @Test
    void getAccessLevelPriority_orgAdmin_isThree() {
        UserPermissionMappingService service = createServiceWithMocks();

        // org-admin at 3 outranks any project-scoped role. The multiple-mappings test relies on
        // this to pick org-admin over user.
        assertEquals(3, service.getAccessLevelPriority("org-admin"));
    }

    @Test
    void getAccessLevelPriority_superAdmin_isFour() {
        UserPermissionMappingService service = createServiceWithMocks();

        // super-admin is the top of the ladder, and the sort test expects it to come first in a
        // project's user list.
        assertEquals(4, service.getAccessLevelPriority("super-admin"));
    }

    @Test
    void getAccessLevelPriority_unknown_isOne() {
        UserPermissionMappingService service = createServiceWithMocks();

        // An unrecognised role name ranks as 1, the same as "user", not 0. A mistyped rule name
        // therefore still outranks "none".
        assertEquals(1, service.getAccessLevelPriority("some-random-role"));
    }

    // ---- getTopAccessLevel edge cases ----

    @Test
    void getTopAccessLevel_nullInput_returnsNone() {
        UserPermissionMappingService service = createServiceWithMocks();

        // A null user id gives "none" without any stubbing.
        assertEquals("none", service.getTopAccessLevel(null));
    }

    @Test
    void getTopAccessLevel_blankInput_returnsNone() {
        UserPermissionMappingService service = createServiceWithMocks();

        // A whitespace-only id is treated like a missing one and also gives "none".
        assertEquals("none", service.getTopAccessLevel("  "));
    }

    @Test
    void getTopAccessLevel_noMappings_returnsNone() {
        UserService userService = mock(UserService.class);
        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        // The stub uses the long 1L, while the test passes the string "1". An empty mapping list
        // means no role applies, so the result is "none".
        when(mappingService.findByUserId(1L)).thenReturn(Collections.emptyList());
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                userService, mappingService, mock(UserRuleMappingRepository.class));

        assertEquals("none", service.getTopAccessLevel("1"));
    }

    @Test
    void getTopAccessLevel_invalidUserId_returnsNone() {
        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        // anyLong() makes the stub answer for whatever number the service might derive. "abc" is
        // not a number, and the expected result is "none" either way.
        when(mappingService.findByUserId(anyLong())).thenReturn(Collections.emptyList());
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        assertEquals("none", service.getTopAccessLevel("abc"));
    }

    @Test
    void getTopAccessLevel_superAdminMapping_returnsSuperAdmin() {
        // A global mapping uses "*" as both collection and project.
        UserRuleMappingEntity entity = new UserRuleMappingEntity();
        entity.setUserId(1L);
        entity.setRuleName("super-admin");
        entity.setCollectionId("*");
        entity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(entity));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // The "*"-scoped super-admin row is the user's only mapping, and its rule name comes back
        // unchanged as the top level.
        assertEquals("super-admin", service.getTopAccessLevel("1"));
    }

    @Test
    void getTopAccessLevel_multipleMappings_returnsHighest() {
        // User 2 holds two rows: "user" (priority 1) on project p1 and "org-admin" (priority 3) on
        // every project of c1.
        UserRuleMappingEntity userMapping = new UserRuleMappingEntity();
        userMapping.setUserId(2L);
        userMapping.setRuleName("user");
        userMapping.setCollectionId("c1");
        userMapping.setProjectId("p1");

        UserRuleMappingEntity orgAdminMapping = new UserRuleMappingEntity();
        orgAdminMapping.setUserId(2L);
        orgAdminMapping.setRuleName("org-admin");
        orgAdminMapping.setCollectionId("c1");
        orgAdminMapping.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        // org-admin is listed second, so the expected result cannot come from simply taking the
        // first row.
        when(mappingService.findByUserId(2L)).thenReturn(List.of(userMapping, orgAdminMapping));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // Worked example: priorities 1 and 3 compared, so 3 wins and "org-admin" is returned.
        assertEquals("org-admin", service.getTopAccessLevel("2"));
    }

    // ---- getTopAccessLevelForProject edge cases ----

    @Test
    void getTopAccessLevelForProject_nullInput_returnsNone() {
        UserPermissionMappingService service = createServiceWithMocks();

        // Null user id with a valid project gives "none".
        assertEquals("none", service.getTopAccessLevelForProject(null, "p1"));
        // Valid user id with a null project id also gives "none"; each argument is checked on its
        // own.
        assertEquals("none", service.getTopAccessLevelForProject("1", null));
    }

    @Test
    void getTopAccessLevelForProject_projectNotFound_returnsNone() {
        ProjectService projectService = mock(ProjectService.class);
        // An unknown project id yields "none". The two org-admin tests below show the project's
        // collection is what org-admin rows are matched against, so without a project there is
        // nothing to match.
        when(projectService.findById("999")).thenReturn(Optional.empty());
        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class),
                mock(UserRuleMappingRepository.class));

        assertEquals("none", service.getTopAccessLevelForProject("1", "999"));
    }

    @Test
    void getTopAccessLevelForProject_superAdmin_returnsSuperAdminRegardlessOfScope() {
        // Project p1 belongs to collection c1. The scope tests below build the same project and
        // change only the mapping or the collection id.
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingEntity superAdminEntity = new UserRuleMappingEntity();
        superAdminEntity.setUserId(1L);
        superAdminEntity.setRuleName("super-admin");
        superAdminEntity.setCollectionId("*");
        superAdminEntity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(superAdminEntity));
        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // A super-admin row with "*" scope applies to any project, whatever collection that
        // project sits in.
        assertEquals("super-admin", service.getTopAccessLevelForProject("1", "p1"));
    }

    @Test
    void getTopAccessLevelForProject_orgAdminInSameCollection_returnsOrgAdmin() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        // An org-admin row for collection c1 with project "*" covers every project in c1.
        UserRuleMappingEntity orgAdminEntity = new UserRuleMappingEntity();
        orgAdminEntity.setUserId(1L);
        orgAdminEntity.setRuleName("org-admin");
        orgAdminEntity.setCollectionId("c1");
        orgAdminEntity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(orgAdminEntity));
        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // p1 lives in c1, so the org-admin row matches and "org-admin" is returned.
        assertEquals("org-admin", service.getTopAccessLevelForProject("1", "p1"));
    }

    @Test
    void getTopAccessLevelForProject_orgAdminInDifferentCollection_returnsNone() {
        Project project = new Project();
        project.setId("p1");
        // Only the project's collection differs from the previous test (c2 instead of c1), so the
        // "none" result comes from that mismatch alone.
        project.setCollectionId("c2");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingEntity orgAdminEntity = new UserRuleMappingEntity();
        orgAdminEntity.setUserId(1L);
        orgAdminEntity.setRuleName("org-admin");
        orgAdminEntity.setCollectionId("c1");
        orgAdminEntity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(orgAdminEntity));
        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // The org-admin grant for c1 does not reach a project in c2, so the user has no access
        // level here.
        assertEquals("none", service.getTopAccessLevelForProject("1", "p1"));
    }

    @Test
    void getTopAccessLevelForProject_projectUserInCorrectProject_returnsUser() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingEntity userEntity = new UserRuleMappingEntity();
        userEntity.setUserId(1L);
        userEntity.setRuleName("user");
        userEntity.setCollectionId("c1");
        // A "user" row names both the collection and the exact project, c1 and p1.
        userEntity.setProjectId("p1");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(userEntity));
        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // The collection and project ids match exactly, so the row applies and "user" is returned.
        assertEquals("user", service.getTopAccessLevelForProject("1", "p1"));
    }

    @Test
    void getTopAccessLevelForProject_projectUserInDifferentProject_returnsNone() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingEntity userEntity = new UserRuleMappingEntity();
        userEntity.setUserId(1L);
        userEntity.setRuleName("user");
        userEntity.setCollectionId("c1");
        // Same collection c1 but project p2. A project-scoped role does not carry over to a
        // sibling project.
        userEntity.setProjectId("p2");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(userEntity));
        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // p2 does not match p1, so no row applies and the result is "none" even though the
        // collections are equal.
        assertEquals("none", service.getTopAccessLevelForProject("1", "p1"));
    }

    // ---- getTopAccessLevelForCollection edge cases ----

    @Test
    void getTopAccessLevelForCollection_nullInput_returnsNone() {
        UserPermissionMappingService service = createServiceWithMocks();

        // Null user id with a valid collection gives "none".
        assertEquals("none", service.getTopAccessLevelForCollection(null, "c1"));
        // Null collection id with a valid user gives "none" as well.
        assertEquals("none", service.getTopAccessLevelForCollection("1", null));
    }

    @Test
    void getTopAccessLevelForCollection_noMappings_returnsNone() {
        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        // With no mappings for user 1, there is no role to report for c1.
        when(mappingService.findByUserId(1L)).thenReturn(Collections.emptyList());
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        assertEquals("none", service.getTopAccessLevelForCollection("1", "c1"));
    }

    @Test
    void getTopAccessLevelForCollection_superAdmin_returnsSuperAdmin() {
        UserRuleMappingEntity entity = new UserRuleMappingEntity();
        entity.setUserId(1L);
        entity.setRuleName("super-admin");
        // A "*" super-admin row is expected to match collection c1 like any other collection.
        entity.setCollectionId("*");
        entity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(entity));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        assertEquals("super-admin", service.getTopAccessLevelForCollection("1", "c1"));
    }

    @Test
    void getTopAccessLevelForCollection_orgAdminMatchingCollection_returnsOrgAdmin() {
        UserRuleMappingEntity entity = new UserRuleMappingEntity();
        entity.setUserId(1L);
        entity.setRuleName("org-admin");
        // An org-admin row for c1 covers that collection directly.
        entity.setCollectionId("c1");
        entity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(entity));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        assertEquals("org-admin", service.getTopAccessLevelForCollection("1", "c1"));
    }

    @Test
    void getTopAccessLevelForCollection_orgAdminDifferentCollection_returnsNone() {
        UserRuleMappingEntity entity = new UserRuleMappingEntity();
        entity.setUserId(1L);
        entity.setRuleName("org-admin");
        // The org-admin grant is for c2, while the query asks about c1.
        entity.setCollectionId("c2");
        entity.setProjectId("*");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(entity));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // The c2 grant gives nothing in c1, so the result is "none".
        assertEquals("none", service.getTopAccessLevelForCollection("1", "c1"));
    }

    @Test
    void getTopAccessLevelForCollection_projectUserInCollection_returnsUser() {
        UserRuleMappingEntity entity = new UserRuleMappingEntity();
        entity.setUserId(1L);
        entity.setRuleName("user");
        entity.setCollectionId("c1");
        // A project-level "user" row on p1 inside c1.
        entity.setProjectId("p1");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        when(mappingService.findByUserId(1L)).thenReturn(List.of(entity));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // A project-scoped row inside the collection counts toward it. The top level for c1 is
        // "user" even though the row names only project p1.
        assertEquals("user", service.getTopAccessLevelForCollection("1", "c1"));
    }

    // ---- getAllUserMappingRowsPaged — "none" role filter ----

    @Test
    void getAllUserMappingRowsPaged_roleNone_noNoneUsers_returnsEmpty() {
        // findUsersWithoutMappings answers empty for any search. countUsersWithoutMappings is
        // unstubbed, so Mockito returns 0L for it, which matches the expected total of 0.
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class))).thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Arguments are collectionId, projectId, role, search, page and size. Role "none" asks for
        // users who have no mapping row at all.
        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "none", null, 0, 20);

        // With no users lacking mappings, the page is empty.
        assertTrue(result.getItems().isEmpty());
        assertEquals(0L, result.getTotal());
    }

    @Test
    void getAllUserMappingRowsPaged_roleNone_withNoneUsers_returnsPagedNoneUsers() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // Create projections for users with no mappings
        UserRuleMappingRepository.UserWithoutMappingProjection row1 = createNoneProjection(
                10L, "none@test.com", "None", "User", "noneuser", "local");
        // Two users without mappings, ids 10 and 11, both registered "local".
        UserRuleMappingRepository.UserWithoutMappingProjection row2 = createNoneProjection(
                11L, "none2@test.com", "None2", "User2", "noneuser2", "local");

        // isNull() matches the null search argument. The count of 2 becomes the response total,
        // separately from how many rows the page query returns.
        when(repo.countUsersWithoutMappings(isNull())).thenReturn(2L);
        when(repo.findUsersWithoutMappings(isNull(), any(Pageable.class)))
                .thenReturn(List.of(row1, row2));

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "none", null, 0, 20);

        // The total comes from the count query, and the items from the two projection rows.
        assertEquals(2L, result.getTotal());
        assertEquals(2, result.getItems().size());
        // Rows for users without mappings report access level "none".
        assertEquals("none", result.getItems().get(0).getAccessLevel());
        // These users have no mapping row behind them, so the mapping id stays null.
        assertNull(result.getItems().get(0).getMappingId());
        // Profile fields are copied from the projection, and the first row keeps its position.
        assertEquals("none@test.com", result.getItems().get(0).getEmail());
    }

    @Test
    void getAllUserMappingRowsPaged_roleNone_withSearch_filtersNoneUsers() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        UserRuleMappingRepository.UserWithoutMappingProjection row1 = createNoneProjection(
                10L, "alice@test.com", "Alice", "Smith", "alice", "local");

        // eq("alice") ties both the count and the page query to the search text passed as the
        // fourth argument, so the search must reach the repository unchanged.
        when(repo.countUsersWithoutMappings(eq("alice"))).thenReturn(1L);
        when(repo.findUsersWithoutMappings(eq("alice"), any(Pageable.class)))
                .thenReturn(List.of(row1));

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "none", "alice", 0, 20);

        // Worked example: one matching user counted, one row returned, and the total is 1.
        assertEquals(1L, result.getTotal());
        assertEquals("alice@test.com", result.getItems().get(0).getEmail());
    }

    @Test
    void getAllUserMappingRowsPaged_roleNone_pageBeyondTotal_returnsEmpty() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // Only the count is stubbed, as 0. Page 5 of size 20 starts at offset 100, past every
        // user, so the result must be empty; findUsersWithoutMappings is unstubbed and would
        // answer with an empty list anyway.
        when(repo.countUsersWithoutMappings(isNull())).thenReturn(0L);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "none", null, 5, 20);

        assertTrue(result.getItems().isEmpty());
    }

    // ---- getAllUserMappingRowsPaged — mapping role filter ----

    @Test
    void getAllUserMappingRowsPaged_roleOrgAdmin_returnsOrgAdminRows() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // Arguments follow the helper's order: mapping 1, user 10, profile fields, rule
        // "org-admin" with priority 3, collection c1 named Collection1, project "*" with no name.
        UserRuleMappingRepository.MappingRowProjection row = createMappingProjection(
                1L, 10L, "admin@test.com", "Admin", "User", "admin", "local",
                "org-admin", 3, "c1", "Collection1", "*", null);

        // A PageImpl built from a list alone reports that list's size as its total, here 1, which
        // the test expects as the response total.
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page =
                new PageImpl<>(List.of(row));
        // The role goes into the first filter slot of findMappingRowsPaged. With no scope or
        // search given, the other four filter slots stay null.
        when(repo.findMappingRowsPaged(eq("org-admin"), isNull(), isNull(), isNull(),
                isNull(), any(Pageable.class))).thenReturn(page);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "org-admin", null, 0, 20);

        // With no users lacking mappings counted, the total equals the mapping page's total of 1.
        assertEquals(1L, result.getTotal());
        assertEquals("org-admin", result.getItems().get(0).getAccessLevel());
        // The collection id of a non-wildcard row passes through as "c1".
        assertEquals("c1", result.getItems().get(0).getCollectionId());
    }

    @Test
    void getAllUserMappingRowsPaged_roleUser_returnsUserRows() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // A "user" row with priority 1, scoped to collection c1 and project p1.
        UserRuleMappingRepository.MappingRowProjection row = createMappingProjection(
                2L, 20L, "user@test.com", "Plain", "User", "plainuser", "local",
                "user", 1, "c1", "Collection1", "p1", "Project1");

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page =
                new PageImpl<>(List.of(row));
        // The role string "user" fills the first slot unchanged.
        when(repo.findMappingRowsPaged(eq("user"), isNull(), isNull(), isNull(),
                isNull(), any(Pageable.class))).thenReturn(page);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "user", null, 0, 20);

        assertEquals(1L, result.getTotal());
        assertEquals("user", result.getItems().get(0).getAccessLevel());
        // A concrete project id is kept, unlike the "*" case checked in the super-admin row test.
        assertEquals("p1", result.getItems().get(0).getProjectId());
    }

    // ---- getAllUserMappingRowsPaged — scope filters ----

    @Test
    void getAllUserMappingRowsPaged_withCollectionFilter_returnsFilteredRows() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // A project-admin row (priority 2) in c1, used only to give the collection filter
        // something to return.
        UserRuleMappingRepository.MappingRowProjection row = createMappingProjection(
                3L, 30L, "coll@test.com", "Coll", "User", "colluser", "local",
                "project-admin", 2, "c1", "Collection1", "p1", "Project1");

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page =
                new PageImpl<>(List.of(row));
        // A collection filter goes into the second slot; the role slot stays null because no role
        // was given.
        when(repo.findMappingRowsPaged(isNull(), eq("c1"), isNull(), isNull(),
                isNull(), any(Pageable.class))).thenReturn(page);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                "c1", null, null, null, 0, 20);

        assertEquals(1L, result.getTotal());
        // Confirms the call was made with exactly this argument pattern.
        verify(repo).findMappingRowsPaged(isNull(), eq("c1"), isNull(), isNull(), isNull(), any(Pageable.class));
    }

    @Test
    void getAllUserMappingRowsPaged_withProjectFilter_resolvesCollectionId() {
        // ProjectService is stubbed so the service can look up which collection p1 belongs to.
        ProjectService projectService = mock(ProjectService.class);
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        // A project filter fills two slots: the project id p1 in the third and its owning
        // collection c1, read from the Project returned by ProjectService, in the fourth.
        when(repo.findMappingRowsPaged(isNull(), isNull(), eq("p1"), eq("c1"),
                isNull(), any(Pageable.class))).thenReturn(emptyPage);

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // The result is ignored; only the calls the service makes are checked.
        service.getAllUserMappingRowsPaged(null, "p1", null, null, 0, 20);

        // The project lookup must happen, since c1 is known only from the returned Project.
        verify(projectService).findById("p1");
        verify(repo).findMappingRowsPaged(isNull(), isNull(), eq("p1"), eq("c1"),
                isNull(), any(Pageable.class));
    }

    @Test
    void getAllUserMappingRowsPaged_withScopeFilter_noneUsersExcluded() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        // A collection filter with an empty mapping page.
        when(repo.findMappingRowsPaged(isNull(), eq("c1"), isNull(), isNull(),
                isNull(), any(Pageable.class))).thenReturn(emptyPage);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Collection c1 is the only filter, so no role or search is given.
        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                "c1", null, null, null, 0, 20);

        // When scope filter is used, findUsersWithoutMappings should NOT be called
        verify(repo, never()).findUsersWithoutMappings(any(), any(Pageable.class));
        // The total of 0 comes from the empty mapping page alone, because users without mappings
        // are not counted when a scope filter is set.
        assertEquals(0L, result.getTotal());
    }

    // ---- Paging — merge "none" users after real mappings ----

    @Test
    void getAllUserMappingRowsPaged_noFilter_includesNoneUsersInTotal() {
        // No filters at all: mapping rows and users without mappings are combined into one list.
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // 25 mapping rows
        List<UserRuleMappingRepository.MappingRowProjection> allRows = new ArrayList<>();
        // Twenty-five "user" rows in c1, each with its own user and project, numbered 1 to 25.
        for (int i = 1; i <= 25; i++) {
            allRows.add(createMappingProjection(
                    (long) i, (long) i, i + "@test.com", "U" + i, "User", "u" + i, "local",
                    "user", 1, "c1", "C1", "p" + i, "P" + i));
        }

        // First page of mapping query returns first 20 rows
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> pagedRows =
                new PageImpl<>(allRows.subList(0, 20), PageRequest.of(0, 20), 25L);
        // The mapping page holds 20 rows but reports a total of 25. Matching the exact
        // PageRequest.of(0, 20) means the service must ask for page 0 of size 20 unchanged.
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                eq(PageRequest.of(0, 20)))).thenReturn(pagedRows);

        // 1 user without mappings
        UserRuleMappingRepository.UserWithoutMappingProjection noneRow =
                createNoneProjection(30L, "none@test.com", "None", "User", "noneu", "local");
        // One user without mappings adds one to the total.
        when(repo.countUsersWithoutMappings(isNull())).thenReturn(1L);
        // This row is returned for any Pageable, but page 0 has no room for it.
        when(repo.findUsersWithoutMappings(isNull(), any(Pageable.class)))
                .thenReturn(List.of(noneRow));

        // The project, collection, user and rule-mapping collaborators are plain mocks; only the
        // repository drives this path.
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Request page 0 with size 20 — should include the 1 extra "none" user in total
        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, null, null, 0, 20);

        assertEquals(26L, result.getTotal()); // 25 mappings + 1 none user
        // Page 0 covers offsets 0 to 19, all inside the 25 mapping rows, so none of the 20 items
        // is a user without mappings.
        assertEquals(20, result.getItems().size());
    }

    @Test
    void getAllUserMappingRowsPaged_noFilter_pageCrossesBoundary_mergesNoneUsers() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // 5 mapping rows total
        List<UserRuleMappingRepository.MappingRowProjection> allRows = List.of(
                createMappingProjection(1L, 1L, "a@test.com", "A", "U", "a", "local",
                        "super-admin", 4, "*", null, "*", null),
                createMappingProjection(2L, 2L, "b@test.com", "B", "U", "b", "local",
                        "user", 1, "c1", "C1", "p1", "P1"),
                createMappingProjection(3L, 3L, "c@test.com", "C", "U", "c", "local",
                        "user", 1, "c1", "C1", "p2", "P2"),
                createMappingProjection(4L, 4L, "d@test.com", "D", "U", "d", "local",
                        "user", 1, "c1", "C1", "p3", "P3"),
                createMappingProjection(5L, 5L, "e@test.com", "E", "U", "e", "local",
                        "user", 1, "c1", "C1", "p4", "P4")
        );

        // A PageImpl without a Pageable takes its total from the list, 5, which matches the five
        // rows returned for page 0.
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page0 =
                new PageImpl<>(allRows);
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                eq(PageRequest.of(0, 5)))).thenReturn(page0);
        // Page 1 is past the last mapping row: no content, but a total of 5 is still reported.
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page1 =
                new PageImpl<>(Collections.emptyList(), PageRequest.of(1, 5), 5L);
        // Page 1 must be asked for with the same size, 5, for this stub to match.
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                eq(PageRequest.of(1, 5)))).thenReturn(page1);

        // 3 users without mappings
        List<UserRuleMappingRepository.UserWithoutMappingProjection> noneRows = List.of(
                createNoneProjection(100L, "n1@test.com", "N1", "U", "n1", "local"),
                createNoneProjection(101L, "n2@test.com", "N2", "U", "n2", "local"),
                createNoneProjection(102L, "n3@test.com", "N3", "U", "n3", "local")
        );
        // Three users without mappings. Combined with 5 mapping rows, every page reports a total
        // of 8.
        when(repo.countUsersWithoutMappings(isNull())).thenReturn(3L);
        // All three rows come back for any Pageable, so the assertions check how many of them the
        // service places on each requested page.
        when(repo.findUsersWithoutMappings(isNull(), any(Pageable.class))).thenReturn(noneRows);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Page 0, size 5: the 5 mappings, total = 5 + 3 = 8
        PagedResponse<UserMappingRowInfo> result0 = service.getAllUserMappingRowsPaged(
                null, null, null, null, 0, 5);
        assertEquals(8L, result0.getTotal());
        // Page 0's five slots are filled by mapping rows 0 to 4, leaving no room for users without
        // mappings.
        assertEquals(5, result0.getItems().size());

        // Page 1, size 5: remaining 0 mappings + first 3 "none" users
        PagedResponse<UserMappingRowInfo> result1 = service.getAllUserMappingRowsPaged(
                null, null, null, null, 1, 5);
        // The total stays 8 on every page; it does not depend on which page is requested.
        assertEquals(8L, result1.getTotal());
        // Worked example: page 1 starts at offset 5, which equals the mapping total, so no mapping
        // rows remain and all five slots are open. Only 3 users without mappings exist, so 3
        // items.
        assertEquals(3, result1.getItems().size());
        // All remaining items should be "none" users
        assertEquals("none", result1.getItems().get(0).getAccessLevel());
        // The first of them, n1, comes first, so the order of the rows from the repository is
        // kept.
        assertEquals("n1@test.com", result1.getItems().get(0).getEmail());
    }

    @Test
    void getAllUserMappingRowsPaged_noFilter_pagePartiallyCrossesBoundary() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // 7 mapping rows
        List<UserRuleMappingRepository.MappingRowProjection> allRows = List.of(
                createMappingProjection(1L, 1L, "a@test.com", "A", "U", "a", "local",
                        "user", 1, "c1", "C1", "p1", "P1"),
                createMappingProjection(2L, 2L, "b@test.com", "B", "U", "b", "local",
                        "user", 1, "c1", "C1", "p2", "P2"),
                createMappingProjection(3L, 3L, "c@test.com", "C", "U", "c", "local",
                        "user", 1, "c1", "C1", "p3", "P3"),
                createMappingProjection(4L, 4L, "d@test.com", "D", "U", "d", "local",
                        "user", 1, "c1", "C1", "p4", "P4"),
                createMappingProjection(5L, 5L, "e@test.com", "E", "U", "e", "local",
                        "user", 1, "c1", "C1", "p5", "P5"),
                createMappingProjection(6L, 6L, "f@test.com", "F", "U", "f", "local",
                        "user", 1, "c1", "C1", "p6", "P6"),
                createMappingProjection(7L, 7L, "g@test.com", "G", "U", "g", "local",
                        "user", 1, "c1", "C1", "p7", "P7")
        );

        // Page 0 holds rows 1 to 5 of the seven, with an explicit total of 7.
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page0 =
                new PageImpl<>(allRows.subList(0, 5), PageRequest.of(0, 5), 7L);
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                eq(PageRequest.of(0, 5)))).thenReturn(page0);
        // Page 1 holds the last two rows, 6 and 7, and also reports 7.
        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page1 =
                new PageImpl<>(allRows.subList(5, 7), PageRequest.of(1, 5), 7L);
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                eq(PageRequest.of(1, 5)))).thenReturn(page1);

        // 2 none users
        List<UserRuleMappingRepository.UserWithoutMappingProjection> noneRows = List.of(
                createNoneProjection(100L, "n1@test.com", "N1", "U", "n1", "local"),
                createNoneProjection(101L, "n2@test.com", "N2", "U", "n2", "local")
        );
        // Two users without mappings, so the combined total is 7 + 2.
        when(repo.countUsersWithoutMappings(isNull())).thenReturn(2L);
        // Returned for any Pageable, so placement on the page is up to the service.
        when(repo.findUsersWithoutMappings(isNull(), any(Pageable.class))).thenReturn(noneRows);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Page 1, size 5: 2 remaining mappings + 2 "none" users
        PagedResponse<UserMappingRowInfo> result1 = service.getAllUserMappingRowsPaged(
                null, null, null, null, 1, 5);
        // Worked example for the total: 7 mapping rows plus 2 users without mappings gives 9.
        assertEquals(9L, result1.getTotal());
        // Offset 5: mapping rows 6 and 7 fill two slots, leaving three, and the two users without
        // mappings fill two of them, giving 4 items.
        assertEquals(4, result1.getItems().size());
        // First 2 items are real mappings, next 2 are "none" users
        assertEquals("none", result1.getItems().get(2).getAccessLevel());
    }

    @Test
    void getAllUserMappingRowsPaged_negativePage_treatedAsZero() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        // Filters are matched with any(), but paging must equal PageRequest.of(0, 20). A page of
        // -1 has to become 0, since PageRequest.of itself throws for a negative page index.
        when(repo.findMappingRowsPaged(any(), any(), any(), any(), any(),
                eq(PageRequest.of(0, 20)))).thenReturn(emptyPage);
        // An empty answer keeps the merge step harmless here.
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class)))
                .thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Page -1 is passed in; only the request that reaches the repository is checked.
        service.getAllUserMappingRowsPaged(null, null, null, null, -1, 20);

        // The call must have been made exactly once with page 0 and size 20.
        verify(repo).findMappingRowsPaged(any(), any(), any(), any(), any(),
                eq(PageRequest.of(0, 20)));
    }

    @Test
    void getAllUserMappingRowsPaged_sizeCappedAt200() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        // A requested size of 500 must arrive as 200.
        when(repo.findMappingRowsPaged(any(), any(), any(), any(), any(),
                eq(PageRequest.of(0, 200)))).thenReturn(emptyPage);
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class)))
                .thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Only the outgoing PageRequest is of interest here, so the result is not checked.
        service.getAllUserMappingRowsPaged(null, null, null, null, 0, 500);

        verify(repo).findMappingRowsPaged(any(), any(), any(), any(), any(),
                eq(PageRequest.of(0, 200)));
    }

    @Test
    void getAllUserMappingRowsPaged_sizeFloorIs1() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        // Size 0 must be raised to 1. PageRequest.of rejects any size below 1, so 0 cannot be
        // passed through as it is.
        when(repo.findMappingRowsPaged(any(), any(), any(), any(), any(),
                eq(PageRequest.of(0, 1)))).thenReturn(emptyPage);
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class)))
                .thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // Page 0 is valid and stays 0; only the size is adjusted.
        service.getAllUserMappingRowsPaged(null, null, null, null, 0, 0);

        verify(repo).findMappingRowsPaged(any(), any(), any(), any(), any(),
                eq(PageRequest.of(0, 1)));
    }

    @Test
    void getAllUserMappingRowsPaged_emptyRoleString_treatedAsNull() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        // All five filter slots are expected to be null even though a role string is given.
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                any(Pageable.class))).thenReturn(emptyPage);
        when(repo.findUsersWithoutMappings(isNull(), any(Pageable.class)))
                .thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // A whitespace-only role "  " must arrive as null rather than as a role name to match.
        service.getAllUserMappingRowsPaged(null, null, "  ", null, 0, 20);

        // This verification passes only if the blank role was turned into null.
        verify(repo).findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                any(Pageable.class));
    }

    @Test
    void getAllUserMappingRowsPaged_blankCollectionId_treatedAsNull() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                any(Pageable.class))).thenReturn(emptyPage);
        // Users without mappings are stubbed with any() because only the mapping query's arguments
        // are verified.
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class)))
                .thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // A whitespace-only collection id must not become a collection filter.
        service.getAllUserMappingRowsPaged("  ", null, null, null, 0, 20);

        // The collection slot is null, so the blank value was treated as no scope at all.
        verify(repo).findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                any(Pageable.class));
    }

    @Test
    void getAllUserMappingRowsPaged_blankSearch_treatedAsNull() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> emptyPage =
                new PageImpl<>(Collections.emptyList());
        when(repo.findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                any(Pageable.class))).thenReturn(emptyPage);
        // Stubbed empty so the merge of users without mappings adds nothing.
        when(repo.findUsersWithoutMappings(any(), any(Pageable.class)))
                .thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // A whitespace-only search of three spaces is passed.
        service.getAllUserMappingRowsPaged(null, null, null, "   ", 0, 20);

        // The blank search leaves every filter slot null, so no search text reaches the mapping
        // query.
        verify(repo).findMappingRowsPaged(isNull(), isNull(), isNull(), isNull(), isNull(),
                any(Pageable.class));
    }

    // ---- countUsersForCollection / countUsersForProject ----

    @Test
    void countUsersForCollection_delegatesToRepository() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // The repository's count is returned as it is.
        when(repo.countUsersForCollection("c1")).thenReturn(5L);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // The service returns the repository's count of 5 for c1.
        assertEquals(5L, service.countUsersForCollection("c1"));
        // Exactly one repository call is made, with the same collection id.
        verify(repo).countUsersForCollection("c1");
    }

    @Test
    void countUsersForProject_delegatesToRepository() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // Arguments go collection first, then project.
        when(repo.countUsersForProject("c1", "p1")).thenReturn(3L);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // The count of 3 passes through unchanged.
        assertEquals(3L, service.countUsersForProject("c1", "p1"));
        // The ids are forwarded in the same order, c1 then p1.
        verify(repo).countUsersForProject("c1", "p1");
    }

    @Test
    void getAllUserMappingRowsPaged_superAdminRow_noCollectionProjectSet() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // A super-admin row with "*" as both collection and project, and no display names.
        UserRuleMappingRepository.MappingRowProjection row = createMappingProjection(
                1L, 1L, "sa@test.com", "Super", "Admin", "superadmin", "local",
                "super-admin", 4, "*", null, "*", null);

        org.springframework.data.domain.Page<UserRuleMappingRepository.MappingRowProjection> page =
                new PageImpl<>(List.of(row));
        // Role filter "super-admin" in the first slot.
        when(repo.findMappingRowsPaged(eq("super-admin"), isNull(), isNull(), isNull(),
                isNull(), any(Pageable.class))).thenReturn(page);

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        PagedResponse<UserMappingRowInfo> result = service.getAllUserMappingRowsPaged(
                null, null, "super-admin", null, 0, 20);

        assertEquals(1, result.getItems().size());
        UserMappingRowInfo info = result.getItems().get(0);
        // A "*" collection in the row comes back as null in the row info, so a wildcard scope
        // appears as no specific collection.
        assertNull(info.getCollectionId());
        // The same rule applies to a "*" project.
        assertNull(info.getProjectId());
        assertEquals("super-admin", info.getAccessLevel());
    }

    // ---- isOrgAdmin ----

    @Test
    void isOrgAdmin_nullInput_returnsFalse() {
        UserPermissionMappingService service = createServiceWithMocks();

        // Null gives false without any stubbing.
        assertFalse(service.isOrgAdmin(null));
        // A whitespace-only id gives false as well.
        assertFalse(service.isOrgAdmin("  "));
    }

    @Test
    void isOrgAdmin_withOrgAdminMapping_returnsTrue() {
        // An org-admin row on collection c1 for user 1.
        UserRuleMappingEntity entity = new UserRuleMappingEntity();
        entity.setUserId(1L);
        entity.setRuleName("org-admin");
        entity.setCollectionId("c1");
        entity.setProjectId("*");

        UserPermissionMapping mapping = new UserPermissionMapping();
        mapping.setUserId("1");
        mapping.setMappingType("collection");

        UserRuleMappingService mappingService = mock(UserRuleMappingService.class);
        // The mapping service returns that single row for user 1.
        when(mappingService.findByUserId(1L)).thenReturn(List.of(entity));
        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mappingService, mock(UserRuleMappingRepository.class));

        // One org-admin mapping on any collection is enough for true; isOrgAdmin takes no
        // collection argument.
        assertTrue(service.isOrgAdmin("1"));
    }

    // ---- getMappingsByUserId edge cases ----

    @Test
    void getMappingsByUserId_invalidId_returnsEmpty() {
        UserPermissionMappingService service = createServiceWithMocks();

        // A null id gives an empty list.
        assertTrue(service.getMappingsByUserId(null).isEmpty());
        // A whitespace-only id gives an empty list.
        assertTrue(service.getMappingsByUserId("  ").isEmpty());
        // A non-numeric id gives an empty list as well.
        assertTrue(service.getMappingsByUserId("abc").isEmpty());
    }

    // ---- getUsersForCollection ----

    @Test
    void getUsersForCollection_delegatesToRepository() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // Mapping 1 for user 10 with role "org-admin" on project p1 named Project1. This
        // projection has no collection field; the rows are fetched per collection id.
        UserRuleMappingRepository.CollectionUserRowProjection row =
                createCollectionUserRowProjection(1L, 10L, "admin@test.com", "Admin", "User",
                        "admin", "local", "org-admin", "p1", "Project1");
        // The rows are fetched for collection c1 only.
        when(repo.findCollectionUserRows("c1")).thenReturn(List.of(row));

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        // The service maps each projection row to a CollectionUserInfo.
        List<UserPermissionMappingService.CollectionUserInfo> result = service.getUsersForCollection("c1");

        assertEquals(1, result.size());
        // The numeric user id 10 is exposed as the string "10".
        assertEquals("10", result.get(0).getUserId());
        assertEquals("org-admin", result.get(0).getAccessLevel());
        assertEquals("p1", result.get(0).getProjectId());
        // The project id and name are copied from the row as they are.
        assertEquals("Project1", result.get(0).getProjectName());
    }

    @Test
    void getUsersForCollection_superAdmin_mapsCorrectly() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        // A super-admin row in the collection list, with project "*" and no project name.
        UserRuleMappingRepository.CollectionUserRowProjection row =
                createCollectionUserRowProjection(2L, 1L, "sa@test.com", "Super", "Admin",
                        "sa", "local", "super-admin", "*", null);
        when(repo.findCollectionUserRows("c1")).thenReturn(List.of(row));

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.CollectionUserInfo> result = service.getUsersForCollection("c1");

        assertEquals(1, result.size());
        assertEquals("super-admin", result.get(0).getAccessLevel());
        // super-admin expands to the single wildcard permission "*".
        assertEquals(List.of("*"), result.get(0).getPermissions());
    }

    @Test
    void getUsersForCollection_user_mapsCorrectly() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        UserRuleMappingRepository.CollectionUserRowProjection row =
                createCollectionUserRowProjection(3L, 20L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "user", "p1", "Project1");
        when(repo.findCollectionUserRows("c1")).thenReturn(List.of(row));

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.CollectionUserInfo> result = service.getUsersForCollection("c1");

        assertEquals(1, result.size());
        assertEquals("user", result.get(0).getAccessLevel());
        // "user" expands to just "project:read".
        assertEquals(List.of("project:read"), result.get(0).getPermissions());
    }

    @Test
    void getUsersForCollection_projectAdmin_mapsCorrectly() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);

        UserRuleMappingRepository.CollectionUserRowProjection row =
                createCollectionUserRowProjection(4L, 30L, "pa@test.com", "Project", "Admin",
                        "pauser", "local", "project-admin", "p1", "Project1");
        when(repo.findCollectionUserRows("c1")).thenReturn(List.of(row));

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.CollectionUserInfo> result = service.getUsersForCollection("c1");

        assertEquals(1, result.size());
        assertEquals("project-admin", result.get(0).getAccessLevel());
        // project-admin expands to read, write and delete. List equality also fixes this order.
        assertEquals(List.of("project:read", "project:write", "project:delete"), result.get(0).getPermissions());
    }

    @Test
    void getUsersForCollection_emptyResult_returnsEmptyList() {
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // An empty row list for c1.
        when(repo.findCollectionUserRows("c1")).thenReturn(Collections.emptyList());

        UserPermissionMappingService service = createService(
                mock(ProjectService.class), mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.CollectionUserInfo> result = service.getUsersForCollection("c1");

        // An empty row list produces an empty result rather than null.
        assertTrue(result.isEmpty());
    }

    // ---- getUsersForProject ----

    @Test
    void getUsersForProject_projectNotFound_returnsEmpty() {
        ProjectService projectService = mock(ProjectService.class);
        // The project does not exist.
        when(projectService.findById("999")).thenReturn(Optional.empty());

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class),
                mock(UserRuleMappingRepository.class));

        // Without a project there is no collection to query. The repository mock is unstubbed
        // here, and the result must be empty.
        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("999");

        assertTrue(result.isEmpty());
    }

    @Test
    void getUsersForProject_delegatesToRepository() {
        Project project = new Project();
        project.setId("p1");
        // Project p1 in collection c1; its collection id is used for the row query.
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        UserRuleMappingRepository.ProjectUserRowProjection row =
                createProjectUserRowProjection(10L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "user", "c1", "p1");
        // Rows are looked up by the pair (c1, p1), the project's collection together with the
        // project id.
        when(repo.findProjectUserRows("c1", "p1")).thenReturn(List.of(row));

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("p1");

        assertEquals(1, result.size());
        // A single row gives one entry, with the numeric id 10 turned into the string "10".
        assertEquals("10", result.get(0).getUserId());
        // The row's rule name becomes the access level.
        assertEquals("user", result.get(0).getAccessLevel());
    }

    @Test
    void getUsersForProject_mergesMultipleMappingsForSameUser() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        // Two rows for user 10 on the same project, with roles "user" and "project-admin".
        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // Same user with two mappings in same project, different roles
        UserRuleMappingRepository.ProjectUserRowProjection row1 =
                createProjectUserRowProjection(10L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "user", "c1", "p1");
        UserRuleMappingRepository.ProjectUserRowProjection row2 =
                createProjectUserRowProjection(10L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "project-admin", "c1", "p1");
        // Both rows come back from one repository call.
        when(repo.findProjectUserRows("c1", "p1")).thenReturn(List.of(row1, row2));

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("p1");

        // Rows sharing a user id collapse into one entry.
        assertEquals(1, result.size());
        // Should take the highest access level
        assertEquals("project-admin", result.get(0).getAccessLevel());
    }

    @Test
    void getUsersForProject_sortedByAccessLevelPriority() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // A plain user row for user 10.
        UserRuleMappingRepository.ProjectUserRowProjection userRow =
                createProjectUserRowProjection(10L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "user", "c1", "p1");
        // A super-admin row with "*" scope for user 20. It is included because findProjectUserRows
        // is stubbed to return it.
        UserRuleMappingRepository.ProjectUserRowProjection adminRow =
                createProjectUserRowProjection(20L, "admin@test.com", "Admin", "User",
                        "adminuser", "local", "super-admin", "*", "*");
        // The user row comes first in the repository answer.
        when(repo.findProjectUserRows("c1", "p1")).thenReturn(List.of(userRow, adminRow));

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("p1");

        // Two different users give two entries.
        assertEquals(2, result.size());
        // Super-admin should come first (higher priority)
        assertEquals("super-admin", result.get(0).getAccessLevel());
        // The repository listed the user row first, so this order comes from sorting by priority,
        // not from input order.
        assertEquals("user", result.get(1).getAccessLevel());
    }

    @Test
    void getUsersForProject_mergesPermissions() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // User 10 holds a project-scoped "user" row on p1.
        UserRuleMappingRepository.ProjectUserRowProjection row1 =
                createProjectUserRowProjection(10L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "user", "c1", "p1");
        // User also has collection-scoped org-admin mapping
        UserRuleMappingRepository.ProjectUserRowProjection row2 =
                createProjectUserRowProjection(10L, "user@test.com", "Plain", "User",
                        "plainuser", "local", "org-admin", "c1", "*");
        // Both of user 10's rows come back together, the project row and the collection-wide
        // org-admin row.
        when(repo.findProjectUserRows("c1", "p1")).thenReturn(List.of(row1, row2));

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("p1");

        // The two rows merge into one entry for user 10.
        assertEquals(1, result.size());
        // Should have merged permissions from both mappings
        assertTrue(result.get(0).getPermissions().contains("project:read"));
        // The merged list holds "project:read" from user and "org:read" from org-admin. Only
        // containment is checked, not order or the full set.
        assertTrue(result.get(0).getPermissions().contains("org:read"));
    }

    @Test
    void getUsersForProject_skipsNullUserId() {
        Project project = new Project();
        project.setId("p1");
        project.setCollectionId("c1");

        ProjectService projectService = mock(ProjectService.class);
        when(projectService.findById("p1")).thenReturn(Optional.of(project));

        UserRuleMappingRepository repo = mock(UserRuleMappingRepository.class);
        // A row whose user id is null, which the service cannot key a user entry on.
        UserRuleMappingRepository.ProjectUserRowProjection badRow =
                createProjectUserRowProjection(null, "bad@test.com", "Bad", "User",
                        "baduser", "local", "user", "c1", "p1");
        // That row is the only one returned.
        when(repo.findProjectUserRows("c1", "p1")).thenReturn(List.of(badRow));

        UserPermissionMappingService service = createService(
                projectService, mock(ProjectCollectionService.class),
                mock(UserService.class), mock(UserRuleMappingService.class), repo);

        List<UserPermissionMappingService.ProjectUserInfo> result = service.getUsersForProject("p1");

        // The null-id row is dropped, so nothing is left.
        assertTrue(result.isEmpty());
    }

    // ---- Helper methods ----

    private static UserRuleMappingRepository.UserWithoutMappingProjection createNoneProjection(
            Long userId, String email, String firstName, String lastName,
            String profileUsername, String registerSource) {
        // Each helper returns an anonymous implementation of a projection interface whose getters
        // return the captured arguments. This gives fixed rows without stubbing every getter.
        return new UserRuleMappingRepository.UserWithoutMappingProjection() {
            @Override public Long getUserId() { return userId; }
            @Override public String getEmail() { return email; }
            @Override public String getFirstName() { return firstName; }
            @Override public String getLastName() { return lastName; }
            @Override public String getProfileUsername() { return profileUsername; }
            @Override public String getRegisterSource() { return registerSource; }
        };
    }

    /**
     * Builds a row in the shape findCollectionUserRows returns: a mapping id, user profile fields,
     * rule name and project, but no collection id.
     */
    private static UserRuleMappingRepository.CollectionUserRowProjection createCollectionUserRowProjection(
            Long mappingId, Long userId, String email, String firstName, String lastName,
            String profileUsername, String registerSource, String ruleName,
            String projectId, String projectName) {
        return new UserRuleMappingRepository.CollectionUserRowProjection() {
            @Override public Long getMappingId() { return mappingId; }
            @Override public Long getUserId() { return userId; }
            @Override public String getEmail() { return email; }
            @Override public String getFirstName() { return firstName; }
            @Override public String getLastName() { return lastName; }
            @Override public String getProfileUsername() { return profileUsername; }
            @Override public String getRegisterSource() { return registerSource; }
            @Override public String getRuleName() { return ruleName; }
            @Override public String getProjectId() { return projectId; }
            @Override public String getProjectName() { return projectName; }
        };
    }

    /**
     * Builds a row in the shape findProjectUserRows returns: both scope ids and no mapping id.
     * userId is a nullable Long so the skip test can pass null.
     */
    private static UserRuleMappingRepository.ProjectUserRowProjection createProjectUserRowProjection(
            Long userId, String email, String firstName, String lastName,
            String profileUsername, String registerSource, String ruleName,
            String collectionId, String projectId) {
        return new UserRuleMappingRepository.ProjectUserRowProjection() {
            @Override public Long getUserId() { return userId; }
            @Override public String getEmail() { return email; }
            @Override public String getFirstName() { return firstName; }
            @Override public String getLastName() { return lastName; }
            @Override public String getProfileUsername() { return profileUsername; }
            @Override public String getRegisterSource() { return registerSource; }
            @Override public String getRuleName() { return ruleName; }
            @Override public String getCollectionId() { return collectionId; }
            @Override public String getProjectId() { return projectId; }
        };
    }

    /**
     * Builds the fullest projection: mapping and user ids, profile fields, rule name with its
     * access priority, and both scope ids with display names. Each test passes a priority that
     * fits the ladder: user 1, project-admin 2, org-admin 3, super-admin 4.
     */
    private static UserRuleMappingRepository.MappingRowProjection createMappingProjection(
            Long mappingId, Long userId, String email, String firstName, String lastName,
            String profileUsername, String registerSource, String ruleName,
            Integer accessPriority, String collectionId, String collectionName,
            String projectId, String projectName) {
        return new UserRuleMappingRepository.MappingRowProjection() {
            @Override public Long getMappingId() { return mappingId; }
            @Override public Long getUserId() { return userId; }
            @Override public String getEmail() { return email; }
            @Override public String getFirstName() { return firstName; }
            @Override public String getLastName() { return lastName; }
            @Override public String getProfileUsername() { return profileUsername; }
            @Override public String getRegisterSource() { return registerSource; }
            @Override public String getRuleName() { return ruleName; }
            // Integer rather than int, so a row could hold null. Every test here passes a concrete
            // priority.
            @Override public Integer getAccessPriority() { return accessPriority; }
            @Override public String getCollectionId() { return collectionId; }
            @Override public String getCollectionName() { return collectionName; }
            @Override public String getProjectId() { return projectId; }
            @Override public String getProjectName() { return projectName; }
        };
    }
}
