/*
 * Exercises registration and login through the auth endpoints, reading each refusal as a code in
 * the JSON body. The refusals covered are a duplicate registration, a too-short password, a wrong
 * password, an account with loginPageAllowed switched off, and registration turned off by a
 * server-level setting. Each test builds a fresh random email, so the tests do not depend on one
 * another or on earlier runs.
 */
package ai.jaltetro.admin.core.controller.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ai.jaltetro.admin.core.entity.settings.ConfigSettingEntity;
import ai.jaltetro.admin.core.repository.settings.ConfigSettingRepository;
import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

class AuthControllerTest extends ApiTestSupport {

    @Autowired
    private ConfigSettingRepository configSettingRepository;

    /**
     * The body string is sent exactly as given, so callers must build valid JSON themselves.
     */
    private static RequestBuilder json(String path, String body) {
        return post(path).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void registerThenLogin_andTheRefusalsAnswerInTheBody() throws Exception {
        String email = "reg-" + UUID.randomUUID() + "@example.com";
        String body = "{\"email\":\"" + email + "\",\"password\":\"Passw0rd!1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}";

        assertThat(call(get("/api/auth/register-status")).at("/data/registerEnabled").asBoolean()).isTrue();
        JsonNode registered = call(json("/api/auth/register", body));
        assertThat(registered.at("/data/user/email").asText()).isEqualTo(email);
        // The token from registration must resolve to the same user ID as the user object in the
        // same response.
        String userId = jwtTokenService.getUserIdFromToken(registered.at("/data/token").asText());
        assertThat(userId).isEqualTo(registered.at("/data/user/id").asText());

        // Registering the same body again must answer 409. The next body has a five-character
        // password and no names, and it expects 40024.
        assertThat(call(json("/api/auth/register", body)).get("code").asInt()).isEqualTo(409);
        assertThat(call(json("/api/auth/register", "{\"email\":\"x@example.com\",\"password\":\"short\"}"))
                .get("code").asInt()).isEqualTo(40024);

        // The login token must resolve to the ID from registration, and the same email with
        // another password must answer 401.
        JsonNode login = call(json("/api/auth/login", "{\"email\":\"" + email + "\",\"password\":\"Passw0rd!1\"}"));
        assertThat(jwtTokenService.getUserIdFromToken(login.at("/data/token").asText())).isEqualTo(userId);
        assertThat(call(json("/api/auth/login", "{\"email\":\"" + email + "\",\"password\":\"Wrong-pass1\"}"))
                .get("code").asInt()).isEqualTo(401);
    }

    @Test
    void loginPageRefusedForUserWithoutTheFlag() throws Exception {
        String email = "noflag-" + UUID.randomUUID() + "@example.com";
        call(json("/api/auth/register", "{\"email\":\"" + email + "\",\"password\":\"Passw0rd!1\"}"));
        // The flag is switched off straight in the repository after registering. If the user were
        // not found, nothing would change and the login below would not get 40301.
        userRepository.findByEmail(email).ifPresent(user -> {
            user.setLoginPageAllowed(false);
            userRepository.save(user);
        });
        assertThat(call(json("/api/auth/login", "{\"email\":\"" + email + "\",\"password\":\"Passw0rd!1\"}"))
                .get("code").asInt()).isEqualTo(40301);
    }

    @Test
    void registrationDisabled_answersHttp200WithItsCode() throws Exception {
        // Saves a server-level setting with uname auth-register-switch and registerEnabled false.
        // After that, register-status must report false and register must answer 40302.
        ConfigSettingEntity setting = new ConfigSettingEntity();
        setting.setName("Registration policy");
        setting.setUname("auth-register-switch");
        setting.setLevel("server");
        setting.setValue(Map.of("registerEnabled", false));
        setting = configSettingRepository.save(setting);
        // The finally block deletes the setting even when an assertion fails, so the other tests,
        // which expect registration to be on, still see it enabled.
        try {
            assertThat(call(get("/api/auth/register-status")).at("/data/registerEnabled").asBoolean()).isFalse();
            assertThat(call(json("/api/auth/register", "{\"email\":\"off-" + UUID.randomUUID()
                    + "@example.com\",\"password\":\"Passw0rd!1\"}")).get("code").asInt()).isEqualTo(40302);
        } finally {
            configSettingRepository.delete(setting);
        }
    }
}
