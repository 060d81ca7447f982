package ai.jaltetro.admin.core.dto.oauth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 绑定设备流 state 请求体
 */
@Schema(description = "Bind device-flow state to the signed-in user")
public class DeviceStateBindRequest {

    /**
     * Blank values are rejected by the service with code 40010.
     */
    @Schema(description = "State returned when the device code was created")
    private String state;

    public String getState() {
        return state;
    }

    /**
     * Stored as given, with no trimming. The blank check happens in the service, not here.
     */
    public void setState(String state) {
        this.state = state;
    }
}
