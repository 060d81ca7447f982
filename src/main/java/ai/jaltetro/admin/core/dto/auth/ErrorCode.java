package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 错误码定义
 * <p>
 * code 为 HTTP 状态码相关或 5 位业务码；message 为默认提示
 */
@Schema(description = "API error code and default message")
public enum ErrorCode {

    /** 400 请求参数错误/校验失败 */
    BAD_REQUEST(400, "Bad request"),
    /** 401 未提供有效的 Token */
    UNAUTHORIZED(401, "No valid authentication token provided"),
    /** 403 当前用户无权限/未授权 */
    FORBIDDEN(403, "Access denied"),
    /** 404 资源不存在 */
    NOT_FOUND(404, "Resource not found"),
    /** 409 资源冲突 */
    CONFLICT(409, "Conflict"),
    /** 500 服务器内部错误 */
    INTERNAL_ERROR(500, "Internal server error"),

    // 集合/项目常用错误码
    /** 404 项目集合不存在 */
    COLLECTION_NOT_FOUND(404, "Project collection not found"),
    /** 409 集合名称重复 */
    DUPLICATE_COLLECTION(409, "Collection name already exists"),
    /** 400 集合名称为空 */
    COLLECTION_NAME_EMPTY(400, "Collection name must not be empty"),
    /** 403 已达该用户创建 collection 配额上限 */
    ORG_CREATE_QUOTA_EXCEEDED(403, "You have reached the organization creation limit"),
    /** 404 项目不存在 */
    PROJECT_NOT_FOUND(404, "Project not found"),
    /** 400 项目名称为空 */
    PROJECT_NAME_EMPTY(400, "Project name must not be empty"),
    /** 409 同 collection 下项目名称重复 */
    DUPLICATE_PROJECT(409, "Project name already exists in this collection"),
    /** 409 项目 UID 重复 */
    DUPLICATE_PROJECT_UID(409, "Project UID already exists"),
    /** 404 项目所属 collection 不存在 */
    COLLECTION_NOT_FOUND_FOR_PROJECT(404, "Collection not found"),
    /** 409 注册时邮箱已存在 */
    USER_EMAIL_ALREADY_EXISTS(409, "User email already registered"),
    /** 500 认证配置错误 */
    AUTH_CONFIG_ERROR(500, "Authentication configuration error"),
    /** 404 资源仓库不存在 */
    REPOSITORY_NOT_FOUND(404, "Resource repository not found"),
    /** 409 同一配置类型下存在相同 baseUrl + repositoryName 的仓库 */
    DUPLICATE_REPOSITORY(409, "Resource repository already exists (configType + baseUrl + repositoryName must be unique)"),
    /** 410 同一配置类型下存在 相同 repository ，不允许继续添加  */
    REPOSITORY_NOT_ALLOW_ADD(410, " repository already exists, adding a new repository is not allowed"),
    /** 403 SSO 用户不支持该操作 */
    OPERATION_NOT_ALLOWED_FOR_SSO_USER(403, "Operation not allowed for SSO user"),
    /** 400 当前密码错误 */
    PASSWORD_CHANGE_CURRENT_INVALID(40026, "Current password is incorrect"),
    /** 400 新密码与当前密码相同 */
    PASSWORD_CHANGE_SAME_AS_OLD(40027, "New password must be different from current password"),

    /** 403 当前账号不允许账号密码登录 */
    LOGIN_PAGE_NOT_ALLOWED(40301, "Password login is not enabled for this account"),
    /** 403 当前系统注册已下线 */
    REGISTRATION_DISABLED(40302, "Registration is currently disabled"),
    /** 400 密码长度不足 */
    PASSWORD_TOO_SHORT(40024, "Password length must be at least 8 characters"),
    /** 400 密码复杂度不足 */
    PASSWORD_TOO_WEAK(40025, "Password does not meet complexity requirements"),
    /** 400 名不能为空 */
    PROFILE_FIRST_NAME_REQUIRED(40028, "First name must not be blank"),
    /** 400 名长度非法 */
    PROFILE_FIRST_NAME_LENGTH(40029, "First name size must be between 1 and 50"),
    /** 400 姓不能为空 */
    PROFILE_LAST_NAME_REQUIRED(40030, "Last name must not be blank"),
    /** 400 姓长度非法 */
    PROFILE_LAST_NAME_LENGTH(40031, "Last name size must be between 1 and 50"),
    /** 400 请求参数非法 */
    INVALID_PARAM(40010, "Invalid request parameter"),
    /** device flow: deviceCode 不存在 */
    DEVICE_CODE_NOT_FOUND(40110, "deviceCode not found"),
    /** device flow: deviceCode 已过期 */
    DEVICE_CODE_EXPIRED(40111, "deviceCode expired"),
    /** device flow: deviceCode 尚未授权 */
    DEVICE_CODE_NOT_AUTHORIZED(40112, "deviceCode not authorized"),
    /** device flow: deviceCode 已被兑换 */
    DEVICE_CODE_ALREADY_USED(40113, "deviceCode already used"),
    /** device flow: state 不存在 */
    STATE_NOT_FOUND(40114, "state not found"),
    /** device flow: state 已过期 */
    STATE_EXPIRED(40115, "state expired"),
    /** device flow: state 已被兑换 */
    STATE_ALREADY_USED(40116, "state already used"),
    /** device flow: platform 不一致 */
    PLATFORM_MISMATCH(40117, "platform mismatch"),
    /** device flow: 429 设备会话已达上限 */
    DEVICE_SESSION_LIMIT_EXCEEDED(42910, "device session limit exceeded"),
    /** device flow: 500 设备会话数据不一致 */
    DEVICE_SESSION_INCONSISTENT(50010, "device session inconsistent"),
    /** device flow: 500 设备流程内部错误 */
    DEVICE_FLOW_INTERNAL_ERROR(50011, "device flow internal error"),

    /** 404 通知不存在 */
    NOTIFICATION_NOT_FOUND(40400, "Notification not found"),

    // ===== Invitation =====
    /** 404 邀请不存在 */
    INVITATION_NOT_FOUND(40401, "Invitation not found"),
    /** 400 被邀请用户已不在组织中 */
    INVITEE_NOT_IN_ORG(40002, "Invitee is no longer in the organization"),
    /** 409 该用户已存在该 scope 的 PENDING 邀请 */
    DUPLICATE_INVITATION(40901, "A pending invitation already exists for this user"),
    /** 410 邀请已过期 */
    INVITATION_EXPIRED(41001, "Invitation has expired"),
    /** 409 邀请已被处理 */
    INVITATION_ALREADY_PROCESSED(40902, "Invitation has already been processed"),
    /** 410 邀请已失效 */
    INVITATION_INVALIDATED(41002, "Invitation has been invalidated"),
    /** 410 邀请已被取消 */
    INVITATION_CANCELLED(41003, "Invitation has been cancelled"),
    /** 403 只能操作自己的邀请 */
    INVITATION_NOT_YOURS(40303, "You can only operate on your own invitation"),
    /** 409 被邀请人已是组织成员 */
    INVITEE_ALREADY_IN_ORG(40003, "Invitee already belongs to this organization"),
    /** 409 被邀请人已在目标项目中 */
    INVITEE_ALREADY_IN_PROJECT(40004, "Invitee already belongs to this project"),
    /** 409 被邀请人是组织管理员，不能被邀请到项目 */
    INVITEE_IS_ORG_ADMIN(40005, "Invitee is an organization administrator and cannot be invited to a project");

    /**
     * Not unique across constants. Several share 404, 409 or 400, so the constant name, not the
     * code, identifies the error. Five-digit codes start with their HTTP status, e.g. 40026 is 400
     * and 42910 is 429.
     */
    private final int code;
    private final String defaultMessage;

    /**
     * Order and names are part of the API surface. Adding a constant is safe, but renaming one
     * changes what clients receive if the enum is serialized by name.
     */
    ErrorCode(int code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    public int getCode() {
        return code;
    }

    /**
     * Default text only; callers may replace it with a more specific message when building the
     * error response.
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
