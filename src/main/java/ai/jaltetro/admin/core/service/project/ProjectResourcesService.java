/*
 * Supplies toolset registry data from two sources: a JSON file on the classpath, and database
 * asset records of kind "toolset" that belong to one project. The resource bundle path first
 * confirms the project exists through ProjectService, then fills the bundle from the database
 * registry. Read or lookup failures are logged and turned into ToolsetsRegistry.empty() instead of
 * being thrown, so callers always get a value. Nothing is cached: each call reads again.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.project.ProjectResourcesBundleDto;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistryItem;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * 辅助服务：
 * <ol>
 *   <li>{@link #readToolsetsRegistry()} —— 从 classpath 读取 mock toolsets-registry.json。</li>
 *   <li>{@link #loadBundleByProjectUid(String)} —— 按 projectUid 组装项目资源包 DTO：
 *       projectUid 与 LibraryContext toolsets。</li>
 * </ol>
 */
@Service
public class ProjectResourcesService {

    private static final LoggerUtil log = LoggerUtil.of(ProjectResourcesService.class);

    /**
     * The "classpath:" prefix makes ResourceLoader resolve this path against the classpath rather
     * than the file system.
     */
    private static final String TOOLSETS_REGISTRY_PATH = "classpath:mock-data/catalog/toolsets-registry.json";

    private final ProjectService projectService;
    private final ResourceLoader resourceLoader;
    private final ObjectMapper objectMapper;
    private final AssetRegistryInfoService assetRegistryInfoService;

    /**
     * All four collaborators are supplied by Spring through constructor injection and never change
     * afterwards.
     */
    public ProjectResourcesService(ProjectService projectService,
                                    ResourceLoader resourceLoader,
                                    ObjectMapper objectMapper,
                                    AssetRegistryInfoService assetRegistryInfoService) {
        this.projectService = projectService;
        this.resourceLoader = resourceLoader;
        this.objectMapper = objectMapper;
        this.assetRegistryInfoService = assetRegistryInfoService;
    }

    /**
     * 读 classpath mock 的 toolsets-registry.json；读失败时返回空 registry。
     */
    public ToolsetsRegistry readToolsetsRegistry() {
        // Rereads and reparses the file on every call.
        return readToolsetsRegistryInternal();
    }

    /**
     * 从数据库读取指定项目的 toolsets 注册表。
     *
     * @param projectUid 项目UID
     * @return 从数据库构建的 ToolsetsRegistry
     */
    public ToolsetsRegistry readToolsetsRegistryFromDatabase(String projectUid) {
        // A null or blank UID returns an empty registry without querying the database.
        if (projectUid == null || projectUid.isBlank()) {
            return ToolsetsRegistry.empty();
        }
        
        // Any exception from the lookup or the mapping is logged with a project_uid tag and gives
        // an empty registry, so a failure looks the same to callers as a project with no toolsets.
        try {
            // 从数据库读取该项目的所有 toolset 资产
            List<AssetRegistryInfoDTO> assetList = assetRegistryInfoService
                .findByAffiliatedProject(projectUid, "toolset");
            
            // 构建 ToolsetsRegistry
            ToolsetsRegistry registry = new ToolsetsRegistry();
            // Registry-level metadata is fixed: version "1.0.0" and empty date and author fields.
            // Only the items come from database rows.
            registry.setVersion("1.0.0");
            registry.setDateCreated("");
            registry.setDateUpdated("");
            registry.setCreatedBy("");
            registry.setUpdatedBy("");
            
            // Builds one item per asset, in the order the service returns them; the asset's
            // registryId becomes the item id.
            List<ToolsetsRegistryItem> toolsetItems = assetList.stream()
                .map(dto -> {
                    ToolsetsRegistryItem item = new ToolsetsRegistryItem();
                    item.setId(dto.getRegistryId());
                    item.setGuid(dto.getGuid());
                    item.setName(dto.getName());
                    item.setDescription(dto.getDescription());
                    item.setVersion(dto.getVersion());
                    item.setDownloadUrl(dto.getDownloadUrl());
                    item.setEntryPoint(dto.getEntryPoint());
                    // Commands are stored as one database field and split into a list by
                    // commandsListFromDbField.
                    item.setCommands(ToolsetsRegistryItem.commandsListFromDbField(dto.getCommands()));
                    item.setAffiliatedProject(dto.getAffiliatedProject());
                    // Timestamps become strings through toString; a null timestamp stays null.
                    item.setDateCreated(dto.getDateCreated() != null ? dto.getDateCreated().toString() : null);
                    item.setDateUpdated(dto.getDateUpdated() != null ? dto.getDateUpdated().toString() : null);
                    item.setCreatedBy(dto.getCreatedBy());
                    item.setUpdatedBy(dto.getUpdatedBy());
                    return item;
                })
                .collect(Collectors.toList());
            
            registry.setToolsets(toolsetItems);
            return registry;
            
        } catch (Exception e) {
            log.error("获取项目工具集注册表失败", e, new LogTag("project_uid", projectUid));
            return ToolsetsRegistry.empty();
        }
    }

    /**
     * 按 projectUid 组装项目资源包 DTO：
     * <ul>
     *   <li>projectUid：项目不存在时返回空。</li>
     *   <li>libraryContextToolsets：从 DB 读取 toolset 资产（格式与 toolsets-registry.json 一致）。</li>
     * </ul>
     */
    public Optional<ProjectResourcesBundleDto> loadBundleByProjectUid(String projectUid) {
        // A blank UID and an unknown project both give an empty Optional, so callers cannot tell
        // them apart.
        if (projectUid == null || projectUid.isBlank()) {
            return Optional.empty();
        }
        Optional<Project> projectOpt = projectService.findByProjectUid(projectUid);
        if (projectOpt.isEmpty()) {
            return Optional.empty();
        }
        ProjectResourcesBundleDto bundle = new ProjectResourcesBundleDto();
        // Stores the UID exactly as it was passed in, not as it is read back from the project
        // entity.
        bundle.setProjectUid(projectUid);
        // If the registry read fails, this falls back to the toolsets of the empty registry
        // instead of failing the bundle.
        bundle.setLibraryContextToolsets(readToolsetsRegistryFromDatabase(projectUid).getToolsets());

        return Optional.of(bundle);
    }

    // ===================== 内部方法 =====================

    /**
     * 内部方法：读取 classpath 中的 toolsets-registry.json
     */
    private ToolsetsRegistry readToolsetsRegistryInternal() {
        Resource resource = resourceLoader.getResource(TOOLSETS_REGISTRY_PATH);
        // A missing file is logged at warn level and gives an empty registry instead of an error.
        if (!resource.exists()) {
            log.warn("classpath资源文件未找到:{}", TOOLSETS_REGISTRY_PATH);
            return ToolsetsRegistry.empty();
        }
        // Try-with-resources closes the stream on every path. Jackson parse errors are
        // IOExceptions, so malformed JSON also gives an empty registry.
        try (InputStream in = resource.getInputStream()) {
            ToolsetsRegistry registry = objectMapper.readValue(in, ToolsetsRegistry.class);
            // readValue returns null when the file holds the JSON literal null, hence this guard.
            return registry != null ? registry : ToolsetsRegistry.empty();
        } catch (IOException e) {
            log.warn("读取classpath资源文件失败:{}", new Object[]{TOOLSETS_REGISTRY_PATH}, e);
            return ToolsetsRegistry.empty();
        }
    }

}
