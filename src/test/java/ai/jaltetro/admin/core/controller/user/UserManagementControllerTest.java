/*
 * Exercises the scoped batch upsert of one user's role mappings on UserManagementController, with
 * every collaborator mocked except a real UserRoleBatchUpsertSupportService and a shared
 * JwtTokenService. Each test builds its own controller and signs a bearer token for an operator
 * id. It then stubs the lookups that decide whether that operator may manage the target user
 * inside one collection, stubs the target's stored mappings, and sends a request of add, update
 * and remove operations. Assertions check the response body's code, message and per-operation
 * results, and what reaches the repository's saveAll and deleteById and the profile update. The
 * five cases are: a scope conflict that must write nothing, a globally privileged operator
 * skipping a project permission check, duplicate adds collapsing to one row, remove-then-add
 * keeping the stored id, and a batch judged by its final state rather than a passing one.
 */
package ai.jaltetro.admin.core.controller.user;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.AuthorizationFacade;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.RuleService;
import ai.jaltetro.admin.core.service.auth.SsoUserGuardService;
import ai.jaltetro.admin.core.service.auth.UserDbService;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserRoleBatchUpsertSupportService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Each test repeats its own wiring instead of sharing fixtures, so stubs from one case cannot leak
 * into another and each scenario reads on its own.
 */
class UserManagementControllerTest {

    /**
     * One instance both signs the operator tokens in the tests and is handed to every controller,
     * so the controller checks each token with the same key that produced it.
     */
    private static final JwtTokenService JWT = new JwtTokenService(
            "placeholder-jwt-signing-secret-at-least-32-characters-long");

    /**
     * Adds a collection-wide user mapping and a project-level project-admin mapping in the same
     * collection and expects the pair to be rejected as a scope mismatch with code 409. Neither
     * the role rows nor the profile fields in the request may be written.
     */
    @Test
    void batchUpsertScoped_shouldNotUpdateProfile_whenConflictOccurs() {
        // Fresh Mockito mocks: any call without a stub returns null, false, zero or an empty
        // collection, so only the stubs below shape the path taken.
        UserDbService userDbService = mock(UserDbService.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        RuleService ruleService = mock(RuleService.class);

        // Built for real rather than mocked, so the batch planning and conflict detection under
        // test actually run; only the services around it are fake.
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();
        // Arguments follow the controller's constructor order; the JWT service is the shared
        // static one, so the token below validates.
        UserManagementController controller = new UserManagementController(
                authorizationFacade,
                userDbService,
                permissionMappingService,
                userRuleMappingRepository,
                projectService,
                projectCollectionService,
                JWT,
                ssoUserGuardService,
                userService,
                ruleService,
                batchUpsertSupportService
        );

        // The operator id is a string because the permission lookups take string ids, while the
        // target id is a Long for the repository. The two meet through
        // String.valueOf(targetUserId) in the stubs below.
        String operatorUserId = "10";
        // The token's first argument is the operator id that the controller reads back and feeds
        // to the authorization stubs keyed by "10".
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        String collectionId = "org-1";

        // Every header lookup returns null and the remote address is fixed, so whatever client
        // details the controller reads come only from getRemoteAddr.
        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getRemoteAddr()).thenReturn("127.0.0.1");
        when(httpRequest.getHeader(anyString())).thenReturn(null);

        // With global access denied, the controller has to fall back to the collection check
        // stubbed next to admit this operator.
        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(false);
        when(permissionMappingService.hasAdminAccessToCollection(operatorUserId, collectionId)).thenReturn(true);
        // Priorities 3 for the operator against 1 for the target put the operator above the user
        // being edited, so the rejection expected below cannot come from the rank check.
        when(permissionMappingService.getTopAccessLevel(operatorUserId)).thenReturn("org-admin");
        when(permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId))).thenReturn("user");
        when(permissionMappingService.getAccessLevelPriority("org-admin")).thenReturn(3);
        when(permissionMappingService.getAccessLevelPriority("user")).thenReturn(1);

        // The target starts with no mappings, so the conflict can only arise between the two
        // operations in the request.
        when(userRuleMappingRepository.findByUserId(targetUserId)).thenReturn(new ArrayList<>());
        when(projectCollectionService.findById(collectionId)).thenReturn(Optional.of(new ProjectCollection()));

        // Project-1 is stubbed as belonging to org-1, both by id and in the collection's project
        // list, so the second operation names a valid project. The failure is then about mixing
        // scopes, not an unknown project.
        Project project = new Project();
        project.setId("project-1");
        project.setCollectionId(collectionId);
        when(projectService.findById("project-1")).thenReturn(Optional.of(project));
        when(projectService.findByCollectionId(collectionId)).thenReturn(List.of(project));
        // Both rule names resolve to ids, so neither operation fails for an unknown rule.
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);
        when(ruleService.getRuleIdByName("project-admin")).thenReturn(2L);

        // First and last name turn this into a profile change as well; the test asserts it is not
        // applied once the role operations are rejected.
        BatchUserRoleMappingUpsertRequest request = new BatchUserRoleMappingUpsertRequest();
        request.setFirstName("Alice");
        request.setLastName("Smith");
        // A project id of "*" gives a mapping that spans the whole collection.
        BatchUserRoleMappingUpsertRequest.Operation op1 = new BatchUserRoleMappingUpsertRequest.Operation();
        op1.setAction("add");
        op1.setRuleName("user");
        op1.setCollectionId(collectionId);
        op1.setProjectId("*");
        // Same collection but a single project, which overlaps the collection-wide mapping from
        // the first operation.
        BatchUserRoleMappingUpsertRequest.Operation op2 = new BatchUserRoleMappingUpsertRequest.Operation();
        op2.setAction("add");
        op2.setRuleName("project-admin");
        op2.setCollectionId(collectionId);
        op2.setProjectId("project-1");
        request.setOperations(List.of(op1, op2));

        // The header carries the "Bearer " prefix followed by the signed token, the form the
        // controller is given to authenticate the operator.
        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response = controller
                .batchUpsertUserRuleMappingsScoped(
                        "Bearer " + operatorToken,
                        targetUserId,
                        collectionId,
                        request,
                        httpRequest
                );

        // The outcome is read from the ApiResponse body's own code and message, not from the HTTP
        // status of the ResponseEntity.
        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(409, body.getCode());
        assertEquals("ROLE_SCOPE_MISMATCH", body.getMessage());
        // No result data is returned on this rejection path, not even per-operation results.
        assertNull(body.getData());

        // Together with the saveAll check, this shows validation finishes before any write:
        // neither the profile nor any role mapping is persisted.
        verify(userDbService, never()).updateUser(eq(targetUserId), any());
        verify(userRuleMappingRepository, never()).saveAll(any());
    }

    /**
     * An operator with global user-management access adds a project-admin mapping, and the batch
     * succeeds without the project-level permission lookup being consulted.
     */
    @Test
    void batchUpsertScoped_shouldAllowSuperAdminToBypassProjectManagePermission() {
        UserDbService userDbService = mock(UserDbService.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        RuleService ruleService = mock(RuleService.class);

        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();
        UserManagementController controller = new UserManagementController(
                authorizationFacade,
                userDbService,
                permissionMappingService,
                userRuleMappingRepository,
                projectService,
                projectCollectionService,
                JWT,
                ssoUserGuardService,
                userService,
                ruleService,
                batchUpsertSupportService
        );

        // A different operator id from the other cases, so none of the stubs keyed by "10" apply
        // here.
        String operatorUserId = "1";
        String operatorToken = JWT.generateToken(operatorUserId, "super");
        Long targetUserId = 20L;
        String collectionId = "org-1";

        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getRemoteAddr()).thenReturn("127.0.0.1");
        when(httpRequest.getHeader(anyString())).thenReturn(null);

        // hasAdminAccessToCollection is left unstubbed, so a mock would answer false; success
        // therefore depends on global access alone.
        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(permissionMappingService.getTopAccessLevel(operatorUserId)).thenReturn("super-admin");
        when(permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId))).thenReturn("user");
        // Priority 4 against 1 keeps the operator above the target in the rank check.
        when(permissionMappingService.getAccessLevelPriority("super-admin")).thenReturn(4);
        when(permissionMappingService.getAccessLevelPriority("user")).thenReturn(1);

        when(userRuleMappingRepository.findByUserId(targetUserId)).thenReturn(new ArrayList<>());
        when(projectCollectionService.findById(collectionId)).thenReturn(Optional.of(new ProjectCollection()));

        Project project = new Project();
        project.setId("project-1");
        project.setCollectionId(collectionId);
        when(projectService.findById("project-1")).thenReturn(Optional.of(project));
        when(projectService.findByCollectionId(collectionId)).thenReturn(List.of(project));
        // Only the project-admin rule is resolved, since it is the only rule this request adds.
        when(ruleService.getRuleIdByName("project-admin")).thenReturn(2L);

        BatchUserRoleMappingUpsertRequest request = new BatchUserRoleMappingUpsertRequest();
        request.setFirstName("Alice");
        request.setLastName("Smith");
        // One add of project-admin on project-1, a project-level grant that an operator without
        // global access would need project permissions for.
        BatchUserRoleMappingUpsertRequest.Operation op = new BatchUserRoleMappingUpsertRequest.Operation();
        op.setAction("add");
        op.setRuleName("project-admin");
        op.setCollectionId(collectionId);
        op.setProjectId("project-1");
        request.setOperations(List.of(op));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response = controller
                .batchUpsertUserRuleMappingsScoped(
                        "Bearer " + operatorToken,
                        targetUserId,
                        collectionId,
                        request,
                        httpRequest
                );

        // Expects code 200, an overall success flag and exactly one per-operation result, itself
        // successful, for the single operation.
        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());
        assertEquals(1, body.getData().getResults().size());
        assertTrue(body.getData().getResults().get(0).isSuccess());

        // Proves the bypass: the operator's permissions on project-1 are never looked up when
        // global access is granted.
        verify(permissionMappingService, never()).getPermissionsForProject(operatorUserId, "project-1");
    }

    /**
     * Sends two identical adds and expects both to report in the results while only one mapping is
     * persisted. The second add lands on the same rule, collection and project as the first.
     */
    @Test
    void batchUpsertScoped_shouldNoOpWhenOperationsContainSameUniqueKey() {
        UserDbService userDbService = mock(UserDbService.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        RuleService ruleService = mock(RuleService.class);

        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();
        UserManagementController controller = new UserManagementController(
                authorizationFacade,
                userDbService,
                permissionMappingService,
                userRuleMappingRepository,
                projectService,
                projectCollectionService,
                JWT,
                ssoUserGuardService,
                userService,
                ruleService,
                batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        String collectionId = "org-1";

        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getRemoteAddr()).thenReturn("127.0.0.1");
        when(httpRequest.getHeader(anyString())).thenReturn(null);

        // Same org-admin operator setup as the conflict case: no global access, collection admin,
        // rank 3 over the target's 1.
        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(false);
        when(permissionMappingService.hasAdminAccessToCollection(operatorUserId, collectionId)).thenReturn(true);
        when(permissionMappingService.getTopAccessLevel(operatorUserId)).thenReturn("org-admin");
        when(permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId))).thenReturn("user");
        when(permissionMappingService.getAccessLevelPriority("org-admin")).thenReturn(3);
        when(permissionMappingService.getAccessLevelPriority("user")).thenReturn(1);

        when(projectCollectionService.findById(collectionId)).thenReturn(Optional.of(new ProjectCollection()));
        // The collection is non-empty, but the project has no fields set, since a "*" operation
        // names no single project.
        when(projectService.findByCollectionId(collectionId)).thenReturn(List.of(new Project()));
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);

        // Two empty snapshots cover an initial read and a later read of the target's mappings.
        // Mockito repeats the last stubbed value for any further calls.
        when(userRuleMappingRepository.findByUserId(targetUserId))
                .thenReturn(new ArrayList<>())
                .thenReturn(new ArrayList<>());

        BatchUserRoleMappingUpsertRequest request = new BatchUserRoleMappingUpsertRequest();
        request.setFirstName("Alice");
        request.setLastName("Smith");
        // Both operations carry identical action, rule, collection and project, so they share one
        // unique key.
        BatchUserRoleMappingUpsertRequest.Operation op1 = new BatchUserRoleMappingUpsertRequest.Operation();
        op1.setAction("add");
        op1.setRuleName("user");
        op1.setCollectionId(collectionId);
        op1.setProjectId("*");

        BatchUserRoleMappingUpsertRequest.Operation op2 = new BatchUserRoleMappingUpsertRequest.Operation();
        op2.setAction("add");
        op2.setRuleName("user");
        op2.setCollectionId(collectionId);
        op2.setProjectId("*");

        request.setOperations(List.of(op1, op2));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response = controller
                .batchUpsertUserRuleMappingsScoped(
                        "Bearer " + operatorToken,
                        targetUserId,
                        collectionId,
                        request,
                        httpRequest
                );

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());
        // One result per requested operation, two in total, even though only one row is expected
        // in the write below.
        assertEquals(2, body.getData().getResults().size());

        // verify without a count means saveAll must be called exactly once. Its argument must hold
        // a single user mapping for org-1 and "*", so the duplicate add is folded into the first
        // rather than saved twice.
        verify(userRuleMappingRepository).saveAll(argThat(argument -> {
            // argThat hands over an untyped argument, hence the unchecked cast to the Iterable
            // saveAll receives.
            Iterable<UserRuleMappingEntity> mappings = (Iterable<UserRuleMappingEntity>) argument;
            // A null argument fails the match instead of throwing inside the matcher.
            if (mappings == null) {
                return false;
            }
            // Copies the Iterable into a list so its size can be counted and its first element
            // read.
            List<UserRuleMappingEntity> materialized = new ArrayList<>();
            mappings.forEach(materialized::add);
            return materialized.size() == 1
                    && "user".equals(materialized.get(0).getRuleName())
                    && collectionId.equals(materialized.get(0).getCollectionId())
                    && "*".equals(materialized.get(0).getProjectId());
        }));
    }

    /**
     * Removes a stored mapping by id and adds one with the same rule, collection and project in
     * one batch. The test expects the stored row to be rewritten under its existing id rather than
     * deleted and inserted again.
     */
    @Test
    void batchUpsertScoped_shouldReuseExistingIdForRemoveAddSameKey() {
        UserDbService userDbService = mock(UserDbService.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        RuleService ruleService = mock(RuleService.class);

        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();
        UserManagementController controller = new UserManagementController(
                authorizationFacade,
                userDbService,
                permissionMappingService,
                userRuleMappingRepository,
                projectService,
                projectCollectionService,
                JWT,
                ssoUserGuardService,
                userService,
                ruleService,
                batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        String collectionId = "org-1";
        // The id of the stored row; the assertions look for it to survive the batch.
        Long existingId = 501L;

        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getRemoteAddr()).thenReturn("127.0.0.1");
        when(httpRequest.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(false);
        when(permissionMappingService.hasAdminAccessToCollection(operatorUserId, collectionId)).thenReturn(true);
        when(permissionMappingService.getTopAccessLevel(operatorUserId)).thenReturn("org-admin");
        when(permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId))).thenReturn("user");
        when(permissionMappingService.getAccessLevelPriority("org-admin")).thenReturn(3);
        when(permissionMappingService.getAccessLevelPriority("user")).thenReturn(1);

        when(projectCollectionService.findById(collectionId)).thenReturn(Optional.of(new ProjectCollection()));
        when(projectService.findByCollectionId(collectionId)).thenReturn(List.of(new Project()));
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);

        // The stored row matches the add exactly: rule "user", collection org-1, project "*", and
        // rule id 1, the same id getRuleIdByName("user") returns.
        UserRuleMappingEntity existing = new UserRuleMappingEntity();
        existing.setId(existingId);
        existing.setUserId(targetUserId);
        existing.setCollectionId(collectionId);
        existing.setProjectId("*");
        existing.setRuleName("user");
        existing.setRuleId(1L);

        // Both the first and later snapshots still contain the row, as it would look if nothing
        // were deleted between reads.
        when(userRuleMappingRepository.findByUserId(targetUserId))
                .thenReturn(new ArrayList<>(List.of(existing)))
                .thenReturn(new ArrayList<>(List.of(existing)));

        BatchUserRoleMappingUpsertRequest request = new BatchUserRoleMappingUpsertRequest();
        request.setFirstName("Alice");
        request.setLastName("Smith");

        // A remove names only the mapping id; rule, collection and project come from the stored
        // row.
        BatchUserRoleMappingUpsertRequest.Operation removeOp = new BatchUserRoleMappingUpsertRequest.Operation();
        removeOp.setAction("remove");
        removeOp.setMappingId(existingId);

        BatchUserRoleMappingUpsertRequest.Operation addOp = new BatchUserRoleMappingUpsertRequest.Operation();
        addOp.setAction("add");
        addOp.setRuleName("user");
        addOp.setCollectionId(collectionId);
        addOp.setProjectId("*");

        // Order matters here: the remove comes first and the add then restores the same key, so
        // the net effect on that key is no change.
        request.setOperations(List.of(removeOp, addOp));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response = controller
                .batchUpsertUserRuleMappingsScoped(
                        "Bearer " + operatorToken,
                        targetUserId,
                        collectionId,
                        request,
                        httpRequest
                );

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());

        // No delete reaches the repository for id 501, even though a remove was requested.
        verify(userRuleMappingRepository, never()).deleteById(eq(existingId));
        // The single saved entity keeps id 501, so the add is written onto the existing row
        // instead of creating a new one.
        verify(userRuleMappingRepository).saveAll(argThat(argument -> {
            Iterable<UserRuleMappingEntity> mappings = (Iterable<UserRuleMappingEntity>) argument;
            List<UserRuleMappingEntity> materialized = new ArrayList<>();
            mappings.forEach(materialized::add);
            return materialized.size() == 1 && existingId.equals(materialized.get(0).getId());
        }));
    }

    /**
     * Updates a project-admin row into a collection-wide user mapping, then removes a
     * project-level user row. Checked in request order, the state after the update alone
     * conflicts. The test expects the batch to be judged on its end state and succeed.
     */
    @Test
    void batchUpsertScoped_shouldSucceedWhenIntermediateStateConflictsButFinalStateValid() {
        UserDbService userDbService = mock(UserDbService.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        RuleService ruleService = mock(RuleService.class);

        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();
        UserManagementController controller = new UserManagementController(
                authorizationFacade,
                userDbService,
                permissionMappingService,
                userRuleMappingRepository,
                projectService,
                projectCollectionService,
                JWT,
                ssoUserGuardService,
                userService,
                ruleService,
                batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        String collectionId = "org-1";
        // Ids of the two stored rows: 700 is the one being updated, 701 the one being removed.
        Long projectAdminId = 700L;
        Long projectUserId = 701L;
        String projectId = "project-1";

        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getRemoteAddr()).thenReturn("127.0.0.1");
        when(httpRequest.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(false);
        when(permissionMappingService.hasAdminAccessToCollection(operatorUserId, collectionId)).thenReturn(true);
        when(permissionMappingService.getTopAccessLevel(operatorUserId)).thenReturn("org-admin");
        // The target starts as project-admin, priority 2, still below the operator's 3. The user
        // priority is also stubbed because after the update the target's mappings hold that rule.
        when(permissionMappingService.getTopAccessLevel(String.valueOf(targetUserId))).thenReturn("project-admin");
        when(permissionMappingService.getAccessLevelPriority("org-admin")).thenReturn(3);
        when(permissionMappingService.getAccessLevelPriority("project-admin")).thenReturn(2);
        when(permissionMappingService.getAccessLevelPriority("user")).thenReturn(1);

        when(projectCollectionService.findById(collectionId)).thenReturn(Optional.of(new ProjectCollection()));
        Project project = new Project();
        project.setId(projectId);
        project.setCollectionId(collectionId);
        when(projectService.findById(projectId)).thenReturn(Optional.of(project));
        when(projectService.findByCollectionId(collectionId)).thenReturn(List.of(project));
        // Only "user" needs a rule id, since the update moves row 700 to that rule and nothing
        // adds project-admin.
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);

        // Stored row 700: project-admin on project-1 in org-1.
        UserRuleMappingEntity existingProjectAdmin = new UserRuleMappingEntity();
        existingProjectAdmin.setId(projectAdminId);
        existingProjectAdmin.setUserId(targetUserId);
        existingProjectAdmin.setCollectionId(collectionId);
        existingProjectAdmin.setProjectId(projectId);
        existingProjectAdmin.setRuleName("project-admin");
        existingProjectAdmin.setRuleId(2L);

        // Stored row 701: user on the same project, the row the remove operation targets.
        UserRuleMappingEntity existingProjectUser = new UserRuleMappingEntity();
        existingProjectUser.setId(projectUserId);
        existingProjectUser.setUserId(targetUserId);
        existingProjectUser.setCollectionId(collectionId);
        existingProjectUser.setProjectId(projectId);
        existingProjectUser.setRuleName("user");
        existingProjectUser.setRuleId(1L);

        // The shape row 700 takes after the update: same id, now rule "user" on "*". The refreshed
        // snapshot returns it.
        UserRuleMappingEntity persistedUserStar = new UserRuleMappingEntity();
        persistedUserStar.setId(projectAdminId);
        persistedUserStar.setUserId(targetUserId);
        persistedUserStar.setCollectionId(collectionId);
        persistedUserStar.setProjectId("*");
        persistedUserStar.setRuleName("user");
        persistedUserStar.setRuleId(1L);

        // Initial snapshot simulates transient ordering conflict; refreshed final snapshot only has user/* left.
        when(userRuleMappingRepository.findByUserId(targetUserId))
                .thenReturn(new ArrayList<>(List.of(existingProjectAdmin, existingProjectUser)))
                .thenReturn(new ArrayList<>(List.of(persistedUserStar)));

        BatchUserRoleMappingUpsertRequest request = new BatchUserRoleMappingUpsertRequest();
        request.setFirstName("Alice");
        request.setLastName("Smith");

        // Applied before the remove, this leaves a collection-wide user mapping next to row 701's
        // project-level user mapping on project-1. That is the passing conflict the batch must
        // tolerate.
        BatchUserRoleMappingUpsertRequest.Operation updateOp = new BatchUserRoleMappingUpsertRequest.Operation();
        updateOp.setAction("update");
        updateOp.setMappingId(projectAdminId);
        updateOp.setRuleName("user");
        updateOp.setCollectionId(collectionId);
        updateOp.setProjectId("*");

        // Removing row 701 clears the overlap, leaving only the collection-wide user mapping.
        BatchUserRoleMappingUpsertRequest.Operation removeOp = new BatchUserRoleMappingUpsertRequest.Operation();
        removeOp.setAction("remove");
        removeOp.setMappingId(projectUserId);

        // Update first, then remove, which is the order that produces the passing conflict.
        request.setOperations(List.of(updateOp, removeOp));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response = controller
                .batchUpsertUserRuleMappingsScoped(
                        "Bearer " + operatorToken,
                        targetUserId,
                        collectionId,
                        request,
                        httpRequest
                );

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());
        // Both operations report results, and the overall success flag holds despite the conflict
        // part-way through the batch.
        assertEquals(2, body.getData().getResults().size());

        // Exactly one saveAll, holding one entity with rule "user" on "*". The entity's id and the
        // fate of row 701 are not checked here.
        verify(userRuleMappingRepository).saveAll(argThat(argument -> {
            Iterable<UserRuleMappingEntity> mappings = (Iterable<UserRuleMappingEntity>) argument;
            List<UserRuleMappingEntity> materialized = new ArrayList<>();
            mappings.forEach(materialized::add);
            return materialized.size() == 1
                    && "user".equals(materialized.get(0).getRuleName())
                    && "*".equals(materialized.get(0).getProjectId());
        }));
    }
}
