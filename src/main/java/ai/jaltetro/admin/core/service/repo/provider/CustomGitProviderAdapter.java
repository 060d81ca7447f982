/*
 * Custom source with no default host, so a blank base URL is rejected; tokens pair with "oauth2".
 */
package ai.jaltetro.admin.core.service.repo.provider;

import org.springframework.stereotype.Component;

/**
 * 自建 Git 服务（必须提供基础地址） 仓库源。
 */
@Component
public class CustomGitProviderAdapter extends AbstractGitProviderAdapter {

    public CustomGitProviderAdapter() {
        super("custom", null, "oauth2");
    }
}
