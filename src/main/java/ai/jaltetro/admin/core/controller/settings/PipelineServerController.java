/*
 * Manages global repository settings for pipeline servers through list, create, update and delete
 * endpoints, and lists the Jenkinsfile paths available for a given group. Each endpoint first
 * resolves the caller's user ID, taken from RequestContext when it is set and otherwise from a
 * Bearer JWT in the Authorization header checked by JwtTokenService. When no user can be found,
 * the endpoint returns HTTP 200 whose ApiResponse body carries code 401, so clients must read the
 * body code and not the status. The resolved user ID is passed to the service for the writes and
 * added to log lines as a tag.
 */
package ai.jaltetro.admin.core.controller.settings;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.settings.CreateConfigSettingRequest;
import ai.jaltetro.admin.core.dto.settings.GlobalRepositoryResponse;
import ai.jaltetro.admin.core.dto.settings.UpdateConfigSettingRequest;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.pipeline.JenkinsfileGroup;
import ai.jaltetro.admin.core.service.settings.PipelineServerService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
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

@RestController
@RequestMapping("/api/pipeline-servers")
@Tag(name = "Pipeline Servers", description = "Pipeline server settings")
public class PipelineServerController {

    private static final LoggerUtil log = LoggerUtil.of(PipelineServerController.class);

    private final PipelineServerService pipelineServerService;
    /**
     * Used only as the fallback when RequestContext holds no user ID.
     */
    private final JwtTokenService jwtTokenService;

    public PipelineServerController(PipelineServerService pipelineServerService, JwtTokenService jwtTokenService) {
        this.pipelineServerService = pipelineServerService;
        this.jwtTokenService = jwtTokenService;
    }

    @Operation(summary = "List global repository settings")
    @GetMapping
    public ResponseEntity<ApiResponse<List<GlobalRepositoryResponse>>> list(
            @RequestHeader(value = "Authorization", required = false) @Parameter(description = "Bearer Token, format: Bearer {token}") String authHeader,
            HttpServletRequest httpRequest
    ) {
        // The client IP is worked out on every call even though only the auth failure log lines
        // use it.
        String userId = extractUserIdFromToken(authHeader, getClientIp(httpRequest));
        // The 401 appears only in the body; the HTTP status stays 200.
        if (userId == null) return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        return ResponseEntity.ok(ApiResponse.success(pipelineServerService.list()));
    }

    @Operation(summary = "列出 classpath:pipelines/ 下指定分组（context | workspace）的 Jenkinsfile 相对路径")
    @GetMapping("/jenkinsfile-options")
    public ResponseEntity<ApiResponse<List<String>>> jenkinsfileOptions(
            @RequestParam("group") String group,
            @RequestHeader(value = "Authorization", required = false) @Parameter(description = "Bearer Token, format: Bearer {token}") String authHeader,
            HttpServletRequest httpRequest
    ) {
        String userId = extractUserIdFromToken(authHeader, getClientIp(httpRequest));
        if (userId == null) return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        // Bad group names are mapped here to a body code of 400 by catching the
        // IllegalArgumentException from fromApiParam, again with HTTP status 200.
        JenkinsfileGroup g;
        try {
            g = JenkinsfileGroup.fromApiParam(group);
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.ok(ApiResponse.error(400, ex.getMessage()));
        }
        // The group decides which set of classpath Jenkinsfile paths the service returns.
        return ResponseEntity.ok(ApiResponse.success(pipelineServerService.listJenkinsfileOptions(g)));
    }

    @Operation(summary = "Create global repository setting")
    @PostMapping
    public ResponseEntity<ApiResponse<GlobalRepositoryResponse>> create(
            @RequestBody @Valid CreateConfigSettingRequest request,
            @RequestHeader(value = "Authorization", required = false) @Parameter(description = "Bearer Token, format: Bearer {token}") String authHeader,
            HttpServletRequest httpRequest
    ) {
        String userId = extractUserIdFromToken(authHeader, getClientIp(httpRequest));
        if (userId == null) return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        // Logs the setting's uname with the acting user before creating it; the same user ID is
        // handed to the service with the request.
        log.info("创建全局仓库设置 - uname: {}", new Object[]{request.getUname()}, new LogTag("user_id", userId));
        return ResponseEntity.ok(ApiResponse.success(pipelineServerService.create(request, userId)));
    }

    @Operation(summary = "Update global repository setting")
    @PutMapping("/{id}")
    public ResponseEntity<ApiResponse<GlobalRepositoryResponse>> update(
            @PathVariable String id,
            @RequestBody @Valid UpdateConfigSettingRequest request,
            @RequestHeader(value = "Authorization", required = false) @Parameter(description = "Bearer Token, format: Bearer {token}") String authHeader,
            HttpServletRequest httpRequest
    ) {
        String userId = extractUserIdFromToken(authHeader, getClientIp(httpRequest));
        if (userId == null) return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        // Both the path ID and the user ID go into the log as tags, so log searches can filter by
        // either.
        log.info("更新全局仓库设置 - uname: {}", new Object[]{request.getUname()}, new LogTag("id", id), new LogTag("user_id", userId));
        return ResponseEntity.ok(ApiResponse.success(pipelineServerService.update(id, request, userId)));
    }

    @Operation(summary = "Delete global repository setting")
    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> remove(
            @PathVariable String id,
            @RequestHeader(value = "Authorization", required = false) @Parameter(description = "Bearer Token, format: Bearer {token}") String authHeader,
            HttpServletRequest httpRequest
    ) {
        String userId = extractUserIdFromToken(authHeader, getClientIp(httpRequest));
        if (userId == null) return ResponseEntity.ok(ApiResponse.error(401, "No valid authentication token provided"));
        log.info("删除全局仓库设置", new LogTag("id", id), new LogTag("user_id", userId));
        // remove returns nothing, so success is sent as a success body with null data.
        pipelineServerService.remove(id, userId);
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    private String extractUserIdFromToken(String authHeader, String clientIp) {
        // 优先从 RequestContext 获取
        String fromContext = RequestContext.getUserId();
        if (fromContext != null && !fromContext.isBlank()) {
            return fromContext;
        }
        // The prefix check is case-sensitive and needs exactly one space, so "bearer x" or
        // "Bearer" alone is refused.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            log.warn("认证头缺失或无效", new Object[]{clientIp});
            return null;
        }
        // Seven is the length of "Bearer ", so the token is everything after the prefix and space.
        String token = authHeader.substring(7);
        if (!jwtTokenService.validateToken(token)) {
            log.warn("令牌无效或已过期", new Object[]{clientIp});
            return null;
        }
        // Reached only for a token that validateToken accepted, so the ID comes from a token that
        // passed its checks.
        return jwtTokenService.getUserIdFromToken(token);
    }

    private String getClientIp(HttpServletRequest request) {
        // X-Forwarded-For is preferred, and the socket address is used only when that header is
        // missing, empty or "unknown" in any letter case.
        String ip = request.getHeader("X-Forwarded-For");
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        if (ip != null && ip.contains(",")) {
            ip = ip.split(",")[0].trim();
        }
        return ip;
    }
}
