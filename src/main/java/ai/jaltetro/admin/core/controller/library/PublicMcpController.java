/*
 * Exposes MCP registry data through two GET endpoints. The /registry endpoint requires a bearer
 * JWT, reads the caller's rule mappings and gathers MCP assets from AssetRegistryInfoService
 * according to each rule. Super-admin sees all MCP assets, org-admin sees its collection's assets
 * plus server-level ones, and project-admin or user sees its project's assets. The gathered list
 * is de-duplicated and converted into an McpRegistry with a fixed header. The /registry/typed
 * endpoint takes no header and returns whatever GitHubRepoService.getMcpsRegistryTypedAsync
 * completes with.
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.repo.McpRegistry;
import ai.jaltetro.admin.core.dto.repo.McpRegistryItem;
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

/**
 * 公共MCP控制器
 * 提供访问mcps-registry.json内容的API接口
 *
 */
@RestController
@RequestMapping("/_ai/mcps")
@Tag(name = "Public MCPs", description = "Public APIs for accessing MCP registry")
public class PublicMcpController {

    private static final LoggerUtil log = LoggerUtil.of(PublicMcpController.class);

    private final GitHubRepoService gitHubRepoService;
    private final JwtTokenService jwtTokenService;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final AssetRegistryInfoService assetRegistryInfoService;
    private final ProjectCollectionRepository projectCollectionRepository;
    private final ProjectRepository projectRepository;

    /**
     * Constructor injection. GitHubRepoService is used only by the typed endpoint, and the other
     * dependencies only by the filtered registry endpoint.
     */
    public PublicMcpController(GitHubRepoService gitHubRepoService,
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
     * 获取mcps-registry.json内容并根据用户权限筛选
     * 此端点校验用户的JWT令牌
     */
    @Operation(summary = "Get mcps-registry.json content (async)",
            description = "Returns the mcps-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved MCP registry")
    @GetMapping("/registry")
    public ResponseEntity<?> getMcpsRegistry(
            @RequestHeader(value = "Authorization", required = true) String authHeader) {

        // If the Authorization header is missing, Spring rejects the request before this method
        // runs, because the header is declared required.
        log.info("获取MCP注册表内容（带用户权限）");

        // 提取Bearer令牌
        String token = authHeader.startsWith("Bearer ") ? authHeader.substring(7) : authHeader;

        // 校验令牌
        if (!jwtTokenService.validateToken(token)) {
            // Both 401 paths build the same map of code and message, so callers cannot tell an
            // invalid token from a token without a user id.
            Map<String, Object> error = new HashMap<>();
            error.put("code", 401);
            error.put("message", "您的登录信息已过期，请重新登录");
            return ResponseEntity.status(401).body(error);
        }

        // 从令牌中提取用户ID
        String userId = jwtTokenService.getUserIdFromToken(token);
        // The user id must be a non-empty string. It is then parsed with Long.parseLong, which
        // throws NumberFormatException for non-numeric ids, and that exception propagates out of
        // the method.
        if (userId == null || userId.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", 401);
            error.put("message", "您的登录信息已过期，请重新登录");
            return ResponseEntity.status(401).body(error);
        }

        // 根据用户规则映射收集MCP资产
        List<UserRuleMappingEntity> userMappings = userRuleMappingRepository.findByUserId(Long.parseLong(userId));
        // Collects matches from every mapping, so a user with several mappings gets the union of
        // them. Overlaps are removed later by distinct().
        List<AssetRegistryInfoDTO> assetList = new ArrayList<>();

        // Only the rule names "super-admin", "org-admin", "project-admin" and "user" add anything.
        // A mapping with any other rule name contributes nothing.
        for (UserRuleMappingEntity mapping : userMappings) {
            String ruleName = mapping.getRuleName();

            // The comparison is exact and case-sensitive on the rule name.
            if ("super-admin".equals(ruleName)) {
                // super-admin可以看到所有的MCP资产
                List<AssetRegistryInfoDTO> allAssets = assetRegistryInfoService.findByConfigType("mcp");
                assetList.addAll(allAssets);
            } else if ("org-admin".equals(ruleName)) {
                // org-admin可以看到自己组织的MCP资产，以及server级别的资产
                String collectionId = mapping.getCollectionId();
                // The mapping's collection id is stored as a string and parsed to a Long. A null
                // or non-numeric value throws NumberFormatException.
                Optional<ProjectCollectionEntity> collectionOpt = projectCollectionRepository.findById(Long.parseLong(collectionId));
                // If the collection no longer exists, this mapping adds nothing and is skipped
                // without an error.
                if (collectionOpt.isPresent()) {
                    String collectionUid = collectionOpt.get().getCollectionUid();
                    List<AssetRegistryInfoDTO> orgAssets = assetRegistryInfoService.findByAffiliatedOrganization(collectionUid, "mcp");
                    // Server-level MCP assets are fetched again for each org-admin mapping. The
                    // resulting duplicates are removed by distinct().
                    List<AssetRegistryInfoDTO> serverAssets = assetRegistryInfoService.findByRegistryLevel("server", "mcp");
                    // The server-level assets are appended to the list returned for the
                    // organisation, and the combined list is then added to the result.
                    orgAssets.addAll(serverAssets);
                    assetList.addAll(orgAssets);
                }
            } else if ("project-admin".equals(ruleName) || "user".equals(ruleName)) {
                // project-admin/ 用户只能看到自己项目里面的内容
                String projectId = mapping.getProjectId();
                // Same parsing rule as the collection id: the project id string must be numeric.
                Optional<ProjectEntity> projectOpt = projectRepository.findById(Long.parseLong(projectId));
                // If the project is missing, this mapping adds nothing.
                if (projectOpt.isPresent()) {
                    String projectUid = projectOpt.get().getProjectUid();
                    List<AssetRegistryInfoDTO> projectAssets = assetRegistryInfoService.findByAffiliatedProject(projectUid, "mcp");
                    assetList.addAll(projectAssets);
                }
            }
        }

        // 去除重复项
        List<AssetRegistryInfoDTO> distinctAssets = assetList.stream()
                .distinct()
                .collect(Collectors.toList());

        // 转换为MCP注册表
        McpRegistry registry = convertToMcpRegistry(distinctAssets);

        // Returns 200 with the registry even when no assets matched, in which case the mcps list
        // is empty.
        return ResponseEntity.ok(registry);
    }

    /**
     * 将AssetRegistryInfoDTO列表转换为MCP注册表
     */
    private McpRegistry convertToMcpRegistry(List<AssetRegistryInfoDTO> assets) {
        // Builds the registry envelope with fixed values: version "1.0.0", empty creation and
        // update dates, and "ASDM Platform" as both author fields.
        McpRegistry registry = new McpRegistry();
        registry.setVersion("1.0.0");
        registry.setDateCreated("");
        registry.setDateUpdated("");
        registry.setCreatedBy("ASDM Platform");
        registry.setUpdatedBy("ASDM Platform");

        // ISO_INSTANT prints in UTC with a trailing Z.
        DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_INSTANT;

        // Copies the fields one by one in input order, so the output order follows the
        // de-duplicated asset list.
        List<McpRegistryItem> items = assets.stream().map(asset -> {
            McpRegistryItem item = new McpRegistryItem();
            item.setId(asset.getRegistryId());
            item.setGuid(asset.getGuid());
            item.setName(asset.getName());
            item.setDescription(asset.getDescription());
            item.setVersion(asset.getVersion());
            item.setDownloadUrl(asset.getDownloadUrl());
            item.setPath(asset.getPath());
            item.setEntryPoint(asset.getEntryPoint());
            item.setAffiliatedProject(asset.getAffiliatedProject());

            // 格式化日期
            if (asset.getDateCreated() != null) {
                // The timestamp is placed in the server's default zone and then printed by
                // ISO_INSTANT as the matching UTC instant. A null date leaves the item's date
                // unset instead of failing.
                item.setDateCreated(asset.getDateCreated().atZone(ZoneId.systemDefault()).format(isoFormatter));
            }
            // Uses the same conversion as dateCreated.
            if (asset.getDateUpdated() != null) {
                item.setDateUpdated(asset.getDateUpdated().atZone(ZoneId.systemDefault()).format(isoFormatter));
            }

            item.setCreatedBy(asset.getCreatedBy());
            item.setUpdatedBy(asset.getUpdatedBy());

            return item;
        }).collect(Collectors.toList());

        // The list replaces the registry's mcps field as a whole.
        registry.setMcps(items);
        return registry;
    }

    /**
     * 获取MCP注册表作为类型化对象，异步包装
     */
    @Operation(summary = "Get mcps-registry.json content as typed object (async)",
            description = "Returns the mcps-registry.json content as a strongly typed object from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved MCP registry")
    @GetMapping("/registry/typed")
    public CompletableFuture<ResponseEntity<McpRegistry>> getMcpsRegistryTyped() {
        // The request is neither authenticated nor filtered here: the registry comes entirely from
        // GitHubRepoService.
        log.info("获取MCP注册表内容（类型化对象）");
        // Each completed value is wrapped in a 200 response. If the future completes
        // exceptionally, the exception is passed on to Spring's async handling.
        return gitHubRepoService.getMcpsRegistryTypedAsync()
                .thenApply(ResponseEntity::ok);
    }
}
