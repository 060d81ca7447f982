/*
 * Takes one plain user through the organization (project collection) lifecycle: quota check,
 * create, a refused second create, list, lookup by uid, rename, a missing id and delete. Each step
 * builds on the collection created at the start. The final delete needs a super-admin token
 * because the owner's own delete is refused. A random name keeps this collection apart from any
 * others in the shared database.
 */
package ai.jaltetro.admin.core.controller.project;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ProjectCollectionControllerTest extends ApiTestSupport {

    private static final String BASE = "/api/project/collections";

    @Test
    void quotaCreateReadRenameDelete() throws Exception {
        String auth = bearer(newUser("org"));
        String name = "Org " + UUID.randomUUID();

        // The quota starts at 1 for a fresh user, matching the single create allowed below.
        assertThat(call(get(BASE + "/create-quota").header("Authorization", auth)).at("/data/remainingCount").asInt()).isEqualTo(1);
        JsonNode created = call(post(BASE).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}")).get("data");
        String id = created.get("id").asText();
        // A plain user may create one organization.
        mvc.perform(post(BASE).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Second " + name + "\"}")).andExpect(status().isForbidden());

        assertThat(call(get(BASE).header("Authorization", auth)).get("data").findValuesAsText("id")).contains(id);
        // The collectionUid from the create response resolves to the same id.
        assertThat(call(get(BASE + "/uid/" + created.get("collectionUid").asText()).header("Authorization", auth))
                .at("/data/id").asText()).isEqualTo(id);
        assertThat(call(put(BASE + "/" + id).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Renamed " + name + "\"}")).at("/data/name").asText()).isEqualTo("Renamed " + name);
        // Id 0 matches nothing and gives body code 404.
        assertThat(call(get(BASE + "/0").header("Authorization", auth)).get("code").asInt()).isEqualTo(404);

        // Only a super-admin deletes.
        assertThat(call(delete(BASE + "/" + id).header("Authorization", auth)).get("code").asInt()).isEqualTo(403);
        // After a super-admin deletes it, the owner's list no longer holds the id.
        call(delete(BASE + "/" + id).header("Authorization", bearer(newSuperAdmin())));
        assertThat(call(get(BASE).header("Authorization", auth)).get("data").findValuesAsText("id")).doesNotContain(id);
    }
}
