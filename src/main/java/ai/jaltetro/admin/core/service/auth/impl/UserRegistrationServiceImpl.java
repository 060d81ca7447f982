/*
 * Registers a user and logs them in in one step: it checks the registration switch, validates the
 * request, rejects an email already in use, hashes the raw password and hands the hash to the user
 * store. The saved user's id and names are then copied into a User object, and a JWT is generated
 * from that id and the email. Each failure is raised as an ApiBusinessException carrying an
 * ErrorCode, and the whole method runs in one transaction.
 */
package ai.jaltetro.admin.core.service.auth.impl;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.LoginResponse;
import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;
import ai.jaltetro.admin.core.dto.auth.UserDetailResponse;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.PasswordSecurityService;
import ai.jaltetro.admin.core.service.auth.RegistrationPolicyService;
import ai.jaltetro.admin.core.service.auth.UserDbService;
import ai.jaltetro.admin.core.service.auth.UserRegistrationService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserRegistrationServiceImpl implements UserRegistrationService {

    private static final LoggerUtil log = LoggerUtil.of(UserRegistrationServiceImpl.class);

    private final UserDbService userDbService;
    private final UserRepository userRepository;
    private final JwtTokenService jwtTokenService;
    private final RegistrationPolicyService registrationPolicyService;
    private final PasswordSecurityService passwordSecurityService;

    public UserRegistrationServiceImpl(UserDbService userDbService,
                                       UserRepository userRepository,
                                       JwtTokenService jwtTokenService,
                                       RegistrationPolicyService registrationPolicyService,
                                       PasswordSecurityService passwordSecurityService) {
        this.userDbService = userDbService;
        this.userRepository = userRepository;
        this.jwtTokenService = jwtTokenService;
        this.registrationPolicyService = registrationPolicyService;
        this.passwordSecurityService = passwordSecurityService;
    }

    @Override
    @Transactional
    public LoginResponse register(RegisterUserRequest request) {
        // 1. 注册开关校验
        if (!registrationPolicyService.isRegistrationEnabled()) {
            throw new ApiBusinessException(ErrorCode.REGISTRATION_DISABLED);
        }

        // 2. 基本参数校验
        validateRequest(request);

        // Trimming happens only after validation has ensured the email is non-null and non-blank;
        // surrounding spaces are dropped before the uniqueness check, and the trimmed form is what
        // goes into the User object and the token.
        String email = request.getEmail().trim();

        // 3. 邮箱唯一性校验
        if (userRepository.existsByEmail(email)) {
            throw new ApiBusinessException(
                    ErrorCode.USER_EMAIL_ALREADY_EXISTS,
                    "Email already registered: " + email);
        }

        // 4. 创建并持久化用户（不创建默认组织）
        //    仅接受原始密码，在注册流程中统一进行哈希处理
        String rawPassword = request.getPassword();
        String hashedPassword = passwordSecurityService.hashPassword(rawPassword);
        UserDetailResponse userDetail = userDbService.register(request, hashedPassword);

        Long userId = userDetail.getId();
        // A saved user without an id cannot serve as a token subject, so this is treated as an
        // internal error instead of returning a token for a null id.
        if (userId == null) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "User ID is null after registration");
        }

        // 5. 构造前端用户信息，并生成 token
        User user = new User();
        // The numeric id is carried as text, and the email doubles as the username, so the token
        // is generated from the id string and the trimmed email.
        user.setId(String.valueOf(userId));
        user.setUsername(email);
        user.setEmail(email);
        user.setFirstName(userDetail.getFirstName());
        user.setLastName(userDetail.getLastName());

        String token = jwtTokenService.generateToken(user.getId(), user.getUsername());

        log.info("用户注册成功（未创建默认组织）", new LogTag("user_id", userId));

        return new LoginResponse(token, user);
    }

    /**
     * Checks run in order: null request, then null or blank email, then null or blank password,
     * each with BAD_REQUEST; the first failing check wins, so a request missing both fields
     * reports only the email.
     */
    private void validateRequest(RegisterUserRequest request) {
        if (request == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Request body must not be null");
        }
        if (request.getEmail() == null || request.getEmail().isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Email must not be empty");
        }
        if (request.getPassword() == null || request.getPassword().isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Password must not be empty");
        }
    }
}
