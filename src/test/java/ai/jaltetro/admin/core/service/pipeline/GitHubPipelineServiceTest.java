/*
 * Checks how GitHubPipelineService learns the run id after dispatching a workflow, against a
 * MockWebServer. Requests whose path ends in /dispatches get whatever dispatchAnswer holds, and
 * every other request gets a runs list whose only run is 1007. With a 200 dispatch answer carrying
 * workflow_run_id 1005 the service returns 1005, and with 204 it returns the newest listed run.
 */
package ai.jaltetro.admin.core.service.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import ai.jaltetro.admin.core.dto.pipeline.WorkspaceExecutionRequest;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class GitHubPipelineServiceTest {

    /** What the dispatch call answers; the runs list always shows run 1007 as the newest. */
    private volatile MockResponse dispatchAnswer;

    @Test
    void dispatchAnswersItsOwnRunAndFallsBackToTheNewestRunOnNoContent() throws Exception {
        try (MockWebServer github = new MockWebServer()) {
            github.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return request.getPath().endsWith("/dispatches") ? dispatchAnswer
                            : new MockResponse().setBody("{\"total_count\": 1, \"workflow_runs\": [{\"id\": 1007}]}");
                }
            });
            // Passes null for the first three constructor arguments and the mock server's root URL
            // as the last.
            GitHubPipelineService service = new GitHubPipelineService(null, null, null, github.url("/").toString());
            PipelineServerEntity server = new PipelineServerEntity();
            server.setRepositoryName("acme/tools");
            server.setWorkflowId(".github/workflows/asdm-workspace-execution.yml");
            server.setToken("ghp_test");

            // Set before triggering because the dispatcher reads the field when the request
            // arrives, on the server's thread.
            dispatchAnswer = new MockResponse().setResponseCode(200)
                    .setBody("{\"workflow_run_id\": 1005, \"run_url\": \"u\", \"html_url\": \"h\"}");
            assertThat(service.triggerWorkspaceExecutionWorkflow(new WorkspaceExecutionRequest(), server).get())
                    .isEqualTo(1005L);
            // The first recorded request is the dispatch, and its body asks for the run details.
            assertThat(github.takeRequest().getBody().readUtf8()).contains("\"return_run_details\":true");

            // A 204 carries no body, so the id comes from the runs list, 1007.
            dispatchAnswer = new MockResponse().setResponseCode(204);
            assertThat(service.triggerWorkspaceExecutionWorkflow(new WorkspaceExecutionRequest(), server).get())
                    .isEqualTo(1007L);
        }
    }
}
