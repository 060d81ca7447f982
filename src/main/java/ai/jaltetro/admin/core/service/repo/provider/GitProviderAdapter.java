package ai.jaltetro.admin.core.service.repo.provider;

/**
 * 一种仓库源类型（github、gitlab、custom）的 Git 访问规则：基础地址规范化、远程地址拼接与令牌用户名。
 */
public interface GitProviderAdapter {

    /**
     * 源类型，与请求中的 repositorySourceType 对应（不区分大小写）。
     */
    String sourceType();

    /**
     * Returns the base URL without trailing slashes. A blank input takes the provider default, or
     * throws when the provider has none.
     */
    String normalizeBaseUrl(String baseUrl);

    /**
     * 由规范化后的基础地址与仓库路径拼出 git 远程地址。
     */
    String buildRemoteGitUrl(String baseUrl, String repositoryName);

    /**
     * 以令牌访问时与之搭配的用户名。
     */
    String tokenUsername();
}
