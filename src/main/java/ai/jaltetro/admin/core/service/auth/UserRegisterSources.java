package ai.jaltetro.admin.core.service.auth;

import java.util.Locale;

/**
 * 用户注册来源的允许取值。
 */
public final class UserRegisterSources {

    public static final String LOCAL = "LOCAL";
    public static final String ADMIN_PROVISIONED = "ADMIN_PROVISIONED";
    public static final String BANK_SSO = "BANK_SSO";

    private UserRegisterSources() {
    }

    /**
     * 是否为本地注册来源（忽略大小写与首尾空白）。
     * <p>
     * 当前：仅 {@link #LOCAL}。
     * </p>
     */
    public static boolean isLocalRegistration(String registerSource) {
        // The value is trimmed before comparison, so " local " counts as local, and a null source
        // is never local. Unlike the method below, a blank value returns false here.
        return registerSource != null && LOCAL.equalsIgnoreCase(registerSource.trim());
    }

    /**
     * 是否允许管理员修改用户显示名。
     * <p>
     * 来源为空时视为可编辑；否则仅 {@link #LOCAL} 与 {@link #ADMIN_PROVISIONED}（忽略大小写与首尾空白）可编辑。
     * </p>
     *
     * @param registerSource 注册来源，可为空
     * @return 是否可由管理员编辑显示名
     */
    public static boolean allowsAdminEditableDisplayName(String registerSource) {
        // A null or blank source returns true. The test below checks null, "" and whitespace-only
        // input.
        if (registerSource == null || registerSource.isBlank()) {
            return true;
        }
        // Upper-casing with Locale.ROOT keeps the comparison the same whatever the default locale,
        // for example under a Turkish locale where "i" would not upper-case to "I".
        String n = registerSource.trim().toUpperCase(Locale.ROOT);
        return LOCAL.equals(n) || ADMIN_PROVISIONED.equals(n);
    }
}
