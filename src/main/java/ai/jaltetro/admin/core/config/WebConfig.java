/*
 * Wires the web layer: CORS rules for four URL families and, for each family, a chain of
 * JwtInterceptor (order 0), RequireAuthInterceptor (order 1) and LoggingInterceptor (order 2). The
 * order matters because RequireAuthInterceptor only checks the user id that JwtInterceptor stored
 * in RequestContext. Exclusions here stop an interceptor from running at all, while each auth
 * interceptor also applies its own prefix whitelist.
 */
package ai.jaltetro.admin.core.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    private final JwtInterceptor jwtInterceptor;
    private final RequireAuthInterceptor requireAuthInterceptor;
    private final LoggingInterceptor loggingInterceptor;

    @Autowired
    public WebConfig(JwtInterceptor jwtInterceptor,
                     RequireAuthInterceptor requireAuthInterceptor,
                     LoggingInterceptor loggingInterceptor) {
        this.jwtInterceptor = jwtInterceptor;
        this.requireAuthInterceptor = requireAuthInterceptor;
        this.loggingInterceptor = loggingInterceptor;
    }

    @Override
    public void addCorsMappings(@NonNull CorsRegistry registry) {
        registry.addMapping("/api/**")
            .allowedOrigins("*")
            .allowedMethods("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")
            .allowedHeaders("*")
            .exposedHeaders("Authorization");
        registry.addMapping("/_api/**")
            .allowedOrigins("*")
            .allowedMethods("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")
            .allowedHeaders("*")
            .exposedHeaders("Authorization");
        registry.addMapping("/api/v1/**")
            .allowedOrigins("*")
            .allowedMethods("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")
            .allowedHeaders("*")
            .exposedHeaders("Authorization");
        registry.addMapping("/_ai/**")
            .allowedOrigins("*")
            .allowedMethods("GET", "POST", "PUT", "DELETE", "OPTIONS")
            .allowedHeaders("*")
            .exposedHeaders("Authorization");
    }

    /**
     * Exclusion patterns use Spring path matching, so * covers one segment, such as a workspace
     * id, and ** covers any depth.
     */
    @Override
    public void addInterceptors(@NonNull InterceptorRegistry registry) {
        // /api/** 认证拦截器链
        registry.addInterceptor(jwtInterceptor)
            .addPathPatterns("/api/**")
            .excludePathPatterns(
                // 认证及公开端点
                "/api/health",
                "/api/auth/login",
                "/api/auth/register-status",
                "/api/auth/register",
                "/api/auth/device/code",
                "/api/auth/device/token",
                "/api/auth/personal-access-tokens/exchange",
                "/api/auth/personal-access-tokens/lookup",
                // Runtime 端点
                "/api/workspaces/*/resources-manifest",
                "/api/library/workspaces/*/latest-context-result",
                // Pipeline 端点
                "/api/pipeline/**",
                // 设备与 URL 配置端点
                "/api/device/**",
                "/api/url-config/**",
                // 文件服务端点
                "/api/files/**",
                // 健康检查
                "/actuator/**"
            )
            .order(0);
        // Same exclusions as the JWT chain plus /api/feature-flags/public, where JwtInterceptor
        // still runs to pick up an optional user but a missing user must not cause a 401.
        // Pipeline, file, device and URL-config routes skip both auth interceptors, so these
        // interceptors set no user id for their handlers.
        registry.addInterceptor(requireAuthInterceptor)
            .addPathPatterns("/api/**")
            .excludePathPatterns(
                "/api/health",
                "/api/auth/login",
                "/api/auth/register-status",
                "/api/auth/register",
                "/api/auth/device/code",
                "/api/auth/device/token",
                "/api/auth/personal-access-tokens/exchange",
                "/api/auth/personal-access-tokens/lookup",
                "/api/feature-flags/public",
                "/api/workspaces/*/resources-manifest",
                "/api/library/workspaces/*/latest-context-result",
                "/api/pipeline/**",
                "/api/device/**",
                "/api/url-config/**",
                "/api/files/**",
                "/actuator/**"
            )
            .order(1);
        // Logging skips only the health and actuator endpoints, so it also covers routes that the
        // auth interceptors exclude.
        registry.addInterceptor(loggingInterceptor)
            .addPathPatterns("/api/**")
            .excludePathPatterns(
                "/api/health",
                "/actuator/**"
            )
            .order(2);

        // /_api/** 认证拦截器链
        registry.addInterceptor(jwtInterceptor)
            .addPathPatterns("/_api/**")
            .order(0);
        // This chain has no exclusions, and none of JwtInterceptor's whitelist prefixes starts
        // with /_api, so every non-OPTIONS /_api request needs a valid token.
        registry.addInterceptor(requireAuthInterceptor)
            .addPathPatterns("/_api/**")
            .order(1);
        registry.addInterceptor(loggingInterceptor)
            .addPathPatterns("/_api/**")
            .order(2);

        // /api/v1/** 认证拦截器链
        registry.addInterceptor(jwtInterceptor)
            .addPathPatterns("/api/v1/**")
            .order(0);
        registry.addInterceptor(requireAuthInterceptor)
            .addPathPatterns("/api/v1/**")
            .order(1);
        registry.addInterceptor(loggingInterceptor)
            .addPathPatterns("/api/v1/**")
            .order(2);

        // /_ai/** 认证拦截器链（认证时跳过 context-result 路径）
        registry.addInterceptor(jwtInterceptor)
            .addPathPatterns("/_ai/**")
            .excludePathPatterns("/_ai/context-result/**")
            .order(0);
        registry.addInterceptor(requireAuthInterceptor)
            .addPathPatterns("/_ai/**")
            .excludePathPatterns("/_ai/context-result/**")
            .order(1);
        registry.addInterceptor(loggingInterceptor)
            .addPathPatterns("/_ai/**")
            .order(2);
    }
}
