/*
 * Drives the pipeline-server settings API end to end through MockMvc, with every request carrying
 * user 1's bearer token. It lists the Jenkinsfile options, then tries to save a Jenkins server
 * pointed at the Jenkins server from jenkinsUrl(): a wrong credential is rejected and a valid one
 * is accepted. It checks that responses mask secrets and that the database keeps the PAT in a
 * changed form, and that an update sending the mask back leaves both stored secrets as they were.
 * It then adds a GitHub server built on a GitHostStub and deletes the Jenkins one, so the final
 * list holds one entry.
 */
package ai.jaltetro.admin.core.controller.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ai.jaltetro.admin.core.controller.workspace.PipelineApiTestSupport;
import ai.jaltetro.admin.core.support.GitHostStub;

import com.jayway.jsonpath.JsonPath;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class PipelineServerControllerTest extends PipelineApiTestSupport {

    @Test
    void serversAreCheckedSavedWithMaskedSecretsAndRemoved() throws Exception {
        // Empties pipeline_servers along with the workspace tables, so the listing at the end
        // counts only the server added in this test.
        clearWorkspaceTables();
        mvc.perform(get("/api/pipeline-servers/jenkinsfile-options").param("group", "workspace")
                        .header("Authorization", bearer(1)))
                .andExpect(jsonPath("$.data[0]").value("workspace/asdm-workspace-execution.Jenkinsfile"));
        // Template with three %s slots, filled in order with the base URL, the access token and
        // the API PAT; the execution Jenkinsfile is the first option the listing above returns.
        String jenkins = """
                {"name": "Jenkins", "uname": "jk", "value": {"serverType": "jenkins", "baseUrl": "%s",
                 "accessToken": "%s", "asdmApiPat": "%s", "jenkinsContextSyncJenkinsfile": "asdm-context-sync.Jenkinsfile",
                 "jenkinsWorkspaceExecutionJenkinsfile": "workspace/asdm-workspace-execution.Jenkinsfile"}}""";
        // The stand-in refuses other credentials, and the probe refuses the save.
        mvc.perform(json(post("/api/pipeline-servers"), jenkins.formatted(jenkinsUrl(), "asdm:wrong", "pat-1")))
                .andExpect(jsonPath("$.message").value("Jenkins 凭据无效或无权限访问 Jenkins API（HTTP 401）"));
        // With the accepted credential the row is saved; the response shows the token as **** and
        // a repositoryName matching the context-sync Jenkinsfile name without its .Jenkinsfile
        // suffix.
        String id = JsonPath.read(mvc.perform(json(post("/api/pipeline-servers"),
                        jenkins.formatted(jenkinsUrl(), JENKINS_CREDENTIAL, "pat-1")))
                .andExpect(jsonPath("$.data.value.accessToken").value("****"))
                .andExpect(jsonPath("$.data.value.repositoryName").value("asdm-context-sync"))
                .andReturn().getResponse().getContentAsString(), "$.data.id");
        // Snapshot of both secret columns as stored; the PAT column must not hold the plain value
        // that was sent.
        Map<String, Object> stored = jdbc.queryForMap("SELECT token, asdm_api_pat FROM pipeline_servers WHERE id = ?", id);
        assertThat(stored.get("asdm_api_pat")).isNotEqualTo("pat-1");

        // Sending the masked values back keeps both secrets.
        mvc.perform(json(put("/api/pipeline-servers/" + id), jenkins.formatted(jenkinsUrl(), "****", "****")
                        .replace("\"Jenkins\"", "\"Jenkins 2\"")))
                .andExpect(jsonPath("$.data.name").value("Jenkins 2"));
        // Equality with the snapshot shows the **** values sent in the update did not overwrite
        // either secret, while the rename to Jenkins 2 still took effect.
        assertThat(jdbc.queryForMap("SELECT token, asdm_api_pat FROM pipeline_servers WHERE id = ?", id))
                .isEqualTo(stored);

        // The GitHub server uses the GitHostStub's base URL, yet the expected url in the response
        // is the github.com address of acme/tools.
        GitHostStub gitHost = new GitHostStub();
        mvc.perform(json(post("/api/pipeline-servers"), """
                        {"name": "GitHub", "uname": "gh", "value": {"serverType": "github", "baseUrl": "%s",
                         "repositoryName": "acme/tools", "accessToken": "ghp_x"}}""".formatted(gitHost.baseUrl())))
                .andExpect(jsonPath("$.data.value.url").value("https://github.com/acme/tools"));
        // After the Jenkins server is deleted, only the GitHub one is left, which the list checks
        // by count and by uname.
        mvc.perform(delete("/api/pipeline-servers/" + id).header("Authorization", bearer(1)));
        mvc.perform(get("/api/pipeline-servers").header("Authorization", bearer(1)))
                .andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].uname").value("gh"));
    }

    /**
     * Adds user 1's bearer token and a JSON content type to a request and sets its body; the POST
     * and PUT calls above use it.
     */
    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.header("Authorization", bearer(1)).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
