/*
 * Wraps an SLF4J Logger so each record carries MDC context. Every public method ends in doLog,
 * which checks the level first. It then sets a trace id if none is present, the service name and
 * each non-null tag value, emits the message, and in finally removes the tag keys and any trace id
 * it created. Instance methods merge the instance's default tags ahead of per-call tags; the
 * SLF4J-style Object... overloads use the default tags only. Static logX methods build a fresh
 * instance named after the calling class, found by walking the stack.
 */
package ai.jaltetro.admin.core.util;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 统一日志工具，注入追踪标识与操作类型。
 * <p>
 * 特性：
 * <ul>
 *   <li>支持静态方法（logInfo/logError 等）无需传递 logger</li>
 *   <li>性能优化：日志级别检查，减少不必要的字符串拼接</li>
 *   <li>支持实例方法重载</li>
 * </ul>
 */
public final class LoggerUtil {

    /**
     * MDC key for the trace id; a value already set by the caller is reused and left in place.
     */
    private static final String MDC_TRACE_ID = "trace_id";
    private static final String MDC_SERVICE = "service";
    /**
     * Written under the service MDC key on every emitted record.
     */
    private static final String SERVICE_NAME = "asdm-admin-services-core";

    private final Logger delegate;
    /**
     * Never null after construction: a null argument becomes an empty array, which lets mergeTags
     * and doLog iterate without checks.
     */
    private final LogTag[] defaultTags;

    private LoggerUtil(Logger delegate, LogTag[] defaultTags) {
        this.delegate = delegate;
        this.defaultTags = defaultTags != null ? defaultTags : new LogTag[0];
    }

    /**
     * 创建 LoggerUtil 实例，不带默认标签
     */
    public static LoggerUtil of(Class<?> clazz) {
        return new LoggerUtil(LoggerFactory.getLogger(clazz), null);
    }

    /**
     * 创建 LoggerUtil 实例，带默认标签（每次日志调用都会自动携带）
     */
    public static LoggerUtil of(Class<?> clazz, LogTag... defaultTags) {
        return new LoggerUtil(LoggerFactory.getLogger(clazz), defaultTags);
    }

    // ========== 实例方法：支持重载，性能优化 ==========

    /**
     * TRACE 级别日志
     */
    public void trace(String message, LogTag... tags) {
        doLog(delegate::isTraceEnabled, delegate::trace, null, message, mergeTags(tags), null);
    }

    /**
     * DEBUG 级别日志
     */
    public void debug(String message, LogTag... tags) {
        doLog(delegate::isDebugEnabled, delegate::debug, null, message, mergeTags(tags), null);
    }

    /**
     * DEBUG 级别日志，支持异常信息
     */
    public void debug(String message, Throwable throwable, LogTag... tags) {
        doLog(delegate::isDebugEnabled, delegate::debug, throwable, message, mergeTags(tags), null);
    }

    /**
     * INFO 级别日志
     */
    public void info(String message, LogTag... tags) {
        // A call whose extra arguments are all LogTag values resolves here rather than to
        // info(String, Object...), because Java picks the more specific varargs overload; adding
        // any non-LogTag argument switches to the SLF4J-style overload, where LogTag values become
        // format arguments.
        doLog(delegate::isInfoEnabled, delegate::info, null, message, mergeTags(tags), null);
    }

    /**
     * WARN 级别日志
     */
    public void warn(String message, LogTag... tags) {
        doLog(delegate::isWarnEnabled, delegate::warn, null, message, mergeTags(tags), null);
    }

    /**
     * WARN 级别日志，支持异常信息
     */
    public void warn(String message, Throwable throwable, LogTag... tags) {
        doLog(delegate::isWarnEnabled, delegate::warn, throwable, message, mergeTags(tags), null);
    }

    /**
     * ERROR 级别日志
     */
    public void error(String message, LogTag... tags) {
        doLog(delegate::isErrorEnabled, delegate::error, null, message, mergeTags(tags), null);
    }

    /**
     * ERROR 级别日志，支持异常信息
     */
    public void error(String message, Throwable throwable, LogTag... tags) {
        doLog(delegate::isErrorEnabled, delegate::error, throwable, message, mergeTags(tags), null);
    }

    // ========== SLF4J 风格：占位符参数直接跟在消息后（末尾的 Throwable 作为异常） ==========

    public void debug(String message, Object... args) {
        // Format arguments go straight to SLF4J, which treats a trailing Throwable among them as
        // the exception; only the default tags reach the MDC.
        doLog(delegate::isDebugEnabled, delegate::debug, null, message, defaultTags, args);
    }

    public void info(String message, Object... args) {
        doLog(delegate::isInfoEnabled, delegate::info, null, message, defaultTags, args);
    }

    public void warn(String message, Object... args) {
        doLog(delegate::isWarnEnabled, delegate::warn, null, message, defaultTags, args);
    }

    public void error(String message, Object... args) {
        doLog(delegate::isErrorEnabled, delegate::error, null, message, defaultTags, args);
    }

    // ========== 带参数化消息的重载方法 ==========

    /**
     * TRACE 级别日志，支持参数化消息
     */
    public void trace(String message, Object[] args, LogTag... tags) {
        // Per-call tags follow args, so args must be passed as an explicit Object[] to select this
        // overload.
        doLog(delegate::isTraceEnabled, delegate::trace, null, message, mergeTags(tags), args);
    }

    /**
     * DEBUG 级别日志，支持参数化消息
     */
    public void debug(String message, Object[] args, LogTag... tags) {
        doLog(delegate::isDebugEnabled, delegate::debug, null, message, mergeTags(tags), args);
    }

    /**
     * DEBUG 级别日志，支持参数化消息和异常
     */
    public void debug(String message, Object[] args, Throwable throwable, LogTag... tags) {
        doLog(delegate::isDebugEnabled, delegate::debug, throwable, message, mergeTags(tags), args);
    }

    /**
     * INFO 级别日志，支持参数化消息
     */
    public void info(String message, Object[] args, LogTag... tags) {
        doLog(delegate::isInfoEnabled, delegate::info, null, message, mergeTags(tags), args);
    }

    /**
     * WARN 级别日志，支持参数化消息
     */
    public void warn(String message, Object[] args, LogTag... tags) {
        doLog(delegate::isWarnEnabled, delegate::warn, null, message, mergeTags(tags), args);
    }

    /**
     * WARN 级别日志，支持参数化消息和异常
     */
    public void warn(String message, Object[] args, Throwable throwable, LogTag... tags) {
        doLog(delegate::isWarnEnabled, delegate::warn, throwable, message, mergeTags(tags), args);
    }

    /**
     * ERROR 级别日志，支持参数化消息
     */
    public void error(String message, Object[] args, LogTag... tags) {
        doLog(delegate::isErrorEnabled, delegate::error, null, message, mergeTags(tags), args);
    }

    /**
     * ERROR 级别日志，支持参数化消息和异常
     */
    public void error(String message, Object[] args, Throwable throwable, LogTag... tags) {
        doLog(delegate::isErrorEnabled, delegate::error, throwable, message, mergeTags(tags), args);
    }

    // ========== 静态方法：无需传递 logger ==========

    /**
     * TRACE 级别日志（静态方法）
     */
    public static void logTrace(String message, LogTag... tags) {
        // getCallerLogger must be called directly from each static method, since it skips exactly
        // two stack frames, itself and this method, to reach the class that called logTrace.
        LoggerUtil util = getCallerLogger();
        util.trace(message, tags);
    }

    /**
     * DEBUG 级别日志（静态方法）
     */
    public static void logDebug(String message, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.debug(message, tags);
    }

    /**
     * DEBUG 级别日志，支持异常信息（静态方法）
     */
    public static void logDebug(String message, Throwable throwable, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.debug(message, throwable, tags);
    }

    /**
     * INFO 级别日志（静态方法）
     */
    public static void logInfo(String message, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.info(message, tags);
    }

    /**
     * WARN 级别日志（静态方法）
     */
    public static void logWarn(String message, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.warn(message, tags);
    }

    /**
     * WARN 级别日志，支持异常信息（静态方法）
     */
    public static void logWarn(String message, Throwable throwable, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.warn(message, throwable, tags);
    }

    /**
     * ERROR 级别日志（静态方法）
     */
    public static void logError(String message, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.error(message, tags);
    }

    /**
     * ERROR 级别日志，支持异常信息（静态方法）
     */
    public static void logError(String message, Throwable throwable, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.error(message, throwable, tags);
    }

    // ========== 静态方法：带参数化消息的重载 ==========

    /**
     * TRACE 级别日志，支持参数化消息（静态方法）
     */
    public static void logTrace(String message, Object[] args, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.trace(message, args, tags);
    }

    /**
     * DEBUG 级别日志，支持参数化消息（静态方法）
     */
    public static void logDebug(String message, Object[] args, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.debug(message, args, tags);
    }

    /**
     * DEBUG 级别日志，支持参数化消息和异常（静态方法）
     */
    public static void logDebug(String message, Object[] args, Throwable throwable, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.debug(message, args, throwable, tags);
    }

    /**
     * INFO 级别日志，支持参数化消息（静态方法）
     */
    public static void logInfo(String message, Object[] args, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.info(message, args, tags);
    }

    /**
     * WARN 级别日志，支持参数化消息（静态方法）
     */
    public static void logWarn(String message, Object[] args, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.warn(message, args, tags);
    }

    /**
     * WARN 级别日志，支持参数化消息和异常（静态方法）
     */
    public static void logWarn(String message, Object[] args, Throwable throwable, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.warn(message, args, throwable, tags);
    }

    /**
     * ERROR 级别日志，支持参数化消息（静态方法）
     */
    public static void logError(String message, Object[] args, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.error(message, args, tags);
    }

    /**
     * ERROR 级别日志，支持参数化消息和异常（静态方法）
     */
    public static void logError(String message, Object[] args, Throwable throwable, LogTag... tags) {
        LoggerUtil util = getCallerLogger();
        util.error(message, args, throwable, tags);
    }

    // ========== 内部方法：日志执行与 MDC 管理 ==========

    @FunctionalInterface
    private interface LogAction {
        /**
         * Matches SLF4J's (String, Object...) methods, so delegate::info and the others bind to
         * the varargs overloads and every call passes an Object array.
         */
        void accept(String message, Object... args);
    }

    @FunctionalInterface
    private interface EnabledCheck {
        boolean isEnabled();
    }

    /**
     * 一次性 MDC 设置/清理 + 日志输出方法。
     * <p>
     * 流程：检查日志级别 → try { MDC设置 → 日志输出 } finally { MDC清理 }
     *
     * @param enabled  日志级别检查
     * @param action   日志输出动作（如 delegate::info）
     * @param throwable 异常信息（可为 null）
     * @param message  日志消息
     * @param tags     MDC 标签
     * @param args     参数化消息的参数（可为 null）
     */
    private void doLog(EnabledCheck enabled, LogAction action, Throwable throwable,
                       String message, LogTag[] tags, Object[] args) {
        // The level check comes first, so a disabled level touches neither the MDC nor the UUID
        // generator.
        if (!enabled.isEnabled()) {
            return;
        }
        boolean generatedTraceId = false;
        try {
            // Only a trace id created here is removed afterwards, so a trace id set by the caller
            // survives this call.
            if (MDC.get(MDC_TRACE_ID) == null) {
                MDC.put(MDC_TRACE_ID, generateShortUuid());
                generatedTraceId = true;
            }
            MDC.put(MDC_SERVICE, SERVICE_NAME);
            // Tags with a null value are not written; because mergeTags puts defaults first, a
            // per-call tag with the same key as a default is written later and wins.
            for (LogTag tag : tags) {
                if (tag.value() != null) {
                    MDC.put(tag.key(), String.valueOf(tag.value()));
                }
            }
            // 根据是否有异常和参数化消息选择合适的日志方法
            if (throwable != null) {
                if (args != null && args.length > 0) {
                    // 同时存在异常和参数化消息
                    Object[] combined = new Object[args.length + 1];
                    // With args {a, b} and exception e, SLF4J receives {a, b, e}; it fills the two
                    // placeholders and logs e with its stack trace, since a Throwable in last
                    // position is taken as the exception.
                    System.arraycopy(args, 0, combined, 0, args.length);
                    combined[args.length] = throwable;
                    action.accept(message, combined);
                } else {
                    // 仅有异常
                    action.accept(message, throwable);
                }
            } else {
                if (args != null && args.length > 0) {
                    // 仅有参数化消息
                    action.accept(message, args);
                } else {
                    // 无参数化消息和异常
                    action.accept(message);
                }
            }
        } finally {
            // Cleanup runs in finally even when the delegate throws, so these tag values do not
            // carry over into later records on the same thread.
            for (LogTag tag : tags) {
                MDC.remove(tag.key());
            }
            if (generatedTraceId) {
                MDC.remove(MDC_TRACE_ID);
            }
        }
    }

    /**
     * 合并默认标签与传入的标签
     */
    private LogTag[] mergeTags(LogTag[] perCallTags) {
        // Returns the incoming array itself when there are no defaults, and the defaults array
        // itself when there are no per-call tags; only when both are present is a new array built.
        if (defaultTags.length == 0) return perCallTags;
        if (perCallTags.length == 0) return defaultTags;
        LogTag[] merged = new LogTag[defaultTags.length + perCallTags.length];
        System.arraycopy(defaultTags, 0, merged, 0, defaultTags.length);
        System.arraycopy(perCallTags, 0, merged, defaultTags.length, perCallTags.length);
        return merged;
    }

    private static String generateShortUuid() {
        // Takes the first 16 of the 32 hex digits of a random UUID with its dashes removed, giving
        // a 16-character trace id.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * 获取调用者的 LoggerUtil 实例（静态方法场景），利用 StackWalker 获取调用类
     */
    private static LoggerUtil getCallerLogger() {
        // Frame 0 is getCallerLogger, frame 1 the static logX method and frame 2 its caller;
        // RETAIN_CLASS_REFERENCE is required for getDeclaringClass to work.
        Optional<Class<?>> callerClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.skip(2)
                        .findFirst()
                        .map(StackWalker.StackFrame::getDeclaringClass));
        // Falls back to LoggerUtil itself when the stack has fewer than three frames; each call
        // builds a new instance without default tags.
        return of(callerClass.orElse(LoggerUtil.class));
    }

}
