/*
 * Walks the device authorization flow. A CLI client requests a device code and polls for a token
 * before any user has approved it. A logged-in user then binds the code's state, and the same poll
 * returns a JWT for that user. The exchange body is built once and reused, so both polls refer to
 * the same device code.
 */
package ai.jaltetro.admin.core.controller.oauth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class DeviceAuthControllerTest extends ApiTestSupport {

    @Test
    void codeBindStateToken() throws Exception {
        Long userId = newUser("device");
        // A "web" platform is refused with body code 40117; only the CLI request below receives a
        // code.
        assertThat(call(post("/api/auth/device/code").contentType(MediaType.APPLICATION_JSON)
                .content("{\"platform\":\"web\"}")).get("code").asInt()).isEqualTo(40117);

        JsonNode code = call(post("/api/auth/device/code").contentType(MediaType.APPLICATION_JSON)
                .content("{\"platform\":\"CLI\"}")).get("data");
        String exchange = "{\"platform\":\"CLI\",\"deviceCode\":\"" + code.get("deviceCode").asText() + "\"}";
        // Polling before the state is bound yields code 40112 rather than a token.
        assertThat(call(post("/api/auth/device/token").contentType(MediaType.APPLICATION_JSON).content(exchange))
                .get("code").asInt()).isEqualTo(40112);

        assertThat(call(post("/api/auth/device/bind-state").header("Authorization", bearer(userId))
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"state\":\"" + code.get("state").asText() + "\"}")).get("code").asInt()).isEqualTo(200);
        JsonNode token = call(post("/api/auth/device/token").contentType(MediaType.APPLICATION_JSON).content(exchange));
        // The token's subject must be the binding user's id, in string form.
        assertThat(jwtTokenService.getUserIdFromToken(token.at("/data/token").asText())).isEqualTo(String.valueOf(userId));
    }
}
