package ai.jaltetro.admin.core.dto.oauth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 创建设备码请求体
 */
@Schema(description = "Create device code request")
public class DeviceCodeCreateRequest {

    /**
     * Only "CLI" is accepted (case-insensitive, trimmed); the service checks it, not validation.
     */
    @Schema(description = "Client platform", example = "CLI")
    private String platform;

    public String getPlatform() {
        return platform;
    }

    /**
     * The value is stored exactly as sent. Trimming and case folding happen in the service, so the
     * getter returns the raw value.
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
