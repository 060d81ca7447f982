/*
 * Serves the specs registry in two ways. The /registry endpoint checks a bearer token and loads
 * the caller's rule mappings. For each mapping it asks AssetRegistryInfoService for assets of
 * config type "spec" according to the rule, then deduplicates the DTOs and passes them to
 * convertToSpecsRegistry to build the SpecsRegistry body. The /registry/typed endpoint skips
 * authentication and filtering and returns what GitHubRepoService yields asynchronously. All
 * fields are injected once through the constructor and never reassigned.
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistry;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistryItem;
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
 * 公共skills控制器
 * 提供skills注册表的公共查询功能
 */
@Tag(name = "Public Skills", description = "Public APIs for accessing skills registry")
@RestController
@RequestMapping("/_ai/skills")
public class PublicSkillsController {

    private static final LoggerUtil log = LoggerUtil.of(PublicSkillsController.class);

    /**
     * Only the typed endpoint reads this; the permission-filtered endpoint draws on the asset
     * service and the two repositories instead.
     */
    private final GitHubRepoService gitHubRepoService;
    private final JwtTokenService jwtTokenService;
    private final UserRuleMappingRepository userRuleMappingRepository;
    private final AssetRegistryInfoService assetRegistryInfoService;
    private final ProjectCollectionRepository projectCollectionRepository;
    private final ProjectRepository projectRepository;

    /**
     * 构造函数注入依赖
     */
    public PublicSkillsController(
            GitHubRepoService gitHubRepoService,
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
     * 获取skills-registry.json内容（带用户权限）
     * GET /_ai/skills/registry
     *
     * 需要Bearer token授权，只返回用户有权限访问的skills
     * 权限逻辑：
     * - 超级管理员：所有skills
     * - 机构管理员：所属机构的skills及registry_level为server的skills
     * - 项目管理员或普通用户：通过项目UID查询affiliated_project的skills
     *
     * @param authHeader 授权头（Bearer token）
     * @return ResponseEntity 包含过滤后的skills注册表内容
     */
    @Operation(summary = "Get skills-registry.json content with user permission",
               description = "Returns the skills-registry.json content filtered by user permissions.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved skills registry")
    @GetMapping("/registry")
    public ResponseEntity<?> getSkillsRegistry(
            @RequestHeader(value = "Authorization", required = true) String authHeader) {
        log.info("查询技能注册表内容（带用户权限）");

        // 提取Bearer token
        String token = authHeader.startsWith("Bearer ") ? authHeader.substring(7) : authHeader;

        // 验证token是否过期
        if (!jwtTokenService.validateToken(token)) {
            // The token checked above is the header minus a leading "Bearer " (7 characters); a
            // header without that prefix is passed whole, so a bare token is accepted too. A
            // failed check returns 401 with a code/message map in place of a registry.
            Map<String, Object> error = new HashMap<>();
            error.put("code", 401);
            error.put("message", "您的登录信息已过期，请重新登录");
            return ResponseEntity.status(401).body(error);
        }

        // 获取用户ID
        String userId = jwtTokenService.getUserIdFromToken(token);

        // A valid token that carries no user id gets the same 401 body as an expired one.
        if (userId == null || userId.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", 401);
            error.put("message", "您的登录信息已过期，请重新登录");
            return ResponseEntity.status(401).body(error);
        }

        // 获取用户的角色规则映射
        List<UserRuleMappingEntity> userMappings = userRuleMappingRepository.findByUserId(Long.parseLong(userId));

        // 收集用户有权限访问的skills
        List<AssetRegistryInfoDTO> assetList = new ArrayList<>();

        // The user id is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException instead of producing 401. Each mapping adds its results
        // independently; a user with no mappings, or only unrecognised rule names, gets 200 with
        // an empty skills list.
        for (UserRuleMappingEntity mapping : userMappings) {
            String ruleName = mapping.getRuleName();

            // Constant-first equals lets a null rule name fall through every branch without error.
            if ("super-admin".equals(ruleName)) {
                // 超级管理员：返回所有skills
                List<AssetRegistryInfoDTO> allAssets = assetRegistryInfoService
                    .findByConfigType("skill");
                assetList.addAll(allAssets);
            } else if ("org-admin".equals(ruleName)) {
                // 机构管理员：通过collection_id获取collection_uid，然后查询affiliated_organization
                String collectionId = mapping.getCollectionId();
                // The collection id is stored as a string and parsed for the lookup, so a null or
                // non-numeric value throws; an id with no matching collection just adds nothing.
                Optional<ProjectCollectionEntity> collectionOptional =
                    projectCollectionRepository.findById(Long.parseLong(collectionId));
                if (collectionOptional.isPresent()) {
                    String collectionUid = collectionOptional.get().getCollectionUid();
                    List<AssetRegistryInfoDTO> orgAssets = assetRegistryInfoService
                        .findByAffiliatedOrganization(collectionUid, "skill");

                    // 追加registry_level为server的数据
                    List<AssetRegistryInfoDTO> serverAssets = assetRegistryInfoService
                        .findByRegistryLevel("server", "skill");
                    // Server-level skills are appended after the organization's own. A user with
                    // two org-admin mappings fetches and adds the server set twice, which is left
                    // to the distinct step below.
                    orgAssets.addAll(serverAssets);

                    assetList.addAll(orgAssets);
                }
            } else if ("project-admin".equals(ruleName) || "user".equals(ruleName)) {
                // 项目管理员或普通用户：通过project_id获取project_uid，然后查询affiliated_project
                String projectId = mapping.getProjectId();
                // Same pattern as the collection branch: parse the string id, ignore a missing
                // project, and add what the service returns for the project's uid.
                Optional<ProjectEntity> projectOptional =
                    projectRepository.findById(Long.parseLong(projectId));
                if (projectOptional.isPresent()) {
                    String projectUid = projectOptional.get().getProjectUid();
                    List<AssetRegistryInfoDTO> projectAssets = assetRegistryInfoService
                        .findByAffiliatedProject(projectUid, "skill");
                    assetList.addAll(projectAssets);
                }
            }
        }

        // 去重（同一个skill可能被多个规则映射到）
        List<AssetRegistryInfoDTO> distinctAssets = assetList.stream()
            .distinct()
            .collect(Collectors.toList());

        // 转换为skills-registry.json格式
        SkillsRegistry registry = convertToSkillsRegistry(distinctAssets);

        // Before this, distinct() dropped duplicates using the DTO's equals and hashCode, keeping
        // first occurrences in order; with mappings super-admin then user, the project's skills
        // appear once, in the position they held in the all-skills list.
        return ResponseEntity.ok(registry);
    }

    /**
     * 将权限过滤后的资产列表转换为skills-registry.json格式
     * @param assets 过滤后的AssetRegistryInfo列表
     * @return SkillsRegistry
     */
    private SkillsRegistry convertToSkillsRegistry(List<AssetRegistryInfoDTO> assets) {
        // Registry metadata is constant, with version 1.0.0, empty date strings and fixed creator
        // names; only the skills list varies per request.
        SkillsRegistry registry = new SkillsRegistry();
        registry.setVersion("1.0.0");
        registry.setDateCreated("");
        registry.setDateUpdated("");
        registry.setCreatedBy("ASDM Platform");
        registry.setUpdatedBy("ASDM Platform");

        // ISO_INSTANT prints a zoned value as a UTC instant ending in Z; a value reading 10:00 in
        // a UTC+8 default zone comes out as 02:00:00Z.
        DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_INSTANT;

        // 转换资产列表
        List<SkillsRegistryItem> items = assets.stream()
            .map(asset -> {
                // Each DTO becomes one item in input order, with fields copied as they are except
                // the two dates, which stay unset when null.
                SkillsRegistryItem item = new SkillsRegistryItem();
                item.setId(asset.getRegistryId());
                item.setGuid(asset.getGuid());
                item.setName(asset.getName());
                item.setDescription(asset.getDescription());
                item.setVersion(asset.getVersion());
                item.setDownloadUrl(asset.getDownloadUrl());
                item.setPath(asset.getPath());
                item.setEntryPoint(asset.getEntryPoint());
                item.setAffiliatedProject(asset.getAffiliatedProject());

                // 转换日期格式
                if (asset.getDateCreated() != null) {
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

        // An empty input list yields an empty skills list, not null.
        registry.setSkills(items);

        return registry;
    }

    /**
     * 获取skills-registry.json内容（类型化，异步）
     * GET /_ai/skills/registry/typed
     *
     * 返回强类型的SkillsRegistry对象，从asdm-core-assets仓库获取
     * 使用异步机制，带5分钟缓存
     *
     * @return CompletableFuture<ResponseEntity<SkillsRegistry>> 强类型的技能注册表对象
     */
    @Operation(summary = "Get skills-registry.json content as typed object (async)",
               description = "Returns the skills-registry.json content as a strongly typed object from asdm-core-assets. " +
                            "Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved skills registry")
    @GetMapping("/registry/typed")
    public CompletableFuture<ResponseEntity<SkillsRegistry>> getSkillsRegistryTyped() {
        log.info("查询技能注册表内容（类型化）");
        
        // The completed registry is wrapped in a 200 response; a future that fails is passed on
        // without being converted here.
        return gitHubRepoService.getSkillsRegistryTypedAsync()
            .thenApply(ResponseEntity::ok);
    }
}
