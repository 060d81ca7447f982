/*
 * Serves the REST endpoints for asset repository configuration: create, update, delete, lookups,
 * authorization and an availability check. Most handlers pass their path and query values straight
 * to AssetRepositoryService and wrap the result in an ApiResponse with HTTP 200. Create first
 * checks the caller and then checks the repository table directly through
 * AssetRepositoryRepository. The availability check loads the entity itself and builds credentials
 * from its stored auth method and token. It then asks RepositoryAccessValidationService to
 * normalize the base URL and test access, and turns any failure into a false result.
 */
package ai.jaltetro.admin.core.controller.repo;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.RepositoryAuthCredentials;
import ai.jaltetro.admin.core.dto.repo.AssetRepositoryDTO;
import ai.jaltetro.admin.core.dto.repo.AuthorizeAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.AuthorizedAssetInfo;
import ai.jaltetro.admin.core.dto.repo.CreateAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.UpdateAssetRepositoryRequest;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.service.repo.AssetRepositoryService;
import ai.jaltetro.admin.core.service.repo.RepositoryAccessValidationService;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 资产库管理 Controller
 */
@RestController
@RequestMapping("/api/repos")
@Tag(name = "资源库管理", description = "资源库 CRUD、授权、可用性检测等接口")
public class AssetRepositoryController {

    /**
     * Handles persistence-backed operations, including create, update, delete, queries and
     * authorization, for every endpoint except the direct checks below.
     */
    @Autowired
    private AssetRepositoryService repositoryService;

    /**
     * Used directly for the row count and tuple-existence checks in create and for loading the
     * entity in the availability check.
     */
    @Autowired
    private AssetRepositoryRepository repositoryRepository;

    /**
     * Supplies base-URL normalization and the remote access test used only by checkAvailability.
     */
    @Autowired
    private RepositoryAccessValidationService repositoryAccessValidationService;

    // ─── 创建 ───

    @Operation(summary = "创建资源库", description = "创建新的资源库配置")
    @PostMapping
    public ResponseEntity<ApiResponse<AssetRepositoryDTO>> create(
            @Valid @RequestBody CreateAssetRepositoryRequest request,
            HttpServletRequest httpRequest) {
        // The user id from the request context doubles as the operator name recorded by create and
        // update.
        String operatorName = RequestContext.getUserId();
        if (operatorName == null) {
            return ResponseEntity.status(401).body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        // Creation is refused as soon as any repository row exists, so this endpoint can only add
        // a repository while the table is empty.
        if (repositoryRepository.count() > 0) {
            // The HTTP status is taken from the ErrorCode's own code value, so the response status
            // and the body's error code stay the same number.
            return ResponseEntity.status(ErrorCode.REPOSITORY_NOT_ALLOW_ADD.getCode())
                    .body(ApiResponse.error(ErrorCode.REPOSITORY_NOT_ALLOW_ADD));
        }
        // 校验资源库元组是否重复：configType + baseUrl + repositoryName 三者联合唯一
        // 业务场景：创建资源库时要求这三项联合唯一
        if (repositoryRepository.existsByConfigTypeAndBaseUrlAndRepositoryName(
                request.getConfigType(), request.getBaseUrl(), request.getRepositoryName())) {
            // Same pattern as above: the status line mirrors DUPLICATE_REPOSITORY's code.
            return ResponseEntity.status(ErrorCode.DUPLICATE_REPOSITORY.getCode())
                    .body(ApiResponse.error(ErrorCode.DUPLICATE_REPOSITORY));
        }

        // Reached only after the caller is known, no repository exists yet, and the
        // configType/baseUrl/repositoryName tuple is unused.
        AssetRepositoryDTO result = repositoryService.create(request, operatorName);

        return ResponseEntity.ok(ApiResponse.success(result));
    }

    // ─── 更新 ───

    @Operation(summary = "更新资源库", description = "更新现有资源库配置")
    @PutMapping("/{id}")
    public ResponseEntity<ApiResponse<AssetRepositoryDTO>> update(
            @PathVariable Long id,
            @Valid @RequestBody UpdateAssetRepositoryRequest request,
            HttpServletRequest httpRequest) {
        // Update needs an identified caller like create, but it skips the count and uniqueness
        // checks that create performs.
        String operatorName = RequestContext.getUserId();
        if (operatorName == null) {
            return ResponseEntity.status(401).body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // The id comes from the path; the service receives it separately from the request body.
        AssetRepositoryDTO result = repositoryService.update(id, request, operatorName);

        return ResponseEntity.ok(ApiResponse.success(result));
    }

    // ─── 删除 ───

    @Operation(summary = "删除资源库", description = "删除资源库及其所有关联关系")
    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> delete(@PathVariable Long id) {
        // On success the body carries a null payload; errors raised by the service propagate out
        // of this method uncaught.
        repositoryService.delete(id);
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    // ─── 查询 ───

    @Operation(summary = "查询资源库详情", description = "根据 ID 获取资源库详细信息")
    @GetMapping("/{id}")
    public ResponseEntity<ApiResponse<AssetRepositoryDTO>> getById(@PathVariable Long id) {
        // Lookup of a missing id is left to the service, which decides how it is reported.
        AssetRepositoryDTO result = repositoryService.getById(id);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    @Operation(summary = "查询所有资源库", description = "获取所有资源库列表")
    @GetMapping
    public ResponseEntity<ApiResponse<List<AssetRepositoryDTO>>> findAll() {
        List<AssetRepositoryDTO> result = repositoryService.findAll();
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    @Operation(summary = "按级别和状态查询资源库", description = "根据关联级别和状态筛选资源库")
    @GetMapping("/filter")
    public ResponseEntity<ApiResponse<List<AssetRepositoryDTO>>> findByAssetLevelAndStatus(
            @Parameter(description = "关联级别：org | project | server（可选）") @RequestParam(required = false) String assetLevel,
            @Parameter(description = "集合 UID（可选）") @RequestParam(required = false) String collectionUid,
            @Parameter(description = "项目 UID（可选）") @RequestParam(required = false) String projectUid,
            @Parameter(description = "配置类型：toolset_repo | spec_repo（可选）") @RequestParam(required = false) String configType,
            @Parameter(description = "状态：Active / Deactive") @RequestParam(required = false) String status) {

        // Every filter is optional, and a null is passed for each parameter the caller omits; the
        // argument order is assetLevel, collectionUid, projectUid, configType, status.
        List<AssetRepositoryDTO> result = repositoryService.findByAssetLevelAndStatus(
                assetLevel, collectionUid, projectUid, configType, status);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    @Operation(summary = "按配置类型查询项目关联的资源库", description = "根据配置类型和项目 UID 查询关联的资源库，返回 ID 和 name")
    @GetMapping("/by-config-type")
    public ResponseEntity<ApiResponse<List<AssetRepositoryDTO>>> findByConfigTypeAndStatus(
            @Parameter(description = "配置类型：toolset_repo | spec_repo | mcp_repo | skills_repo", required = true)
            @RequestParam String configType,
            @Parameter(description = "项目 UID（可选）") @RequestParam(required = false) String projectUid,
            @Parameter(description = "状态：Active / Deactive") @RequestParam(required = false) String status) {

        // configType is the only required parameter here, and the service takes its arguments in
        // the order configType, status, projectUid, which differs from the query-parameter order.
        List<AssetRepositoryDTO> result = repositoryService.findByConfigTypeForCurrentUser(configType, status, projectUid);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    @Operation(summary = "根据范围查询资源库", description = "根据组织 UID 和项目 UID 查询有权限访问的资源库，用于资源管理页面")
    @GetMapping("/by-scope")
    public ResponseEntity<ApiResponse<List<AssetRepositoryDTO>>> findByScope(
            @Parameter(description = "组织 UID（可选）") @RequestParam(required = false) String organizationUid,
            @Parameter(description = "项目 UID（可选）") @RequestParam(required = false) String projectUid,
            @Parameter(description = "状态：Active / Deactive（可选）") @RequestParam(required = false) String status) {

        // Both scope ids and the status are optional and are forwarded unchanged.
        List<AssetRepositoryDTO> result = repositoryService.findByScope(organizationUid, projectUid, status);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    // ─── 授权 ───

    @Operation(summary = "授权资源库", description = "将资源库授权给组织或项目")
    @PostMapping("/{id}/authorize")
    public ResponseEntity<ApiResponse<Void>> authorize(
            @PathVariable Long id,
            @Valid @RequestBody AuthorizeAssetRepositoryRequest request) {

        // The target organization or project comes from the validated body and the repository from
        // the path.
        repositoryService.authorize(id, request);
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    // ─── 可用性检测 ───

    @Operation(summary = "检测资源库可用性", description = "检测资源库是否可正常访问")
    @PostMapping("/{id}/check")
    public ResponseEntity<ApiResponse<Boolean>> checkAvailability(@PathVariable Long id) {
        // 获取资源库信息
        AssetRepository repository = repositoryRepository.findById(id)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.REPOSITORY_NOT_FOUND));

        // The lookup above sits outside this try, so a missing id raises REPOSITORY_NOT_FOUND
        // instead of producing a false result.
        try {
            // The base URL is normalized according to the stored source type before it is used in
            // the access test.
            String normalizedBaseUrl = repositoryAccessValidationService.normalizeBaseUrl(
                repository.getRepositorySourceType(),
                repository.getBaseUrl()
            );

            // 从实体中的 authMethod 和 token 构建认证信息
            RepositoryAuthCredentials credentials = buildCredentialsFromEntity(repository);

            // 验证资源库访问权限
            repositoryAccessValidationService.validateRepositoryAccessAndGetVisibility(
                repository.getRepositorySourceType(),
                normalizedBaseUrl,
                repository.getRepositoryName(),
                credentials
            );

            // The visibility value returned by the validation call is discarded; reaching this
            // line without an exception is what counts as available.
            return ResponseEntity.ok(ApiResponse.success(true));
        } catch (Exception e) {
            // Any exception in the try, whether from normalization, credential building or the
            // remote check, gives status 500 with a successful ApiResponse whose payload is false.
            // A null auth method on the entity ends up here as well.
            return ResponseEntity.status(500).body(ApiResponse.success(false));
        }
    }

    /**
     * 从资源库实体构建认证信息
     *
     * <p>从实体字段构建 RepositoryAuthCredentials：
     * - public: 公开项目，无 token
     * - 其他: 使用 token 认证</p>
     *
     * @param repository 资源库实体
     * @return 认证信息，公开项目返回 anonymous
     */
    private RepositoryAuthCredentials buildCredentialsFromEntity(AssetRepository repository) {
        // "public" 表示公开项目
        String authType = RepositoryAuthCredentials.normalizeAuthType(
            repository.getRepositoryAuthMethod().equals("public") ? "none" : "token"
        );

        // Only the stored method "public" maps to "none", so for example "public" yields anonymous
        // credentials while "basic" or any other value takes the token path. The comparison uses
        // the normalized result.
        if ("none".equals(authType)) {
            return RepositoryAuthCredentials.anonymous();
        }

        // 其他情况使用 token 认证
        return RepositoryAuthCredentials.forToken(repository.getToken());
    }

    // ─── 查询已授权的组织/项目 ───

    @Operation(summary = "查询已授权的组织/项目", description = "根据资源库 ID 和关联级别查询已授权的组织或项目列表")
    @GetMapping("/{id}/authorized-assets")
    public ResponseEntity<ApiResponse<List<AuthorizedAssetInfo>>> findAuthorizedAssets(
            @PathVariable Long id,
            @Parameter(description = "关联级别：org | project", required = true)
            @RequestParam String assetLevel) {
        // assetLevel is required; org or project selects which kind of authorized asset is listed
        // for this repository.
        List<AuthorizedAssetInfo> result = repositoryService.findAuthorizedAssets(id, assetLevel);
        return ResponseEntity.ok(ApiResponse.success(result));
    }
}
