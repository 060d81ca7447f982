/*
 * Serves the /api/repo REST endpoints, which form three groups. Plain listing and registry reads
 * get their data from GitHubRepoService as futures. The "typed" registry reads build objects from
 * database rows that AssetRegistryInfoService returns for one project and asset type. Multipart
 * uploads pass the file and its metadata to AssetRegistryInfoService.parseAndSaveAssetFile. Every
 * payload goes into the project's auth ApiResponse envelope, written with its full package name
 * because the simple name ApiResponse already refers to the imported OpenAPI annotation. Typed
 * reads answer any failure with an empty registry and status 200, while uploads map
 * IllegalArgumentException to 400 and other exceptions to 500.
 */
package ai.jaltetro.admin.core.controller.repo;

import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.repo.GitHubFileItem;
import ai.jaltetro.admin.core.dto.repo.McpRegistry;
import ai.jaltetro.admin.core.dto.repo.McpRegistryItem;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistry;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistryItem;
import ai.jaltetro.admin.core.dto.repo.SpecsRegistry;
import ai.jaltetro.admin.core.dto.repo.SpecsRegistryItem;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistryItem;
import ai.jaltetro.admin.core.dto.repo.UploadToolsetResponse;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;
import ai.jaltetro.admin.core.service.repo.GitHubRepoService;
import ai.jaltetro.admin.core.service.repo.repositoryStrategy.RepositoryStrategyFactory;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Repository Controller
 * Provides APIs for fetching repository file listings and metadata
 */
@RestController
@RequestMapping("/api/repo")
@Tag(name = "Repository", description = "Repository related APIs")
public class RepoController {

    /**
     * Shared logger. The calls below pass positional values as an Object array and attach context
     * as LogTag key-value pairs, such as project_uid and collection_uid.
     */
    private static final LoggerUtil log = LoggerUtil.of(RepoController.class);

    /**
     * Source of the file listings and the untyped registry maps, and the receiver of clearCache
     * calls from the DELETE endpoint.
     */
    private final GitHubRepoService gitHubRepoService;
    private final AssetRepositoryRepository assetRepositoryRepository;
    private final RepositoryStrategyFactory repositoryStrategyFactory;
    /**
     * Backs the four database-driven /typed registry endpoints through findByAffiliatedProject and
     * the four upload endpoints through parseAndSaveAssetFile. Each call passes an asset type
     * string: "toolset", "spec", "skill" or "mcp".
     */
    private final AssetRegistryInfoService assetRegistryInfoService;

    /**
     * Spring calls this single constructor and supplies every collaborator, so all fields can be
     * final and are set before any request is handled.
     */
    public RepoController(GitHubRepoService gitHubRepoService, AssetRepositoryRepository assetRepositoryRepository,
                         RepositoryStrategyFactory repositoryStrategyFactory,
                         AssetRegistryInfoService assetRegistryInfoService) {
        this.gitHubRepoService = gitHubRepoService;
        this.assetRepositoryRepository = assetRepositoryRepository;
        this.repositoryStrategyFactory = repositoryStrategyFactory;
        this.assetRegistryInfoService = assetRegistryInfoService;
    }

    /**
     * Get asdm-core-assets repository file list (async)
     * Returns the file list from the asdm-core-assets repository asynchronously.
     * 
     * @param path Optional path within the repository (e.g., "docs", "images/logo.png")
     * @param recursive Whether to fetch all files recursively (default: true)
     * @return Async response containing the list of files with their metadata
     */
    @Operation(summary = "Get asdm-core-assets file list (async)", 
               description = "Returns the file list from the asdm-core-assets GitHub repository. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved file list")
    @GetMapping("/core-assets")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<GitHubFileItem>>>> getCoreAssetsFileList(
            @RequestParam(required = false) @Parameter(description = "Optional path within the repository (e.g., 'docs', 'images/logo.png')") String path,
            @RequestParam(defaultValue = "true") @Parameter(description = "Whether to fetch all files recursively (default: true)") boolean recursive) {
        
        log.info("查询核心资产文件列表", new Object[]{path, recursive});
        
        // The service returns a future, and thenApply only wraps the list in a 200 success
        // envelope. If the future fails, nothing here recovers, and the exception goes on to
        // Spring MVC's async result handling. A missing path arrives as null and is passed on
        // unchanged. recursive defaults to true here but to false on the generic endpoint.
        return gitHubRepoService.getCoreAssetsFileListAsync(path, recursive)
                .thenApply(files -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(files)
                ));
    }

    /**
     * Get any GitHub repository file list (async)
     * Generic API to fetch file listing from a GitHub repository
     * 
     * @param owner Repository owner
     * @param repo Repository name
     * @param path Optional path within the repository
     * @param recursive Whether to fetch all files recursively (default: false)
     * @return Async response containing the list of files
     */
    @Operation(summary = "Get GitHub repository file list (async)", 
               description = "Returns the file list from a specific GitHub repository. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved file list")
    @GetMapping("/{owner}/{repo}")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<GitHubFileItem>>>> getRepoFileList(
            @PathVariable @Parameter(description = "Repository owner", required = true) String owner,
            @PathVariable @Parameter(description = "Repository name", required = true) String repo,
            @RequestParam(required = false) @Parameter(description = "Optional path within the repository") String path,
            @RequestParam(defaultValue = "false") @Parameter(description = "Whether to fetch all files recursively (default: false)") boolean recursive) {
        
        log.info("查询GitHub仓库文件列表: {}/{}, path: {}, recursive: {}", new Object[]{owner, repo, path, recursive});
        
        // Wraps the result the same way as the core-assets endpoint, but owner and repo come from
        // the URL. Spring prefers the literal two-segment mappings in this class, such as
        // /toolsets-registry/typed, over this variable pattern, so those paths never reach this
        // method.
        return gitHubRepoService.getFileListAsync(owner, repo, path, recursive)
                .thenApply(files -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(files)
                ));
    }

    /**
     * Clear repository cache
     * Clears all cached file lists or cache for a specific repository
     * 
     * @param repo Optional repository to clear cache for (e.g., "a-sdm/asdm-core-assets")
     * @return Success message
     */
    @Operation(summary = "Clear repo cache", description = "Clear cached file lists. Optionally specify a repo to clear only that repo's cache.")
    @ApiResponse(responseCode = "200", description = "Cache cleared")
    @DeleteMapping("/cache")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<String>> clearCache(
            @RequestParam(required = false) @Parameter(description = "Optional repo name (e.g., 'a-sdm/asdm-core-assets') to clear specific cache") String repo) {
        
        // Delegates first and builds the message afterwards. A null repo is forwarded as-is, and
        // the service decides what that clears.
        gitHubRepoService.clearCache(repo);
        // The reply text depends only on whether repo is null. For example, repo "team/assets"
        // gives "Cache cleared for: team/assets", and no repo gives "All cache cleared".
        String message = repo == null ? "All cache cleared" : "Cache cleared for: " + repo;
        
        // Returns status 200 once clearCache returns. An exception thrown by clearCache is not
        // caught in this method.
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(message));
    }

    /**
     * Get toolsets-registry.json content (async)
     * Fetches and returns the parsed toolsets-registry.json file asynchronously.
     * 
     * @return Async response containing the parsed toolsets registry JSON object
     */
    @Operation(summary = "Get toolsets-registry.json content (async)", 
               description = "Returns the toolsets-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved toolsets registry")
    @GetMapping("/toolsets-registry")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<Map<String, Object>>>> getToolsetsRegistry() {
        log.info("查询工具集注册表内容");
        
        // The service parses the registry into an untyped Map, and this method passes it through
        // unchanged inside the success envelope. The /typed variant below reads the database
        // instead and needs a projectUid.
        return gitHubRepoService.getToolsetsRegistryAsync()
                .thenApply(content -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(content)
                ));
    }

    /**
     * Get toolsets-registry.json content as typed object (async)
     * Fetches toolsets from database using AssetRegistryInfoService.
     * 
     * @param projectUid Project UID (required)
     * @return Async response containing the typed toolsets registry object
     */
    @Operation(summary = "Get toolsets-registry.json content as typed object (async)", 
               description = "Returns the toolsets-registry.json content as a strongly typed object from database. Uses AssetRegistryInfoService to query toolsets filtered by projectUid. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved toolsets registry")
    @GetMapping("/toolsets-registry/typed")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<ToolsetsRegistry>>> getToolsetsRegistryTyped(
            @Parameter(description = "项目 UID（必填）") 
            @RequestParam String projectUid) {
        // projectUid is a required request parameter, so Spring rejects a request that lacks it
        // with a 400 before this line runs.
        log.info("查询工具集注册表（数据库）", new LogTag("project_uid", projectUid));
        
        // The query, the header setup, the mapping and the response all sit inside this try. An
        // exception from the service or from the mapping lambda therefore lands in the catch below
        // instead of propagating.
        try {
            // Query from database using AssetRegistryInfoService
            List<AssetRegistryInfoDTO> assetList = 
                    assetRegistryInfoService.findByAffiliatedProject(projectUid, "toolset");
            
            // Convert to ToolsetsRegistry
            ToolsetsRegistry registry = new ToolsetsRegistry();
            // The header fields are fixed values, not taken from the rows. version is always
            // "1.0.0" and the date and user fields are empty strings, so they say nothing about
            // when the project's toolsets changed.
            registry.setVersion("1.0.0");
            registry.setDateCreated("");
            registry.setDateUpdated("");
            registry.setCreatedBy("");
            registry.setUpdatedBy("");
            
            // Each DTO becomes one item, in the order the service returned them. An empty result
            // gives a registry with an empty toolsets list, which is different from the empty()
            // fallback used on error.
            List<ToolsetsRegistryItem> toolsetItems = assetList.stream()
                    .map(dto -> {
                        ToolsetsRegistryItem item = new ToolsetsRegistryItem();
                        // The item's id comes from the DTO's registryId, and guid is carried over
                        // as a separate field.
                        item.setId(dto.getRegistryId());
                        item.setGuid(dto.getGuid());
                        item.setName(dto.getName());
                        item.setDescription(dto.getDescription());
                        item.setVersion(dto.getVersion());
                        item.setDownloadUrl(dto.getDownloadUrl());
                        item.setEntryPoint(dto.getEntryPoint());
                        // The DTO stores commands in a single database field, and
                        // commandsListFromDbField turns it back into a list. Only toolset items
                        // carry commands; the spec, skill and MCP mappings skip them.
                        item.setCommands(ToolsetsRegistryItem.commandsListFromDbField(dto.getCommands()));
                        // Timestamps are rendered with the DTO value's toString(). The null check
                        // keeps a missing date null instead of throwing NullPointerException.
                        item.setDateCreated(dto.getDateCreated() != null ? dto.getDateCreated().toString() : null);
                        item.setDateUpdated(dto.getDateUpdated() != null ? dto.getDateUpdated().toString() : null);
                        item.setCreatedBy(dto.getCreatedBy());
                        item.setUpdatedBy(dto.getUpdatedBy());
                        item.setRegistryLevel(dto.getRegistryLevel());
                        item.setAffiliatedProject(dto.getAffiliatedProject());
                        // The DTO holds isShare as a nullable Boolean, while the item takes an int
                        // flag. TRUE gives 1, and FALSE and null both give 0. The null test must
                        // come first, because unboxing null would throw.
                        item.setIsShare(dto.getIsShare() != null && dto.getIsShare() ? 1 : 0);
                        return item;
                    })
                    .collect(Collectors.toList());
            
            // The list is attached only after the stream has collected every item.
            registry.setToolsets(toolsetItems);
            
            // All work has already run on the request thread, so the future is returned already
            // completed. The asynchronous return type adds no concurrency here.
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(registry)
                    )
            );
        } catch (Exception ex) {
            // The failure is logged with the exception and the project tag. The caller still
            // receives status 200 and a success envelope holding ToolsetsRegistry.empty() rather
            // than an error status.
            log.error("查询工具集注册表失败", ex, new LogTag("project_uid", projectUid));
            // Return empty registry on error
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(ToolsetsRegistry.empty())
                    )
            );
        }
    }

    /**
     * Get specs-registry.json content (async)
     * Fetches and returns the parsed specs-registry.json file asynchronously.
     * 
     * @return Async response containing the parsed specs registry JSON object
     */
    @Operation(summary = "Get specs-registry.json content (async)", 
               description = "Returns the specs-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved specs registry")
    @GetMapping("/specs-registry")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<Map<String, Object>>>> getSpecsRegistry() {
        log.info("查询规范注册表内容");
        
        // Passes the service's parsed Map straight into the success envelope. A failed future is
        // not handled here.
        return gitHubRepoService.getSpecsRegistryAsync()
                .thenApply(content -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(content)
                ));
    }

    /**
     * Get specs-registry.json content as typed object (async)
     * Fetches specs from database using AssetRegistryInfoService.
     * 
     * @param projectUid Project UID (required)
     * @return Async response containing the typed specs registry object
     */
    @Operation(summary = "Get specs-registry.json content as typed object (async)", 
               description = "Returns the specs-registry.json content as a strongly typed object from database. Uses AssetRegistryInfoService to query specs filtered by projectUid. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved specs registry")
    @GetMapping("/specs-registry/typed")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<SpecsRegistry>>> getSpecsRegistryTyped(
            @Parameter(description = "项目 UID（必填）") 
            @RequestParam String projectUid) {
        // Works like the toolset typed endpoint, but queries rows of type "spec" for the given
        // projectUid.
        log.info("查询规范注册表（数据库）", new LogTag("project_uid", projectUid));
        
        try {
            // Query from database using AssetRegistryInfoService
            List<AssetRegistryInfoDTO> assetList = 
                    assetRegistryInfoService.findByAffiliatedProject(projectUid, "spec");
            
            // Convert to SpecsRegistry
            SpecsRegistry registry = new SpecsRegistry();
            // Fixed header again: version "1.0.0" and empty date and user strings, none of them
            // derived from the spec rows.
            registry.setVersion("1.0.0");
            registry.setDateCreated("");
            registry.setDateUpdated("");
            registry.setCreatedBy("");
            registry.setUpdatedBy("");
            
            // Maps each row in service order. Unlike toolset items, spec items take path from the
            // DTO and get no commands or isShare value.
            List<SpecsRegistryItem> specsItems = assetList.stream()
                    .map(dto -> {
                        SpecsRegistryItem item = new SpecsRegistryItem();
                        item.setId(dto.getRegistryId());
                        item.setGuid(dto.getGuid());
                        item.setName(dto.getName());
                        item.setDescription(dto.getDescription());
                        item.setVersion(dto.getVersion());
                        item.setDownloadUrl(dto.getDownloadUrl());
                        // path is copied directly, with no normalization.
                        item.setPath(dto.getPath());
                        item.setEntryPoint(dto.getEntryPoint());
                        // Dates are converted with toString() only when present; otherwise they
                        // stay null.
                        item.setDateCreated(dto.getDateCreated() != null ? dto.getDateCreated().toString() : null);
                        item.setDateUpdated(dto.getDateUpdated() != null ? dto.getDateUpdated().toString() : null);
                        item.setCreatedBy(dto.getCreatedBy());
                        item.setUpdatedBy(dto.getUpdatedBy());
                        item.setRegistryLevel(dto.getRegistryLevel());
                        item.setAffiliatedProject(dto.getAffiliatedProject());
                        return item;
                    })
                    .collect(Collectors.toList());
            
            // Attached after collection, so an empty query result yields an empty specs list, not
            // SpecsRegistry.empty().
            registry.setSpecs(specsItems);
            
            // Already complete when returned, because the database read ran synchronously above.
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(registry)
                    )
            );
        } catch (Exception ex) {
            // Any failure in the block is logged and answered with status 200 and
            // SpecsRegistry.empty(), not an error status.
            log.error("查询规范注册表失败", ex, new LogTag("project_uid", projectUid));
            // Return empty registry on error
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(SpecsRegistry.empty())
                    )
            );
        }
    }

    /**
     * Get skills-registry.json content (async)
     * Fetches and returns the parsed skills-registry.json file asynchronously.
     * 
     * @return Async response containing the parsed skills registry JSON object
     */
    @Operation(summary = "Get skills-registry.json content (async)", 
               description = "Returns the skills-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved skills registry")
    @GetMapping("/skills-registry")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<Map<String, Object>>>> getSkillsRegistry() {
        log.info("查询技能注册表内容");
        
        // Like the other untyped registry endpoints, this returns the service's Map unchanged
        // inside the success envelope.
        return gitHubRepoService.getSkillsRegistryAsync()
                .thenApply(content -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(content)
                ));
    }

    /**
     * Get skills-registry.json content as typed object (async)
     * Fetches skills from database using AssetRegistryInfoService.
     * 
     * @param projectUid Project UID (required)
     * @return Async response containing the typed skills registry object
     */
    @Operation(summary = "Get skills-registry.json content as typed object (async)", 
               description = "Returns the skills-registry.json content as a strongly typed object from database. Uses AssetRegistryInfoService to query skills filtered by projectUid. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved skills registry")
    @GetMapping("/skills-registry/typed")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<SkillsRegistry>>> getSkillsRegistryTyped(
            @Parameter(description = "项目 UID（必填）") 
            @RequestParam String projectUid) {
        // Reads rows of type "skill" for the required projectUid. The structure is the same as the
        // spec endpoint.
        log.info("查询技能注册表（数据库）", new LogTag("project_uid", projectUid));
        
        try {
            // Query from database using AssetRegistryInfoService
            List<AssetRegistryInfoDTO> assetList = 
                    assetRegistryInfoService.findByAffiliatedProject(projectUid, "skill");
            
            // Convert to SkillsRegistry
            SkillsRegistry registry = new SkillsRegistry();
            // The header is fixed and independent of the rows, exactly as in the toolset and spec
            // endpoints.
            registry.setVersion("1.0.0");
            registry.setDateCreated("");
            registry.setDateUpdated("");
            registry.setCreatedBy("");
            registry.setUpdatedBy("");
            
            // Skill items carry the same fields as spec items, including path, and no commands or
            // isShare flag.
            List<SkillsRegistryItem> skillItems = assetList.stream()
                    .map(dto -> {
                        SkillsRegistryItem item = new SkillsRegistryItem();
                        item.setId(dto.getRegistryId());
                        item.setGuid(dto.getGuid());
                        item.setName(dto.getName());
                        item.setDescription(dto.getDescription());
                        item.setVersion(dto.getVersion());
                        item.setDownloadUrl(dto.getDownloadUrl());
                        item.setPath(dto.getPath());
                        item.setEntryPoint(dto.getEntryPoint());
                        // Null-safe conversion: a missing creation or update date stays null
                        // instead of causing a NullPointerException inside the stream.
                        item.setDateCreated(dto.getDateCreated() != null ? dto.getDateCreated().toString() : null);
                        item.setDateUpdated(dto.getDateUpdated() != null ? dto.getDateUpdated().toString() : null);
                        item.setCreatedBy(dto.getCreatedBy());
                        item.setUpdatedBy(dto.getUpdatedBy());
                        item.setRegistryLevel(dto.getRegistryLevel());
                        item.setAffiliatedProject(dto.getAffiliatedProject());
                        return item;
                    })
                    .collect(Collectors.toList());
            
            // Set only after the stream has finished collecting. No rows gives an empty skills
            // list.
            registry.setSkills(skillItems);
            
            // Returned as an already-completed future; no other thread is involved.
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(registry)
                    )
            );
        } catch (Exception ex) {
            // Errors are logged with the project tag and turned into status 200 with
            // SkillsRegistry.empty().
            log.error("查询技能注册表失败", ex, new LogTag("project_uid", projectUid));
            // Return empty registry on error
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(SkillsRegistry.empty())
                    )
            );
        }
    }

    /**
     * Get contexts-registry.json content (async)
     * Fetches and returns the parsed contexts-registry.json file asynchronously.
     * 
     * @return Async response containing the parsed contexts registry JSON object
     */
    @Operation(summary = "Get contexts-registry.json content (async)", 
               description = "Returns the contexts-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved contexts registry")
    @GetMapping("/contexts-registry")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<Map<String, Object>>>> getContextsRegistry() {
        log.info("查询上下文注册表内容");
        
        // This controller has no database-backed /typed variant for contexts, so this Map from the
        // service is the only contexts view it offers.
        return gitHubRepoService.getContextsRegistryAsync()
                .thenApply(content -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(content)
                ));
    }

    /**
     * Get mcps-registry.json content (async)
     * Fetches and returns the parsed mcps-registry.json file asynchronously.
     * 
     * @return Async response containing the parsed MCP registry JSON object
     */
    @Operation(summary = "Get mcps-registry.json content (async)", 
               description = "Returns the mcps-registry.json content from asdm-core-assets. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved MCP registry")
    @GetMapping("/mcps-registry")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<Map<String, Object>>>> getMcpsRegistry() {
        log.info("查询MCP注册表内容");
        
        // Passes through the service's parsed Map. The /typed variant below builds the same kind
        // of data from database rows.
        return gitHubRepoService.getMcpsRegistryAsync()
                .thenApply(content -> ResponseEntity.ok(
                        ai.jaltetro.admin.core.dto.auth.ApiResponse.success(content)
                ));
    }

    /**
     * Get mcps-registry.json content as typed object (async)
     * Fetches MCPs from database using AssetRegistryInfoService.
     * 
     * @param projectUid Project UID (required)
     * @return Async response containing the typed MCP registry object
     */
    @Operation(summary = "Get mcps-registry.json content as typed object (async)", 
               description = "Returns the mcps-registry.json content as a strongly typed object from database. Uses AssetRegistryInfoService to query mcps filtered by projectUid. Results are cached for 5 minutes.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved MCP registry")
    @GetMapping("/mcps-registry/typed")
    public CompletableFuture<ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<McpRegistry>>> getMcpsRegistryTyped(
            @Parameter(description = "项目 UID（必填）") 
            @RequestParam String projectUid) {
        // Reads rows of type "mcp" for the required projectUid. The mapping below has the same
        // shape as the spec and skill mappings.
        log.info("查询MCP注册表（数据库）", new LogTag("project_uid", projectUid));
        
        try {
            // Query from database using AssetRegistryInfoService
            List<AssetRegistryInfoDTO> assetList = 
                    assetRegistryInfoService.findByAffiliatedProject(projectUid, "mcp");
            
            // Convert to McpRegistry
            McpRegistry registry = new McpRegistry();
            // The fixed header again: "1.0.0" and empty date and user strings.
            registry.setVersion("1.0.0");
            registry.setDateCreated("");
            registry.setDateUpdated("");
            registry.setCreatedBy("");
            registry.setUpdatedBy("");
            
            // Each MCP row becomes one McpRegistryItem, in service order, with path and entryPoint
            // copied and no isShare flag.
            List<McpRegistryItem> mcpItems = assetList.stream()
                    .map(dto -> {
                        McpRegistryItem item = new McpRegistryItem();
                        item.setId(dto.getRegistryId());
                        item.setGuid(dto.getGuid());
                        item.setName(dto.getName());
                        item.setDescription(dto.getDescription());
                        item.setVersion(dto.getVersion());
                        item.setDownloadUrl(dto.getDownloadUrl());
                        item.setPath(dto.getPath());
                        item.setEntryPoint(dto.getEntryPoint());
                        // Dates become strings via toString(), and a null date stays null.
                        item.setDateCreated(dto.getDateCreated() != null ? dto.getDateCreated().toString() : null);
                        item.setDateUpdated(dto.getDateUpdated() != null ? dto.getDateUpdated().toString() : null);
                        item.setCreatedBy(dto.getCreatedBy());
                        item.setUpdatedBy(dto.getUpdatedBy());
                        item.setRegistryLevel(dto.getRegistryLevel());
                        item.setAffiliatedProject(dto.getAffiliatedProject());
                        return item;
                    })
                    .collect(Collectors.toList());
            
            // Attached once the whole list is collected. No rows gives an empty mcps list.
            registry.setMcps(mcpItems);
            
            // Completed immediately, because the work ran synchronously on the request thread.
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(registry)
                    )
            );
        } catch (Exception ex) {
            // Like the other typed endpoints, the error is logged and the reply is status 200
            // carrying McpRegistry.empty().
            log.error("查询MCP注册表失败", ex, new LogTag("project_uid", projectUid));
            // Return empty registry on error
            return CompletableFuture.completedFuture(
                    ResponseEntity.ok(
                            ai.jaltetro.admin.core.dto.auth.ApiResponse.success(McpRegistry.empty())
                    )
            );
        }
    }

    /**
     * Upload toolset zip file
     * Parses and saves the toolset zip package to artifacts storage
     * 
     * @param file Toolset zip file to upload
     * @return Upload result with file information
     */
    @Operation(summary = "Upload toolset zip file", 
               description = "Upload a toolset zip file to artifacts storage. The file will be accessible via https://assets.example/_artifacts/toolsets/{filename}")
    @ApiResponse(responseCode = "200", description = "Successfully uploaded toolset")
    @PostMapping(value = "/toolsets-registry/add", consumes = "multipart/form-data")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<UploadToolsetResponse>> uploadToolset(
            @Parameter(description = "Toolset zip file to upload", required = true)
            @RequestParam("file") MultipartFile file,
            @Parameter(description = "Project UID", required = true) @RequestParam("projectUid") String projectUid,
            @Parameter(description = "Collection/Organization UID (affiliated organization)", required = false) @RequestParam(value = "collectionUid", required = false) String collectionUid,
            @Parameter(description = "Whether to share the toolset", required = false) @RequestParam(value = "isShare", required = false, defaultValue = "false") Boolean isShare,
            @Parameter(description = "Registry level for toolset: project or server (server only allowed for super-admin)", required = false) @RequestParam(value = "registryLevel", required = false) String registryLevel,
            @Parameter(description = "Current user", required = false) @RequestParam(value = "currentUser", required = false) String currentUser) {
        
        // Logging happens before the try, reading only the original filename. Spring has already
        // bound the required file and projectUid parameters and rejects a request missing either
        // one before this method runs. An absent isShare arrives as FALSE because of its default
        // value.
        log.info("上传工具集文件: {}, isShare: {}, registryLevel: {}", new Object[]{file.getOriginalFilename(), isShare, registryLevel},
            new LogTag("project_uid", projectUid), new LogTag("collection_uid", collectionUid));
        
        try {
            // All four upload endpoints make this one service call. They differ only in the asset
            // type string and in whether a registryLevel is forwarded. collectionUid,
            // registryLevel and currentUser may be null here, because they are optional
            // parameters.
            UploadToolsetResponse response = assetRegistryInfoService.parseAndSaveAssetFile(
                    file, projectUid, collectionUid, isShare, currentUser, "toolset", registryLevel);
            return ResponseEntity.ok(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response)
            );
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before the general Exception. Reversing the order
            // would not compile, since this clause would then be unreachable. It is treated as a
            // client error.
            log.error("上传工具集请求无效", e);
            // The 400 body carries the exception message unchanged, with error code 400 in the
            // envelope.
            return ResponseEntity.badRequest().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, e.getMessage())
            );
        } catch (Exception e) {
            // Any other exception becomes a 500. For example, a message "timeout" is returned as
            // "Failed to upload file: timeout".
            log.error("上传工具集失败", e);
            return ResponseEntity.internalServerError().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(500, "Failed to upload file: " + e.getMessage())
            );
        }
    }

    /**
     * Upload spec zip file
     * Parses and saves the spec zip package to artifacts storage
     * 
     * @param file Spec zip file to upload
     * @return Upload result with file information
     */
    @Operation(summary = "Upload spec zip file", 
               description = "Upload a spec zip file to artifacts storage. The file will be accessible via https://assets.example/_artifacts/specs/{filename}")
    @ApiResponse(responseCode = "200", description = "Successfully uploaded spec")
    @PostMapping(value = "/specs-registry/add", consumes = "multipart/form-data")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<UploadToolsetResponse>> uploadSpec(
            @Parameter(description = "Spec zip file to upload", required = true)
            @RequestParam("file") MultipartFile file,
            @Parameter(description = "Project UID", required = true) @RequestParam("projectUid") String projectUid,
            @Parameter(description = "Collection/Organization UID (affiliated organization)", required = false) @RequestParam(value = "collectionUid", required = false) String collectionUid,
            @Parameter(description = "Whether to share the spec", required = false) @RequestParam(value = "isShare", required = false, defaultValue = "false") Boolean isShare,
            @Parameter(description = "Registry level for spec: project or server (server only allowed for super-admin)", required = false) @RequestParam(value = "registryLevel", required = false) String registryLevel,
            @Parameter(description = "Current user", required = false) @RequestParam(value = "currentUser", required = false) String currentUser) {
        
        // Same flow as the toolset upload: log first, then delegate with type "spec". Missing
        // required parameters are rejected by Spring before this line.
        log.info("上传规范文件:{}, isShare: {}, registryLevel: {}", new Object[]{file.getOriginalFilename(), isShare, registryLevel},
            new LogTag("project_uid", projectUid), new LogTag("collection_uid", collectionUid));
        
        try {
            // Forwards registryLevel as received, possibly null. The service does any checking of
            // its value.
            UploadToolsetResponse response = assetRegistryInfoService.parseAndSaveAssetFile(
                    file, projectUid, collectionUid, isShare, currentUser, "spec", registryLevel);
            return ResponseEntity.ok(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response)
            );
        } catch (IllegalArgumentException e) {
            // The order of the catch clauses matters here too: the specific
            // IllegalArgumentException must precede Exception.
            log.error("上传规范请求无效", e);
            return ResponseEntity.badRequest().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, e.getMessage())
            );
        } catch (Exception e) {
            // Other failures give a 500 whose message is the exception text prefixed with "Failed
            // to upload file: ".
            log.error("上传规范失败", e);
            return ResponseEntity.internalServerError().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(500, "Failed to upload file: " + e.getMessage())
            );
        }
    }

    /**
     * Upload MCP zip file
     * Parses and saves the MCP zip package to artifacts storage
     * 
     * @param file MCP zip file to upload
     * @return Upload result with file information
     */
    @Operation(summary = "Upload MCP zip file", 
               description = "Upload an MCP zip file to artifacts storage. The file will be accessible via https://assets.example/_artifacts/mcps/{filename}")
    @ApiResponse(responseCode = "200", description = "Successfully uploaded MCP")
    @PostMapping(value = "/mcps-registry/add", consumes = "multipart/form-data")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<UploadToolsetResponse>> uploadMcp(
            @Parameter(description = "MCP zip file to upload", required = true)
            @RequestParam("file") MultipartFile file,
            @Parameter(description = "Project UID", required = true) @RequestParam("projectUid") String projectUid,
            @Parameter(description = "Collection/Organization UID (affiliated organization)", required = false) @RequestParam(value = "collectionUid", required = false) String collectionUid,
            @Parameter(description = "Whether to share the MCP", required = false) @RequestParam(value = "isShare", required = false, defaultValue = "false") Boolean isShare,
            @Parameter(description = "Current user", required = false) @RequestParam(value = "currentUser", required = false) String currentUser) {
        
        // The MCP upload declares no registryLevel parameter, so the log shows only the filename
        // and isShare.
        log.info("上传MCP文件:{}, isShare: {}", new Object[]{file.getOriginalFilename(), isShare},
            new LogTag("project_uid", projectUid), new LogTag("collection_uid", collectionUid));
        
        try {
            // Passes null for registryLevel, leaving that value to how the service treats null,
            // and uses type "mcp".
            UploadToolsetResponse response = assetRegistryInfoService.parseAndSaveAssetFile(
                    file, projectUid, collectionUid, isShare, currentUser, "mcp", null);
            return ResponseEntity.ok(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response)
            );
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the service is answered with a 400 carrying its
            // message.
            log.error("上传MCP请求无效", e);
            return ResponseEntity.badRequest().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, e.getMessage())
            );
        } catch (Exception e) {
            // Every other exception is logged and becomes a 500 with the prefixed message.
            log.error("上传MCP失败", e);
            return ResponseEntity.internalServerError().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(500, "Failed to upload file: " + e.getMessage())
            );
        }
    }

    /**
     * Upload skill zip file
     * Parses and saves the skill zip package to artifacts storage
     * 
     * @param file Skill zip file to upload
     * @return Upload result with file information
     */
    @Operation(summary = "Upload skill zip file", 
               description = "Upload a skill zip file to artifacts storage. The file will be accessible via https://assets.example/_artifacts/skills/{filename}")
    @ApiResponse(responseCode = "200", description = "Successfully uploaded skill")
    @PostMapping(value = "/skills-registry/add", consumes = "multipart/form-data")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<UploadToolsetResponse>> uploadSkill(
            @Parameter(description = "Skill zip file to upload", required = true)
            @RequestParam("file") MultipartFile file,
            @Parameter(description = "Project UID", required = true) @RequestParam("projectUid") String projectUid,
            @Parameter(description = "Collection/Organization UID (affiliated organization)", required = false) @RequestParam(value = "collectionUid", required = false) String collectionUid,
            @Parameter(description = "Whether to share the skill", required = false) @RequestParam(value = "isShare", required = false, defaultValue = "false") Boolean isShare,
            @Parameter(description = "Registry level for skill: project or server (server only allowed for super-admin)", required = false) @RequestParam(value = "registryLevel", required = false) String registryLevel,
            @Parameter(description = "Current user", required = false) @RequestParam(value = "currentUser", required = false) String currentUser) {
        
        // Same upload flow with type "skill". Here registryLevel is accepted and forwarded, unlike
        // in the MCP upload.
        log.info("上传技能文件:{},isShare: {}, registryLevel: {}", new Object[]{file.getOriginalFilename(), isShare, registryLevel},
            new LogTag("project_uid", projectUid), new LogTag("collection_uid", collectionUid));
        
        try {
            // The service receives the file and every optional value as bound; an absent isShare
            // has already become FALSE.
            UploadToolsetResponse response = assetRegistryInfoService.parseAndSaveAssetFile(
                    file, projectUid, collectionUid, isShare, currentUser, "skill", registryLevel);
            return ResponseEntity.ok(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response)
            );
        } catch (IllegalArgumentException e) {
            // Treated as a bad request: status 400 with the exception message in the envelope.
            log.error("上传技能请求无效", e);
            return ResponseEntity.badRequest().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, e.getMessage())
            );
        } catch (Exception e) {
            // Any other failure gives status 500, and the envelope message starts with "Failed to
            // upload file: ".
            log.error("上传技能失败", e);
            return ResponseEntity.internalServerError().body(
                    ai.jaltetro.admin.core.dto.auth.ApiResponse.error(500, "Failed to upload file: " + e.getMessage())
            );
        }
    }


}
