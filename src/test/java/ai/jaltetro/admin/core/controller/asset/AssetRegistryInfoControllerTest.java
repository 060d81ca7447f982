/*
 * Drives the asset registry info endpoints through MockMvc against the database, using the
 * repository and token helpers of AssetApiTestSupport. One test publishes an asset repository,
 * registers it by a direct insert and syncs it twice, first to add rows and then to update them on
 * a higher version. The other test walks a single record through create, duplicate create,
 * existence check, update, share toggle, download statistics and delete. Each test starts by
 * clearing the asset tables, and its steps must run in order because later checks read rows
 * written by earlier ones.
 */
package ai.jaltetro.admin.core.controller.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ai.jaltetro.admin.core.controller.repo.AssetApiTestSupport;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class AssetRegistryInfoControllerTest extends AssetApiTestSupport {

    private static final String API = "/api/v1/asset-registry-info";

    @Test
    void syncFromRepositoryAddsThenUpdatesOnHigherVersion() throws Exception {
        // Clearing first makes the added and updated counts below depend only on this test's data.
        clearAssetTables();
        // The published repository at version 1.0.0 gets its base URL inserted as a public
        // toolset_repo row, which is what the sync endpoint reads from.
        String baseUrl = pushAssetRepository("1.0.0");
        jdbc.update("INSERT INTO asset_repository (config_type, repository_source_type, base_url,"
                + " repository_auth_method, repository_name, default_branch, status)"
                + " VALUES ('toolset_repo', 'custom', ?, 'public', 'acme/assets', 'main', 'Active')", baseUrl);
        // MAX(id) picks the row just inserted, because the tables were cleared and nothing else
        // writes in between.
        Long repoId = jdbc.queryForObject("SELECT MAX(id) FROM asset_repository", Long.class);
        String auth = bearer(1);

        // The first sync finds two assets and adds both, so added is 2 and updated is 0.
        mvc.perform(post(API + "/sync/" + repoId).header("Authorization", auth))
                .andExpect(jsonPath("$.data.added").value(2))
                .andExpect(jsonPath("$.data.updated").value(0));
        // The command scenario row gets its markdown body during sync.
        assertEquals("# acme-build", jdbc.queryForObject(
                "SELECT md_content FROM asset_command_scenario WHERE command = 'acme-build'", String.class));

        // Marking every row shared before the second sync lets the count check below show that an
        // update leaves the flag alone.
        jdbc.update("UPDATE asset_registry_info SET is_share = 1");
        pushAssetRepository("1.1.0");
        // With 1.1.0 newer than the stored 1.0.0, both rows count as updated and none as skipped.
        mvc.perform(post(API + "/sync/" + repoId).header("Authorization", auth))
                .andExpect(jsonPath("$.data.updated").value(2))
                .andExpect(jsonPath("$.data.skipped").value(0));
        mvc.perform(get(API + "/by-level/server").header("Authorization", auth))
                .andExpect(jsonPath("$.data[?(@.registryId == 'acme-spec')].version").value("1.1.0"));
        // A newer version keeps the row's share flag.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM asset_registry_info WHERE is_share = 1", Integer.class));
        // An unknown branch makes the sync fail, reported as code 500 in the response body.
        mvc.perform(post(API + "/sync/" + repoId).param("branch", "no-such-branch").header("Authorization", auth))
                .andExpect(jsonPath("$.code").value(500));
    }

    @Test
    void crudShareStatusAndDownloadStats() throws Exception {
        clearAssetTables();
        String auth = bearer(1);
        String create = """
                {"registryLevel": "project", "registryId": "notes-spec", "configType": "spec",
                 "guid": "guid-notes-spec", "name": "Notes", "version": "0.1"}""";
        // The generated id comes back as a JSON integer and is turned into a string for the URLs
        // below; new records start unshared.
        String id = String.valueOf(JsonPath.<Integer>read(mvc.perform(post(API)
                .header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(create))
                .andExpect(jsonPath("$.data.isShare").value(false))
                .andReturn().getResponse().getContentAsString(), "$.data.id"));
        // A second create with the same registryId, configType and guid is rejected with the
        // generic error envelope.
        mvc.perform(post(API).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(create))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value("Internal server error"));
        mvc.perform(get(API + "/exists").param("registryId", "notes-spec").param("configType", "spec")
                .header("Authorization", auth)).andExpect(jsonPath("$.data").value(true));

        // The body's id is 0, but the path id selects the record, and the response carries the new
        // version.
        mvc.perform(put(API + "/" + id).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\": 0, \"version\": \"0.2\"}")).andExpect(jsonPath("$.data.version").value("0.2"));
        // The share flag is addressed by guid rather than by id.
        mvc.perform(put(API + "/share-status").param("guid", "guid-notes-spec").param("isShare", "true")
                .header("Authorization", auth)).andExpect(jsonPath("$.data.isShare").value(true));

        // Removing earlier rows with this batch id keeps reruns from inflating the count.
        jdbc.update("DELETE FROM reporting_events WHERE batch_id = 'asset-stats-test'");
        // The batch holds three events for notes-spec, two res_install and one session_start, so
        // the expected downloadCount of 2 shows that only res_install events count.
        jdbc.update("INSERT INTO reporting_events (event, batch_id, event_count, events, event_timestamp)"
                + " VALUES ('REPORT_DATA', 'asset-stats-test', 3, ?, NOW())",
                "[{\"type\": \"res_install\", \"registry_id\": \"notes-spec\"},"
                + " {\"type\": \"res_install\", \"registry_id\": \"notes-spec\"},"
                + " {\"type\": \"session_start\", \"registry_id\": \"notes-spec\"}]");
        mvc.perform(get(API + "/download-stats/by-guid/guid-notes-spec").header("Authorization", auth))
                .andExpect(jsonPath("$.data.downloadCount").value(2));

        mvc.perform(delete(API + "/" + id).header("Authorization", auth));
        // Once deleted, a fetch by the same id yields code 500.
        mvc.perform(get(API + "/" + id).header("Authorization", auth)).andExpect(jsonPath("$.code").value(500));
    }
}
