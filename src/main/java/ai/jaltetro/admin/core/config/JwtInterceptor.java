/*
 * Authenticates API requests before they reach a handler. It takes a token from the Authorization
 * Bearer header or, failing that, the sso_token cookie, checks it with JwtTokenService, and stores
 * the token subject as the user id on the request and in RequestContext. OPTIONS requests and a
 * prefix whitelist pass untouched, and the public feature-flags path gets an optional lookup that
 * never blocks. Tokens with a patId claim are also checked by PersonalAccessTokenService, any
 * failure answers 401 with JSON, and afterCompletion clears RequestContext.
 */
package ai.jaltetro.admin.core.config;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.auth.PersonalAccessTokenService;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * JWT 拦截器，拦截 API 请求并验证 JWT Token
 * <p>
 * 支持通过 {@code Authorization: Bearer <token>} 头传递 Token。</br>
 * 同时支持 Cookie 认证（sso_token）。</br>
 * 将 userId 存储到请求上下文中供业务逻辑使用。</br>
 */
@Component
public class JwtInterceptor implements HandlerInterceptor {

    private static final LoggerUtil log = LoggerUtil.of(JwtInterceptor.class);

    /**
     * Request attribute key under which parseAndSetUserId stores the token subject, alongside the
     * copy in RequestContext.
     */
    public static final String ATTR_USER_ID = "userId";

    /**
     * Compared by exact equality, not prefix, both in the whitelist and for the optional user
     * lookup; RequireAuthInterceptor reuses it.
     */
    public static final String FEATURE_FLAGS_PUBLIC_PATH = "/api/feature-flags/public";

    private final JwtTokenService jwtTokenService;
    private final PersonalAccessTokenService personalAccessTokenService;
    private final ObjectMapper objectMapper;

    public JwtInterceptor(JwtTokenService jwtTokenService,
                          PersonalAccessTokenService personalAccessTokenService,
                          ObjectMapper objectMapper) {
        this.jwtTokenService = jwtTokenService;
        this.personalAccessTokenService = personalAccessTokenService;
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request,
                             @NonNull HttpServletResponse response, @NonNull Object handler) {
        String uri = request.getRequestURI();
        // OPTIONS is checked before anything else so CORS preflight requests, which carry no
        // credentials, are not rejected.
        String method = request.getMethod();

        // OPTIONS 预检请求直接放行
        if ("OPTIONS".equalsIgnoreCase(method)) {
            return true;
        }

        // 白名单路径直接放行（但公开特性端点需可选地提取 userId）
        if (isPublicPath(uri)) {
            // Only this exact path gets the optional lookup; other whitelisted paths skip token
            // handling entirely, so this interceptor sets no user for them.
            if (FEATURE_FLAGS_PUBLIC_PATH.equals(uri)) {
                tryExtractUserId(request);
            }
            return true;
        }

        // 提取 Token：优先 Authorization Header，fallback 到 sso_token Cookie
        String token = extractToken(request);
        // No header and no cookie, or a header of "Bearer " followed only by spaces (leaving a
        // blank token), both end here with 401.
        if (token == null || token.isBlank()) {
            writeUnauthorized(response);
            return false;
        }

        // 验证 Token
        if (!jwtTokenService.validateToken(token)) {
            writeUnauthorized(response);
            return false;
        }

        // 解析 Token 并设置 userId 到请求上下文
        try {
            // parseAndSetUserId can fail in the personal access token check or on malformed
            // claims; both catches below log at debug level and answer 401 alike.
            parseAndSetUserId(request, token);
            return true;
        } catch (ApiBusinessException ex) {
            log.debug("个人访问令牌验证失败", ex);
            writeUnauthorized(response);
            return false;
        } catch (Exception e) {
            log.debug("解析用户ID失败", e);
            writeUnauthorized(response);
            return false;
        }
    }

    /**
     * Spring calls this only after this preHandle returned true, which covers every path that
     * stored a user id as well as public and OPTIONS requests; it removes the id and locale set by
     * parseAndSetUserId.
     */
    @Override
    public void afterCompletion(@NonNull HttpServletRequest request,
                                @NonNull HttpServletResponse response, @NonNull Object handler, @Nullable Exception ex) {
        // 请求完成后清理请求上下文
        RequestContext.clear();
    }

    /**
     * 从请求中提取 Token
     *
     * @param request HTTP 请求
     * @return JWT Token，未找到时返回 null
     */
    private String extractToken(HttpServletRequest request) {
        // 优先从 Authorization Header 获取
        String authHeader = request.getHeader("Authorization");
        // The scheme check is case-sensitive and expects one space; substring(7) drops exactly
        // "Bearer ", so "Bearer abc" gives "abc". Any other Authorization value falls through to
        // the cookie.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return authHeader.substring(7);
        }
        // Fallback: 从 sso_token Cookie 获取
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if ("sso_token".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * 判断请求路径是否为白名单（不需要 Token 的路径）
     */
    private boolean isPublicPath(String uri) {
        // A null URI counts as public. All other checks are prefix matches, so /api/auth/register
        // also admits /api/auth/register-status and any longer path that starts the same way.
        if (uri == null) {
            return true;
        }
        // 认证相关端点
        if (uri.startsWith("/api/auth/login") ||
            uri.startsWith("/api/auth/register-status") ||
            uri.startsWith("/api/auth/register") ||
            uri.startsWith("/api/auth/device/code") ||
            uri.startsWith("/api/auth/device/token") ||
            uri.startsWith("/api/auth/personal-access-tokens/exchange") ||
            uri.startsWith("/api/auth/personal-access-tokens/lookup") ||
            FEATURE_FLAGS_PUBLIC_PATH.equals(uri)) {
            return true;
        }
        // 健康检查和 Swagger 文档
        if (uri.startsWith("/health") ||
            uri.startsWith("/api/health") ||
            uri.startsWith("/actuator") ||
            uri.startsWith("/v3/api-docs") ||
            uri.startsWith("/swagger-ui")) {
            return true;
        }
        // SSO、设备授权和 URL 配置相关
        if (uri.startsWith("/api/sso/")) {
            return true;
        }
        if (uri.startsWith("/api/device/")) {
            return true;
        }
        if (uri.startsWith("/api/url-config/")) {
            return true;
        }
        return false;
    }

    /**
     * 对公开端点尝试可选地提取 userId（无效/缺失 Token 时不中断请求）
     */
    private void tryExtractUserId(HttpServletRequest request) {
        // Repeats preHandle's checks but returns quietly at each failure, so an anonymous caller
        // or one with a bad token still reaches the public feature-flags handler.
        String token = extractToken(request);
        if (token == null || token.isBlank()) {
            return;
        }
        if (!jwtTokenService.validateToken(token)) {
            return;
        }
        try {
            parseAndSetUserId(request, token);
        } catch (Exception e) {
            log.debug("公开端点可选令牌解析失败", e);
        }
    }

    /**
     * 解析 Token 并设置 userId 到请求上下文
     */
    private void parseAndSetUserId(HttpServletRequest request, String token) {
        Claims claims = jwtTokenService.parseToken(token);
        Long patId = claims.get("patId", Long.class);
        // A patId claim links the token to a personal access token; the service gets that id and
        // the issue time, and any exception it throws propagates to the caller, where preHandle
        // answers 401.
        if (patId != null) {
            personalAccessTokenService.validatePatJwtIfNeeded(patId, claims.getIssuedAt().toInstant());
        }
        // The user id is stored only after the patId check passes, so a rejected personal access
        // token leaves no id behind.
        String userId = claims.getSubject();
        request.setAttribute(ATTR_USER_ID, userId);
        RequestContext.setUserId(userId);
        RequestContext.setLocale(request.getLocale());
    }

    /**
     * 写入 401 未授权响应
     */
    private void writeUnauthorized(HttpServletResponse response) {
        try {
            // Once the response is committed its status and headers can no longer change, so the
            // method returns without writing.
            if (response.isCommitted()) {
                return;
            }
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.setContentType("application/json;charset=UTF-8");
            ApiResponse<Void> body = ApiResponse.error(ErrorCode.UNAUTHORIZED);
            // An IOException while writing is only logged; by then the 401 status has already been
            // set.
            objectMapper.writeValue(response.getWriter(), body);
        } catch (IOException e) {
            log.error("写入未授权响应失败", e);
        }
    }
}
