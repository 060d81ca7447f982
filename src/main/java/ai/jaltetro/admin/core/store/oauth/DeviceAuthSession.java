/*
 * Holds one device-authorization session as plain mutable fields with getters and setters. It
 * enforces nothing itself: any field can be set to any value in any order, and rules such as
 * expiry or single use depend on the code that calls these setters. Time fields are primitive
 * longs, so an unset time reads as 0, which any check of now >= expiresTime treats as already
 * expired.
 */
package ai.jaltetro.admin.core.store.oauth;

import ai.jaltetro.admin.core.entity.auth.User;

/**
 * 设备授权内存会话。
 * <p>
 * Mutated in place by the service under its lock; times are epoch milliseconds.
 */
public class DeviceAuthSession {

    /** 主键（32 位十六进制） */
    private String deviceCode;

    /** 浏览器端绑定用的 state */
    private String state;

    /**
     * Free text, stored unchecked.
     */
    private String platform;

    /**
     * Null until a status is first set.
     */
    private DeviceAuthStatus status;

    /**
     * Reads 0 until set.
     */
    private long createdAt;

    /**
     * Not updated automatically; callers must set it on each change.
     */
    private long updatedAt;

    /** 过期时间点；now >= expiresTime 即视为过期 */
    private long expiresTime;

    /**
     * Starts false; nothing here stops it being set back to false.
     */
    private boolean usedState;

    /**
     * Starts false, and like usedState it is only ever changed by callers.
     */
    private boolean usedDeviceCode;

    /** 绑定的用户 ID；绑定前为 null */
    private String boundUserId;

    /** 绑定时的用户快照，换发 token 时使用 */
    private User boundUserSnapshot;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public DeviceAuthStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceAuthStatus status) {
        this.status = status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public boolean isUsedState() {
        return usedState;
    }

    public void setUsedState(boolean usedState) {
        this.usedState = usedState;
    }

    public boolean isUsedDeviceCode() {
        return usedDeviceCode;
    }

    public void setUsedDeviceCode(boolean usedDeviceCode) {
        this.usedDeviceCode = usedDeviceCode;
    }

    public String getBoundUserId() {
        return boundUserId;
    }

    public void setBoundUserId(String boundUserId) {
        this.boundUserId = boundUserId;
    }

    public User getBoundUserSnapshot() {
        return boundUserSnapshot;
    }

    public void setBoundUserSnapshot(User boundUserSnapshot) {
        this.boundUserSnapshot = boundUserSnapshot;
    }
}
