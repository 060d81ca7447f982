/*
 * Selects a repository strategy by source type: Spring injects every strategy bean, and after
 * construction each one is indexed by its lower-cased source type, so lookups ignore case.
 */
package ai.jaltetro.admin.core.service.repo.repositoryStrategy;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RepositoryStrategyFactory {

    @Autowired
    private List<RepositoryStrategy> strategies;

    private final Map<String, RepositoryStrategy> strategyMap = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        for (RepositoryStrategy strategy : strategies) {
            // If two strategies report the same type in any case, the one later in the injected
            // list replaces the earlier one.
            strategyMap.put(strategy.getRepositorySourceType().toLowerCase(), strategy);
        }
    }

    /**
     * Null, empty or unregistered types throw IllegalArgumentException; hasStrategy can test a
     * type first.
     */
    public RepositoryStrategy getStrategy(String repositorySourceType) {
        if (repositorySourceType == null || repositorySourceType.isEmpty()) {
            throw new IllegalArgumentException("Repository source type cannot be null or empty");
        }
        RepositoryStrategy strategy = strategyMap.get(repositorySourceType.toLowerCase());
        if (strategy == null) {
            throw new IllegalArgumentException("Unsupported repository source type: " + repositorySourceType);
        }
        return strategy;
    }

    public boolean hasStrategy(String repositorySourceType) {
        // Returns false for null instead of throwing.
        return repositorySourceType != null && strategyMap.containsKey(repositorySourceType.toLowerCase());
    }
}
