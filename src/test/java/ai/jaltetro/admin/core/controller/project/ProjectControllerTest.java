/*
 * Drives the project and repository settings endpoints through the MockMvc and user helpers of
 * ApiTestSupport, with a separate user per test. newProject creates a randomly named collection
 * and a project named Rocket inside it, returning the project id for later paths. The settings
 * test uses a GitHostStub as the git host, so repository names are checked against what it serves.
 * It also covers another user's access, lookup by remote URL and re-creation after delete. Steps
 * depend on earlier ones, so their order matters.
 */
package ai.jaltetro.admin.core.controller.project;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.support.ApiTestSupport;
import ai.jaltetro.admin.core.support.GitHostStub;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class ProjectControllerTest extends ApiTestSupport {

    private static final String BASE = "/api/project";

    /**
     * Adds the token, JSON content type and body to a request builder.
     */
    private static RequestBuilder json(MockHttpServletRequestBuilder builder, String auth, String body) {
        return builder.header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    private String newProject(String auth) throws Exception {
        // The random collection name lets every call create a fresh collection. The project name
        // is fixed, which the duplicate-name check below relies on.
        String collectionId = call(json(post(BASE + "/collections"), auth,
                "{\"name\":\"Org " + UUID.randomUUID() + "\"}")).at("/data/id").asText();
        return call(json(post(BASE + "/projects"), auth,
                "{\"name\":\"Rocket\",\"collectionId\":\"" + collectionId + "\"}")).at("/data/id").asText();
    }

    @Test
    void projectCrudAndStats() throws Exception {
        String auth = bearer(newUser("proj"));
        String id = newProject(auth);
        JsonNode project = call(get(BASE + "/projects/" + id).header("Authorization", auth)).get("data");
        String collectionId = project.get("collectionId").asText();

        // A second Rocket in the same collection is rejected with 409.
        mvc.perform(json(post(BASE + "/projects"), auth, "{\"name\":\"Rocket\",\"collectionId\":\"" + collectionId + "\"}"))
                .andExpect(status().isConflict());
        // The fresh collection contains exactly the one project.
        assertThat(call(get(BASE + "/projects/collection/" + collectionId).header("Authorization", auth))
                .get("data").findValuesAsText("id")).containsExactly(id);
        assertThat(call(get(BASE + "/projects/uid/" + project.get("projectUid").asText()).header("Authorization", auth))
                .at("/data/id").asText()).isEqualTo(id);
        assertThat(call(json(put(BASE + "/projects/" + id), auth, "{\"name\":\"Rocket 2\"}"))
                .at("/data/name").asText()).isEqualTo("Rocket 2");
        // Stats for a newly created project report at least one user.
        assertThat(call(get(BASE + "/projects/" + id + "/stats").header("Authorization", auth)).at("/data/userCount").asInt())
                .isPositive();

        call(delete(BASE + "/projects/" + id).header("Authorization", auth));
        // After the delete, the project id returns 404.
        mvc.perform(get(BASE + "/projects/" + id).header("Authorization", auth)).andExpect(status().isNotFound());
    }

    @Test
    void repositorySettingsAreCheckedAgainstTheGitHost() throws Exception {
        String auth = bearer(newUser("repo"));
        String id = newProject(auth);
        String settings = BASE + "/projects/" + id + "/settings";
        GitHostStub host = new GitHostStub();
        // Template with %s for the repository name; acme/missing is refused by the host with 400,
        // while acme/tools is accepted.
        String body = "{\"repositorySourceType\":\"custom\",\"baseUrl\":\"" + host.baseUrl()
                + "\",\"repositoryName\":\"%s\",\"defaultBranch\":\"main\",\"repositoryAuthType\":\"none\"}";
        mvc.perform(json(post(settings), auth, body.formatted("acme/missing"))).andExpect(status().isBadRequest());
        String settingId = call(json(post(settings), auth, body.formatted("acme/tools"))).at("/data/id").asText();

        assertThat(call(get(settings).header("Authorization", auth)).get("data").findValuesAsText("id"))
                .containsExactly(settingId);
        // The update omits repositoryAuthType, yet still changes the branch to dev.
        assertThat(call(json(put(settings + "/" + settingId), auth,
                "{\"repositorySourceType\":\"custom\",\"baseUrl\":\"" + host.baseUrl()
                        + "\",\"repositoryName\":\"acme/tools\",\"defaultBranch\":\"dev\"}")).at("/data/defaultBranch").asText())
                .isEqualTo("dev");
        String other = bearer(newUser("repo-other"));
        // Another user addresses this setting through their own project's path; both update and
        // delete get 404, and the branch stays dev.
        String foreignPath = BASE + "/projects/" + newProject(other) + "/settings/" + settingId;
        mvc.perform(json(put(foreignPath), other, body.formatted("acme/tools"))).andExpect(status().isNotFound());
        mvc.perform(delete(foreignPath).header("Authorization", other)).andExpect(status().isNotFound());
        assertThat(call(get(settings).header("Authorization", auth)).at("/data/0/defaultBranch").asText()).isEqualTo("dev");
        // Availability is checked against the host, which reports the repository as public.
        assertThat(call(post(settings + "/" + settingId + "/check-availability").header("Authorization", auth))
                .at("/data/visibility").asText()).isEqualTo("public");
        // A remote URL with a .git suffix resolves to the setting id.
        assertThat(call(get(BASE + "/settings/lookup").param("gitRemoteUrl", host.baseUrl() + "/acme/tools.git")
                .header("Authorization", auth)).at("/data").asText()).isEqualTo(settingId);

        call(delete(settings + "/" + settingId).header("Authorization", auth));
        assertThat(call(get(settings).header("Authorization", auth)).get("data")).isEmpty();
        String remote = host.baseUrl() + "/acme/tools.git";
        // After the delete, lookup returns a JSON null in data rather than an error.
        assertThat(call(get(BASE + "/settings/lookup").param("gitRemoteUrl", remote).header("Authorization", auth))
                .get("data").isNull()).isTrue();
        // Re-creating the setting gives a new id, and lookup resolves the same remote URL to it.
        String again = call(json(post(settings), auth, body.formatted("acme/tools"))).at("/data/id").asText();
        assertThat(call(get(BASE + "/settings/lookup").param("gitRemoteUrl", remote).header("Authorization", auth))
                .at("/data").asText()).isEqualTo(again);
    }
}
