/*
 * Exposes project-collection endpoints under /api/project: listing, lookup by id or collection
 * UID, quota check, creation, rename and soft delete. Each authenticated endpoint first resolves
 * the caller through extractUserIdFromToken. That method prefers a non-blank "userId" request
 * attribute and otherwise validates a Bearer token. Auth failures, permission failures and
 * not-found results come back as HTTP 200 with an error code in the ApiResponse body, so clients
 * must read the body. Creation goes through the orchestrator for quota handling, while rename and
 * delete go through the collection service. Delete also raises the creator's closed-organization
 * count.
 */
package ai.jaltetro.admin.core.controller.project;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.CreateProjectCollectionRequest;
import ai.jaltetro.admin.core.dto.project.OrgCreateQuotaCheckResponse;
import ai.jaltetro.admin.core.dto.project.UpdateProjectCollectionRequest;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionStatus;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.OrgCreateUsageService;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.project.OrgCreationOrchestratorService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目集合控制器
 * 
 * 提供项目集合（Collection）层级的REST API接口
 * 包括查询、创建、更新、删除等操作
 */
@RestController
@RequestMapping("/api/project")
@Tag(name = "Project", description = "Project collection related APIs")
public class ProjectCollectionController {
    
    private static final LoggerUtil log = LoggerUtil.of(ProjectCollectionController.class);
    
    /**
     * All collaborators arrive through the single constructor and are never reassigned.
     * collectionService handles reads, rename and delete, orgCreationOrchestratorService handles
     * quota checks and quota-aware creation, and orgCreateUsageService is used only by delete.
     */
    private final ProjectCollectionService collectionService;
    private final OrgCreationOrchestratorService orgCreationOrchestratorService;
    private final UserPermissionMappingService permissionMappingService;
    private final JwtTokenService jwtTokenService;
    private final OrgCreateUsageService orgCreateUsageService;

    public ProjectCollectionController(
            ProjectCollectionService collectionService,
            OrgCreationOrchestratorService orgCreationOrchestratorService,
            UserPermissionMappingService permissionMappingService,
            JwtTokenService jwtTokenService,
            OrgCreateUsageService orgCreateUsageService) {
        this.collectionService = collectionService;
        this.orgCreationOrchestratorService = orgCreationOrchestratorService;
        this.permissionMappingService = permissionMappingService;
        this.jwtTokenService = jwtTokenService;
        this.orgCreateUsageService = orgCreateUsageService;
    }
    
    /**
     * 获取所有项目集合列表
     * 
     * @param status 状态过滤（可选，如 "active"）
     * @return 项目集合列表
     */
    @Operation(
        summary = "Get all project collections",
        description = "Returns a list of project collections. Use ?status=active to filter active only."
    )
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved collection list")
    @GetMapping("/collections")
    public ResponseEntity<ApiResponse<List<ProjectCollection>>> getAllCollections(
            @RequestParam(required = false) 
            @Parameter(description = "Filter by status, e.g. 'active'") 
            String status) {
        
        log.info("查询项目集合列表, status = {}", new Object[]{status});
        
        List<ProjectCollection> collections;
        
        // 如果指定 status=active，只返回活动的集合
        if ("active".equalsIgnoreCase(status)) {
            collections = collectionService.findActive();
        } else {
            // Only "active", in any letter case, selects the filtered list. Calling
            // equalsIgnoreCase on the literal keeps the check null-safe. A missing parameter, an
            // empty string or any other value such as "removed" falls through to the unfiltered
            // list rather than producing an error.
            collections = collectionService.findAll();
        }
        
        return ResponseEntity.ok(ApiResponse.success(collections));
    }
    
    /**
     * 根据ID获取项目集合
     * 
     * @param id 集合ID
     * @return 项目集合信息
     */
    @Operation(
        summary = "Get project collection by ID",
        description = "Returns a single project collection by its ID"
    )
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved collection")
    @GetMapping("/collections/{id}")
    public ResponseEntity<ApiResponse<ProjectCollection>> getCollectionById(
            @PathVariable 
            @Parameter(description = "Collection ID", required = true) 
            String id) {
        
        log.info("根据ID查询项目集合", new LogTag("collection_id", id));
        
        Optional<ProjectCollection> collection = collectionService.findById(id);
        
        // A miss is not an HTTP 404: the status stays 200 and the body carries
        // COLLECTION_NOT_FOUND.
        if (collection.isEmpty()) {
            log.warn("未找到项目集合", new LogTag("collection_id", id));
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.COLLECTION_NOT_FOUND));
        }
        
        return ResponseEntity.ok(ApiResponse.success(collection.get()));
    }
    
    /**
     * 根据集合UID获取项目集合信息（Get project collection by collection UID）
     * 
     * 通过集合UID访问项目集合，用于前端路由
     * GET /api/project/collections/uid/{collectionUid}（Get project collection by collection UID）
     * 
     * @param collectionUid 集合UID（用于前端路由）（Collection UID, for frontend routing）
     * @return 项目集合信息
     */
    @Operation(
        summary = "Get project collection by collection UID",
        description = "Returns a single project collection by its collection UID (used for frontend routing)"
    )
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully retrieved collection")
    @GetMapping("/collections/uid/{collectionUid}")
    public ResponseEntity<ApiResponse<ProjectCollection>> getCollectionByUid(
            @PathVariable 
            @Parameter(description = "Collection UID (for frontend routing)", required = true) 
            String collectionUid) {
        
        log.info("根据集合UID查询项目集合", new LogTag("collection_uid", collectionUid));
        
        // This looks up the collection UID used by frontend routes, which is a different key from
        // the id accepted by getCollectionById.
        Optional<ProjectCollection> collection = collectionService.findByCollectionUid(collectionUid);
        
        if (collection.isEmpty()) {
            log.warn(
                "未找到项目集合 - 集合UID不存在",
                new LogTag("collection_uid", collectionUid)
            );
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.COLLECTION_NOT_FOUND));
        }
        
        return ResponseEntity.ok(ApiResponse.success(collection.get()));
    }

    /**
     * Check create-organization quota for current user.
     */
    @Operation(summary = "Check create-organization quota", description = "Check whether current user can create a new organization.")
    @GetMapping("/collections/create-quota")
    public ResponseEntity<ApiResponse<OrgCreateQuotaCheckResponse>> checkCreateQuota(
            @RequestHeader(value = "Authorization", required = false)
            @Parameter(description = "Bearer Token, format: Bearer {token}")
            String authHeader,
            HttpServletRequest httpRequest) {

        String userId = extractUserIdFromToken(httpRequest, authHeader);
        // A null id means there was neither a non-blank request attribute nor a valid Bearer
        // token. The quota check is then skipped and UNAUTHORIZED is returned with HTTP 200.
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // The quota decision is made entirely by the orchestrator for this user id. The controller
        // only wraps the result in a success response.
        OrgCreateQuotaCheckResponse response = orgCreationOrchestratorService.checkQuota(userId);
        return ResponseEntity.ok(ApiResponse.success(response));
    }
    
    /**
     * Create a new organization（project collection）.
     *
     * <p>Super admin is unlimited; others are subject to quota.
     */
    @Operation(
        summary = "Create a new project collection",
        description = "Create a new project collection. Super-admin is unlimited; others are quota-limited."
    )
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully created collection")
    @PostMapping("/collections")
    public ResponseEntity<ApiResponse<ProjectCollection>> createCollection(
            @RequestHeader(value = "Authorization", required = false)
            @Parameter(description = "Bearer Token, format: Bearer {token}")
            String authHeader,
            @RequestBody @Valid CreateProjectCollectionRequest request,
            HttpServletRequest httpRequest) {
        
        // Authentication is checked before logging or any service call, so an unauthenticated
        // request never reaches the quota logic.
        String userId = extractUserIdFromToken(httpRequest, authHeader);
        if (userId == null) {
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        
        log.info("创建项目集合", new LogTag("user_id", userId));
        
        try {
            // Only the name and description from the validated request are forwarded. The creator
            // is always the authenticated user, never a value taken from the body.
            ProjectCollection created = orgCreationOrchestratorService.createCollectionWithQuota(
                    userId, request.getName(), request.getDescription());
            return ResponseEntity.ok(ApiResponse.success(created));
        } catch (ApiBusinessException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("创建项目集合失败", ex);
            // This is the one path here that sets a non-200 status explicitly. The client sees
            // only the generic message, while the stack trace goes to the log.
            return ResponseEntity.status(500).body(
                ApiResponse.error(ErrorCode.INTERNAL_ERROR, "Failed to create project collection")
            );
        }
    }
    
    /**
     * 更新项目集合（Update project collection）
     * 允许 org-admin 或拥有该项目集合访问权限的 super-admin 更新指定集合
     * 
     * PUT /api/project/collections/{id}（Update project collection）
     * 
     * @param authHeader Authorization 头，格式为 Bearer {token}（Authorization header, format: Bearer {token}）
     * @param id 集合ID（Collection ID）
     * @param request 更新请求（包含新的集合名称）（Update request containing new collection name）
     * @return 成功或错误响应（Success or error response）
     */
    @Operation(
        summary = "Update a project collection",
        description = "Update collection name. Org-admin or super-admin with access to this collection can update it."
    )
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully updated collection")
    @PutMapping("/collections/{id}")
    public ResponseEntity<ApiResponse<ProjectCollection>> updateCollection(
            @RequestHeader(value = "Authorization", required = false)
            @Parameter(description = "Bearer Token, format: Bearer {token}")
            String authHeader,
            @PathVariable
            @Parameter(description = "Collection ID", required = true)
            String id,
            @RequestBody @Valid UpdateProjectCollectionRequest request,
            HttpServletRequest httpRequest) {
        
        // The controller checks only that a caller is authenticated. The caller's id is passed
        // into updateCollection for any further access rule, so a permission failure surfaces
        // there as an ApiBusinessException.
        String userId = extractUserIdFromToken(httpRequest, authHeader);
        if (userId == null) {
            log.warn("更新项目集合被拒绝 - 未认证", new LogTag("collection_id", id));
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        
        log.info(
            "更新项目集合请求 - 集合名称={}",
            new Object[]{request.getName()},
            new LogTag("collection_id", id),
            new LogTag("user_id", userId)
        );
        
        try {
            // Only the name from the request is applied. The service returns the saved entity,
            // which is then logged and returned.
            ProjectCollection updated = collectionService.updateCollection(
                id,
                request.getName(),
                userId
            );
            
            log.info(
                "更新项目集合成功 - 集合名称={}",
                new Object[]{updated.getName()},
                new LogTag("collection_id", id),
                new LogTag("operator_user_id", userId)
            );
            
            return ResponseEntity.ok(ApiResponse.success(updated));
        } catch (ApiBusinessException ex) {
            // 业务异常记录后直接抛出
            log.warn("更新项目集合业务错误", ex, new LogTag("collection_id", id));
            throw ex;
        } catch (Exception ex) {
            // Non-business failures are logged with the collection id and become a 500 with a
            // generic message. Business exceptions are rethrown by the catch above.
            log.error("更新项目集合异常", ex, new LogTag("collection_id", id));
            return ResponseEntity.status(500).body(
                ApiResponse.error(ErrorCode.INTERNAL_ERROR, "Failed to update project collection")
            );
        }
    }

    /**
     * Delete a project collection (soft delete).
     *
     * <p>Only super admin can delete. Delegates to
     * {@link ProjectCollectionService#delete(String, String)} (status=Removed; no physical row removal).
     *
     * <p>Removing a collection that was not already removed also increments
     * {@code org_create_usage.closed_organization_count} for the collection creator.
     *
     * @param authHeader Authorization 头（Bearer token）（Authorization header, Bearer token）
     * @param id collection ID（collection ID）
     * @param httpRequest HTTP servlet request（HTTP servlet request）
     * @return success or error response（success or error response）
     */
    @Operation(
        summary = "Delete project collection",
        description = "Soft delete (status=Removed). Super-admin only. Atomically increments org_create_usage.closed_organization_count "
            + "for the collection creator when applicable."
    )
    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Successfully deleted collection")
    @DeleteMapping("/collections/{id}")
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<ApiResponse<Void>> deleteCollection(
            @RequestHeader(value = "Authorization", required = false)
            @Parameter(description = "Bearer Token, format: Bearer {token}")
            String authHeader,
            @PathVariable 
            @Parameter(description = "Collection ID", required = true) 
            String id,
            HttpServletRequest httpRequest) {

        String userId = extractUserIdFromToken(httpRequest, authHeader);
        if (userId == null) {
            log.warn("删除项目集合被拒绝 - 未认证", new LogTag("collection_id", id));
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Deleting requires global access. Any other authenticated user gets FORBIDDEN in a 200
        // response before the collection is even looked up.
        if (!permissionMappingService.hasGlobalAccess(userId)) {
            log.warn("删除项目集合被禁止 - 无全局访问权限", new LogTag("collection_id", id), new LogTag("user_id", userId));
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.FORBIDDEN, "Only super-admin can delete collections."));
        }

        // The lookup includes removed rows, so deleting an already removed collection is not
        // reported as not found here. recordClosure below keeps the creator's counter from being
        // raised a second time in that case.
        Optional<ProjectCollection> existing = collectionService.findByIdIncludingRemoved(id);
        if (existing.isEmpty()) {
            log.warn("删除项目集合失败 - 集合不存在", new LogTag("collection_id", id));
            return ResponseEntity.ok(ApiResponse.error(ErrorCode.COLLECTION_NOT_FOUND));
        }

        ProjectCollection prior = existing.get();
        // The status must be read before delete changes it. Deleting an active collection gives
        // true, so the creator's count rises by one; deleting an already removed one gives false,
        // so the count stays unchanged.
        boolean recordClosure = !ProjectCollectionStatus.isRemoved(prior.getStatus());

        // The delete runs before the counter increment. Under the method's
        // @Transactional(rollbackFor = Exception.class), an exception from either call rolls back
        // both.
        collectionService.delete(id, userId);

        if (recordClosure) {
            // The increment runs only when createdBy parses to a numeric id. A missing or
            // non-numeric creator silently skips the counter while the delete still succeeds.
            parseCreatorUserId(prior.getCreatedBy()).ifPresent(orgCreateUsageService::incrementClosedOrganizationCount);
        }
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * 从 {@link ProjectCollection#getCreatedBy()} 解析创建者用户 ID（纯数字字符串）。
     */
    private static Optional<Long> parseCreatorUserId(String createdBy) {
        // A null createdBy means there is no creator to credit, so it maps to empty rather than
        // throwing.
        if (createdBy == null) {
            return Optional.empty();
        }
        String trimmed = createdBy.trim();
        // Surrounding whitespace is tolerated, but any sign, inner space or letter rejects the
        // value. For example, " 42 " yields 42, while "-5", "4 2" or "4a" yield empty.
        if (trimmed.isEmpty() || !trimmed.matches("^[0-9]+$")) {
            return Optional.empty();
        }
        // An all-digit string can still overflow a long, for example a 20-digit value. The
        // resulting NumberFormatException is caught and mapped to empty, never thrown.
        try {
            return Optional.of(Long.parseLong(trimmed));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
    
    /**
     * 从请求中提取用户ID（优先从 request attribute 获取，兼容直接解析 token 的场景）
     * 
     * @param request HTTP 请求对象
     * @param authHeader Authorization 头
     * @return 用户ID，如果未找到返回 null
     */
    private String extractUserIdFromToken(HttpServletRequest request, String authHeader) {
        // 优先从 request attribute 获取
        Object userIdAttr = request.getAttribute("userId");
        // A non-blank String attribute wins even when an Authorization header is also present. An
        // attribute of another type, or a blank one, falls through to the header.
        if (userIdAttr instanceof String s && !s.isBlank()) {
            return s;
        }

        // 兼容：如果 authHeader 存在，尝试直接解析 token
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // substring(7) strips the 7-character "Bearer " prefix. The prefix check above is
            // case-sensitive, so "bearer abc" is treated as a missing header.
            String token = authHeader.substring(7); // 移除 "Bearer " 前缀
            // An invalid or expired token yields null here, which each endpoint turns into
            // UNAUTHORIZED.
            if (!jwtTokenService.validateToken(token)) {
                log.warn("令牌无效或已过期");
                return null;
            }
            // Whatever getUserIdFromToken returns is passed through as-is. A null result is
            // handled by callers the same way as a failed validation.
            return jwtTokenService.getUserIdFromToken(token);
        }

        // This branch covers both a null header and a header without the Bearer prefix.
        log.warn("认证头缺失或无效");
        return null;
    }
    
}
