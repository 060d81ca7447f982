/*
 * Builds an in-memory ZIP of the stored artifacts for one library context, or for one active item
 * of it, laid out as contextName/itemName/... . The public entry point validates the ids, loads
 * the active items in id order and dispatches each one by type. CODEBASE and URL items, and by
 * default DATABASE items, take the newest result row that carries an artifact; FILE items take
 * every upload; DATABASE items can instead take their merged DDL as ddl.sql. Content comes either
 * from blob mappings through the file helper or from files under the configured artifacts root,
 * which the path helpers resolve and bound. One set of used entry names is shared across the whole
 * build, so every writer gets a unique entry name through the dedupe helper.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.dto.file.FileDownloadResult;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemDatabaseEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntryEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemStatus;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;
import ai.jaltetro.admin.core.entity.library.LibraryContextResultEntity;
import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemDatabaseRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadEntryRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextResultRepository;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 制品下载服务：根据上下文或上下文条目，按类型打包制品为 ZIP。
 * <ul>
 *   <li>CODEBASE / URL：使用 library_context_results 中最新一条且带 artifact_name 的记录；
 *   不保留版本目录层级，以上下文名称和上下文条目名称作为 ZIP 的目录层级；</li>
 *   <li>FILE：聚合该上下文条目当前关联的全部文件上传记录下的全部条目文件；</li>
 *   <li>DATABASE：
 *     <ul>
 *       <li>默认（兼容）：下载“同步产物 artifact”，从 library_context_results 取 file_content（TEXT/FILE）并按 file_name 映射为 ZIP 路径</li>
 *       <li>可选：下载最新“同构化 DDL”，从 library_context_item_database.ddl 聚合拼接为 sql 文件输出到 ZIP 的 ddl.sql</li>
 *     </ul>
 *   </li>
 * </ul>
 * 目录层级：
 * <ul>
 *   <li>/contextName/contextItemName/...</li>
 * </ul>
 */
@Service
public class LibraryContextArtifactsDownloadService {

    private static final LoggerUtil log = LoggerUtil.of(LibraryContextArtifactsDownloadService.class);

    // ---------------------------------------------------------------------
    // 基础依赖
    // ---------------------------------------------------------------------

    /** 上下文配置仓库（用于校验上下文存在并取名称）。 */
    private final LibraryContextRepository contextRepository;

    /** 上下文条目仓库（用于枚举活跃条目）。 */
    private final LibraryContextItemRepository itemRepository;

    /** 上下文条目“同步产物记录”仓库（library_context_results）。 */
    private final LibraryContextResultRepository resultRepository;

    /** 文件型条目的上传记录仓库（library_context_item_file_uploads）。 */
    private final LibraryContextItemFileUploadRepository uploadRepository;

    /** 文件型条目的上传条目展开仓库（library_context_item_file_upload_entries）。 */
    private final LibraryContextItemFileUploadEntryRepository uploadEntryRepository;

    /** 数据库类型条目范围表仓库（library_context_item_database）。 */
    private final LibraryContextItemDatabaseRepository databaseRepository;

    /** 文件管理辅助组件，用于处理文件映射和BLOB存储 */
    private final FileManagementHelper fileManagementHelper;

    /** 本地同步产物根目录（app.asdm.artifacts.storage-path）。 */
    private final Path artifactsStorageRoot;

    /**
     * The storage path is turned into a Path once here, and every disk lookup below resolves
     * against it; where toAbsolutePath is applied, a relative setting is taken against the process
     * working directory.
     */
    public LibraryContextArtifactsDownloadService(LibraryContextRepository contextRepository,
                                                  LibraryContextItemRepository itemRepository,
                                                  LibraryContextResultRepository resultRepository,
                                                  LibraryContextItemFileUploadRepository uploadRepository,
                                                  LibraryContextItemFileUploadEntryRepository uploadEntryRepository,
                                                  LibraryContextItemDatabaseRepository databaseRepository,
                                                  FileManagementHelper fileManagementHelper,
                                                  @Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath) {
        this.contextRepository = contextRepository;
        this.itemRepository = itemRepository;
        this.resultRepository = resultRepository;
        this.uploadRepository = uploadRepository;
        this.uploadEntryRepository = uploadEntryRepository;
        this.databaseRepository = databaseRepository;
        this.fileManagementHelper = fileManagementHelper;
        this.artifactsStorageRoot = Paths.get(artifactsStoragePath);
    }

    /**
     * 按上下文打包最新制品 ZIP（默认 DATABASE 取同步产物）。
     *
     * @param contextId 上下文 ID
     * @return ZIP 字节
     */
    public byte[] buildContextArtifactsZipBytes(String contextId) throws IOException {
        // Passing null for both optional arguments packs every active item of the context, and
        // DATABASE items use their latest synced result.
        return buildContextArtifactsZipBytes(contextId, null, null);
    }

    /**
     * 按上下文打包最新制品 ZIP；可选仅下载某个上下文条目（默认 DATABASE 取同步产物）。
     *
     * @param contextId 上下文 ID
     * @param contextItemId 上下文条目 ID（可选；为空则扫描全量条目）
     * @return ZIP 字节
     */
    public byte[] buildContextArtifactsZipBytes(String contextId, String contextItemId) throws IOException {
        // A null source selects results mode for DATABASE items, because fromNullable maps null or
        // blank to RESULTS.
        return buildContextArtifactsZipBytes(contextId, contextItemId, null);
    }

    /**
     * 按上下文打包最新制品 ZIP；可选仅下载某个上下文条目；DATABASE 可选择下载“同步产物”或“DDL”。
     *
     * @param contextId 上下文 ID
     * @param contextItemId 上下文条目 ID（可选；为空则扫描全量条目）
     * @param dbArtifactSource DATABASE 类型下载来源：
     *                         - results（默认，别名 auto/result）：下载 library_context_results 的同步产物（目录/文件）。
     *                         - ddl（别名 item-database/item_database/database）：下载 library_context_item_database 的同构化 DDL 聚合 SQL。
     * @return ZIP 字节
     */
    public byte[] buildContextArtifactsZipBytes(String contextId, String contextItemId, String dbArtifactSource) throws IOException {
        // Ids arrive as strings; a blank, non-numeric or out-of-range value such as "12a" parses
        // to null and is rejected here, before any repository call.
        Long contextIdLong = parseLongIdOrNull(contextId);
        if (contextIdLong == null) {
            throw new IllegalArgumentException("Invalid contextId: " + contextId);
        }

        // 1) 校验 context 存在，并使用 context.name 或 context-{id} 作为 ZIP 一级目录名；名称统一做 zip 安全清洗。
        LibraryContextEntity ctx = contextRepository.findById(contextIdLong)
                .orElseThrow(() -> new IllegalArgumentException("Library context not found: " + contextId));
        // The top folder is the context name, or "context-" plus the id when the name is blank,
        // passed through sanitizeZipSegment, so a name like "a/b" becomes the single folder "a-b".
        String zipRoot = sanitizeZipSegment(firstNonBlank(ctx.getName(), "context-" + contextIdLong));

        // 2) 解析可选 contextItemId：若提供则只处理该条目，并强校验该条目归属于当前 context。
        Long contextItemIdLong = parseLongIdOrNull(contextItemId);
        // A blank item id means the whole context, but a non-blank one that fails to parse must
        // not silently widen the download to every item, hence this explicit check.
        if (contextItemId != null && !contextItemId.isBlank() && contextItemIdLong == null) {
            throw new IllegalArgumentException("Invalid contextItemId: " + contextItemId);
        }

        List<LibraryContextItemEntity> items;
        if (contextItemIdLong != null) {
            // Only ACTIVE items are found, so an inactive or absent item fails with the same
            // message as one from another context.
            LibraryContextItemEntity item = itemRepository.findByIdAndStatus(contextItemIdLong, LibraryContextItemStatus.ACTIVE.getCode())
                    .orElseThrow(() -> new IllegalArgumentException("Library context item not found: " + contextItemIdLong));
            // equals compares the boxed Long values, so ids outside the small-value cache compare
            // correctly.
            if (item.getContextId() == null || !item.getContextId().equals(contextIdLong)) {
                // 防止越权读取：条目不属于该上下文时，直接按“找不到”处理。
                throw new IllegalArgumentException("Library context item not found: " + contextItemIdLong);
            }
            items = List.of(item);
        } else {
            items = itemRepository.findByContextIdAndStatus(contextIdLong, LibraryContextItemStatus.ACTIVE.getCode());
        }
        // A null repository result is normalized to an empty list, which still yields a valid ZIP
        // with no entries.
        if (items == null || items.isEmpty()) {
            items = List.of();
        } else {
            // 稳定顺序，便于复现与可读
            items = new ArrayList<>(items);
            // The list is copied first because List.of above is immutable. Sorting by id fixes the
            // order in which items claim entry names, so when two items sanitize to the same
            // folder the lower id keeps the plain file names and the other gets " (2)".
            items.sort(Comparator.comparing(LibraryContextItemEntity::getId));
        }

        // The whole archive is held on the heap; the caller receives the finished byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream writes the ZIP central directory, so it must happen before
        // toByteArray is read below; the try-with-resources block guarantees that order.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            // ZipOutputStream rejects a second entry with the same name, so all writers share this
            // set and pass every candidate name through dedupeZipPath.
            Set<String> usedPaths = new HashSet<>();

            for (LibraryContextItemEntity item : items) {
                if (item == null || item.getId() == null) continue;
                // 使用条目 name 作为上下文条目一级目录名
                String itemZipDir = sanitizeZipSegment(firstNonBlank(item.getName(), "item-" + item.getId()));
                LibraryContextItemType type = item.getType();

                if (type == LibraryContextItemType.CODEBASE) {
                    // CODEBASE：直接把最新一次同步产物中记录文件(一般为文件夹)整体打包到 上下文/条目 目录下，不带版本层级
                    String codebaseZipBase = zipRoot + "/" + itemZipDir;
                    // CODEBASE files go directly under context/item; version and sync folders in
                    // the stored paths are removed by the flattening helper.
                    addLatestCodebaseResult(zos, usedPaths, codebaseZipBase, item.getId());
                } else if (type == LibraryContextItemType.FILE) {
                    // FILE writers get the root and the item folder separately and join them
                    // themselves.
                    addFileItemUploads(zos, usedPaths, zipRoot, itemZipDir, contextIdLong, item.getId());
                } else if (type == LibraryContextItemType.DATABASE) {
                // The source string is parsed per DATABASE item, so an invalid value raises an
                // error only when the selection contains a DATABASE item, and a DDL failure for
                // one item aborts the whole archive.
                addDatabaseItemArtifacts(zos, usedPaths, zipRoot, itemZipDir, contextIdLong, item.getId(), dbArtifactSource);
                } else if (type == LibraryContextItemType.URL) {
                    String urlZipBase = zipRoot + "/" + itemZipDir;
                    // URL items are stored like codebases, as result rows with an artifact, so
                    // they share the same writer.
                    addLatestCodebaseResult(zos, usedPaths, urlZipBase, item.getId());
                } else {
                    // 其他类型暂不支持下载打包。
                    log.info("跳过不支持的上下文条目类型 {} ，不进行产物下载", new Object[]{type},
                            new LogTag("context_id", contextIdLong), new LogTag("item_id", item.getId()));
                }
            }
        }

        byte[] result = baos.toByteArray();
        // The logged count is the number of selected items, not ZIP entries; items of unsupported
        // type or without artifacts are counted too.
        log.info("[buildContextArtifactsZip] 上下文制品ZIP构建完成，ZIP大小: {} bytes，条目数：{}",
                new Object[]{result.length, items.size()}, new LogTag("context_id", contextId), new LogTag("context_item_id", contextItemId));
        return result;
    }

    // ---------------------------------------------------------------------
    // CODEBASE / URL：最新同步产物
    // ---------------------------------------------------------------------

    private void addLatestCodebaseResult(ZipOutputStream zos,
                                         Set<String> usedPaths,
                                         String zipRoot,
                                         Long itemId) throws IOException {
        // All result rows for the item are loaded and filtered in memory; an item with no rows, or
        // none with an artifact, is left out of the ZIP without an error.
        List<LibraryContextResultEntity> rows = resultRepository.findByContextItemId(itemId);
        if (rows == null || rows.isEmpty()) {
            return;
        }

        LibraryContextResultEntity latest = selectLatestArtifactBackedResult(rows);
        if (latest == null) return;

        // 按映射表+BLOB 或旧格式写入 ZIP
        writeArtifactBackedContextResultToZip(zos, usedPaths, zipRoot, itemId, latest);
    }

    /**
     * A row qualifies when it has a blob mapping id, or both non-blank file content and file name,
     * and in either case a non-blank artifact name. Among qualifying rows max picks the newest
     * createdAt, then the highest id; for two rows created at the same moment with ids 7 and 9,
     * row 9 wins.
     */
    private static LibraryContextResultEntity selectLatestArtifactBackedResult(List<LibraryContextResultEntity> rows) {
        if (rows == null || rows.isEmpty()) return null;
        // 仅挑选“带有制品（目录/文件）记录”的结果。
        return rows.stream()
                .filter(r ->
                        r.getFileMappingId() != null ||
                                (r.getFileContent() != null && !r.getFileContent().isBlank()
                                        && r.getFileName() != null && !r.getFileName().isBlank())
                )
                .filter(r -> r.getArtifactName() != null && !r.getArtifactName().isBlank())
                .max(LibraryContextArtifactsDownloadService::compareByCreatedAtThenId)
                .orElse(null);
    }

    /**
     * 写入制品结果到ZIP文件，支持目录类型和文件路径列表类型。
     *
     * <p>根据文件名类型分别处理：
     * <ul>
     *   <li>目录类型：递归复制整个目录</li>
     *   <li>文件列表类型（逗号分隔）：逐个复制文件</li>
     *   <li>单个文件：直接复制</li>
     * </ul>
     *
     * @param zos ZIP输出流
     * @param usedPaths 已使用的路径集合（避免重复）
     * @param zipBase ZIP基础路径
     * @param itemId 条目ID
     * @param latest 最新的制品结果实体
     * @throws IOException 当写入失败时
     */
    private void writeArtifactBackedContextResultToZip(ZipOutputStream zos,
                                                       Set<String> usedPaths,
                                                       String zipBase,
                                                       Long itemId,
                                                       LibraryContextResultEntity latest) throws IOException {
        // 已迁移结果：按 BLOB 映射直接写入 ZIP
        if (latest.getFileMappingId() != null) {
            // When the mapping id is set but no mapping is found, execution falls through to the
            // inline content below, so the row can still be served from fileName and fileContent.
            Optional<BusinessFileMappingEntity> mappingOpt = fileManagementHelper.findMappingByDatabaseId(latest.getFileMappingId());
            if (mappingOpt.isPresent()) {
                addMappedContextResultToZip(zos, usedPaths, zipBase, mappingOpt.get());
                return;
            }
        }

        // 尝试从fileName获取目录/文件列表路径
        String fileName = latest.getFileName();
        String fileContent = latest.getFileContent();

        // Null content with no usable mapping means nothing is written for this item.
        if (fileContent == null) return;

        // Content longer than 200 characters is cut to its first 200 plus "..." so large inline
        // payloads do not flood the log.
        log.info("[ContextResultDownload] 写入上下文结果到ZIP, fileName=[{}], fileContent=[{}], artifactsRoot={}",
                new Object[]{fileName, fileContent != null && fileContent.length() > 200 ? fileContent.substring(0, 200) + "..." : fileContent,
                        artifactsStorageRoot},
                new LogTag("item_id", itemId));
        // The shape is inferred from two fields: fileName decides whether a directory is meant,
        // fileContent whether a comma list of paths is given; a file list takes priority over a
        // directory.
        boolean isDir = isDirectoryPath(fileName);
        boolean isFileList = isCommaSeparatedFileList(fileContent);
        log.info("[ContextResultDownload] 文件路径判断, isDir={}, isFileList={}", new Object[]{isDir, isFileList},
                new LogTag("item_id", itemId));

        // When neither shape applies, fileContent is the file body itself, written as UTF-8 under
        // the flattened fileName; fileName "report.md" gives the entry zipBase + "/report.md".
        if (!isDir && !isFileList) {
            // 单个文件
            String rel = flattenArtifactPathToZipSuffix(fileName);
            String fullPath = dedupeZipPath(zipBase + "/" + rel, usedPaths);
            zos.putNextEntry(new ZipEntry(fullPath));
            zos.write(fileContent.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            return;
        }

        // 目录类型：fileName为磁盘目录路径, 直接从磁盘复制全部内容
        // 文件列表类型：从 fileName 对应目录复制指定文件
        if (isFileList) {
            // For a list, fileName serves as the base directory under the artifacts root and each
            // listed path is read from disk relative to it.
            addFileListEntriesToZip(zos, usedPaths, zipBase, fileContent, fileName);
        } else {
            // 直接从磁盘复制整个目录
            Path diskDir = extractDiskPathFromFileName(fileName);
            log.info("[ContextResultDownload] 提取磁盘目录路径, extracted diskDir={}, exists={}, isDir={}",
                    new Object[]{diskDir, diskDir != null ? Files.exists(diskDir) : null, diskDir != null ? Files.isDirectory(diskDir) : null},
                    new LogTag("item_id", itemId));
            // Directory mode copies from disk, not from fileContent; a missing directory only logs
            // a warning, so the item contributes no entries.
            if (diskDir != null && Files.isDirectory(diskDir)) {
                addDirectoryContentsToZipFlat(zos, usedPaths, zipBase, diskDir);
            } else if (isFileList) {
                addFileListEntriesToZip(zos, usedPaths, zipBase, fileContent, fileName);
            } else {
                log.warn("[ContextResultDownload] 磁盘目录不存在或非目录，跳过, fileName=[{}]", new Object[]{fileName},
                        new LogTag("item_id", itemId));
            }
        }
    }

    /**
     * 从fileName中提取磁盘目录路径。
     * 处理以下三种fileName格式:
     * 1. Unix绝对路径: /{artifactsStorageRoot}/xxx/yyy -> Paths.get("/" + artifactsStorageRoot + "/xxx/yyy")
     * 2. 相对路径: artifacts/xxx/yyy -> artifactsStorageRoot.resolve("artifacts/xxx/yyy")
     * 3. Windows绝对路径: D:/path/xxx/yyy -> Paths.get("D:/path/xxx/yyy")
     */
    private Path extractDiskPathFromFileName(String fileName) {
        // Blank input returns null, which the caller treats as a missing directory.
        if (fileName == null || fileName.isBlank()) return null;

        // 统一路径分隔符为 /
        String cleaned = fileName.trim().replace("\\", "/");
        // Both sides use forward slashes so the prefix tests behave the same for paths recorded on
        // Windows and on Unix.
        String rootStr = artifactsStorageRoot.toString().replace("\\", "/");
        log.debug("[extractDiskPath] 输入fileName=[{}], cleaned=[{}], rootStr=[{}]", new Object[]{fileName, cleaned, rootStr});

        // Windows绝对路径: D:/path/xxx/yyy (带盘符) -> 需要处理盘符并检查是否包含存储路径
        if (cleaned.matches("^[A-Za-z]:/.*")) {
            // 构建完整路径: D:/path/xxx/yyy
            String fullAbs = cleaned;

            // 去除盘符和路径分隔符，检查是否包含存储根路径
            // D:/{artifactsStorageRoot}/xxx -> {artifactsStorageRoot}/xxx
            String withoutDrive = cleaned.substring(cleaned.indexOf('/') + 1);  // 去掉 "D:"
            // A root without a drive letter keeps its leading slash here, so with a root of
            // "/srv/art" a fileName such as "D:/srv/art/x" does not match and falls through to the
            // re-rooting below.
            String winNormalizedRoot = rootStr.replaceFirst("^[A-Za-z]:/", "");  // 如果root含盘符也去掉

            log.debug("[extractDiskPath] 检测到Windows路径, withoutDrive=[{}], winNormalizedRoot=[{}]",
                    new Object[]{withoutDrive, winNormalizedRoot});

            // With a root of "D:/data/art" the stripped root is "data/art", so D:\data\art\7\out
            // matches and is used as given; "E:/tmp/out" does not match.
            if (withoutDrive.startsWith(winNormalizedRoot + "/") || withoutDrive.equals(winNormalizedRoot)) {
                // 路径包含存储根目录，直接使用
                log.info("[extractDiskPath] Windows绝对路径包含存储根目录，直接使用:{}", new Object[]{cleaned});
                return Paths.get(fullAbs).normalize();
            }

            // 路径不包含存储根目录
            // 按相对路径处理：去掉盘符后的部分整体相对于 artifactsStorageRoot 解析
            Path resolved = artifactsStorageRoot.resolve(withoutDrive).normalize();
            log.debug("[extractDiskPath] Windows路径解析结果:{}", new Object[]{resolved});
            // A drive path outside the root is treated as relative: the part after the drive is
            // resolved under the artifacts root, so "E:/tmp/out" becomes root/tmp/out.
            return resolved;
        }

        // Unix绝对路径: /{artifactsStorageRoot}/xxx/yyy 或 /xxx/yyy
        // 去掉前导斜杠进行比较
        log.debug("[extractDiskPath] 移除前导斜杠前: cleaned=[{}]", new Object[]{cleaned});
        // Every leading slash is stripped so "/srv/art/7" and "srv/art/7" compare the same way
        // against the root.
        while (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }
        log.debug("[extractDiskPath] 移除前导斜杠后: cleaned=[{}]", new Object[]{cleaned});

        // 标准化rootStr也去掉前导斜杠
        String normalizedRoot = rootStr.startsWith("/") ? rootStr.substring(1) : rootStr;
        log.debug("[extractDiskPath] 标准化根路径：[{}]，校验清理后路径是否以 [{}] 开头",
                new Object[]{normalizedRoot, normalizedRoot + "/"});

        // 检查路径是否在存储根目录下
        if (cleaned.startsWith(normalizedRoot + "/") || cleaned.equals(normalizedRoot)) {
            // 作为绝对路径直接使用（重建为绝对路径形式）
            Path result = Paths.get("/" + cleaned).normalize();
            // Example with root "/srv/art": "/srv/art/7/out" is rebuilt as the absolute
            // "/srv/art/7/out", while "7/out" misses the prefix and resolves below as root/7/out.
            // The added slash in the prefix test keeps "/srv/artx" from counting as inside the
            // root.
            log.info("[extractDiskPath] Unix绝对路径包含存储根目录，直接使用: {} -> {}", new Object[]{cleaned, result});
            return result;
        }

        // 相对路径：相对于存储根目录解析
        Path resolved = artifactsStorageRoot.resolve(cleaned).normalize();
        // Anything else is taken relative to the root; normalize collapses "." and ".." segments,
        // and the directory copier checks again that the result lies under the root.
        log.debug("[extractDiskPath] 相对路径解析结果: {} + {} -> {}", new Object[]{artifactsStorageRoot, cleaned, resolved});
        return resolved;
    }

    /**
     * 从文件列表读取指定文件内容写入ZIP。
     * 按 {baseDir}/{文件路径} 在磁盘上查找文件。
     */
    private void addFileListEntriesToZip(ZipOutputStream zos,
                                         Set<String> usedPaths,
                                         String zipBase,
                                         String commaSeparatedFiles,
                                         String baseDir) throws IOException {
        // baseDir is the result's fileName; Path.resolve returns an absolute argument unchanged,
        // so an absolute fileName is used as given and a relative one lands under the root.
        Path baseDirectory = artifactsStorageRoot.resolve(baseDir).normalize();
        // The absolute, normalized root is the boundary every listed file must stay within.
        Path root = artifactsStorageRoot.toAbsolutePath().normalize();
        // split drops trailing empty strings, and parts left blank after trimming are skipped
        // below.
        String[] files = commaSeparatedFiles.split(",");
        for (String f : files) {
            String trimmed = f.trim();
            if (trimmed.isBlank()) continue;

            // zip内路径保持原始相对结构（如 src/main/java/App.java）
            String rel = flattenArtifactPathToZipSuffix(trimmed);
            // The entry name comes from the listed path itself, flattened and deduplicated, so
            // "src/main/App.java" lands at zipBase/src/main/App.java.
            String zipPath = dedupeZipPath(zipBase + "/" + rel, usedPaths);

            // 直接用原始路径查找物理文件
            Path diskFile = baseDirectory.resolve(trimmed).normalize();
            // A listed path whose ".." segments normalize outside the root is skipped with a
            // warning rather than failing the whole archive.
            if (!diskFile.toAbsolutePath().normalize().startsWith(root)) {
                log.warn("[addFileListEntries] 文件路径超出产物根目录范围，跳过:{}", new Object[]{diskFile});
                continue;
            }
            log.info("[addFileListEntries] trimmed={}, baseDir={}, resolved={}, exists={}",
                    new Object[]{trimmed, baseDir, diskFile, Files.exists(diskFile)},
                    new LogTag("trimmed", trimmed));

            // A missing file, or a listed path that is a directory, still produces an entry
            // holding "[placeholder] " plus the listed path, so the list stays visible in the ZIP.
            if (Files.isRegularFile(diskFile)) {
                zos.putNextEntry(new ZipEntry(zipPath));
                Files.copy(diskFile, zos);
                zos.closeEntry();
            } else {
                log.warn("[addFileListEntries] 磁盘上未找到文件'{}'，写入占位符", new Object[]{diskFile});
                zos.putNextEntry(new ZipEntry(zipPath));
                zos.write(("[placeholder] " + trimmed).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
    }

    /**
     * 解析相对路径到磁盘Path。正确处理绝对路径和相对路径两种情况。
     * <ul>
     *   <li>位于存储根目录下的路径：按绝对路径使用</li>
     *   <li>相对路径（如 ".asdm/contexts/dir/file.java"）：相对于artifactsStorageRoot解析</li>
     * </ul>
     */
    private Path resolveArtifactPath(String pathStr) {
        String cleaned = pathStr.trim().replace("\\", "/");
        if (cleaned.isBlank()) return artifactsStorageRoot;
        // 去掉前导斜杠
        while (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }

        // 标准化rootStr也去掉前导斜杠
        String rootStr = artifactsStorageRoot.toString().replace("\\", "/");
        String normalizedRoot = rootStr.startsWith("/") ? rootStr.substring(1) : rootStr;
        // 检查清理后的路径是否在存储根目录下
        if (cleaned.startsWith(normalizedRoot + "/") || cleaned.equals(normalizedRoot)) {
            return Paths.get("/" + cleaned).normalize();
        }

        // 相对路径：相对于artifactsStorageRoot解析
        return artifactsStorageRoot.resolve(cleaned).normalize();
    }

    /**
     * 扁平化写入目录内容到ZIP：遍历diskDir下所有文件，
     * 按相对于产物根目录的路径写入ZIP。
     */
    private void addDirectoryContentsToZipFlat(ZipOutputStream zos,
                                                Set<String> usedPaths,
                                                String zipBase,
                                                Path diskDir) throws IOException {
        Path root = artifactsStorageRoot.toAbsolutePath().normalize();
        Path absDir = diskDir.toAbsolutePath().normalize();
        // The directory must lie under the absolute root, otherwise relativize below would yield
        // ".." segments; an out-of-root directory is skipped, not fatal.
        if (!absDir.startsWith(root)) {
            log.warn("目录路径超出产物根目录范围，跳过:{}", new Object[]{diskDir});
            return;
        }
        if (!Files.isDirectory(diskDir)) {
            log.warn("磁盘上未找到目录:{}", new Object[]{diskDir});
            return;
        }

        // Files.walk keeps directory handles open, so the stream is closed by try-with-resources;
        // by default it does not follow symbolic links.
        try (Stream<Path> stream = Files.walk(diskDir)) {
            stream.filter(Files::isRegularFile)
                    .forEach(filePath -> {
                        try {
                            // zip内路径保持原始相对结构（如 src/main/java/App.java）
                            Path relativePath = root.relativize(filePath.toAbsolutePath().normalize());
                            String inner = flattenArtifactPathToZipSuffix(relativePath.toString().replace("\\", "/"));
                            String zipEntryPath = dedupeZipPath(zipBase + "/" + inner, usedPaths);
                            zos.putNextEntry(new ZipEntry(zipEntryPath));
                            Files.copy(filePath, zos);
                            zos.closeEntry();
                        } catch (IOException ex) {
                            log.error("添加文件到ZIP失败: {}", new Object[]{filePath}, ex);
                        }
                    });
        }
    }

    /**
     * 判断fileName是否为目录路径。
     * 如果路径以斜杠结尾，或者包含路径分隔符且不包含文件扩展名，则认为是目录。
     */
    private boolean isDirectoryPath(String fileName) {
        if (fileName == null || fileName.isBlank()) return false;

        String trimmed = fileName.trim();

        // 如果路径以斜杠结尾，明确是目录
        if (trimmed.endsWith("/") || trimmed.endsWith("\\")) {
            return true;
        }

        // 如果包含路径分隔符但不包含文件扩展名，可能是目录
        boolean hasSeparator = trimmed.contains("/") || trimmed.contains("\\");
        // Any dot counts as an extension unless it is the last character: "out/build" is a
        // directory, "out/app.jar" is not, and "out/v1.2/dist" is also judged a file because of
        // the dot in a folder name. A name without any separator is never a directory unless it
        // ends with a slash.
        boolean hasFileExtension = trimmed.contains(".") && !trimmed.endsWith(".");

        // 如果包含路径分隔符且没有文件扩展名，是目录
        return hasSeparator && !hasFileExtension;
    }

    /**
     * 判断fileContent是否为逗号分隔的文件路径列表。
     * 文件路径列表的特征:
     * - 由逗号分隔的一个或多个路径组成
     * - 路径包含文件扩展名或路径分隔符
     * - 内容不包含换行符(区别于普通文本字段)
     */
    private boolean isCommaSeparatedFileList(String content) {
        // Content with any CR or LF is treated as a text body. Otherwise every comma part must be
        // non-blank and contain a slash, backslash or dot: "a.java, src/b" is a list, "a,,b" is
        // not, and "," splits to an empty array and is rejected. Single-line text such as "done."
        // also passes, since one dot is enough.
        if (content == null || content.isBlank()) return false;
        // 如果包含换行符,可能是普通文本,不是文件列表
        if (content.contains("\n") || content.contains("\r")) return false;
        // 按逗号拆分
        String[] parts = content.split(",");
        // 至少需要1部分
        if (parts.length < 1) return false;
        // 逐个检查每个部分是否像文件路径
        return Arrays.stream(parts).allMatch(p -> {
            String t = p.trim();
            // A blank middle part, as in "a.java, ,b.java", fails the whole list; trailing commas
            // were already dropped by split.
            if (t.isBlank()) return false;
            // 路径应该包含路径分隔符或文件扩展名
            return t.contains("/") || t.contains("\\") || t.contains(".");
        });
    }

    /**
     * 递归写入指定目录下的全部文件到 ZIP。
     * 目录下路径信息保持不变。
     */
    private void addDirectoryContentsToZip(ZipOutputStream zos,
                                           Set<String> usedPaths,
                                           String zipRoot,
                                           String itemFolder,
                                           String directoryPath) throws IOException {
        String cleanPath = directoryPath.trim();

        // 处理路径：移除前导斜杠，转换为相对路径
        while (cleanPath.startsWith("/")) {
            cleanPath = cleanPath.substring(1);
        }

        // 相对于产物根目录解析目录路径
        Path diskDir = artifactsStorageRoot.resolve(cleanPath).normalize();

        // 防止越界
        Path root = artifactsStorageRoot.toAbsolutePath().normalize();
        Path absDir = diskDir.toAbsolutePath().normalize();
        if (!absDir.startsWith(root)) {
            log.warn("目录路径超出产物根目录范围，跳过: {}", new Object[]{diskDir});
            return;
        }

        if (!Files.isDirectory(diskDir)) {
            log.warn("磁盘上未找到目录: {}", new Object[]{diskDir});
            return;
        }

        try (Stream<Path> stream = Files.walk(diskDir)) {
            stream.filter(Files::isRegularFile)
                    .forEach(filePath -> {
                        try {
                            // 相对于产物根目录计算相对路径，保持原始目录结构
                            Path relativePath = root.relativize(filePath.normalize());
                            String inner = flattenArtifactPathToZipSuffix(relativePath.toString().replace("\\", "/"));
                            String zipEntryPath = dedupeZipPath(zipRoot + "/" + itemFolder + "/" + inner, usedPaths);
                            zos.putNextEntry(new ZipEntry(zipEntryPath));
                            Files.copy(filePath, zos);
                            zos.closeEntry();
                        } catch (IOException ex) {
                            log.error("添加文件到ZIP失败: {}", new Object[]{filePath}, ex);
                        }
                    });
        }
    }

    /** 写入“文本/文件”文件列表：用 zipOutputStream + zipEntry + 相对路径。 */
    private void addFileItemUploads(ZipOutputStream zos,
                                    Set<String> usedPaths,
                                    String zipRoot,
                                    String itemFolder,
                                    Long contextId,
                                    Long itemId) throws IOException {
        // Uploads come newest first, so when two uploads produce the same entry name the newer one
        // keeps the plain name and the older gets " (2)".
        List<LibraryContextItemFileUploadEntity> uploads = uploadRepository
                .findByContextIdAndContextItemIdOrderByUploadedAtDesc(contextId, itemId);
        // A null list is tolerated; an empty one adds nothing.
        if (uploads == null) return;

        for (LibraryContextItemFileUploadEntity upload : uploads) {
            if (upload == null || upload.getId() == null) continue;

            // 优先使用已迁移到BLOB的数据进行下载
            if (upload.getFileMappingId() != null) {
                // Uploads with a mapping id are read only from blob storage: if the mapping is not
                // found the upload is skipped and never falls back to the disk copy.
                Optional<BusinessFileMappingEntity> mapping = fileManagementHelper.findMappingByDatabaseId(upload.getFileMappingId());
                if (mapping.isPresent()) {
                    addMappedFileUploadToZip(zos, usedPaths, zipRoot, itemFolder, mapping.get());
                }
                continue;
            }

            // 向后兼容旧数据：继续使用旧格式下载
            addLegacyFileUploadToZip(zos, usedPaths, zipRoot, itemFolder, upload);
        }
    }

    /**
     * 旧格式文件上传下载（向后兼容）
     */
    private void addLegacyFileUploadToZip(ZipOutputStream zos,
                                           Set<String> usedPaths,
                                           String zipRoot,
                                           String itemFolder,
                                           LibraryContextItemFileUploadEntity upload) throws IOException {
        // 压缩包：把 entry 文件列表展开写入；非压缩包：直接写入单文件
        if (Boolean.TRUE.equals(upload.getIsArchive())) {
            // Archive uploads were unpacked on disk; their entries come in relative-path order and
            // each is read from under the extracted root.
            List<LibraryContextItemFileUploadEntryEntity> entries = uploadEntryRepository.findByUploadIdOrderByRelativePathAsc(upload.getId());
            if (entries == null || entries.isEmpty()) return;

            for (LibraryContextItemFileUploadEntryEntity entry : entries) {
                if (entry == null) continue;
                // An entry's relative path is preferred over its bare file name, which keeps its
                // folder structure inside the item folder.
                String entryRel = flattenArtifactPathToZipSuffix(firstNonBlank(entry.getRelativePath(), entry.getFileName()));
                String zipPath = dedupeZipPath(zipRoot + "/" + itemFolder + "/" + entryRel, usedPaths);
                // This throws IllegalArgumentException for a blank path or one escaping the root,
                // which aborts the whole ZIP, while a file that is merely missing is skipped just
                // below.
                Path disk = resolveFileUploadEntryPath(upload, entry);
                if (!Files.isRegularFile(disk)) {
                    log.warn("磁盘上未找到文件上传条目，跳过: {}", new Object[]{disk});
                    continue;
                }
                zos.putNextEntry(new ZipEntry(zipPath));
                Files.copy(disk, zos);
                zos.closeEntry();
            }
            return;
        }

        // A single upload is named by its original filename, then its stored name, then "upload-"
        // plus the id, as one sanitized segment, so "docs/a.txt" is written as "docs-a.txt".
        String uploadName = sanitizeZipSegment(firstNonBlank(upload.getOriginalFilename(), upload.getStoredFilename(), "upload-" + upload.getId()));
        String zipPath = dedupeZipPath(zipRoot + "/" + itemFolder + "/" + uploadName, usedPaths);
        // Same rule as above: a bad stored path throws, a missing file only logs a warning.
        Path disk = resolveSingleUploadPath(upload);
        if (!Files.isRegularFile(disk)) {
            log.warn("磁盘上未找到上传文件，跳过: {}", new Object[]{disk});
            return;
        }
        zos.putNextEntry(new ZipEntry(zipPath));
        Files.copy(disk, zos);
        zos.closeEntry();
    }

    /**
     * 从BLOB存储写入文件上传到ZIP
     */
    private void addMappedFileUploadToZip(ZipOutputStream zos,
                                           Set<String> usedPaths,
                                           String zipRoot,
                                           String itemFolder,
                                            BusinessFileMappingEntity mapping) throws IOException {
        // 压缩包：把 entry 文件列表展开写入；非压缩包：直接写入单文件
        if (mapping.getBlobKind() == BlobKind.ARCHIVE) {
            // Each archive entry is streamed separately from blob storage; a blank entry path
            // takes the name "file", deduplicated if it repeats.
            List<FileEntryInfo> entries = fileManagementHelper.getArchiveEntries(mapping.getGuid());
            for (FileEntryInfo entry : entries) {
                String entryRel = flattenArtifactPathToZipSuffix(firstNonBlank(entry.getEntryPath(), "file"));
                String zipPath = dedupeZipPath(zipRoot + "/" + itemFolder + "/" + entryRel, usedPaths);
                FileDownloadResult download = fileManagementHelper.downloadEntry(mapping.getGuid(), entry.getEntryPath());
                // Each download stream is closed per entry by try-with-resources; the entry is
                // opened only after the stream is obtained, so a stream that cannot be opened adds
                // no entry.
                try (InputStream in = download.getInputStream()) {
                    zos.putNextEntry(new ZipEntry(zipPath));
                    in.transferTo(zos);
                    zos.closeEntry();
                }
            }
            return;
        }

        // Non-archive blobs use the original filename or "upload-" plus the guid, sanitized into
        // one segment.
        String uploadName = sanitizeZipSegment(firstNonBlank(mapping.getOriginalFilename(), "upload-" + mapping.getGuid()));
        String zipPath = dedupeZipPath(zipRoot + "/" + itemFolder + "/" + uploadName, usedPaths);
        FileDownloadResult download = fileManagementHelper.downloadFile(mapping.getGuid());
        try (InputStream in = download.getInputStream()) {
            zos.putNextEntry(new ZipEntry(zipPath));
            in.transferTo(zos);
            zos.closeEntry();
        }
    }

    /**
     * Works like the upload variant but writes directly under zipBase, which already includes the
     * item folder, and names a non-archive blob "context-result" when it has no original filename.
     */
    private void addMappedContextResultToZip(ZipOutputStream zos,
                                              Set<String> usedPaths,
                                              String zipBase,
                                              BusinessFileMappingEntity mapping) throws IOException {
        // 压缩包：展开写入；非压缩包：写入 fileName
        if (mapping.getBlobKind() == BlobKind.ARCHIVE) {
            List<FileEntryInfo> entries = fileManagementHelper.getArchiveEntries(mapping.getGuid());
            for (FileEntryInfo entry : entries) {
                String entryRel = flattenArtifactPathToZipSuffix(firstNonBlank(entry.getEntryPath(), "file"));
                String zipPath = dedupeZipPath(zipBase + "/" + entryRel, usedPaths);
                FileDownloadResult download = fileManagementHelper.downloadEntry(mapping.getGuid(), entry.getEntryPath());
                try (InputStream in = download.getInputStream()) {
                    zos.putNextEntry(new ZipEntry(zipPath));
                    in.transferTo(zos);
                    zos.closeEntry();
                }
            }
            return;
        }

        String fileName = sanitizeZipSegment(firstNonBlank(mapping.getOriginalFilename(), "context-result"));
        String zipPath = dedupeZipPath(zipBase + "/" + fileName, usedPaths);
        FileDownloadResult download = fileManagementHelper.downloadFile(mapping.getGuid());
        try (InputStream in = download.getInputStream()) {
            zos.putNextEntry(new ZipEntry(zipPath));
            in.transferTo(zos);
            zos.closeEntry();
        }
    }

    // ---------------------------------------------------------------------
    // DATABASE：默认同步产物 / 可选 DDL 聚合下载
    // ---------------------------------------------------------------------

    private void addDatabaseItemArtifacts(ZipOutputStream zos,
                                          Set<String> usedPaths,
                                          String zipRoot,
                                          String itemFolder,
                                          Long contextId,
                                          Long itemId,
                                          String dbArtifactSource) throws IOException {
        // DATABASE 类型：允许下载最新的“同步产物”（library_context_results 的目录/文件），或下载“同构化 DDL”聚合 sql 文件。
        DbArtifactSource source = DbArtifactSource.fromNullable(dbArtifactSource);
        // DDL mode ignores result rows entirely and throws when the item has no DDL.
        if (source == DbArtifactSource.DDL) {
            addDatabaseItemMergedDdlSql(zos, usedPaths, zipRoot, itemFolder, contextId, itemId);
            return;
        }

        // results（默认）：走“带制品记录”的同步结果（library_context_results），按 file_mapping_id / file_content 选择最新记录下载。
        List<LibraryContextResultEntity> resultRows = resultRepository.findByContextItemId(itemId);
        // Same selection as CODEBASE: the newest row with an artifact, by createdAt then id; a
        // null list is handled by the selector.
        LibraryContextResultEntity latestResult = selectLatestArtifactBackedResult(resultRows);
        if (latestResult == null) {
            log.info("跳过数据库上下文条目（library_context_results中无同步产物）",
                    new LogTag("context_id", contextId), new LogTag("item_id", itemId));
            return;
        }

        // Results mode writes files directly under context/item, the same layout as CODEBASE.
        String zipBase = zipRoot + "/" + itemFolder;
        writeArtifactBackedContextResultToZip(zos, usedPaths, zipBase, itemId, latestResult);
    }

    private void addDatabaseItemMergedDdlSql(ZipOutputStream zos,
                                             Set<String> usedPaths,
                                             String zipRoot,
                                             String itemFolder,
                                             Long contextId,
                                             Long itemId) throws IOException {
        // 读取该条目下所有 active 范围表的同构化 DDL，按稳定顺序（tableName）拼接输出为 ddl.sql。
        List<LibraryContextItemDatabaseEntity> rows = databaseRepository
                .findByContextIdAndContextItemIdAndStatusOrderByTableName(contextId, itemId, LibraryContextItemStatus.ACTIVE.getCode());
        // Unlike the other writers, an item without DDL throws, which aborts the whole download
        // including every other item.
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("No DDL found for database context item: " + itemId);
        }

        // Rows arrive ordered by table name, so the script comes out in the same order on every
        // run.
        StringBuilder sb = new StringBuilder(/*初始容量*/ 8 * 1024);
        for (LibraryContextItemDatabaseEntity row : rows) {
            if (row == null) continue;
            String ddl = row.getDdl();
            if (ddl == null || ddl.isBlank()) continue;
            String trimmed = ddl.trim();
            sb.append(trimmed);
            // Each DDL is trimmed and given one terminating semicolon if it lacks one, then a
            // blank line: "CREATE TABLE a (id int)" becomes "CREATE TABLE a (id int);" followed by
            // two newlines.
            if (!trimmed.endsWith(";")) {
                sb.append(';');
            }
            sb.append("\n\n");
        }

        // Rows that exist but all carry blank DDL leave the builder empty and get the same error.
        if (sb.isEmpty()) {
            throw new IllegalArgumentException("No DDL found for database context item: " + itemId);
        }

        // The script is named ddl.sql inside the item folder, deduplicated if two items share a
        // folder name.
        String zipPath = dedupeZipPath(zipRoot + "/" + itemFolder + "/ddl.sql", usedPaths);
        zos.putNextEntry(new ZipEntry(zipPath));
        zos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Maps the optional source string to one of two download modes for DATABASE items.
     */
    private enum DbArtifactSource {
        RESULTS,
        DDL;

        static DbArtifactSource fromNullable(String raw) {
            if (raw == null || raw.isBlank()) {
                return RESULTS;
            }
            // Matching is trimmed and case-insensitive with a fixed locale: " DDL " selects DDL,
            // "Results" selects RESULTS, and any other value such as "xml" throws.
            String key = raw.trim().toLowerCase(Locale.ROOT);
            return switch (key) {
                case "auto", "result", "results" -> RESULTS;
                case "ddl", "item-database", "item_database", "database" -> DDL;
                default -> throw new IllegalArgumentException("Invalid dbArtifactSource: " + raw + " (allowed: results|ddl)");
            };
        }
    }

    // ---------------------------------------------------------------------
    // 路径解析与安全校验
    // ---------------------------------------------------------------------

    private Path resolveSingleUploadPath(LibraryContextItemFileUploadEntity upload) {
        // Resolves the stored relative path under the root; a blank path throws, and
        // enforceUnderRoot throws for a path escaping the root.
        Path p = artifactsStorageRoot.resolve(requireNonBlank(upload.getRelativePath(), "relativePath")).normalize();
        return enforceUnderRoot(p);
    }

    private Path resolveFileUploadEntryPath(LibraryContextItemFileUploadEntity upload,
                                           LibraryContextItemFileUploadEntryEntity entry) {
        // For archive entries the extracted root is preferred, falling back to the upload's own
        // path; the entry's relative path is then appended to it.
        String rootRel = requireNonBlank(firstNonBlank(upload.getExtractedRootRelativePath(), upload.getRelativePath()),
                "extractedRootRelativePath/relativePath");
        String entryRel = requireNonBlank(entry.getRelativePath(), "entry.relativePath");
        Path p = artifactsStorageRoot.resolve(rootRel).resolve(entryRel).normalize();
        return enforceUnderRoot(p);
    }

    /**
     * Returns the absolute normalized path when it stays within the absolute root; Path.startsWith
     * compares whole name elements, so "/srv/artx" is not inside "/srv/art".
     */
    private Path enforceUnderRoot(Path candidate) {
        Path root = artifactsStorageRoot.toAbsolutePath().normalize();
        Path abs = candidate.toAbsolutePath().normalize();
        if (!abs.startsWith(root)) {
            throw new IllegalArgumentException("Illegal file path outside artifacts root: " + candidate);
        }
        return abs;
    }

    // ---------------------------------------------------------------------
    // 通用工具
    // ---------------------------------------------------------------------

    private static int compareByCreatedAtThenId(LibraryContextResultEntity a, LibraryContextResultEntity b) {
        // Null entries and null timestamps sort lowest, so max prefers any row with a timestamp;
        // ties on time, or both times missing, fall back to the id, and a missing id makes the
        // pair compare equal.
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;

        LocalDateTime at = a == null ? null : a.getCreatedAt();
        LocalDateTime bt = b == null ? null : b.getCreatedAt();
        if (at == null && bt == null) {
            Long aid = a == null ? null : a.getId();
            Long bid = b == null ? null : b.getId();
            if (aid != null && bid != null) return Long.compare(aid, bid);
            return 0;
        }
        if (at == null) return -1;
        if (bt == null) return 1;

        int cmp = at.compareTo(bt);
        if (cmp != 0) return cmp;
        Long aid = a.getId();
        Long bid = b.getId();
        if (aid != null && bid != null) return Long.compare(aid, bid);
        return 0;
    }

    /**
     * Surrounding spaces are trimmed; blank input, non-numbers and values outside the long range
     * all give null instead of an exception.
     */
    private static Long parseLongIdOrNull(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the first argument that is non-null and not blank, unchanged and untrimmed, or null
     * when none is; callers pass a literal last argument so they always get a usable fallback.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    /**
     * Used for stored paths, where a blank value would otherwise resolve to the root itself.
     */
    private static String requireNonBlank(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + field);
        }
        return value;
    }

    /** 清洗 ZIP 目录段：去掉路径分隔与控制字符，避免产生目录穿越。 */
    private static String sanitizeZipSegment(String raw) {
        // Null and blank input become "unknown".
        String s = raw == null ? "" : raw.trim();
        if (s.isBlank()) return "unknown";
        s = s.replace("\\", "/");
        s = s.replaceAll("[\\r\\n\\t]", " ");
        // Separators become dashes so a name never adds a folder level: a/b\c turns into "a-b-c".
        s = s.replaceAll("/+", "-");
        // Runs of dots shrink to one and leading dots are dropped, so "..hidden" becomes "hidden"
        // and "x...y" becomes "x.y"; a name made only of dots ends up "unknown".
        s = s.replaceAll("\\.\\.+", ".");
        while (s.startsWith(".")) s = s.substring(1);
        s = s.trim();
        return s.isBlank() ? "unknown" : s;
    }

    /**
     * Matches one or more leading groups of digits, the literal context-item-codebase and one
     * further segment, ignoring case; "12/context-item-codebase/ab/src/x.java" loses its first
     * three segments.
     */
    private static final Pattern SYNC_ARTIFACT_DIR_PREFIX =
            Pattern.compile("^(?:\\d+/context-item-codebase/[^/]+/)+", Pattern.CASE_INSENSITIVE);

    /**
     * 将制品路径转换为 ZIP 内相对路径后缀：去掉 .asdm/contexts/ 等前缀及同步产物目录前缀，
     * 其余目录层级保留并做安全清洗。
     */
    private static String flattenArtifactPathToZipSuffix(String raw) {
        // Blank input becomes "unknown.txt".
        if (raw == null || raw.isBlank()) return "unknown.txt";

        String p = raw.trim().replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);

        String lower = p.toLowerCase(Locale.ROOT);
        // Only the first marker found is cut, at its first occurrence, along with everything
        // before it; the dotted marker is tried first and the undotted one catches paths written
        // without the dot. For "/data/.asdm/contexts/5/context-item-codebase/ab/src/App.java" this
        // leaves "5/context-item-codebase/ab/src/App.java".
        for (String marker : new String[]{".asdm/contexts/", "asdm/contexts/"}) {
            int idx = lower.indexOf(marker);
            if (idx >= 0) {
                p = p.substring(idx + marker.length());
                while (p.startsWith("/")) p = p.substring(1);
                lower = p.toLowerCase(Locale.ROOT);
                break;
            }
        }

        Matcher m;
        // A fresh matcher is built on each pass because p changes; the anchored pattern drops the
        // sync prefix, turning the example above into "src/App.java", and the loop ends once no
        // leading prefix remains.
        while ((m = SYNC_ARTIFACT_DIR_PREFIX.matcher(p)).find()) {
            p = p.substring(m.end());
            while (p.startsWith("/")) p = p.substring(1);
        }

        // A path that was nothing but prefix becomes "unknown.txt".
        if (p.isBlank()) return "unknown.txt";
        return normalizeZipRelativePath(p);
    }

    /** 基于相对路径构建 zip 安全路径；保留原始目录层级，仅做安全清洗。 */
    private static String normalizeZipRelativePath(String fileName) {
        String raw = fileName == null ? "" : fileName.trim();
        if (raw.isBlank()) return "unknown.txt";
        String p = raw.replace("\\", "/");

        // A trailing slash marks a directory placeholder, which becomes an index.md entry: "docs/"
        // maps to "docs/index.md".
        boolean endedWithSlash = p.endsWith("/");
        while (p.startsWith("/")) p = p.substring(1);

        String[] parts = p.split("/");
        List<String> safe = new ArrayList<>();
        for (String part : parts) {
            // Empty, "." and ".." segments are dropped, so "src/./../App.java" becomes
            // "src/App.java" and no segment can climb above the entry's base.
            if (part.isBlank() || ".".equals(part) || "..".equals(part)) continue;
            // Each remaining segment is cleaned on its own, which also strips leading dots, so
            // ".git/config" becomes "git/config".
            String seg = sanitizeZipSegment(part);
            if (!seg.isBlank()) safe.add(seg);
        }
        if (safe.isEmpty()) return "unknown.txt";

        String joined = String.join("/", safe);
        if (endedWithSlash) return joined + "/index.md";
        return joined;
    }

    /** 若 zip 内条目路径重复，则自动追加序号避免覆盖。 */
    private static String dedupeZipPath(String candidate, Set<String> used) {
        String path = candidate;
        // add returns false for a name already taken, so the first caller gets the plain name.
        if (used.add(path)) return path;
        // The extension is split off only when the last dot lies after the last slash: "c/i/a.txt"
        // retries as "c/i/a (2).txt", while "c/v1.0/README" retries as "c/v1.0/README (2)".
        int dot = path.lastIndexOf('.');
        String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
        String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        // Suffixes 2 through 9999 are tried in turn.
        for (int i = 2; i < 10_000; i++) {
            String next = base + " (" + i + ")" + ext;
            if (used.add(next)) return next;
        }
        // Past that, a random UUID suffix is used and recorded so later calls also avoid it.
        String next = base + " (" + UUID.randomUUID() + ")" + ext;
        used.add(next);
        return next;
    }
}
