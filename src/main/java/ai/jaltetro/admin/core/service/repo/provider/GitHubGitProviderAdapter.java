/*
 * GitHub source: a blank base URL falls back to github.com, and tokens pair with "x-access-token".
 */
package ai.jaltetro.admin.core.service.repo.provider;

import org.springframework.stereotype.Component;

/**
 * x-access-token:GitHub 仓库源。
 */
@Component
public class GitHubGitProviderAdapter extends AbstractGitProviderAdapter {

    public GitHubGitProviderAdapter() {
        super("github", "https://github.com", "x-access-token");
    }
}
