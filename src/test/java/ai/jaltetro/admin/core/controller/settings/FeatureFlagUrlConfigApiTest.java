/*
 * Covers two settings APIs. The first test sets a feature flag as super-admin and checks who may
 * set it and which values pass. It then resolves the public view for anonymous, allowlisted,
 * non-allowlisted and badly authenticated callers. The second test inserts URL configs and their
 * method mapping straight through JDBC, then reads the public docs listing, which groups configs
 * by method name and cleans their domains.
 */
package ai.jaltetro.admin.core.controller.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

class FeatureFlagUrlConfigApiTest extends ApiTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void flagsUpdatedByAdminAndResolvedPerUser() throws Exception {
        Long root = newSuperAdmin();
        Long insider = newUser("insider");
        Long outsider = newUser("outsider");
        // Only insider is allowlisted, so the public view below differs between insider and
        // outsider.
        jdbc.update("INSERT INTO digidev_access_allowlist (user_id) VALUES (?)", insider);
        // A random key keeps this flag apart from flags left by other tests.
        String key = "beta-" + UUID.randomUUID();

        // A user who is not super-admin cannot set a flag.
        mvc.perform(put("/api/feature-flags/" + key).header("Authorization", bearer(outsider))
                .contentType(MediaType.APPLICATION_JSON).content("{\"flagValue\":1}")).andExpect(status().isForbidden());
        // A flag value of 3 is rejected even for the super-admin.
        mvc.perform(put("/api/feature-flags/" + key).header("Authorization", bearer(root))
                .contentType(MediaType.APPLICATION_JSON).content("{\"flagValue\":3}")).andExpect(status().isBadRequest());
        // The description " Beta " comes back trimmed to "Beta".
        assertThat(call(put("/api/feature-flags/" + key).header("Authorization", bearer(root))
                .contentType(MediaType.APPLICATION_JSON).content("{\"flagValue\":1,\"description\":\" Beta \"}"))
                .at("/data/description").asText()).isEqualTo("Beta");
        JsonNode all = call(get("/api/feature-flags").header("Authorization", bearer(root)));
        assertThat(all.get("data").findValuesAsText("flagKey")).contains(key);

        // Partial (1): hidden for anonymous callers and users off the allowlist, shown to allowlisted ones.
        assertThat(call(get("/api/feature-flags/public")).at("/data/" + key).asBoolean()).isTrue();
        assertThat(call(get("/api/feature-flags/public").header("Authorization", bearer(outsider)))
                .at("/data/" + key).asBoolean()).isTrue();
        assertThat(call(get("/api/feature-flags/public").header("Authorization", bearer(insider)))
                .at("/data/" + key).asBoolean()).isFalse();
        // A malformed token is treated like no token, giving the anonymous result instead of an
        // error.
        assertThat(call(get("/api/feature-flags/public").header("Authorization", "Bearer broken"))
                .at("/data/" + key).asBoolean()).isTrue();
    }

    @Test
    void urlConfigDocsGroupedByMethodAndSanitized() throws Exception {
        String method = "docs-" + UUID.randomUUID();
        // The spaces around the domain test trimming in the docs output.
        jdbc.update("INSERT INTO sys_url_config (domain, api_path) VALUES (' https://docs.example.com ', '/start')");
        // MAX(id) picks the row just inserted, since ids grow with each insert.
        Long good = jdbc.queryForObject("SELECT MAX(id) FROM sys_url_config", Long.class);
        // A non-HTTP domain with no api path.
        jdbc.update("INSERT INTO sys_url_config (domain, api_path) VALUES ('ftp://files.example.com', NULL)");
        Long bad = jdbc.queryForObject("SELECT MAX(id) FROM sys_url_config", Long.class);
        // Both configs map to one method name, made unique with a UUID so its entry can be found
        // among shared data.
        jdbc.update("INSERT INTO sys_url_mapping (method_name, config_id) VALUES (?, ?), (?, ?)", method, good, method, bad);

        JsonNode docs = call(get("/api/url-config/docs"));
        JsonNode entry = null;
        // Scans all method groups for the one with this test's name.
        for (JsonNode m : docs.get("data")) {
            if (method.equals(m.get("methodName").asText())) {
                entry = m;
            }
        }
        assertThat(entry).isNotNull();
        // The padded domain comes back trimmed and listed first.
        assertThat(entry.at("/configs/0/domain").asText()).isEqualTo("https://docs.example.com");
        assertThat(entry.at("/configs/0/apiPath").asText()).isEqualTo("/start");
        // The ftp config is kept as an entry, but its domain is blanked.
        assertThat(entry.at("/configs/1/domain").asText()).isEmpty();
    }
}
