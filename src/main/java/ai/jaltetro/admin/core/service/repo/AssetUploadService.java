/*
 * Takes an uploaded zip, reads the manifest.json at its root, checks the zip name against the
 * manifest's registry_id and rejects any registry_id already on record, then writes the zip under
 * the storage path. It saves one asset_registry_info row, then replaces the command-scenario rows
 * for that asset, and returns the file's name, size, access URL and upload time. All checks run
 * before anything is written to disk or the database. The mapping step looks up the row that was
 * just saved to get its id, so the registry save must come first.
 */
package ai.jaltetro.admin.core.service.repo;

import ai.jaltetro.admin.core.dto.repo.ToolsetManifest;
import ai.jaltetro.admin.core.dto.repo.UploadToolsetResponse;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.entity.asset.CommandScenarioEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.mapper.asset.CommandScenarioMapper;
import ai.jaltetro.admin.core.repository.asset.AssetRegistryInfoRepository;
import ai.jaltetro.admin.core.repository.asset.CommandScenarioRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 资产上传服务
 * 负责处理资产上传逻辑，包括文件存储和元数据保存
 */
@Service
public class AssetUploadService {

    private static final LoggerUtil log = LoggerUtil.of(AssetUploadService.class);

    /**
     * ISO_INSTANT renders an Instant in UTC with a trailing Z; this is the uploadedAt value sent
     * back in the response.
     */
    private static final DateTimeFormatter ISO_FORMATTER =
        DateTimeFormatter.ISO_INSTANT;

    // 注册层级为project
    private static final String REGISTRY_LEVEL_PROJECT = "project";

    // manifest.json 文件名
    private static final String MANIFEST_FILE_NAME = "manifest.json";

    // manifest.json 允许的最大字节数
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;

    /**
     * Root directory; each call appends its own storageDir beneath it. The default after the colon
     * applies only when the property is unset.
     */
    @Value("${app.artifacts.storage-path:/data/artifacts}")
    private String artifactsStoragePath;
    
    /**
     * Prefix for the access URL, used only when the request context has no base URL.
     */
    @Value("${app.artifacts.base-url:https://artifacts.example/_artifacts}")
    private String artifactsBaseUrl;


    private final AssetRegistryInfoRepository assetRegistryInfoRepository;
    private final CommandScenarioRepository commandScenarioRepository;
    private final ProjectRepository projectRepository;
    private final ObjectMapper objectMapper;

    public AssetUploadService(
            AssetRegistryInfoRepository assetRegistryInfoRepository,
            CommandScenarioRepository commandScenarioRepository,
            ProjectRepository projectRepository) {
        this.assetRegistryInfoRepository = assetRegistryInfoRepository;
        this.commandScenarioRepository = commandScenarioRepository;
        this.projectRepository = projectRepository;
        // The mapper is built here with default settings, so any Spring-configured ObjectMapper
        // settings do not reach manifest parsing.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * 根据projectUid获取项目GUID
     * @param projectUid 项目UID
     * @return 项目GUID，如果未指定projectUid或项目不存在则返回null
     */
    private String resolveProjectGuid(String projectUid) {
        // A null or empty uid means "no project" and skips the lookup.
        if (projectUid == null || projectUid.isEmpty()) {
            return null;
        }
        // Also returns null when no project has this uid; uploadAsset tells the two cases apart by
        // checking projectUid itself.
        return projectRepository.findByProjectUid(projectUid)
            .map(ProjectEntity::getGuid)
            .orElse(null);
    }

    /**
     * 上传资产文件
     * @param file 上传的文件
     * @param projectUid 项目唯一标识
     * @param collectionUid 工作空间唯一标识
     * @param isShare 是否共享
     * @param currentUser 当前用户
     * @param configType 配置类型（用于保存到 asset_registry_info 表）
     * @param storageDir 存储子目录（用于拼接文件路径和访问路径）
     * @return 上传响应
     */
    @Transactional
    public UploadToolsetResponse uploadAsset(
            MultipartFile file,
            String projectUid,
            String collectionUid,
            Boolean isShare,
            String currentUser,
            String configType,
            String storageDir) throws IOException {

        // 验证参数
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("File cannot be empty");
        }

        String originalFilename = file.getOriginalFilename();
        if (originalFilename == null || originalFilename.isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty");
        }

        // The check ignores case, so "Tool.ZIP" passes. The substring on the next line cuts the
        // last four characters and relies on this check having passed.
        if (!originalFilename.toLowerCase().endsWith(".zip")) {
            throw new IllegalArgumentException("Only .zip files are allowed");
        }

        // 1. 从上传文件中解析 manifest.json
        // 移除ZIP文件名的扩展名
        String zipFileName = originalFilename.substring(0, originalFilename.length() - 4);

        // Returns null when the archive has no root manifest.json. Throws IllegalArgumentException
        // for a manifest that does not map onto the DTO or is over the size limit.
        ToolsetManifest manifest = parseManifestFromZip(file);

        // 验证必要字段
        if (manifest == null || manifest.getRegistryId() == null || manifest.getRegistryId().isEmpty()) {
            throw new IllegalArgumentException("manifest.json not found or registry_id is missing in the zip file");
        }
        String registryId = manifest.getRegistryId();

        // 校验zip文件名与registry_id的一致性
        if (!zipFileName.equals(registryId)) {
            // The comparison is exact and case-sensitive. "my-tool.ZIP" gives "my-tool" and
            // matches registry_id "my-tool", but "My-Tool.zip" does not.
            throw new IllegalArgumentException(String.format(
                "Please modify the zip file name to match the registry_id in manifest.json. Expected: '%s.zip', Actual: '%s'",
                registryId, originalFilename));
        }

        // 将projectUid转换为projectGuid
        String projectGuid = resolveProjectGuid(projectUid);
        // A uid that is given but not found is an error. An absent uid continues with a null
        // projectGuid, and the row is stored with no project.
        if (projectGuid == null && projectUid != null && !projectUid.isEmpty()) {
            throw new IllegalArgumentException(
                "Project not found for projectUid: " + projectUid);
        }

        // 2. 校验registry_id是否已存在
        // 如果查询出多条记录，说明存在数据质量问题，应抛出异常提示
        Optional<AssetRegistryInfoEntity> existingEntity;
        // An Optional single-result query throws IncorrectResultSizeDataAccessException when more
        // than one row matches. That case becomes a user-facing duplicate error here.
        try {
            existingEntity = assetRegistryInfoRepository.findByRegistryId(registryId);
        } catch (IncorrectResultSizeDataAccessException e) {
            // 查询出多条记录，说明存在数据质量问题
            throw new IllegalArgumentException(String.format(
                "Registry ID '%s' 已存在重复记录，请修改 registry ID 后重新上传！系统检测到存在重复的注册信息。",
                registryId));
        }

        // Any existing record rejects the upload. The three branches only choose the message:
        // another project, the same project, or a record with no project.
        if (existingEntity.isPresent()) {
            AssetRegistryInfoEntity existing = existingEntity.get();
            String existingProject = existing.getAffiliatedProject();
            String existingConfigType = existing.getConfigType();

            // 场景1：该资产已归属于其他项目
            if (existingProject != null && !existingProject.equals(projectGuid)) {
                throw new IllegalArgumentException(String.format(
                    "Registry ID '%s' already exists as %s in another project, please modify the registry ID and re-upload! (Suggestion: Use team/project abbreviation as prefix, e.g., ipdo-context-builder)",
                    registryId, existingConfigType));
            }

            // 场景2：该资产是当前项目下资产，则该项目团队下不能重名
            if (existingProject != null && existingProject.equals(projectGuid)) {
                throw new IllegalArgumentException(String.format(
                    "Registry ID '%s' already exists as %s in this project, please modify the registry ID and re-upload! ",
                    registryId, existingConfigType));
            }

            // 场景3：该资产未归属任何项目
            throw new IllegalArgumentException(String.format(
                "Registry ID '%s' already exists as %s, please modify the registry ID and re-upload! (Suggestion: Use team/project abbreviation as prefix, e.g., ipdo-context-builder)",
                registryId, existingConfigType));
        }

        // 3. 校验通过后，才创建目录和保存文件
        // 使用清理后的原始文件名作为保存文件名
        String sanitizedFilename = sanitizeFilename(originalFilename);

        // 确保存储目录存在（使用传入的 storageDir）
        Path targetDir = Paths.get(artifactsStoragePath, storageDir);
        // createDirectories also creates any missing parent folders under artifactsStoragePath.
        if (!Files.exists(targetDir)) {
            Files.createDirectories(targetDir);
            log.info("创建资产目录：{}", new Object[]{targetDir});
        }

        // 保存文件
        Path targetPath = targetDir.resolve(sanitizedFilename);
        // REPLACE_EXISTING overwrites a file with the same cleaned name in the same storageDir.
        Files.copy(file.getInputStream(), targetPath, StandardCopyOption.REPLACE_EXISTING);
        log.info("保存资产文件成功：targetPath={}, fileSize={}", new Object[]{targetPath, file.getSize()});

        // 构建下载URL（使用传入的 storageDir 和文件名）
        String relativeUrl = String.format("/_artifacts/%s/%s",
                storageDir, sanitizedFilename);

        // 4. 构建和保存到数据库（根据configType存储到asset_registry_info表）
        // 时间戳格式化为 ISO 8601
        String uploadedAt = ISO_FORMATTER.format(Instant.now());

        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        // 设置基础字段
        entity.setRegistryLevel(REGISTRY_LEVEL_PROJECT);
        entity.setRegistryId(registryId);
        entity.setConfigType(configType);

        // 设置其他字段 - 使用projectGuid
        entity.setAffiliatedOrganization(collectionUid);
        entity.setAffiliatedProject(projectGuid);
        entity.setGuid(getOrGenerateGuid(manifest.getGuid()));
        entity.setName(manifest.getName());
        entity.setDescription(manifest.getDescription());
        entity.setVersion(manifest.getVersion());
        // 设置下载URL
        entity.setDownloadUrl(sanitizedFilename);
        entity.setPath(String.format("_artifacts/%s", storageDir));
        // 设置入口点
        entity.setEntryPoint(manifest.getEntryPoint());
        // 将commands转换为逗号分隔的字符串存储
        entity.setCommands(manifest.getCommands() != null ? String.join(",", manifest.getCommands().keySet()) : null);
        // 设置scenario字段，未指定时默认为"开发"
        String scenario = manifest.getScenario();
        // A missing or blank scenario is stored as the default "开发".
        entity.setScenario((scenario != null && !scenario.isBlank()) ? scenario : "开发");
        // 设置共享标记以及创建和更新人
        entity.setIsShare(isShare != null && isShare);
        // When no user is given, created-by and updated-by both fall back to "System".
        entity.setCreatedBy(currentUser != null ? currentUser : "System");
        entity.setUpdatedBy(currentUser != null ? currentUser : "System");

        // 存储到ASSET_REGISTRY_INFO表
        assetRegistryInfoRepository.save(entity);

        // The command-scenario mappings are saved after this, because that step reads the saved
        // row back to get its numeric id.
        log.info("保存资产注册信息到数据库, configType={}",
                new Object[]{configType},
                new LogTag("registry_id", registryId),
                new LogTag("project_uid", projectUid),
                new LogTag("project_guid", projectGuid),
                new LogTag("collection_uid", collectionUid));

        // 保存命令场景映射
        saveCommandScenarioMappings(manifest.getCommands(), configType, registryId, currentUser);

        // 5. 构建响应 - 优先使用当前请求的 base URL
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        String accessUrl;

        // With a request base URL the result is base + "/_artifacts/tools/a.zip". Without one it
        // is the configured prefix + "/tools/a.zip" (for storageDir "tools" and file "a.zip").
        if (currentBaseUrl != null) {
            // 使用当前请求的 base URL
            accessUrl = currentBaseUrl + relativeUrl;
        } else {
            // 使用配置的 artifactsBaseUrl
            accessUrl = artifactsBaseUrl + "/" + storageDir + "/" + sanitizedFilename;
        }

        // Returns the cleaned file name, not the original, along with the upload size in bytes.
        return new UploadToolsetResponse(
                sanitizedFilename,
                file.getSize(),
                accessUrl,
                uploadedAt);
    }

    /**
     * 从 zip 文件中解析 manifest.json
     * 仅在zip文件根目录中查找manifest.json文件，不接受其他层级的同名文件
     */
    private ToolsetManifest parseManifestFromZip(MultipartFile zipFile) throws IOException {
        boolean manifestFoundInRoot = false;
        String manifestContent = null;

        // Reads the upload as a separate stream, closed by try-with-resources. The copy to disk
        // later opens the upload again.
        try (ZipInputStream zis = new ZipInputStream(zipFile.getInputStream())) {
            ZipEntry entry;
            // Entries are scanned in archive order and the loop stops at the first match. Only an
            // entry named exactly "manifest.json" counts, so "dir/manifest.json" or
            // "./manifest.json" is not accepted.
            while ((entry = zis.getNextEntry()) != null) {
                // 只在根目录中查找 manifest.json
                if (!entry.isDirectory() && entry.getName().equals(MANIFEST_FILE_NAME)) {
                    manifestFoundInRoot = true;
                    // Reads only the current entry, because ZipInputStream reports end-of-stream
                    // at the entry boundary.
                    manifestContent = readJsonContent(zis);
                    log.info("在ZIP根目录找到manifest.json文件: {}", new Object[]{manifestContent});
                    break;
                } else if (!entry.isDirectory() && entry.getName().endsWith("/" + MANIFEST_FILE_NAME)) {
                    // 检测到其他层级的 manifest.json，记录但不接受
                    String[] parts = entry.getName().split("/");
                    if (parts.length > 1 && parts[parts.length - 1].equals(MANIFEST_FILE_NAME)) {
                        // A nested manifest is only logged, and the scan goes on looking for a
                        // root one.
                        log.warn("在子目录中{}发现manifest.json，仅允许根目录中的manifest.json", new Object[]{entry.getName()});
                    }
                }
                zis.closeEntry();
            }
        }

        if (manifestFoundInRoot && manifestContent != null) {
            try {
                return objectMapper.readValue(manifestContent, ToolsetManifest.class);
            } catch (JsonMappingException e) {
                // Only mapping errors are converted here. Malformed JSON syntax raises
                // JsonParseException, which is not a JsonMappingException, so it leaves
                // uploadAsset as an IOException.
                throw new IllegalArgumentException("manifest.json 格式无效：" + e.getOriginalMessage());
            }
        }

        // 在根目录中未找到 manifest.json
        log.error("ZIP文件根目录中未找到manifest.json", new IllegalStateException("manifest.json missing in zip root"));
        // A null return makes uploadAsset throw its "manifest.json not found" error.
        return null;
    }

    /**
     * 从 zip 文件流中读取 JSON 内容
     */
    private String readJsonContent(InputStream inputStream) throws IOException {
        // Reads the current entry into memory, up to MAX_MANIFEST_BYTES, and stops at the entry's
        // end rather than the archive's.
        byte[] bytes = inputStream.readNBytes(MAX_MANIFEST_BYTES + 1);
        // Asking for one byte past the limit reveals oversize input: 1,048,576 bytes pass,
        // 1,048,577 are rejected.
        if (bytes.length > MAX_MANIFEST_BYTES) {
            throw new IllegalArgumentException("manifest.json exceeds the maximum allowed size of " + MAX_MANIFEST_BYTES + " bytes");
        }
        // The bytes are always decoded as UTF-8, whatever encoding the manifest declares.
        String content = new String(bytes, StandardCharsets.UTF_8);
        // 去除 BOM 标记
        if (content.startsWith("\ufeff")) {
            // Drops a leading byte-order mark, which would otherwise make Jackson fail on the
            // first character.
            content = content.substring(1);
        }
        // Surrounding whitespace is trimmed before parsing.
        return content.trim();
    }

    /**
     * 如果缺失则生成新的 GUID
     */
    private String getOrGenerateGuid(String guid) {
        // A blank guid counts as missing. A non-blank one is returned as given, without trimming.
        if (guid != null && !guid.trim().isEmpty()) {
            return guid;
        }
        // 生成新的 UUID 字符串
        String generatedUuid = UUID.randomUUID().toString();
        log.info("为guid生成UUID", new LogTag("generated_uuid", generatedUuid));
        return generatedUuid;
    }

    /**
     * 清理文件名
     * 只移除可能导致路径穿越的字符，保留中文和其他正常字符
     */
    private String sanitizeFilename(String filename) {
        // 移除任何路径穿越字符
        String sanitized = filename.replaceAll("[\\\\/]", "");
        // 移除其他危险字符
        sanitized = sanitized.replaceAll("[<>:\"|?*]", "");
        // 去除开头的点（防止隐藏文件）
        sanitized = sanitized.replaceAll("^\\.+", "");
        // 如果清理后为空，使用默认名称
        if (sanitized.isEmpty()) {
            sanitized = "asset-" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        }
        return sanitized;
    }

    /**
     * 将资产注册信息中的命令数据转换并保存到命令场景映射表
     *
     * @param commandsMap path=command Map
     * @param configType 配置类型
     * @param registryId 注册ID
     * @param currentUser 当前用户
     */
    private void saveCommandScenarioMappings(Map<String, String> commandsMap, String configType, String registryId, String currentUser) {
        // With no commands, nothing is deleted or saved, so no existing mappings are touched.
        if (commandsMap == null || commandsMap.isEmpty()) {
            log.info("无需保存命令场景映射，命令列表为空",
                new LogTag("registry_id", registryId));
            return;
        }
        // 根据registryId查询AssetRegistryInfoEntity获取id
        Optional<AssetRegistryInfoEntity> assetRegistry = assetRegistryInfoRepository.findByRegistryId(registryId);
        // Reads back the registry row saved earlier in the same transaction, to get its generated
        // id.
        if (assetRegistry.isEmpty()) {
            log.warn("未找到资产注册记录，无法保存命令场景映射",
                new LogTag("registry_id", registryId));
            return;
        }
        // Mapping rows are keyed by this numeric id and the configType. Older rows for that pair
        // are deleted first, so repeated saves replace rows instead of adding more.
        Long registryIdLong = assetRegistry.get().getId();

        // 先删除该registryId和configType对应的已有记录
        commandScenarioRepository.deleteByRegistryIdAndConfigType(registryIdLong, configType);
        log.info("删除已有的命令场景映射记录, configType={}",
            new Object[]{configType},
            new LogTag("registryId", String.valueOf(registryIdLong)));
        // All rows in one batch share one timestamp and one user name.
        LocalDateTime now = LocalDateTime.now();
        String createdBy = currentUser != null ? currentUser : "System";
        String updatedBy = currentUser != null ? currentUser : "System";
        // 遍历path=command Map并转换为实体
        List<CommandScenarioEntity> entities = new ArrayList<>();
        for (Map.Entry<String, String> dto : commandsMap.entrySet()) {
            // Builds one entity per map entry, passing the key as the path and the value as the
            // command.
            CommandScenarioEntity entity = CommandScenarioMapper.createEntity(configType, registryIdLong, dto.getKey(), dto.getValue());
            // 设置时间字段
            entity.setDateCreated(now);
            entity.setDateUpdated(now);
            entity.setCreatedBy(createdBy);
            entity.setUpdatedBy(updatedBy);
            entities.add(entity);
        }
        // 批量保存
        commandScenarioRepository.saveAll(entities);
        // The logged count equals the number of map entries.
        log.info("保存{}命令场景映射记录完成", new Object[]{entities.size()},
            new LogTag("registryId", String.valueOf(registryIdLong)));
    }

    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Upper-cases only the first character, so "abc" becomes "Abc". Null or empty input is
        // returned unchanged.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
