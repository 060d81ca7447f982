/*
 * A Spring service that decides whether a user may rename, reset a password or change their own
 * password, based on the user's register source. Each public assert method delegates to one
 * private check. That check rejects a null id, loads the user and applies a per-operation
 * allowance test. Only when that test fails does it look in the configured restricted-operations
 * set, throwing ApiBusinessException when the operation is listed and returning otherwise.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.config.IdentityIntegrationProperties;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRepository;

import org.springframework.stereotype.Service;

/**
 * SSO 用户操作限制守卫服务。
 *
 * <p>判断用户是否允许执行特定操作，依据用户的注册来源（{@code register_source}）。
 * 非本地来源的用户，仅当该操作位于配置的受限操作列表中时才被拒绝。
 *
 * <p>受限时抛出 {@link ErrorCode#OPERATION_NOT_ALLOWED_FOR_SSO_USER}。
 */
@Service
public class SsoUserGuardService {

  /** 操作标识：更新姓名 */
  public static final String OP_UPDATE_NAME = "UPDATE_NAME";

  /** 操作标识：重置密码 */
  public static final String OP_RESET_PASSWORD = "RESET_PASSWORD";

  /** 操作标识：修改密码 */
  public static final String OP_CHANGE_PASSWORD = "CHANGE_PASSWORD";

  /**
   * Used only to load the user whose register source drives each decision.
   */
  private final UserRepository userRepository;
  /**
   * Supplies ssoRestrictedOpsSet(), consulted only after the register-source allowance fails.
   */
  private final IdentityIntegrationProperties identityIntegrationProperties;

  /**
   * 构造函数。
   *
   * @param userRepository              用户数据仓库，用于查询用户注册来源
   * @param identityIntegrationProperties 身份集成配置，读取受限操作列表
   */
  public SsoUserGuardService(
      UserRepository userRepository,
      IdentityIntegrationProperties identityIntegrationProperties) {
    this.userRepository = userRepository;
    this.identityIntegrationProperties = identityIntegrationProperties;
  }

  /**
   * 断言用户允许执行"更新姓名"操作。
   *
   * <p>若用户来源不允许编辑显示名称且"更新姓名"在受限列表中，则抛出 {@link ApiBusinessException}。
   *
   * @param userId 目标用户 ID
   * @throws ApiBusinessException 当操作受限时抛出
   */
  public void assertAllowedForNameUpdate(Long userId) {
    assertOperationAllowed(userId, OP_UPDATE_NAME);
  }

  /**
   * 断言用户允许执行"重置密码"操作。
   *
   * @param userId 目标用户 ID
   * @throws ApiBusinessException 当操作受限时抛出
   */
  public void assertAllowedForPasswordReset(Long userId) {
    assertOperationAllowed(userId, OP_RESET_PASSWORD);
  }

  /**
   * 断言用户允许执行"修改自己密码"操作。
   *
   * @param userId 目标用户 ID
   * @throws ApiBusinessException 当操作受限时抛出
   */
  public void assertAllowedForChangePassword(Long userId) {
    assertOperationAllowed(userId, OP_CHANGE_PASSWORD);
  }

  /**
   * 核心守卫逻辑（私有）。
   *
   * <ol>
   *   <li>用户 ID 为空 → {@link ErrorCode#BAD_REQUEST}</li>
   *   <li>查询用户 → 不存在时 {@link ErrorCode#NOT_FOUND}</li>
   *   <li>若注册来源允许该操作 → 直接放行</li>
   *   <li>否则检查受限列表中是否包含当前操作：
   *       a. 包含 → 抛出 {@link ErrorCode#OPERATION_NOT_ALLOWED_FOR_SSO_USER}
   *       b. 不包含 → 允许操作
   *   </li>
   * </ol>
   *
   * @param userId    目标用户 ID
   * @param operation 操作标识
   */
  private void assertOperationAllowed(Long userId, String operation) {
    // A null id is rejected before any repository access.
    if (userId == null) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "User id is required");
    }

    // An unknown user ends with NOT_FOUND, so the allowance rules only ever see existing users.
    UserEntity user = userRepository.findById(userId)
        .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "User not found"));

    // A null operation becomes an empty string; that matches neither special branch and falls
    // through to the general rule.
    String opUpper = operation == null ? "" : operation.trim().toUpperCase();

    // Own password change is allowed for register sources LOCAL and ADMIN_PROVISIONED, not just
    // for local registration.
    if ("CHANGE_PASSWORD".equals(opUpper)) {
      if (allowsOwnPasswordChange(user.getRegisterSource())) {
        return;
      }
      if (!identityIntegrationProperties.ssoRestrictedOpsSet().contains(opUpper)) {
        return;
      }
      throw new ApiBusinessException(
          ErrorCode.OPERATION_NOT_ALLOWED_FOR_SSO_USER,
          "Operation not allowed for SSO user");
    }

    // Name updates follow the display-name rule in UserRegisterSources instead of the
    // local-registration test.
    if ("UPDATE_NAME".equals(opUpper)) {
      if (UserRegisterSources.allowsAdminEditableDisplayName(user.getRegisterSource())) {
        return;
      }
      if (!identityIntegrationProperties.ssoRestrictedOpsSet().contains(opUpper)) {
        return;
      }
      throw new ApiBusinessException(
          ErrorCode.OPERATION_NOT_ALLOWED_FOR_SSO_USER,
          "Operation not allowed for SSO user");
    }

    // Every other operation, RESET_PASSWORD included, is always allowed for locally registered
    // users.
    if (UserRegisterSources.isLocalRegistration(user.getRegisterSource())) {
      return;
    }

    // A non-local user is still allowed when the operation is not in the configured restricted
    // set.
    if (!identityIntegrationProperties.ssoRestrictedOpsSet().contains(opUpper)) {
      return;
    }

    throw new ApiBusinessException(
        ErrorCode.OPERATION_NOT_ALLOWED_FOR_SSO_USER,
        "Operation not allowed for SSO user");
  }

  /**
   * A null or blank source gives false; " local " trims and upper-cases to LOCAL and gives true.
   */
  private boolean allowsOwnPasswordChange(String registerSource) {
    if (registerSource == null || registerSource.isBlank()) {
      return false;
    }
    String normalized = registerSource.trim().toUpperCase();
    return "LOCAL".equals(normalized) || "ADMIN_PROVISIONED".equals(normalized);
  }
}
