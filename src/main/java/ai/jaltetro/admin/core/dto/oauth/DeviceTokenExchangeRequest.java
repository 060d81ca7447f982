/*
 * Request body for trading a device code for a token: the client sends back the deviceCode it kept
 * from the create response, together with a platform string that names the kind of client.
 */
package ai.jaltetro.admin.core.dto.oauth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 设备码换取 Token 请求体
 */
@Schema(description = "Exchange device code for a token")
public class DeviceTokenExchangeRequest {

    @Schema(description = "Client platform", example = "CLI")
    private String platform;

    /**
     * The same value the create response returned as deviceCode, passed back unchanged.
     */
    @Schema(description = "Device code returned when the code was created")
    private String deviceCode;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
