/*
 * Rejects API requests that reach a handler without an authenticated user. It reads no tokens
 * itself; it relies on the user id that JwtInterceptor, ordered before it in WebConfig, put into
 * RequestContext, and answers 401 with a JSON ApiResponse when none is there. OPTIONS requests and
 * a prefix whitelist pass through.
 */
package ai.jaltetro.admin.core.config;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class RequireAuthInterceptor implements HandlerInterceptor {

    private static final LoggerUtil log = LoggerUtil.of(RequireAuthInterceptor.class);
    private static final String APPLICATION_JSON = "application/json;charset=UTF-8";

    private final ObjectMapper objectMapper;

    public RequireAuthInterceptor(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Declared to throw Exception, so an error while writing the 401 body propagates to Spring
     * rather than being logged here.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String uri = request.getRequestURI();
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return true;
        }

        if (isPublicPath(uri)) {
            return true;
        }

        // Only the presence of an id is checked; its value is not validated again here.
        String userId = RequestContext.getUserId();
        if (userId != null) {
            return true;
        }

        log.debug("未授权请求被拦截: {} {}", request.getMethod(), request.getRequestURI());
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType(APPLICATION_JSON);
        // The encoding must be set before getWriter is called for it to apply to the writer used
        // below.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        ApiResponse<?> body = ApiResponse.error(ErrorCode.UNAUTHORIZED);
        response.getWriter().write(objectMapper.writeValueAsString(body));
        return false;
    }

    /**
     * Prefix whitelist checked in the same way as JwtInterceptor's: auth, health and docs, SSO and
     * device prefixes, plus the exact feature-flags path. A null URI counts as public.
     */
    private boolean isPublicPath(String uri) {
        if (uri == null) {
            return true;
        }
        if (uri.startsWith("/api/auth/login") ||
            uri.startsWith("/api/auth/register-status") ||
            uri.startsWith("/api/auth/register") ||
            uri.startsWith("/api/auth/device/code") ||
            uri.startsWith("/api/auth/device/token") ||
            uri.startsWith("/api/auth/personal-access-tokens/exchange") ||
            uri.startsWith("/api/auth/personal-access-tokens/lookup") ||
            JwtInterceptor.FEATURE_FLAGS_PUBLIC_PATH.equals(uri)) {
            return true;
        }
        if (uri.startsWith("/health") ||
            uri.startsWith("/api/health") ||
            uri.startsWith("/actuator") ||
            uri.startsWith("/v3/api-docs") ||
            uri.startsWith("/swagger-ui")) {
            return true;
        }
        if (uri.startsWith("/api/sso/")) {
            return true;
        }
        if (uri.startsWith("/api/device/")) {
            return true;
        }
        return false;
    }
}
