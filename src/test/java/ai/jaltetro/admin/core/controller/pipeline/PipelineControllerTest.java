package ai.jaltetro.admin.core.controller.pipeline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ai.jaltetro.admin.core.controller.workspace.PipelineApiTestSupport;

import com.jayway.jsonpath.JsonPath;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class PipelineControllerTest extends PipelineApiTestSupport {

    @Test
    void triggersDispatchOnTheNamedServer() throws Exception {
        // Cleared first so rows left by other tests do not affect the server created next.
        clearWorkspaceTables();
        long serverId = gitHubServer();
        String body = mvc.perform(json("/api/pipeline/context-sync", """
                        {"serverId": %d, "repoUrl": "https://git.example/acme/app", "branch": "dev",
                         "toolsetId": "acme-toolset", "toolsetCommand": "/acme-build"}""".formatted(serverId)))
                .andExpect(jsonPath("$.data.serverId").value(serverId))
                .andReturn().getResponse().getContentAsString();
        int runId = JsonPath.read(body, "$.data.runId");
        // Each dispatched run is written as run.json under .actions/acme/tools/runs/<runId>; its
        // contents must show the workflow file, the toolset input, the branch and an install step.
        String run = Files.readString(ROOT.resolve("github/.actions/acme/tools/runs/" + runId + "/run.json"));
        assertThat(run).contains("\"workflow\": \"asdm-context-codebuddy.yml\"", "\"toolset-id\": \"acme-toolset\"",
                "\"branch\": \"dev\"", "Install toolsets");

        // Run ids are counted on the same repository, so a second dispatch right after the first
        // gets runId + 1.
        mvc.perform(json("/api/pipeline/workspace-execution", """
                        {"serverId": %d, "workspaceId": "1", "promptText": "hello"}""".formatted(serverId)))
                .andExpect(jsonPath("$.data.runId").value(runId + 1));
        // Without toolsetId the request fails with body code 400 and that exact message.
        mvc.perform(json("/api/pipeline/context-sync", "{\"serverId\": %d, \"branch\": \"dev\"}".formatted(serverId)))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("toolsetId is required"));
        // A serverId of -1 matches no server and gives code 404.
        mvc.perform(json("/api/pipeline/workspace-execution", "{\"serverId\": -1}"))
                .andExpect(jsonPath("$.code").value(404));
    }

    /**
     * Posts the given JSON text with a JSON content type.
     */
    private MockHttpServletRequestBuilder json(String url, String body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
