/*
 * Polls the pipeline servers, on a fixed delay, for workspace runs still marked Queued or Running
 * and copies their remote state onto the run history rows. Each pass loads the active rows and
 * skips those triggered before the lookback cutoff. It fetches each remaining row's status from
 * Jenkins or GitHub, depending on the normalized server type, and applies it through
 * applyStatusToHistory. On a successful completion, a NORMAL workspace gets the files under
 * .workspace/ in its result archive written to disk and listed in one WorkspaceArtifact row, while
 * a CODE workspace gets a PR URL read from a pr.json artifact. The whole pass runs in one
 * transaction, and an exception on one row is logged without stopping the loop.
 */
package ai.jaltetro.admin.core.service.workspace;

import ai.jaltetro.admin.core.dto.pipeline.ArtifactFileContent;
import ai.jaltetro.admin.core.dto.pipeline.WorkflowRunStatus;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.entity.workspace.Workspace;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceArtifact;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceRunHistory;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceType;
import ai.jaltetro.admin.core.repository.WorkspaceArtifactRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRunHistoryRepository;
import ai.jaltetro.admin.core.service.pipeline.GitHubPipelineService;
import ai.jaltetro.admin.core.service.pipeline.JenkinsPipelineService;
import ai.jaltetro.admin.core.service.settings.PipelineServerService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkspaceRunHistoryPipelineSyncJob {

    private static final LoggerUtil log = LoggerUtil.of(WorkspaceRunHistoryPipelineSyncJob.class);

    /**
     * Compared against the value from normalizeServerType, which trims and lowercases it; only the
     * Jenkins value is tested explicitly, so any other type, blank included, takes the GitHub path
     * in every helper.
     */
    private static final String SERVER_TYPE_GITHUB = "github";
    private static final String SERVER_TYPE_JENKINS = "jenkins";

    /**
     * Case-sensitive status values the repository query selects; applyStatusToHistory writes
     * Running, Success or Failed, so a row that reaches Success or Failed drops out of later
     * passes.
     */
    private static final List<String> ACTIVE_STATUSES = List.of("Queued", "Running");
    /**
     * Artifact names searched in this order for pr.json; the first one that yields a non-blank URL
     * wins.
     */
    private static final List<String> PR_ARTIFACT_CANDIDATES = List.of("execution-logs", "asdm-workspace-exec-result");

    /**
     * First directory under the storage root and also the first segment of the relative path
     * stored on the artifact row, so the disk layout and the DB path must stay in step.
     */
    private static final String WORKSPACE_ARTIFACTS_SEGMENT = "workspace-artifacts";
    private static final String ARTIFACTS_ZIP_FILENAME = "artifacts.zip";
    private static final String ARTIFACTS_TGZ_FILENAME = "artifacts.tgz";
    /**
     * Prefix that selects which archive entries to extract; it is stripped before writing, so
     * .workspace/logs/a.txt lands at logs/a.txt under the run's directory.
     */
    private static final String WORKSPACE_FOLDER_PREFIX = ".workspace/";
    /**
     * Stored as the artifact's storage name only; extraction does not create a directory by this
     * name.
     */
    private static final String WORKSPACE_EXTRACTED_DIR = "workspace";

    private final WorkspaceRunHistoryRepository runHistoryRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceArtifactRepository workspaceArtifactRepository;
    private final PipelineServerService pipelineServerService;
    private final GitHubPipelineService gitHubPipelineService;
    private final JenkinsPipelineService jenkinsPipelineService;
    /**
     * Built in the constructor rather than injected; it serializes the file entry list and parses
     * pr.json.
     */
    private final ObjectMapper objectMapper;

    /** 仅检查最近 N 小时内触发的运行（默认 24） */
    private final long lookbackHours;

    /** 制品存储根路径 */
    private final Path artifactsStorageRoot;

    /**
     * lookbackHours falls back to 24 when its property is absent, while the storage path
     * placeholder has no default, so Spring cannot create the bean without it.
     */
    public WorkspaceRunHistoryPipelineSyncJob(
            WorkspaceRunHistoryRepository runHistoryRepository,
            WorkspaceRepository workspaceRepository,
            WorkspaceArtifactRepository workspaceArtifactRepository,
            PipelineServerService pipelineServerService,
            GitHubPipelineService gitHubPipelineService,
            JenkinsPipelineService jenkinsPipelineService,
            @Value("${asdm.workspace-run-history.sync-lookback-hours:24}") long lookbackHours,
            @Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath) {
        this.runHistoryRepository = runHistoryRepository;
        this.workspaceRepository = workspaceRepository;
        this.workspaceArtifactRepository = workspaceArtifactRepository;
        this.pipelineServerService = pipelineServerService;
        this.gitHubPipelineService = gitHubPipelineService;
        this.jenkinsPipelineService = jenkinsPipelineService;
        this.objectMapper = new ObjectMapper();
        this.lookbackHours = lookbackHours;
        this.artifactsStorageRoot = Paths.get(artifactsStoragePath);
    }

    /**
     * 定时同步活跃的工作空间运行状态（默认每 5 秒）
     */
    @Scheduled(fixedDelayString = "${asdm.workspace-run-history.sync-fixed-delay-ms:5000}")
    @Transactional
    public void syncActiveWorkspaceRuns() {
        // Clamped to at least one hour, so zero or negative config still gives a one-hour window;
        // with 24 and a pass at 12:00, runs triggered before 12:00 the previous day are skipped.
        Instant cutoff = Instant.now().minus(Duration.ofHours(Math.max(1, lookbackHours)));

        // Rows with a null runId are already excluded here, and the age filter happens in memory
        // below, so old rows are still loaded on each pass but never checked.
        List<WorkspaceRunHistory> active = runHistoryRepository
                .findByStatusInAndRunIdIsNotNullOrderByTriggeredAtDesc(ACTIVE_STATUSES);
        if (active.isEmpty()) {
            return;
        }

        int checked = 0;
        int updated = 0;
        for (WorkspaceRunHistory history : active) {
            if (history == null) {
                continue;
            }
            // A null trigger time is not treated as old, so such rows are still checked.
            if (history.getTriggeredAtInstant() != null
                    && history.getTriggeredAtInstant().isBefore(cutoff)) {
                continue;
            }
            // serverId is required to find the server; a row without it is skipped and stays
            // active.
            if (history.getRunId() == null || history.getServerId() == null) {
                continue;
            }

            log.info("工作空间运行同步检查中",
                    new LogTag("workspace_id", history.getWorkspaceId()),
                    new LogTag("history_id", history.getId()),
                    new LogTag("run_id", history.getRunId()),
                    new LogTag("server_id", history.getServerId()));

            // Counts every row that reaches the server lookup, including those skipped below for a
            // missing server or a null status.
            checked++;
            // Visibility is decided by the service; a missing or hidden server leaves the row
            // untouched, so it is looked at again on the next pass.
            Optional<PipelineServerEntity> serverOpt = pipelineServerService.findVisibleById(history.getServerId());
            if (serverOpt.isEmpty()) {
                log.warn("工作空间运行同步跳过：流水线服务器未找到或不可见",
                        new LogTag("workspace_id", history.getWorkspaceId()),
                        new LogTag("history_id", history.getId()),
                        new LogTag("run_id", history.getRunId()),
                        new LogTag("server_id", history.getServerId()));
                continue;
            }
            PipelineServerEntity server = serverOpt.get();

            // Normalized once and passed down so that status, archive and PR lookups all branch on
            // the same value.
            String serverType = normalizeServerType(server.getServerType());

            // Any exception from the status fetch, archive download, extraction or JSON writing is
            // logged with the server's identifying fields, and the loop moves to the next row
            // without calling save.
            try {
                WorkflowRunStatus status = fetchWorkflowStatus(serverType, server, history);
                if (status == null) {
                    continue;
                }

                // Save is called only when a field actually changed, so a run still reporting the
                // same status writes nothing on that pass.
                boolean changed = applyStatusToHistory(history, status, serverType, server);
                if (changed) {
                    runHistoryRepository.save(history);
                    updated++;
                }
            } catch (Exception e) {
                log.warn("同步工作空间运行历史失败,server=[{}]", new Object[]{formatPipelineServerForLog(server)}, e,
                        new LogTag("workspace_id", history.getWorkspaceId()),
                        new LogTag("history_id", history.getId()),
                        new LogTag("run_id", history.getRunId()));
            }
        }

        // The summary is logged only when at least one row reached the server lookup.
        if (checked > 0) {
            log.info("工作空间运行同步完成: checked={}, updated={}", new Object[]{checked, updated});
        }
    }

    /**
     * Jenkins takes the server entity plus a flag telling whether the history carries a workspace
     * id; GitHub takes the repository name and token from the server. A GitHub server without a
     * repositoryName raises IOException, which the caller logs.
     */
    private WorkflowRunStatus fetchWorkflowStatus(String serverType,
                                                  PipelineServerEntity server,
                                                  WorkspaceRunHistory history) throws IOException {
        Long runId = history.getRunId();
        if (runId == null) {
            return null;
        }
        if (SERVER_TYPE_JENKINS.equals(serverType)) {
            // True only for a non-blank workspace id.
            boolean workspaceExecutionRun = history.getWorkspaceId() != null && !history.getWorkspaceId().isBlank();
            return jenkinsPipelineService.getWorkflowRunStatus(server, runId, workspaceExecutionRun);
        }
        String workflowRepo = server.getRepositoryName();
        String accessToken = server.getToken();
        if (workflowRepo == null || workflowRepo.isBlank()) {
            throw new IOException("pipeline server missing repositoryName for GitHub status query");
        }
        return gitHubPipelineService.getWorkflowRunStatus(workflowRepo, runId, accessToken);
    }

    /**
     * Mutates history in place and returns true when any field changed, which is the caller's cue
     * to save. A remote status other than completed keeps the row Running; completed maps to
     * Success or Failed, stamps completion time and duration, and on success triggers the
     * workspace-type-specific extras.
     */
    private boolean applyStatusToHistory(WorkspaceRunHistory history, WorkflowRunStatus workflowStatus, String serverType, PipelineServerEntity server) throws IOException {
        boolean changed = false;

        // URL, status and conclusion are mirrored as given, so a null from the server replaces a
        // stored value.
        changed |= setIfDifferent(history::getWorkflowUrl, history::setWorkflowUrl, workflowStatus.getWorkflowUrl());
        changed |= setIfDifferent(history::getWorkflowStatus, history::setWorkflowStatus, workflowStatus.getStatus());
        changed |= setIfDifferent(history::getWorkflowConclusion, history::setWorkflowConclusion, workflowStatus.getConclusion());

        String status = workflowStatus.getStatus();
        // Any remote status other than completed in any case, null included, sets the local status
        // to Running; a Queued row whose run reports queued becomes Running.
        if (!"completed".equalsIgnoreCase(status)) {
            if (!"Running".equalsIgnoreCase(history.getStatus())) {
                history.setStatus("Running");
                changed = true;
            }
            return changed;
        }

        // completed
        String conclusion = workflowStatus.getConclusion() != null ? workflowStatus.getConclusion().trim().toLowerCase() : "";
        // The conclusion is trimmed and lowercased first, and only success maps to Success;
        // cancelled, skipped, null or blank all count as Failed.
        String finalStatus = "success".equals(conclusion) ? "Success" : "Failed";

        // The workspace is looked up only for successful runs, so failed runs never touch
        // workspaces or artifacts.
        Optional<Workspace> wsOnSuccess = "Success".equals(finalStatus)
                ? resolveWorkspace(history.getWorkspaceId()) : Optional.empty();

        // NORMAL workspace: persist exec result artifacts.
        // - GitHub: workspace-exec-result artifact zip
        // - Jenkins: workspace-exec-result tgz
        if (wsOnSuccess.isPresent() && WorkspaceType.NORMAL.equals(wsOnSuccess.get().getType())) {
            // Archive download or extraction failures propagate as IOException before any terminal
            // field is set, so the run stays active and is retried on the next pass.
            changed |= persistNormalWorkspaceExecResultArchive(history, serverType, server, wsOnSuccess.get());
        }

        // set status
        if (!finalStatus.equalsIgnoreCase(history.getStatus())) {
            // Compared case-insensitively, so a stored value differing only in case is left as is.
            history.setStatus(finalStatus);
            changed = true;
        }

        // completedAt / duration（DB: seconds）
        if (history.getCompletedAtInstant() == null) {
            // Stamped with local time on the first pass that sees completion, not with the
            // server's finish time; later passes keep it.
            history.setCompletedAtInstant(Instant.now());
            changed = true;
        }
        // Duration is completedAt minus the server's run start; a run started at 10:00:00 and
        // first seen complete at 10:03:05 gives 185 seconds.
        Integer duration = calcDurationSeconds(history.getCompletedAtInstant(), workflowStatus.getRunStartedAt());
        // A null result, from a missing or unparseable start time, leaves any stored duration in
        // place.
        if (duration != null && (history.getDuration() == null || !history.getDuration().equals(duration))) {
            history.setDuration(duration);
            changed = true;
        }

        // error message for failures
        if ("Failed".equalsIgnoreCase(finalStatus) && (history.getErrorMessage() == null || history.getErrorMessage().isBlank())) {
            // A generic message is written only when none is recorded, so a more specific earlier
            // message survives.
            history.setErrorMessage("Workflow failed");
            changed = true;
        }

        // PR resolution for CODE workspace
        if ("Success".equalsIgnoreCase(finalStatus)) {
            // Only CODE workspaces without a PR URL are looked up; tryResolvePrUrl swallows its
            // own failures, so a missing PR never fails the sync.
            if (wsOnSuccess.isPresent() && WorkspaceType.CODE.equals(wsOnSuccess.get().getType())
                    && (history.getPrUrl() == null || history.getPrUrl().isBlank())) {
                String prUrl = tryResolvePrUrl(history.getRunId(), serverType, server, history);
                if (prUrl != null && !prUrl.isBlank()) {
                    history.setPrUrl(prUrl);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Downloads the run's result archive, extracts the entries under .workspace/ into
     * {root}/workspace-artifacts/{workspaceId}/{historyId}, and saves one WorkspaceArtifact row
     * listing them. Returns true only when a row is saved. Missing ids, an existing Active row, an
     * empty archive or no matching files return false, while IOExceptions from download, disk or
     * JSON propagate to the caller.
     */
    private boolean persistNormalWorkspaceExecResultArchive(WorkspaceRunHistory history,
                                                            String serverType,
                                                            PipelineServerEntity server,
                                                            Workspace ws) throws IOException {
        // The caller already checks the type; this repeats that guard for direct calls.
        if (ws == null || !WorkspaceType.NORMAL.equals(ws.getType())) {
            return false;
        }

        Long runHistoryId = history.getId();
        if (runHistoryId == null || history.getRunId() == null) {
            return false;
        }

        // Skip if already persisted artifacts for this execution.
        if (workspaceArtifactRepository.existsByRunHistoryIdAndStatus(runHistoryId, "Active")) {
            // Keyed on the history id and Active status, so a pass after a saved row neither
            // downloads nor extracts again.
            return false;
        }

        byte[] bytes;
        String archiveMimeType;

        if (SERVER_TYPE_JENKINS.equals(serverType)) {
            boolean workspaceExecutionRun = history.getWorkspaceId() != null && !history.getWorkspaceId().isBlank();
            bytes = jenkinsPipelineService.downloadWorkspaceExecResultTgzBytes(server, history.getRunId(), workspaceExecutionRun);
            archiveMimeType = "application/gzip";
        } else {
            String workflowRepo = server.getRepositoryName();
            String accessToken = server.getToken();
            if (workflowRepo == null || workflowRepo.isBlank()) {
                throw new IOException("pipeline server missing repositoryName for GitHub artifact download");
            }
            // GitHub needs the repository name, checked the same way as in fetchWorkflowStatus,
            // plus the server's token.
            bytes = gitHubPipelineService.downloadWorkspaceExecResultArtifactZipBytes(
                    history.getRunId(), workflowRepo, accessToken);
            archiveMimeType = "application/zip";
        }

        // A null or empty archive is logged and returns false; the caller still completes the run,
        // just without an artifact row.
        if (bytes == null || bytes.length == 0) {
            log.warn("工作空间执行制品缺失或为空, serverType={}", new Object[]{serverType},
                    new LogTag("workspace_id", ws.getId()),
                    new LogTag("run_history_id", runHistoryId),
                    new LogTag("run_id", history.getRunId()));
            return false;
        }

        // 创建工作空间文件的目录路径: /{root}/workspace-artifacts/{workspace_id}/{run_history_id}/
        Path extractBaseDir = artifactsStorageRoot
                .resolve(WORKSPACE_ARTIFACTS_SEGMENT)
                .resolve(String.valueOf(ws.getId()))
                .resolve(String.valueOf(runHistoryId));

        // Created before extraction, so an archive with no matching files still leaves an empty
        // directory behind.
        Files.createDirectories(extractBaseDir);

        // 从 tar.gz/zip 中提取 .workspace/ 目录下的文件并保存文件信息
        List<Map<String, Object>> fileEntries;
        long totalFileSize;

        // This branch must match the format downloaded above: tar.gz for Jenkins, zip otherwise.
        if (SERVER_TYPE_JENKINS.equals(serverType)) {
            // Jenkins 返回 tar.gz 制品
            var result = extractAndSaveWorkspaceFilesFromTgz(bytes, extractBaseDir);
            fileEntries = result.getKey();
            totalFileSize = result.getValue();
        } else {
            // GitHub 返回 zip 制品
            var result = extractAndSaveWorkspaceFilesFromZip(bytes, extractBaseDir);
            fileEntries = result.getKey();
            totalFileSize = result.getValue();
        }

        // With no files, no row is saved; the run still becomes Success and leaves the active set,
        // so it is not tried again.
        if (fileEntries.isEmpty()) {
            log.warn(".workspace/目录下未找到文件", new LogTag("workspace_id", ws.getId()),
                    new LogTag("run_history_id", runHistoryId));
            return false;
        }

        // Save to database
        String fileEntriesJson = objectMapper.writeValueAsString(fileEntries);
        // Omits the storage root; workspace 7 and history 42 give workspace-artifacts/7/42, the
        // same layout as extractBaseDir below the root.
        String relativePathForDb = String.format("%s/%d/%d", WORKSPACE_ARTIFACTS_SEGMENT, ws.getId(), runHistoryId);

        WorkspaceArtifact artifact = new WorkspaceArtifact();
        artifact.setWorkspaceId(ws.getId());
        artifact.setRunHistoryId(runHistoryId);
        artifact.setStorageName(WORKSPACE_EXTRACTED_DIR);
        artifact.setRelativePath(relativePathForDb);
        artifact.setArtifactType("workspace-files");
        artifact.setSourceType(1); // auto
        artifact.setFileSizeBytes((long) bytes.length); // 压缩包大小
        artifact.setMimeType(null);
        artifact.setFileEntries(fileEntriesJson);
        // Two different sizes: fileSizeBytes is the compressed archive length, totalFileSizeBytes
        // the sum of the extracted files.
        artifact.setTotalFileSizeBytes(totalFileSize);
        // This is the status the existence check above looks for, which makes later passes skip
        // this run.
        artifact.setStatus("Active");
        artifact.setCreatedBy("WorkspaceRunHistoryPipelineSyncJob");

        // Saved inside the scheduled pass's transaction, together with the history update.
        workspaceArtifactRepository.save(artifact);
        log.info("保存工作空间文件成功, fileCount={}, totalSize={}, archiveBytes={}",
                new Object[]{fileEntries.size(), totalFileSize, bytes.length},
                new LogTag("workspace_id", ws.getId()),
                new LogTag("run_history_id", runHistoryId));
        return true;
    }

    /**
     * 从 tar.gz 数据中提取 .workspace/ 目录下的文件，并保存到磁盘
     *
     * @return Pair<文件信息列表, 总文件大小>
     */
    private java.util.AbstractMap.SimpleEntry<List<Map<String, Object>>, Long> extractAndSaveWorkspaceFilesFromTgz(byte[] tgzBytes, Path extractBaseDir) throws IOException {
        // Parses tar by hand: each 512-byte header gives the name from bytes 0–99, the octal size
        // from 124–135 and the type flag at 156, with the data following, padded to a 512
        // multiple. Only regular files under .workspace/ with a positive size are written;
        // directories, other entry types and zero-length files are skipped.
        List<Map<String, Object>> fileEntries = new ArrayList<>();
        long totalSize = 0;

        try (java.io.InputStream byteStream = new ByteArrayInputStream(tgzBytes);
             java.util.zip.GZIPInputStream gzipStream = new java.util.zip.GZIPInputStream(byteStream)) {

            // Read tar.gz using simple implementation
            // tar format: 512-byte header blocks followed by data
            byte[] tarHeader = new byte[512];
            // A header read that comes up short, meaning the stream ended, also stops the loop.
            while (readFully(gzipStream, tarHeader) == 512) {
                // An all-zero header block marks the end of the archive
                boolean allZero = true;
                for (byte b : tarHeader) {
                    if (b != 0) {
                        allZero = false;
                        break;
                    }
                }
                if (allZero) break; // End of archive

                // Parse tar header fields
                String entryName = new String(tarHeader, 0, 100, StandardCharsets.UTF_8).replace("\0", "").trim();
                // The size is octal text; 00000001750 parses to 1000. An unparseable field leaves
                // the size at 0, so the entry is not extracted.
                String sizeStr = new String(tarHeader, 124, 12, StandardCharsets.UTF_8).replace("\0", "").trim();
                long entrySize = 0;
                if (!sizeStr.isEmpty()) {
                    try {
                        entrySize = Long.parseLong(sizeStr, 8); // octal
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }

                // Check entry type
                char typeFlag = tarHeader[156] == 0 ? '0' : (char) (tarHeader[156] & 0xFF);

                // Check if this is under .workspace/ folder and stays inside the extract directory
                boolean isWorkspaceFile = entryName.startsWith(WORKSPACE_FOLDER_PREFIX) && !entryName.equals(WORKSPACE_FOLDER_PREFIX)
                        && resolveInsideBaseDir(extractBaseDir, entryName.substring(WORKSPACE_FOLDER_PREFIX.length())) != null;

                // Needs the prefix followed by something, a path that resolves inside the base
                // directory, a regular file type and a positive size; .workspace/../x fails the
                // resolve check and falls to the skip branch.
                if (isWorkspaceFile && (typeFlag == '0' || typeFlag == '\0') && entrySize > 0) {
                    // Extract file (not directory)
                    String relativePath = entryName.substring(WORKSPACE_FOLDER_PREFIX.length());
                    // Reads exactly the entry's data, leaving the stream at the padding that
                    // follows.
                    byte[] content = gzipStream.readNBytes((int) entrySize);

                    // 保存文件到磁盘
                    Path destFile = resolveInsideBaseDir(extractBaseDir, relativePath);
                    // Creates nested folders such as logs/run for logs/run/a.txt; since the
                    // resolved path is never the base itself, its parent is never null.
                    Files.createDirectories(destFile.getParent());
                    // Overwrites a file left by an earlier pass for the same run.
                    Files.write(destFile, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

                    // 记录文件信息
                    String fileName = relativePath.contains("/") ? relativePath.substring(relativePath.lastIndexOf('/') + 1) : relativePath;
                    // fileName is the last path segment, so logs/a.txt gives a.txt; insertion
                    // order fixes the key order in the stored JSON.
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("relativePath", relativePath);
                    entry.put("fileName", fileName);
                    entry.put("fileSizeBytes", entrySize);
                    fileEntries.add(entry);

                    totalSize += entrySize;

                    // Skip padding to next 512-byte boundary
                    long remaining = entrySize % 512;
                    // A 1000-byte entry gives 1000 % 512 = 488, so 24 padding bytes are skipped to
                    // reach the next header.
                    if (remaining > 0) {
                        long skip = 512 - remaining;
                        long skipped = 0;
                        while (skipped < skip) {
                            long n = gzipStream.skip(skip - skipped);
                            // skip may consume fewer bytes than asked, hence the loop; a
                            // non-positive result ends it.
                            if (n <= 0) break;
                            skipped += n;
                        }
                    }
                } else {
                    // Skip this entry's data and padding
                    long totalSkip = entrySize;
                    // Skipped entries still consume data plus padding; a 600-byte entry outside
                    // .workspace/ skips 600 + 424 = 1024 bytes, a zero-size directory skips none.
                    long remaining = entrySize % 512;
                    if (remaining > 0) {
                        totalSkip += 512 - remaining;
                    }
                    long skipped = 0;
                    while (skipped < totalSkip) {
                        long n = gzipStream.skip(totalSkip - skipped);
                        if (n <= 0) break;
                        skipped += n;
                    }
                }
            }
        }

        // The key is the entry list and the value the sum of the sizes declared in the headers.
        return new java.util.AbstractMap.SimpleEntry<>(fileEntries, totalSize);
    }

    /**
     * 从 zip 数据中提取 .workspace/ 目录下的文件，并保存到磁盘
     *
     * @return Pair<文件信息列表, 总文件大小>
     */
    private java.util.AbstractMap.SimpleEntry<List<Map<String, Object>>, Long> extractAndSaveWorkspaceFilesFromZip(byte[] zipBytes, Path extractBaseDir) throws IOException {
        // Walks the zip entries, skipping directory entries, and writes each file under
        // .workspace/ with a non-empty remainder into the base directory. Unlike the tar path,
        // sizes come from the bytes actually read, so zero-length files are kept.
        List<Map<String, Object>> fileEntries = new ArrayList<>();
        long totalSize = 0;

        try (java.io.InputStream byteStream = new ByteArrayInputStream(zipBytes);
             java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(byteStream)) {

            java.util.zip.ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                String relativePath = null;

                // 检查是否在 .workspace/ 目录下
                if (entryName.startsWith(WORKSPACE_FOLDER_PREFIX)) {
                    relativePath = entryName.substring(WORKSPACE_FOLDER_PREFIX.length());
                } else if (entryName.startsWith(".workspace/")) {
                    relativePath = entryName.substring(".workspace/".length());
                }

                if (relativePath != null && !relativePath.isEmpty()) {
                    // Reads only the current entry's uncompressed bytes; this happens before the
                    // path check, so an entry that escapes the base is read and then dropped.
                    byte[] content = zis.readAllBytes();

                    // 保存文件到磁盘（跳过指向目录外的条目）
                    Path destFile = resolveInsideBaseDir(extractBaseDir, relativePath);
                    // Entries that resolve outside the base, such as .workspace/../../x, produce
                    // no file and no list entry.
                    if (destFile == null) {
                        continue;
                    }
                    Files.createDirectories(destFile.getParent());
                    // Overwrites a file left by an earlier pass for the same run.
                    Files.write(destFile, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

                    // 记录文件信息
                    String fileName = relativePath.contains("/") ? relativePath.substring(relativePath.lastIndexOf('/') + 1) : relativePath;
                    Map<String, Object> fileEntry = new LinkedHashMap<>();
                    fileEntry.put("relativePath", relativePath);
                    fileEntry.put("fileName", fileName);
                    fileEntry.put("fileSizeBytes", (long) content.length);
                    fileEntries.add(fileEntry);

                    totalSize += content.length;
                }
            }
        }

        // The key is the entry list and the value the total bytes written.
        return new java.util.AbstractMap.SimpleEntry<>(fileEntries, totalSize);
    }

    /**
     * Resolves an archive entry path under the base directory; returns null if it would escape it.
     */
    private static Path resolveInsideBaseDir(Path baseDir, String relativePath) {
        // Both paths are absolute and normalized, so .. segments collapse before the comparison,
        // and Path.startsWith matches whole name elements, so a sibling such as base2 does not
        // count as inside base. The base itself is rejected, so an entry like a/.. that normalizes
        // to it cannot be written as a file.
        Path base = baseDir.toAbsolutePath().normalize();
        Path dest = base.resolve(relativePath).normalize();
        return dest.startsWith(base) && !dest.equals(base) ? dest : null;
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the number of bytes read.
     */
    private static int readFully(java.io.InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            // A single read, from GZIPInputStream in particular, may return fewer bytes than
            // asked, so reading continues until the buffer is full.
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                return off; // EOF
            }
            off += n;
        }
        return off;
    }

    /**
     * Accepts a numeric id or a GUID: a trimmed value that parses as a long goes to findById,
     * anything else to findByGuid, so " 42 " finds id 42 and ab-12 is looked up by GUID. Null or
     * blank gives empty.
     */
    private Optional<Workspace> resolveWorkspace(String workspaceIdStr) {
        if (workspaceIdStr == null || workspaceIdStr.isBlank()) {
            return Optional.empty();
        }
        String trimmed = workspaceIdStr.trim();
        try {
            long id = Long.parseLong(trimmed);
            return workspaceRepository.findById(id);
        } catch (NumberFormatException e) {
            return workspaceRepository.findByGuid(trimmed);
        }
    }

    /**
     * For each candidate artifact, reads pr.json as a map and takes the first non-blank of
     * html_url, url, pr.html_url and pr.url. Any exception from download or parsing is swallowed
     * and the next candidate tried; null means no candidate gave a URL.
     */
    private String tryResolvePrUrl(Long runId, String serverType, PipelineServerEntity server, WorkspaceRunHistory history) {
        if (runId == null) {
            return null;
        }
        // try artifacts, fail-safe
        for (String artifactName : PR_ARTIFACT_CANDIDATES) {
            try {
                var fc = downloadPrJson(runId, artifactName, serverType, server, history);
                if (fc == null || fc.getContent() == null || fc.getContent().isBlank()) {
                    continue;
                }
                // The content must be a JSON object; an array or plain value throws here and is
                // caught below.
                @SuppressWarnings("unchecked")
                Map<String, Object> prData = objectMapper.readValue(fc.getContent(), Map.class);
                // {"pr":{"html_url":"…"}} with no top-level url keys still resolves through the
                // nested map; values that are not strings are turned into their text form.
                String prUrl = firstNonBlank(
                        asString(prData.get("html_url")),
                        asString(prData.get("url")),
                        (prData.get("pr") instanceof Map) ? asString(((Map<?, ?>) prData.get("pr")).get("html_url")) : null,
                        (prData.get("pr") instanceof Map) ? asString(((Map<?, ?>) prData.get("pr")).get("url")) : null
                );
                if (prUrl != null && !prUrl.isBlank()) {
                    return prUrl;
                }
            } catch (Exception ignore) {
                // continue
            }
        }
        return null;
    }

    /**
     * The file name is fixed to pr.json inside the named artifact; Jenkins again takes the server
     * plus the workspace flag, GitHub the repository name and token.
     */
    private ArtifactFileContent downloadPrJson(Long runId, String artifactName, String serverType, PipelineServerEntity server, WorkspaceRunHistory history) throws IOException {
        String fileName = "pr.json";
        if (SERVER_TYPE_JENKINS.equals(serverType)) {
            boolean workspaceExecutionRun = history.getWorkspaceId() != null && !history.getWorkspaceId().isBlank();
            return jenkinsPipelineService.downloadArtifactFileContent(server, runId, artifactName, fileName, workspaceExecutionRun);
        }
        String workflowRepo = server.getRepositoryName();
        String accessToken = server.getToken();
        return gitHubPipelineService.downloadArtifactFileContent(runId, artifactName, fileName, workflowRepo, accessToken);
    }

    /**
     * The start must parse with Instant.parse, otherwise null is returned. A start later than
     * completedAt clamps to 0, and spans beyond Integer.MAX_VALUE seconds are capped at that
     * value.
     */
    private static Integer calcDurationSeconds(Instant completedAt, String runStartedAtIso) {
        if (completedAt == null || runStartedAtIso == null || runStartedAtIso.isBlank()) {
            return null;
        }
        try {
            Instant started = Instant.parse(runStartedAtIso.trim());
            long seconds = Math.max(0, Duration.between(started, completedAt).getSeconds());
            return seconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) seconds;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Any non-null value becomes its text, so numbers and booleans pass through as strings.
     */
    private static String asString(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Returns the trimmed first non-blank value; (null, "  ", " x ") gives x.
     */
    private static String firstNonBlank(String... vals) {
        if (vals == null) return null;
        for (String v : vals) {
            if (v == null) continue;
            String s = v.trim();
            if (!s.isEmpty()) return s;
        }
        return null;
    }

    /**
     * Null or blank defaults to GitHub; " Jenkins " becomes jenkins.
     */
    private static String normalizeServerType(String serverType) {
        if (serverType == null || serverType.isBlank()) {
            return SERVER_TYPE_GITHUB;
        }
        return serverType.trim().toLowerCase();
    }

    /**
     * Lists id, name, uname, type and base URL only; the server token is not part of the string.
     */
    private static String formatPipelineServerForLog(PipelineServerEntity server) {
        if (server == null) {
            return "null";
        }
        return "id=" + server.getId()
                + ", name=" + nullToLog(server.getName())
                + ", uname=" + nullToLog(server.getUname())
                + ", serverType=" + nullToLog(server.getServerType())
                + ", baseUrl=" + nullToLog(server.getBaseUrl());
    }

    private static String nullToLog(String v) {
        return v == null ? "null" : v;
    }

    /**
     * Together with Getter, lets setIfDifferent take entity accessor method references such as
     * history::setWorkflowUrl.
     */
    @FunctionalInterface
    private interface Setter<T> {
        void set(T value);
    }

    @FunctionalInterface
    private interface Getter<T> {
        T get();
    }

    /**
     * Set value if changed (handles nulls).
     */
    private static <T> boolean setIfDifferent(Getter<T> getter, Setter<T> setter, T value) {
        // Compares with the current value's equals, so it is case-sensitive: a stored queued and
        // an incoming Queued count as different, and a non-null value replaced by null also counts
        // as a change.
        T current = getter.get();
        if (current == null && value == null) {
            return false;
        }
        if (current != null && current.equals(value)) {
            return false;
        }
        setter.set(value);
        return true;
    }
}
