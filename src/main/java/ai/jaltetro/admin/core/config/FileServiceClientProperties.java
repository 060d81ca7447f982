package ai.jaltetro.admin.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the file service that FileServiceClient calls under /internal/files/...: its base
 * URL, the X-Internal-Token it expects, and the read timeout of multipart uploads.
 */
@Component
@ConfigurationProperties(prefix = "asdm.file-service")
public class FileServiceClientProperties {

    /**
     * Both strings stay null until bound from asdm.file-service.*; nothing in this class checks
     * that they are set.
     */
    private String baseUrl;
    private String internalToken;
    /**
     * 120000 ms is two minutes, used unless asdm.file-service.read-timeout-ms overrides it.
     */
    private long readTimeoutMs = 120000;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getInternalToken() {
        return internalToken;
    }

    public void setInternalToken(String internalToken) {
        this.internalToken = internalToken;
    }

    public long getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }
}
