/*
 * Binds app.identity.integration properties and turns the comma-separated list of operations
 * restricted for SSO users into a normalized set that callers can look names up in.
 */
package ai.jaltetro.admin.core.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "app.identity.integration")
public class IdentityIntegrationProperties {

    /**
     * Comma-separated list of operations that should be restricted for SSO-authenticated users.
     * Example: CHANGE_PASSWORD,RESET_PASSWORD,UPDATE_NAME
     */
    private String ssoRestrictedOps = "CHANGE_PASSWORD,RESET_PASSWORD,UPDATE_NAME";

    public String getSsoRestrictedOps() {
        return ssoRestrictedOps;
    }

    public void setSsoRestrictedOps(String ssoRestrictedOps) {
        this.ssoRestrictedOps = ssoRestrictedOps;
    }

    /**
     * Builds a new unmodifiable set on each call by splitting on commas, trimming, dropping empty
     * pieces and upper-casing, so null or blank input gives an empty set. Example: "
     * change_password,, UPDATE_NAME " yields {CHANGE_PASSWORD, UPDATE_NAME}.
     */
    public Set<String> ssoRestrictedOpsSet() {
        if (ssoRestrictedOps == null || ssoRestrictedOps.isBlank()) {
            return Collections.emptySet();
        }
        return Arrays.stream(ssoRestrictedOps.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .map(String::toUpperCase)
            .collect(Collectors.toUnmodifiableSet());
    }
}
