/*
 * Joins a Git base address and a repository name into one clone address, trimming both and leaving
 * a single slash between them.
 */
package ai.jaltetro.admin.core.util;

/**
 * 组装 Git clone 用的仓库地址。
 */
public final class ProjectRepositoryCloneUrlBuilder {

    private ProjectRepositoryCloneUrlBuilder() {
    }

    /**
     * 去掉 {@code baseUrl} 末尾的 {@code /} 与仓库名开头的 {@code /} 后以 {@code /} 拼接；
     * 仓库名为空时返回基址，基址为空时返回仓库名（仓库名也为空则返回 null）。
     */
    public static String build(String baseUrl, String repositoryName) {
        String name = repositoryName != null ? repositoryName.trim() : "";
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return name.isEmpty() ? null : name;
        }
        String b = baseUrl.trim();
        // All trailing slashes of the base and leading slashes of the name are stripped, so
        // "base//" and "//repo" give "base/repo"; a blank base instead returns the trimmed name
        // with its slashes kept.
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        String n = name;
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        if (n.isEmpty()) {
            return b;
        }
        return b + "/" + n;
    }
}
