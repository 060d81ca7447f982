/*
 * Walks a personal access token through its whole life. It checks that a request without auth and
 * a blank name are refused, creates a token with a user JWT, exchanges the raw token for an access
 * token, lists tokens with that access token, and then revokes the token with the original JWT.
 * After revocation both the exchanged access token and the raw token must be refused with 401.
 */
package ai.jaltetro.admin.core.controller.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class PersonalAccessTokenControllerTest extends ApiTestSupport {

    private static final String BASE = "/api/auth/personal-access-tokens";

    @Test
    void createExchangeListRevoke_andRefusals() throws Exception {
        String jwt = bearer(newUser("pat"));

        // With no Authorization header, both the HTTP status and the body code must be 401.
        mvc.perform(get(BASE).param("page", "1").param("pageSize", "10").param("status", "ALL"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value(401));
        // A name made of a single space is refused with 400 even though the expiry is valid.
        mvc.perform(post(BASE).header("Authorization", jwt).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\" \",\"expiresAt\":\"2099-01-01T00:00:00Z\"}"))
                .andExpect(status().isBadRequest());

        String created = mvc.perform(post(BASE).header("Authorization", jwt).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"ci\",\"expiresAt\":\"2099-01-01T00:00:00Z\"}"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        JsonNode data = objectMapper.readTree(created).get("data");
        // The raw token from the create response is kept for the exchange and for the final
        // lookup.
        String rawPat = data.get("token").asText();

        String exchanged = mvc.perform(post(BASE + "/exchange").header("Authorization", "Bearer " + rawPat))
                .andExpect(jsonPath("$.data.tokenType").value("Bearer"))
                .andReturn().getResponse().getContentAsString();
        String patJwt = "Bearer " + objectMapper.readTree(exchanged).at("/data/accessToken").asText();
        // Listing ACTIVE tokens with the exchanged token must find a total of exactly one, named
        // ci, so the fresh user must start with no tokens.
        mvc.perform(get(BASE).header("Authorization", patJwt)
                        .param("page", "1").param("pageSize", "10").param("status", "ACTIVE"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.items[0].name").value("ci"));

        // Revocation uses the tokenId from the create response and authenticates with the user's
        // original JWT, not the exchanged token.
        mvc.perform(delete(BASE + "/" + data.get("tokenId").asText()).header("Authorization", jwt))
                .andExpect(status().isOk());
        mvc.perform(get(BASE).header("Authorization", patJwt)
                        .param("page", "1").param("pageSize", "10").param("status", "ALL"))
                .andExpect(status().isUnauthorized());
        // The lookup endpoint takes the raw token as plain text and must answer 401 once the token
        // is revoked.
        mvc.perform(post(BASE + "/lookup").contentType(MediaType.TEXT_PLAIN).content(rawPat))
                .andExpect(status().isUnauthorized());
    }
}
