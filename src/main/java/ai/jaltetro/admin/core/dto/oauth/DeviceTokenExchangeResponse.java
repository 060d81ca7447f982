/*
 * Response returned when a device code is traded for a token. It holds the JWT access token, the
 * token's expiry time and the user the token was issued for, reusing the login response's user
 * type so both sign-in paths give clients the same user shape.
 */
package ai.jaltetro.admin.core.dto.oauth;

import ai.jaltetro.admin.core.dto.auth.LoginResponse;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 设备码换取 Token 响应
 */
@Schema(description = "Token issued for a device code")
public class DeviceTokenExchangeResponse {

    @Schema(description = "JWT access token")
    private String token;

    /**
     * Epoch milliseconds, the same unit as expiresTime in the device code create response, so a
     * client can compare either value with the current time without converting.
     */
    @Schema(description = "Token expiry time in epoch milliseconds")
    private long expiresTime;

    /**
     * Snapshot of the user taken when the state was bound.
     */
    @Schema(description = "User the token was issued for")
    private LoginResponse.UserInfo user;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public LoginResponse.UserInfo getUser() {
        return user;
    }

    public void setUser(LoginResponse.UserInfo user) {
        this.user = user;
    }
}
