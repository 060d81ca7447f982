/*
 * Keeps the asset registry table and its command-scenario rows in step with three sources: direct
 * create, update and delete requests, uploaded ZIP packages, and a Git repository sync. Every
 * method returning registry DTOs maps entities through AssetRegistryInfoMapper with the current
 * request's base URL. An upload runs a fixed order: it scans the ZIP for manifest.json and
 * README.md, optionally rereads it for the entry point file, validates names, level, ownership and
 * version, writes the archive to disk, then upserts the record and rebuilds its command scenarios.
 * A sync clones into a temporary directory, collects entities per config type, and adds new
 * registry ids or updates those whose version is higher. The class-level @Transactional wraps each
 * public method's database work in one transaction, but files written to disk are outside it.
 */
package ai.jaltetro.admin.core.service.asset.impl;

import ai.jaltetro.admin.core.dto.asset.AssetDownloadStatsDto;
import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.asset.CreateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.asset.SyncResult;
import ai.jaltetro.admin.core.dto.asset.UpdateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.repo.ToolsetManifest;
import ai.jaltetro.admin.core.dto.repo.UploadToolsetResponse;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.entity.asset.CommandScenarioEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.enums.AssetConfigTypeEnum;
import ai.jaltetro.admin.core.mapper.asset.AssetRegistryInfoMapper;
import ai.jaltetro.admin.core.mapper.asset.CommandScenarioMapper;
import ai.jaltetro.admin.core.repository.asset.AssetRegistryInfoRepository;
import ai.jaltetro.admin.core.repository.asset.CommandScenarioRepository;
import ai.jaltetro.admin.core.repository.metrics.AssetDownloadStatsQueryRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.repo.repositoryStrategy.JGitRepositoryStrategy;
import ai.jaltetro.admin.core.service.repo.repositoryStrategy.RepositoryStrategyFactory;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.transaction.Transactional;

import java.io.ByteArrayOutputStream;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 资源注册信息服务实现类
 * 提供资源注册信息的 CRUD 操作实现
 */
@Service
@Transactional
public class AssetRegistryInfoServiceImpl implements AssetRegistryInfoService {

    private static final LoggerUtil log = LoggerUtil.of(AssetRegistryInfoServiceImpl.class);
    /**
     * 项目级资源 registry_level（落地后写入）。
     */
    private static final String REGISTRY_LEVEL_PROJECT = "project";
    /**
     * 平台级资源 registry_level（落地后写入，仅超管上传）。
     */
    private static final String REGISTRY_LEVEL_SERVER = "server";

    /**
     * Root directory for uploaded archives. Each config type gets its own subdirectory from
     * getStorageDirectory, so with the default value a toolset archive lands in
     * /data/artifacts/toolsets.
     */
    @Value("${app.asdm.artifacts.storage-path:/data/artifacts}")
    private String artifactsStoragePath;

    /**
     * Prefix for the access URL returned by an upload. It is used only when RequestContext gives
     * no base URL for the current request.
     */
    @Value("${app.artifacts.base-url:https://platform.example/_artifacts}")
    private String artifactsBaseUrl;

    /**
     * Compared with the full ZIP entry name using equals, so only an entry named exactly
     * manifest.json at the archive root is parsed.
     */
    private static final String MANIFEST_FILE_NAME = "manifest.json";
    /**
     * 仅 toolset 上传包内的说明文件（与 manifest 同层，大小写敏感）。
     */
    private static final String README_MD_FILE_NAME = "README.md";
    /**
     * README.md 落库最大字节数（512 KB）。
     */
    private static final int MAX_README_MD_BYTES = 512 * 1024;
    /**
     * ISO_INSTANT prints the upload instant in UTC with a trailing Z, for the uploadedAt field of
     * the upload response.
     */
    private static final DateTimeFormatter ISO_FORMATTER = DateTimeFormatter.ISO_INSTANT;

    /**
     * Access to the registry table. syncFromRepository declares a local variable with the same
     * name, so that method reaches this field through this.repository.
     */
    private final AssetRegistryInfoRepository repository;
    /**
     * Command scenario rows keyed by the registry row's numeric id and config type. Both save
     * paths delete and then reinsert them.
     */
    private final CommandScenarioRepository commandScenarioRepository;
    private final ProjectRepository projectRepository;
    private final ProjectCollectionRepository projectCollectionRepository;
    /**
     * Source of the Git repository settings (base URL, name, default branch) that
     * syncFromRepository reads.
     */
    private final AssetRepositoryRepository assetRepositoryRepository;
    private final RepositoryStrategyFactory repositoryStrategyFactory;
    /**
     * Supplies the download count for getDownloadStatsByGuid, queried by registry id.
     */
    private final AssetDownloadStatsQueryRepository assetDownloadStatsQueryRepository;
    /**
     * Consulted only when an upload asks for server level, to check that the current user has
     * global access.
     */
    private final UserPermissionMappingService userPermissionMappingService;

    /**
     * Built in the constructor with Jackson's default settings. It parses manifest.json and the
     * commands_json map used during sync.
     */
    private final ObjectMapper objectMapper;

    public AssetRegistryInfoServiceImpl(AssetRegistryInfoRepository repository,
                                        CommandScenarioRepository commandScenarioRepository,
                                        ProjectRepository projectRepository,
                                        ProjectCollectionRepository projectCollectionRepository,
                                        ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository assetRepositoryRepository,
                                        RepositoryStrategyFactory repositoryStrategyFactory,
                                        AssetDownloadStatsQueryRepository assetDownloadStatsQueryRepository,
                                        UserPermissionMappingService userPermissionMappingService) {
        this.repository = repository;
        this.commandScenarioRepository = commandScenarioRepository;
        this.projectRepository = projectRepository;
        this.projectCollectionRepository = projectCollectionRepository;
        this.assetRepositoryRepository = assetRepositoryRepository;
        this.repositoryStrategyFactory = repositoryStrategyFactory;
        this.assetDownloadStatsQueryRepository = assetDownloadStatsQueryRepository;
        this.userPermissionMappingService = userPermissionMappingService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Loads every registry row and maps each one. The base URL is read once before streaming, so
     * all DTOs share the same value.
     */
    @Override
    public List<AssetRegistryInfoDTO> findAll() {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return repository.findAll().stream()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    /**
     * A missing id becomes an IllegalArgumentException rather than an empty result.
     */
    @Override
    public AssetRegistryInfoDTO getById(Long id) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return repository.findById(id)
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .orElseThrow(() -> new IllegalArgumentException("Asset registry info not found with id: " + id));
    }

    /**
     * Uniqueness here is checked on the pair of registry id and config type, whereas the ZIP
     * upload path looks records up by registry id alone. Affiliation values are treated as uids
     * and replaced by guids when a match exists.
     */
    @Override
    public AssetRegistryInfoDTO create(CreateAssetRegistryInfoRequest request, String operatorName) {
        // 校验 registryId 和 configType 的唯一性
        if (repository.existsByRegistryIdAndConfigType(request.getRegistryId(), request.getConfigType())) {
            log.warn("尝试创建重复的资源注册信息, configType={}",
                    new Object[]{request.getConfigType()},
                    new LogTag("registry_id", request.getRegistryId()));
            throw new IllegalArgumentException(
                    "Asset registry already exists: " + request.getRegistryId() + "/" + request.getConfigType());
        }

        AssetRegistryInfoEntity entity = AssetRegistryInfoMapper.toEntity(request);

        // 处理 affiliated_organization: 按 collection_uid 查并转换为 guid，找不到则保留原值
        String orgValue = entity.getAffiliatedOrganization();
        // Null or empty values skip the lookup and are stored as they are.
        if (orgValue != null && !orgValue.isEmpty()) {
            String resolvedOrgGuid = resolveCollectionGuid(orgValue);
            if (resolvedOrgGuid != null) {
                entity.setAffiliatedOrganization(resolvedOrgGuid);
            }
        }

        // 处理 affiliated_project: 按 project uid 查并转换为 guid，找不到则保留原值
        String projectValue = entity.getAffiliatedProject();
        if (projectValue != null && !projectValue.isEmpty()) {
            String resolvedProjectGuid = resolveProjectGuid(projectValue);
            if (resolvedProjectGuid != null) {
                entity.setAffiliatedProject(resolvedProjectGuid);
            }
        }

        // Audit fields are set after mapping, so anything the request carried for them is
        // overwritten. The operator is recorded as both creator and updater.
        entity.setDateCreated(LocalDateTime.now());
        entity.setDateUpdated(LocalDateTime.now());
        entity.setCreatedBy(operatorName);
        entity.setUpdatedBy(operatorName);

        AssetRegistryInfoEntity saved = repository.save(entity);
        log.info("创建资源注册信息成功, name={}",
                new Object[]{saved.getName()},
                new LogTag("asset_id", saved.getId()));

        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return AssetRegistryInfoMapper.toDTOWithDynamicUrl(saved, currentBaseUrl);
    }

    /**
     * The mapper copies request fields onto the loaded entity. Unlike create, affiliation values
     * are stored as given without a uid-to-guid lookup, and no uniqueness check runs.
     */
    @Override
    public AssetRegistryInfoDTO update(UpdateAssetRegistryInfoRequest request, String operatorName) {
        AssetRegistryInfoEntity entity = repository.findById(request.getId())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Asset registry info not found with id: " + request.getId()));

        AssetRegistryInfoMapper.updateEntity(entity, request);
        entity.setDateUpdated(LocalDateTime.now());
        entity.setUpdatedBy(operatorName);

        AssetRegistryInfoEntity saved = repository.save(entity);
        log.info("更新资源注册信息成功, name={}",
                new Object[]{saved.getName()},
                new LogTag("asset_id", saved.getId()));

        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return AssetRegistryInfoMapper.toDTOWithDynamicUrl(saved, currentBaseUrl);
    }

    /**
     * Deleting an unknown id logs a warning and returns normally, so repeated deletes do not fail.
     */
    @Override
    public void delete(Long id) {
        if (!repository.existsById(id)) {
            log.warn("尝试删除不存在的资源注册信息", new LogTag("asset_id", id));
            return;
        }

        repository.deleteById(id);
        log.info("删除资源注册信息成功", new LogTag("asset_id", id));
    }

    @Override
    public List<AssetRegistryInfoDTO> findByRegistryLevel(String registryLevel) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return repository.findByRegistryLevel(registryLevel).stream()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    @Override
    public List<AssetRegistryInfoDTO> findByRegistryLevel(String registryLevel, String configType) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        // Both filters are exact matches applied by the repository query.
        return repository.findByRegistryLevelAndConfigType(registryLevel, configType).stream()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    @Override
    public List<AssetRegistryInfoDTO> findByAffiliatedOrganization(String affiliatedOrganization) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        // 如果传入的是 uid，尝试转换为 guid
        String queryValue = resolveCollectionGuid(affiliatedOrganization);
        // A lookup miss, null input and empty input all fall back to the original value, so a
        // collection guid can be passed in directly.
        if (queryValue == null) {
            // 找不到,使用原值(可能已经是 guid)
            queryValue = affiliatedOrganization;
        }
        return repository.findByAffiliatedOrganization(queryValue).stream()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    @Override
    public List<AssetRegistryInfoDTO> findByAffiliatedOrganization(String affiliatedOrganization, String configType) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        // 如果传入的是 uid，尝试转换为 guid
        String queryValue = resolveCollectionGuid(affiliatedOrganization);
        if (queryValue == null) {
            // 找不到,使用原值(可能已经是 guid)
            queryValue = affiliatedOrganization;
        }
        // All rows of the organization are loaded, and the config type filter then runs in memory.
        // A null or empty configType returns every type.
        List<AssetRegistryInfoEntity> result = repository.findByAffiliatedOrganization(queryValue);
        // 如果指定了 configType，则进行过滤
        if (configType != null && !configType.isEmpty()) {
            result = result.stream()
                    .filter(e -> configType.equals(e.getConfigType()))
                    .collect(Collectors.toList());
        }
        return result.stream()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    /**
     * Builds a union of three lists in this order: all server-level rows of the type,
     * project-level rows bound to the project's guid, and shared project-level rows whose
     * organization is the project's collection. The collection lookup treats the raw argument as a
     * project uid, so passing a guid instead of a uid leaves out the shared list.
     */
    @Override
    public List<AssetRegistryInfoDTO> findByAffiliatedProject(String affiliatedProject, String configType) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        List<AssetRegistryInfoEntity> result = new ArrayList<>();

        // 1. 查询 registry_level='server' 的内置资源
        List<AssetRegistryInfoEntity> serverResult = repository.findByRegistryLevelAndConfigType("server", configType);
        result.addAll(serverResult);

        // 2. 查询当前项目的资源
        String projectGuid = resolveProjectGuid(affiliatedProject);
        // This fallback lets callers pass a project guid directly for the second query.
        if (projectGuid == null) {
            // 找不到,使用原值(可能已经是 guid)
            projectGuid = affiliatedProject;
        }
        List<AssetRegistryInfoEntity> projectLevelResult = repository.findByRegistryLevelAndAffiliatedProjectAndConfigType(
                "project", projectGuid, configType);
        result.addAll(projectLevelResult);

        // 3. 查询业务域共享的资源 (is_share=1)
        String collectionGuid = getCollectionGuidByProject(affiliatedProject);
        // Null when the project uid is unknown, the project has no collection, or the collection
        // row is missing. In that case no shared rows are added.
        if (collectionGuid != null) {
            List<AssetRegistryInfoEntity> sharedResult = repository
                    .findByRegistryLevelAndAffiliatedOrganizationAndConfigTypeAndIsShare(
                            "project", collectionGuid, configType, true);
            // A shared row of this project is returned by both the project query and this one. The
            // distinct step below keeps the first copy, relying on the entity's equals or on the
            // persistence context returning one instance per row within the transaction.
            result.addAll(sharedResult);
        }

        // 4. 去重
        return result.stream()
                .distinct()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    @Override
    public List<AssetRegistryInfoDTO> findByConfigType(String configType) {
        // 获取请求URL并传递给映射方法
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return repository.findByConfigType(configType).stream()
                .map(entity -> AssetRegistryInfoMapper.toDTOWithDynamicUrl(entity, currentBaseUrl))
                .collect(Collectors.toList());
    }

    /**
     * 根据 projectUid 获取所属的 collectionGuid
     *
     * @param projectUid 项目 uid
     * @return collectionGuid，若找不到返回null
     */
    private String getCollectionGuidByProject(String projectUid) {
        // Walks from project uid to collection id, then to the collection row, then to its guid.
        // Any missing link yields null.
        return projectRepository.findByProjectUid(projectUid)
                .map(ProjectEntity::getCollectionId)
                .flatMap(collectionId -> projectCollectionRepository.findById(collectionId))
                .map(ProjectCollectionEntity::getGuid)
                .orElse(null);
    }

    @Override
    public boolean existsByRegistryIdAndConfigType(String registryId, String configType) {
        return repository.existsByRegistryIdAndConfigType(registryId, configType);
    }

    /**
     * Checks on the file name, manifest, level, ownership and version all run before the archive
     * is written, so a package rejected by them leaves no file and no row. The guid check for new
     * records runs after the write. Example: acme-tool.zip with registry_id acme-tool and version
     * 1.3, uploaded over a stored 1.2 in the same project, passes and overwrites both the file and
     * the row.
     */
    @Override
    public UploadToolsetResponse parseAndSaveAssetFile(MultipartFile file, String projectUid,
                                                       String collectionUid, Boolean isShare, String currentUser,
                                                       String configType, String registryLevel) throws IOException {
        // 1. 校验文件扩展名(只允许 .zip)
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("File cannot be empty");
        }
        // Null or empty names are rejected before the extension check. That check is
        // case-insensitive, so .ZIP passes.
        String originalFilename = file.getOriginalFilename();
        if (originalFilename == null || originalFilename.isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty");
        }
        if (!originalFilename.toLowerCase().endsWith(".zip")) {
            throw new IllegalArgumentException("Only .zip files are allowed");
        }
        // Drops the last four characters whatever their case. For example, Acme-Tool.ZIP gives
        // Acme-Tool, which must then equal registry_id exactly.
        String zipFileName = originalFilename.substring(0, originalFilename.length() - 4);

        // 2. 单次扫描 ZIP：根目录 manifest.json（机读）与可选 README.md（展示，仅 toolset）
        boolean includeReadmeMd = AssetConfigTypeEnum.TOOLSETS.getConfigTypeCode().equals(configType);
        // parseUploadZip reads one stream from the upload. readEntryPointFromZip and Files.copy
        // below each call getInputStream again, so the upload can be read up to three times.
        ZipUploadParseOutcome zipOutcome;
        try {
            zipOutcome = parseUploadZip(file, includeReadmeMd);
        } catch (ManifestNotInRootException e) {
            // Only the subdirectory case is translated here. An invalid manifest already arrives
            // from parseUploadZip as an IllegalArgumentException.
            throw new IllegalArgumentException("manifest.json must be placed at the root level of the ZIP file / ZIP 文件根目录中必须包含 manifest.json 文件");
        }

        ToolsetManifest manifest = zipOutcome.manifest;
        String readmeMdContent = zipOutcome.readmeMdContent;
        // manifest is null when the archive has no manifest.json at its root.
        if (manifest == null || manifest.getRegistryId() == null || manifest.getRegistryId().isEmpty()) {
            throw new IllegalArgumentException("manifest.json not found or registry_id is missing in the ZIP file / 未在 ZIP 文件中找到 manifest.json 或 manifest.json 中缺少 registry_id 字段");
        }

        // 校验 configType 字段
        String manifestConfigType = manifest.getConfigType();
        if (manifestConfigType == null || manifestConfigType.isEmpty()) {
            throw new IllegalArgumentException("manifest.json is missing configType field");
        }

        // 校验 configType 与接口路径是否匹配
        if (!configType.equals(manifestConfigType)) {
            // The manifest's configType must equal the upload's configType exactly, including
            // case.
            throw new IllegalArgumentException(
                    String.format("configType mismatch: manifest.json contains '%s' but this is a %s upload interface, please upload the correct %s file",
                            manifestConfigType, configType, configType));
        }

        // For these types the entry point file's text replaces any README.md text gathered above,
        // so the stored readme content is the entry point document.
        if (isEntryPointAssetType(configType)) {
            // 校验 entryPoint 字段（toolset/spec/skill 必填）
            if (manifest.getEntryPoint() == null || manifest.getEntryPoint().isBlank()) {
                throw new IllegalArgumentException("entryPoint cannot be empty / entryPoint不能为空");
            }

            // 读取 entryPoint 对应文件的内容
            String entryPointContent = readEntryPointFromZip(file, manifest.getEntryPoint());
            // entryPoint is compared with ZIP entry names exactly, so it must be the full path
            // inside the archive, such as docs/guide.md, with no leading slash or ./ prefix. A
            // null result means the entry is absent or declares a size over 512 KB.
            if (entryPointContent == null) {
                throw new IllegalArgumentException("entryPoint file not found / entryPoint文件不存在");
            }
            if (entryPointContent.isBlank()) {
                throw new IllegalArgumentException(
                        "entryPoint file has no content / entryPoint文件没有内容");
            }
            readmeMdContent = entryPointContent;
        }

        String registryId = manifest.getRegistryId();

        // 校验zip文件名必须等于manifest.json中的registry_id
        if (!zipFileName.equals(registryId)) {
            // Example: registry_id acme-tool requires the upload to be named acme-tool.zip or
            // acme-tool.ZIP, while Acme-Tool.zip fails.
            throw new IllegalArgumentException(
                    String.format("Please modify the zip file name to match the registry_id in manifest.json. Expected: '%s.zip', Actual: '%s'",
                            registryId, originalFilename));
        }

        // 3. 先解析 projectUid 和 collectionUid（传入的 projectUid 必须存在）
        String projectGuid = resolveProjectGuid(projectUid);
        // A projectUid that is given but unknown rejects the upload. A null or empty one leaves
        // the record without a project.
        if (projectGuid == null && projectUid != null && !projectUid.isEmpty()) {
            throw new IllegalArgumentException("Project not found for projectUid: " + projectUid);
        }
        // An unknown collectionUid is not an error; affiliatedOrganization is then stored as null.
        String collectionGuid = resolveCollectionGuid(collectionUid);

        // Can throw before any lookup of existing records, when server level is requested without
        // global access.
        String effectiveRegistryLevel = resolveEffectiveRegistryLevel(configType, registryLevel);

        // 校验 registryId 不能与其他资产重复
        Optional<AssetRegistryInfoEntity> existingEntity;
        try {
            existingEntity = repository.findByRegistryId(registryId);
        } catch (org.springframework.dao.IncorrectResultSizeDataAccessException e) {
            // 如果存在重复的记录，findByRegistryId 可能会抛出异常
            throw new IllegalArgumentException(String.format(
                    "Registry ID '%s' 已存在重复记录，请修改 registry ID 后重新上传！系统检测到存在重复的注册信息。",
                    registryId));
        }
        // An existing row with this registry id turns the upload into an update, but only if its
        // level matches, it is not a project-level row of another project, and the version
        // increases. When the stored row has no project, the ownership check does not apply.
        if (existingEntity.isPresent()) {
            AssetRegistryInfoEntity existing = existingEntity.get();
            String existingProject = existing.getAffiliatedProject();
            // configType 在方法开始处已经校验，这里 manifestConfigType 就是用户选择的配置类型
            String existingConfigType = existing.getConfigType();

            // Alignment: treat missing DB registry_level as project for the asset composite key.
            String existingRegistryLevel = normalizeRegistryLevel(existing.getRegistryLevel());
            String normalizedEffectiveLevel = normalizeRegistryLevel(effectiveRegistryLevel);
            if (!existingRegistryLevel.equals(normalizedEffectiveLevel)) {
                throw new IllegalArgumentException(String.format(
                        "Registry ID '%s' already exists at '%s' registry level, cannot upload at '%s' registry level. Please modify the registry ID and re-upload! (Suggestion: Use team/project abbreviation as prefix, e.g., ipdo-context-builder)",
                        registryId, existingRegistryLevel, normalizedEffectiveLevel));
            }

            // The ownership check applies only at project level, so a server-level row can be
            // replaced from any project once the level check has passed.
            if (REGISTRY_LEVEL_PROJECT.equals(normalizedEffectiveLevel)
                    && existingProject != null && !existingProject.equals(projectGuid)) {
                throw new IllegalArgumentException(
                        String.format("Registry ID '%s' already exists as %s in another project, please modify the registry ID and re-upload! (Suggestion: Use team/project abbreviation as prefix, e.g., ipdo-context-builder)",
                                registryId, existingConfigType)
                );
            }

            // When either version is null, the version check is skipped and the upload overwrites
            // the stored row.
            String jsonVersion = manifest.getVersion();
            String existingVersion = existing.getVersion();
            if (jsonVersion != null && existingVersion != null) {
                try {
                    // Versions must be digits and dots only and are compared segment by
                    // segment, so "1.10" is lower than "2.0"; the upload must be strictly greater
                    // than the stored value, and any non-digit part such as a "v" prefix fails the
                    // whole upload.
                    int jsonVersionNum = Integer.parseInt(jsonVersion.replace(".", ""));
                    int existingVersionNum = Integer.parseInt(existingVersion.replace(".", ""));
                    // Example: 1.2.0 against a stored 1.2 compares equal, because missing segments
                    // count as 0, so it is rejected. The IllegalArgumentException thrown here is
                    // not a NumberFormatException, so the catch below lets it through unchanged.
                    if (compareVersion(jsonVersion, existingVersion) <= 0) {
                        throw new IllegalArgumentException(String.format(
                                "Version check failed: uploaded version '%s' is not greater than existing version '%s'. Please increment the version and re-upload.",
                                jsonVersion, existingVersion));
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format(
                            "Invalid version format. Both uploaded version '%s' and existing version '%s' must be numeric.",
                            jsonVersion, existingVersion));
                }
            }
        }

        // 4. 确定存储目录和文件名
        String sanitizedFilename = sanitizeFilename(originalFilename);
        // The original name already equals registry_id plus its extension, so the saved file
        // normally keeps that name. Removing separators and then leading dots keeps the result a
        // single name directly inside targetDir; for example, ../x.zip becomes ..x.zip and then
        // x.zip.
        String storageDir = getStorageDirectory(configType);

        // 5. 创建目录(如果不存在)
        Path targetDir = Paths.get(artifactsStoragePath, storageDir);
        // Created on the first upload of each config type, along with any missing parents under
        // the storage root.
        if (!Files.exists(targetDir)) {
            Files.createDirectories(targetDir);
            log.info("创建存储目录:{}", new Object[]{targetDir});
        }

        // 6. 保存文件
        Path targetPath = targetDir.resolve(sanitizedFilename);
        // REPLACE_EXISTING lets a new version overwrite the previous archive of the same name. The
        // file is written before the record is saved, so a later exception rolls back the database
        // changes but leaves this file in place.
        Files.copy(file.getInputStream(), targetPath, StandardCopyOption.REPLACE_EXISTING);
        log.info("保存资源文件成功, targetPath={}, fileSize={}",
                new Object[]{targetPath, file.getSize()});

        // 7. 构造访问URL
        String relativeUrl = String.format("/_artifacts/%s/%s", storageDir, sanitizedFilename);
        // This timestamp is used only in the response; the entity's dates are not set from it.
        String uploadedAt = ISO_FORMATTER.format(Instant.now());

        // 8. 构造并保存资源实体
        AssetRegistryInfoEntity entity;

        // 按 registry_id 查到的现有实体则更新，否则新建
        if (existingEntity.isPresent()) {
            // 更新现有实体
            entity = existingEntity.get();
        } else {
            // 创建新实体
            entity = new AssetRegistryInfoEntity();
            // 校验guid唯一性（仅在新实体且guid不为空时校验）
            String manifestGuid = manifest.getGuid();
            // Guid uniqueness is checked only for new rows; for an existing row, the manifest guid
            // is applied further down without this check.
            if (manifestGuid != null && !manifestGuid.trim().isEmpty()) {
                Optional<AssetRegistryInfoEntity> existingByGuid = repository.findByGuid(manifestGuid.trim());
                if (existingByGuid.isPresent()) {
                    AssetRegistryInfoEntity existing = existingByGuid.get();
                    throw new IllegalArgumentException(String.format(
                            "GUID '%s' already exists for resource '%s'. Please use a unique GUID or leave it empty to auto-generate.",
                            manifestGuid, existing.getRegistryId()));
                }
            }
        }

        // 设置基本字段
        entity.setRegistryLevel(effectiveRegistryLevel);
        // On an update these assignments overwrite the stored row's values, including its config
        // type.
        entity.setRegistryId(registryId);
        entity.setConfigType(manifestConfigType);

        // 设置关联信息(auto-resolve: uid_* -> *_guid)
        entity.setAffiliatedOrganization(collectionGuid);
        // Both affiliations are replaced on an update, with null when the collection or project
        // was not given or not found.
        entity.setAffiliatedProject(projectGuid);

        // 设置其他字段从 manifest.json
        // 即使没有guid，也生成一个UUID保存到数据库
        entity.setGuid(getOrGenerateGuid(manifest.getGuid()));
        // On an update, the guid assignment above also replaces the stored guid, so a manifest
        // without a guid gives the row a fresh random UUID on every re-upload.
        entity.setName(manifest.getName());
        entity.setDescription(manifest.getDescription());
        entity.setVersion(manifest.getVersion());

        // 设置文件信息
        entity.setDownloadUrl(registryId + ".zip");
        // Only the archive file name and a relative directory without a leading slash are stored.
        // The access URL returned to the caller is built separately below.
        entity.setPath(String.format("_artifacts/%s", storageDir));
        entity.setEntryPoint(manifest.getEntryPoint());

        // 设置commands字段 - 从Map中提取所有key并用逗号分隔
        String commandsStr = extractCommandsString(manifest.getCommands());
        // Null when the manifest has no commands, which clears the stored command list on an
        // update.
        entity.setCommands(commandsStr);
        // 仅 project 级资源可选共享，is_share 始终落 boolean，默认不共享
        boolean shareFlag = REGISTRY_LEVEL_PROJECT.equals(effectiveRegistryLevel) && isShare != null && isShare;
        // Sharing is forced off at server level and when the flag is null; for example, isShare
        // true at server level stores false.
        entity.setIsShare(shareFlag);

        // Blank or absent content leaves any readme already stored on an existing row unchanged.
        if (readmeMdContent != null && !readmeMdContent.isBlank()) {
            entity.setReadmeMdContent(readmeMdContent);
        }

        // 设置操作人
        entity.setCreatedBy(currentUser != null ? currentUser : "System");
        // The creator field is rewritten on every re-upload too, and becomes System when no user
        // is given.
        entity.setUpdatedBy(currentUser != null ? currentUser : "System");

        // 记录日志区分插入和更新
        if (entity.getId() != null) {
            // At this point only a row loaded from the database has an id, which is how an update
            // is told apart from an insert.
            log.info("更新资源注册信息, configType={}",
                    new Object[]{configType},
                    new LogTag("asset_id", String.valueOf(entity.getId())),
                    new LogTag("registry_id", registryId),
                    new LogTag("project_guid", projectGuid),
                    new LogTag("collection_guid", collectionGuid));
        } else {
            log.info("插入资源注册信息, configType={}",
                    new Object[]{configType},
                    new LogTag("registry_id", registryId),
                    new LogTag("project_guid", projectGuid),
                    new LogTag("collection_guid", collectionGuid));
        }

        // Must come before saveCommandScenarioMappings, which looks this row up again by registry
        // id to get its numeric id.
        repository.save(entity);

        // 9. 保存命令场景映射
        saveCommandScenarioMappings(manifest.getCommands(), manifestConfigType, registryId, currentUser);

        // 10. 返回响应
        // 获取请求URL
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        // The request's base URL takes precedence, followed by relativeUrl. The configured base is
        // used only when no request URL is available.
        String accessUrl = currentBaseUrl != null ? currentBaseUrl + relativeUrl : artifactsBaseUrl + relativeUrl;
        return new UploadToolsetResponse(sanitizedFilename, file.getSize(), accessUrl, uploadedAt);
    }

    /**
     * Null or blank counts as project; otherwise the value is trimmed and lowercased, so " Server
     * " compares as server. It is applied to both sides of the level check, so stored rows with no
     * level match project uploads.
     */
    private static String normalizeRegistryLevel(String registryLevel) {
        if (registryLevel == null || registryLevel.isBlank()) {
            return REGISTRY_LEVEL_PROJECT;
        }
        return registryLevel.trim().toLowerCase();
    }

    /**
     * toolset / spec / skill 落地规则：
     * <ul>
     *   <li>默认无参数 → project</li>
     *   <li>显式 project → project</li>
     *   <li>显式 server → 仅 {@link UserPermissionMappingService#hasGlobalAccess} 为真，否则抛出异常</li>
     * </ul>
     * mcp 等其他 configType：忽略任何传入值，一律为 project。
     */
    private String resolveEffectiveRegistryLevel(String configType, String registryLevel) {
        // Any other config type, mcp included, always lands at project level whatever the caller
        // asked for.
        if (!"toolset".equals(configType) && !"spec".equals(configType) && !"skill".equals(configType)) {
            return REGISTRY_LEVEL_PROJECT;
        }
        if (registryLevel == null || registryLevel.isBlank()) {
            return REGISTRY_LEVEL_PROJECT;
        }
        String normalized = registryLevel.trim().toLowerCase();
        if (REGISTRY_LEVEL_PROJECT.equals(normalized)) {
            return REGISTRY_LEVEL_PROJECT;
        }
        if (REGISTRY_LEVEL_SERVER.equals(normalized)) {
            // With no user id in the request context, a server-level request is refused.
            String userId = RequestContext.getUserId();
            if (userId != null && userPermissionMappingService.hasGlobalAccess(userId)) {
                return REGISTRY_LEVEL_SERVER;
            }
            // Chooses the plural used in the error text, with toolsets used for toolset.
            String assetLabel = "spec".equals(configType) ? "specs"
                    : "skill".equals(configType) ? "skills"
                    : "toolsets";
            throw new IllegalArgumentException("Only super-admin may upload server-level " + assetLabel);
        }
        // Any value other than project or server, after trimming and lowercasing, is refused even
        // for users with global access.
        throw new IllegalArgumentException("Invalid registryLevel: use project or server");
    }

    /**
     * 单次解压 ZIP，在允许的条目上收集 {@code manifest.json} 与可选 {@code README.md}。
     */
    private static final class ZipUploadParseOutcome {
        /**
         * If the archive lists more than one root manifest.json, the last one parsed wins.
         */
        ToolsetManifest manifest;
        /**
         * Holds the first non-blank root README.md. It stays null when the file is absent, blank,
         * skipped as oversize, or not requested.
         */
        String readmeMdContent;
        /**
         * 是否在子目录 {@code dir/manifest.json} 中发现过 manifest（需在根目录提供）。
         */
        boolean foundManifestInSubdirectory;
    }

    /**
     * Walks every entry once. A root manifest.json is parsed, one nested a single directory deep
     * only sets a flag, deeper ones are ignored, and README.md is read only when requested. The
     * subdirectory exception is raised after the walk and only when no root manifest was found, so
     * a root manifest always takes precedence.
     */
    private ZipUploadParseOutcome parseUploadZip(MultipartFile file, boolean includeReadmeMd) throws IOException {
        ZipUploadParseOutcome outcome = new ZipUploadParseOutcome();
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }
                String name = entry.getName();
                if (MANIFEST_FILE_NAME.equals(name)) {
                    // Reads at most 512 KB of this entry; the content is then logged in full.
                    String content = readJsonContent(zis);
                    log.info("在ZIP根目录找到manifest.json文件:{}", new Object[]{content});
                    try {
                        // Only JsonMappingException is converted. Malformed JSON raises
                        // JsonParseException, which is not a JsonMappingException, so it leaves
                        // this method as an IOException.
                        outcome.manifest = objectMapper.readValue(content, ToolsetManifest.class);
                    } catch (JsonMappingException parseError) {
                        zis.closeEntry();
                        throw new IllegalArgumentException(
                                "manifest.json 格式无效：" + parseError.getOriginalMessage());
                    }
                } else if (name.endsWith("/manifest.json")) {
                    String[] parts = name.split("/");
                    // Example: tool/manifest.json splits into two parts and is flagged, while
                    // a/b/manifest.json splits into three and is ignored.
                    if (parts.length == 2 && parts[1].equals(MANIFEST_FILE_NAME)) {
                        outcome.foundManifestInSubdirectory = true;
                        log.warn("manifest.json文件位于子目录‘{}’中，但是它必须放置在根目录", new Object[]{entry.getName()});
                    }
                } else if (includeReadmeMd
                        && README_MD_FILE_NAME.equals(name)
                        && outcome.readmeMdContent == null) {
                    // getSize is -1 when the archive does not record the size, and the bounded
                    // read below then decides. So a README that declares an oversize is skipped
                    // with a warning, while one that declares no size and runs over the limit
                    // fails the whole upload.
                    long declared = entry.getSize();
                    if (declared > 0 && declared > MAX_README_MD_BYTES) {
                        log.warn("README.md 文件超出最大限制大小（{}），未进行存储",
                                new Object[]{declared});
                    } else {
                        String text = readZipEntryUtf8WithLimit(zis, MAX_README_MD_BYTES);
                        if (!text.isBlank()) {
                            outcome.readmeMdContent = text;
                        }
                    }
                }
                // Closing each entry moves the stream past any unread bytes before getNextEntry
                // runs.
                zis.closeEntry();
            }
        }
        if (outcome.manifest == null && outcome.foundManifestInSubdirectory) {
            throw new ManifestNotInRootException();
        }
        return outcome;
    }

    /**
     * Buffers the rest of the current entry and fails as soon as the running total would pass
     * maxBytes. With 524288 as the limit, an entry of exactly 524288 bytes passes and one more
     * byte fails. Decoding happens only after the full read, so UTF-8 sequences split across
     * buffer reads stay intact. A leading BOM is removed and the result is trimmed.
     */
    private String readZipEntryUtf8WithLimit(ZipInputStream zis, int maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((n = zis.read(buf)) != -1) {
            if (total + n > maxBytes) {
                throw new IllegalArgumentException(
                        "README.md exceeds maximum allowed size of " + (maxBytes / 1024) + " KB");
            }
            bos.write(buf, 0, n);
            total += n;
        }
        String raw = bos.toString(StandardCharsets.UTF_8);
        if (raw.startsWith("\uFEFF")) {
            raw = raw.substring(1);
        }
        return raw.trim();
    }

    /**
     * manifest.json 仅出现在子目录而不在 ZIP 根目录时抛出。
     */
    private static class ManifestNotInRootException extends RuntimeException {
    }

    /**
     * 读取 JSON 内容并处理BOM
     *
     * @param is 输入流
     * @return JSON 字符串内容
     * @throws IOException 读取异常
     */
    private String readJsonContent(InputStream is) throws IOException {
        // Asking for one byte beyond the limit separates an entry of exactly 512 KB from a larger
        // one without reading the rest. A 600 KB manifest returns 524289 bytes and is rejected.
        // The README size constant doubles as the manifest limit.
        byte[] bytes = is.readNBytes(MAX_README_MD_BYTES + 1);
        if (bytes.length > MAX_README_MD_BYTES) {
            throw new IllegalArgumentException(
                    "manifest.json exceeds maximum allowed size of " + (MAX_README_MD_BYTES / 1024) + " KB");
        }
        String content = new String(bytes, StandardCharsets.UTF_8);

        // 处理 BOM:去除开头的 BOM 标记
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }

        // Surrounding whitespace is removed before Jackson parses the text.
        return content.trim();
    }

    /**
     * 获取或生成guid
     * 如果manifestGuid不为空，则使用它；否则生成新的UUID
     *
     * @param guid manifest.json中的guid
     * @return guid字符串
     */
    private String getOrGenerateGuid(String guid) {
        // A non-blank guid is returned exactly as given, without trimming.
        if (guid != null && !guid.trim().isEmpty()) {
            return guid;
        }
        // 生成新的UUID
        String generatedUuid = UUID.randomUUID().toString();
        log.info("为guid字段生成新的UUID", new LogTag("generated_uuid", generatedUuid));
        return generatedUuid;
    }

    /**
     * 解析 projectUid 到 project guid
     *
     * @param projectUid project uid
     * @return project guid，如果找不到返回 null
     */
    private String resolveProjectGuid(String projectUid) {
        // Null or empty input returns null without a query. Callers treat null as not found and
        // decide for themselves whether that is an error.
        if (projectUid == null || projectUid.isEmpty()) {
            return null;
        }
        return projectRepository.findByProjectUid(projectUid)
                .map(ProjectEntity::getGuid)
                .orElse(null);
    }

    /**
     * 解析 collectionUid 到 collection guid
     *
     * @param collectionUid collectionUid
     * @return collection guid，如果找不到返回 null
     */
    private String resolveCollectionGuid(String collectionUid) {
        // Same contract as resolveProjectGuid, keyed by collection uid.
        if (collectionUid == null || collectionUid.isEmpty()) {
            return null;
        }
        return projectCollectionRepository.findByCollectionUid(collectionUid)
                .map(ProjectCollectionEntity::getGuid)
                .orElse(null);
    }

    /**
     * 清理文件名,移除不安全字符
     *
     * @param filename 原始文件名
     * @return 清理后的文件名
     */
    private String sanitizeFilename(String filename) {
        // 移除路径分隔符
        String sanitized = filename.replaceAll("[\\\\/]", "");
        // 移除特殊字符 < > : " | ? *
        sanitized = sanitized.replaceAll("[<>:\"|?*]", "");
        // 移除开头的点(隐藏文件)
        sanitized = sanitized.replaceAll("^\\.+", "");
        // 如果文件名为空,生成一个
        if (sanitized.isEmpty()) {
            sanitized = "asset-" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        }
        return sanitized;
    }

    /**
     * 首字母大写
     *
     * @param str 字符串
     * @return 首字母大写后的字符串
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * 根据 configType 确定存储目录
     *
     * @param configType 配置类型
     * @return 存储目录名称
     */
    private String getStorageDirectory(String configType) {
        // Known types map to fixed directory names; any other type gets an s appended, so prompt
        // becomes prompts.
        switch (configType) {
            case "toolset":
                return "toolsets";
            case "spec":
                return "specs";
            case "mcp":
                return "mcps";
            case "skill":
                return "skills";
            default:
                return configType + "s";
        }
    }

    /**
     * 判断某个 configType 是否需要 entryPoint 字段
     * 目前规则：toolset、spec、skill 类型均需要 entryPoint
     *
     * @param configType 配置类型
     * @return 如果需要 entryPoint 返回 true
     */
    private boolean isEntryPointAssetType(String configType) {
        // The same three literal types that resolveEffectiveRegistryLevel allows at server level.
        return "toolset".equals(configType) || "spec".equals(configType) || "skill".equals(configType);
    }

    /**
     * 从 ZIP 文件中读取 entryPoint 指定文件的内容
     *
     * @param file           上传的 ZIP 文件
     * @param entryPointPath entryPoint 路径（相对于 ZIP 根目录）
     * @return 文件内容字符串，如果找不到或超出大小限制返回 null
     * @throws IOException 读取异常
     */
    private String readEntryPointFromZip(MultipartFile file, String entryPointPath) throws IOException {
        // Makes a second pass over a fresh stream and returns the first entry whose name equals
        // entryPointPath, read under the 512 KB limit with the BOM removed and trimmed. Returns
        // null when the entry is absent or declares a size over the limit; an entry that declares
        // no size and runs over the limit throws instead.
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }

                String name = entry.getName();
                if (entryPointPath.equals(name)) {
                    long declared = entry.getSize();
                    if (declared > 0 && declared > MAX_README_MD_BYTES) {
                        log.warn("Entry point file '{}' exceeds max size limit ({}), skipped",
                                new Object[]{entryPointPath, declared});
                        zis.closeEntry();
                        return null;
                    }
                    String content = readZipEntryUtf8WithLimit(zis, MAX_README_MD_BYTES);
                    zis.closeEntry();
                    log.info("Read entry point file from ZIP, path={}, size={}",
                            new Object[]{entryPointPath, content.length()});
                    return content;
                }

                zis.closeEntry();
            }
        }

        log.warn("Entry point file not found in ZIP, path={}", new Object[]{entryPointPath});
        return null;
    }

    @Override
    @Transactional
    public SyncResult syncFromRepository(Long repositoryId, String branch) {
        // Errors are collected in the result instead of thrown, so callers read failures from it;
        // only an unknown repository id throws.
        SyncResult result = new SyncResult();

        // 1. 获取仓库信息
        AssetRepository repository = assetRepositoryRepository.findById(repositoryId)
                .orElseThrow(() -> new IllegalArgumentException("Repository not found: " + repositoryId));

        // A null branch falls back to the repository's default branch, while an empty string is
        // passed on as is.
        String targetBranch = branch != null ? branch : repository.getDefaultBranch();
        log.info("开始从代码仓库同步资源信息, name={}, branch={}",
                new Object[]{repository.getRepositoryName(), targetBranch},
                new LogTag("repository_id", String.valueOf(repositoryId)));

        // 2. 获取仓库的远程信息
        repository.getBaseUrl();
        repository.getRepositoryName();

        // 3. 使用本地克隆方式获取所有类型的资源注册信息
        Path tempDir = null;
        Git git = null;
        List<AssetRegistryInfoEntity> allEntities = new ArrayList<>();

        // Each sync uses a fresh temporary directory, which the finally block removes whatever the
        // outcome.
        try {
            // 创建临时目录用于克隆仓库
            tempDir = Files.createTempDirectory("asdm-git-sync-");
            log.info("正在克隆代码仓库到临时目录：{}", new Object[]{tempDir});

            // A new JGit strategy is built for this call and reused for the clone and for every
            // per-type read.
            JGitRepositoryStrategy jgitStrategy = new JGitRepositoryStrategy();

            // 克隆代码仓库到临时目录
            git = jgitStrategy.cloneRepository(repository, tempDir.toFile(), targetBranch);
            // The early return still runs the finally block, so the temporary directory is
            // removed.
            if (git == null) {
                log.error("克隆代码仓库失败");
                result.addError("Failed to clone repository: " + repository.getBaseUrl());
                return result;
            }

            log.info("代码仓库克隆成功，开始获取所有类型的资源注册信息");

            // 遍历所有类型的资源，使用本地方式获取，传入已克隆的 Git 对象
            for (AssetConfigTypeEnum configType : AssetConfigTypeEnum.values()) {
                // Makes one read per enum value. A failure is recorded in the result and the loop
                // moves on, so the other types still sync.
                try {
                    log.info("正在从本地仓库获取{}资源注册信息", new Object[]{configType.getConfigTypeCode()});
                    List<AssetRegistryInfoEntity> entities = jgitStrategy
                            .getRegistryContentsFromLocal(repositoryId, configType, git, targetBranch);
                    allEntities.addAll(entities);
                    log.info("从{}仓库拉取到{}个资源文件",
                            new Object[]{configType.getConfigTypeCode(), entities.size()});
                } catch (Exception e) {
                    String errorMsg = String.format("Failed to fetch %s registry: %s",
                            configType.getConfigTypeCode(), e.getMessage());
                    log.error("获取资源注册信息失败", e);
                    result.addError(errorMsg);
                }
            }

        } catch (Exception e) {
            // Clone or temporary directory failures end up here. Entities collected before the
            // failure are still classified and saved below.
            log.error("从代码仓库同步资源信息失败", e);
            result.addError("Failed to sync from repository: " + e.getMessage());
        } finally {
            // The Git handle is closed before the directory is deleted, so its files are released
            // first.
            if (git != null) {
                git.close();
            }
            // 清理临时目录
            if (tempDir != null && Files.exists(tempDir)) {
                cleanupDirectory(tempDir);
                log.info("已清理临时目录:{}", new Object[]{tempDir});
            }
        }

        // 4. 设置总数
        result.setTotal(allEntities.size());

        // 5. 分类处理：新增、更新、跳过
        List<AssetRegistryInfoEntity> toAdd = new ArrayList<>();
        List<AssetRegistryInfoEntity> toUpdate = new ArrayList<>();
        int skipped = 0;

        // Each fetched entity goes to exactly one of add, update or skipped. Matching is by
        // registry id only, so config type plays no part in it.
        for (AssetRegistryInfoEntity entity : allEntities) {
            Optional<AssetRegistryInfoEntity> existing;
            try {
                existing = this.repository.findByRegistryId(entity.getRegistryId());
            } catch (org.springframework.dao.IncorrectResultSizeDataAccessException e) {
                // 如果存在重复的记录，findByRegistryId 可能会抛出异常
                // 跳过这个资源，避免中断整个同步过程
                log.warn("同步过程中发现重复的资源注册ID", new LogTag("registry_id", entity.getRegistryId()));
                // Duplicate registry id rows in the database make the lookup throw; the entity is
                // then counted as skipped instead of aborting the sync.
                skipped++;
                continue;
            }

            if (existing.isEmpty()) {
                // 新增资源
                toAdd.add(entity);
                log.debug("资源标记为新增, configType={}",
                        new Object[]{entity.getConfigType()},
                        new LogTag("registry_id", entity.getRegistryId()));
            } else {
                // 比较版本号
                int versionComparison = compareVersion(entity.getVersion(), existing.get().getVersion());
                // Example: a repository version of 1.3 against a stored 1.2.9 compares 3 over 2 in
                // the second segment, so the row is updated. A null version on either side
                // compares equal and is skipped.
                if (versionComparison > 0) {
                    // 仓库版本更新，标记为更新
                    entity.setId(existing.get().getId()); // 设置ID以便更新
                    // 保留原有的 affiliated_organization 和 affiliated_project,不被仓库版本覆盖
                    entity.setAffiliatedOrganization(existing.get().getAffiliatedOrganization());
                    // The repository copy replaces the row, but ownership, creation audit fields
                    // and sharing come from the stored row. The stored readme is kept only when
                    // the repository copy has none.
                    entity.setAffiliatedProject(existing.get().getAffiliatedProject());
                    entity.setDateCreated(existing.get().getDateCreated());
                    entity.setCreatedBy(existing.get().getCreatedBy());
                    entity.setIsShare(existing.get().getIsShare());
                    if (entity.getReadmeMdContent() == null) {
                        entity.setReadmeMdContent(existing.get().getReadmeMdContent());
                    }
                    toUpdate.add(entity);
                    log.debug("资源标记为更新: oldVersion={}, newVersion={}",
                            new Object[]{existing.get().getVersion(), entity.getVersion()},
                            new LogTag("registry_id", entity.getRegistryId()));
                } else {
                    // 版本相同或仓库版本较低,跳过
                    skipped++;
                    log.debug("资源跳过不同步: version={}, reason={}",
                            new Object[]{entity.getVersion(),
                                    versionComparison == 0 ? "版本相同" : "版本较低"},
                            new LogTag("registry_id", entity.getRegistryId()));
                }
            }
        }

        // 6. 批量保存新增和更新的资源
        if (!toAdd.isEmpty()) {
            // One timestamp covers the whole batch, and new rows are attributed to the platform
            // rather than to a user.
            LocalDateTime now = LocalDateTime.now();
            for (AssetRegistryInfoEntity entity : toAdd) {
                entity.setDateCreated(now);
                entity.setDateUpdated(now);
                entity.setCreatedBy("ASDM Platform");
                entity.setUpdatedBy("ASDM Platform");
            }
            // For new entities, saveAll persists these same instances and assigns their ids, which
            // saveCommandScenarioMappingsFromSync below reads.
            this.repository.saveAll(toAdd);
            log.info("保存{}新增资源到数据库", new Object[]{toAdd.size()});

            // 保存命令场景映射
            for (AssetRegistryInfoEntity entity : toAdd) {
                saveCommandScenarioMappingsFromSync(entity);
            }
        }

        if (!toUpdate.isEmpty()) {
            LocalDateTime now = LocalDateTime.now();
            for (AssetRegistryInfoEntity entity : toUpdate) {
                entity.setDateUpdated(now);
                entity.setUpdatedBy("ASDM Platform");
            }
            // These entities carry the existing row's id, so saveAll writes over that row instead
            // of inserting a new one.
            this.repository.saveAll(toUpdate);
            log.info("更新{}资源信息到数据库", new Object[]{toUpdate.size()});

            // 更新命令场景映射
            for (AssetRegistryInfoEntity entity : toUpdate) {
                // Mapping rows are rebuilt for each updated entity from its commands string.
                saveCommandScenarioMappingsFromSync(entity);
            }
        }

        // 7. 设置结果统计
        result.setAdded(toAdd.size());
        result.setUpdated(toUpdate.size());
        // Since every fetched entity is classified exactly once, added plus updated plus skipped
        // equals the total.
        result.setSkipped(skipped);

        log.info("资源同步完成: total={}, added={}, updated={}, skipped={}, errors={}",
                new Object[]{result.getTotal(), result.getAdded(), result.getUpdated(),
                        result.getSkipped(), result.getErrors().size()});

        return result;
    }

    /**
     * 比较版本号
     *
     * @param version1 版本号1
     * @param version2 版本号2
     * @return 1 如果version1 > version2，0 如果相等，-1 如果version1 < version2
     */
    private int compareVersion(String version1, String version2) {
        // Returns 0 when either side is null, strips a single leading lowercase v, and compares
        // dot-separated segments numerically, treating missing or non-numeric segments as 0.
        // Examples: v2.0 equals 2, and 1.0-beta equals 1.0 because 0-beta parses as 0.
        if (version1 == null || version2 == null) {
            return 0;
        }

        // 移除可能的 "v" 前缀
        version1 = version1.replaceAll("^v", "");
        version2 = version2.replaceAll("^v", "");

        // 按点分割版本号
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        // The shorter version is padded with zeros, so 1.2 and 1.2.0 are equal.
        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            int num1 = i < parts1.length ? parseIntSafe(parts1[i]) : 0;
            int num2 = i < parts2.length ? parseIntSafe(parts2[i]) : 0;

            if (num1 > num2) {
                return 1;
            } else if (num1 < num2) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * 安全解析整数
     *
     * @param str 字符串
     * @return 整数值，解析失败返回0
     */
    private int parseIntSafe(String str) {
        // Empty text, non-numeric text and numbers beyond int range all count as 0.
        if (str == null || str.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 递归删除目录
     *
     * @param path 目录路径
     */
    private void cleanupDirectory(Path path) {
        // Sorts the deepest paths first by name count, so every file and subdirectory goes before
        // its parent: tmp/a/b.txt, then tmp/a, then tmp. Individual delete failures are ignored,
        // and only a failing walk is logged.
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            stream.sorted((p1, p2) -> p2.getNameCount() - p1.getNameCount())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            // Ignore
                        }
                    });
        } catch (IOException e) {
            log.warn("清理临时目录失败：{}", new Object[]{path}, e);
        }
    }

    /**
     * 从 commands Map 中提取所有命令,用逗号分隔
     *
     * @param commandsMap 命令映射表
     * @return 逗号分隔的命令字符串,如果 Map 为空则返回 null
     */
    private String extractCommandsString(Map<String, String> commandsMap) {
        // Null and empty maps both give null. Otherwise the keys are joined in the map's iteration
        // order, so keys build and test give build,test.
        if (commandsMap == null || commandsMap.isEmpty()) {
            return null;
        }
        return String.join(",", commandsMap.keySet());
    }

    /**
     * 保存命令场景映射
     *
     * @param commandsMap 命令映射表
     * @param configType  资源类型
     * @param registryId  资源注册ID
     * @param operatorName 操作人名称
     */
    private void saveCommandScenarioMappings(Map<String, String> commandsMap, String configType, String registryId, String operatorName) {
        // With no commands the method returns before the delete step, so mapping rows stored by an
        // earlier upload remain.
        if (commandsMap == null || commandsMap.isEmpty()) {
            log.info("无需保存命令场景映射，无命令数据", new LogTag("registry_id", registryId));
            return;
        }

        // 查找资源注册信息实体
        Optional<AssetRegistryInfoEntity> assetRegistry = repository.findByRegistryId(registryId);
        if (assetRegistry.isEmpty()) {
            log.warn("未找到资源注册信息，无法保存命令场景映射",
                    new LogTag("registry_id", registryId));
            return;
        }

        // The mapping rows are keyed by the numeric row id, not the string registry id.
        Long registryIdLong = assetRegistry.get().getId();

        // 先删除已有的命令场景映射
        commandScenarioRepository.deleteByRegistryIdAndConfigType(registryIdLong, configType);
        log.info("已删除已有的命令场景映射, configType={}",
                new Object[]{configType},
                new LogTag("registry_id", String.valueOf(registryIdLong)));

        // 批量保存新的映射
        LocalDateTime now = LocalDateTime.now();
        String createdBy = operatorName != null ? operatorName : "System";
        String updatedBy = operatorName != null ? operatorName : "System";

        List<CommandScenarioEntity> entities = new ArrayList<>();
        // Creates one row per map entry, with the key as the command and the value as the
        // scenario, all sharing one timestamp.
        for (Map.Entry<String, String> entry : commandsMap.entrySet()) {
            CommandScenarioEntity entity = CommandScenarioMapper.createEntity(
                    configType,
                    registryIdLong,
                    entry.getKey(),
                    entry.getValue()
            );
            entity.setDateCreated(now);
            entity.setDateUpdated(now);
            entity.setCreatedBy(createdBy);
            entity.setUpdatedBy(updatedBy);
            entities.add(entity);
        }

        commandScenarioRepository.saveAll(entities);
        log.info("保存{}命令场景映射成功", new Object[]{entities.size()},
                new LogTag("registry_id", String.valueOf(registryIdLong)));
    }

    /**
     * 从实体保存命令场景映射（用于同步场景）
     * commands 是逗号拼接的命令列表, commands_json 是命令和文件的映射关系
     * 
     * @param entity 资源注册信息实体
     */
    private void saveCommandScenarioMappingsFromSync(AssetRegistryInfoEntity entity) {
        // The commands string decides which rows exist. commands_json only supplies each command's
        // scenario, and the entity's per-command markdown is attached when present.
        String commandsStr = entity.getCommands();
        if (commandsStr == null || commandsStr.isEmpty()) {
            return;
        }

        // 解析 commands_json 获取映射关系
        Map<String, String> commandScenarioMap = new LinkedHashMap<>();
        String commandsJson = entity.getCommandsJson();
        if (commandsJson != null && !commandsJson.isEmpty()) {
            // If parsing fails, the error is logged and every scenario falls back to an empty
            // string.
            try {
                @SuppressWarnings("unchecked")
                Map<String, String> parsed = objectMapper.readValue(commandsJson, Map.class);
                commandScenarioMap.putAll(parsed);
            } catch (Exception e) {
                log.warn("解析commands_json字段失败", e, new LogTag("registry_id", entity.getRegistryId()));
            }
        }

        // 以 commands 为基准，批量插入到数据库中
        String[] commands = commandsStr.split(",");
        // split drops trailing empty strings, so a commands value made only of commas gives an
        // empty array and the method returns here.
        if (commands.length == 0) {
            return;
        }

        // 批量保存新的映射
        List<CommandScenarioEntity> entities = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        Long registryId = entity.getId();
        
        for (String command : commands) {
            command = command.trim();
            if (command.isEmpty()) {
                continue;
            }
            // A command missing from commands_json gets an empty scenario rather than null.
            String scenario = commandScenarioMap.getOrDefault(command, "");
            CommandScenarioEntity csEntity = CommandScenarioMapper.createEntity(
                    entity.getConfigType(),
                    registryId,
                    command,
                    scenario
            );
            
            // 设置 md 内容
            Map<String, String> commandMdContents = entity.getCommandMdContents();
            if (commandMdContents != null && commandMdContents.containsKey(command)) {
                csEntity.setMdContent(commandMdContents.get(command));
            }
            
            csEntity.setDateCreated(now);
            csEntity.setDateUpdated(now);
            csEntity.setCreatedBy("ASDM Platform");
            csEntity.setUpdatedBy("ASDM Platform");
            entities.add(csEntity);
        }

        // Old rows are deleted only when at least one new row exists; for example, commands " , "
        // leaves the previous mappings untouched.
        if (!entities.isEmpty()) {
            // 先删除已有的命令场景映射
            commandScenarioRepository.deleteByRegistryIdAndConfigType(registryId, entity.getConfigType());
            
            commandScenarioRepository.saveAll(entities);
            log.info("保存{}同步资源的命令场景映射成功", new Object[]{entities.size()},
                    new LogTag("registry_id", String.valueOf(registryId)));
        }
    }

    @Override
    public AssetDownloadStatsDto getDownloadStatsByGuid(String guid) {
        // A blank or unknown guid yields a count of 0 without querying the statistics.
        if (guid == null || guid.isEmpty()) {
            return new AssetDownloadStatsDto(guid, 0L);
        }

        // 1. 根据 guid 查询 registryId
        Optional<AssetRegistryInfoEntity> entity = repository.findByGuid(guid);
        if (entity.isEmpty()) {
            return new AssetDownloadStatsDto(guid, 0L);
        }

        // Downloads are counted by registry id, so the count follows the registry id rather than
        // the guid.
        String registryId = entity.get().getRegistryId();

        // 2. 统计下载链接数量
        long downloadCount = assetDownloadStatsQueryRepository.countDownloadsByRegistryId(registryId);

        return new AssetDownloadStatsDto(guid, downloadCount);
    }

    /**
     * Sets the share flag exactly as given, null included, with no registry-level check. The
     * upload path, by contrast, forces server-level rows to false.
     */
    @Override
    public AssetRegistryInfoDTO updateShareStatusByGuid(String guid, Boolean isShare, String operatorName) {
        if (guid == null || guid.isEmpty()) {
            throw new IllegalArgumentException("GUID cannot be null or empty");
        }

        // 1. 根据 guid 查询实体
        AssetRegistryInfoEntity entity = repository.findByGuid(guid)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Asset registry info not found with guid: " + guid));

        // 2. 更新共享状态
        entity.setIsShare(isShare);
        entity.setDateUpdated(LocalDateTime.now());
        // With no operator the platform name is recorded, whereas the upload path uses System.
        entity.setUpdatedBy(operatorName != null ? operatorName : "ASDM Platform");

        // 3. 保存
        AssetRegistryInfoEntity saved = repository.save(entity);
        log.info("更新资源共享状态成功, isShare={}", new Object[]{isShare}, new LogTag("guid", guid));

        // 4. 返回 DTO
        String currentBaseUrl = RequestContext.getCurrentRequestBaseUrl();
        return AssetRegistryInfoMapper.toDTOWithDynamicUrl(saved, currentBaseUrl);
    }

}
