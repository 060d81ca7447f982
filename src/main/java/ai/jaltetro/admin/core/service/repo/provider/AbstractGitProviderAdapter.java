package ai.jaltetro.admin.core.service.repo.provider;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.util.ProjectRepositoryCloneUrlBuilder;

/**
 * Shared rules: a blank base URL falls back to the platform's own host (an error where there is
 * none), trailing slashes are dropped, and the remote URL is base + "/" + repository + ".git".
 */
abstract class AbstractGitProviderAdapter implements GitProviderAdapter {

    private final String sourceType;
    private final String defaultBaseUrl;
    private final String tokenUsername;

    AbstractGitProviderAdapter(String sourceType, String defaultBaseUrl, String tokenUsername) {
        this.sourceType = sourceType;
        this.defaultBaseUrl = defaultBaseUrl;
        this.tokenUsername = tokenUsername;
    }

    @Override
    public String sourceType() {
        return sourceType;
    }

    @Override
    public String normalizeBaseUrl(String baseUrl) {
        // A null or blank input takes the provider default; only a non-blank input is trimmed.
        // Every trailing slash is then dropped, so "host//" and "host/" both give "host".
        String base = baseUrl == null || baseUrl.isBlank() ? defaultBaseUrl : baseUrl.trim();
        // Reached only when the default is null as well, as with the custom source.
        if (base == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库基础地址不能为空");
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    @Override
    public String buildRemoteGitUrl(String baseUrl, String repositoryName) {
        String url = ProjectRepositoryCloneUrlBuilder.build(baseUrl, repositoryName);
        // ".git" is added only when missing, so a built URL already ending in ".git" is returned
        // unchanged.
        return url.endsWith(".git") ? url : url + ".git";
    }

    @Override
    public String tokenUsername() {
        return tokenUsername;
    }
}
