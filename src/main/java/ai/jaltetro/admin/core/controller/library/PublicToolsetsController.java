/*
 * Serves the toolset registry to callers under /_ai/toolsets in two ways. The /registry endpoint
 * checks the bearer token, reads the caller's rule mappings, and gathers toolset assets for each
 * rule from the asset service, using the collection and project repositories to turn stored ids
 * into UIDs. It then removes duplicates and converts the assets into a ToolsetsRegistry response.
 * The /registry/typed endpoint checks no token and passes through the asynchronous result of
 * GitHubRepoService. The two endpoints share no state beyond the injected collaborators.
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistryItem;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.repo.GitHubRepoService;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/_ai/toolsets")
@Tag(name = "Public Toolsets", description = "Public APIs for accessing toolsets registry")
public class PublicToolsetsController {

    private static final LoggerUtil log = LoggerUtil.of(PublicToolsetsController.class);

    /**
     * Only the /registry/typed endpoint uses this service; the filtered /registry endpoint reads
     * from the asset service instead.
     */
    private final GitHubRepoService gitHubRepoService;
    private final JwtTokenService jwtTokenService;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final AssetRegistryInfoService assetRegistryInfoService;
    private final ProjectCollectionRepository projectCollectionRepository;
    private final ProjectRepository projectRepository;

    public PublicToolsetsController(GitHubRepoService gitHubRepoService,
                                    JwtTokenService jwtTokenService,
                                    UserRuleMappingRepository userRuleMappingRepository,
                                    AssetRegistryInfoService assetRegistryInfoService,
                                    ProjectCollectionRepository projectCollectionRepository,
                                    ProjectRepository projectRepository) {
        this.gitHubRepoService = gitHubRepoService;
        this.jwtTokenService = jwtTokenService;
        this.userRuleMappingRepository = userRuleMappingRepository;
        this.assetRegistryInfoService = assetRegistryInfoService;
        this.projectCollectionRepository = projectCollectionRepository;
        this.projectRepository = projectRepository;
    }

    /**
     * 查询工具集注册表（带用户权限）
     * 
     * @param authHeader JWT认证头（必需）
     * @return 工具集注册表，按用户权限过滤
     */
    @Operation(summary = "Get toolsets-registry.json content (async)",
               description = "Returns the toolsets-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved toolsets registry")
    @GetMapping("/registry")
    public ResponseEntity<?> getToolsetsRegistry(
            @RequestHeader(value = "Authorization", required = true) String authHeader) {
        log.info("查询工具集注册表内容（带用户权限）");

        // 1. 验证令牌
        String token = authHeader.startsWith("Bearer ") ? authHeader.substring(7) : authHeader;
        // The header is accepted with or without the "Bearer " prefix, which is seven characters
        // long. An invalid token ends the request with 401 and a code/message JSON body before any
        // repository is queried.
        if (!jwtTokenService.validateToken(token)) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", 401);
            error.put("message", "您的登录信息已过期，请重新登录");
            return ResponseEntity.status(401).body(error);
        }

        // 2. 获取用户ID
        String userId = jwtTokenService.getUserIdFromToken(token);
        // A token that validates but carries no user id gets the same 401 body. A non-numeric id
        // passes this check, but Long.parseLong below then throws NumberFormatException out of
        // this method.
        if (userId == null || userId.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", 401);
            error.put("message", "您的登录信息已过期，请重新登录");
            return ResponseEntity.status(401).body(error);
        }

        // 3. 查询用户的所有权限资源
        List<UserRuleMappingEntity> userMappings = userRuleMappingRepository.findByUserId(Long.parseLong(userId));
        
        // 4. 根据用户权限收集工具集资产
        List<AssetRegistryInfoDTO> assetList = new ArrayList<>();
        
        // Each mapping adds its assets on its own, so a user holding several roles gets the union
        // of them all. A rule name other than the four checked here adds nothing. A user with no
        // mappings gets an empty toolsets list with status 200.
        for (UserRuleMappingEntity mapping : userMappings) {
            String ruleName = mapping.getRuleName();
            
            // A super-admin mapping adds every toolset asset, but the loop still runs the
            // remaining mappings, and any duplicates they produce are left for the distinct step.
            if ("super-admin".equals(ruleName)) {
                // super-admin: 可以获取所有 toolset 类型的资源
                List<AssetRegistryInfoDTO> allAssets = assetRegistryInfoService.findByConfigType("toolset");
                assetList.addAll(allAssets);
                
            } else if ("org-admin".equals(ruleName)) {
                // org-admin: 可以获取所属组织下所有 toolset 类型的资源 + registry_level=server 的资源
                String collectionId = mapping.getCollectionId();
                // The mapping's collection id must be numeric. A collection that no longer exists
                // is skipped silently and does not cause an error.
                Optional<ProjectCollectionEntity> collectionOpt = projectCollectionRepository.findById(Long.parseLong(collectionId));
                if (collectionOpt.isPresent()) {
                    String collectionUid = collectionOpt.get().getCollectionUid();
                    List<AssetRegistryInfoDTO> orgAssets = assetRegistryInfoService.findByAffiliatedOrganization(collectionUid, "toolset");
                    List<AssetRegistryInfoDTO> serverAssets = assetRegistryInfoService.findByRegistryLevel("server", "toolset");
                    
                    // This appends server-level assets into the list the service returned, so that
                    // list must be mutable. Two org-admin mappings add the server assets twice;
                    // distinct removes the copies only if the DTO's equals treats them as equal.
                    orgAssets.addAll(serverAssets);
                    assetList.addAll(orgAssets);
                }
                
            } else if ("project-admin".equals(ruleName) || "user".equals(ruleName)) {
                // project-admin / user: 可以获取所属项目下所有 toolset 类型的资源
                String projectId = mapping.getProjectId();
                // Both project-admin and user are scoped to the single project in the mapping. A
                // missing project adds nothing.
                Optional<ProjectEntity> projectOpt = projectRepository.findById(Long.parseLong(projectId));
                if (projectOpt.isPresent()) {
                    String projectUid = projectOpt.get().getProjectUid();
                    List<AssetRegistryInfoDTO> projectAssets = assetRegistryInfoService.findByAffiliatedProject(projectUid, "toolset");
                    assetList.addAll(projectAssets);
                }
            }
        }
        
        // 去重（以防多个权限指向同一资源）
        List<AssetRegistryInfoDTO> distinctAssets = assetList.stream()
                .distinct()
                .collect(Collectors.toList());
        
        // 5. 转换为 ToolsetsRegistry 格式并返回
        ToolsetsRegistry registry = convertToToolsetsRegistry(distinctAssets);
        // Duplicates were removed through AssetRegistryInfoDTO's equals, and the stream keeps the
        // first occurrence in mapping order.
        return ResponseEntity.ok(registry);
    }

    /**
     * 将 AssetRegistryInfoDTO 列表转换为 ToolsetsRegistry 对象
     */
    private ToolsetsRegistry convertToToolsetsRegistry(List<AssetRegistryInfoDTO> assets) {
        // The registry header fields are fixed constants and do not depend on the assets. Only the
        // toolsets list varies per caller.
        ToolsetsRegistry registry = new ToolsetsRegistry();
        registry.setVersion("1.0.0");
        registry.setDateCreated("");
        registry.setDateUpdated("");
        registry.setCreatedBy("ASDM Platform");
        registry.setUpdatedBy("ASDM Platform");
        
        // ISO_INSTANT always prints in UTC with a trailing Z. For example, 08:00 local time on a
        // server whose default zone is UTC+8 becomes 00:00Z.
        DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_INSTANT;
        
        List<ToolsetsRegistryItem> items = assets.stream()
                .map(asset -> {
                    ToolsetsRegistryItem item = new ToolsetsRegistryItem();
                    // Most fields are copied straight across; id comes from the asset's
                    // registryId.
                    item.setId(asset.getRegistryId());
                    item.setGuid(asset.getGuid());
                    item.setName(asset.getName());
                    item.setDescription(asset.getDescription());
                    item.setVersion(asset.getVersion());
                    item.setDownloadUrl(asset.getDownloadUrl());
                    item.setEntryPoint(asset.getEntryPoint());
                    // 将数据库字段中的 commands 转换为 List
                    item.setCommands(ToolsetsRegistryItem.commandsListFromDbField(asset.getCommands()));
                    item.setAffiliatedProject(asset.getAffiliatedProject());
                    
                    // 转换时间格式：从 LocalDateTime 到 ISO 字符串
                    if (asset.getDateCreated() != null) {
                        // The stored LocalDateTime has no zone, so it is read as the server's
                        // default zone. The output therefore depends on where the server runs. A
                        // null timestamp leaves the item field unset.
                        item.setDateCreated(asset.getDateCreated()
                                .atZone(ZoneId.systemDefault())
                                .format(isoFormatter));
                    }
                    if (asset.getDateUpdated() != null) {
                        item.setDateUpdated(asset.getDateUpdated()
                                .atZone(ZoneId.systemDefault())
                                .format(isoFormatter));
                    }
                    
                    item.setCreatedBy(asset.getCreatedBy());
                    item.setUpdatedBy(asset.getUpdatedBy());
                    
                    return item;
                })
                .collect(Collectors.toList());
        
        // Item order follows the deduplicated asset order.
        registry.setToolsets(items);
        return registry;
    }

    /**
     * 获取 toolsets-registry.json 内容作为类型化对象（异步）
     */
    @Operation(summary = "Get toolsets-registry.json content as typed object (async)",
               description = "Returns the toolsets-registry.json content as a strongly typed object from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved toolsets registry")
    @GetMapping("/registry/typed")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry>> getToolsetsRegistryTyped() {
        log.info("查询工具集注册表内容（类型化）");
        // No Authorization header is read here, so this endpoint returns the registry without
        // per-user filtering. The response is completed when the service's future completes.
        return gitHubRepoService.getToolsetsRegistryTypedAsync()
                .thenApply(ResponseEntity::ok);
    }
}
