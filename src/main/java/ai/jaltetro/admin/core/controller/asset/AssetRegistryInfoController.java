/*
 * Serves REST endpoints for asset registry entries: CRUD, lookups by level, organization, project
 * or registry id, repository sync, download statistics and share status. Each handler forwards its
 * parameters to AssetRegistryInfoService and wraps the result in an ApiResponse inside an HTTP 200
 * response. Exceptions from the service are not caught here. The create, update and share-status
 * endpoints pass an operator name taken from RequestContext, and fall back to a fixed platform
 * name when no user id is set. Sync is the only handler that builds an ApiResponse error itself,
 * which it does from the errors reported in its result.
 */
package ai.jaltetro.admin.core.controller.asset;

import ai.jaltetro.admin.core.dto.asset.AssetDownloadStatsDto;
import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.asset.CreateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.asset.SyncResult;
import ai.jaltetro.admin.core.dto.asset.UpdateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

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
 * 资产配置登记信息管理控制器
 * Controller for Asset Registry Info Management
 */
@Tag(name = "Asset Registry Info", description = "Asset registry info management APIs")
@RestController
@RequestMapping("/api/v1/asset-registry-info")
public class AssetRegistryInfoController {

    /**
     * This is the only dependency, and every handler delegates its work to it.
     */
    private final AssetRegistryInfoService service;

    public AssetRegistryInfoController(AssetRegistryInfoService service) {
        this.service = service;
    }

    // ===== 基础CRUD操作 =====

    /**
     * 查询所有配置登记信息
     *
     * @return 所有配置登记信息列表
     */
    @Operation(summary = "Get all asset registry info")
    @GetMapping
    public ResponseEntity<ApiResponse<List<AssetRegistryInfoDTO>>> findAll() {
        List<AssetRegistryInfoDTO> result = service.findAll();
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 根据ID查询配置登记信息
     *
     * @param id 登记信息ID
     * @return 配置登记信息
     */
    @Operation(summary = "Get asset registry info by ID")
    @GetMapping("/{id}")
    public ResponseEntity<ApiResponse<AssetRegistryInfoDTO>> getById(
            @PathVariable Long id) {

        AssetRegistryInfoDTO result = service.getById(id);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 创建配置登记信息
     *
     * @param request 创建请求
     * @return 创建结果
     */
    @Operation(summary = "Create asset registry info")
    @PostMapping
    public ResponseEntity<ApiResponse<AssetRegistryInfoDTO>> create(
            @Valid @RequestBody CreateAssetRegistryInfoRequest request) {

        // Only null falls back to the platform name. An empty or blank user id from RequestContext
        // is passed on as the operator unchanged.
        String operatorName = RequestContext.getUserId();
        if (operatorName == null) {
            operatorName = "ASDM Platform";
        }
        AssetRegistryInfoDTO result = service.create(request, operatorName);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 更新配置登记信息
     *
     * @param id 登记信息ID
     * @param request 更新请求
     * @return 更新结果
     */
    @Operation(summary = "Update asset registry info")
    @PutMapping("/{id}")
    public ResponseEntity<ApiResponse<AssetRegistryInfoDTO>> update(
            @PathVariable Long id,
            @Valid @RequestBody UpdateAssetRegistryInfoRequest request) {

        // The path id overwrites any id sent in the body, so the URL decides which record the
        // service updates. This step must happen before the service call.
        request.setId(id);
        // Uses the same operator fallback as create.
        String operatorName = RequestContext.getUserId();
        if (operatorName == null) {
            operatorName = "ASDM Platform";
        }
        AssetRegistryInfoDTO result = service.update(request, operatorName);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 删除配置登记信息
     *
     * @param id 登记信息ID
     * @return 删除结果
     */
    @Operation(summary = "Delete asset registry info")
    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> delete(
            @PathVariable Long id) {

        service.delete(id);
        // The response carries no data, and success is signalled only by the ApiResponse code.
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    // ===== 业务查询操作 =====

    /**
     * 根据注册层级查询
     *
     * @param registryLevel 注册层级（server/project）
     * @return 符合条件的登记信息列表
     */
    @Operation(summary = "Find by registry level")
    @GetMapping("/by-level/{registryLevel}")
    public ResponseEntity<ApiResponse<List<AssetRegistryInfoDTO>>> findByRegistryLevel(
            @PathVariable @Parameter(description = "Registry level: server | project") String registryLevel) {

        // The level is passed through as given, and this controller does not check it against the
        // documented values.
        List<AssetRegistryInfoDTO> result = service.findByRegistryLevel(registryLevel);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 根据所属机构查询
     *
     * @param organization 所属机构
     * @return 符合条件的登记信息列表
     */
    @Operation(summary = "Find by affiliated organization")
    @GetMapping("/by-organization/{organization}")
    public ResponseEntity<ApiResponse<List<AssetRegistryInfoDTO>>> findByAffiliatedOrganization(
            @PathVariable @Parameter(description = "Affiliated organization") String organization) {

        List<AssetRegistryInfoDTO> result = service.findByAffiliatedOrganization(organization);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 根据所属项目查询
     *
     * @param project 所属项目
     * @param configType 配置类型
     * @return 符合条件的登记信息列表
     */
    @Operation(summary = "Find by affiliated project")
    @GetMapping("/by-project/{project}")
    public ResponseEntity<ApiResponse<List<AssetRegistryInfoDTO>>> findByAffiliatedProject(
            @PathVariable @Parameter(description = "Affiliated project") String project,
            @RequestParam @Parameter(description = "Config type") String configType) {

        // configType is a required query parameter, so Spring rejects a request without it before
        // this method runs.
        List<AssetRegistryInfoDTO> result = service.findByAffiliatedProject(project, configType);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 检查资产配置登记是否存在
     *
     * @param registryId 注册ID
     * @param configType 配置类型
     * @return 检查结果
     */
    @Operation(summary = "Check if asset registry exists")
    @GetMapping("/exists")
    public ResponseEntity<ApiResponse<Boolean>> existsByRegistryIdAndConfigType(
            @Parameter(description = "Registry ID") @RequestParam String registryId,
            @Parameter(description = "Config type") @RequestParam String configType) {

        // Both query parameters are required, and the boolean from the service is returned as the
        // payload.
        boolean result = service.existsByRegistryIdAndConfigType(registryId, configType);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 从在线仓库同步资产数据
     *
     * @param repositoryId 在线仓库ID
     * @param branch 分支名称（可选）
     * @return 同步结果
     */
    @Operation(summary = "Sync assets from online repository")
    @PostMapping("/sync/{repositoryId}")
    public ResponseEntity<ApiResponse<SyncResult>> syncFromRepository(
            @Parameter(description = "Repository ID") @PathVariable Long repositoryId,
            @Parameter(description = "Branch name (optional)") @RequestParam(required = false) String branch) {

        // branch is optional and reaches the service as null when it is absent.
        SyncResult result = service.syncFromRepository(repositoryId, branch);

        // A null or empty error list counts as success. Any reported error turns the whole call
        // into code 500 and drops the SyncResult, with the messages joined by "; ". For example,
        // errors "x" and "y" give "x; y".
        if (result.getErrors() != null && !result.getErrors().isEmpty()) {
            return ResponseEntity.ok(ApiResponse.error(500, String.join("; ", result.getErrors())));
        }

        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 根据GUID查询下载次数
     *
     * @param guid 资产GUID
     * @return 下载统计信息
     */
    @Operation(summary = "Get download count by GUID")
    @GetMapping("/download-stats/by-guid/{guid}")
    public ResponseEntity<ApiResponse<AssetDownloadStatsDto>> getDownloadStatsByGuid(
            @PathVariable @Parameter(description = "Asset GUID") String guid) {
        AssetDownloadStatsDto result = service.getDownloadStatsByGuid(guid);
        return ResponseEntity.ok(ApiResponse.success(result));
    }

    /**
     * 根据GUID更新共享状态
     *
     * @param guid 资产GUID
     * @param isShare 共享状态
     * @return 更新后的资产信息
     */
    @Operation(summary = "Update share status by GUID")
    @PutMapping("/share-status")
    public ResponseEntity<ApiResponse<AssetRegistryInfoDTO>> updateShareStatus(
            @Parameter(description = "Asset GUID") @RequestParam String guid,
            @Parameter(description = "Share status: true/false") @RequestParam Boolean isShare) {
        // Uses the same operator fallback as create. Both guid and isShare are required query
        // parameters.
        String operatorName = RequestContext.getUserId();
        if (operatorName == null) {
            operatorName = "ASDM Platform";
        }
        // The record is addressed by guid rather than by numeric id, unlike update and delete.
        AssetRegistryInfoDTO result = service.updateShareStatusByGuid(guid, isShare, operatorName);
        return ResponseEntity.ok(ApiResponse.success(result));
    }
}
