/*
 * Tests the admin controller's single-mapping update and its batch role-mapping upsert by calling
 * the controller directly. Every collaborator is mocked except the real batch-support service and
 * one shared token service. Each test builds fresh mocks and a fresh controller and mints a bearer
 * token for operator "10". It grants that operator global user-management access, marks target
 * user 20 as not protected, and stubs only the repository, project and rule lookups its scenario
 * needs. Assertions read the ApiResponse code, message and data, and Mockito verifications prove
 * which user or mapping writes did or did not happen.
 */
package ai.jaltetro.admin.core.controller.admin;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertRequest;
import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRuleMappingRequest;
import ai.jaltetro.admin.core.dto.auth.UserRuleMappingDetailResponse;
import ai.jaltetro.admin.core.entity.auth.User;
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
import ai.jaltetro.admin.core.service.auth.UserRuleMappingService;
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
import static org.mockito.AdditionalAnswers.returnsFirstArg;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.notNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class AdminUserControllerTest {

    /**
     * One token service is shared by all tests and passed into every controller, so each operator
     * token is signed by the same instance the controller is given.
     */
    private static final JwtTokenService JWT = new JwtTokenService("test-only-jwt-signing-secret-placeholder-must-be-at-least-32-characters");

    /**
     * Makes the target-user lookup return a user whose id matches the target and whose register
     * source is BANK_SSO, with names left unset. findById is keyed by the String form of the id,
     * so 20L becomes "20". The last test shows that a LOCAL user with no first name makes the
     * batch fail with PROFILE_FIRST_NAME_REQUIRED, so batch tests that must reach role checks use
     * this helper instead.
     */
    private static void stubNonEditableProfileTarget(UserService userService, Long targetUserId) {
        User u = new User();
        u.setId(String.valueOf(targetUserId));
        u.setRegisterSource("BANK_SSO");
        when(userService.findById(String.valueOf(targetUserId))).thenReturn(Optional.of(u));
    }

    /**
     * Changing a mapping's rule name must also change its rule id. The stored mapping has rule
     * "user" with id 1, the request asks for "org-admin", and the response must carry 2, the id
     * stubbed for "org-admin", rather than the stale 1.
     */
    @Test
    void updateUserRuleMapping_shouldSyncRuleIdWithRuleName() {
        // All mocks are created inside the test rather than as fields, so stubs and verifications
        // from one test can never leak into another.
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserDbService userDbService = mock(UserDbService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserRuleMappingService userRuleMappingService = mock(UserRuleMappingService.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        // The batch-support service is the real class, not a mock, so whatever logic it holds runs
        // unmocked in every test.
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();

        // Arguments follow the controller's constructor order. JWT here is the same instance that
        // signs operatorToken below.
        AdminUserController controller = new AdminUserController(
            authorizationFacade,
            permissionMappingService,
            userDbService,
            userRuleMappingRepository,
            userRuleMappingService,
            projectService,
            projectCollectionService,
            ruleService,
            JWT,
            ssoUserGuardService,
            userService,
            batchUpsertSupportService
        );

        String operatorUserId = "10";
        // The token subject is "10", and the access stubs below answer only for that exact string.
        // A controller that took the operator id from anywhere else would get Mockito defaults
        // such as false.
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        Long mappingId = 100L;
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Every header read returns null and the remote address is fixed, so any client-address
        // lookup has only getRemoteAddr to go on.
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getHeader(anyString())).thenReturn(null);

        // Userservice is not stubbed in this test, so its Optional-returning lookups give
        // Mockito's default empty Optional.
        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(authorizationFacade.isProtectedWhitelistUser(targetUserId)).thenReturn(false);
        // The operator's top level, super-admin, gets priority 4 and the requested org-admin gets
        // 3, so any comparison of the two ranks the operator higher.
        when(permissionMappingService.getTopAccessLevel(operatorUserId)).thenReturn("super-admin");
        when(permissionMappingService.getAccessLevelPriority("super-admin")).thenReturn(4);
        when(permissionMappingService.getAccessLevelPriority("org-admin")).thenReturn(3);
        // Only "org-admin" resolves to a rule id. Any other name returns Mockito's default null.
        when(ruleService.getRuleIdByName("org-admin")).thenReturn(2L);

        Project project = new Project();
        // One project is registered under "org-1", the collection the existing mapping belongs to.
        when(projectService.findByCollectionId("org-1")).thenReturn(List.of(project));

        UserRuleMappingEntity existing = new UserRuleMappingEntity();
        existing.setId(mappingId);
        existing.setUserId(targetUserId);
        existing.setCollectionId("org-1");
        existing.setProjectId("project-1");
        existing.setRuleName("user");
        existing.setRuleId(1L);
        // Lookup by mapping id and lookup by user id hand back the same entity instance, so a
        // change made through one path is visible through the other.
        when(userRuleMappingRepository.findById(mappingId)).thenReturn(Optional.of(existing));
        when(userRuleMappingRepository.findByUserId(targetUserId)).thenReturn(List.of(existing));
        // save echoes its argument, so the response data reflects exactly the entity the
        // controller passed to save.
        when(userRuleMappingRepository.save(notNull())).thenAnswer(returnsFirstArg());

        UpdateUserRuleMappingRequest updateRequest = new UpdateUserRuleMappingRequest();
        updateRequest.setRuleName("org-admin");
        // Besides the rule name, the request moves the mapping from "project-1" to "*".
        updateRequest.setProjectId("*");

        ResponseEntity<ApiResponse<UserRuleMappingDetailResponse>> response =
            controller.updateUserRuleMapping("Bearer " + operatorToken, targetUserId, mappingId, updateRequest, request);

        ApiResponse<UserRuleMappingDetailResponse> body = response.getBody();
        assertNotNull(body);
        // The body carries its own code, separate from the HTTP status of the ResponseEntity, and
        // the tests check only the body code.
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertEquals("org-admin", body.getData().getRuleName());
        // If this were 1, the name would have changed while the old rule id was kept.
        assertEquals(2L, body.getData().getRuleId());
    }

    /**
     * Two adds in "org-1" must be refused as a whole with 409 ROLE_PROJECT_SLOT_OVERFLOW: "user"
     * at "*" and "project-admin" at "project-1". Neither the user profile nor any mapping may be
     * written.
     */
    @Test
    void batchUpsert_shouldRejectWholeBatch_whenConflictExists() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserDbService userDbService = mock(UserDbService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserRuleMappingService userRuleMappingService = mock(UserRuleMappingService.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        // Setup is identical to the first test; only the stubs after the controller differ.
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();

        AdminUserController controller = new AdminUserController(
            authorizationFacade,
            permissionMappingService,
            userDbService,
            userRuleMappingRepository,
            userRuleMappingService,
            projectService,
            projectCollectionService,
            ruleService,
            JWT,
            ssoUserGuardService,
            userService,
            batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(authorizationFacade.isProtectedWhitelistUser(targetUserId)).thenReturn(false);
        // BANK_SSO keeps the profile-name rejection seen in the last test from pre-empting the
        // role conflict.
        stubNonEditableProfileTarget(userService, targetUserId);

        // The user starts with no mappings, so the conflict can only come from the two operations
        // in the request.
        when(userRuleMappingRepository.findByUserId(targetUserId)).thenReturn(new ArrayList<>());
        // The collection exists, the project exists, and "project-1" belongs to "org-1". The 409
        // therefore cannot come from an unknown collection, a missing project or a project outside
        // its collection.
        when(projectCollectionService.findById("org-1")).thenReturn(Optional.of(new ProjectCollection()));
        Project project = new Project();
        project.setId("project-1");
        project.setCollectionId("org-1");
        when(projectService.findById("project-1")).thenReturn(Optional.of(project));
        when(projectService.findByCollectionId("org-1")).thenReturn(List.of(project));
        // Both rule names resolve, which rules out an unknown-rule rejection.
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);
        when(ruleService.getRuleIdByName("project-admin")).thenReturn(2L);

        BatchUserRoleMappingUpsertRequest batchRequest = new BatchUserRoleMappingUpsertRequest();
        BatchUserRoleMappingUpsertRequest.Operation op1 = new BatchUserRoleMappingUpsertRequest.Operation();
        op1.setAction("add");
        op1.setRuleName("user");
        op1.setCollectionId("org-1");
        op1.setProjectId("*");
        BatchUserRoleMappingUpsertRequest.Operation op2 = new BatchUserRoleMappingUpsertRequest.Operation();
        op2.setAction("add");
        op2.setRuleName("project-admin");
        op2.setCollectionId("org-1");
        op2.setProjectId("project-1");
        batchRequest.setOperations(List.of(op1, op2));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response =
            controller.batchUpsertUserRuleMappings("Bearer " + operatorToken, targetUserId, batchRequest, request);

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(409, body.getCode());
        // The message is the code name itself, compared as a plain string.
        assertEquals("ROLE_PROJECT_SLOT_OVERFLOW", body.getMessage());
        // A rejected batch carries no per-operation data at all.
        assertNull(body.getData());

        // never() on updateUser and saveAll proves the rejection happens before any write, so no
        // part of the batch is stored.
        verify(userDbService, never()).updateUser(eq(targetUserId), any());
        verify(userRuleMappingRepository, never()).saveAll(any());
    }

    /**
     * Two identical adds must succeed and yield one result per operation, yet persist a single
     * mapping. Identical means same rule, collection and project, so duplicate keys inside one
     * batch collapse instead of failing.
     */
    @Test
    void batchUpsert_shouldNoOpWhenOperationsContainSameUniqueKey() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserDbService userDbService = mock(UserDbService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserRuleMappingService userRuleMappingService = mock(UserRuleMappingService.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();

        AdminUserController controller = new AdminUserController(
            authorizationFacade,
            permissionMappingService,
            userDbService,
            userRuleMappingRepository,
            userRuleMappingService,
            projectService,
            projectCollectionService,
            ruleService,
            JWT,
            ssoUserGuardService,
            userService,
            batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(authorizationFacade.isProtectedWhitelistUser(targetUserId)).thenReturn(false);
        // Same BANK_SSO target as the conflict test.
        stubNonEditableProfileTarget(userService, targetUserId);

        // The first findByUserId call gets one empty list and later calls get a second one. A
        // change the controller makes to the first list therefore does not show up in later reads.
        when(userRuleMappingRepository.findByUserId(targetUserId)).thenReturn(new ArrayList<>()).thenReturn(new ArrayList<>());
        when(projectCollectionService.findById("org-1")).thenReturn(Optional.of(new ProjectCollection()));
        // Only the collection's project list is stubbed, since both operations use "*" rather than
        // a project id.
        when(projectService.findByCollectionId("org-1")).thenReturn(List.of(new Project()));
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);

        BatchUserRoleMappingUpsertRequest batchRequest = new BatchUserRoleMappingUpsertRequest();
        BatchUserRoleMappingUpsertRequest.Operation op1 = new BatchUserRoleMappingUpsertRequest.Operation();
        op1.setAction("add");
        op1.setRuleName("user");
        op1.setCollectionId("org-1");
        op1.setProjectId("*");
        BatchUserRoleMappingUpsertRequest.Operation op2 = new BatchUserRoleMappingUpsertRequest.Operation();
        op2.setAction("add");
        op2.setRuleName("user");
        op2.setCollectionId("org-1");
        op2.setProjectId("*");
        batchRequest.setOperations(List.of(op1, op2));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response =
            controller.batchUpsertUserRuleMappings("Bearer " + operatorToken, targetUserId, batchRequest, request);

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());
        // Each of the two operations gets its own result entry, even though only one row is saved.
        assertEquals(2, body.getData().getResults().size());

        // The matcher copies the saved Iterable into a list and accepts only a single mapping:
        // "user", "org-1", "*". The null check keeps the lambda from throwing if Mockito matches
        // against a null argument.
        verify(userRuleMappingRepository).saveAll(argThat(candidate -> {
            if (candidate == null) {
                return false;
            }
            List<UserRuleMappingEntity> mappings = new ArrayList<>();
            candidate.forEach(item -> mappings.add(item));
            return mappings.size() == 1
                && "user".equals(mappings.get(0).getRuleName())
                && "org-1".equals(mappings.get(0).getCollectionId())
                && "*".equals(mappings.get(0).getProjectId());
        }));
    }

    /**
     * Removing mapping 502 and adding the same rule, collection and project in one batch must keep
     * id 502. No deleteById may run for it, and saveAll must receive one entity whose id is still
     * 502.
     */
    @Test
    void batchUpsert_shouldReuseExistingIdForRemoveAddSameKey() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserDbService userDbService = mock(UserDbService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserRuleMappingService userRuleMappingService = mock(UserRuleMappingService.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();

        AdminUserController controller = new AdminUserController(
            authorizationFacade,
            permissionMappingService,
            userDbService,
            userRuleMappingRepository,
            userRuleMappingService,
            projectService,
            projectCollectionService,
            ruleService,
            JWT,
            ssoUserGuardService,
            userService,
            batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        // 502 is the id of the single stored mapping, reused below both as the remove target and
        // in the saveAll check.
        Long existingId = 502L;
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(authorizationFacade.isProtectedWhitelistUser(targetUserId)).thenReturn(false);
        stubNonEditableProfileTarget(userService, targetUserId);
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);
        when(projectCollectionService.findById("org-1")).thenReturn(Optional.of(new ProjectCollection()));
        when(projectService.findByCollectionId("org-1")).thenReturn(List.of(new Project()));

        UserRuleMappingEntity existing = new UserRuleMappingEntity();
        existing.setId(existingId);
        existing.setUserId(targetUserId);
        existing.setCollectionId("org-1");
        existing.setProjectId("*");
        existing.setRuleName("user");
        existing.setRuleId(1L);
        // The first two findByUserId calls each get their own ArrayList holding the same entity,
        // so a removal applied to one list is not visible in the other.
        when(userRuleMappingRepository.findByUserId(targetUserId)).thenReturn(new ArrayList<>(List.of(existing))).thenReturn(new ArrayList<>(List.of(existing)));

        BatchUserRoleMappingUpsertRequest batchRequest = new BatchUserRoleMappingUpsertRequest();
        BatchUserRoleMappingUpsertRequest.Operation removeOp = new BatchUserRoleMappingUpsertRequest.Operation();
        removeOp.setAction("remove");
        // A remove names only the mapping id; it sets no rule, collection or project.
        removeOp.setMappingId(existingId);
        BatchUserRoleMappingUpsertRequest.Operation addOp = new BatchUserRoleMappingUpsertRequest.Operation();
        addOp.setAction("add");
        addOp.setRuleName("user");
        addOp.setCollectionId("org-1");
        addOp.setProjectId("*");
        batchRequest.setOperations(List.of(removeOp, addOp));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response =
            controller.batchUpsertUserRuleMappings("Bearer " + operatorToken, targetUserId, batchRequest, request);

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());

        // Having no deleteById(502), together with a saved id of 502, shows that the remove and
        // the add on the same key became a kept row rather than a delete followed by an insert.
        verify(userRuleMappingRepository, never()).deleteById(eq(existingId));
        verify(userRuleMappingRepository).saveAll(argThat(candidate -> {
            List<UserRuleMappingEntity> mappings = new ArrayList<>();
            candidate.forEach(item -> mappings.add(item));
            return mappings.size() == 1 && Long.valueOf(existingId).equals(mappings.get(0).getId());
        }));
    }

    /**
     * Applied one by one, these operations pass through a state with "user" at "*" next to "user"
     * at "project-1" in "org-1". The batch must still succeed and save only the "*" mapping, so
     * the outcome has to depend on the final set of mappings.
     */
    @Test
    void batchUpsert_shouldSucceedWhenIntermediateStateConflictsButFinalStateValid() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserDbService userDbService = mock(UserDbService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserRuleMappingService userRuleMappingService = mock(UserRuleMappingService.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();

        AdminUserController controller = new AdminUserController(
            authorizationFacade,
            permissionMappingService,
            userDbService,
            userRuleMappingRepository,
            userRuleMappingService,
            projectService,
            projectCollectionService,
            ruleService,
            JWT,
            ssoUserGuardService,
            userService,
            batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        String collectionId = "org-1";
        String projectId = "project-1";
        // 800 is the project-admin mapping that gets updated; 801 is the project-level "user"
        // mapping that gets removed.
        Long projectAdminId = 800L;
        Long projectUserId = 801L;

        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(authorizationFacade.isProtectedWhitelistUser(targetUserId)).thenReturn(false);
        // As in the other batch tests, BANK_SSO lets the request reach the role checks.
        stubNonEditableProfileTarget(userService, targetUserId);
        when(projectCollectionService.findById(collectionId)).thenReturn(Optional.of(new ProjectCollection()));
        Project project = new Project();
        project.setId(projectId);
        project.setCollectionId(collectionId);
        when(projectService.findById(projectId)).thenReturn(Optional.of(project));
        when(projectService.findByCollectionId(collectionId)).thenReturn(List.of(project));
        when(ruleService.getRuleIdByName("user")).thenReturn(1L);

        UserRuleMappingEntity existingProjectAdmin = new UserRuleMappingEntity();
        existingProjectAdmin.setId(projectAdminId);
        existingProjectAdmin.setUserId(targetUserId);
        existingProjectAdmin.setCollectionId(collectionId);
        existingProjectAdmin.setProjectId(projectId);
        existingProjectAdmin.setRuleName("project-admin");
        existingProjectAdmin.setRuleId(2L);

        UserRuleMappingEntity existingProjectUser = new UserRuleMappingEntity();
        existingProjectUser.setId(projectUserId);
        existingProjectUser.setUserId(targetUserId);
        existingProjectUser.setCollectionId(collectionId);
        existingProjectUser.setProjectId(projectId);
        existingProjectUser.setRuleName("user");
        existingProjectUser.setRuleId(1L);

        // This mirrors what storage holds after the save: one "user" mapping at "*" that still
        // carries id 800, the id of the updated row.
        UserRuleMappingEntity persistedUserStar = new UserRuleMappingEntity();
        persistedUserStar.setId(projectAdminId);
        persistedUserStar.setUserId(targetUserId);
        persistedUserStar.setCollectionId(collectionId);
        persistedUserStar.setProjectId("*");
        persistedUserStar.setRuleName("user");
        persistedUserStar.setRuleId(1L);

        // The first read returns both pre-existing mappings and later reads return the saved
        // state. Each is a new ArrayList, so edits to the first do not alter the second.
        when(userRuleMappingRepository.findByUserId(targetUserId))
            .thenReturn(new ArrayList<>(List.of(existingProjectAdmin, existingProjectUser)))
            .thenReturn(new ArrayList<>(List.of(persistedUserStar)));

        BatchUserRoleMappingUpsertRequest batchRequest = new BatchUserRoleMappingUpsertRequest();
        BatchUserRoleMappingUpsertRequest.Operation updateOp = new BatchUserRoleMappingUpsertRequest.Operation();
        updateOp.setAction("update");
        updateOp.setMappingId(projectAdminId);
        updateOp.setRuleName("user");
        updateOp.setCollectionId(collectionId);
        updateOp.setProjectId("*");
        BatchUserRoleMappingUpsertRequest.Operation removeOp = new BatchUserRoleMappingUpsertRequest.Operation();
        removeOp.setAction("remove");
        removeOp.setMappingId(projectUserId);
        // The update comes before the remove, which is the order that creates the intermediate
        // overlap.
        batchRequest.setOperations(List.of(updateOp, removeOp));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response =
            controller.batchUpsertUserRuleMappings("Bearer " + operatorToken, targetUserId, batchRequest, request);

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        assertEquals(200, body.getCode());
        assertNotNull(body.getData());
        assertTrue(body.getData().isSuccess());
        assertEquals(2, body.getData().getResults().size());

        // Only a single "user" mapping at "*" is accepted. This means mapping 801 must be absent
        // and no second row may be saved.
        verify(userRuleMappingRepository).saveAll(argThat(candidate -> {
            List<UserRuleMappingEntity> mappings = new ArrayList<>();
            candidate.forEach(item -> mappings.add(item));
            return mappings.size() == 1
                && "user".equals(mappings.get(0).getRuleName())
                && "*".equals(mappings.get(0).getProjectId());
        }));
    }

    /**
     * A LOCAL user with no first name must be refused with PROFILE_FIRST_NAME_REQUIRED before any
     * role write, even though the single add is otherwise well formed.
     */
    @Test
    void batchUpsert_shouldRejectBlankNames_beforeRolePersist_forEditableRegisterSource() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        UserDbService userDbService = mock(UserDbService.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        UserRuleMappingService userRuleMappingService = mock(UserRuleMappingService.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        SsoUserGuardService ssoUserGuardService = mock(SsoUserGuardService.class);
        UserService userService = mock(UserService.class);
        UserRoleBatchUpsertSupportService batchUpsertSupportService = new UserRoleBatchUpsertSupportService();

        AdminUserController controller = new AdminUserController(
            authorizationFacade,
            permissionMappingService,
            userDbService,
            userRuleMappingRepository,
            userRuleMappingService,
            projectService,
            projectCollectionService,
            ruleService,
            JWT,
            ssoUserGuardService,
            userService,
            batchUpsertSupportService
        );

        String operatorUserId = "10";
        String operatorToken = JWT.generateToken(operatorUserId, "op");
        Long targetUserId = 20L;
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getHeader(anyString())).thenReturn(null);

        when(authorizationFacade.hasGlobalUserManagementAccess(operatorUserId)).thenReturn(true);
        when(authorizationFacade.isProtectedWhitelistUser(targetUserId)).thenReturn(false);
        // This user is built inline instead of through the helper because the register source
        // differs: LOCAL here, with the first name left unset.
        User u = new User();
        u.setId(String.valueOf(targetUserId));
        u.setRegisterSource("LOCAL");
        when(userService.findById(String.valueOf(targetUserId))).thenReturn(Optional.of(u));

        BatchUserRoleMappingUpsertRequest batchRequest = new BatchUserRoleMappingUpsertRequest();
        BatchUserRoleMappingUpsertRequest.Operation op = new BatchUserRoleMappingUpsertRequest.Operation();
        op.setAction("add");
        op.setRuleName("user");
        op.setCollectionId("org-1");
        op.setProjectId("*");
        // No collection, project or rule lookups are stubbed, yet the expected error is the
        // first-name one, so that check decides the response.
        batchRequest.setOperations(List.of(op));

        ResponseEntity<ApiResponse<BatchUserRoleMappingUpsertResponse>> response =
            controller.batchUpsertUserRuleMappings("Bearer " + operatorToken, targetUserId, batchRequest, request);

        ApiResponse<BatchUserRoleMappingUpsertResponse> body = response.getBody();
        assertNotNull(body);
        // The code comes from the ErrorCode constant, while the message is checked against the
        // constant's name written as a literal.
        assertEquals(ErrorCode.PROFILE_FIRST_NAME_REQUIRED.getCode(), body.getCode());
        assertEquals("PROFILE_FIRST_NAME_REQUIRED", body.getMessage());
        // As in the conflict test, neither the profile nor any mapping may be written when the
        // request is refused.
        verify(userDbService, never()).updateUser(eq(targetUserId), any());
        verify(userRuleMappingRepository, never()).saveAll(any());
    }
}
