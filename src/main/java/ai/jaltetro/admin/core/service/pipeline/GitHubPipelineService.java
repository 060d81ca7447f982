/*
 * Dispatches GitHub Actions workflows for two jobs, context-space sync and workspace execution,
 * then reads run status, lists and downloads run artifacts, and unpacks their zip archives. Each
 * trigger method builds an inputs map and hands it to triggerWorkflow, which POSTs a dispatch and
 * takes the run ID from the reply body or, failing that, from the newest run of that workflow.
 * Repository, workflow ID and token come either from a passed server entity or from lazily filled
 * volatile caches backed by PipelineServerService, and clearConfigCache empties those caches.
 * Artifact calls chain: list a run's artifacts, pick one by name, download its zip, then either
 * read one entry into memory or write every entry under the configured storage path.
 */
package ai.jaltetro.admin.core.service.pipeline;

import ai.jaltetro.admin.core.config.PipelinePromotePathProperties;
import ai.jaltetro.admin.core.dto.pipeline.ArtifactContent;
import ai.jaltetro.admin.core.dto.pipeline.ArtifactFileContent;
import ai.jaltetro.admin.core.dto.pipeline.ArtifactInfo;
import ai.jaltetro.admin.core.dto.pipeline.PipelineTriggerRequest;
import ai.jaltetro.admin.core.dto.pipeline.WorkflowRunStatus;
import ai.jaltetro.admin.core.dto.pipeline.WorkspaceExecutionRequest;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.service.settings.PipelineServerService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * GitHub流水线服务
 * 处理GitHub工作流的触发、监控和文件检索
 */
@Service
public class GitHubPipelineService {

    /**
     * Logger whose calls take a message, an Object[] of placeholder values and optional LogTag
     * key/value pairs such as run_id or artifact_id.
     */
    private static final LoggerUtil log = LoggerUtil.of(GitHubPipelineService.class);

    /** 工作空间执行配置的 uname */
    private static final String CONFIG_UNAME_WORKSPACE = "asdm-workspace-execution-config";

    /** 内置默认工作流仓库 */
    private static final String DEFAULT_WORKFLOW_REPO = "a-sdm/asdm-core-assets";

    /** 内置默认工作空间执行工作流 ID */
    private static final String DEFAULT_WORKSPACE_EXECUTION_WORKFLOW = ".github/workflows/asdm-workspace-execution.yml";

    /**
     * One client is shared by every request in this class; connect timeout is set here, while each
     * request sets its own overall timeout (30 s, or 60 s for zip downloads).
     */
    private final HttpClient httpClient;
    /**
     * Plain default mapper: request maps are serialised with it and replies are read back as raw
     * Maps, so fields are fetched by key and numeric IDs are cast through Number.
     */
    private final ObjectMapper objectMapper;
    /**
     * Source of pipeline server rows: getServerRepositories supplies the primary server for
     * context sync, findByUnameActive supplies the workspace execution row.
     */
    private final PipelineServerService globalRepositoryService;
    private final PipelinePromotePathProperties pipelinePromotePathProperties;
    /**
     * Repository-root-relative workflow file used as the context-sync workflow ID; it is reduced
     * by toGitHubActionsWorkflowApiId before going into a URL.
     */
    private final String contextSyncWorkflowPath;
    /** GitHub REST API base, the same setting GitHubRepoService reads. */
    private final String githubApiBase;

    /**
     * Root for files written by extractAllMarkdownFromZip; it is made absolute and normalised
     * there, so a relative value resolves against the process working directory.
     */
    @Value("${app.asdm.artifacts.storage-path}")
    private String artifactsStoragePath;

    /**
     * Per-entry byte limit during extraction: entries declaring a larger size are skipped, and
     * entries of unknown size are cut off once the written total passes it.
     */
    @Value("${app.asdm.library.context-sync.max-file-size-bytes}")
    private long contextSyncMaxFileSizeBytes;

    /**
     * Maximum number of entries written for one artifact; once reached, extraction stops even if
     * more entries remain in the zip.
     */
    @Value("${app.asdm.library.context-sync.max-file-count}")
    private int contextSyncMaxFileCount;

    /**
     * Used both as the BufferedOutputStream buffer size and as the read chunk size, so it must be
     * positive; BufferedOutputStream rejects a size of zero or below with
     * IllegalArgumentException.
     */
    @Value("${app.asdm.library.context-sync.write-buffer-size-bytes}")
    private int contextSyncWriteBufferSizeBytes;

    // 配置缓存
    private volatile String cachedContextSyncWorkflowRepo;
    /**
     * Each cache is filled on the first lookup that finds a value and is read without locking;
     * volatile makes a value written on one async thread visible to others, and clearConfigCache
     * is the only way to force a fresh lookup.
     */
    private volatile String cachedContextSyncWorkflowId;
    private volatile String cachedContextSyncAccessToken;
    private volatile String cachedWorkspaceWorkflowRepo;
    private volatile String cachedWorkspaceWorkflowId;
    private volatile String cachedWorkspaceAccessToken;

    // 工作空间执行结果制品名
    private static final String WORKSPACE_EXEC_RESULT_ARTIFACT_NAME = "asdm-workspace-exec-result";

    /**
     * 构造函数
     *
     * @param globalRepositoryService 全局仓库服务
     */
    public GitHubPipelineService(
            PipelineServerService globalRepositoryService,
            PipelinePromotePathProperties pipelinePromotePathProperties,
            @Value("${asdm.pipeline.pipeline-server.github-workflow-path:.github/workflows/asdm-context-codebuddy.yml}")
            String contextSyncWorkflowPath,
            @Value("${app.github.api-base-url:https://api.github.com}") String githubApiBase) {
        this.globalRepositoryService = globalRepositoryService;
        this.pipelinePromotePathProperties = pipelinePromotePathProperties;
        this.contextSyncWorkflowPath = contextSyncWorkflowPath;
        // Trailing slashes are stripped so the "%s/repos/..." formats below produce a single
        // slash; for example "host/api/" and "host/api//" both become "host/api".
        this.githubApiBase = githubApiBase.replaceAll("/+$", "");
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP; the artifact zip endpoint
        // answers with a redirect to the archive, so downloadArtifactZipBytes receives the final
        // 200 body. HTTP_2 is only a preference; the client falls back to HTTP/1.1 when the server
        // does not offer HTTP/2.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_2)
                .build();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Through the Spring proxy this runs on a task executor, and exceptions thrown here complete
     * the returned future exceptionally instead of reaching the caller directly; a call from
     * inside this class bypasses the proxy and runs on the caller's thread.
     */
    @Async
    public CompletableFuture<Long> triggerContextSpaceSyncWorkflow(
            final PipelineTriggerRequest request,
            final PipelineServerEntity serverConfig) {
        log.info("正在为仓库：{}、服务配置：{} 触发ASDM上下文空间同步工作流",
                new Object[]{request.getRepoUrl(), serverConfig.getUname()});

        try {
            // Repository and token are taken from the passed serverConfig, not from the cached
            // primary-server lookups; only the workflow ID comes from the configured workflow
            // path. serverConfig must be non-null, as it is already dereferenced in the log call
            // above.
            final String workflowRepo = serverConfig.getRepositoryName();
            final String workflowId = getContextSyncWorkflowId();
            final String accessToken = serverConfig.getToken();
            // The token is checked before any request field, so a missing token is reported first;
            // this RuntimeException is not caught by the IOException/InterruptedException handler
            // below and surfaces unchanged.
            if (accessToken == null || accessToken.isEmpty()) {
                throw new RuntimeException("GitHub access token not configured for server: "
                        + serverConfig.getUname());
            }

            // requireNonBlank trims and throws IllegalArgumentException on null or blank values;
            // like the token error, it bypasses the catch below and fails the future as is.
            final String toolsetId = requireNonBlank(request.getToolsetId(), "toolsetId is required");
            final String toolsetCommand = requireNonBlank(request.getToolsetCommand(), "toolsetCommand is required");
            // The prompt text is reread from the classpath on every trigger; a missing resource
            // raises IOException, which the catch below wraps in a RuntimeException.
            final String installToolsetsPrompt = readInstallToolsetsPromptText();

            final Map<String, Object> inputs = new HashMap<>();
            inputs.put("repo-url", request.getRepoUrl());
            inputs.put("branch", requireNonBlank(request.getBranch(), "branch is required"));
            inputs.put("toolset-id", toolsetId);
            inputs.put("toolset-command", toolsetCommand);
            inputs.put("install-toolsets-prompt", installToolsetsPrompt);
            // The github-token input is always sent; a null or blank clone token becomes an empty
            // string, so the key is present with "" rather than absent.
            inputs.put(
                    "github-token",
                    request.getGitCloneToken() != null && !request.getGitCloneToken().isBlank()
                            ? request.getGitCloneToken()
                            : "");
            // triggerWorkflow returns an already-completed future, so the async wrapper's future
            // completes with that run ID.
            return triggerWorkflow(workflowRepo, workflowId, accessToken, inputs);

        } catch (IOException | InterruptedException e) {
            log.error("触发工作流失败", e);
            throw new RuntimeException("Error triggering workflow: " + e.getMessage(), e);
        }
    }

    /** 读取 classpath 上的 install/install-toolsets-prompt.md，作为工作流的 install-toolsets-prompt 输入。 */
    private String readInstallToolsetsPromptText() throws IOException {
        final ClassPathResource resource = new ClassPathResource("install/install-toolsets-prompt.md");
        if (!resource.exists()) {
            throw new IOException("Missing classpath resource: install/install-toolsets-prompt.md");
        }
        return new String(resource.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * 触发工作空间执行工作流
     *
     * @param request 工作空间执行请求
     * @return 工作流运行ID
     */
    @Async
    public CompletableFuture<Long> triggerWorkspaceExecutionWorkflow(final WorkspaceExecutionRequest request) {
        // Passing null means the repository, workflow ID and token all come from the active
        // workspace-execution row or the built-in defaults. This self-call skips the proxy, so the
        // two-argument version runs on the thread already assigned to this call.
        return triggerWorkspaceExecutionWorkflow(request, null);
    }

    /**
     * 触发工作空间执行工作流：分发目标仓库/工作流/Token 优先来自 {@code selectedServer}。
     *
     * @param selectedServer 已解析的 {@link PipelineServerEntity}；为空时使用 {@link #getWorkspaceWorkflowRepo()} 等回退配置
     */
    @Async
    public CompletableFuture<Long> triggerWorkspaceExecutionWorkflow(
            final WorkspaceExecutionRequest request,
            final PipelineServerEntity selectedServer) {
        log.info("仓库：{}、分支：{} 触发ASDM工作空间执行工作流",
                new Object[]{request.getWorkspaceGitUrl(), request.getWorkspaceGitBranch()});

        try {
            // Uses the selected server's repository name when it is non-blank; otherwise
            // getWorkspaceWorkflowRepo, which tries the active workspace row and then
            // DEFAULT_WORKFLOW_REPO.
            final String workflowRepo = selectedServer != null
                    && selectedServer.getRepositoryName() != null
                    && !selectedServer.getRepositoryName().isBlank()
                    ? selectedServer.getRepositoryName()
                    : getWorkspaceWorkflowRepo();

            // Same fallback order as the repository: non-blank server workflow ID, then the active
            // row's workflow_id, then DEFAULT_WORKSPACE_EXECUTION_WORKFLOW.
            final String workflowId = selectedServer != null
                    && selectedServer.getWorkflowId() != null
                    && !selectedServer.getWorkflowId().isBlank()
                    ? selectedServer.getWorkflowId()
                    : getWorkspaceWorkflowId();

            // Unlike the two values above, the token does not fall back: once a server is given,
            // its token is used even when empty, and the check below then fails instead of trying
            // the workspace row.
            final String accessToken = selectedServer != null
                    ? selectedServer.getToken()
                    : getWorkspaceAccessToken();
            if (accessToken == null || accessToken.isEmpty()) {
                throw new RuntimeException("GitHub access token not configured for workspace execution");
            }

            // Missing request fields get defaults: branch "main", verbose true, output format
            // "stream-json", every other string "". verbose is stored as a Boolean, so it is
            // serialised as a JSON boolean rather than a string.
            final Map<String, Object> inputs = new HashMap<>();
            inputs.put("prompt-text", request.getPromptText() != null ? request.getPromptText() : "");
            inputs.put("workspace-git-url", request.getWorkspaceGitUrl() != null ? request.getWorkspaceGitUrl() : "");
            inputs.put("workspace-git-branch", request.getWorkspaceGitBranch() != null ? request.getWorkspaceGitBranch() : "main");
            inputs.put("workspace-git-branch-target", request.getWorkspaceGitBranchTarget() != null ? request.getWorkspaceGitBranchTarget() : "");
            inputs.put("workspace-git-token", request.getWorkspaceGitToken() != null ? request.getWorkspaceGitToken() : "");
            inputs.put("verbose", request.getVerbose() != null ? request.getVerbose() : true);
            inputs.put("output-format", request.getOutputFormat() != null ? request.getOutputFormat() : "stream-json");

            return triggerWorkflow(workflowRepo, workflowId, accessToken, inputs);

        } catch (IOException | InterruptedException e) {
            log.error("触发工作空间执行工作流失败", e);
            throw new RuntimeException("Error triggering workspace execution workflow: " + e.getMessage(), e);
        }
    }

    /**
     * 触发GitHub Actions工作流
     *
     * @param workflowRepo 工作流仓库
     * @param workflowId 工作流ID
     * @param accessToken 访问令牌
     * @param inputs 工作流输入参数
     * @return 工作流运行ID
     * @throws IOException                  如果请求失败
     * @throws InterruptedException         如果请求被中断
     */
    private CompletableFuture<Long> triggerWorkflow(
            final String workflowRepo,
            final String workflowId,
            final String accessToken,
            final Map<String, Object> inputs) throws IOException, InterruptedException {
        // ref is the branch of the workflow repository whose copy of the workflow file is
        // dispatched, so the workflow must exist on main there; the caller's inputs map is nested
        // unchanged under "inputs".
        final Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("ref", "main");
        requestBody.put("inputs", inputs);
        // 请求响应体中携带运行 ID，否则需 GET runs 获取最新运行记录
        requestBody.put("return_run_details", true);

        // Jackson turns null map values into JSON null, so any input left null by a caller is sent
        // as null rather than omitted.
        final String jsonBody = objectMapper.writeValueAsString(requestBody);

        // 去掉 .github/workflows/ 前缀后对路径段做 URL 编码
        final String workflowPathInUrl = encodeGithubActionsWorkflowPathForUrl(toGitHubActionsWorkflowApiId(workflowId));

        // Example: workflowId ".github/workflows/asdm-workspace-execution.yml" becomes
        // "asdm-workspace-execution.yml", giving
        // {base}/repos/a-sdm/asdm-core-assets/actions/workflows/asdm-workspace-execution.yml/dispatches.
        // workflowRepo is inserted raw, so the slash in owner/repo stays a path separator.
        final String url = String.format("%s/repos/%s/actions/workflows/%s/dispatches",
                githubApiBase, workflowRepo, workflowPathInUrl);

        // GitHub's REST API requires a User-Agent header and takes the token as a Bearer
        // credential; the same header set is repeated in every request in this class.
        final HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "ASDM-Admin-Service")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .timeout(Duration.ofSeconds(30))
                .build();

        // Blocking send; it runs on whichever thread called the trigger method, normally the async
        // executor thread.
        final HttpResponse<String> response = this.httpClient.send(
                httpRequest,
                HttpResponse.BodyHandlers.ofString()
        );

        // 204 is the plain success reply with no body, while 200 carries run details when they are
        // returned. Any other status is logged with its body and becomes a RuntimeException, which
        // the trigger methods' catch clauses pass through unwrapped.
        if (response.statusCode() != 200 && response.statusCode() != 204) {
            log.error("触发工作流失败 Status: {}, Body: {}",
                    new Object[]{response.statusCode(), response.body()});
            throw new RuntimeException("Failed to trigger workflow: HTTP " + response.statusCode());
        }

        log.info("工作流触发成功, status: {}", new Object[]{response.statusCode()},
                new LogTag("workflow_id", workflowId));

        // Stays null on a 204 reply, a body without workflow_run_id, or a body that cannot be
        // parsed; any of these sends control to the run-list fallback.
        Long runId = null;
        // 优先从响应体解析 run id，避免随后 GET runs 选错同工作流的其他运行记录
        if (response.statusCode() == 200 && response.body() != null && !response.body().isEmpty()) {
            try {
                // Parse errors and a non-numeric workflow_run_id (ClassCastException) are both
                // caught below and only logged, so a successful dispatch still reaches the
                // fallback instead of failing.
                final Map<String, Object> responseBody = objectMapper.readValue(response.body(), Map.class);
                final Object idObj = responseBody.get("workflow_run_id");
                if (idObj != null) {
                    runId = ((Number) idObj).longValue();
                    log.info("从调度响应中获取到运行ID", new LogTag("run_id", String.valueOf(runId)));
                }
            } catch (Exception e) {
                log.warn("解析调度响应体失败", e);
            }
        }

        if (runId == null) {
            log.info("响应中未包含运行ID，正在获取最新工作流运行记录");
            // The fallback blocks inside this call and also returns an already-completed future.
            return getLatestWorkflowRunId(workflowRepo, workflowId, accessToken);
        }
        return CompletableFuture.completedFuture(runId);
    }

    /**
     * 获取最新的工作流运行ID
     *
     * @param workflowRepo 工作流仓库
     * @param workflowId 工作流ID
     * @param accessToken 访问令牌
     * @return 最新的工作流运行ID
     */
    private CompletableFuture<Long> getLatestWorkflowRunId(
            final String workflowRepo,
            final String workflowId,
            final String accessToken) {
        // Uses the same workflow-ID reduction and encoding as the dispatch URL; per_page=1 fetches
        // only the first run of the list, which GitHub orders newest first.
        final String workflowPathInUrl = encodeGithubActionsWorkflowPathForUrl(toGitHubActionsWorkflowApiId(workflowId));
        final String url = String.format("%s/repos/%s/actions/workflows/%s/runs?per_page=1",
                githubApiBase, workflowRepo, workflowPathInUrl);

        final HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "ASDM-Admin-Service")
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();

        try {
            final HttpResponse<String> response = this.httpClient.send(
                    httpRequest,
                    HttpResponse.BodyHandlers.ofString()
            );

            // This RuntimeException is thrown inside the try, so the catch-all below wraps it
            // again; the caller then sees a nested message such as "Error getting workflow run ID:
            // Failed to get workflow runs: HTTP 404".
            if (response.statusCode() != 200) {
                log.error("获取工作流运行记录失败 Status: {}, Body: {}",
                        new Object[]{response.statusCode(), response.body()});
                throw new RuntimeException("Failed to get workflow runs: HTTP " + response.statusCode());
            }

            final Map<String, Object> responseBody = objectMapper.readValue(response.body(), Map.class);
            // Unchecked cast on the raw Map value; a missing key gives null, which the check below
            // turns into "No workflow runs found".
            final List<Map<String, Object>> workflowRuns = (List<Map<String, Object>>) responseBody.get("workflow_runs");

            if (workflowRuns == null || workflowRuns.isEmpty()) {
                log.warn("未找到工作流运行记录");
                throw new RuntimeException("No workflow runs found");
            }

            // Jackson yields Integer or Long depending on the ID's size, so the value is read
            // through Number before taking longValue.
            final Long runId = ((Number) workflowRuns.get(0).get("id")).longValue();
            log.info("获取到工作流运行ID", new LogTag("run_id", String.valueOf(runId)));
            return CompletableFuture.completedFuture(runId);

        } catch (Exception e) {
            log.error("获取工作流运行ID失败", e);
            throw new RuntimeException("Error getting workflow run ID: " + e.getMessage(), e);
        }
    }

    /**
     * 将仓库根相对路径转为 GitHub Actions REST 的 workflow_id 路径段：
     * 统一分隔符、去掉开头的斜杠，并去掉 .github/workflows/ 前缀（不区分大小写）。
     */
    private static String toGitHubActionsWorkflowApiId(final String repoRootRelativePath) {
        // Null and empty pass through unchanged, and the encoder returns null for null in turn.
        if (repoRootRelativePath == null || repoRootRelativePath.isEmpty()) {
            return repoRootRelativePath;
        }
        // Example: "\\.GitHub\\workflows\\sub\\a.yml" becomes "/.GitHub/workflows/sub/a.yml", then
        // ".GitHub/workflows/sub/a.yml"; the case-insensitive prefix match then yields
        // "sub/a.yml". A bare file name such as "ci.yml", or a numeric workflow ID, is returned
        // unchanged.
        final String p = repoRootRelativePath.replace('\\', '/').replaceAll("^/+", "");
        final String prefix = ".github/workflows/";
        if (p.length() >= prefix.length() && p.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return p.substring(prefix.length());
        }
        return p;
    }

    /**
     * "%" is escaped before "/" so the "%2F" produced by the second replace is not turned into
     * "%252F"; for example "sub/a.yml" becomes "sub%2Fa.yml", keeping the path a single URL
     * segment. No other characters are encoded.
     */
    private static String encodeGithubActionsWorkflowPathForUrl(final String workflowApiPath) {
        if (workflowApiPath == null) {
            return null;
        }
        return workflowApiPath
                .replace("%", "%25")
                .replace("/", "%2F");
    }

    /**
     * 重命名工作流运行
     *
     * @param workflowRepo 工作流仓库
     * @param runId       运行ID
     * @param newName     新名称
     * @param accessToken 访问令牌
     * @return CompletableFuture of Void
     */
    public CompletableFuture<Void> renameWorkflowRun(
            final String workflowRepo,
            final Long runId,
            final String newName,
            final String accessToken) {
        // supplyAsync without an executor runs on the common ForkJoinPool, not on Spring's async
        // executor. Exceptions are caught and logged inside the task, so a failed rename never
        // completes the future exceptionally and the future resolves to null either way.
        return CompletableFuture.supplyAsync(() -> {
            try {
                final String url = String.format("%s/repos/%s/actions/runs/%d/rename",
                        githubApiBase, workflowRepo, runId);

                final Map<String, String> requestBody = new HashMap<>();
                requestBody.put("name", newName);

                final String jsonBody = objectMapper.writeValueAsString(requestBody);

                final HttpRequest httpRequest = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .header("Accept", "application/vnd.github.v3+json")
                        .header("Authorization", "Bearer " + accessToken)
                        .header("User-Agent", "ASDM-Admin-Service")
                        .header("Content-Type", "application/json")
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(30))
                        .build();

                final HttpResponse<String> response = this.httpClient.send(
                        httpRequest,
                        HttpResponse.BodyHandlers.ofString()
                );

                // Any status other than 200 or 201 only produces a warning; callers are not told
                // that the rename failed.
                if (response.statusCode() != 200 && response.statusCode() != 201) {
                    log.warn("工作流运行重命名失败 Status: {}, Body: {}",
                            new Object[]{response.statusCode(), response.body()},
                            new LogTag("run_id", String.valueOf(runId)));
                } else {
                    log.info("工作流运行重命名为{}成功", new Object[]{newName},
                            new LogTag("run_id", String.valueOf(runId)));
                }

            } catch (Exception e) {
                log.warn("重命名工作流运行时出错", e, new LogTag("run_id", String.valueOf(runId)));
            }
            return null;
        });
    }

    /**
     * 取 {@link PipelineServerService#getServerRepositories()} 的第一条作为主 server 配置。
     */
    private Optional<PipelineServerEntity> getPrimaryServerGlobalRepository() {
        // The first element of the returned list is treated as the primary server, so this method
        // depends on the order in which the service returns its rows; an empty list gives
        // Optional.empty().
        final List<PipelineServerEntity> servers = globalRepositoryService.getServerRepositories();
        if (servers.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(servers.get(0));
    }

    /**
     * 拉取 Actions 制品等，须来自当前流水线 {@code pipeline_servers} 首条的 {@link PipelineServerEntity#getToken()}（私有库需 PAT 等至少具备该库的 actions 权限）。
     */
    private String requireContextSyncAccessToken() throws IOException {
        // Uses isBlank, so a whitespace-only token is rejected here. The failure is raised as
        // IOException so it fits the throws clause of the artifact overloads that call this before
        // building any request.
        final String token = getContextSyncAccessToken();
        if (token == null || token.isBlank()) {
            throw new IOException("GitHub access token missing or empty for primary server pipeline server config"
                    + " (pipeline_servers, ordered by id asc). Configure a valid PAT with access to this repo's Actions"
                    + " (e.g. classic PAT: repo scope; private repo artifacts may need actions:read).");
        }
        return token;
    }

    /**
     * 获取上下文空间同步工作流仓库：pipeline_servers 首条 {@link PipelineServerEntity#getRepositoryName()}；
     * 配置为空时返回 {@link #DEFAULT_WORKFLOW_REPO}。
     */
    public String getContextSyncWorkflowRepo() {
        // The repository is cached only when the primary row has a non-empty name; the default is
        // returned without being cached, so until a row is configured every call repeats the
        // lookup and logs the default.
        if (cachedContextSyncWorkflowRepo != null) {
            return cachedContextSyncWorkflowRepo;
        }

        final Optional<PipelineServerEntity> server = getPrimaryServerGlobalRepository();
        if (server.isPresent()) {
            final String repo = server.get().getRepositoryName();
            if (repo != null && !repo.isEmpty()) {
                cachedContextSyncWorkflowRepo = repo;
                return repo;
            }
        }

        log.info("使用默认工作流仓库: {}", new Object[]{DEFAULT_WORKFLOW_REPO});
        return DEFAULT_WORKFLOW_REPO;
    }

    /**
     * 获取上下文空间同步工作流ID：缺省固定为 {@link #contextSyncWorkflowPath}（属性 {@code asdm.pipeline.pipeline-server.github-workflow-path}），
     * 不依赖 {@code pipeline_servers.workflow_id}。
     *
     * @return 工作流ID
     */
    private String getContextSyncWorkflowId() {
        // No database lookup happens here: the cache just copies the injected property, and after
        // clearConfigCache the same property value is copied again.
        if (cachedContextSyncWorkflowId != null) {
            return cachedContextSyncWorkflowId;
        }
        cachedContextSyncWorkflowId = this.contextSyncWorkflowPath;
        return cachedContextSyncWorkflowId;
    }

    /**
     * Returns the trimmed value, so " main " becomes "main"; null, empty or whitespace-only input
     * throws IllegalArgumentException with the given message.
     */
    private String requireNonBlank(final String value, final String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * 仅 pipeline_servers 首行 {@code token}，用于按 owner/repo 的 {@code /actions/artifacts}。
     *
     * @return 首条 server 配置的 PAT，无首条则 {@code null}
     */
    public String getContextSyncAccessToken() {
        // The primary row's token is cached as is, including an empty string, which
        // requireContextSyncAccessToken then keeps rejecting until clearConfigCache runs; a null
        // token leaves the cache empty, so the next call looks it up again.
        if (cachedContextSyncAccessToken != null) {
            return cachedContextSyncAccessToken;
        }

        final Optional<PipelineServerEntity> server = getPrimaryServerGlobalRepository();
        if (server.isPresent()) {
            cachedContextSyncAccessToken = server.get().getToken();
            return cachedContextSyncAccessToken;
        }
        return null;
    }

    /**
     * 获取工作空间执行工作流仓库：active {@link #CONFIG_UNAME_WORKSPACE} 的 {@code repository_name}，否则 {@link #DEFAULT_WORKFLOW_REPO}。
     *
     * @return 工作流仓库
     */
    public String getWorkspaceWorkflowRepo() {
        // Looks up the active row whose uname is CONFIG_UNAME_WORKSPACE. As with the context-sync
        // repository, the fallback default is not cached, so the lookup repeats until the row
        // carries a repository name.
        if (cachedWorkspaceWorkflowRepo != null) {
            return cachedWorkspaceWorkflowRepo;
        }

        final Optional<PipelineServerEntity> setting = globalRepositoryService.findByUnameActive(CONFIG_UNAME_WORKSPACE);
        if (setting.isPresent()) {
            final String repo = setting.get().getRepositoryName();
            if (repo != null && !repo.isEmpty()) {
                cachedWorkspaceWorkflowRepo = repo;
                return repo;
            }
        }

        log.info("使用默认工作流仓库: {}", new Object[]{DEFAULT_WORKFLOW_REPO});
        return DEFAULT_WORKFLOW_REPO;
    }

    /**
     * 获取工作空间执行工作流ID：同上，行中 {@code workflow_id} 非空则用行值，否则 {@link #DEFAULT_WORKSPACE_EXECUTION_WORKFLOW}。
     */
    private String getWorkspaceWorkflowId() {
        // A row without a workflow_id is treated like a missing row, and the default workflow path
        // is returned without being cached.
        if (cachedWorkspaceWorkflowId != null) {
            return cachedWorkspaceWorkflowId;
        }

        final Optional<PipelineServerEntity> setting = globalRepositoryService.findByUnameActive(CONFIG_UNAME_WORKSPACE);
        if (setting.isPresent()) {
            final String workflowId = setting.get().getWorkflowId();
            if (workflowId != null && !workflowId.isEmpty()) {
                cachedWorkspaceWorkflowId = workflowId;
                return workflowId;
            }
        }

        log.info("使用默认工作流ID： {}", new Object[]{DEFAULT_WORKSPACE_EXECUTION_WORKFLOW});
        return DEFAULT_WORKSPACE_EXECUTION_WORKFLOW;
    }

    /**
     * 从全局仓库配置表中获取工作空间执行工作流的访问令牌。
     *
     * @return 访问令牌，如果未配置则返回null
     */
    private String getWorkspaceAccessToken() {
        // Returns null when there is no active workspace row; triggerWorkspaceExecutionWorkflow
        // turns that into its "token not configured" error.
        if (cachedWorkspaceAccessToken != null) {
            return cachedWorkspaceAccessToken;
        }

        final Optional<PipelineServerEntity> setting = globalRepositoryService.findByUnameActive(CONFIG_UNAME_WORKSPACE);
        if (setting.isPresent()) {
            cachedWorkspaceAccessToken = setting.get().getToken();
            return cachedWorkspaceAccessToken;
        }

        return null;
    }

    /**
     * 清除配置缓存
     * 用于配置更新后刷新缓存
     */
    public void clearConfigCache() {
        // Getters called afterwards read the rows again. Values already taken by calls in progress
        // are unaffected, and a getter that runs concurrently may refill a cache with the value it
        // read before the reset.
        cachedContextSyncWorkflowRepo = null;
        cachedContextSyncWorkflowId = null;
        cachedContextSyncAccessToken = null;
        cachedWorkspaceWorkflowRepo = null;
        cachedWorkspaceWorkflowId = null;
        cachedWorkspaceAccessToken = null;
        log.info("已清除所有流水线配置缓存");
    }

    /**
     * 获取工作流运行状态
     *
     * @param workflowRepo 工作流仓库
     * @param runId       运行ID
     * @param accessToken 访问令牌
     * @return 工作流运行状态
     * @throws IOException 如果请求失败
     */
    public WorkflowRunStatus getWorkflowRunStatus(
            final String workflowRepo,
            final Long runId,
            final String accessToken) throws IOException {
        // Single-run endpoint; runId is formatted with %d, so it must be a Long value.
        final String url = String.format("%s/repos/%s/actions/runs/%d",
                githubApiBase, workflowRepo, runId);

        final HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "ASDM-Admin-Service")
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();

        // Only InterruptedException is handled here: the interrupt flag is restored so code
        // further up still sees the interrupt. IOException from the send or from JSON parsing
        // propagates as is.
        try {
            final HttpResponse<String> response = this.httpClient.send(
                    httpRequest,
                    HttpResponse.BodyHandlers.ofString()
            );

            if (response.statusCode() != 200) {
                log.error("获取工作流运行状态失败 Status: {}, Body: {}",
                        new Object[]{response.statusCode(), response.body()});
                throw new IOException("Failed to get workflow run status: HTTP " + response.statusCode());
            }

            final Map<String, Object> responseBody = objectMapper.readValue(response.body(), Map.class);
            final WorkflowRunStatus status = new WorkflowRunStatus();

            status.setRunId(runId);
            // The values are copied as raw strings from the run object; conclusion is null until
            // GitHub marks the run completed, so callers must read status before conclusion.
            status.setStatus((String) responseBody.get("status"));
            status.setConclusion((String) responseBody.get("conclusion"));
            status.setWorkflowUrl((String) responseBody.get("html_url"));
            status.setRunName((String) responseBody.get("name"));

            // head_commit can be absent from the reply, in which case headSha stays unset rather
            // than failing the call.
            final Map<String, Object> headCommit = (Map<String, Object>) responseBody.get("head_commit");
            if (headCommit != null) {
                status.setHeadSha((String) headCommit.get("id"));
            }

            status.setCreatedAt((String) responseBody.get("created_at"));
            status.setUpdatedAt((String) responseBody.get("updated_at"));
            status.setRunStartedAt((String) responseBody.get("run_started_at"));

            log.info("获取到工作流运行状态: {}", new Object[]{status.getStatus()},
                    new LogTag("run_id", String.valueOf(runId)));
            return status;

        } catch (InterruptedException e) {
            log.error("获取工作流运行状态时被中断", e);
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while getting workflow run status", e);
        }
    }

    /**
     * Acts only as a guard: callers ignore the returned value and reuse their own accessToken
     * argument after this check passes.
     */
    private String requireArtifactAccessToken(final String accessToken, final String workflowRepo) throws IOException {
        if (accessToken == null || accessToken.isBlank()) {
            throw new IOException("GitHub access token missing or empty for repo "
                    + workflowRepo
                    + ". Configure a PAT with access to this repo's Actions artifacts"
                    + " (private repos: repo + actions:read as needed).");
        }
        return accessToken;
    }

    /**
     * 根据运行ID获取制品列表（使用 {@code Authorization: Bearer}；未授权时 GitHub 返回 401）。
     *
     * @param runId          工作流运行ID
     * @param workflowRepo   工作流仓库 owner/repo
     * @param accessToken    访问令牌
     * @return 制品列表
     * @throws IOException 如果请求失败
     */
    public List<ArtifactInfo> getArtifactsByRunId(
            final Long runId,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // The token is validated before any request is sent, so a blank token fails with
        // IOException without network traffic.
        requireArtifactAccessToken(accessToken, workflowRepo);
        final String url = String.format("%s/repos/%s/actions/runs/%d/artifacts",
                githubApiBase, workflowRepo, runId);

        final HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "ASDM-Admin-Service")
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();

        try {
            final HttpResponse<String> response = this.httpClient.send(
                    httpRequest,
                    HttpResponse.BodyHandlers.ofString()
            );

            if (response.statusCode() != 200) {
                log.error("获取制品列表失败 Status: {}, Body: {}",
                        new Object[]{response.statusCode(), response.body()});
                // A 401 adds a second log line naming the repository and run, then falls through
                // to the same IOException as any other non-200 status.
                if (response.statusCode() == 401) {
                    log.warn("仓库 {}（运行任务 {}）请求 GitHub 返回401 权限错误",
                            new Object[]{workflowRepo, runId}, new LogTag("run_id", String.valueOf(runId)));
                }
                throw new IOException("Failed to get artifacts: HTTP " + response.statusCode());
            }

            final Map<String, Object> responseBody = objectMapper.readValue(response.body(), Map.class);
            // A reply without an "artifacts" key gives null, which leaves the result list empty
            // instead of failing.
            final List<Map<String, Object>> artifacts = (List<Map<String, Object>>) responseBody.get("artifacts");

            final List<ArtifactInfo> artifactList = new ArrayList<>();
            if (artifacts != null) {
                for (final Map<String, Object> artifact : artifacts) {
                    final ArtifactInfo info = new ArtifactInfo();
                    info.setId(((Number) artifact.get("id")).longValue());
                    info.setName((String) artifact.get("name"));
                    // size_in_bytes defaults to 0 when absent. The download URL stored below is
                    // the API's archive_download_url endpoint, which needs the same Bearer token
                    // and answers with a redirect.
                    info.setSizeInBytes(
                            artifact.get("size_in_bytes") != null
                                    ? ((Number) artifact.get("size_in_bytes")).longValue()
                                    : 0L
                    );
                    info.setDownloadUrl((String) artifact.get("archive_download_url"));
                    info.setCreatedAt((String) artifact.get("created_at"));
                    info.setExpiresAt((String) artifact.get("expires_at"));
                    artifactList.add(info);
                }
            }

            log.info("已为运行 ID：{}（所属仓库：{}）获取 {} 个构建产物",
                    new Object[]{runId, workflowRepo, artifactList.size()},
                    new LogTag("run_id", String.valueOf(runId)));
            return artifactList;

        } catch (InterruptedException e) {
            log.error("获取制品时被中断", e);
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while getting artifacts", e);
        }
    }

    /** 使用上下文空间同步默认工作流仓库与当前流水线 primary server 的 token。 */
    public List<ArtifactInfo> getArtifactsByRunId(final Long runId) throws IOException {
        // Resolves the repository and token before the call, so a missing primary-server token
        // fails here with IOException.
        return getArtifactsByRunId(runId, getContextSyncWorkflowRepo(), requireContextSyncAccessToken());
    }

    /**
     * 根据名称获取制品
     *
     * @param runId        工作流运行ID
     * @param artifactName 制品名称
     * @return 制品信息，如果未找到则返回null
     * @throws IOException 如果请求失败
     */
    public ArtifactInfo getArtifactByName(
            final Long runId,
            final String artifactName,
            final String workflowRepo,
            final String accessToken) throws IOException {
        final List<ArtifactInfo> artifacts = getArtifactsByRunId(runId, workflowRepo, accessToken);

        // Exact, case-sensitive name match; the first match in the API's order wins, and null is
        // returned when nothing matches, which every caller in this class checks for.
        return artifacts.stream()
                .filter(a -> artifactName.equals(a.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Both the listing and the name lookup use the context-sync repository and the primary-server
     * token.
     */
    public ArtifactInfo getArtifactByName(final Long runId, final String artifactName) throws IOException {
        return getArtifactByName(runId, artifactName, getContextSyncWorkflowRepo(), requireContextSyncAccessToken());
    }

    /**
     * Returns the whole archive as a byte array held in memory. The 60 s timeout is twice that of
     * the metadata calls because it covers the full body transfer.
     */
    private byte[] downloadArtifactZipBytes(
            final Long artifactId,
            final String workflowRepo,
            final String accessToken) throws IOException {
        requireArtifactAccessToken(accessToken, workflowRepo);
        final String url = String.format("%s/repos/%s/actions/artifacts/%d/zip",
                githubApiBase, workflowRepo, artifactId);

        final HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "ASDM-Admin-Service")
                .GET()
                .timeout(Duration.ofSeconds(60))
                .build();

        try {
            final HttpResponse<byte[]> response = this.httpClient.send(
                    httpRequest,
                    HttpResponse.BodyHandlers.ofByteArray()
            );

            if (response.statusCode() != 200) {
                log.error("下载制品失败 Status: {}, Body: {}",
                        new Object[]{response.statusCode(), new String(response.body())});
                throw new IOException("Failed to download artifact: HTTP " + response.statusCode());
            }

            final byte[] content = response.body();
            log.info("从仓库{}下载制品ID{}成功，大小：{}",
                    new Object[]{workflowRepo, artifactId, content.length},
                    new LogTag("artifact_id", String.valueOf(artifactId)));
            return content;

        } catch (InterruptedException e) {
            log.error("下载制品时被中断", e);
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading artifact", e);
        }
    }

    /**
     * 下载制品内容（zip，Base64 编码）
     *
     * @param artifactId   制品ID
     * @param workflowRepo 工作流仓库
     * @param accessToken  访问令牌
     * @return 制品内容
     * @throws IOException 如果下载失败
     */
    public ArtifactContent downloadArtifactContent(
            final Long artifactId,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // The full zip is held in memory and then Base64-encoded, which adds about a third: a 3 MB
        // archive becomes a 4 MB string. sizeInBytes records the raw zip length, not the encoded
        // length.
        final byte[] content = downloadArtifactZipBytes(artifactId, workflowRepo, accessToken);

        final ArtifactContent artifactContent = new ArtifactContent();
        artifactContent.setArtifactId(artifactId);
        artifactContent.setContentType("application/zip");
        artifactContent.setSizeInBytes((long) content.length);

        // 统一使用base64编码传输
        artifactContent.setContent(Base64.getEncoder().encodeToString(content));

        return artifactContent;
    }

    /**
     * Downloads from the context-sync repository with the primary-server token; the artifact name
     * stays unset in this path.
     */
    public ArtifactContent downloadArtifactContent(final Long artifactId) throws IOException {
        return downloadArtifactContent(artifactId, getContextSyncWorkflowRepo(), requireContextSyncAccessToken());
    }

    /**
     * 根据名称下载制品内容
     *
     * @param runId        工作流运行ID
     * @param artifactName 制品名称
     * @return 制品内容，如果未找到则返回null
     * @throws IOException 如果下载失败
     */
    public ArtifactContent downloadArtifactContentByName(
            final Long runId,
            final String artifactName) throws IOException {
        // Both the name lookup and the download use the context-sync repository and primary token;
        // null is returned when the run has no artifact of that name.
        final ArtifactInfo artifact = getArtifactByName(runId, artifactName);
        if (artifact == null) {
            log.warn("未从运行ID{}找到制品{}", new Object[]{runId, artifactName},
                    new LogTag("run_id", String.valueOf(runId)));
            return null;
        }
        // The name is set after the download because downloadArtifactContent works from the ID
        // alone and leaves the name unset.
        final ArtifactContent content = downloadArtifactContent(artifact.getId());
        content.setArtifactName(artifactName);
        return content;
    }

    public ArtifactContent downloadArtifactContentByName(
            final Long runId,
            final String artifactName,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // Uses the explicit repository and token for both the listing and the download, so the two
        // requests always address the same repository.
        final ArtifactInfo artifact = getArtifactByName(runId, artifactName, workflowRepo, accessToken);
        if (artifact == null) {
            log.warn("未从仓库{}的运行ID{}找到制品{}",
                    new Object[]{workflowRepo, runId, artifactName}, new LogTag("run_id", String.valueOf(runId)));
            return null;
        }
        final ArtifactContent content = downloadArtifactContent(artifact.getId(), workflowRepo, accessToken);
        content.setArtifactName(artifactName);
        return content;
    }

    /**
     * 从制品中提取指定文件的内容
     *
     * @param runId        工作流运行ID
     * @param artifactName 制品名称
     * @param fileName     要提取的文件名（支持精确匹配或后缀匹配，例如 "CHANGELOG.md"）
     * @return 文件内容，如果未找到则返回null
     * @throws IOException 如果下载或解压失败
     */
    public ArtifactFileContent downloadArtifactFileContent(
            final Long runId,
            final String artifactName,
            final String fileName) throws IOException {
        // The artifact is looked up with the context-sync defaults, and the same defaults are
        // resolved again for the download, so both requests hit one repository.
        final ArtifactInfo artifact = getArtifactByName(runId, artifactName);
        if (artifact == null) {
            log.warn("未从运行ID{}找到制品{}", new Object[]{runId, artifactName},
                    new LogTag("run_id", String.valueOf(runId)));
            return null;
        }

        return downloadAndExtractFile(artifact, fileName, getContextSyncWorkflowRepo(), requireContextSyncAccessToken());
    }

    public ArtifactFileContent downloadArtifactFileContent(
            final Long runId,
            final String artifactName,
            final String fileName,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // Same lookup-then-extract flow as the default overload, but with the caller's repository
        // and token for both steps.
        final ArtifactInfo artifact = getArtifactByName(runId, artifactName, workflowRepo, accessToken);
        if (artifact == null) {
            log.warn("未从仓库{}的运行ID{}找到制品{}",
                    new Object[]{workflowRepo, runId, artifactName}, new LogTag("run_id", String.valueOf(runId)));
            return null;
        }

        return downloadAndExtractFile(artifact, fileName, workflowRepo, accessToken);
    }

    /**
     * 从制品中提取指定文件的内容（根据制品ID）
     *
     * @param artifactId 制品ID
     * @param fileName   要提取的文件名
     * @return 文件内容
     * @throws IOException 如果下载或解压失败
     */
    public ArtifactFileContent downloadArtifactFileContentById(
            final Long artifactId,
            final String fileName) throws IOException {
        // Works only against the context-sync repository with the primary token; metadata is
        // fetched first just to fill in the artifact name for the result.
        final String workflowRepo = getContextSyncWorkflowRepo();
        final String accessToken = requireContextSyncAccessToken();
        final String url = String.format("%s/repos/%s/actions/artifacts/%d",
                githubApiBase, workflowRepo, artifactId);

        final HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "ASDM-Admin-Service")
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();

        try {
            final HttpResponse<String> response = this.httpClient.send(
                    httpRequest,
                    HttpResponse.BodyHandlers.ofString()
            );

            if (response.statusCode() != 200) {
                log.error("获取制品信息失败 Status: {}, Body: {}",
                        new Object[]{response.statusCode(), response.body()});
                throw new IOException("Failed to get artifact info: HTTP " + response.statusCode());
            }

            final Map<String, Object> artifactData = objectMapper.readValue(response.body(), Map.class);
            final ArtifactInfo artifact = new ArtifactInfo();
            // Only id and name are copied; they are the only ArtifactInfo fields
            // downloadAndExtractFile reads.
            artifact.setId(((Number) artifactData.get("id")).longValue());
            artifact.setName((String) artifactData.get("name"));

            // IOExceptions from the download or the unzip are not caught here and reach the caller
            // unchanged; only InterruptedException is handled below.
            return downloadAndExtractFile(artifact, fileName, workflowRepo, accessToken);

        } catch (InterruptedException e) {
            log.error("获取制品信息时被中断", e);
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while getting artifact info", e);
        }
    }

    /**
     * 下载并提取制品中的指定文件
     *
     * @param artifact    制品信息
     * @param fileName    要提取的文件名
     * @param workflowRepo 工作流仓库
     * @param accessToken 访问令牌
     * @return 文件内容
     * @throws IOException 如果下载或解压失败
     */
    private ArtifactFileContent downloadAndExtractFile(
            final ArtifactInfo artifact,
            final String fileName,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // Downloads the whole zip and then scans it in memory; the info log below runs whether or
        // not extractFileFromZip found a matching entry.
        final byte[] zipContent = downloadArtifactZipBytes(artifact.getId(), workflowRepo, accessToken);

        final ArtifactFileContent fileContent = extractFileFromZip(zipContent, artifact, fileName);
        log.info("从制品id:{}、制品名称：{}中成功提取文件{}",
                new Object[]{artifact.getId(), artifact.getName(), fileName},
                new LogTag("artifact_id", String.valueOf(artifact.getId())));
        return fileContent;
    }

    /**
     * 下载工作流执行结果制品 {@value #WORKSPACE_EXEC_RESULT_ARTIFACT_NAME} 的原始 zip 字节。
     * 与 {@link #downloadArtifactFileContent} 不同，调用方负责解压。
     */
    public byte[] downloadWorkspaceExecResultArtifactZipBytes(
            final Long runId,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // The artifact name is fixed; null is returned when the run has no such artifact, so
        // callers must check for null before unzipping the bytes.
        final ArtifactInfo artifact = getArtifactByName(
                runId,
                WORKSPACE_EXEC_RESULT_ARTIFACT_NAME,
                workflowRepo,
                accessToken);
        if (artifact == null) {
            log.warn("未从仓库{}的运行ID{}找到制品{}",
                    new Object[]{workflowRepo, runId, WORKSPACE_EXEC_RESULT_ARTIFACT_NAME},
                    new LogTag("run_id", String.valueOf(runId)));
            return null;
        }
        // The raw bytes go back to the caller, which does its own unzipping, unlike the extract
        // paths in this class.
        return downloadArtifactZipBytes(artifact.getId(), workflowRepo, accessToken);
    }

    /**
     * 从制品中解压所有文件并保存到 {@code <storage-path>/context-item-codebase/<artifactId>/} 下。
     * 路径中的相对结构与制品压缩包内路径一致。结果仅保留文件名列表（逗号分隔），不加载文件正文。
     * 单文件大小与个数上限见 app.asdm.library.context-sync 配置。
     *
     * @param runId        工作流运行ID
     * @param artifactName 制品名称
     * @return 包含 {@code content} 为文件名逗号分隔列表的内容对象；找不到制品返回 null
     * @throws IOException 如果下载或解压失败
     */
    public ArtifactFileContent downloadAllMarkdownFiles(
            final Long runId,
            final String artifactName) throws IOException {
        // Uses the context-sync repository and primary token for both the lookup and the download.
        return downloadAllMarkdownFiles(runId, artifactName, getContextSyncWorkflowRepo(), requireContextSyncAccessToken());
    }

    public ArtifactFileContent downloadAllMarkdownFiles(
            final Long runId,
            final String artifactName,
            final String workflowRepo,
            final String accessToken) throws IOException {
        // A missing artifact and an archive that yields no written files both return null, so
        // callers cannot tell the two cases apart from the result.
        final ArtifactInfo artifact = getArtifactByName(runId, artifactName, workflowRepo, accessToken);
        if (artifact == null) {
            log.warn("未从仓库{}的运行ID{}找到制品{}",
                    new Object[]{workflowRepo, runId, artifactName}, new LogTag("run_id", String.valueOf(runId)));
            return null;
        }

        final byte[] zipContent = downloadArtifactZipBytes(artifact.getId(), workflowRepo, accessToken);
        // Writes to disk under the storage path; the returned object only lists file names.
        final ArtifactFileContent result = extractAllMarkdownFromZip(zipContent, artifact);
        log.info("从运行id{}的制品{}中提取所有markdown文件成功",
                new Object[]{runId, artifactName}, new LogTag("run_id", String.valueOf(runId)));
        return result;
    }

    /**
     * Scans entries in archive order and returns the first match. Because the last test also
     * accepts any name that merely ends with fileName, asking for "LOG.md" would also match
     * "docs/CHANGELOG.md", whichever comes first in the archive.
     */
    private ArtifactFileContent extractFileFromZip(
            final byte[] zipContent,
            final ArtifactInfo artifact,
            final String fileName) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(zipContent)) {
            try (ZipInputStream zis = new ZipInputStream(bais)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    final String entryName = entry.getName();
                    // 支持精确匹配和路径匹配
                    if (entryName.equals(fileName) || entryName.endsWith("/" + fileName) || entryName.endsWith(fileName)) {
                        final StringBuilder content = new StringBuilder();
                        // Reads only the current entry, since ZipInputStream signals end of data
                        // at the entry boundary. Closing the reader also closes the zip stream,
                        // which is harmless because the method returns right after. Malformed
                        // UTF-8 bytes are replaced rather than rejected.
                        try (InputStreamReader reader = new InputStreamReader(zis, StandardCharsets.UTF_8)) {
                            final char[] buffer = new char[4096];
                            int len;
                            while ((len = reader.read(buffer)) != -1) {
                                content.append(buffer, 0, len);
                            }
                        }

                        final ArtifactFileContent result = new ArtifactFileContent();
                        result.setArtifactId(artifact.getId());
                        result.setArtifactName(artifact.getName());
                        result.setFileName(entryName);
                        result.setContent(content.toString());
                        // sizeInBytes holds the decoded character count, not the byte count; "é"
                        // counts as one character but takes two bytes in UTF-8.
                        result.setSizeInBytes((long) content.length());

                        log.info("在制品中找到文件{}，大小为：{} bytes", new Object[]{entryName, content.length()});
                        return result;
                    }
                }
            }
        }

        // Reached only when no entry name matched; an empty archive ends here as well.
        log.warn("在制品{}中未找到文件{}", new Object[]{artifact.getName(), fileName});
        return null;
    }

    /**
     * 解压所有文件到 {@code app.asdm.artifacts.storage-path/context-item-codebase/<artifactId>/}。
     * 不在内存中读入文件正文；结果 {@code content} 为文件名逗号分隔列表。
     */
    private ArtifactFileContent extractAllMarkdownFromZip(
            final byte[] zipContent,
            final ArtifactInfo artifact) throws IOException {

        // Example: storage path "data/artifacts" and artifact ID 42 give <working
        // dir>/data/artifacts/context-item-codebase/42. Re-extracting the same artifact overwrites
        // files of the same name, because newOutputStream truncates by default, while files absent
        // from the new zip remain.
        final Path artifactsRoot = Paths.get(artifactsStoragePath).toAbsolutePath().normalize();
        final Path targetFolder = artifactsRoot
                .resolve("context-item-codebase")
                .resolve(String.valueOf(artifact.getId()));
        Files.createDirectories(targetFolder);

        final List<String> fileNames = new ArrayList<>();
        // Counts only entries that reached the disk, including truncated ones; skipped or failed
        // entries do not use up the file-count limit.
        int extractedCount = 0;

        try (ByteArrayInputStream bais = new ByteArrayInputStream(zipContent);
             ZipInputStream zis = new ZipInputStream(bais)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final String entryName = entry.getName();
                // Directory entries are not written; the folders they describe are created on
                // demand when a file inside them is written.
                if (entry.isDirectory()) {
                    continue;
                }
                // getSize returns -1 when the entry header does not carry the size, which happens
                // for entries whose sizes follow the data; such entries are checked while
                // streaming instead.
                final long entrySize = entry.getSize();
                // 检查文件数与文件大小限制
                if (extractedCount >= contextSyncMaxFileCount) {
                    log.warn("已达到制品{}最大文件数({})限制，停止解压",
                            new Object[]{artifact.getName(), contextSyncMaxFileCount});
                    break;
                }
                // Entries with a known size above the limit are skipped without touching disk.
                // Example with limit 1000: a declared 1500-byte entry is skipped, while an entry
                // of unknown size falls through to the streaming check.
                if (entrySize > contextSyncMaxFileSizeBytes && entrySize != -1) {
                    log.warn("跳过超大文件'{}' ({} > {} bytes)",
                            new Object[]{entryName, entrySize, contextSyncMaxFileSizeBytes});
                    continue;
                }
                try {
                    // Normalising collapses "..", so "../../x" points above targetFolder and fails
                    // startsWith, as does an absolute entry name, which resolve returns unchanged.
                    // Path.startsWith compares whole name elements, so a sibling folder such as
                    // "42-old" is not treated as inside "42".
                    final Path targetFile = targetFolder.resolve(entryName).normalize();
                    // 拒绝解压到目标目录之外的条目
                    if (!targetFile.startsWith(targetFolder)) {
                        log.warn("跳过非法路径文件'{}'", new Object[]{entryName});
                        continue;
                    }
                    // Creates intermediate folders for nested entries such as "docs/api/a.md";
                    // createDirectories does nothing when they already exist.
                    Files.createDirectories(targetFile.getParent());

                    // 直接把压缩流写入磁盘，不在 Java 堆上拼接为 String
                    // 使用缓冲区逐块读写，避免一次性加载大文件
                    try (BufferedOutputStream out = new BufferedOutputStream(
                            Files.newOutputStream(targetFile), contextSyncWriteBufferSizeBytes)) {
                        byte[] buf = new byte[contextSyncWriteBufferSizeBytes];
                        int totalWritten = 0;
                        while (true) {
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive, so this loop copies exactly one entry.
                            int len = zis.read(buf);
                            if (len == -1) {
                                break;
                            }
                            totalWritten += len;
                            // Only unknown-size entries are checked here. With limit 1000 and full
                            // 512-byte reads, the first chunk is written, the second brings the
                            // total to 1024 and stops the loop before being written, leaving a
                            // 512-byte file. Reads can return fewer bytes than the buffer holds.
                            if (entrySize == -1) {
                                // 无法预知文件大小，需要边读边检查单文件大小
                                if (totalWritten > contextSyncMaxFileSizeBytes) {
                                    log.warn("写入文件{}超过最大大小限制，停止写入", new Object[]{entryName});
                                    break;
                                }
                            }

                            out.write(buf, 0, len);
                        }
                    }

                    // A file cut off at the size limit is still listed and counted as extracted.
                    fileNames.add(entryName);
                    extractedCount++;
                } catch (final IOException ex) {
                    log.warn("写入文件{}到磁盘失败", new Object[]{entryName}, ex);
                }
            }
        }

        // Nothing written means null, the same result as a missing artifact.
        if (fileNames.isEmpty()) {
            return null;
        }

        // Lexicographic sorting makes the list independent of the order of entries inside the zip.
        Collections.sort(fileNames);

        final ArtifactFileContent result = new ArtifactFileContent();
        result.setArtifactId(artifact.getId());
        result.setArtifactName(artifact.getName());
        // fileName holds the target folder relative to the storage root, such as
        // "context-item-codebase/42" with the platform's separator; content is the comma-joined
        // entry names, and sizeInBytes carries the file count, not a byte total.
        result.setFileName(artifactsRoot.relativize(targetFolder).toString());
        result.setContent(String.join(",", fileNames));
        result.setSizeInBytes((long) fileNames.size());

        log.info("从制品压缩包{}中解压出{}个文件至目录「{}」，仅读取总大小元数据，内存中未加载文件实体内容",
                new Object[]{artifact.getName(), fileNames.size(), targetFolder.toAbsolutePath()});
        return result;
    }
}
