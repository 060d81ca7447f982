/*
 * Runs one asset repository through its lifecycle over the API: create, a refused duplicate,
 * lookup by project scope, a reachability check, organization-level authorization, rename, a
 * failing check and delete. The repository points at the bare Git repository pushed by the support
 * class, so the first check runs against real Git data. Steps depend on earlier ones and share the
 * created id.
 */
package ai.jaltetro.admin.core.controller.repo;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class AssetRepositoryControllerTest extends AssetApiTestSupport {

    @Test
    void createCheckAuthorizeAndDelete() throws Exception {
        // Tables are emptied first because only one asset repository may exist; a row left by
        // another test would make the first create fail too.
        clearAssetTables();
        // The create below pairs this base URL with repositoryName acme/assets; the first check
        // passes, so that pair reaches the repository just pushed.
        String baseUrl = pushAssetRepository("1.0.0");
        String auth = bearer(1);
        String create = """
                {"organizationUid": "acme-org", "projectUid": "rocket", "configType": "toolset_repo",
                 "repositorySourceType": "custom", "baseUrl": "%s", "repositoryAuthMethod": "public",
                 "repositoryName": "acme/assets", "defaultBranch": "main"}""".formatted(baseUrl);
        // Given a projectUid, the repository is created at project level.
        String body = mvc.perform(post("/api/repos").header("Authorization", auth)
                        .contentType(MediaType.APPLICATION_JSON).content(create))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.assetLevel").value("project"))
                .andReturn().getResponse().getContentAsString();
        Integer id = JsonPath.read(body, "$.data.id");
        // Only one asset repository may exist.
        mvc.perform(post("/api/repos").header("Authorization", auth)
                        .contentType(MediaType.APPLICATION_JSON).content(create))
                .andExpect(status().is(410));

        mvc.perform(get("/api/repos/by-scope").param("projectUid", "rocket").header("Authorization", auth))
                .andExpect(jsonPath("$.data[0].id").value(id));
        mvc.perform(post("/api/repos/" + id + "/check").header("Authorization", auth))
                .andExpect(jsonPath("$.data").value(true));

        // Two organization uids are authorized at org level; the listing below returns both, with
        // beta-org second as in the request.
        mvc.perform(post("/api/repos/" + id + "/authorize").header("Authorization", auth)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"assetLevel\": \"org\", \"collectionUids\": [\"acme-org\", \"beta-org\"]}"))
                .andExpect(status().isOk());
        mvc.perform(get("/api/repos/" + id + "/authorized-assets").param("assetLevel", "org")
                        .header("Authorization", auth))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[1].collectionUid").value("beta-org"));

        // Renaming to a repository that was never pushed makes the next check fail with HTTP 500
        // and data false.
        mvc.perform(put("/api/repos/" + id).header("Authorization", auth)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"repositoryName\": \"acme/missing\"}"))
                .andExpect(jsonPath("$.data.repositoryName").value("acme/missing"));
        mvc.perform(post("/api/repos/" + id + "/check").header("Authorization", auth))
                .andExpect(status().is(500))
                .andExpect(jsonPath("$.data").value(false));

        // After delete, a get by the same id returns 404.
        mvc.perform(delete("/api/repos/" + id).header("Authorization", auth)).andExpect(status().isOk());
        mvc.perform(get("/api/repos/" + id).header("Authorization", auth)).andExpect(status().isNotFound());
    }
}
