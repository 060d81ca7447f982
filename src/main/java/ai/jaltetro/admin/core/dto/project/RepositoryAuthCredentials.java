/*
 * Models repository credentials as an immutable mode plus an optional token, built through the
 * anonymous and forToken factories. Tokens are trimmed and blanks become null, so hasAuthPayload
 * is true only in token mode with non-empty text. normalizeAuthType maps raw auth-type strings
 * onto the two mode constants.
 */
package ai.jaltetro.admin.core.dto.project;

import java.util.Locale;

/**
 * 仓库鉴权凭据：none（匿名）或 token。
 */
public final class RepositoryAuthCredentials {

    public static final String MODE_TOKEN = "token";
    public static final String MODE_NONE = "none";

    private final String mode;
    private final String token;

    private RepositoryAuthCredentials(String mode, String token) {
        // A null mode falls back to token mode; both factories pass a constant, so this fallback
        // is only a guard.
        this.mode = mode != null ? mode : MODE_TOKEN;
        this.token = trimToNull(token);
    }

    public static RepositoryAuthCredentials anonymous() {
        return new RepositoryAuthCredentials(MODE_NONE, null);
    }

    public static RepositoryAuthCredentials forToken(String token) {
        return new RepositoryAuthCredentials(MODE_TOKEN, trimToNull(token));
    }

    public String getMode() {
        return mode;
    }

    /** 去除首尾空白后的 token；为空时返回 null */
    public String getToken() {
        return token;
    }

    public boolean isNoneMode() {
        return MODE_NONE.equalsIgnoreCase(mode);
    }

    public boolean isTokenMode() {
        return MODE_TOKEN.equalsIgnoreCase(mode);
    }

    /** 是否携带凭据（none 模式或 token 为空时为 false） */
    public boolean hasAuthPayload() {
        if (isNoneMode()) return false;
        return token != null && !token.isEmpty();
    }

    public static String normalizeAuthType(String raw) {
        // Null or blank input defaults to token, as does any unrecognised text. For example, "
        // Anonymous " trims and lowercases to "anonymous" and maps to none, while "basic" maps to
        // token.
        if (raw == null || raw.isBlank()) {
            return MODE_TOKEN;
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (MODE_NONE.equals(s) || "anonymous".equals(s)) return MODE_NONE;
        return MODE_TOKEN;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }
}
