package ai.jaltetro.admin.core.util;

/**
 * 日志标签，用于业务标识注入 MDC。提供 of 工厂方法与 key=value 形式的 toString。
 */
public record LogTag(String key, Object value) {

    public static LogTag of(String key, Object value) {
        return new LogTag(key, value);
    }

    @Override
    public String toString() {
        // A null value prints as "null" instead of throwing.
        return key + "=" + (value != null ? value : "null");
    }
}
