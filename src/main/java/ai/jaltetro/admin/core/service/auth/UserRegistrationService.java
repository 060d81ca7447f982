package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.LoginResponse;
import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;

/**
 * 用户注册入口。
 */
public interface UserRegistrationService {

    /**
     * 注册用户并返回登录响应。
     *
     * @param request 注册请求
     * @return 登录响应
     */
    LoginResponse register(RegisterUserRequest request);
}
