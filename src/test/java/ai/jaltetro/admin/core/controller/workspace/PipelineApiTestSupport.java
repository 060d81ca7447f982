package ai.jaltetro.admin.core.controller.workspace;

import ai.jaltetro.admin.core.controller.repo.AssetApiTestSupport;
import ai.jaltetro.admin.core.support.StandIns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shared setup of the workspace and pipeline API tests: the asset tests' program and GitHub
 * stand-in (whose ROOT/github also serves the Actions runs), plus the Jenkins stand-in
 * (stubs/jenkins/serve.py) on ROOT/jenkins with credential asdm:token. GitHub workflows live in
 * repository acme/tools.
 */
public abstract class PipelineApiTestSupport extends AssetApiTestSupport {

    /**
     * The only credential the Jenkins server accepts; tests also store it as the server token.
     */
    protected static final String JENKINS_CREDENTIAL = "asdm:token";
    /**
     * 0 means not started yet. Being static, it is shared by all subclasses, so one Jenkins server
     * serves the whole JVM.
     */
    private static int jenkinsPort;

    /**
     * Started lazily on first use; synchronized so concurrent callers start only one process.
     */
    protected static synchronized String jenkinsUrl() throws Exception {
        if (jenkinsPort == 0) {
            jenkinsPort = StandIns.start("jenkins/serve.py", "--root", ROOT.resolve("jenkins").toString(),
                    "--credential", JENKINS_CREDENTIAL);
        }
        return "http://127.0.0.1:" + jenkinsPort;
    }

    /**
     * Tables that name a workspace are emptied before workspaces itself, and pipeline_servers
     * last.
     */
    protected void clearWorkspaceTables() {
        for (String table : new String[]{"workspace_run_history", "workspace_artifacts", "workspace_resource_links",
                "workspaces", "pipeline_servers"}) {
            jdbc.update("DELETE FROM " + table);
        }
    }

    /** A pipeline server row; returns its id. */
    protected long insertServer(String uname, String serverType, String baseUrl, String repositoryName, String token) {
        // uname is used as name too. The lookup below needs it unique: a second row with the same
        // uname makes queryForObject throw.
        jdbc.update("INSERT INTO pipeline_servers (name, uname, server_type, repository_source_type, base_url,"
                + " repository_auth_type, token, repository_name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, 'github', ?, 'token', ?, ?, 'Active', NOW(), NOW())",
                uname, uname, serverType, baseUrl, token, repositoryName);
        return jdbc.queryForObject("SELECT id FROM pipeline_servers WHERE uname = ?", Long.class, uname);
    }

    /** The GitHub server of repository acme/tools (workflows laid out in the stand-in). */
    protected long gitHubServer() throws IOException {
        // The files only need to exist under the repository's workflows folder; their content is
        // minimal.
        for (String workflow : new String[]{"asdm-context-codebuddy.yml", "asdm-workspace-execution.yml"}) {
            write("github/acme/tools/.github/workflows/" + workflow, "on: workflow_dispatch\n");
        }
        return insertServer("gh-test", "github", "https://github.com", "acme/tools", "ghp_test");
    }

    protected static void write(String path, String content) throws IOException {
        // Paths are relative to ROOT; missing folders are created and an existing file is
        // overwritten.
        Path file = ROOT.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
