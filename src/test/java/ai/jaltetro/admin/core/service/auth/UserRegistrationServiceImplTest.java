/*
 * Tests UserRegistrationServiceImpl with Mockito mocks and a real JwtTokenService, covering a
 * successful registration that returns a token and user, the same flow checked only through its
 * collaborator calls, and rejection when registration is disabled. Each test builds its own mocks,
 * so stubbing in one test cannot leak into another.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.LoginResponse;
import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;
import ai.jaltetro.admin.core.dto.auth.UserDetailResponse;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.service.auth.impl.UserRegistrationServiceImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

public class UserRegistrationServiceImplTest {

    /**
     * A real instance, not a mock, is passed to every service built below, so the token checked in
     * the first test is not stubbed.
     */
    private static final JwtTokenService JWT = new JwtTokenService(
            "placeholder-jwt-signing-secret-at-least-32-characters-long"
    );

    @Test
    void register_should_return_login_response_without_default_organization_creation() {
        UserDbService userDbService = mock(UserDbService.class);
        UserRepository userRepository = mock(UserRepository.class);

        // Reporting the email as unused lets registration proceed past the duplicate check.
        when(userRepository.existsByEmail("newuser@example.com")).thenReturn(false);

        UserDetailResponse userDetail = new UserDetailResponse();
        userDetail.setId(2L);
        userDetail.setFirstName("New");
        userDetail.setLastName("User");
        // The stubbed detail has no email set, so the later email assertion depends on the service
        // supplying the email from another source such as the request.
        when(userDbService.register(any(RegisterUserRequest.class), anyString())).thenReturn(userDetail);

        RegistrationPolicyService registrationPolicyService = mock(RegistrationPolicyService.class);
        // Registration must be enabled or the service rejects the request before reaching the
        // stubs below.
        when(registrationPolicyService.isRegistrationEnabled()).thenReturn(true);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);
        // Any non-null password string hashes to "hashed"; anyString does not match null.
        when(passwordSecurityService.hashPassword(anyString())).thenReturn("hashed");

        UserRegistrationServiceImpl service = new UserRegistrationServiceImpl(
            userDbService,
            userRepository,
            JWT,
            registrationPolicyService,
            passwordSecurityService
        );

        RegisterUserRequest request = new RegisterUserRequest();
        request.setEmail("newuser@example.com");
        request.setPassword("P@ssw0rd123");
        request.setFirstName("New");
        request.setLastName("User");

        LoginResponse response = service.register(request);

        assertNotNull(response);
        assertNotNull(response.getToken());
        assertNotNull(response.getUser());
        assertEquals("newuser@example.com", response.getUser().getEmail());
        // Plain verify checks for exactly one call with a matching request and string.
        verify(userDbService).register(any(RegisterUserRequest.class), anyString());
        verify(userRepository).existsByEmail("newuser@example.com");
    }

    @Test
    void register_should_only_validate_email_and_register_user() {
        UserDbService userDbService = mock(UserDbService.class);
        UserRepository userRepository = mock(UserRepository.class);

        when(userRepository.existsByEmail("plain@example.com")).thenReturn(false);

        UserDetailResponse userDetail = new UserDetailResponse();
        userDetail.setId(3L);
        userDetail.setFirstName("Plain");
        userDetail.setLastName("User");
        when(userDbService.register(any(RegisterUserRequest.class), anyString())).thenReturn(userDetail);

        RegistrationPolicyService registrationPolicyService = mock(RegistrationPolicyService.class);
        when(registrationPolicyService.isRegistrationEnabled()).thenReturn(true);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);
        when(passwordSecurityService.hashPassword(anyString())).thenReturn("hashed");

        UserRegistrationServiceImpl service = new UserRegistrationServiceImpl(
            userDbService,
            userRepository,
            JWT,
            registrationPolicyService,
            passwordSecurityService
        );

        RegisterUserRequest request = new RegisterUserRequest();
        request.setEmail("plain@example.com");
        request.setPassword("P@ssw0rd123");
        request.setFirstName("Plain");
        request.setLastName("User");

        service.register(request);

        verify(userDbService).register(any(RegisterUserRequest.class), anyString());
        verify(userRepository).existsByEmail("plain@example.com");
    }

    @Test
    void register_should_reject_when_registration_disabled() {
        UserDbService userDbService = mock(UserDbService.class);
        UserRepository userRepository = mock(UserRepository.class);
        RegistrationPolicyService registrationPolicyService = mock(RegistrationPolicyService.class);
        // Disabling registration is the only stubbing needed, since the request should be rejected
        // before any other collaborator is used.
        when(registrationPolicyService.isRegistrationEnabled()).thenReturn(false);
        PasswordSecurityService passwordSecurityService = mock(PasswordSecurityService.class);

        UserRegistrationServiceImpl service = new UserRegistrationServiceImpl(
            userDbService,
            userRepository,
            JWT,
            registrationPolicyService,
            passwordSecurityService
        );

        RegisterUserRequest request = new RegisterUserRequest();
        request.setEmail("blocked@example.com");
        request.setPassword("P@ssw0rd123");
        request.setFirstName("A");
        request.setLastName("B");

        // assertThrows returns the thrown exception so its error code can be checked.
        ApiBusinessException ex = assertThrows(ApiBusinessException.class, () -> service.register(request));
        assertEquals(ErrorCode.REGISTRATION_DISABLED, ex.getErrorCode());
        // Shows rejection happens before any user is registered; userRepository is not checked, so
        // an email lookup before the policy check would still pass.
        verifyNoInteractions(userDbService);
    }
}
