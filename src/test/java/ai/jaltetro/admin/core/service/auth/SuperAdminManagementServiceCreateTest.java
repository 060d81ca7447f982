/*
 * Checks SuperAdminManagementService.createSuperAdmin against mocked collaborators. Each test
 * builds ten fresh Mockito mocks, passes them through newService, stubs only the calls its case
 * needs, and then submits a CreateSuperAdminRequest. The first test makes the authorization check
 * throw. The second stubs the repositories so creation completes. The last three supply provision
 * mappings that are expected to be refused with a specific IllegalArgumentException message. No
 * state is shared between tests, because every mock and the service are local to one method.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.CreateSuperAdminRequest;
import ai.jaltetro.admin.core.entity.auth.RoleEntity;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.repository.auth.RoleRepository;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperationAuditLogRepository;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperatorWhitelistRepository;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class SuperAdminManagementServiceCreateTest {

    /**
     * Stubs hashPassword on the given mock before constructing the service, so every test's
     * service gets "hashed" for any non-null password instead of Mockito's default null; the
     * arguments are passed to the constructor in the same order they are received.
     */
    private SuperAdminManagementService newService(AuthorizationFacade authorizationFacade,
                                                   SuperAdminOperatorWhitelistRepository whitelistRepository,
                                                   SuperAdminOperationAuditLogRepository auditLogRepository,
                                                   UserRepository userRepository,
                                                   UserRuleMappingRepository userRuleMappingRepository,
                                                   RoleRepository roleRepository,
                                                   ProjectService projectService,
                                                   ProjectCollectionService projectCollectionService,
                                                   RuleService ruleService,
                                                   PasswordSecurityService passwordSecurityService) {
        when(passwordSecurityService.hashPassword(anyString())).thenReturn("hashed");
        return new SuperAdminManagementService(
                authorizationFacade,
                whitelistRepository,
                auditLogRepository,
                userRepository,
                userRuleMappingRepository,
                roleRepository,
                projectService,
                projectCollectionService,
                ruleService,
                passwordSecurityService
        );
    }

    @Test
    void createSuperAdmin_rejectsSsoOperator() {
        // Every collaborator is a plain mock, so any call not stubbed below returns Mockito's
        // defaults: null for objects, false for booleans, an empty Optional for Optional results,
        // and nothing for void methods.
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = mock(SuperAdminOperatorWhitelistRepository.class);
        SuperAdminOperationAuditLogRepository auditLogRepository = mock(SuperAdminOperationAuditLogRepository.class);
        UserRepository userRepository = mock(UserRepository.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        RoleRepository roleRepository = mock(RoleRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);

        // The service is built before the test registers its own stubs; this works because Mockito
        // applies a stub to any call made after it is registered, and createSuperAdmin is only
        // invoked at the end.
        SuperAdminManagementService service = newService(
                authorizationFacade,
                whitelistRepository,
                auditLogRepository,
                userRepository,
                userRuleMappingRepository,
                roleRepository,
                projectService,
                projectCollectionService,
                ruleService,
                passwordSecurityService
        );

        // doThrow is needed because assertCanCreateSuperAdmin is void and cannot be stubbed
        // through when(); the stub matches only operator 10L, so any other id would pass the check
        // silently.
        doThrow(new SecurityException("SSO_OPERATOR_CREATE_FORBIDDEN")).when(authorizationFacade).assertCanCreateSuperAdmin(10L);

        // The request is otherwise well formed and carries no provision mappings, so the exception
        // asserted below is the one stubbed on the facade.
        CreateSuperAdminRequest request = new CreateSuperAdminRequest();
        request.setEmail("a@example.com");
        request.setPassword("password12345");
        request.setFirstName("Test");
        request.setLastName("User");
        // List.of() supplies an empty, immutable mapping list rather than null.
        request.setProvisionMappings(List.of());

        // assertThrows returns the caught exception, which lets the next line compare its message
        // with the text given to doThrow.
        SecurityException ex = assertThrows(
                SecurityException.class,
                () -> service.createSuperAdmin(10L, request, "127.0.0.1", "test-agent")
        );
        assertEquals("SSO_OPERATOR_CREATE_FORBIDDEN", ex.getMessage());
    }

    @Test
    void createSuperAdmin_allowsLocalOperator_whenRepositoriesAllow() {
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = mock(SuperAdminOperatorWhitelistRepository.class);
        SuperAdminOperationAuditLogRepository auditLogRepository = mock(SuperAdminOperationAuditLogRepository.class);
        UserRepository userRepository = mock(UserRepository.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        RoleRepository roleRepository = mock(RoleRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);

        SuperAdminManagementService service = newService(
                authorizationFacade,
                whitelistRepository,
                auditLogRepository,
                userRepository,
                userRuleMappingRepository,
                roleRepository,
                projectService,
                projectCollectionService,
                ruleService,
                passwordSecurityService
        );

        // doNothing is already Mockito's default for void methods; stating it for 11L makes the
        // passing authorization explicit.
        doNothing().when(authorizationFacade).assertCanCreateSuperAdmin(11L);
        // With existsByEmail answering false, the email appears unused; save(any()) then returns a
        // prepared entity with id 99 instead of the null a bare mock would give.
        when(userRepository.existsByEmail("b@example.com")).thenReturn(false);
        UserEntity saved = new UserEntity();
        saved.setId(99L);
        saved.setEmail("b@example.com");
        when(userRepository.save(any())).thenReturn(saved);
        RoleEntity role = new RoleEntity();
        role.setId(1L);
        role.setName("super-admin");
        // The "super-admin" role lookup returns a present Optional; if it were unstubbed,
        // findByName would yield an empty Optional.
        when(roleRepository.findByName("super-admin")).thenReturn(Optional.of(role));
        // thenAnswer hands back the first argument given to save, so mapping and audit rows come
        // back as the objects the service built rather than null.
        when(userRuleMappingRepository.save(any())).thenAnswer(inv -> inv.getArgument(0));
        when(auditLogRepository.save(any())).thenAnswer(inv -> inv.getArgument(0));

        CreateSuperAdminRequest request = new CreateSuperAdminRequest();
        request.setEmail("b@example.com");
        request.setPassword("password12345");
        request.setFirstName("Local");
        request.setLastName("Operator");
        request.setProvisionMappings(List.of());

        // Only the absence of an exception is asserted; no interaction with the repositories is
        // verified.
        assertDoesNotThrow(() -> service.createSuperAdmin(11L, request, "127.0.0.1", "test-agent"));
    }

    @Test
    void createSuperAdmin_rejectsDuplicateProvisionMappings() {
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = mock(SuperAdminOperatorWhitelistRepository.class);
        SuperAdminOperationAuditLogRepository auditLogRepository = mock(SuperAdminOperationAuditLogRepository.class);
        UserRepository userRepository = mock(UserRepository.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        RoleRepository roleRepository = mock(RoleRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);

        SuperAdminManagementService service = newService(
                authorizationFacade,
                whitelistRepository,
                auditLogRepository,
                userRepository,
                userRuleMappingRepository,
                roleRepository,
                projectService,
                projectCollectionService,
                ruleService,
                passwordSecurityService
        );

        doNothing().when(authorizationFacade).assertCanCreateSuperAdmin(11L);
        // findById("org-1") returns a present, empty ProjectCollection, so the collection named in
        // the mapping rows resolves.
        when(projectCollectionService.findById("org-1")).thenReturn(Optional.of(new ProjectCollection()));

        // row1 and row2 match on rule name, collection id and the "*" project; this identical pair
        // is the duplicate the test expects to be rejected with ROLE_DUPLICATE_MAPPING.
        CreateSuperAdminRequest.ProvisionMappingRequest row1 = new CreateSuperAdminRequest.ProvisionMappingRequest();
        row1.setRuleName("org-admin");
        row1.setCollectionId("org-1");
        row1.setProjectId("*");

        CreateSuperAdminRequest.ProvisionMappingRequest row2 = new CreateSuperAdminRequest.ProvisionMappingRequest();
        row2.setRuleName("org-admin");
        row2.setCollectionId("org-1");
        row2.setProjectId("*");

        CreateSuperAdminRequest request = new CreateSuperAdminRequest();
        request.setEmail("dup@example.com");
        request.setPassword("password12345");
        request.setFirstName("Dup");
        request.setLastName("Case");
        // List.of keeps both rows in order, and unlike a Set a List allows equal entries, so both
        // rows reach the service.
        request.setProvisionMappings(List.of(row1, row2));

        IllegalArgumentException ex = assertThrows(
                IllegalArgumentException.class,
                () -> service.createSuperAdmin(11L, request, "127.0.0.1", "test-agent")
        );
        assertEquals("ROLE_DUPLICATE_MAPPING", ex.getMessage());
    }

    @Test
    void createSuperAdmin_rejectsOrgCoverageConflict() {
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = mock(SuperAdminOperatorWhitelistRepository.class);
        SuperAdminOperationAuditLogRepository auditLogRepository = mock(SuperAdminOperationAuditLogRepository.class);
        UserRepository userRepository = mock(UserRepository.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        RoleRepository roleRepository = mock(RoleRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);

        SuperAdminManagementService service = newService(
                authorizationFacade,
                whitelistRepository,
                auditLogRepository,
                userRepository,
                userRuleMappingRepository,
                roleRepository,
                projectService,
                projectCollectionService,
                ruleService,
                passwordSecurityService
        );

        doNothing().when(authorizationFacade).assertCanCreateSuperAdmin(11L);
        when(projectCollectionService.findById("org-1")).thenReturn(Optional.of(new ProjectCollection()));

        // An "org-admin" row and a "user" row share collection "org-1" and project "*". Their rule
        // names differ, so unlike the duplicate test the rows are not identical, and the expected
        // message is ROLE_CONFLICT_ORG_ADMIN_COVERAGE.
        CreateSuperAdminRequest.ProvisionMappingRequest orgAdmin = new CreateSuperAdminRequest.ProvisionMappingRequest();
        orgAdmin.setRuleName("org-admin");
        orgAdmin.setCollectionId("org-1");
        orgAdmin.setProjectId("*");

        CreateSuperAdminRequest.ProvisionMappingRequest userScoped = new CreateSuperAdminRequest.ProvisionMappingRequest();
        userScoped.setRuleName("user");
        userScoped.setCollectionId("org-1");
        userScoped.setProjectId("*");

        CreateSuperAdminRequest request = new CreateSuperAdminRequest();
        request.setEmail("conflict@example.com");
        request.setPassword("password12345");
        request.setFirstName("Conflict");
        request.setLastName("Case");
        request.setProvisionMappings(List.of(orgAdmin, userScoped));

        IllegalArgumentException ex = assertThrows(
                IllegalArgumentException.class,
                () -> service.createSuperAdmin(11L, request, "127.0.0.1", "test-agent")
        );
        assertEquals("ROLE_CONFLICT_ORG_ADMIN_COVERAGE", ex.getMessage());
    }

    @Test
    void createSuperAdmin_rejectsInvalidProjectBinding() {
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = mock(SuperAdminOperatorWhitelistRepository.class);
        SuperAdminOperationAuditLogRepository auditLogRepository = mock(SuperAdminOperationAuditLogRepository.class);
        UserRepository userRepository = mock(UserRepository.class);
        UserRuleMappingRepository userRuleMappingRepository = mock(UserRuleMappingRepository.class);
        RoleRepository roleRepository = mock(RoleRepository.class);
        ProjectService projectService = mock(ProjectService.class);
        ProjectCollectionService projectCollectionService = mock(ProjectCollectionService.class);
        RuleService ruleService = mock(RuleService.class);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);

        SuperAdminManagementService service = newService(
                authorizationFacade,
                whitelistRepository,
                auditLogRepository,
                userRepository,
                userRuleMappingRepository,
                roleRepository,
                projectService,
                projectCollectionService,
                ruleService,
                passwordSecurityService
        );

        doNothing().when(authorizationFacade).assertCanCreateSuperAdmin(11L);
        when(projectCollectionService.findById("org-1")).thenReturn(Optional.of(new ProjectCollection()));

        // A single "project-admin" row bound to project "*" within "org-1" is expected to fail as
        // ROLE_BINDING_INVALID; with only one row, neither the duplicate case nor the coverage
        // pair from the earlier tests is present.
        CreateSuperAdminRequest.ProvisionMappingRequest projectAdmin = new CreateSuperAdminRequest.ProvisionMappingRequest();
        projectAdmin.setRuleName("project-admin");
        projectAdmin.setCollectionId("org-1");
        projectAdmin.setProjectId("*");

        CreateSuperAdminRequest request = new CreateSuperAdminRequest();
        request.setEmail("binding@example.com");
        request.setPassword("password12345");
        request.setFirstName("Binding");
        request.setLastName("Case");
        request.setProvisionMappings(List.of(projectAdmin));

        IllegalArgumentException ex = assertThrows(
                IllegalArgumentException.class,
                () -> service.createSuperAdmin(11L, request, "127.0.0.1", "test-agent")
        );
        assertEquals("ROLE_BINDING_INVALID", ex.getMessage());
    }
}
