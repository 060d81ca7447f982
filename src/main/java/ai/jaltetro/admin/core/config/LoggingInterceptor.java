/*
 * Times the requests it intercepts. preHandle stores the start time in milliseconds as a request
 * attribute and always lets the request continue. afterCompletion reads that time back and logs
 * the method, URI, response status and elapsed time.
 */
package ai.jaltetro.admin.core.config;

import ai.jaltetro.admin.core.util.LoggerUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 请求日志拦截器：记录方法、路径、状态码与耗时。
 */
@Component
public class LoggingInterceptor implements HandlerInterceptor {

    private static final LoggerUtil log = LoggerUtil.of(LoggingInterceptor.class);
    /**
     * The key is prefixed with the class name so it cannot clash with other request attributes.
     */
    private static final String ATTR_START = LoggingInterceptor.class.getName() + ".start";

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request,
                             @NonNull HttpServletResponse response, @NonNull Object handler) {
        request.setAttribute(ATTR_START, System.currentTimeMillis());
        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request,
                                @NonNull HttpServletResponse response, @NonNull Object handler, @Nullable Exception ex) {
        Object start = request.getAttribute(ATTR_START);
        // If the attribute is absent or not a Long, elapsed is logged as -1. For example, a start
        // of 1000 and a current time of 1250 log 250 ms.
        long elapsed = start instanceof Long s ? System.currentTimeMillis() - s : -1;
        log.info("{} {} -> {} ({} ms)", request.getMethod(), request.getRequestURI(), response.getStatus(), elapsed);
    }
}
