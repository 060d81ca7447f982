/*
 * GitLab source: a blank base URL falls back to gitlab.com, and tokens pair with "oauth2".
 */
package ai.jaltetro.admin.core.service.repo.provider;

import org.springframework.stereotype.Component;

/**
 * oauth2:GitLab 仓库源。
 */
@Component
public class GitLabGitProviderAdapter extends AbstractGitProviderAdapter {

    public GitLabGitProviderAdapter() {
        super("gitlab", "https://gitlab.com", "oauth2");
    }
}
