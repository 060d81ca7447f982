/*
 * Login looks up the user by email, verifies the password, then checks that the account may use
 * the login page before issuing a JWT built from the user's id and username. Registration is done
 * entirely by UserRegistrationService; this controller only turns its business exceptions into
 * error bodies. The status endpoint reports the registration switch held by
 * RegistrationPolicyService.
 */
package ai.jaltetro.admin.core.controller.auth;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.LoginRequest;
import ai.jaltetro.admin.core.dto.auth.LoginResponse;
import ai.jaltetro.admin.core.dto.auth.RegisterStatusResponse;
import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.RegisterSourcePolicy;
import ai.jaltetro.admin.core.service.auth.RegistrationPolicyService;
import ai.jaltetro.admin.core.service.auth.UserRegistrationService;
import ai.jaltetro.admin.core.service.auth.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录、自助注册与注册开关。登录与注册始终返回 HTTP 200，业务错误码写入响应体 code。
 */
@RestController
@RequestMapping("/api/auth")
@Tag(name = "Auth", description = "Login and self-service registration")
public class AuthController {

    private final UserService userService;
    private final RegisterSourcePolicy registerSourcePolicy;
    private final JwtTokenService jwtTokenService;
    private final UserRegistrationService userRegistrationService;
    private final RegistrationPolicyService registrationPolicyService;

    public AuthController(UserService userService,
                          RegisterSourcePolicy registerSourcePolicy,
                          JwtTokenService jwtTokenService,
                          UserRegistrationService userRegistrationService,
                          RegistrationPolicyService registrationPolicyService) {
        this.userService = userService;
        this.registerSourcePolicy = registerSourcePolicy;
        this.jwtTokenService = jwtTokenService;
        this.userRegistrationService = userRegistrationService;
        this.registrationPolicyService = registrationPolicyService;
    }

    @PostMapping("/login")
    @Operation(summary = "Log in with email and password; answers a JWT")
    public ResponseEntity<ApiResponse<LoginResponse>> login(@Valid @RequestBody LoginRequest request) {
        // An unknown email yields null instead of an early return, and that null goes to
        // validatePassword like any other user.
        User user = userService.findByEmail(request.getEmail()).orElse(null);
        // An unknown email and a wrong password get the same answer.
        if (!userService.validatePassword(user, request.getPassword())) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED, "Invalid email or password"));
        }
        // Login-page eligibility is checked only after the password matches.
        // LOGIN_PAGE_NOT_ALLOWED is therefore seen only by callers who supplied the right
        // password.
        if (!registerSourcePolicy.canUseLoginPage(user)) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.LOGIN_PAGE_NOT_ALLOWED));
        }
        // The token carries the user's id and username. LoginResponse receives both the token and
        // the user entity.
        String token = jwtTokenService.generateToken(user.getId(), user.getUsername());
        return ResponseEntity.ok(ApiResponse.success(new LoginResponse(token, user)));
    }

    @PostMapping("/register")
    @Operation(summary = "Register a local account; answers a JWT")
    public ResponseEntity<ApiResponse<LoginResponse>> register(@Valid @RequestBody RegisterUserRequest request) {
        try {
            // Only ApiBusinessException is turned into an error body. Any other exception
            // propagates out of this method.
            return ResponseEntity.ok(ApiResponse.success(userRegistrationService.register(request)));
        } catch (ApiBusinessException ex) {
            // Codes such as REGISTRATION_DISABLED (40302) are no HTTP status, so they go in the body.
            return ResponseEntity.ok(ApiResponse.error(ex));
        }
    }

    @GetMapping("/register-status")
    @Operation(summary = "Whether self-service registration is enabled")
    public ResponseEntity<ApiResponse<RegisterStatusResponse>> registerStatus() {
        // The switch is read from RegistrationPolicyService on every call; this controller caches
        // nothing.
        return ResponseEntity.ok(ApiResponse.success(
                new RegisterStatusResponse(registrationPolicyService.isRegistrationEnabled())));
    }
}
