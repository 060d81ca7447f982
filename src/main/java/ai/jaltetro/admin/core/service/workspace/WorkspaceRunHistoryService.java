/*
 * Keeps run-history records for workspaces and the artifact files linked to them, storing the
 * files under a configured root directory and their metadata in artifact records. Run histories
 * are created, patched field by field, deleted and queried. For normal workspaces, listings get a
 * download URL built from each run's Active artifact. Source type 2 artifacts come either from a
 * Jenkins download or from a direct upload and are tied to a workspace rather than a run history.
 * Downloads read the stored fileEntries JSON back and zip the matching files from disk, so the
 * directory layout written at receive time must match what the download path resolves.
 */
package ai.jaltetro.admin.core.service.workspace;

import ai.jaltetro.admin.core.dto.workspace.WorkspaceArtifactDTO;
import ai.jaltetro.admin.core.dto.workspace.WorkspaceArtifactFileEntry;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.entity.workspace.Workspace;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceArtifact;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceRunHistory;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceType;
import ai.jaltetro.admin.core.repository.WorkspaceArtifactRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRunHistoryRepository;
import ai.jaltetro.admin.core.repository.settings.PipelineServerRepository;
import ai.jaltetro.admin.core.service.pipeline.JenkinsPipelineService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 工作空间运行历史服务
 * 
 * <p>提供工作空间运行历史记录的对外服务接口，封装运行跟踪与工作流状态更新能力。</p>
 * 
 * <p><strong>主要功能：</strong></p>
 * <ul>
 *   <li>运行记录管理（创建、更新、删除）</li>
 *   <li>运行历史查询（按状态、工作空间、run_id 等）</li>
 *   <li>制品接收与下载</li>
 * </ul>
 * 
 * @see WorkspaceRunHistoryRepository
 */
@Service
public class WorkspaceRunHistoryService {

    private static final LoggerUtil log = LoggerUtil.of(WorkspaceRunHistoryService.class);
    /**
     * Status string used both when saving new artifacts and when querying, so lookups only see
     * records saved with exactly this value.
     */
    private static final String ARTIFACT_STATUS_ACTIVE = "Active";

    /**
     * First directory under the storage root for every artifact this class writes, and the leading
     * segment of each stored relativePath.
     */
    private static final String WORKSPACE_ARTIFACTS_SEGMENT = "workspace-artifacts";

    private final WorkspaceRunHistoryRepository runHistoryRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceArtifactRepository workspaceArtifactRepository;
    private final PipelineServerRepository pipelineServerRepository;
    private final JenkinsPipelineService jenkinsPipelineService;
    /**
     * Root directory from app.asdm.artifacts.storage-path; received files are written beneath it
     * and downloads resolve stored relative paths against it, so changing it makes older records
     * point at the wrong place.
     */
    private final String artifactsStoragePath;
    /**
     * The one mapper both serializes fileEntries when artifacts are saved and parses them back in
     * parseFileEntries, so the key names written and read stay in step.
     */
    private final ObjectMapper objectMapper;

    /**
     * Source type 1 is the default that resolveSourceType gives a null value; type 2 marks
     * artifacts from both the Jenkins sync and the upload path.
     */
    private static final int SOURCE_TYPE_WORKSPACE = 1;
    private static final int SOURCE_TYPE_AGENTORBIT = 2;

    @Autowired
    public WorkspaceRunHistoryService(
            WorkspaceRunHistoryRepository runHistoryRepository,
            WorkspaceRepository workspaceRepository,
            WorkspaceArtifactRepository workspaceArtifactRepository,
            PipelineServerRepository pipelineServerRepository,
            JenkinsPipelineService jenkinsPipelineService,
            @Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath) {
        this.runHistoryRepository = runHistoryRepository;
        this.workspaceRepository = workspaceRepository;
        this.workspaceArtifactRepository = workspaceArtifactRepository;
        this.pipelineServerRepository = pipelineServerRepository;
        this.jenkinsPipelineService = jenkinsPipelineService;
        this.artifactsStoragePath = artifactsStoragePath;
        // A plain ObjectMapper with default settings is built here rather than injected.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * 根据工作空间 ID 查询制品列表（含文件条目）
     *
     * @param workspaceId  工作空间 ID
     * @param status       状态，默认Active
     * @return 制品 DTO 列表（含 fileEntries）
     */

    @Transactional(readOnly = true)
    public List<WorkspaceArtifactDTO> listArtifactsByWorkspaceId(Long workspaceId, String status) {
        // A null or blank status falls back to Active; any other value is trimmed, so " Archived "
        // is queried as "Archived".
        String effectiveStatus = (status == null || status.isBlank()) ? ARTIFACT_STATUS_ACTIVE : status.trim();
        List<WorkspaceArtifact> artifacts = workspaceArtifactRepository.findByWorkspaceIdAndStatusOrderByCreatedAtDesc(workspaceId, effectiveStatus);

        // 批量获取关联的 prompt 信息
        Map<Long, String> promptTextMap = new HashMap<>();
        // Artifacts arrive newest first; each distinct run history is looked up once to attach its
        // prompt text to the DTO.
        for (WorkspaceArtifact artifact : artifacts) {
            // containsKey stops repeat lookups only after a hit; a run history id that is not
            // found leaves no key, so it is looked up again for each artifact that shares it.
            if (artifact.getRunHistoryId() != null && !promptTextMap.containsKey(artifact.getRunHistoryId())) {
                runHistoryRepository.findById(artifact.getRunHistoryId()).ifPresent(rh ->
                    promptTextMap.put(artifact.getRunHistoryId(), rh.getPromptText())
                );
            }
        }

        // Artifacts without a run history, or whose run history is missing, get a null prompt
        // text; the source type is normalized so a stored null reads as 1.
        return artifacts.stream()
                .map(artifact -> new WorkspaceArtifactDTO(
                        artifact.getId(),
                        artifact.getGuid(),
                        artifact.getRunHistoryId(),
                        artifact.getStorageName(),
                        artifact.getRelativePath(),
                        artifact.getArtifactType(),
                        resolveSourceType(artifact.getSourceType()),
                        artifact.getFileSizeBytes(),
                        artifact.getMimeType(),
                        artifact.getStatus(),
                        artifact.getRunHistoryId() != null ? promptTextMap.get(artifact.getRunHistoryId()) : null,
                        parseFileEntries(artifact.getFileEntries()),
                        artifact.getTotalFileSizeBytes(),
                        artifact.getCreatedAt(),
                        artifact.getCreatedBy()))
                .collect(Collectors.toList());
    }

    /**
     * 解析文件条目JSON为列表对象
     */
    private List<WorkspaceArtifactFileEntry> parseFileEntries(String json) {
        // Null or blank JSON means the artifact has no entries.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            // Expects a JSON array of objects carrying relativePath, fileName and fileSizeBytes
            // keys, the shape written by the receive methods.
            List<Map<String, Object>> raw = objectMapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
            // Jackson may give the size as Integer or Long, so any Number is widened to long; a
            // missing or non-numeric size becomes null.
            return raw.stream()
                    .map(m -> new WorkspaceArtifactFileEntry(
                            (String) m.get("relativePath"),
                            (String) m.get("fileName"),
                            m.get("fileSizeBytes") instanceof Number n ? n.longValue() : null))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any parse or cast failure, such as a relativePath that is not a string, yields an
            // empty list instead of an exception, which buildZipFromArtifact then reports as an
            // artifact with no entries.
            log.warn("解析文件条目JSON失败", e);
            return List.of();
        }
    }

    /**
     * 创建运行历史记录
     * 
     * @param runHistory 运行历史记录对象
     * @return 创建成功的运行历史记录
     */
    @Transactional
    public WorkspaceRunHistory create(WorkspaceRunHistory runHistory) {
        // A null argument throws NullPointerException before anything is saved.
        Objects.requireNonNull(runHistory, "Run history must not be null");
        
        // 自动生成GUID（如果未设置）
        if (runHistory.getGuid() == null || runHistory.getGuid().isEmpty()) {
            // Only a null or empty GUID is replaced; a caller-supplied GUID is kept as is.
            runHistory.setGuid(UUID.randomUUID().toString());
        }
        
        // 设置默认值
        if (runHistory.getVerbose() == null) {
            // Verbose defaults to true and the trigger time to now, so callers may leave both
            // unset.
            runHistory.setVerbose(true);
        }
        if (runHistory.getTriggeredAtInstant() == null) {
            runHistory.setTriggeredAtInstant(Instant.now());
        }
        
        // The returned entity, not the argument, carries the generated id used in the log tags.
        WorkspaceRunHistory saved = runHistoryRepository.save(runHistory);
        log.info("创建运行历史记录成功, status={}", 
            new Object[]{saved.getStatus()},
            new LogTag("id", saved.getId()),
            new LogTag("guid", saved.getGuid()),
            new LogTag("workspace_id", saved.getWorkspaceId()));
        return saved;
    }

    /**
     * 根据ID查询运行历史记录
     * 
     * @param id 运行历史记录ID
     * @return 运行历史记录对象（如果不存在则返回空Optional）
     */
    public Optional<WorkspaceRunHistory> findById(String id) {
        try {
            // A non-numeric or null id makes parseLong throw NumberFormatException, which is
            // turned into an empty result with a warning.
            Long idLong = Long.parseLong(id);
            return runHistoryRepository.findById(idLong);
        } catch (NumberFormatException e) {
            log.warn("运行历史ID格式无效", 
                new LogTag("id", id));
            return Optional.empty();
        }
    }

    public Optional<WorkspaceRunHistory> findByGuid(String guid) {
        return runHistoryRepository.findByGuid(guid);
    }

    /**
     * 根据工作空间ID查询运行历史记录
     * 
     * @param workspaceId 工作空间ID
     * @return 运行历史记录列表
     */
    public List<WorkspaceRunHistory> findByWorkspaceId(String workspaceId) {
        // Returns the workspace's runs newest first by trigger time.
        return runHistoryRepository.findByWorkspaceIdOrderByTriggeredAtDesc(workspaceId);
    }

    /**
     * 查询工作空间执行历史，并补充面向浏览器的产物下载链接（{@link WorkspaceArtifact} relativePath 拼接在 {@code app.asdm.artifacts.storage-path} 之后）。
     * 仅作用于普通工作空间（{@link WorkspaceType#NORMAL}）；其他类型工作空间下列表字段中不包含产物路径。
     *
     * @param workspaceId 工作空间 ID（主键或 GUID）
     * @return 执行记录列表；在普通工作空间下对存在 Active 产物的记录填充 {@link WorkspaceRunHistory#getArtifactUrl()}
     */
    public List<WorkspaceRunHistory> findByWorkspaceIdWithArtifactUrls(String workspaceId) {
        // The list is loaded before the workspace check, so callers get the runs even when no URLs
        // are added.
        List<WorkspaceRunHistory> list = findByWorkspaceId(workspaceId);
        // The same string is matched as a numeric id or as a GUID to decide the workspace type.
        Optional<Workspace> wsOpt = resolveWorkspaceEntity(workspaceId);
        // Workspaces that cannot be resolved or are not NORMAL return the runs unchanged, without
        // artifactUrl.
        if (wsOpt.isEmpty() || !WorkspaceType.NORMAL.equals(wsOpt.get().getType())) {
            return list;
        }
        for (WorkspaceRunHistory h : list) {
            // Unsaved runs have no id to match artifacts on.
            if (h.getId() == null) {
                continue;
            }
            // A blank relativePath makes the join return null, which map turns into an empty
            // Optional, so that run keeps no URL.
            workspaceArtifactRepository
                    .findByRunHistoryIdAndStatus(h.getId(), ARTIFACT_STATUS_ACTIVE)
                    .map(WorkspaceArtifact::getRelativePath)
                    .map(rel -> joinStoragePathAndRelative(artifactsStoragePath, rel))
                    .ifPresent(h::setArtifactUrl);
        }
        return list;
    }

    /**
     * 分页查询工作空间执行历史（不过滤）。
     *
     * @param workspaceId 工作空间 ID（主键或 GUID）
     * @param page        页码（从 0 开始）
     * @param size        每页条数
     * @return 分页结果；在普通工作空间下对存在 Active 产物的记录填充 {@link WorkspaceRunHistory#getArtifactUrl()}
     */
    @Transactional(readOnly = true)
    public Page<WorkspaceRunHistory> findByWorkspaceIdWithArtifactUrls(String workspaceId, int page, int size) {
        // Passing null for all three filters means none of them narrows the page.
        return findByWorkspaceIdWithArtifactUrls(workspaceId, null, null, null, page, size);
    }

    /**
     * 分页查询工作空间执行历史，支持按关键字、工作流状态、Workflow结论多维过滤。
     *
     * @param workspaceId      工作空间 ID（主键或 GUID）
     * @param keyword          关键字搜索，传 null 或空串则不过滤
     * @param conclusion       Workflow结论过滤（对应 WorkspaceRunHistory.workflowConclusion），传 null 或空串则不过滤
     * @param workflowStatus   工作流状态过滤（对应 WorkspaceRunHistory.workflowStatus），传 null 或空串则不过滤
     * @param page             页码（从 0 开始）
     * @param size             每页条数
     * @return 分页结果；在普通工作空间下对存在 Active 产物的记录填充 {@link WorkspaceRunHistory#getArtifactUrl()}
     */
    @Transactional(readOnly = true)
    public Page<WorkspaceRunHistory> findByWorkspaceIdWithArtifactUrls(
            String workspaceId, String keyword, String conclusion, String workflowStatus, int page, int size) {
        // Spring's PageRequest.of rejects a negative page or a size below one with
        // IllegalArgumentException.
        Pageable pageable = PageRequest.of(page, size);
        // Blank filters are passed as null so the repository query can skip them; non-blank ones
        // are trimmed.
        String effectiveKeyword = (keyword == null || keyword.isBlank()) ? null : keyword.trim();
        String effectiveConclusion = (conclusion == null || conclusion.isBlank()) ? null : conclusion.trim();
        String effectiveWorkflowStatus = (workflowStatus == null || workflowStatus.isBlank()) ? null : workflowStatus.trim();
        Page<WorkspaceRunHistory> pageResult = runHistoryRepository.findByWorkspaceIdWithFilters(
                workspaceId, effectiveKeyword, effectiveConclusion, effectiveWorkflowStatus, pageable);
        // Resolved after the page query, with the same NORMAL-only rule as the list variant.
        Optional<Workspace> wsOpt = resolveWorkspaceEntity(workspaceId);
        if (wsOpt.isEmpty() || !WorkspaceType.NORMAL.equals(wsOpt.get().getType())) {
            return pageResult;
        }
        // URLs are set on the entities inside the page, so the returned Page carries them.
        for (WorkspaceRunHistory h : pageResult.getContent()) {
            if (h.getId() == null) {
                continue;
            }
            // One artifact lookup per run on the page, so a page of 20 runs costs up to 20 extra
            // queries.
            workspaceArtifactRepository
                    .findByRunHistoryIdAndStatus(h.getId(), ARTIFACT_STATUS_ACTIVE)
                    .map(WorkspaceArtifact::getRelativePath)
                    .map(rel -> joinStoragePathAndRelative(artifactsStoragePath, rel))
                    .ifPresent(h::setArtifactUrl);
        }
        return pageResult;
    }

    /**
     * Resolves a workspace from either form of key: a numeric string is looked up by id, anything
     * else by GUID; null or blank gives empty.
     */
    private Optional<Workspace> resolveWorkspaceEntity(String workspaceIdStr) {
        if (workspaceIdStr == null || workspaceIdStr.isBlank()) {
            return Optional.empty();
        }
        String trimmed = workspaceIdStr.trim();
        try {
            // A numeric string that matches no id returns empty here and is not retried as a GUID.
            return workspaceRepository.findById(Long.parseLong(trimmed));
        } catch (NumberFormatException ignored) {
            // 非数字时当作 GUID
        }
        // Reached only when the trimmed string is not a valid long, e.g. a UUID-style GUID.
        return workspaceRepository.findByGuid(trimmed);
    }

    /**
     * Joins the storage root and a stored relative path with exactly one slash between them, e.g.
     * root "/data/" and relative "/workspace-artifacts/7/x" give "/data/workspace-artifacts/7/x";
     * with a blank root, "a/b" becomes "/a/b"; a blank relative path gives null.
     */
    static String joinStoragePathAndRelative(String storageRoot, String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return null;
        }
        // Strips all leading slashes so the relative part never starts a second root.
        String rel = relativePath.replaceFirst("^/+", "");
        if (storageRoot == null || storageRoot.isBlank()) {
            return rel.startsWith("/") ? rel : "/" + rel;
        }
        // Strips trailing slashes from the root only at its end, so "/data//" becomes "/data".
        String root = storageRoot.replaceFirst("/+\\z", "");
        return root + "/" + rel;
    }

    /**
     * 查询所有运行历史记录
     * 
     * @return 运行历史记录列表
     */
    public List<WorkspaceRunHistory> findAll() {
        return runHistoryRepository.findAll();
    }

    /**
     * 根据状态查询运行历史记录
     * 
     * @param status 状态
     * @return 运行历史记录列表
     */
    public List<WorkspaceRunHistory> findByStatus(String status) {
        return runHistoryRepository.findByStatus(status);
    }

    /**
     * 根据工作流状态查询运行历史记录
     * 
     * @param workflowStatus 工作流状态
     * @return 运行历史记录列表
     */
    public List<WorkspaceRunHistory> findByWorkflowStatus(String workflowStatus) {
        return runHistoryRepository.findByWorkflowStatus(workflowStatus);
    }

    /**
     * 根据工作流结论查询运行历史记录
     * 
     * @param workflowConclusion 工作流结论
     * @return 运行历史记录列表
     */
    public List<WorkspaceRunHistory> findByWorkflowConclusion(String workflowConclusion) {
        return runHistoryRepository.findByWorkflowConclusion(workflowConclusion);
    }

    /**
     * 根据工作流运行ID查询运行历史记录
     * 
     * @param runId 工作流运行ID
     * @return 运行历史记录对象（如果不存在则返回空Optional）
     */
    public Optional<WorkspaceRunHistory> findByRunId(Long runId) {
        return runHistoryRepository.findByRunId(runId);
    }

    /**
     * 根据工作流运行ID和Jenkins服务器ID查询最近触发的运行历史记录
     *
     * @param runId    工作流运行ID
     * @param serverId Jenkins 服务器 ID
     * @return 运行历史记录对象（如果不存在或参数为空则返回空Optional）
     */
    public Optional<WorkspaceRunHistory> findFirstByRunIdAndServerId(Long runId, Long serverId) {
        // Either id missing means no query is run.
        if (runId == null || serverId == null) {
            return Optional.empty();
        }
        // When several runs share the run id on one server, the most recently triggered one wins.
        return runHistoryRepository.findFirstByRunIdAndServerIdOrderByTriggeredAtDesc(runId, serverId);
    }

    /**
     * 更新运行历史记录
     * 
     * @param id 运行历史记录ID
     * @param runHistory 要更新的运行历史记录对象
     * @return 更新后的运行历史记录
     * @throws IllegalArgumentException 如果运行历史记录不存在
     */
    @Transactional
    public WorkspaceRunHistory update(String id, WorkspaceRunHistory runHistory) {
        // Null id or null updates throw NullPointerException; an id that does not parse or does
        // not exist throws IllegalArgumentException.
        Objects.requireNonNull(id, "Run history id must not be empty");
        Objects.requireNonNull(runHistory, "Updates must not be null");
        
        WorkspaceRunHistory existing;
        
        try {
            // The IllegalArgumentException from orElseThrow is not a NumberFormatException, so it
            // passes through the catch below unchanged.
            Long idLong = Long.parseLong(id);
            existing = runHistoryRepository.findById(idLong)
                .orElseThrow(() -> new IllegalArgumentException("Run history not found: " + id));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid run history ID format: " + id);
        }
        
        // 只更新非空字段
        if (runHistory.getStatus() != null) {
            // Patch rule: only non-null fields of the argument are copied, so a field cannot be
            // cleared to null through this method, and fields not listed here are never changed.
            existing.setStatus(runHistory.getStatus());
        }
        if (runHistory.getRunId() != null) {
            existing.setRunId(runHistory.getRunId());
        }
        if (runHistory.getWorkflowUrl() != null) {
            existing.setWorkflowUrl(runHistory.getWorkflowUrl());
        }
        if (runHistory.getWorkflowStatus() != null) {
            existing.setWorkflowStatus(runHistory.getWorkflowStatus());
        }
        if (runHistory.getWorkflowConclusion() != null) {
            existing.setWorkflowConclusion(runHistory.getWorkflowConclusion());
        }
        if (runHistory.getErrorMessage() != null) {
            existing.setErrorMessage(runHistory.getErrorMessage());
        }
        if (runHistory.getCompletedAtInstant() != null) {
            existing.setCompletedAtInstant(runHistory.getCompletedAtInstant());
        }
        if (runHistory.getDuration() != null) {
            existing.setDuration(runHistory.getDuration());
        }
        if (runHistory.getPrUrl() != null) {
            existing.setPrUrl(runHistory.getPrUrl());
        }
        if (runHistory.getServerId() != null) {
            existing.setServerId(runHistory.getServerId());
        }
        
        // Saves the loaded entity, so the stored id and any fields not patched are kept.
        WorkspaceRunHistory updated = runHistoryRepository.save(existing);
        log.info("更新运行历史记录成功, status={}, workflowStatus={}, prUrl={}", 
            new Object[]{updated.getStatus(), updated.getWorkflowStatus(), updated.getPrUrl()},
            new LogTag("id", id));
        return updated;
    }

    /**
     * 删除运行历史记录
     * 
     * @param id 运行历史记录ID
     * @throws IllegalArgumentException 如果运行历史记录不存在
     */
    @Transactional
    public void delete(String id) {
        // Null throws NullPointerException; a non-numeric id becomes IllegalArgumentException in
        // the catch below.
        Objects.requireNonNull(id, "Run history id must not be empty");
        
        try {
            Long idLong = Long.parseLong(id);
            // Checked first so a missing id gives a clear IllegalArgumentException instead of
            // whatever deleteById does for an absent row.
            if (!runHistoryRepository.existsById(idLong)) {
                throw new IllegalArgumentException("Run history not found: " + id);
            }
            runHistoryRepository.deleteById(idLong);
            log.info("删除运行历史记录成功", new LogTag("id", id));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid run history ID format: " + id);
        }
    }

    /**
     * 根据工作空间ID删除所有运行历史记录
     * 
     * @param workspaceId 工作空间ID
     */
    @Transactional
    public void deleteByWorkspaceId(String workspaceId) {
        // A workspace with no runs deletes nothing and logs a count of 0.
        Objects.requireNonNull(workspaceId, "Workspace id must not be empty");
        
        // Loads the entities first so deleteAll removes them one by one and their count can be
        // logged.
        List<WorkspaceRunHistory> histories = runHistoryRepository.findByWorkspaceIdOrderByTriggeredAtDesc(workspaceId);
        runHistoryRepository.deleteAll(histories);
        
        log.info("成功删除{}条工作空间运行历史记录", new Object[]{histories.size()}, 
            new LogTag("workspace_id", workspaceId));
    }

    /**
     * Null means a record saved before a source type was recorded and is read as 1; any other
     * value, including unknown numbers, is returned unchanged.
     */
    static int resolveSourceType(Integer sourceType) {
        return sourceType != null ? sourceType : SOURCE_TYPE_WORKSPACE;
    }

    // ==================== SourceType=2: Jenkins Sync ====================

    /**
     * 从 Jenkins 拉取制品并入库到 ASDM（sourceType=2, createdBy=AgentOrbitJenkinsSync）。
     *
     * <p>幂等逻辑：若该工作空间已存在 sourceType=2 的 Active 制品，直接返回已有记录。</p>
     *
     * <p>存储路径格式：{@code workspace-artifacts/{workspaceId}/jenkins-{runId}-{timestamp}/}</p>
     */
    @Transactional
    public WorkspaceArtifactDTO receiveArtifact(Long workspaceId, Long runId) throws IOException {
        // Both ids are required: workspaceId for lookup and storage, runId for the Jenkins
        // download.
        if (workspaceId == null || runId == null) {
            throw new IllegalArgumentException("workspaceId and runId must not be null");
        }

        // The workspace must exist before anything is downloaded or written.
        Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
        if (workspaceOpt.isEmpty()) {
            throw new IllegalArgumentException("Workspace not found: " + workspaceId);
        }

        // 幂等：检查该工作空间是否已存在活跃的 sourceType=2 制品
        List<WorkspaceArtifact> existingArtifacts =
                workspaceArtifactRepository.findByWorkspaceIdAndStatusOrderByCreatedAtDesc(
                        workspaceId, ARTIFACT_STATUS_ACTIVE);
        // The check ignores runId: any Active type 2 artifact in the workspace, including one from
        // the upload path, makes this call return that newest record without contacting Jenkins.
        Optional<WorkspaceArtifact> existing = existingArtifacts.stream()
                .filter(a -> resolveSourceType(a.getSourceType()) == SOURCE_TYPE_AGENTORBIT)
                .findFirst();

        if (existing.isPresent()) {
            WorkspaceArtifact a = existing.get();
            log.info("制品同步幂等跳过，已存在活跃制品",
                    new LogTag("workspace_id", workspaceId),
                    new LogTag("run_id", runId),
                    new LogTag("artifact_id", a.getId()));
            // The existing record's source type is returned as stored, and prompt text is always
            // null because type 2 artifacts carry no run history.
            return new WorkspaceArtifactDTO(
                    a.getId(), a.getGuid(), a.getRunHistoryId(),
                    a.getStorageName(), a.getRelativePath(), a.getArtifactType(),
                    a.getSourceType(), a.getFileSizeBytes(), a.getMimeType(),
                    a.getStatus(), null,
                    parseFileEntries(a.getFileEntries()),
                    a.getTotalFileSizeBytes(), a.getCreatedAt(), a.getCreatedBy());
        }

        // 从 Jenkins 下载制品
        List<PipelineServerEntity> servers = pipelineServerRepository.findByStatusInOrderByIdAsc(Arrays.asList("Active", "active"));
        // Servers are matched on "Active" or "active" and sorted by id, so the lowest-id active
        // server is always the one used.
        if (servers.isEmpty()) {
            throw new IllegalStateException("No active Jenkins server configured");
        }
        PipelineServerEntity jenkinsServer = servers.get(0);

        log.info("从Jenkins下载制品中, server={}", new Object[]{jenkinsServer.getUname()},
                new LogTag("run_id", runId));
        // Fetches the run's result archive as bytes through the pipeline service; null or empty
        // bytes are treated as a missing artifact.
        byte[] tgzBytes = jenkinsPipelineService.downloadWorkspaceExecResultTgzBytes(jenkinsServer, runId, true);

        if (tgzBytes == null || tgzBytes.length == 0) {
            throw new IOException("No artifact found in Jenkins for runId: " + runId);
        }

        // 存储 tgz 包到本地
        Path artifactDir = Paths.get(artifactsStoragePath)
                .resolve(WORKSPACE_ARTIFACTS_SEGMENT)
                .resolve(String.valueOf(workspaceId))
                .resolve("jenkins-" + runId + "-" + Instant.now().toEpochMilli());
        // Directory is workspace-artifacts/{workspaceId}/jenkins-{runId}-{epochMillis} under the
        // root, e.g. workspace 7 and run 42 give workspace-artifacts/7/jenkins-42- followed by the
        // current milliseconds, so repeated syncs do not share a directory.
        Files.createDirectories(artifactDir);

        // The archive is stored under a fixed name and is not unpacked, so fileEntries holds
        // exactly this one file.
        String tgzFilename = "asdm-workspace-exec-result.tgz";
        Files.write(artifactDir.resolve(tgzFilename), tgzBytes);

        // 生成 fileEntries（单个tgz文件条目）
        List<Map<String, Object>> fileEntries = new ArrayList<>();
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("relativePath", tgzFilename);
        entry.put("fileName", tgzFilename);
        // Stored as long so parseFileEntries reads a Number back as the size.
        entry.put("fileSizeBytes", (long) tgzBytes.length);
        fileEntries.add(entry);
        long totalFileSize = (long) tgzBytes.length;

        // The stored path is relative to the storage root and ends at the run directory, so
        // buildZipFromArtifact can resolve it again and find the archive by its entry name.
        String relativePathForDb = String.format("%s/%d/%s",
                WORKSPACE_ARTIFACTS_SEGMENT, workspaceId, artifactDir.getFileName());

        WorkspaceArtifact artifact = new WorkspaceArtifact();
        artifact.setWorkspaceId(workspaceId);
        // Not linked to a run history; downloads find this record through its workspace id with
        // source type 2.
        artifact.setRunHistoryId(null);
        artifact.setStorageName(tgzFilename);
        artifact.setRelativePath(relativePathForDb);
        artifact.setArtifactType("archive");
        artifact.setSourceType(SOURCE_TYPE_AGENTORBIT);
        artifact.setFileSizeBytes((long) tgzBytes.length);
        artifact.setMimeType("application/gzip");
        artifact.setFileEntries(objectMapper.writeValueAsString(fileEntries));
        artifact.setTotalFileSizeBytes(totalFileSize);
        artifact.setStatus(ARTIFACT_STATUS_ACTIVE);
        artifact.setCreatedBy("AgentOrbitJenkinsSync");

        // The archive is already on disk when the record is saved.
        workspaceArtifactRepository.save(artifact);

        log.info("保存Jenkins同步制品成功, sourceType={}, size={}, extractedCount={}",
                new Object[]{SOURCE_TYPE_AGENTORBIT, tgzBytes.length, fileEntries.size()},
                new LogTag("workspace_id", workspaceId),
                new LogTag("run_id", runId));

        // Built from the saved entity, so id, GUID and creation time appear only if the repository
        // fills them on the instance.
        return new WorkspaceArtifactDTO(
                artifact.getId(), artifact.getGuid(), artifact.getRunHistoryId(),
                artifact.getStorageName(), artifact.getRelativePath(), artifact.getArtifactType(),
                artifact.getSourceType(), artifact.getFileSizeBytes(), artifact.getMimeType(),
                artifact.getStatus(), null,
                parseFileEntries(artifact.getFileEntries()),
                artifact.getTotalFileSizeBytes(), artifact.getCreatedAt(), artifact.getCreatedBy());
    }

    // ==================== SourceType=2: AgentOrbit Upload ====================

    /**
     * 通过API上传接收制品文件，直接保存原始文件到本地存储并写入数据库记录，不进行解压。
     *
     * <p>不做幂等检测，每次调用都创建新记录。
     * sourceType=2, createdBy=AgentOrbitUpload, status=Active</p>
     */
    @Transactional
    public WorkspaceArtifactDTO receiveArtifactUpload(Long workspaceId, MultipartFile file, String path)
            throws IOException {
        // A null workspace or an empty upload is rejected before any I/O.
        if (workspaceId == null) {
            throw new IllegalArgumentException("workspaceId must not be null");
        }
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Uploaded file must not be empty");
        }

        Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
        if (workspaceOpt.isEmpty()) {
            throw new IllegalArgumentException("Workspace not found: " + workspaceId);
        }

        // The whole upload is read into memory before writing.
        byte[] fileBytes = file.getBytes();
        // Separators and reserved characters become underscores, so e.g. "../a.txt" is stored as
        // ".._a.txt" directly inside the target directory.
        String originalFilename = sanitizeFileName(file.getOriginalFilename());

        // 构建存储目录: workspace-artifacts/{workspaceId}/upload--{timestamp}/
        Path baseArtifactDir = Paths.get(artifactsStoragePath)
                .resolve(WORKSPACE_ARTIFACTS_SEGMENT)
                .resolve(String.valueOf(workspaceId))
                .resolve("upload--" + Instant.now().toEpochMilli());

        // 处理 path 参数：过滤首尾斜杠后拼接子目录，且不得跳出存储目录
        String cleanPath = (path != null)
                ? path.trim().replaceFirst("^/+", "").replaceFirst("/+$", "") : "";
        // The optional path is trimmed and stripped of leading and trailing slashes first, e.g.
        // "/reports/daily/" becomes "reports/daily".
        Path artifactDir;
        if (!cleanPath.isEmpty()) {
            // Normalizing collapses "..", so "reports/../../x" lands outside the upload directory
            // and is caught by the next check.
            artifactDir = baseArtifactDir.resolve(cleanPath).normalize();
            // Any path whose normalized result leaves the upload directory is rejected with
            // IllegalArgumentException before anything is created.
            if (!artifactDir.startsWith(baseArtifactDir.normalize())) {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
        } else {
            artifactDir = baseArtifactDir;
        }
        // Creates the timestamped upload directory and any subdirectories of the path.
        Files.createDirectories(artifactDir);

        // 保存原始文件到磁盘
        Path savedFile = artifactDir.resolve(originalFilename);
        // CREATE with TRUNCATE_EXISTING overwrites a file of the same name instead of failing.
        Files.write(savedFile, fileBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        log.info("保存上传文件成功: {} (size={})", new Object[]{savedFile, fileBytes.length});

        // 生成 fileEntries（单个文件条目）
        List<Map<String, Object>> fileEntries = new ArrayList<>();
        Map<String, Object> entry = new LinkedHashMap<>();
        // The entry path carries the subdirectory, e.g. "reports/daily/out.log", because the
        // stored relative path below stops at the upload directory.
        String relativeEntryName = !cleanPath.isEmpty()
                ? cleanPath + "/" + originalFilename
                : originalFilename;
        entry.put("relativePath", relativeEntryName);
        entry.put("fileName", originalFilename);
        entry.put("fileSizeBytes", (long) fileBytes.length);
        fileEntries.add(entry);

        // Uses the base upload directory, not the subdirectory, so entry path plus this path
        // together reach the file when downloaded.
        String relativePathForDb = String.format("%s/%d/%s",
                WORKSPACE_ARTIFACTS_SEGMENT, workspaceId, baseArtifactDir.getFileName());

        // 创建制品记录
        WorkspaceArtifact artifact = new WorkspaceArtifact();
        artifact.setWorkspaceId(workspaceId);
        artifact.setRunHistoryId(null);
        artifact.setStorageName(originalFilename);
        artifact.setRelativePath(relativePathForDb);
        // Type and MIME are guessed from the file extension only; the content is not inspected.
        artifact.setArtifactType(guessArtifactType(originalFilename));
        artifact.setSourceType(SOURCE_TYPE_AGENTORBIT);
        artifact.setFileSizeBytes((long) fileBytes.length);
        artifact.setMimeType(guessMimeType(originalFilename));
        artifact.setFileEntries(objectMapper.writeValueAsString(fileEntries));
        artifact.setTotalFileSizeBytes((long) fileBytes.length);
        artifact.setStatus(ARTIFACT_STATUS_ACTIVE);
        artifact.setCreatedBy("AgentOrbitUpload");

        // Always inserts a new record; earlier uploads for the workspace are left Active.
        workspaceArtifactRepository.save(artifact);

        log.info("保存上传制品数据库记录成功, sourceType={}, size={}, filename={}",
                new Object[]{SOURCE_TYPE_AGENTORBIT, fileBytes.length, originalFilename},
                new LogTag("workspace_id", workspaceId));

        // Same DTO shape as the Jenkins path, with null prompt text.
        return new WorkspaceArtifactDTO(
                artifact.getId(), artifact.getGuid(), artifact.getRunHistoryId(),
                artifact.getStorageName(), artifact.getRelativePath(), artifact.getArtifactType(),
                artifact.getSourceType(), artifact.getFileSizeBytes(), artifact.getMimeType(),
                artifact.getStatus(), null,
                parseFileEntries(artifact.getFileEntries()),
                artifact.getTotalFileSizeBytes(), artifact.getCreatedAt(), artifact.getCreatedBy());
    }

    //  zip 解压
    /**
     * 从 zip 字节流解压文件到本地存储，返回 fileEntries 列表和总大小。
     */
    private AbstractMap.SimpleEntry<List<Map<String, Object>>, Long> extractAndSaveFilesFromZip(
            byte[] zipBytes, Path extractDir) throws IOException {
        // Unpacks each file entry of the archive under extractDir and returns the fileEntries maps
        // together with the total bytes written.
        List<Map<String, Object>> entries = new ArrayList<>();
        long totalSize = 0;

        // Both streams are closed even if a write fails.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(zipBytes);
             ZipInputStream zis = new ZipInputStream(bais)) {

            ZipEntry entry;
            // getNextEntry positions the stream at the next entry, so readAllBytes below reads
            // just that entry's content.
            while ((entry = zis.getNextEntry()) != null) {
                // Directory entries are skipped; their directories are made from file paths
                // instead.
                if (entry.isDirectory()) continue;

                String entryName = entry.getName();
                // 防止 zip slip 攻击
                Path destFile = extractDir.resolve(entryName).normalize();
                // An entry whose normalized path falls outside extractDir, such as "../x", is
                // logged and skipped, not written.
                if (!destFile.startsWith(extractDir)) {
                    log.warn("跳过解压目录外的zip条目：{}", new Object[]{entryName});
                    continue;
                }

                // Parent directories are created on demand for nested entries like "a/b/c.txt".
                Files.createDirectories(destFile.getParent());
                // The entry is held fully in memory before writing.
                byte[] content = zis.readAllBytes();
                Files.write(destFile, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                totalSize += content.length;

                Map<String, Object> fileEntry = new LinkedHashMap<>();
                fileEntry.put("relativePath", entryName);
                // File name is the part after the last slash, so "a/b/c.txt" gives "c.txt"; a name
                // without a slash is used whole.
                fileEntry.put("fileName", entryName.contains("/") ? entryName.substring(entryName.lastIndexOf('/') + 1) : entryName);
                fileEntry.put("fileSizeBytes", (long) content.length);
                entries.add(fileEntry);
            }
        }
        // The key holds the entries and the value the summed byte count.
        return new AbstractMap.SimpleEntry<>(entries, totalSize);
    }

    // 制品下载

    /**
     * 按运行历史 ID 下载制品 ZIP。
     *
     * <p>sourceType=1：按 runHistoryId 查询制品，打包本地文件为 ZIP。<br>
     * sourceType=2：将传入 ID 视为 workspaceId 查询制品，打包本地文件为 ZIP 返回。</p>
     */
    public byte[] downloadArtifactZipByRunHistoryId(Long runHistoryId, Integer sourceType) throws IOException {
        // A null source type counts as 1, so by default the id is a run history id.
        int src = resolveSourceType(sourceType);
        // For type 2 the argument is read as a workspace id, not a run history id.
        if (src == SOURCE_TYPE_AGENTORBIT) {
            return doDownloadByWorkspaceId(runHistoryId);
        } else {
            return doDownloadByRunHistoryId(runHistoryId);
        }
    }

    /** sourceType=1：按 runHistoryId 打包本地文件为 ZIP */
    private byte[] doDownloadByRunHistoryId(Long runHistoryId) throws IOException {
        // Exactly the Active artifact linked to this run; none throws IllegalArgumentException.
        WorkspaceArtifact artifact = workspaceArtifactRepository
                .findByRunHistoryIdAndStatus(runHistoryId, ARTIFACT_STATUS_ACTIVE)
                .orElseThrow(() -> new IllegalArgumentException("No active artifact for runHistoryId: " + runHistoryId));
        return buildZipFromArtifact(artifact, String.valueOf(runHistoryId));
    }

    /** sourceType=2：按 workspaceId 打包本地文件为 ZIP */
    private byte[] doDownloadByWorkspaceId(Long workspaceId) throws IOException {
        // Newest first by creation time, so the latest type 2 artifact is the one zipped.
        List<WorkspaceArtifact> artifacts = workspaceArtifactRepository
                .findByWorkspaceIdAndStatusOrderByCreatedAtDesc(workspaceId, ARTIFACT_STATUS_ACTIVE);
        WorkspaceArtifact artifact = artifacts.stream()
                .filter(a -> resolveSourceType(a.getSourceType()) == SOURCE_TYPE_AGENTORBIT)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No active agentorbit artifact for workspaceId: " + workspaceId));
        return buildZipFromArtifact(artifact, "workspace-" + workspaceId);
    }

    /**
     * 按制品的 fileEntries 将本地文件打包为 ZIP 字节流；缺失的文件会被跳过。
     */
    private byte[] buildZipFromArtifact(WorkspaceArtifact artifact, String logId) throws IOException {
        // Unparseable or empty entries end up here as an empty list and are rejected.
        List<WorkspaceArtifactFileEntry> fileEntries = parseFileEntries(artifact.getFileEntries());

        if (fileEntries.isEmpty()) {
            throw new IllegalArgumentException("Artifact has no file entries: " + logId);
        }
        // The stored relative path is resolved against the storage root, e.g.
        // "workspace-artifacts/7/upload--…" under the configured root.
        Path baseDir = Paths.get(artifactsStoragePath).resolve(artifact.getRelativePath());
        if (!Files.isDirectory(baseDir)) {
            throw new IOException("Artifact directory not found: " + baseDir);
        }

        // The ZIP is built fully in memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            for (WorkspaceArtifactFileEntry fe : fileEntries) {
                // Entry paths are relative to the artifact directory, matching what the receive
                // methods stored.
                Path f = baseDir.resolve(fe.relativePath());
                // Missing files are skipped with a warning, so if none exist the result is a ZIP
                // with no entries rather than an error.
                if (!Files.isRegularFile(f)) {
                    log.warn("制品压缩包中文件缺失，已跳过:{}", new Object[]{f});
                    continue;
                }
                // The ZIP entry keeps the stored relative path, so subdirectories from an upload
                // path are kept inside the archive.
                zos.putNextEntry(new ZipEntry(fe.relativePath()));
                Files.copy(f, zos);
                zos.closeEntry();
            }
        }
        // Read after the try block because closing the ZipOutputStream writes the archive's
        // central directory; bytes taken earlier would not form a complete ZIP.
        return baos.toByteArray();
    }

    // ==================== 辅助方法 ====================

    /**
     * 为ZIP条目路径去重。
     */
    private static String dedupeZipEntry(String baseName, Set<String> used) {
        // Returns the name unchanged the first time it is seen; Set.add both checks and records
        // it.
        if (used.add(baseName)) return baseName;
        int idx = baseName.lastIndexOf('.');
        // A dot counts as an extension only after the last slash, so "dir.v1/readme" has no
        // extension and becomes "dir.v1/readme_2", while "out/report.html" becomes
        // "out/report_2.html".
        String nameWithoutExt = (idx <= baseName.lastIndexOf('/'))
                ? baseName : baseName.substring(0, idx);
        String ext = (idx <= baseName.lastIndexOf('/')) ? "" : baseName.substring(idx);
        // Tries suffixes 2 through 9999, recording the first one not yet in the set.
        for (int i = 2; i < 10000; i++) {
            String candidate = nameWithoutExt + "_" + i + ext;
            if (used.add(candidate)) return candidate;
        }
        // Fallback when all numbered suffixes are taken; this name is not added to the set.
        return baseName + "_" + System.currentTimeMillis();
    }

    /**
     * 扫描目录下所有文件，生成 fileEntries。
     */
    private List<WorkspaceArtifactFileEntry> scanDirectoryFiles(Path baseDir, String relativePath) throws IOException {
        // Collects every regular file under baseDir, at any depth, as a file entry.
        List<WorkspaceArtifactFileEntry> entries = new ArrayList<>();
        // Files.walk holds open directory handles, so the stream is closed by try-with-resources.
        try (Stream<Path> walk = Files.walk(baseDir)) {
            walk.filter(Files::isRegularFile)
                    .forEach(p -> {
                        // Paths are made relative to baseDir so they can be joined back onto it
                        // later.
                        Path rel = baseDir.relativize(p);
                        try {
                            // Backslash separators are turned into forward slashes so entry paths
                            // look the same on every platform; a file whose size cannot be read is
                            // left out silently.
                            entries.add(new WorkspaceArtifactFileEntry(
                                    rel.toString().replace("\\", "/"),
                                    p.getFileName().toString(),
                                    Files.size(p)));
                        } catch (IOException ignored) {
                        }
                    });
        }
        return entries;
    }

    private static String sanitizeFileName(String name) {
        if (name == null || name.isBlank()) {
            // A null or blank name falls back to a fixed default.
            return "artifact.zip";
        }
        // 移除路径分隔符和不合法字符
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String guessArtifactType(String filename) {
        if (filename == null) return "other";
        // Case is ignored, so "build.LOG" counts as a log.
        String lower = filename.toLowerCase();
        // Only the final extension is checked, so "x.tar.gz" falls through to "output".
        if (lower.endsWith(".zip") || lower.endsWith(".tar") || lower.endsWith(".tgz")) {
            return "archive";
        }
        if (lower.endsWith(".log") || lower.endsWith(".txt")) {
            return "log";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "report";
        }
        // Anything not matched above, including files with no extension.
        return "output";
    }

    private static String guessMimeType(String filename) {
        // A null name gives a null MIME type rather than the generic fallback.
        if (filename == null) return null;
        String lower = filename.toLowerCase();
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".tar")) return "application/x-tar";
        if (lower.endsWith(".tgz")) return "application/gzip";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".pdf")) return "application/pdf";
        // Generic binary type for every other extension, such as ".log" or ".txt".
        return "application/octet-stream";
    }
}
