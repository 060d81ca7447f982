/*
 * Tests workspace run history: a scheduled sync that polls the GitHub and Jenkins test servers and
 * moves runs to a final state, the artifacts and PR links it stores, manual updates of a run, and
 * artifacts uploaded by multipart. Before each test the workspace tables are emptied and a NORMAL
 * and a CODE workspace are inserted, the CODE one tied to a new project repository. The sync test
 * writes run files under ROOT with write(), creates runs through the API, then polls the database
 * until the statuses settle, since the sync runs on its own schedule. All API calls carry user 1's
 * bearer token.
 */
package ai.jaltetro.admin.core.controller.workspace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Run history, the scheduled sync against the GitHub and Jenkins stand-ins, and artifacts.
 */
class WorkspaceRunHistoryApiTest extends PipelineApiTestSupport {

    /**
     * Id of the NORMAL workspace, inserted without a project repository.
     */
    private long normalId;
    /**
     * Id of the CODE workspace, the only one given the project repository.
     */
    private long codeId;

    @BeforeEach
    void data() {
        clearWorkspaceTables();
        String[] org = createOrgAndProject();
        jdbc.update("INSERT INTO project_repositories (project_id, repository_source_type, base_url, repository_name,"
                + " default_branch, status, date_created, date_updated)"
                + " VALUES (?, 'custom', 'https://git.example', 'acme/app', 'main', 'Active', NOW(), NOW())", org[1]);
        // Takes the highest id as the repository row inserted just above.
        Long repoId = jdbc.queryForObject("SELECT MAX(id) FROM project_repositories", Long.class);
        // Guids are the type plus the suffix, so each workspace can be read back by guid below.
        for (String type : new String[]{"NORMAL", "CODE"}) {
            jdbc.update("INSERT INTO workspaces (guid, name, collection_id, project_id, type, project_repository_id,"
                    + " status, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, 'Active', NOW(), NOW())",
                    type + org[2], type, org[0], org[1], type, "CODE".equals(type) ? repoId : null);
        }
        normalId = jdbc.queryForObject("SELECT id FROM workspaces WHERE guid = ?", Long.class, "NORMAL" + org[2]);
        codeId = jdbc.queryForObject("SELECT id FROM workspaces WHERE guid = ?", Long.class, "CODE" + org[2]);
    }

    @Test
    void scheduledSyncFinishesRunsAndStoresArtifactsAndPrUrls() throws Exception {
        // Writes the two workflow files into acme/tools and inserts the GitHub server row.
        long github = gitHubServer();
        long jenkins = insertServer("jk-test", "jenkins", jenkinsUrl(), "asdm-context-sync", JENKINS_CREDENTIAL);
        // Each directory under this path holds what the GitHub test server reports for a run id:
        // 501 an artifact with a file under .workspace and one outside it, 502 a PR link in its
        // logs artifact, 503 a run still in progress.
        String runs = "github/.actions/acme/tools/runs/";
        write(runs + "501/artifacts/asdm-workspace-exec-result/.workspace/out/report.md", "# report");
        write(runs + "501/artifacts/asdm-workspace-exec-result/notes.txt", "outside .workspace");
        write(runs + "502/artifacts/execution-logs/pr.json", "{\"html_url\": \"https://github.example/pull/5\"}");
        write(runs + "503/run.json", "{\"status\": \"in_progress\"}");
        // Jenkins build 11 reports a PR url nested under pr, and build 12 ends ABORTED.
        write("jenkins/asdm-workspace-execution/11/pr.json", "{\"pr\": {\"url\": \"https://git.example/pr/11\"}}");
        write("jenkins/asdm-workspace-execution/12/build.json", "{\"result\": \"ABORTED\"}");

        // Runs are created in this order, so sorting by id gives GitHub 501, 502, 503, then
        // Jenkins 11 and 12, the order of the status string below.
        long gitHubNormal = createRun(normalId, github, 501);
        long gitHubCode = createRun(codeId, github, 502);
        long gitHubRunning = createRun(normalId, github, 503);
        long jenkinsCode = createRun(codeId, jenkins, 11);
        long jenkinsAborted = createRun(normalId, jenkins, 12);

        Map<String, Object> last = null;
        // Polls up to 40 times, 500 ms apart, about 20 seconds in all, for the statuses joined in
        // id order; 503 stays Running and the aborted build becomes Failed.
        for (int i = 0; i < 40; i++) {
            last = jdbc.queryForMap("SELECT GROUP_CONCAT(status ORDER BY id) s FROM workspace_run_history");
            if ("Success,Success,Running,Success,Failed".equals(last.get("s"))) {
                break;
            }
            Thread.sleep(500);
        }
        assertThat(last.get("s")).isEqualTo("Success,Success,Running,Success,Failed");
        // The PR url comes from html_url for the GitHub run and from pr.url for the Jenkins build,
        // listed in id order.
        assertThat(jdbc.queryForList("SELECT pr_url FROM workspace_run_history WHERE id IN (?, ?) ORDER BY id",
                String.class, gitHubCode, jenkinsCode))
                .containsExactly("https://github.example/pull/5", "https://git.example/pr/11");
        // ABORTED from Jenkins is stored as the workflow conclusion cancelled.
        assertThat(jdbc.queryForObject("SELECT workflow_conclusion FROM workspace_run_history WHERE id = ?",
                String.class, jenkinsAborted)).isEqualTo("cancelled");

        // Only run 501 of the NORMAL workspace yields an artifact entry, holding the file under
        // .workspace with that prefix dropped, out/report.md; notes.txt is absent.
        call(get("/api/workspaces/" + normalId + "/artifacts"))
                .andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].runHistoryId").value(gitHubNormal))
                .andExpect(jsonPath("$.data[0].fileEntries[0].relativePath").value("out/report.md"));
        // Of the NORMAL workspace's three runs, the two finished ones, 501 and build 12, match
        // completed, and the second entry on the page carries an artifactUrl.
        call(get("/api/workspaces/" + normalId + "/run-history").param("workflowStatus", "completed"))
                .andExpect(jsonPath("$.data.totalElements").value(2))
                .andExpect(jsonPath("$.data.content[1].artifactUrl").exists());
        // The downloaded zip holds only the stored file.
        byte[] zip = call(get("/api/workspaces/run-histories/" + gitHubNormal + "/artifact-download"))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(zipNames(zip)).containsExactly("out/report.md");
        // A run still in progress has no artifact, so the download answers HTTP 404.
        call(get("/api/workspaces/run-histories/" + gitHubRunning + "/artifact-download"))
                .andExpect(status().isNotFound());
    }

    @Test
    void runHistoryUpdateAndUploadedArtifacts() throws Exception {
        // Creates a run with neither server nor run id.
        long id = createRun(normalId, null, null);
        // completedAt given at +08:00 comes back in UTC, 18:00 minus 8 hours giving 10:00Z;
        // promptText, not sent, keeps its value.
        call(json(put("/api/workspaces/run-history/" + id),
                "{\"status\": \"Failed\", \"completedAt\": \"2026-01-05T18:00:00+08:00\", \"duration\": 30}"))
                .andExpect(jsonPath("$.data.completedAt").value("2026-01-05T10:00:00Z"))
                .andExpect(jsonPath("$.data.promptText").value("run"));
        // No run has id 0, so the body reports code 404.
        call(json(put("/api/workspaces/run-history/0"), "{\"status\": \"Failed\"}"))
                .andExpect(jsonPath("$.code").value(404));

        // Three-byte file reused by each upload below.
        MockMultipartFile file = new MockMultipartFile("file", "out.tgz", "application/gzip", new byte[]{1, 2, 3});
        // The path /logs/ loses its slashes and prefixes the file name, giving logs/out.tgz; the
        // response reports sourceType 2.
        call(multipart("/api/workspaces/" + normalId + "/artifacts-receive").file(file).param("path", "/logs/"))
                .andExpect(jsonPath("$.data.sourceType").value(2))
                .andExpect(jsonPath("$.data.fileEntries[0].relativePath").value("logs/out.tgz"));
        // A path whose .. steps climb above its start answers HTTP 404.
        call(multipart("/api/workspaces/" + normalId + "/artifacts-receive").file(file).param("path", "a/../../x"))
                .andExpect(status().isNotFound());
        // With sourceType=2 the id in the path is the workspace id, and the zip holds only the
        // uploaded file.
        byte[] zip = call(get("/api/workspaces/run-histories/" + normalId + "/artifact-download").param("sourceType", "2"))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(zipNames(zip)).containsExactly("logs/out.tgz");
        // A path of slashes only puts the file at the upload's top level.
        call(multipart("/api/workspaces/" + normalId + "/artifacts-receive").file(file).param("path", "/"))
                .andExpect(jsonPath("$.data.fileEntries[0].relativePath").value("out.tgz"));
    }

    /**
     * Creates a Queued run through the API and returns its id; a null server or run id is
     * formatted by %s as JSON null.
     */
    private long createRun(long workspaceId, Long serverId, Integer runId) throws Exception {
        String body = call(json(post("/api/workspaces/run-history"), """
                {"workspaceId": "%d", "promptText": "run", "status": "Queued", "triggeredAt": "%s", "serverId": %s,
                 "runId": %s}""".formatted(workspaceId, java.time.Instant.now(), serverId, runId)))
                .andReturn().getResponse().getContentAsString();
        // JsonPath may return an Integer or a Long for the id, so it is read as a Number.
        return ((Number) JsonPath.read(body, "$.data.id")).longValue();
    }

    /**
     * Lists the entry names of a zip in the order they are stored.
     */
    private static List<String> zipNames(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Sends the request with user 1's bearer token.
     */
    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header("Authorization", bearer(1)));
    }
}
