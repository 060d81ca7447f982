/*
 * Covers getSuperAdminOperatorPermission across the four combinations of register source, BANK_SSO
 * or LOCAL, and whitelisted or not, with global access stubbed true each time. The mocks are plain
 * Mockito.mock without the extension, so unused stubs are not reported. RegisterSourcePolicy is a
 * real instance, so these results also depend on it treating "BANK_SSO" as SSO and "LOCAL" as not.
 * Expected outcome: manage follows the whitelist and create follows the register source.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.SuperAdminOperatorPermissionResponse;
import ai.jaltetro.admin.core.entity.auth.SuperAdminOperatorWhitelistEntity;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperatorWhitelistRepository;
import ai.jaltetro.admin.core.repository.auth.UserRepository;

import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class AuthorizationFacadeTest {

    @Test
    void getSuperAdminOperatorPermission_ssoWhitelisted_mayMaintainButNotCreate() {
        UserPermissionMappingService permissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = Mockito.mock(SuperAdminOperatorWhitelistRepository.class);
        UserRepository userRepository = Mockito.mock(UserRepository.class);
        // A real policy instance means isSsoRegistered is decided by its own code for the register
        // source set below, not by a stub.
        RegisterSourcePolicy registerSourcePolicy = new RegisterSourcePolicy();

        AuthorizationFacade facade = new AuthorizationFacade(
                permissionMappingService, whitelistRepository, userRepository, registerSourcePolicy);

        // The string "10" goes unparsed to the global-access stub, and the facade parses it to 10L
        // for the repository stubs. If the two ids disagreed, those stubs would miss and return
        // Mockito defaults.
        String operatorUserId = "10";
        Mockito.when(permissionMappingService.hasGlobalAccess(operatorUserId)).thenReturn(true);
        // "active" must equal the facade's status constant, or the lookup returns an empty
        // Optional and the operator counts as not whitelisted.
        Mockito.when(whitelistRepository.findByOperatorUserIdAndStatus(10L, "active"))
                .thenReturn(Optional.of(Mockito.mock(SuperAdminOperatorWhitelistEntity.class)));
        UserEntity operator = new UserEntity();
        operator.setId(10L);
        // This register source alone decides canCreateSuperAdmin.
        operator.setRegisterSource("BANK_SSO");
        Mockito.when(userRepository.findById(10L)).thenReturn(Optional.of(operator));

        SuperAdminOperatorPermissionResponse response = facade.getSuperAdminOperatorPermission(operatorUserId);
        Assertions.assertTrue(response.isCanManageSuperAdmin());
        // Whitelisting grants manage but does not lift the SSO ban on create.
        Assertions.assertFalse(response.isCanCreateSuperAdmin());
    }

    @Test
    void getSuperAdminOperatorPermission_localWhitelisted_mayCreate() {
        UserPermissionMappingService permissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = Mockito.mock(SuperAdminOperatorWhitelistRepository.class);
        UserRepository userRepository = Mockito.mock(UserRepository.class);
        RegisterSourcePolicy registerSourcePolicy = new RegisterSourcePolicy();

        AuthorizationFacade facade = new AuthorizationFacade(
                permissionMappingService, whitelistRepository, userRepository, registerSourcePolicy);

        String operatorUserId = "11";
        Mockito.when(permissionMappingService.hasGlobalAccess(operatorUserId)).thenReturn(true);
        Mockito.when(whitelistRepository.findByOperatorUserIdAndStatus(11L, "active"))
                .thenReturn(Optional.of(Mockito.mock(SuperAdminOperatorWhitelistEntity.class)));
        UserEntity operator = new UserEntity();
        operator.setId(11L);
        // A LOCAL source is not SSO, so create is allowed.
        operator.setRegisterSource("LOCAL");
        Mockito.when(userRepository.findById(11L)).thenReturn(Optional.of(operator));

        SuperAdminOperatorPermissionResponse response = facade.getSuperAdminOperatorPermission(operatorUserId);
        Assertions.assertTrue(response.isCanManageSuperAdmin());
        // Both capabilities are true here, and the reason code is not checked.
        Assertions.assertTrue(response.isCanCreateSuperAdmin());
    }

    @Test
    void getSuperAdminOperatorPermission_ssoNotWhitelisted_createDenied() {
        UserPermissionMappingService permissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = Mockito.mock(SuperAdminOperatorWhitelistRepository.class);
        UserRepository userRepository = Mockito.mock(UserRepository.class);
        RegisterSourcePolicy registerSourcePolicy = new RegisterSourcePolicy();

        AuthorizationFacade facade = new AuthorizationFacade(
                permissionMappingService, whitelistRepository, userRepository, registerSourcePolicy);

        String operatorUserId = "12";
        Mockito.when(permissionMappingService.hasGlobalAccess(operatorUserId)).thenReturn(true);
        // An empty Optional means the operator is not whitelisted, which denies manage.
        Mockito.when(whitelistRepository.findByOperatorUserIdAndStatus(12L, "active")).thenReturn(Optional.empty());
        UserEntity operator = new UserEntity();
        operator.setId(12L);
        operator.setRegisterSource("BANK_SSO");
        Mockito.when(userRepository.findById(12L)).thenReturn(Optional.of(operator));

        SuperAdminOperatorPermissionResponse response = facade.getSuperAdminOperatorPermission(operatorUserId);
        Assertions.assertFalse(response.isCanManageSuperAdmin());
        Assertions.assertFalse(response.isCanCreateSuperAdmin());
        // Both capabilities are denied, but the reported reason is the SSO one, which shows it
        // takes precedence over the whitelist reason.
        Assertions.assertEquals("SSO_OPERATOR_CREATE_FORBIDDEN", response.getReasonCode());
    }

    @Test
    void getSuperAdminOperatorPermission_localNotWhitelisted_stillMayCreate() {
        UserPermissionMappingService permissionMappingService = Mockito.mock(UserPermissionMappingService.class);
        SuperAdminOperatorWhitelistRepository whitelistRepository = Mockito.mock(SuperAdminOperatorWhitelistRepository.class);
        UserRepository userRepository = Mockito.mock(UserRepository.class);
        RegisterSourcePolicy registerSourcePolicy = new RegisterSourcePolicy();

        AuthorizationFacade facade = new AuthorizationFacade(
                permissionMappingService, whitelistRepository, userRepository, registerSourcePolicy);

        String operatorUserId = "13";
        Mockito.when(permissionMappingService.hasGlobalAccess(operatorUserId)).thenReturn(true);
        // Same setup as the previous test except for the LOCAL source, which isolates the effect
        // of register source.
        Mockito.when(whitelistRepository.findByOperatorUserIdAndStatus(13L, "active")).thenReturn(Optional.empty());
        UserEntity operator = new UserEntity();
        operator.setId(13L);
        operator.setRegisterSource("LOCAL");
        Mockito.when(userRepository.findById(13L)).thenReturn(Optional.of(operator));

        SuperAdminOperatorPermissionResponse response = facade.getSuperAdminOperatorPermission(operatorUserId);
        Assertions.assertFalse(response.isCanManageSuperAdmin());
        Assertions.assertTrue(response.isCanCreateSuperAdmin());
        // With create allowed, the missing whitelist entry becomes the reason reported.
        Assertions.assertEquals("SUPER_ADMIN_NOT_WHITELISTED", response.getReasonCode());
    }
}
