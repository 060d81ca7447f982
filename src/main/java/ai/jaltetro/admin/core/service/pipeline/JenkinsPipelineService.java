/*
 * Reads one Jenkins build over its JSON API and reports it as a GitHub-style workflow run, or
 * fetches a file the build archived. Every public method starts with getBuildJson, which builds
 * the job URL in buildUrl and sends an authenticated GET through send. Artifact downloads then
 * find the file's relativePath in the build's artifacts list and make a second request.
 * downloadArtifactFileContent goes further: it unpacks the fetched tgz as a tar stream in memory
 * and returns one file's text. No state is kept between calls beyond the HTTP client and JSON
 * mapper.
 */
package ai.jaltetro.admin.core.service.pipeline;

import ai.jaltetro.admin.core.config.JenkinsPipelineProperties;
import ai.jaltetro.admin.core.dto.pipeline.ArtifactFileContent;
import ai.jaltetro.admin.core.dto.pipeline.WorkflowRunStatus;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Reads Jenkins builds of the pipeline jobs: a build's state, in the vocabulary of GitHub's
 * workflow runs ({@link WorkflowRunStatus}), and the files it archived.
 *
 * <p>A run id is the build number. Workspace executions run in the job
 * {@code asdm.pipeline.pipeline-server.jenkins.workspace-execution.job-name}; context syncs in the
 * job stored as the server's repository name (the context-sync job name). The server's token is
 * {@code user:apiToken}, sent as HTTP Basic.</p>
 *
 * <p>A run artifact named {@code X} is the archived file {@code X.tgz}; the workspace execution
 * result is {@code asdm-workspace-exec-result.tgz} holding a {@code .workspace/} tree and, for
 * CODE workspaces, a {@code pr.json}.</p>
 */
@Service
public class JenkinsPipelineService {

    private static final LoggerUtil log = LoggerUtil.of(JenkinsPipelineService.class);

    private static final String WORKSPACE_EXEC_RESULT_ARTIFACT_NAME = "asdm-workspace-exec-result";
    private static final String ARTIFACT_ARCHIVE_SUFFIX = ".tgz";
    /**
     * Per-request timeout, applied to every GET in send.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final JenkinsPipelineProperties jenkinsPipelineProperties;
    private final HttpClient httpClient;
    /**
     * Default-configured mapper, used only to turn build JSON into a plain Map.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public JenkinsPipelineService(JenkinsPipelineProperties jenkinsPipelineProperties,
                                  @Qualifier("trustAllHttpClient") HttpClient httpClient) {
        this.jenkinsPipelineProperties = jenkinsPipelineProperties;
        this.httpClient = httpClient;
    }

    /**
     * The build's state: "in_progress" while building, "queued" before it has a result, then
     * "completed" with conclusion success (SUCCESS), failure (FAILURE, UNSTABLE), cancelled
     * (ABORTED) or skipped (NOT_BUILT).
     */
    public WorkflowRunStatus getWorkflowRunStatus(PipelineServerEntity server, Long runId,
                                                  boolean workspaceExecutionRun) throws IOException {
        // One api/json request per call; a non-200 answer throws IOException before any field is
        // read.
        Map<String, Object> build = getBuildJson(server, runId, workspaceExecutionRun);
        WorkflowRunStatus status = new WorkflowRunStatus();
        status.setRunId(runId);
        // A non-string result, including a missing one, counts as no result.
        String result = build.get("result") instanceof String s ? s : null;
        // building is checked first, so it wins even if a result is present. Examples:
        // building=true gives in_progress; building=false with result null gives queued; result
        // "UNSTABLE" gives completed with failure.
        if (Boolean.TRUE.equals(build.get("building"))) {
            status.setStatus("in_progress");
        } else if (result == null) {
            status.setStatus("queued");
        } else {
            status.setStatus("completed");
            status.setConclusion(toConclusion(result));
        }
        status.setWorkflowUrl(build.get("url") instanceof String s ? s : null);
        status.setRunName(build.get("fullDisplayName") instanceof String s ? s : null);
        // timestamp is the start in epoch milliseconds and duration is in milliseconds. A missing
        // duration counts as 0, making updatedAt equal to the start. Example: timestamp 1000 and
        // duration 2500 give updatedAt at 3500 ms.
        if (build.get("timestamp") instanceof Number started) {
            String startedAt = Instant.ofEpochMilli(started.longValue()).toString();
            status.setCreatedAt(startedAt);
            status.setRunStartedAt(startedAt);
            long duration = build.get("duration") instanceof Number d ? d.longValue() : 0L;
            status.setUpdatedAt(Instant.ofEpochMilli(started.longValue() + duration).toString());
        }
        log.info("获取到Jenkins构建状态: {}", new Object[]{status.getStatus()},
                new LogTag("run_id", String.valueOf(runId)));
        return status;
    }

    /**
     * The archived workspace execution result (tgz); null when the build archived none.
     */
    public byte[] downloadWorkspaceExecResultTgzBytes(PipelineServerEntity server, Long runId,
                                                      boolean workspaceExecutionRun) throws IOException {
        // The name looked up is "asdm-workspace-exec-result.tgz"; null comes back when the build's
        // artifact list has no such fileName.
        return downloadArchivedFile(server, runId, workspaceExecutionRun,
                WORKSPACE_EXEC_RESULT_ARTIFACT_NAME + ARTIFACT_ARCHIVE_SUFFIX);
    }

    /**
     * The text of fileName inside the run artifact artifactName (the archived artifactName.tgz),
     * matched like GitHub artifacts: the same name or a path ending in "/" + fileName. Null when
     * the build has no such artifact or the file is not in it.
     */
    public ArtifactFileContent downloadArtifactFileContent(PipelineServerEntity server, Long runId,
                                                           String artifactName, String fileName,
                                                           boolean workspaceExecutionRun) throws IOException {
        // A missing archive returns null here, but an HTTP failure on the download throws.
        byte[] tgz = downloadArchivedFile(server, runId, workspaceExecutionRun, artifactName + ARTIFACT_ARCHIVE_SUFFIX);
        if (tgz == null) {
            return null;
        }
        // The whole archive is held in memory and read as a tar stream of 512-byte blocks. The
        // loop stops on a short read or on a block whose first byte is zero, which is how a tar
        // archive ends.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(tgz))) {
            byte[] header = new byte[512];
            while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
                // The name field is bytes 0 to 99, cut at the first NUL.
                String name = tarString(header, 0, 100);
                // POSIX ustar headers carry the leading part of long paths in a prefix field.
                String prefix = "ustar".equals(tarString(header, 257, 6)) ? tarString(header, 345, 155) : "";
                if (!prefix.isEmpty()) {
                    name = prefix + "/" + name;
                }
                // The size is ASCII octal in bytes 124 to 135; for example "00000001750" is 1000.
                // A blank field counts as 0.
                String sizeText = tarString(header, 124, 12).trim();
                long size = sizeText.isEmpty() ? 0 : Long.parseLong(sizeText, 8);
                // Data is read for every entry, matching or not, so the stream stays on block
                // boundaries for the next header.
                byte[] data = in.readNBytes((int) size);
                // Skips padding up to the next 512-byte boundary: size 1000 leaves 488 in the last
                // block, so 24 bytes are skipped; size 1024 skips 0.
                in.readNBytes((int) ((512 - size % 512) % 512));
                char type = (char) header[156];
                // Type flag '0' or NUL marks a regular file; directories, links and other entry
                // types are never returned.
                boolean regularFile = type == '0' || type == 0;
                // The first match wins. Example: fileName "pr.json" matches "pr.json" or
                // "out/pr.json", but not "xpr.json".
                if (regularFile && (name.equals(fileName) || name.endsWith("/" + fileName))) {
                    ArtifactFileContent content = new ArtifactFileContent();
                    content.setArtifactName(artifactName);
                    content.setFileName(name);
                    content.setContent(new String(data, StandardCharsets.UTF_8));
                    content.setSizeInBytes((long) data.length);
                    return content;
                }
            }
        }
        // Reached only when the archive ends without a matching regular file.
        log.warn("在Jenkins制品{}中未找到文件{}", new Object[]{artifactName, fileName},
                new LogTag("run_id", String.valueOf(runId)));
        return null;
    }

    private byte[] downloadArchivedFile(PipelineServerEntity server, Long runId, boolean workspaceExecutionRun,
                                        String fileName) throws IOException {
        // Each entry of the build's artifacts array pairs a bare fileName with its relativePath;
        // the first entry with an equal fileName is used.
        Map<String, Object> build = getBuildJson(server, runId, workspaceExecutionRun);
        String relativePath = null;
        if (build.get("artifacts") instanceof List<?> artifacts) {
            for (Object a : artifacts) {
                if (a instanceof Map<?, ?> artifact && fileName.equals(artifact.get("fileName"))) {
                    relativePath = String.valueOf(artifact.get("relativePath"));
                    break;
                }
            }
        }
        if (relativePath == null) {
            log.warn("Jenkins构建未归档{}", new Object[]{fileName}, new LogTag("run_id", String.valueOf(runId)));
            return null;
        }
        // Each path segment is encoded separately, keeping the slashes; for example "dir/my
        // file.tgz" becomes "dir/my%20file.tgz".
        String url = buildUrl(server, runId, workspaceExecutionRun) + "artifact/" + encodePath(relativePath);
        HttpResponse<byte[]> response = send(server, url, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new IOException("Failed to download Jenkins artifact " + fileName + ": HTTP " + response.statusCode());
        }
        return response.body();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getBuildJson(PipelineServerEntity server, Long runId, boolean workspaceExecutionRun)
            throws IOException {
        // Same build URL as the artifact download, with "api/json" appended.
        String url = buildUrl(server, runId, workspaceExecutionRun) + "api/json";
        HttpResponse<String> response = send(server, url, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Failed to get Jenkins build " + runId + ": HTTP " + response.statusCode());
        }
        // Numbers come back as Java number types of varying width, so callers test with instanceof
        // Number rather than a specific class.
        return objectMapper.readValue(response.body(), Map.class);
    }

    private <T> HttpResponse<T> send(PipelineServerEntity server, String url, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "ASDM-Admin-Service")
                .timeout(TIMEOUT)
                .GET();
        // The token is expected as user:apiToken and is trimmed before Base64 encoding for Basic
        // auth. A null or blank token sends no Authorization header.
        String credential = server.getToken();
        if (credential != null && !credential.isBlank()) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credential.trim().getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return httpClient.send(request.build(), handler);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see it, then wraps the exception so
            // callers handle IOException alone.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling Jenkins", e);
        }
    }

    /** {baseUrl}/job/{a}/job/{b}/{runId}/ for the job a/b. */
    private String buildUrl(PipelineServerEntity server, Long runId, boolean workspaceExecutionRun) throws IOException {
        String baseUrl = server.getBaseUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IOException("Jenkins server has no baseUrl: " + server.getUname());
        }
        if (runId == null) {
            throw new IOException("Jenkins build number is missing");
        }
        // For context syncs, a non-blank repository name on the server overrides the configured
        // job name; workspace executions always use the configured one.
        String jobName = workspaceExecutionRun
                ? jenkinsPipelineProperties.getWorkspaceExecution().getJobName()
                : firstNonBlank(server.getRepositoryName(), jenkinsPipelineProperties.getContextSync().getJobName());
        if (jobName == null || jobName.isBlank()) {
            throw new IOException("Jenkins job name not configured for "
                    + (workspaceExecutionRun ? "workspace execution" : "context sync"));
        }
        // Trailing slashes are dropped from the base, and the job name is split on runs of slashes
        // into nested /job/ segments. Example: base ending in "/", job "folder//pipe" and runId 42
        // give base + "/job/folder/job/pipe/42/".
        StringBuilder url = new StringBuilder(baseUrl.replaceAll("/+$", ""));
        for (String segment : jobName.trim().split("/+")) {
            if (!segment.isEmpty()) {
                url.append("/job/").append(encode(segment));
            }
        }
        return url.append('/').append(runId).append('/').toString();
    }

    private static String toConclusion(String result) {
        // Unknown results pass through lowercased, so "Foo" becomes "foo".
        return switch (result.toUpperCase(Locale.ROOT)) {
            case "SUCCESS" -> "success";
            case "FAILURE", "UNSTABLE" -> "failure";
            case "ABORTED" -> "cancelled";
            case "NOT_BUILT" -> "skipped";
            default -> result.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Stops at the first NUL or at the field's end; a field with no NUL is taken whole.
     */
    private static String tarString(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(encode(segment));
        }
        return out.toString();
    }

    private static String encode(String segment) {
        // URLEncoder form-encodes spaces as "+", which is replaced by "%20" for paths. A literal
        // "+" is already "%2B" at this point, so it is left alone.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String firstNonBlank(String a, String b) {
        // Only a is trimmed; b comes back as given, even if null or blank, and the caller checks
        // it.
        return a != null && !a.isBlank() ? a.trim() : b;
    }
}
