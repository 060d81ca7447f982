/*
 * Contract for one kind of source repository that lists a config type's directory and loads its
 * registry file, either as a raw map, as typed registries on futures, or as registry info
 * entities. Each implementation names its kind through the source-type method, which the factory
 * uses as its lookup key.
 */
package ai.jaltetro.admin.core.service.repo.repositoryStrategy;

import ai.jaltetro.admin.core.dto.repo.McpRegistry;
import ai.jaltetro.admin.core.dto.repo.RepositoryFileItem;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistry;
import ai.jaltetro.admin.core.dto.repo.SpecsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.enums.AssetConfigTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface RepositoryStrategy {

    /**
     * In the GitLab implementation, a null branch means the repository's default branch.
     */
    List<RepositoryFileItem> getDirectoryContents(Long repositoryId, AssetConfigTypeEnum configType, String branch);

    Map<String, Object> getRegistryJson(Long repositoryId, AssetConfigTypeEnum configType, String branch);

    CompletableFuture<ToolsetsRegistry> getToolsetsRegistryAsync(Long repositoryId, String branch);

    CompletableFuture<SpecsRegistry> getSpecsRegistryAsync(Long repositoryId, String branch);

    CompletableFuture<McpRegistry> getMcpsRegistryAsync(Long repositoryId, String branch);

    CompletableFuture<SkillsRegistry> getSkillsRegistryAsync(Long repositoryId, String branch);

    String getRepositorySourceType();

    List<AssetRegistryInfoEntity> getRegistryContents(Long repositoryId, AssetConfigTypeEnum configType, String branch);
}
