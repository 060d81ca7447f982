package ai.jaltetro.admin.core.store.oauth;

/**
 * These are the lifecycle states of a device authorization session.
 */
public enum DeviceAuthStatus {
    /** 已创建，尚未完成授权 */
    PENDING,
    /** 授权完成，待换发 token */
    AUTHORIZED,
    /** 已换发 token */
    EXCHANGED,
    /** 已过期或无效 */
    EXPIRED
}
