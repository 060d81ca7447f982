/*
 * Exposes the device authorization steps under /api/auth/device: creating a device code for a
 * platform, binding a state to the signed-in user, and exchanging a device code for a token. Each
 * handler delegates to DeviceAuthService. A DeviceFlowException is turned into an ApiResponse
 * error that carries the exception's code and message, with HTTP status 200. Only the bind step
 * checks the caller: it needs a user id from RequestContext and a matching User from UserService.
 * The controller itself enforces no order between the three calls.
 */
package ai.jaltetro.admin.core.controller.oauth;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.oauth.DeviceCodeCreateRequest;
import ai.jaltetro.admin.core.dto.oauth.DeviceCodeCreateResponse;
import ai.jaltetro.admin.core.dto.oauth.DeviceStateBindRequest;
import ai.jaltetro.admin.core.dto.oauth.DeviceTokenExchangeRequest;
import ai.jaltetro.admin.core.dto.oauth.DeviceTokenExchangeResponse;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.oauth.DeviceAuthService;
import ai.jaltetro.admin.core.util.RequestContext;

import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 设备授权控制器
 * 提供设备码创建、状态绑定和Token换取接口
 */
@RestController
@RequestMapping("/api/auth/device")
public class DeviceAuthController {

    private final DeviceAuthService deviceAuthService;
    /**
     * Used only by bindState, to load the User that the state is bound to.
     */
    private final UserService userService;

    public DeviceAuthController(DeviceAuthService deviceAuthService, UserService userService) {
        this.deviceAuthService = deviceAuthService;
        this.userService = userService;
    }

    /**
     * 创建设备码
     * POST /api/auth/device/code
     */
    @PostMapping("/code")
    public ResponseEntity<ApiResponse<DeviceCodeCreateResponse>> createCode(
            @RequestBody DeviceCodeCreateRequest request) {

        try {
            DeviceCodeCreateResponse response = deviceAuthService.createCode(request.getPlatform());
            return ResponseEntity.ok(ApiResponse.success(response));
        } catch (DeviceAuthService.DeviceFlowException ex) {
            // Service failures are reported in the body with the exception's own code, not as an
            // HTTP error status.
            return ResponseEntity.ok(ApiResponse.error(ex.getCode(), ex.getMessage()));
        }
    }

    /**
     * 绑定设备流状态到用户
     * POST /api/auth/device/bind-state
     */
    @PostMapping("/bind-state")
    public ResponseEntity<ApiResponse<Void>> bindState(
            @RequestBody DeviceStateBindRequest request) {

        // 从当前请求上下文获取用户ID
        String userId = RequestContext.getUserId();
        // Null and blank ids are both rejected. The 401 value is placed in the response body while
        // the HTTP status stays 200.
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.ok(
                    ApiResponse.error(HttpStatus.UNAUTHORIZED.value(), "No valid authentication token provided"));
        }

        // 获取用户信息
        Optional<User> userOpt = userService.findById(userId);
        // An id that is present but has no stored user is also rejected with the 401 code, before
        // the service is called.
        if (userOpt.isEmpty()) {
            return ResponseEntity.ok(
                    ApiResponse.error(HttpStatus.UNAUTHORIZED.value(), "User not found"));
        }

        try {
            // Passes the state from the body, the caller's id and the loaded User entity together.
            deviceAuthService.bindState(request.getState(), userId, userOpt.get());
            return ResponseEntity.ok(ApiResponse.success(null));
        } catch (DeviceAuthService.DeviceFlowException ex) {
            return ResponseEntity.ok(ApiResponse.error(ex.getCode(), ex.getMessage()));
        }
    }

    /**
     * 换取设备Token
     * POST /api/auth/device/token
     */
    @PostMapping("/token")
    public ResponseEntity<ApiResponse<DeviceTokenExchangeResponse>> exchangeToken(
            @RequestBody DeviceTokenExchangeRequest request) {

        try {
            // No authenticated user is required here; the request's platform and device code are
            // the only inputs the controller passes on.
            DeviceTokenExchangeResponse response = deviceAuthService.exchangeToken(
                    request.getPlatform(),
                    request.getDeviceCode());
            return ResponseEntity.ok(ApiResponse.success(response));
        } catch (DeviceAuthService.DeviceFlowException ex) {
            return ResponseEntity.ok(ApiResponse.error(ex.getCode(), ex.getMessage()));
        }
    }
}
