/*
 * Keeps the current thread's user ID and locale in two ThreadLocals, and builds the base URL of
 * the servlet request that Spring's RequestContextHolder has bound to the current thread. Values
 * set on a thread stay there until clear removes them, so a pooled thread that is never cleared
 * keeps them for its next task.
 */
package ai.jaltetro.admin.core.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 请求上下文：保存当前线程的用户 ID 与语言，由 JwtInterceptor 设置并在请求结束时清理。
 */
public final class RequestContext {

    private static final ThreadLocal<String> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    private RequestContext() {
    }

    public static String getUserId() {
        return USER_ID.get();
    }

    public static void setUserId(String userId) {
        USER_ID.set(userId);
    }

    public static Locale getLocale() {
        // When no locale has been set, this falls back to the JVM default locale, so callers never
        // receive null here.
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    public static void setLocale(Locale locale) {
        LOCALE.set(locale);
    }

    /**
     * Both values are removed together, so after this call getUserId returns null and getLocale
     * returns the default.
     */
    public static void clear() {
        USER_ID.remove();
        LOCALE.remove();
    }

    /**
     * 当前请求的 scheme://host[:port]，不在请求线程中时返回 null。
     */
    public static String getCurrentRequestBaseUrl() {
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs)) {
            return null;
        }
        HttpServletRequest request = attrs.getRequest();
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals(request.getScheme()) && port == 80)
                || ("https".equals(request.getScheme()) && port == 443);
        return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
    }
}
