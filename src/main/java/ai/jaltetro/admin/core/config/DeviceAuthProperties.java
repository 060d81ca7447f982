/*
 * Holds device-authorization settings that Spring Boot binds from properties under
 * asdm.device-auth, each with a default: a verification URI, a code lifetime of 300000 ms (five
 * minutes), a cleanup delay of 60000 ms (one minute) and a limit of 10000 sessions.
 */
package ai.jaltetro.admin.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "asdm.device-auth")
public class DeviceAuthProperties {

    private String verificationUri = "https://portal.example/signin";
    private long codeTtlMs = 300000;
    private long cleanupFixedDelayMs = 60000;
    /**
     * Plain int; whatever value configuration supplies is stored as is, with no range check here.
     */
    private int maxSessions = 10000;

    public String getVerificationUri() {
        return verificationUri;
    }

    public void setVerificationUri(String verificationUri) {
        this.verificationUri = verificationUri;
    }

    public long getCodeTtlMs() {
        return codeTtlMs;
    }

    public void setCodeTtlMs(long codeTtlMs) {
        this.codeTtlMs = codeTtlMs;
    }

    public long getCleanupFixedDelayMs() {
        return cleanupFixedDelayMs;
    }

    public void setCleanupFixedDelayMs(long cleanupFixedDelayMs) {
        this.cleanupFixedDelayMs = cleanupFixedDelayMs;
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    public void setMaxSessions(int maxSessions) {
        this.maxSessions = maxSessions;
    }
}
