package ai.jaltetro.admin.core.repository.repo;

import ai.jaltetro.admin.core.entity.repo.AssetRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 资产仓库 Repository
 *
 * 提供资产仓库的数据访问操作
 * 使用 (configType, baseUrl, repositoryName) 组合唯一标识来识别仓库
 *
 */
@Repository
public interface AssetRepositoryRepository extends JpaRepository<AssetRepository, Long> {

    /**
     * 根据配置类型、Base URL和仓库名称查找仓库
     *
     * @param configType     配置类型
     * @param baseUrl        基础URL
     * @param repositoryName 仓库名称
     * @return 资产仓库
     */
    Optional<AssetRepository> findByConfigTypeAndBaseUrlAndRepositoryName(
        String configType, String baseUrl, String repositoryName
    );

    /**
     * 检查是否存在具有指定配置类型、Base URL和仓库名称的仓库
     *
     * @param configType     配置类型
     * @param baseUrl        基础URL
     * @param repositoryName 仓库名称
     * @return 是否存在
     */
    boolean existsByConfigTypeAndBaseUrlAndRepositoryName(
        String configType, String baseUrl, String repositoryName
    );

    /**
     * 根据资源层级和状态查找仓库
     *
     * @param assetLevel 资源层级
     * @param status 状态
     * @return 仓库列表
     */
    List<AssetRepository> findByAssetLevelAndStatus(String assetLevel, String status);

    /**
     * 根据资源层级查找仓库
     *
     * @param assetLevel 资源层级
     * @return 仓库列表
     */
    List<AssetRepository> findByAssetLevel(String assetLevel);

    /**
     * 根据状态查找仓库
     *
     * @param status 状态
     * @return 仓库列表
     */
    List<AssetRepository> findByStatus(String status);

    /**
     * 根据配置类型查找仓库
     *
     * @param configType 配置类型
     * @return 仓库列表
     */
    List<AssetRepository> findByConfigType(String configType);

    /**
     * 根据配置类型和状态查找仓库
     *
     * @param configType 配置类型
     * @param status 状态
     * @return 仓库列表
     */
    List<AssetRepository> findByConfigTypeAndStatus(String configType, String status);

}
