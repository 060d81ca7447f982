/*
 * Stores and serves the results of library context syncs, and moves legacy inline content into the
 * file service. Public lookups turn string ids into longs with parseLongIdOrNull, so a malformed
 * id gives an empty answer instead of an exception, then query the result repository and map rows
 * with toDto. The create and associateFileMappingFromDisk methods send content through
 * uploadContextResultArtifact, which zips a disk directory, zips a comma-separated file list, or
 * uploads one text file, and they keep only the returned mapping id.
 * buildContextItemsArtifactsZipBytes groups rows per item and per (syncHistoryId, artifactName),
 * picks groups by item type, and writes them into one archive whose entry names stay unique
 * through a shared set. Times are stored as UTC wall-clock LocalDateTime and returned as ISO
 * instants; libraryService is injected by setter and must be set before the zip and markdown
 * methods run.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.entity.library.LibraryContext;
import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItem;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextResult;
import ai.jaltetro.admin.core.entity.library.LibraryContextResultEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextSyncHistoryEntity;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceKind;
import ai.jaltetro.admin.core.entity.workspace.WorkspaceResourceLinkEntity;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextResultRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextSyncHistoryRepository;
import ai.jaltetro.admin.core.service.workspace.WorkspaceService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class for managing library context results, including CRUD operations.
 */
@Service
public class LibraryContextResultService {

    /**
     * 会话ID + 制品路径：用于合并同一次同步里多个 DB 行为一组。
     */
    private record ResultGroupKey(Long syncHistoryId, String artifactName) {}

    /** 分组排序键：保证排序稳定（createdAt 相同/id 相同/空值都可比较，满足传递性）。 */
    private record GroupSortKey(java.time.LocalDateTime createdAt, Long id)
            implements Comparable<GroupSortKey> {
        /**
         * Orders keys by createdAt, then by id, with a null createdAt sorting before any non-null
         * one. For example, a key with no time sorts before one at 09:00, so max() picks the timed
         * key; two keys at 09:00 with ids 4 and 7 order 4 before 7. If either id is null when the
         * times tie, the keys compare equal.
         */
        @Override
        public int compareTo(GroupSortKey o) {
            if (o == null)
                return 1;
            // When neither key has a time, only the ids can order them, ascending.
            if (this.createdAt == null && o.createdAt == null) {
                if (this.id != null && o.id != null)
                    return Long.compare(this.id, o.id);
                return 0;
            }
            // A missing time counts as the oldest, matching isAfter, so groups with timestamps win
            // when selecting the newest.
            if (this.createdAt == null)
                return -1;
            if (o.createdAt == null)
                return 1;
            // The time comparison comes first; ids only break exact ties in createdAt.
            int cmp = this.createdAt.compareTo(o.createdAt);
            if (cmp != 0)
                return cmp;
            if (this.id != null && o.id != null)
                return Long.compare(this.id, o.id);
            return 0;
        }
    }

    private static final LoggerUtil log = LoggerUtil.of(LibraryContextResultService.class);
    private final LibraryContextResultRepository repository;
    private final LibraryContextRepository libraryContextRepository;
    private final LibraryContextItemRepository libraryContextItemRepository;
    private final LibraryContextSyncHistoryRepository syncHistoryRepository;
    private final WorkspaceService workspaceService;
    /**
     * Absolute, normalized root that relative artifact paths resolve against, both when reading
     * legacy files from disk and when shortening absolute paths in normalizeFileName.
     */
    private final Path artifactsStorageRoot;
    /**
     * Not final because it is set by the setter after construction;
     * buildContextItemsArtifactsZipBytes checks it for null, and getCombinedMarkdownByContextId
     * calls it directly.
     */
    private LibraryService libraryService;
    private final ai.jaltetro.admin.core.service.file.FileManagementHelper fileManagementHelper;

    public LibraryContextResultService(LibraryContextResultRepository repository,
            LibraryContextRepository libraryContextRepository,
            LibraryContextItemRepository libraryContextItemRepository,
            LibraryContextSyncHistoryRepository syncHistoryRepository,
            WorkspaceService workspaceService,
            ai.jaltetro.admin.core.service.file.FileManagementHelper fileManagementHelper,
            @Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath) {
        this.repository = repository;
        this.libraryContextRepository = libraryContextRepository;
        this.libraryContextItemRepository = libraryContextItemRepository;
        this.syncHistoryRepository = syncHistoryRepository;
        this.workspaceService = workspaceService;
        this.fileManagementHelper = fileManagementHelper;
        // Normalizing once lets normalizeFileName use startsWith and relativize against a fixed
        // form; a relative configured path is made absolute against the process working directory.
        this.artifactsStorageRoot = Paths.get(artifactsStoragePath).toAbsolutePath().normalize();
    }

    /**
     * Setter injection for LibraryService.
     */
    @Autowired
    public void setLibraryService(LibraryService libraryService) {
        // Setter injection keeps LibraryService out of the constructor, so this bean can be
        // created before it.
        this.libraryService = libraryService;
    }

    /**
     * 根据ID查询上下文结果
     * 
     * @param id 结果ID
     * @return 结果 Optional（不存在时 empty）
     */
    public Optional<LibraryContextResult> findById(String id) {
        // A blank id, a non-numeric id or one that overflows a long all give an empty Optional
        // rather than an exception; " 42 " is trimmed and finds row 42.
        Long longId = parseLongIdOrNull(id);
        if (longId == null)
            return Optional.empty();
        return repository.findById(longId).map(this::toDto);
    }

    /**
     * 根据业务 guid 查询上下文结果
     *
     * @param guid 业务唯一标识（UUID）
     * @return 结果 Optional（不存在时 empty）
     */
    public Optional<LibraryContextResult> findByGuid(String guid) {
        // Blank guids return early so the repository is never asked for an empty key.
        if (guid == null || guid.isBlank())
            return Optional.empty();
        return repository.findByGuid(guid).map(this::toDto);
    }

    /**
     * 根据上下文 ID 查询结果列表
     * 
     * @param contextId 上下文 ID
     * @return 结果列表
     */
    public List<LibraryContextResult> findByContextId(String contextId) {
        // Unparsable context ids give an empty list; matching rows are mapped one by one through
        // toDto.
        Long longId = parseLongIdOrNull(contextId);
        if (longId == null)
            return Collections.emptyList();

        return repository.findByContextId(longId).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 根据上下文项目 ID 查询结果列表
     * 
     * @param contextItemId 上下文项目 ID
     * @return 结果列表
     */
    public List<LibraryContextResult> findByContextItemId(String contextItemId) {
        // Same pattern as the context lookup; getCombinedMarkdownByContextId relies on this to
        // load each item's results.
        Long longId = parseLongIdOrNull(contextItemId);
        if (longId == null)
            return Collections.emptyList();

        return repository.findByContextItemId(longId).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 根据同步历史 ID 查询结果列表
     * 
     * @param syncHistoryId 同步历史 ID
     * @return 结果列表
     */
    public List<LibraryContextResult> findBySyncHistoryId(String syncHistoryId) {
        // Unparsable sync history ids give an empty list, not an error.
        Long longId = parseLongIdOrNull(syncHistoryId);
        if (longId == null)
            return Collections.emptyList();

        return repository.findBySyncHistoryId(longId).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 批量根据同步历史ID查询上下文结果列表。
     * 将Set中的多个同步历史ID一次性传入SQL IN子句 + Map分组，
     * 1次SQL查询返回所有结果，避免对每个ID单独发起SQL。
     *
     * @param syncHistoryIds 同步历史ID集合（字符串形式）
     * @return Map<syncHistoryId, List<结果>>，同步历史ID → 该同步每个结果项对应的结果列表
     */
    public Map<String, List<LibraryContextResult>> findBySyncHistoryIds(Set<String> syncHistoryIds) {
        // A null or empty set returns an immutable empty map before any logging or querying.
        if (syncHistoryIds == null || syncHistoryIds.isEmpty()) {
            return Collections.emptyMap();
        }
        log.info("\u6279\u91cf\u67e5\u8be2\u540c\u6b65\u5386\u53f2ID\u7684\u4e0a\u4e0b\u6587\u7ed3\u679c",
                new LogTag("sync_history_ids", syncHistoryIds.toString()));
        // 只转换有效的Long ID，保留原始String key用于映射返回
        Set<Long> longIds = new HashSet<>();
        // Keeps the caller's original string for each parsed id so the response keys match the
        // request keys exactly.
        Map<Long, String> idToKey = new HashMap<>(); // syncHistoryId → 原始String key
        for (String id : syncHistoryIds) {
            Long longId = parseLongIdOrNull(id);
            if (longId != null) {
                longIds.add(longId);
                idToKey.put(longId, id);
            }
        }
        // If no requested id parses, nothing is queried and the map is empty, even for keys that
        // were requested.
        if (longIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 1次IN查询获取所有结果
        List<LibraryContextResultEntity> allResults = repository.findBySyncHistoryIdIn(longIds);
        // 在内存中按syncHistoryId + DTO转换 + 分组
        Map<String, List<LibraryContextResult>> resultMap = new LinkedHashMap<>();
        for (LibraryContextResultEntity entity : allResults) {
            String key = entity.getSyncHistoryId() != null ? String.valueOf(entity.getSyncHistoryId()) : null;
            // Rows whose sync id is null, or that were not requested, are left out of the
            // grouping.
            if (key != null && idToKey.containsKey(entity.getSyncHistoryId())) {
                // 使用原始String key分组（与调用方传入的key一致）
                String originalKey = idToKey.get(entity.getSyncHistoryId());
                // LinkedHashMap keeps groups in the order their first row came back from the
                // single IN query.
                resultMap.computeIfAbsent(originalKey, k -> new ArrayList<>())
                        .add(toDto(entity));
            }
        }
        // 确保所有请求的ID都有条目（即使结果为空）
        for (String originalId : syncHistoryIds) {
            // Every requested key ends up present: for {"5","x"} with no rows for 5, the result is
            // {"5": [], "x": []}, where "x" gets an empty list because it never parsed.
            resultMap.putIfAbsent(originalId, Collections.emptyList());
        }
        log.info("\u6279\u91cf\u4e0a\u4e0b\u6587\u7ed3\u679c\u67e5\u8be2\u5b8c\u6210: requestedIds={}, resultGroups={}, totalResults={}",
                new Object[]{syncHistoryIds.size(), resultMap.size(), allResults.size()},
                new LogTag("requested_ids", syncHistoryIds.size()));
        return resultMap;
    }

    /**
     * 获取所有上下文结果
     * 
     * @return 结果列表
     */
    public List<LibraryContextResult> findAll() {
        // Loads every result row and maps each through toDto.
        return repository.findAll().stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 创建上下文结果
     *
     * <p>
     * 写入 {@code fileMappingId}，或上传制品并回写 {@code fileMappingId}；
     * 不写入 {@code fileName}、{@code fileContent} 列。
     *
     * @param result 待创建的结果 DTO（须携带 {@link LibraryContextResult#getFileMappingId()} 或有效的本地制品路径）
     * @return 持久化后的结果
     */
    public LibraryContextResult create(LibraryContextResult result) {
        // A null argument fails fast with IllegalArgumentException.
        if (result == null)
            throw new IllegalArgumentException("Result is required");

        LibraryContextResultEntity entity = new LibraryContextResultEntity();
        // A non-blank caller guid is kept; otherwise a random UUID is made, and that guid is later
        // the business id for any upload.
        String guid = (result.getGuid() != null && !result.getGuid().isBlank())
                ? result.getGuid()
                : java.util.UUID.randomUUID().toString();
        entity.setGuid(guid);

        // Ids are parsed before validation, so a non-numeric id is rejected as if it were missing.
        Long contextId = parseLongIdOrNull(result.getContextId());
        Long contextItemId = parseLongIdOrNull(result.getContextItemId());
        Long syncHistoryId = parseLongIdOrNull(result.getSyncHistoryId());
        if (contextId == null)
            throw new IllegalArgumentException("contextId is required");
        if (contextItemId == null)
            throw new IllegalArgumentException("contextItemId is required");
        if (syncHistoryId == null)
            throw new IllegalArgumentException("syncHistoryId is required");
        entity.setContextId(contextId);
        entity.setContextItemId(contextItemId);
        entity.setSyncHistoryId(syncHistoryId);

        // Artifact name and creator are required; blank counts as missing.
        if (result.getArtifactName() == null || result.getArtifactName().isBlank())
            throw new IllegalArgumentException("artifactName is required");
        entity.setArtifactName(result.getArtifactName());

        String createdBy = result.getCreatedBy();
        if (createdBy == null || createdBy.isBlank())
            throw new IllegalArgumentException("createdBy is required");
        entity.setCreatedBy(createdBy);

        // A missing or unparsable createdAt falls back to the current UTC wall-clock time.
        entity.setCreatedAt(parseIsoToLocalDateTime(result.getCreatedAt(), LocalDateTime.now(ZoneOffset.UTC)));

        // 优先使用传入的 fileMappingId（数据库主键）
        if (result.getFileMappingId() != null && !result.getFileMappingId().isBlank()) {
            Long mappingId = parseRequiredFileMappingId(result.getFileMappingId());
            requireFileMappingExists(mappingId);
            entity.setFileMappingId(mappingId);
            LibraryContextResultEntity saved = repository.save(entity);
            log.info("\u521b\u5efa\u4e0a\u4e0b\u6587\u7ed3\u679c\uff08\u5df2\u5173\u8054 fileMappingId\uff09", new LogTag("id", saved.getId()));
            return toDto(saved);
        }

        // 向后兼容：从本地制品路径或内容上传到文件服务
        String fileName = result.getFileName();
        String fileContent = result.getFileContent();
        if (fileName == null || fileName.isBlank())
            throw new IllegalArgumentException("fileName is required when fileMappingId is absent");
        if (fileContent == null)
            throw new IllegalArgumentException("fileContent is required when fileMappingId is absent");

        String businessId = entity.getGuid();
        // The file name is normalized before upload, and the upload finishes before the row is
        // saved, so the returned mapping id can be stored in the same save.
        var mapping = uploadContextResultArtifact(normalizeFileName(fileName), fileContent, businessId, createdBy);
        // Only the mapping id is kept; the entity's fileName and fileContent columns stay null on
        // this path.
        entity.setFileMappingId(mapping.getId());

        LibraryContextResultEntity saved = repository.save(entity);
        log.info("\u521b\u5efa\u4e0a\u4e0b\u6587\u7ed3\u679c\u5e76\u4e0a\u4f20\u5230\u6587\u4ef6\u670d\u52a1", new LogTag("id", saved.getId()), new LogTag("mapping_id", mapping.getId()));
        return toDto(saved);
    }

    /**
     * 必填解析 fileMappingId（数据库主键）
     *
     * @param fileMappingId 文件映射ID（数据库主键）
     * @return 文件映射ID（Long）
     */
    private static Long parseRequiredFileMappingId(String fileMappingId) {
        // Trims before parsing, so " 12 " gives 12; anything non-numeric becomes an
        // IllegalArgumentException naming the bad value.
        try {
            return Long.parseLong(fileMappingId.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid fileMappingId: " + fileMappingId);
        }
    }

    /**
     * Rejects a mapping id that the file service helper cannot find, so create never stores a
     * dangling reference.
     */
    private void requireFileMappingExists(Long mappingId) {
        var mapping = fileManagementHelper.findMappingByDatabaseId(mappingId);
        if (mapping.isEmpty()) {
            throw new IllegalArgumentException("File mapping not found: " + mappingId);
        }
    }

    /**
     * 更新上下文结果
     * 
     * @param id            结果ID
     * @param updatedResult 更新后的结果对象
     * @return 更新后的结果 Optional（不存在时 empty）
     */
    public Optional<LibraryContextResult> update(String id, LibraryContextResult updatedResult) {
        // Unparsable ids and missing rows both give an empty Optional, so callers can treat them
        // alike as not found.
        Long longId = parseLongIdOrNull(id);
        if (longId == null)
            return Optional.empty();

        LibraryContextResultEntity entity = repository.findById(longId).orElse(null);
        if (entity == null)
            return Optional.empty();

        // 只更新非空字段
        if (updatedResult.getContextId() != null) {
            Long v = parseLongIdOrNull(updatedResult.getContextId());
            if (v != null)
                entity.setContextId(v);
        }
        if (updatedResult.getContextItemId() != null) {
            Long v = parseLongIdOrNull(updatedResult.getContextItemId());
            if (v != null)
                entity.setContextItemId(v);
        }
        if (updatedResult.getSyncHistoryId() != null) {
            Long v = parseLongIdOrNull(updatedResult.getSyncHistoryId());
            if (v != null)
                entity.setSyncHistoryId(v);
        }
        if (updatedResult.getArtifactName() != null) {
            entity.setArtifactName(updatedResult.getArtifactName());
        }
        // __clear__ 哨兵值：明确清空 fileName 字段
        if ("__clear__".equals(updatedResult.getFileName())) {
            entity.setFileName(null);
        } else if (updatedResult.getFileName() != null) {
            entity.setFileName(normalizeFileName(updatedResult.getFileName()));
        }
        // __clear__ 哨兵值：明确清空 fileContent 字段
        if ("__clear__".equals(updatedResult.getFileContent())) {
            entity.setFileContent(null);
        } else if (updatedResult.getFileContent() != null) {
            entity.setFileContent(updatedResult.getFileContent());
        }
        // 更新关联的 fileMappingId（数据库主键）
        if (updatedResult.getFileMappingId() != null) {
            // 空字符串也可以用来清空关联
            if (updatedResult.getFileMappingId().isBlank()) {
                entity.setFileMappingId(null);
            } else {
                try {
                    entity.setFileMappingId(Long.parseLong(updatedResult.getFileMappingId().trim()));
                } catch (NumberFormatException ignored) {
                    // ignore invalid
                }
            }
        }
        if (updatedResult.getCreatedBy() != null) {
            entity.setCreatedBy(updatedResult.getCreatedBy());
        }

        // All patched fields are written in one save, and the saved row is returned as a DTO.
        LibraryContextResultEntity saved = repository.save(entity);
        log.info("\u66f4\u65b0\u4e0a\u4e0b\u6587\u7ed3\u679c", new LogTag("id", id));

        return Optional.of(toDto(saved));
    }

    /**
     * 从本地磁盘制品重新上传到文件服务关联 fileMappingId（用于历史数据或迁移）。
     * 成功后会把上传成功的 fileName/fileContent 清空，避免产生孤儿。
     *
     * @param resultId  上下文结果ID
     * @param createdBy 操作人标识
     * @return 更新后的结果 DTO
     */
    @Transactional
    public LibraryContextResult associateFileMappingFromDisk(String resultId, String createdBy) {
        // An unparsable id or a missing row throws IllegalArgumentException instead of returning
        // empty.
        Long longId = parseLongIdOrNull(resultId);
        if (longId == null) {
            throw new IllegalArgumentException("Invalid result ID: " + resultId);
        }
        LibraryContextResultEntity entity = repository.findById(longId)
                .orElseThrow(() -> new IllegalArgumentException("Context result not found: " + resultId));
        // Rows that already have a mapping are returned unchanged, so calling this twice uploads
        // at most once.
        if (entity.getFileMappingId() != null) {
            log.info("\u4e0a\u4e0b\u6587\u7ed3\u679c\u5df2\u6709\u6587\u4ef6\u6620\u5c04\uff0c\u8df3\u8fc7\u4e0a\u4f20", new LogTag("result_id", resultId));
            return toDto(entity);
        }
        String fileName = entity.getFileName();
        String fileContent = entity.getFileContent();
        // Needs both legacy columns non-blank; a blank content here fails with
        // IllegalStateException, although create accepts empty content.
        if (fileName == null || fileName.isBlank() || fileContent == null || fileContent.isBlank()) {
            throw new IllegalStateException("Context result has no legacy file info to upload: " + resultId);
        }
        // The guid is preferred as the file service business id, and the numeric id is used only
        // when the guid is null.
        String businessId = entity.getGuid() != null ? entity.getGuid() : String.valueOf(entity.getId());
        var mapping = uploadContextResultArtifact(fileName, fileContent, businessId, createdBy);
        entity.setFileMappingId(mapping.getId());
        // 上传成功后清空历史字段，避免孤儿数据
        entity.setFileName(null);
        entity.setFileContent(null);
        entity = repository.save(entity);
        log.info("\u4e0a\u4e0b\u6587\u7ed3\u679c\u5236\u54c1\u5df2\u4e0a\u4f20\u5230\u6587\u4ef6\u670d\u52a1\u5e76\u6e05\u7a7a\u65e7\u5b57\u6bb5", new LogTag("result_id", resultId), new LogTag("mapping_id", mapping.getId()));
        return toDto(entity);
    }

    /**
     * 上传制品：磁盘目录或逗号分隔的文件列表打包为 zip 上传；其余按单文件内容上传。
     */
    private ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity uploadContextResultArtifact(
            String fileName, String fileContent, String businessId, String createdBy) {

        // The checks run in order: a directory path in fileName first, then a comma-separated list
        // in fileContent, then a single text file as the fallback.
        if (LibraryContextResultFileContentService.isDirectoryPath(fileName)) {
            // 使用文件名（磁盘路径）解析目录
            Path diskDir = resolveDiskPathFromFileName(fileName);
            // The directory must exist on disk at the resolved location; otherwise the upload
            // fails with IllegalStateException.
            if (diskDir == null || !Files.isDirectory(diskDir)) {
                throw new IllegalStateException("Artifact directory not found on disk: " + fileName);
            }
            try {
                // The whole tree is zipped in memory and uploaded as an archive named after the
                // directory's last segment plus ".zip".
                byte[] zipBytes = zipDirectoryToBytes(diskDir);
                var mapping = fileManagementHelper.uploadArchive(
                        BusinessFileType.CONTEXT_RESULT_FILE,
                        businessId,
                        new ByteArrayInputStream(zipBytes),
                        zipBytes.length,
                        diskDir.getFileName() + ".zip",
                        "application/zip", createdBy, true);
                return mapping;
            } catch (IOException e) {
                throw new IllegalStateException("Failed to zip artifact directory: " + e.getMessage(), e);
            }
        }

        // For a list, fileName names the base directory and fileContent holds the relative file
        // names.
        if (LibraryContextResultFileContentService.isCommaSeparatedFileList(fileContent)) {
            // 基目录从 fileName 解析
            Path baseDir = resolveBaseDirectoryForList(fileName);
            if (baseDir == null || !Files.isDirectory(baseDir)) {
                throw new IllegalStateException("Artifact base directory not found on disk: " + fileName);
            }
            try {
                // Only the listed files that exist under the base directory are zipped; the
                // archive is named after the base directory's last segment.
                byte[] zipBytes = zipFileListToBytes(baseDir, fileContent);
                var mapping = fileManagementHelper.uploadArchive(
                        BusinessFileType.CONTEXT_RESULT_FILE,
                        businessId,
                        new ByteArrayInputStream(zipBytes),
                        zipBytes.length,
                        baseDir.getFileName() + ".zip",
                        "application/zip", createdBy, true);
                return mapping;
            } catch (IOException e) {
                throw new IllegalStateException("Failed to zip file list: " + e.getMessage(), e);
            }
        }

        // 单文件：内容字节直接上传，显示名取自 fileName
        byte[] contentBytes = fileContent.getBytes(StandardCharsets.UTF_8);
        var mapping = fileManagementHelper.uploadFile(
                BusinessFileType.CONTEXT_RESULT_FILE,
                businessId,
                new ByteArrayInputStream(contentBytes),
                contentBytes.length,
                inferDisplayName(fileName),
                "text/markdown;charset=UTF-8",
                createdBy);
        return mapping;
    }

    /**
     * 从数据库 file_name 解析磁盘 Path（用于历史/手动制品）
     */
    private Path resolveDiskPathFromFileName(String fileName) {
        // Turns a stored file name into a disk path. With root /data/art, "/data/art/eb/x" is
        // under the root and stays absolute, while "eb/68/c1" resolves to /data/art/eb/68/c1.
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        String cleaned = fileName.trim().replace("\\", "/");
        String rootStr = artifactsStorageRoot.toString().replace("\\", "/");

        // Drive-letter form: if the rest of the path, without its drive, starts with the root
        // without its drive, it is used as is; otherwise that rest is resolved under the root.
        if (cleaned.matches("^[A-Za-z]:/.*")) {
            // Windows 盘符绝对路径
            String fullAbs = cleaned;
            String withoutDrive = cleaned.substring(cleaned.indexOf('/') + 1); // C:/Users/... → Users/...
            String winNormalizedRoot = rootStr.replaceFirst("^[A-Za-z]:/", "");
            if (withoutDrive.startsWith(winNormalizedRoot + "/") || withoutDrive.equals(winNormalizedRoot)) {
                // file_name 路径以 storage_root 为前缀 → 按绝对路径解析
                return Paths.get(fullAbs).normalize();
            }
            // file_name 路径与 storage_root 无关 → 相对于存储根目录解析
            return artifactsStorageRoot.resolve(withoutDrive).normalize();
        }

        // Leading slashes are stripped so the prefix test compares both sides without them.
        while (cleaned.startsWith("/"))
            cleaned = cleaned.substring(1);
        String normalizedRoot = rootStr.startsWith("/") ? rootStr.substring(1) : rootStr;
        if (cleaned.startsWith(normalizedRoot + "/") || cleaned.equals(normalizedRoot)) {
            // file_name 路径以 storage_root 为前缀 → 按绝对路径解析
            return Paths.get("/" + cleaned).normalize();
        }
        // file_name 路径与 storage_root 无关（如 eb/68/c1/cc/...）→ 相对于存储根目录解析
        return artifactsStorageRoot.resolve(cleaned).normalize();
    }

    /**
     * An absolute list base is used as is. A relative one resolves under the storage root; on
     * Windows a leading slash without a drive is not absolute, so the loop strips it first.
     */
    private Path resolveBaseDirectoryForList(String fileNameColumn) {
        String cleaned = fileNameColumn.trim().replace("\\", "/");
        Path p = Paths.get(cleaned).normalize();
        if (p.isAbsolute()) {
            return p;
        }
        while (cleaned.startsWith("/"))
            cleaned = cleaned.substring(1);
        return artifactsStorageRoot.resolve(cleaned).normalize();
    }

    /**
     * Keeps the last path segment: "a\\b\\report.md" gives "report.md"; null, blank or a
     * trailing-slash value such as "dir/" gives "content.txt".
     */
    private static String inferDisplayName(String fileNameColumn) {
        if (fileNameColumn == null || fileNameColumn.isBlank()) {
            return "content.txt";
        }
        String s = fileNameColumn.trim().replace("\\", "/");
        int slash = s.lastIndexOf('/');
        String base = slash >= 0 ? s.substring(slash + 1) : s;
        return base.isBlank() ? "content.txt" : base;
    }

    /**
     * Walks the whole tree and adds only regular files, so empty subdirectories produce no
     * entries; entry names are relative to the directory and use forward slashes.
     */
    private byte[] zipDirectoryToBytes(Path directory) throws IOException {
        var baos = new java.io.ByteArrayOutputStream();
        try (var zos = new java.util.zip.ZipOutputStream(baos)) {
            Path root = directory.toAbsolutePath().normalize();
            try (var stream = Files.walk(directory)) {
                stream.filter(Files::isRegularFile).forEach(filePath -> {
                    try {
                        Path relative = root.relativize(filePath.toAbsolutePath().normalize());
                        zos.putNextEntry(new java.util.zip.ZipEntry(relative.toString().replace('\\', '/')));
                        Files.copy(filePath, zos);
                        zos.closeEntry();
                    } catch (IOException ioError) {
                        // The stream lambda cannot throw IOException, so read or write failures
                        // surface as a RuntimeException wrapping it.
                        throw new RuntimeException(ioError);
                    }
                });
            }
        }
        return baos.toByteArray();
    }

    /**
     * Each comma-separated name is trimmed and resolved under the base. Blanks, names that
     * normalize outside the base or onto it, and non-files are skipped without error. For "a.md,
     * ../x, sub/b.md" only a.md and sub/b.md are added.
     */
    private byte[] zipFileListToBytes(Path baseDir, String commaSeparatedFiles) throws IOException {
        var baos = new java.io.ByteArrayOutputStream();
        try (var zos = new java.util.zip.ZipOutputStream(baos)) {
            Path base = baseDir.toAbsolutePath().normalize();
            String[] files = commaSeparatedFiles.split(",");
            for (String f : files) {
                String trimmed = f.trim();
                if (trimmed.isBlank()) {
                    continue;
                }
                Path file = base.resolve(trimmed).normalize();
                if (!file.startsWith(base) || file.equals(base)) {
                    continue;
                }
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                // The entry name is the listed text as given, so a name listed twice makes
                // putNextEntry throw a ZipException for the duplicate entry.
                zos.putNextEntry(new java.util.zip.ZipEntry(trimmed.replace('\\', '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
        return baos.toByteArray();
    }

    /**
     * 删除上下文结果
     * 
     * @param id 结果ID
     */
    public boolean delete(String id) {
        // Returns false for unparsable ids and missing rows, and true only after deleteById has
        // run.
        Long longId = parseLongIdOrNull(id);
        if (longId == null)
            return false;

        if (!repository.existsById(longId))
            return false;
        repository.deleteById(longId);
        log.info("\u5220\u9664\u4e0a\u4e0b\u6587\u7ed3\u679c", new LogTag("id", id));
        return true;
    }

    /**
     * 根据上下文 ID 和文件名查询结果
     * 
     * @param contextId 上下文 ID
     * @param fileName  文件名
     * @return 结果列表
     */
    public List<LibraryContextResult> findByContextIdAndFileName(String contextId, String fileName) {
        Long longId = parseLongIdOrNull(contextId);
        if (longId == null)
            return Collections.emptyList();

        // The file name is passed to the repository exactly as given, without normalizeFileName.
        return repository.findByContextIdAndFileName(longId, fileName).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 根据同步历史 ID 和文件名查询结果
     * 
     * @param syncHistoryId 同步历史 ID
     * @param fileName      文件名
     * @return 结果列表
     */
    public List<LibraryContextResult> findBySyncHistoryIdAndFileName(String syncHistoryId, String fileName) {
        Long longId = parseLongIdOrNull(syncHistoryId);
        if (longId == null)
            return Collections.emptyList();

        // Same as the context variant: the file name is matched as received.
        return repository
                .findBySyncHistoryIdAndFileName(longId, fileName).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 构建上下文项目制品的 ZIP 文件（字节数组）
     * 
     * <p>
     * 目录结构：{context名}/{item名}[/{syncHistoryId}]/{artifactName}/{fileName}
     * <ul>
     *   <li>codebase：最新一次同步下的全部制品</li>
     *   <li>file：全部同步，含 syncHistoryId 子目录</li>
     *   <li>其他类型：最新的一组制品</li>
     * </ul>
     *
     * @param contextId 上下文ID
     * @return ZIP文件字节数组
     * @throws IOException IO异常
     */
    public byte[] buildContextItemsArtifactsZipBytes(String contextId) throws IOException {
        // Checks run in order: a non-blank id, an injected libraryService, an existing context,
        // and then a numeric id.
        if (contextId == null || contextId.isBlank())
            throw new IllegalArgumentException("contextId is required");
        if (libraryService == null)
            throw new IllegalStateException("libraryService is not initialized");
        Optional<LibraryContext> ctxOpt = libraryService.findContextById(contextId);
        if (ctxOpt.isEmpty())
            throw new IllegalArgumentException("Library context not found: " + contextId);

        Long contextIdLong = parseLongIdOrNull(contextId);
        if (contextIdLong == null)
            throw new IllegalArgumentException("Invalid contextId: " + contextId);

        // The top folder is the sanitized context name, or "context-<id>" when the name is blank.
        String zipRoot = sanitizeZipSegment(firstNonBlank(ctxOpt.get().getName(), "context-" + contextIdLong));

        var baos = new java.io.ByteArrayOutputStream();
        try (var zos = new java.util.zip.ZipOutputStream(baos)) {
            // One set shared by every item and group, so entry names are unique across the whole
            // archive, not just within a folder.
            Set<String> usedPaths = new HashSet<>();
            List<LibraryContextResultEntity> allRows = repository.findByContextId(contextIdLong);
            // A context with no result rows ends here without adding any entries.
            if (allRows == null || allRows.isEmpty())
                return baos.toByteArray();

            // 兼容历史数据：仅在有 fileMappingId 或有效 fileName+fileContent 时才进入制品压缩。
            List<LibraryContextResultEntity> usableRowsAll = allRows.stream()
                    .filter(r -> r.getContextItemId() != null)
                    .filter(r -> r.getArtifactName() != null && !r.getArtifactName().isBlank())
                    .filter(r -> (r.getFileMappingId() != null)
                            || (r.getFileName() != null && !r.getFileName().isBlank()
                                    && r.getFileContent() != null && !r.getFileContent().isBlank()))
                    .toList();

            // Grouping by item id, then sorting the ids ascending, gives the same folder order on
            // every call.
            Map<Long, List<LibraryContextResultEntity>> rowsByItemId = usableRowsAll.stream()
                    .collect(java.util.stream.Collectors.groupingBy(LibraryContextResultEntity::getContextItemId));
            List<Long> itemIds = new ArrayList<>(rowsByItemId.keySet());
            itemIds.sort(Long::compareTo); // 稳定输出

            for (Long itemIdLong : itemIds) {
                List<LibraryContextResultEntity> rows = rowsByItemId.get(itemIdLong);
                if (rows == null || rows.isEmpty())
                    continue;

                // item名（never null：优先 DB 名称，否则用 id）
                Optional<LibraryContextItemEntity> itemEntityOpt = libraryContextItemRepository.findById(itemIdLong);
                // A missing item row gives the folder name "item-<id>".
                String itemName = itemEntityOpt.map(LibraryContextItemEntity::getName).orElse("item-" + itemIdLong);
                String itemFolder = sanitizeZipSegment(firstNonBlank(itemName, "item-" + itemIdLong));

                // item type：决定 zip 选择策略
                // - codebase：最新 syncHistoryId 下全部 artifacts
                // - file：全部会话的 artifacts，含 syncHistoryId 子目录
                // - 其他：最新的一组 artifacts
                String itemType = itemEntityOpt
                        .map(LibraryContextItemEntity::getType)
                        .map(t -> t.getCode().trim().toLowerCase(java.util.Locale.ROOT))
                        .orElse("codebase");

                // Records compare by value, so rows sharing sync id and artifact name fall into
                // one group; a null sync id is a valid key.
                Map<ResultGroupKey, List<LibraryContextResultEntity>> groups = rows.stream()
                        .collect(java.util.stream.Collectors.groupingBy(
                                r -> new ResultGroupKey(r.getSyncHistoryId(), r.getArtifactName())));
                if (groups.isEmpty())
                    continue;

                // codebase：选"最新 syncHistoryId"，然后导出该会话下所有 artifactName
                // file：导出所有会话（不取最新）
                List<Map.Entry<ResultGroupKey, List<LibraryContextResultEntity>>> selectedGroups;
                // Codebase picks the sync of the newest row by isAfter, not the largest sync id.
                // If sync 10 has a row at 09:00 and sync 11 only at 08:00, sync 10's groups are
                // exported, sorted by artifact name.
                if ("codebase".equals(itemType)) {
                    Long latestSyncHistoryId = rows.stream()
                            .filter(r -> r.getSyncHistoryId() != null)
                            .max((a, b) -> isAfter(a, b) ? 1 : (isAfter(b, a) ? -1 : 0))
                            .map(LibraryContextResultEntity::getSyncHistoryId)
                            .orElse(null);
                    if (latestSyncHistoryId == null) {
                        selectedGroups = java.util.List.of();
                    } else {
                        selectedGroups = groups.entrySet().stream()
                                .filter(e -> Objects.equals(e.getKey().syncHistoryId(), latestSyncHistoryId))
                                .sorted(java.util.Comparator.comparing(e -> e.getKey().artifactName()))
                                .toList();
                    }
                } else if ("file".equals(itemType)) {
                    // file: 导出所有会话的所有artifacts
                    selectedGroups = new ArrayList<>(groups.entrySet());
                    selectedGroups.sort(java.util.Comparator.comparing(e -> groupLatestSortKey(e.getValue())));
                } else {
                    // 其他类型：仅导出最新的一组
                    Map.Entry<ResultGroupKey, List<LibraryContextResultEntity>> latestGroup = groups.entrySet().stream()
                            .max(java.util.Comparator.comparing(e -> groupLatestSortKey(e.getValue())))
                            .orElse(null);
                    selectedGroups = latestGroup == null ? java.util.List.of() : java.util.List.of(latestGroup);
                }

                for (Map.Entry<ResultGroupKey, List<LibraryContextResultEntity>> selectedGroup : selectedGroups) {
                    // artifactName 目录 + syncHistoryId 子目录
                    ResultGroupKey key = selectedGroup.getKey();
                    // artifactName 可能包含 Windows 路径（\\）或包含 ".." 等，需转换为安全的 ZIP 相对路径
                    String artifactFolder = sanitizeZipSegment(key.artifactName());
                    // file 类型按 syncHistoryId 分目录；其他类型不加 syncHistoryId 层。
                    String groupPrefix =
                            "file".equals(itemType)
                                    ? zipRoot + "/" + itemFolder + "/" + key.syncHistoryId()
                                            + "/" + artifactFolder + "/"
                                    : zipRoot + "/" + itemFolder + "/" + artifactFolder + "/";

                    List<LibraryContextResultEntity> files = selectedGroup.getValue();
                    // Rows inside a group are sorted by file name, or by artifact name when the
                    // file name is blank, so entry order is repeatable.
                    files.sort(java.util.Comparator.comparing(r -> {
                        String n = r.getFileName();
                        if (n != null && !n.isBlank())
                            return n;
                        return r.getArtifactName() != null ? r.getArtifactName() : "";
                    }));
                    for (LibraryContextResultEntity row : files) {
                        // A row whose mapping exists is written from the file service; if the
                        // mapping cannot be found, the row falls through to its legacy columns.
                        if (row.getFileMappingId() != null) {
                            Optional<ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity> mappingOpt =
                                    fileManagementHelper.findMappingByDatabaseId(row.getFileMappingId());
                            if (mappingOpt.isPresent()) {
                                writeMappedResultToZip(zos, usedPaths, groupPrefix, mappingOpt.get());
                                continue;
                            }
                        }
                        // 历史数据兜底：使用原有字段写入
                        String rel = normalizeZipRelativePath(row.getFileName() != null
                                ? row.getFileName()
                                : row.getArtifactName());
                        String fullPath = dedupeZipPath(groupPrefix + rel, usedPaths);
                        zos.putNextEntry(new java.util.zip.ZipEntry(fullPath));
                        byte[] bytes = (row.getFileContent() == null ? "" : row.getFileContent())
                                .getBytes(StandardCharsets.UTF_8);
                        zos.write(bytes);
                        zos.closeEntry();
                    }
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * 从文件服务下载归档/文件内容并写入 ZIP（仅有 fileMappingId 时使用）。
     *
     * @param zos      zip 输出流
     * @param usedPaths 去重路径集合
     * @param zipBase  artifact 目录前缀（已规范化，以 / 结尾）
     * @param mapping  文件映射实体
     * @throws IOException IO 异常
     */
    private void writeMappedResultToZip(java.util.zip.ZipOutputStream zos,
            Set<String> usedPaths,
            String zipBase,
            ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity mapping) throws IOException {
        // Archive mappings are expanded entry by entry into the folder, and single files become
        // one entry. Every name goes through dedupeZipPath with the shared set.
        if (mapping.getBlobKind() == ai.jaltetro.admin.core.enums.BlobKind.ARCHIVE) {
            // 归档：遍历每个 entry，下载后写入 ZIP（扁平化路径）
            var entries = fileManagementHelper.getArchiveEntries(mapping.getGuid());
            for (var entry : entries) {
                // Subfolders inside the archive are flattened, so "a/readme.md" and "b/readme.md"
                // become "readme.md" and "readme (2).md".
                String entryRel = flattenArtifactPathToZipSuffix(entry.getEntryPath());
                String zipPath = dedupeZipPath(zipBase + entryRel, usedPaths);
                var download = fileManagementHelper.downloadEntry(mapping.getGuid(), entry.getEntryPath());
                try (var in = download.getInputStream()) {
                    zos.putNextEntry(new java.util.zip.ZipEntry(zipPath));
                    in.transferTo(zos);
                    zos.closeEntry();
                }
            }
        } else {
            // 单文件：直接加入 ZIP
            String fileName = sanitizeZipSegment(firstNonBlank(mapping.getOriginalFilename(), "context-result"));
            String zipPath = dedupeZipPath(zipBase + fileName, usedPaths);
            var download = fileManagementHelper.downloadFile(mapping.getGuid());
            try (var in = download.getInputStream()) {
                zos.putNextEntry(new java.util.zip.ZipEntry(zipPath));
                in.transferTo(zos);
                zos.closeEntry();
            }
        }
    }

    /**
     * Keeps only the last segment of an archive entry path, sanitized; null, blank or a
     * trailing-slash path such as "dir/" becomes "file".
     */
    private static String flattenArtifactPathToZipSuffix(String path) {
        if (path == null || path.isBlank())
            return "file";
        String s = path.replace('\\', '/');
        while (s.startsWith("/"))
            s = s.substring(1);
        // 扁平化到 artifact 目录下：只保留 entry 文件名
        int lastSlash = s.lastIndexOf('/');
        String name = lastSlash >= 0 ? s.substring(lastSlash + 1) : s;
        return name.isBlank() ? "file" : sanitizeZipSegment(name);
    }

    /**
     * 获取工作空间关联的所有上下文的最新结果
     * 
     * <p>
     * 查询逻辑：
     * <ul>
     *   <li>1. 根据工作空间ID关联库资源查询所有关联的library_context ID</li>
     *   <li>2. 对每个context，按触发时间从新到旧查找状态为 Success 且有结果的同步历史</li>
     *   <li>3. 获取该同步历史下的最新结果（createdAt最晚）</li>
     *   <li>4. 返回所有context的最新结果列表</li>
     * </ul>
     *
     * @param workspaceId 工作空间ID
     * @return 每个上下文的最新结果列表，如果没有找到则返回空列表
     */
    public List<LibraryContextResult> findLatestResultsByWorkspaceId(String workspaceId) {
        // 1. 验证工作空间是否存在
        if (workspaceService.findById(workspaceId).isEmpty()) {
            // An unknown workspace gives an empty list before any links are read.
            return Collections.emptyList();
        }

        // 2. 获取工作空间关联的所有资源链接
        List<WorkspaceResourceLinkEntity> links = workspaceService.findResourceLinks(workspaceId);

        // 3. 提取所有CONTEXT类型的资源链接，并解析唯一的 library_context_id
        LinkedHashSet<Long> linkedContextIds = new LinkedHashSet<>();
        for (WorkspaceResourceLinkEntity link : links) {
            // Only CONTEXT links are considered; a link whose id cannot be resolved is skipped.
            if (link.getResourceKind() != WorkspaceResourceKind.CONTEXT) {
                continue;
            }
            Long cid = resolveLinkedLibraryContextId(link);
            if (cid != null) {
                linkedContextIds.add(cid);
            }
        }

        if (linkedContextIds.isEmpty()) {
            return Collections.emptyList();
        }

        // 4. 对每个context，获取其最新成功同步的最新结果
        List<LibraryContextResult> latestResults = new ArrayList<>();
        for (Long contextId : linkedContextIds) {
            Optional<LibraryContextEntity> ctxOpt = libraryContextRepository.findById(contextId);
            if (ctxOpt.isEmpty()) {
                // A link to a context row that no longer exists is logged and skipped instead of
                // failing the whole request.
                log.warn("\u5de5\u4f5c\u7a7a\u95f4\u8d44\u6e90\u94fe\u63a5\u5f15\u7528\u4e86\u4e0d\u5b58\u5728\u7684library_context\u8bb0\u5f55",
                        new LogTag("workspace_id", workspaceId),
                        new LogTag("context_id", contextId));
                continue;
            }

            // Contexts without a successful sync that has results add nothing to the list.
            findLatestSuccessResultForContext(ctxOpt.get()).ifPresent(latestResults::add);
        }

        // 按创建时间从新到旧排序
        latestResults.sort((a, b) -> {
            LocalDateTime at = parseIsoToLocalDateTime(a.getCreatedAt(), null);
            LocalDateTime bt = parseIsoToLocalDateTime(b.getCreatedAt(), null);
            if (at == null && bt == null) {
                Long aid = parseLongIdOrNull(a.getId());
                Long bid = parseLongIdOrNull(b.getId());
                if (aid != null && bid != null)
                    return Long.compare(bid, aid);
                return 0;
            }
            if (at == null)
                return 1;
            if (bt == null)
                return -1;
            int cmp = bt.compareTo(at);
            if (cmp != 0)
                return cmp;
            // 同一时间时，用 id 作为 tie-breaker（id 大的排前）
            Long aid = parseLongIdOrNull(a.getId());
            Long bid = parseLongIdOrNull(b.getId());
            if (aid != null && bid != null)
                return Long.compare(bid, aid);
            return 0;
        });

        return latestResults;
    }

    /**
     * 解析工作空间资源链接引用的 library_context 主键 ID。
     * 兼容：优先使用 {@code library_context_id}；若为空则尝试将 {@code resourceId} 解析为长整型（历史数据）。
     *
     * @param link 工作空间资源链接实体
     * @return library_context 主键 ID；无法解析时返回 null
     */
    private static Long resolveLinkedLibraryContextId(WorkspaceResourceLinkEntity link) {
        // The dedicated column wins. Otherwise resourceId is trimmed and parsed, so " 15 " gives
        // 15, while "abc", blank or null give null.
        if (link.getLibraryContextId() != null) {
            return link.getLibraryContextId();
        }
        if (link.getResourceId() == null || link.getResourceId().isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(link.getResourceId().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 获取某个context最新成功同步中的最新结果
     * 
     * <p>
     * 查询逻辑：
     * 1. 查询该context的所有同步历史，按triggeredAt降序排列
     * 2. 依次取状态为 Success 的同步历史
     * 3. 根据同步历史ID查询该次同步下的所有结果，无结果则继续下一条
     * 4. 返回最新创建的结果（按createdAt）
     * 
     * @param context 上下文实体
     * @return 最新结果 Optional（如果没有成功同步历史或同步历史下没有结果则返回 Optional.empty）
     */
    private Optional<LibraryContextResult> findLatestSuccessResultForContext(LibraryContextEntity context) {
        // 1. 查询该context的所有同步历史，按触发时间降序排列（最新的在前）
        List<LibraryContextSyncHistoryEntity> histories = syncHistoryRepository
                .findByContextIdOrderByTriggeredAtDesc(context.getId());

        // 2. 逐条查找第一个状态为 Success 的同步历史
        for (LibraryContextSyncHistoryEntity history : histories) {
            // The status match ignores case, so "SUCCESS" and "success" also qualify; any other
            // status is skipped.
            if (!"Success".equalsIgnoreCase(history.getStatus())) {
                continue;
            }

            // 3. 根据同步历史ID查询该次同步下的所有结果
            List<LibraryContextResultEntity> resultsBySync = repository
                    .findBySyncHistoryId(history.getId());

            // A successful sync with no results is passed over, so an older successful sync can
            // still supply the answer.
            if (resultsBySync.isEmpty()) {
                continue;
            }

            // 4. 找出该同步下创建时间最晚的结果
            LibraryContextResultEntity latestInSync = resultsBySync.stream()
                    .max((a, b) -> isAfter(a, b) ? 1 : (isAfter(b, a) ? -1 : 0))
                    .orElse(null);

            if (latestInSync != null) {
                LibraryContextResult dto = toDto(latestInSync);
                // The context name comes from the context entity, since result rows do not carry
                // it.
                dto.setContextName(context.getName());
                return Optional.of(dto);
            }
        }

        return Optional.empty();
    }

    /** 组内最新行的排序键：用于排序选出“最新一组”。 */
    private static GroupSortKey groupLatestSortKey(List<LibraryContextResultEntity> rows) {
        // An empty or null group gets an all-null key, which sorts before any key that has a time.
        if (rows == null || rows.isEmpty())
            return new GroupSortKey(null, null);
        LibraryContextResultEntity latest = rows.stream()
                .max((a, b) -> isAfter(a, b) ? 1 : (isAfter(b, a) ? -1 : 0))
                .orElse(null);
        if (latest == null)
            return new GroupSortKey(null, null);
        return new GroupSortKey(latest.getCreatedAt(), latest.getId());
    }

    /**
     * Makes one path segment. For " a/b\\c..d " it returns "a-b-c.d": slashes become hyphens, runs
     * of dots collapse to one, and tabs and newlines become spaces. Null or blank gives "unknown".
     */
    private static String sanitizeZipSegment(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isBlank())
            return "unknown";
        s = s.replace("\\", "/");
        // 去掉可能导致跳转/注入的字符
        s = s.replaceAll("[\\r\\n\\t]", " ");
        s = s.replaceAll("/+", "-");
        s = s.replaceAll("\\.\\.+", ".");
        s = s.trim();
        return s.isBlank() ? "unknown" : s;
    }

    /**
     * Builds a relative entry path. For "/docs/../a\\b/" the leading slash goes, "." and ".."
     * parts are dropped rather than resolved, and the trailing slash adds a file name, giving
     * "docs/a/b/index.md".
     */
    private static String normalizeZipRelativePath(String fileName) {
        String raw = fileName == null ? "" : fileName.trim();
        if (raw.isBlank())
            return "unknown.txt";
        // 统一分隔符
        String p = raw.replace("\\", "/");
        boolean endedWithSlash = p.endsWith("/");
        // ZIP entry 中不允许绝对路径；这里把它转成相对路径
        p = p.startsWith("/") ? p.substring(1) : p;
        while (p.startsWith("/"))
            p = p.substring(1);

        // 基本安全过滤：禁止空、点段、路径穿越（..）
        String[] parts = p.split("/");
        List<String> safe = new java.util.ArrayList<>();
        for (String part : parts) {
            if (part.isBlank())
                continue;
            if (".".equals(part))
                continue;
            if ("..".equals(part))
                continue;
            safe.add(sanitizeZipSegment(part));
        }
        if (safe.isEmpty())
            return "unknown.txt";
        // Each segment has already been through sanitizeZipSegment, so the joined path uses
        // slashes only between segments.
        String joined = String.join("/", safe);
        // 保证以 / 结尾时补一个安全文件名（避免变成目录条目）
        if (endedWithSlash) {
            return joined.endsWith("/") ? (joined + "index.md") : (joined + "/index.md");
        }
        return joined;
    }

    /**
     * Records the name and returns it if new. Otherwise it adds " (n)" before the extension,
     * starting at 2: a second "Ctx/a.md" gives "Ctx/a (2).md", and "Ctx/v1.0/readme" gives
     * "Ctx/v1.0/readme (2)" because that dot is before the last slash.
     */
    private static String dedupeZipPath(String candidate, Set<String> used) {
        String path = candidate;
        if (used.add(path))
            return path;
        // 在文件名后追加序号，避免同名覆盖
        int dot = path.lastIndexOf('.');
        String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
        String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        for (int i = 2; i < 10000; i++) {
            String next = base + " (" + i + ")" + ext;
            if (used.add(next))
                return next;
        }
        // 序号用尽仍重复时，退化为 UUID
        String next = base + " (" + UUID.randomUUID() + ")" + ext;
        used.add(next);
        return next;
    }

    /**
     * Returns the first argument that is neither null nor blank, or null when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null)
            return null;
        for (String v : values) {
            if (v != null && !v.isBlank())
                return v;
        }
        return null;
    }

    /**
     * 按上下文顺序获取合并后的 Markdown 内容
     * 
     * <p>
     * 查询逻辑：
     * <ul>
     *   <li>1. 获取上下文下的所有项目</li>
     *   <li>2. 对每个项目，查询其最新（createdAt最晚）结果的内容</li>
     *   <li>3. 按项目顺序合并所有内容为一个Markdown</li>
     * </ul>
     *
     * @param contextId 上下文ID
     * @return 合并后的Markdown内容，如果没有找到内容则返回空字符串
     */
    public String getCombinedMarkdownByContextId(String contextId) {
        // Items are handled in the order libraryService returns them; items without results add
        // nothing.
        List<LibraryContextItem> items = libraryService.findContextItemsByContextId(contextId);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (LibraryContextItem item : items) {
            List<LibraryContextResult> results = findByContextItemId(item.getId());
            if (results.isEmpty()) {
                continue;
            }
            // Picks the result whose ISO createdAt string sorts highest; results with no createdAt
            // cannot be chosen.
            LibraryContextResult latest = results.stream()
                    .filter(r -> r.getCreatedAt() != null)
                    .max((r1, r2) -> r1.getCreatedAt().compareTo(r2.getCreatedAt()))
                    .orElse(null);
            if (latest == null) {
                continue;
            }
            // 优先从旧字段取内容（历史数据），其次从文件服务
            String content = resolveResultContent(latest);
            if (content != null && !content.isEmpty()) {
                // The "---" separator goes only between contents that were actually added, and an
                // empty context gives "".
                if (!first) {
                    sb.append("\n\n---\n\n");
                }
                sb.append(content);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * 解析上下文结果的实际内容
     * <p>
     * 优先级：
     * 1. 遗留字段 fileContent
     * 2. fileMappingId 对应的文件服务内容（按 UTF-8 读取）
     *
     * @param result 上下文结果
     * @return 结果内容，如果无法获取则返回null
     */
    private String resolveResultContent(LibraryContextResult result) {
        // Inline legacy content wins over the file service; an empty string counts as absent.
        if (result.getFileContent() != null && !result.getFileContent().isEmpty()) {
            return result.getFileContent();
        }
        if (result.getFileMappingId() != null && !result.getFileMappingId().isBlank()) {
            try {
                Long mappingId = Long.parseLong(result.getFileMappingId().trim());
                var mappingOpt = fileManagementHelper.findMappingByDatabaseId(mappingId);
                if (mappingOpt.isEmpty()) {
                    return null;
                }
                // The mapped file is read fully into memory and decoded as UTF-8.
                var download = fileManagementHelper.downloadFile(mappingOpt.get().getGuid());
                try (var in = download.getInputStream()) {
                    return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                log.warn("\u4ece\u6587\u4ef6\u670d\u52a1\u8bfb\u53d6\u4e0a\u4e0b\u6587\u7ed3\u679c\u5185\u5bb9\u5931\u8d25",
                        e,
                        new LogTag("result_id", result.getId()),
                        new LogTag("mapping_id", result.getFileMappingId()));
                return null;
            }
        }
        return null;
    }

    /**
     * 实体转 DTO
     * 
     * @param entity JPA实体
     * @return DTO对象
     */
    private LibraryContextResult toDto(LibraryContextResultEntity entity) {
        // Numeric ids become strings and null ids stay null; the legacy columns are copied as they
        // are.
        LibraryContextResult dto = new LibraryContextResult();
        dto.setId(entity.getId() != null ? String.valueOf(entity.getId()) : null);
        dto.setGuid(entity.getGuid());
        dto.setContextId(entity.getContextId() != null ? String.valueOf(entity.getContextId()) : null);
        dto.setContextItemId(entity.getContextItemId() != null ? String.valueOf(entity.getContextItemId()) : null);
        dto.setSyncHistoryId(entity.getSyncHistoryId() != null ? String.valueOf(entity.getSyncHistoryId()) : null);
        dto.setArtifactName(entity.getArtifactName());
        dto.setFileName(entity.getFileName());
        dto.setFileContent(entity.getFileContent());
        dto.setFileMappingId(entity.getFileMappingId() != null ? String.valueOf(entity.getFileMappingId()) : null);
        // 落库为 LocalDateTime（UTC 墙钟）；对外按 UTC 瞬时格式化
        dto.setCreatedAt(formatUtcIso(entity.getCreatedAt()));
        dto.setCreatedBy(entity.getCreatedBy());
        return dto;
    }

    /**
     * 将落库的 {@link LocalDateTime} 视为 UTC 墙钟（与本库 {@code now(ZoneOffset.UTC)} 写入一致）后输出 ISO-8601。
     *
     * @param dateTime 库内时间
     * @return ISO 字符串，或 null
     */
    private static String formatUtcIso(LocalDateTime dateTime) {
        // The stored wall clock is read as UTC, so a stored 08:00 is shown as the instant 08:00
        // with a "Z" suffix.
        if (dateTime == null)
            return null;
        return dateTime.atOffset(ZoneOffset.UTC).toInstant().toString();
    }

    /**
     * 解析字符串 ID 为 Long。
     *
     * @param id 字符串形式 ID
     * @return 解析成功的 Long；空或非数字返回 null
     */
    private static Long parseLongIdOrNull(String id) {
        // Trims before parsing. Blank, non-numeric or overflowing text such as
        // "99999999999999999999" gives null instead of an exception.
        if (id == null || id.isBlank())
            return null;
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 判断 a 在时间排序上是否晚于 b（先比 createdAt，再比 id），用于选择最新行。
     *
     * @param a 左侧实体
     * @param b 右侧实体
     * @return 若 a 应排在 b 之后则为 true（用于 max）
     */
    private static boolean isAfter(LibraryContextResultEntity a, LibraryContextResultEntity b) {
        // True when a is newer: a later createdAt wins, and a row with a time beats one without.
        // Equal or both-missing times fall back to the larger id; a missing id makes it false.
        if (a.getCreatedAt() == null && b.getCreatedAt() == null) {
            if (a.getId() != null && b.getId() != null && a.getId() > b.getId())
                return true;
            return false;
        }
        if (a.getCreatedAt() == null)
            return false;
        if (b.getCreatedAt() == null)
            return true;
        int cmp = a.getCreatedAt().compareTo(b.getCreatedAt());
        if (cmp != 0)
            return cmp > 0;
        if (a.getId() != null && b.getId() != null) {
            return a.getId() > b.getId();
        }
        return false;
    }

    /**
     * 将 DTO 中的 ISO-8601 时间字符串解析为本地库使用的 {@link LocalDateTime}（UTC 墙钟语义）。
     *
     * <p>带偏移或 Z 时换算为 UTC 再取 {@code LocalDateTime}；无偏移的裸本地时间则按其字面值视为 UTC 墙钟直接接受；
     * 解析失败则返回 {@code fallback}。
     *
     * @param iso      可为 null 的字符串（{@code Instant.toString()} 等）
     * @param fallback 解析失败或空时使用
     * @return 落库用的 {@link LocalDateTime}
     */
    private static LocalDateTime parseIsoToLocalDateTime(String iso, LocalDateTime fallback) {
        // An offset such as "T10:00:00+02:00" is converted to 08:00 UTC wall clock, while a plain
        // local time is taken literally. Null, blank or unparsable input returns the fallback.
        if (iso == null || iso.isBlank())
            return fallback;
        String v = iso.trim();
        try {
            // A "Z", a "+" or a hyphen after the 'T' selects offset parsing; a plain
            // "2020-01-01T08:00:00", with or without fractional seconds, is parsed as a local time.
            if (v.endsWith("Z") || v.contains("+") || v.lastIndexOf('-') > v.indexOf('T')) {
                return java.time.OffsetDateTime.parse(v).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
            }
            return java.time.LocalDateTime.parse(v);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * 规范化文件名：
     * - 绝对路径位于 artifactsStorageRoot 下时转为相对路径，否则只保留文件名部分
     * - 替换非法字符与连续点号，避免 ../ 等
     * - 空则用默认名
     */
    private String normalizeFileName(String fileName) {
        // Null or blank gives "unnamed.txt". With root /data/art, "/data/art/eb/x.md" gives
        // "eb/x.md", and "/tmp/out/x.md" gives "x.md".
        if (fileName == null || fileName.isBlank()) {
            return "unnamed.txt";
        }
        String name = fileName.trim().replace("\\", "/");

        // 如果是绝对路径（Windows 盘符 C:/ 或 Unix /），
        // 尝试转换为相对于 artifactsStorageRoot 的相对路径
        boolean isAbsolutePath = name.matches("^[A-Za-z]:/.*") || name.startsWith("/");
        if (isAbsolutePath) {
            try {
                // Only absolute names under the storage root keep their subdirectories, returned
                // relative to the root.
                Path absPath = Paths.get(name).toAbsolutePath().normalize();
                Path root = artifactsStorageRoot;
                // 如果绝对路径在 artifactsStorageRoot 下，转为相对路径
                if (absPath.startsWith(root)) {
                    String relPath = root.relativize(absPath).toString();
                    log.info("[normalizeFileName] \u5c06\u7edd\u5bf9\u8def\u5f84\u8f6c\u6362\u4e3a\u76f8\u5bf9\u8def\u5f84: {} -> {}", new Object[]{fileName, relPath});
                    return relPath;
                }
            } catch (Exception ignored) {
                // 路径解析失败，回退到仅使用文件名
                log.warn("[normalizeFileName] \u8def\u5f84\u76f8\u5bf9\u5316\u5931\u8d25: {}\uff0c\u56de\u9000\u5230\u4ec5\u4f7f\u7528\u6587\u4ef6\u540d", new Object[]{fileName});
            }
            // 路径不在 artifactsStorageRoot 下或解析失败，仅使用文件名部分，不保留路径层级
            int lastSlash = name.lastIndexOf('/');
            // A name ending in a slash keeps its full path, because there is no segment after the
            // last slash.
            if (lastSlash >= 0 && lastSlash < name.length() - 1) {
                name = name.substring(lastSlash + 1);
            }
        }

        // 去掉非法字符：换行、控制符
        name = name.replaceAll("[<>:\"|?*\\r\\n\\t]", "_");
        // 防路径穿越（相对路径仍保留子目录，但不允许 .. ）
        // 连续点号替换
        name = name.replaceAll("\\.{2,}", ".");
        name = name.trim();
        // A result of "." or blank after cleanup also becomes "unnamed.txt".
        return name.isBlank() || ".".equals(name) ? "unnamed.txt" : name;
    }
}
