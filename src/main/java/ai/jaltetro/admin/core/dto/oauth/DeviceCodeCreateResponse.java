package ai.jaltetro.admin.core.dto.oauth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 创建设备码响应
 */
@Schema(description = "Created device code")
public class DeviceCodeCreateResponse {

    /**
     * Kept by the client and later traded for a token.
     */
    @Schema(description = "Device code (32 hex characters)")
    private String deviceCode;

    /**
     * Sent through the browser sign-in and bound to the user there.
     */
    @Schema(description = "State to bind in the browser after sign-in")
    private String state;

    /**
     * Epoch milliseconds, like the token's expiresTime. It is a primitive, so it reads 0 until set
     * and is never null.
     */
    @Schema(description = "Expiry time in epoch milliseconds")
    private long expiresTime;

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

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
