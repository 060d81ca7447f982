/*
 * Tests the workspace API over MockMvc against rows written straight into the database. Before
 * each test the workspace tables are emptied, an organization and project are created, and a
 * toolset asset, a spec asset and a library context are inserted, all named with one shared
 * suffix. The first test covers create, search, update and delete, and shows that an update keeps
 * linked resources unless a list for that kind is sent. The second covers resource links and the
 * read views built on them: linked contexts, the resources manifest, toolset commands and project
 * summaries. Apart from the manifest, requests carry user 1's bearer token through call().
 */
package ai.jaltetro.admin.core.controller.workspace;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class WorkspaceControllerTest extends PipelineApiTestSupport {

    private String collectionId;
    private String projectId;
    /**
     * Suffix returned by createOrgAndProject, used in asset ids, asset names and the context guid
     * so rows from different tests stay apart.
     */
    private String suffix;
    /**
     * Database id of the inserted context, read back by its guid.
     */
    private long contextId;

    @BeforeEach
    void data() {
        clearWorkspaceTables();
        String[] org = createOrgAndProject();
        collectionId = org[0];
        projectId = org[1];
        suffix = org[2];
        // Inserts one server-level asset per type; only the toolset gets the commands
        // /build,/test, which toolsets-commands later returns in that order.
        for (String type : new String[]{"toolset", "spec"}) {
            jdbc.update("INSERT INTO asset_registry_info (registry_level, registry_id, config_type, name, description,"
                    + " version, commands, is_share) VALUES ('server', ?, ?, ?, 'desc', '1.0', ?, 0)",
                    type + "-" + suffix, type, type + " " + suffix, "toolset".equals(type) ? "/build,/test" : null);
        }
        // Context bound to the same collection and project the workspaces are created in.
        jdbc.update("INSERT INTO library_contexts (guid, name, collection_id, project_id, status, created_at, updated_at)"
                + " VALUES (?, 'Context', ?, ?, 'Active', NOW(), NOW())", "ctx-" + suffix, collectionId, projectId);
        contextId = jdbc.queryForObject("SELECT id FROM library_contexts WHERE guid = ?", Long.class, "ctx-" + suffix);
    }

    @Test
    void workspaceCrudKeepsLinksUnlessAListIsSent() throws Exception {
        // Creates a NORMAL workspace linked to the context, the toolset and the spec by id; owner
        // 7 is what the owner listing below queries.
        String id = dataId(call(json(post("/api/workspaces"), """
                {"name": "Reports", "collectionId": "%s", "projectId": "%s", "ownerId": "7", "type": "NORMAL",
                 "status": "Active", "contextIds": [%d], "toolsetIds": ["toolset-%s"], "specIds": ["spec-%s"]}"""
                .formatted(collectionId, projectId, contextId, suffix, suffix))));
        // A CODE workspace without a project repository is refused with this message.
        call(json(post("/api/workspaces"), """
                {"name": "Code", "collectionId": "%s", "projectId": "%s", "type": "CODE"}""".formatted(collectionId, projectId)))
                .andExpect(jsonPath("$.message").value("CODE type workspace must have a project repository"));

        // With the tables emptied, the keyword rep matches only the Reports workspace, so the
        // total is 1.
        call(get("/api/workspaces").param("collectionId", collectionId).param("projectId", projectId).param("keyword", "rep"))
                .andExpect(jsonPath("$.data.totalElements").value(1));
        // For the spec link, specGitUrls holds the spec asset id.
        call(get("/api/workspaces/owner/7")).andExpect(jsonPath("$.data[0].specGitUrls[0]").value("spec-" + suffix));
        // The project view answers with the project uid the shared setup creates, prj- followed by
        // the suffix.
        call(get("/api/workspaces/" + id + "/project")).andExpect(jsonPath("$.data.projectUid").value("prj-" + suffix));

        // Only the name is sent, so every link stays; an empty spec list then removes the spec link.
        call(json(put("/api/workspaces/" + id), "{\"name\": \"Reports 2\"}"))
                .andExpect(jsonPath("$.data.contextIds[0]").value(String.valueOf(contextId)))
                .andExpect(jsonPath("$.data.toolsetGitUrls[0]").value("toolset-" + suffix));
        // An empty specIds list clears only the spec link, and the name set by the previous update
        // stays.
        call(json(put("/api/workspaces/" + id), "{\"specIds\": []}"))
                .andExpect(jsonPath("$.data.name").value("Reports 2"))
                .andExpect(jsonPath("$.data.specGitUrls.length()").value(0));

        // After deletion, the GET reports code 404 in the body.
        call(delete("/api/workspaces/" + id));
        call(get("/api/workspaces/" + id)).andExpect(jsonPath("$.code").value(404));
    }

    @Test
    void resourceLinksAndTheirViews() throws Exception {
        // The workspace is created with one context id, so it starts with one link, and the list
        // below counts 2 after one toolset link is added.
        String id = dataId(call(json(post("/api/workspaces"), """
                {"name": "Docs", "collectionId": "%s", "projectId": "%s", "type": "NORMAL", "contextIds": [%d]}"""
                .formatted(collectionId, projectId, contextId))));
        String add = "{\"resourceKind\": \"toolset\", \"resourceId\": \"toolset-" + suffix + "\"}";
        String linkId = dataId(call(json(post("/api/workspaces/" + id + "/resource-links"), add)));
        // Adding the same toolset a second time answers code 400.
        call(json(post("/api/workspaces/" + id + "/resource-links"), add)).andExpect(jsonPath("$.code").value(400));
        call(get("/api/workspaces/" + id + "/resource-links")).andExpect(jsonPath("$.data.length()").value(2));

        call(get("/api/workspaces/" + id + "/linked-contexts")).andExpect(jsonPath("$.data[0].name").value("Context"));
        // The manifest is requested through mvc.perform directly, without the Authorization
        // header, and its JSON has no data wrapper.
        mvc.perform(get("/api/workspaces/" + id + "/resources-manifest"))
                .andExpect(jsonPath("$.workspaces[0].toolsets[0].name").value("toolset " + suffix))
                .andExpect(jsonPath("$.workspaces[0].contexts[0].id").value(String.valueOf(contextId)));
        // Default view lists the toolsets with their commands; commands[1] is /test, the second of
        // /build,/test.
        call(get("/api/workspaces/" + id + "/toolsets-commands"))
                .andExpect(jsonPath("$.data.toolsets[0].commands[1].value").value("/test"));
        // With catalog=full the toolset ids still include this workspace's toolset.
        call(get("/api/workspaces/" + id + "/toolsets-commands").param("catalog", "full"))
                .andExpect(jsonPath("$.data.toolsets[*].id", hasItem("toolset-" + suffix)));
        call(get("/api/workspaces/project/" + projectId + "/summaries"))
                .andExpect(jsonPath("$.data.content[0].name").value("Docs"));

        // Deleting the toolset link by its id leaves only the context link.
        call(delete("/api/workspaces/" + id + "/resource-links/" + linkId));
        call(get("/api/workspaces/" + id + "/resource-links")).andExpect(jsonPath("$.data.length()").value(1));
    }

    /**
     * Sets the JSON content type and body; call() adds the token when the request is sent.
     */
    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header("Authorization", bearer(1)));
    }

    /**
     * Reads $.data.id and turns it into a String whatever JSON type it has; the Object cast
     * selects String.valueOf(Object) over the char[] overload.
     */
    private static String dataId(ResultActions result) throws Exception {
        return String.valueOf((Object) JsonPath.read(result.andReturn().getResponse().getContentAsString(), "$.data.id"));
    }
}
