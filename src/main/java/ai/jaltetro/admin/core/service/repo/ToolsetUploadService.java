/*
 * Accepts an uploaded toolset zip, reads the manifest.json at its root, and checks that the zip
 * name equals the manifest's registry_id and that this ID has no existing registry row. It then
 * writes the archive under the configured storage root's toolsets folder, inserts an asset
 * registry row, and replaces that asset's command-to-scenario rows. The public upload method runs
 * the whole flow in one transaction. The registry row must be saved before the command mappings,
 * because the mapping step looks the row up by registry ID to get its numeric id. The response
 * carries the stored file name, its size, an access URL and the upload time.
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
 * 工具集上传服务
 * 处理工具集zip压缩包的上传、解析和存储
 */
@Service
public class ToolsetUploadService {

    private static final LoggerUtil log = LoggerUtil.of(ToolsetUploadService.class);
    /**
     * ISO_INSTANT renders an Instant in UTC with a trailing Z.
     */
    private static final DateTimeFormatter ISO_FORMATTER = DateTimeFormatter.ISO_INSTANT;
    /**
     * Written as the config type on every registry row and mapping set this service creates.
     */
    private static final String CONFIG_TYPE_TOOLSET = "toolset";
    /**
     * Every row gets this level, even when the upload has no project.
     */
    private static final String REGISTRY_LEVEL_PROJECT = "project";
    /**
     * Matched against the exact entry name, so only an entry at the archive root qualifies.
     */
    private static final String MANIFEST_FILE_NAME = "manifest.json";

    /**
     * Storage root; archives land in <root>/toolsets.
     */
    @Value("${app.artifacts.storage-path:/data/artifacts}")
    private String artifactsStoragePath;

    /**
     * Used only when no base URL can be taken from the current request.
     */
    @Value("${app.artifacts.base-url:https://artifacts.example/_artifacts}")
    private String artifactsBaseUrl;

    private final AssetRegistryInfoRepository assetRegistryInfoRepository;
    private final CommandScenarioRepository commandScenarioRepository;
    private final ProjectRepository projectRepository;
    private final ObjectMapper objectMapper;

    /**
     * 构造函数注入所有依赖
     */
    public ToolsetUploadService(AssetRegistryInfoRepository assetRegistryInfoRepository,
                                 CommandScenarioRepository commandScenarioRepository,
                                 ProjectRepository projectRepository) {
        this.assetRegistryInfoRepository = assetRegistryInfoRepository;
        this.commandScenarioRepository = commandScenarioRepository;
        this.projectRepository = projectRepository;
        // Built here with default settings rather than injected, so any shared Jackson
        // configuration does not apply.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * 根据项目UID查询项目GUID
     */
    private String resolveProjectGuid(String projectUid) {
        // A blank or missing UID means "no project" and yields null, the same value an unknown UID
        // gives; the caller tells the two apart by re-checking the UID.
        if (projectUid == null || projectUid.isEmpty()) {
            return null;
        }
        return projectRepository.findByProjectUid(projectUid)
                .map(ProjectEntity::getGuid)
                .orElse(null);
    }

    /**
     * 上传工具集
     * 
     * @param file 上传的zip压缩包
     * @param projectUid 项目UID
     * @param collectionUid 合集UID
     * @param isShare 是否共享
     * @param currentUser 当前用户
     * @return 上传成功的响应
     * @throws IOException 文件处理异常
     */
    @Transactional
    public UploadToolsetResponse uploadToolset(
            MultipartFile file,
            String projectUid,
            String collectionUid,
            Boolean isShare,
            String currentUser) throws IOException {

        // 1. 参数验证
        if (file == null || file.isEmpty()) {
            // An empty multipart part is rejected before any zip reading.
            throw new IllegalArgumentException("File cannot be empty");
        }

        // This is the client-supplied name, and it later becomes both the match key and the stored
        // file name.
        String originalFilename = file.getOriginalFilename();
        if (originalFilename == null || originalFilename.isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty");
        }

        // 验证文件扩展名
        if (!originalFilename.toLowerCase().endsWith(".zip")) {
            // The check ignores case, so "Tool.ZIP" passes, and the zip name then drops the last
            // four characters, giving "Tool".
            throw new IllegalArgumentException("Only .zip files are allowed");
        }

        // zip文件名（不含扩展名），用于和manifest.json中的registry_id校验
        String zipFileName = originalFilename.substring(0, originalFilename.length() - 4);

        // 2. 解析zip文件中的manifest.json
        ToolsetManifest manifest = parseManifestFromZip(file);
        // A null manifest means no root manifest.json was found.
        if (manifest == null || manifest.getRegistryId() == null || manifest.getRegistryId().isEmpty()) {
            throw new IllegalArgumentException("manifest.json not found or registry_id is missing in the zip file");
        }

        String registryId = manifest.getRegistryId();

        // 2.1 校验zip上传文件名与manifest中的registry_id必须一致
        if (!zipFileName.equals(registryId)) {
            // Exact, case-sensitive match: "my-tool.zip" with registry_id "my-tool" passes, but
            // "My-Tool.zip" fails.
            throw new IllegalArgumentException(
                String.format(
                    "Please modify the zip file name to match the registry_id in manifest.json. Expected: '%s.zip', Actual: '%s'",
                    registryId, originalFilename
                )
            );
        }

        // 2.2 查询project UID对应的guid
        String projectGuid = resolveProjectGuid(projectUid);
        // A non-blank UID that resolves to no project is an error; a blank UID continues with a
        // null project GUID.
        if (projectGuid == null && projectUid != null && !projectUid.isEmpty()) {
            throw new IllegalArgumentException("Project not found for projectUid: " + projectUid);
        }

        // 2.3 查询registry_id是否已存在
        Optional<AssetRegistryInfoEntity> existingEntity;
        try {
            // A lookup returning an Optional throws IncorrectResultSizeDataAccessException when
            // several rows share the ID; this becomes an argument error asking for a new ID.
            existingEntity = assetRegistryInfoRepository.findByRegistryId(registryId);
        } catch (IncorrectResultSizeDataAccessException e) {
            throw new IllegalArgumentException(
                    String.format("Registry ID '%s' 已存在重复记录，请修改 registry ID 后重新上传！系统检测到存在重复的注册信息。", registryId)
            );
        }
        
        // Any existing row blocks the upload; the three branches differ only in their message. A
        // row owned by another project also hits the first branch when this upload has no project,
        // since a non-null value never equals null.
        if (existingEntity.isPresent()) {
            AssetRegistryInfoEntity existing = existingEntity.get();
            String existingProject = existing.getAffiliatedProject();
            String existingConfigType = existing.getConfigType();
            
            // 场景a: 在其他项目中存在
            if (existingProject != null && !existingProject.equals(projectGuid)) {
                throw new IllegalArgumentException(
                    String.format("Registry ID '%s' already exists as %s in another project, please modify the registry ID and re-upload! (Suggestion: Use team/project abbreviation as prefix, e.g., ipdo-context-builder)", 
                        registryId, existingConfigType)
                );
            }
            
            // 场景b: 在当前项目中存在，但类型相同或者不同
            if (existingProject != null && existingProject.equals(projectGuid)) {
                throw new IllegalArgumentException(
                    String.format("Registry ID '%s' already exists as %s in this project, please modify the registry ID and re-upload! ", 
                            registryId, existingConfigType)
                );
            }
            
            // 场景c: 已存在但未归属任何项目（兜底）
            throw new IllegalArgumentException(
                String.format("Registry ID '%s' already exists as %s, please modify the registry ID and re-upload! (Suggestion: Use team/project abbreviation as prefix, e.g., ipdo-context-builder)", 
                    registryId, existingConfigType)
            );
        }

        // 3. 创建存储目录
        // 清理文件名，移除可能的路径遍历攻击
        String sanitizedFilename = sanitizeFilename(originalFilename);
        
        // 确保工具集目录存在
        Path toolsetsDir = Paths.get(artifactsStoragePath, "toolsets");
        // createDirectories also builds missing parents of the storage root.
        if (!Files.exists(toolsetsDir)) {
            Files.createDirectories(toolsetsDir);
            log.info("创建工具集目录: {}", new Object[]{toolsetsDir});
        }
        
        // 保存文件
        Path targetPath = toolsetsDir.resolve(sanitizedFilename);
        // An archive with the same sanitized name is overwritten. This re-reads the multipart
        // content from the start, separately from the manifest scan.
        Files.copy(file.getInputStream(), targetPath, StandardCopyOption.REPLACE_EXISTING);
        // The size logged is the multipart size reported by the client part, not a count of bytes
        // copied.
        log.info("保存工具集文件: {} ({} bytes)", new Object[]{targetPath, file.getSize()});

        // 4. 构建相对URL
        String relativeUrl = String.format("/_artifacts/toolsets/%s", sanitizedFilename);
        // Captured after the file write, as an ISO instant string in UTC.
        String uploadedAt = ISO_FORMATTER.format(Instant.now());

        // 5. 入库
        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        entity.setRegistryLevel(REGISTRY_LEVEL_PROJECT);
        entity.setRegistryId(registryId);
        entity.setConfigType(CONFIG_TYPE_TOOLSET);
        // The collection UID is stored as the affiliated organization.
        entity.setAffiliatedOrganization(collectionUid);
        entity.setAffiliatedProject(projectGuid);
        // Keeps the manifest's GUID when present, otherwise a fresh random UUID.
        entity.setGuid(getOrGenerateGuid(manifest.getGuid()));
        entity.setName(manifest.getName());
        entity.setDescription(manifest.getDescription());
        entity.setVersion(manifest.getVersion());
        // Only the bare file name is stored here; the directory goes in the path field.
        entity.setDownloadUrl(sanitizedFilename);
        entity.setPath("_artifacts/toolsets");
        entity.setEntryPoint(manifest.getEntryPoint());
        // Stores the command names comma-joined in the map's iteration order, for example
        // "build,test" for commands build and test; a null map stores null.
        entity.setCommands(manifest.getCommands() != null ? String.join(",", manifest.getCommands().keySet()) : null);
        // scenario字段映射manifest中的scenario字段，为空时默认为"开发"
        String scenario = manifest.getScenario();
        // A blank or missing scenario defaults to "开发".
        entity.setScenario((scenario == null || scenario.isBlank()) ? "开发" : scenario);
        // A null share flag counts as false.
        entity.setIsShare(isShare != null && isShare);
        entity.setCreatedBy(currentUser != null ? currentUser : "System");
        entity.setUpdatedBy(currentUser != null ? currentUser : "System");

        // Must come before the mapping step, which finds this row by registry ID to get its
        // numeric id.
        assetRegistryInfoRepository.save(entity);
        log.info("保存工具集注册信息到数据库", 
                new LogTag("registry_id", registryId),
                new LogTag("project_uid", projectUid),
                new LogTag("project_guid", projectGuid),
                new LogTag("collection_uid", collectionUid));

        // 6. 处理commands字段，保存到命令场景映射表
        saveCommandScenarioMappings(manifest.getCommands(), CONFIG_TYPE_TOOLSET, registryId, currentUser);

        // 7. 构建返回结果（补全当前请求主机）
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        // With a request base URL B, the result is B/_artifacts/toolsets/my-tool.zip; otherwise
        // the configured base URL plus "/" plus the file name.
        String accessUrl = currentBaseUrl != null ? (currentBaseUrl + relativeUrl) : (artifactsBaseUrl + "/" + sanitizedFilename);

        // The size is again the multipart size; uploadedAt is the value captured right after the
        // file write.
        return new UploadToolsetResponse(sanitizedFilename, file.getSize(), accessUrl, uploadedAt);
    }

    /**
     * 从zip文件中解析manifest.json
     * 注意：manifest.json必须放在zip包的根目录下，不支持压缩包中的子目录
     */
    private ToolsetManifest parseManifestFromZip(MultipartFile file) throws IOException {
        // Both values must be set for a manifest to count as found.
        boolean manifestFoundInRoot = false;
        String manifestContent = null;
        
        // Opens its own stream over the multipart content and closes it when the scan ends.
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
            ZipEntry entry;

            // Entries are read in archive order, and the scan stops at the first root
            // manifest.json.
            while ((entry = zis.getNextEntry()) != null) {
                // 只检查根目录下的manifest.json文件
                if (!entry.isDirectory() && entry.getName().equals(MANIFEST_FILE_NAME)) {
                    // On a ZipInputStream, reading all bytes yields only the current entry's data,
                    // because the stream reports end of input at the entry boundary.
                    manifestContent = readJsonContent(zis);
                    // Logs the whole manifest text, not a path.
                    log.info("在ZIP根目录 {} 找到manifest.json", new Object[]{manifestContent});
                    manifestFoundInRoot = true;
                    break;
                }
                
                // 记录子目录中的manifest.json用于调试
                if (!entry.isDirectory() && entry.getName().endsWith("/" + MANIFEST_FILE_NAME)) {
                    String[] pathParts = entry.getName().split("/");
                    if (pathParts.length > 1 && pathParts[pathParts.length - 1].equals(MANIFEST_FILE_NAME)) {
                        log.warn("在子目录 {} 中发现manifest.json，仅允许根目录中的manifest.json", new Object[]{entry.getName()});
                    }
                }

                // Skips the rest of the current entry before moving to the next.
                zis.closeEntry();
            }
        }


        if (!manifestFoundInRoot || manifestContent == null) {
            log.error("ZIP文件根目录中未找到manifest.json", null, 
                    new IllegalStateException("manifest.json missing in zip root"),
                    new LogTag("error", "manifest.json missing in zip root"));
            // The caller turns null into a generic "not found or registry_id missing" error.
            return null;
        }

        try {
            // Only JsonMappingException is reworded here; other Jackson processing errors
            // propagate as IOException from this method.
            return objectMapper.readValue(manifestContent, ToolsetManifest.class);
        } catch (JsonMappingException e) {
            // JSON格式错误，返回友好的错误信息（不包含位置信息）
            throw new IllegalArgumentException("manifest.json 格式无效：" + e.getOriginalMessage());
        }
    }

    /**
     * 读取JSON内容，处理BOM和空白字符
     */
    private String readJsonContent(InputStream is) throws IOException {
        // 读取所有字节
        byte[] bytes = is.readAllBytes();

        // 转换为字符串
        String content = new String(bytes, StandardCharsets.UTF_8);

        // 移除BOM（UTF-8 BOM是 \uFEFF）
        if (content.startsWith("\uFEFF")) {
            // The UTF-8 BOM bytes decode to U+FEFF as the first character, which Jackson would
            // otherwise see before the JSON.
            content = content.substring(1);
        }

        // 去除前后空白
        return content.trim();
    }

    /**
     * 从manifest中获取或生成GUID
     */
    private String getOrGenerateGuid(String guid) {
        // A whitespace-only GUID counts as missing.
        if (guid == null || guid.trim().isEmpty()) {
            // Logged so the generated value can be traced to the upload.
            String generatedUuid = UUID.randomUUID().toString();
            log.info("为guid生成UUID", new Object[]{generatedUuid},
                    new LogTag("generated_uuid", generatedUuid));
            return generatedUuid;
        }
        // A supplied GUID is returned as given, untrimmed.
        return guid;
    }

    /**
     * 清理文件名，移除路径遍历攻击和危险字符
     */
    private String sanitizeFilename(String filename) {
        // 移除路径分隔符
        filename = filename.replaceAll("[\\\\/]", "");
        // 移除危险字符
        filename = filename.replaceAll("[<>:\"|?*]", "");
        // 移除开头的点
        filename = filename.replaceAll("^\\.+", "");

        
        // 确保名称不为空
        if (filename.isEmpty()) {
            // Fallback such as "toolset-1a2b3c4d.zip", using the first eight hex characters of a
            // random UUID.
            filename = "toolset-" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        }
        
        // For example, "..\\my-tool.zip" loses the backslash to become "..my-tool.zip", then loses
        // its leading dots to become "my-tool.zip".
        return filename;
    }

    /**
     * 保存命令场景映射到数据库
     * 遍历manifest中的commands字段，为每个command和scenario的组合创建一条记录
     * 在保存之前，会先删除已有的相同记录
     * 
     * @param commandsMap commands映射表（command -> scenario）
     * @param configType 配置类型
     * @param registryId 工具集注册ID（registry_id）
     * @param operatorName 操作人名称
     */
    private void saveCommandScenarioMappings(Map<String, String> commandsMap, String configType, String registryId, String operatorName) {
        // A null or empty map leaves existing mapping rows untouched, since the delete below is
        // never reached.
        if (commandsMap == null || commandsMap.isEmpty()) {
            log.info("无需保存命令场景映射，命令列表为空", new Object[]{registryId},
                    new LogTag("registry_id", registryId));
            return;
        }

        // 根据registry_id查询资产注册信息，获取Long类型的asset_registry_id
        Optional<AssetRegistryInfoEntity> assetRegistry = assetRegistryInfoRepository.findByRegistryId(registryId);
        // If the row cannot be found, the method returns without error and no mappings are
        // written.
        if (assetRegistry.isEmpty()) {
            log.warn("未找到资产注册记录，无法保存命令场景映射", new Object[]{registryId},
                    new LogTag("registry_id", registryId));
            return;
        }
        
        // This is the numeric id of the row the upload has just saved, and it keys the mapping
        // rows.
        Long assetRegistryIdLong = assetRegistry.get().getId();
        
        // 在保存新的映射之前，先删除已有的相同记录
        commandScenarioRepository.deleteByRegistryIdAndConfigType(assetRegistryIdLong, configType);
        // The delete above clears every mapping for this asset and config type, so a repeat run
        // replaces rows instead of duplicating them.
        log.info("删除已有的命令场景映射", new Object[]{assetRegistryIdLong, configType},
                new LogTag("registry_id_long", assetRegistryIdLong),
                new LogTag("config_type", configType));

        // One timestamp is shared by every row in this batch.
        LocalDateTime now = LocalDateTime.now();
        // The same "System" fallback as the registry row, so both carry matching audit names.
        String operator = operatorName != null ? operatorName : "System";

        // 遍历commands中的所有 command->scenario 映射并创建entity
        List<CommandScenarioEntity> entities = new ArrayList<>();
        // Builds one row per map entry; map keys are unique, so each command appears once, and its
        // scenario value is passed through as is, even null.
        for (Map.Entry<String, String> entry : commandsMap.entrySet()) {
            String command = entry.getKey();
            String scenario = entry.getValue();
            
            // 使用映射器创建Entity
            CommandScenarioEntity entity = CommandScenarioMapper.createEntity(
                    configType,
                    assetRegistryIdLong,
                    command,
                    scenario
            );
            
            // 设置时间戳
            entity.setDateCreated(now);
            // Created and updated times are equal on insert.
            entity.setDateUpdated(now);
            
            // 设置审计字段，默认为"System"
            entity.setCreatedBy(operator);
            // Created-by and updated-by are the same operator on insert.
            entity.setUpdatedBy(operator);
            entities.add(entity);
        }

        // 批量保存到数据库
        commandScenarioRepository.saveAll(entities);
        
        // The count logged is the number of rows handed to the batch save.
        log.info("保存命令场景映射完成", new Object[]{entities.size(), assetRegistryIdLong},
                new LogTag("mapping_count", entities.size()),
                new LogTag("registry_id_long", assetRegistryIdLong));
    }
}
