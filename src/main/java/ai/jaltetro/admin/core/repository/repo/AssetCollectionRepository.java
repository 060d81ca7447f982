package ai.jaltetro.admin.core.repository.repo;

import ai.jaltetro.admin.core.entity.repo.AssetCollection;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * 资产集合 Repository
 *
 * 提供资产集合的数据访问操作
 *
 */
@Repository
public interface AssetCollectionRepository extends JpaRepository<AssetCollection, Long> {

    /**
     * 查找仓库下指定状态的集合
     *
     * @param repositoryId 仓库ID
     * @param status 状态
     * @return 集合列表
     */
    List<AssetCollection> findByRepositoryIdAndStatus(Long repositoryId, String status);

    /**
     * 删除仓库下的所有集合（物理删除）
     *
     * @param repositoryId 仓库ID
     */
    void deleteByRepositoryId(Long repositoryId);

    /**
     * 根据唯一标识查找集合
     *
     * @param collectionUid 唯一标识
     * @return 集合列表
     */
    List<AssetCollection> findByCollectionUid(String collectionUid);

    /**
     * 根据项目唯一标识查找集合
     *
     * @param projectUid 项目唯一标识
     * @return 集合列表
     */
    List<AssetCollection> findByProjectUid(String projectUid);

    /**
     * 查找仓库下的指定集合
     *
     * @param repositoryId 仓库ID
     * @param collectionUid 集合唯一标识
     * @return 集合
     */
    Optional<AssetCollection> findByRepositoryIdAndCollectionUid(Long repositoryId, String collectionUid);

    /**
     * 查找仓库下指定项目的集合
     *
     * @param repositoryId 仓库ID
     * @param collectionUid 集合唯一标识
     * @param projectUid 项目唯一标识
     * @return 集合
     */
    Optional<AssetCollection> findByRepositoryIdAndCollectionUidAndProjectUid(Long repositoryId, String collectionUid, String projectUid);

    /**
     * 检查仓库下是否存在指定集合
     *
     * @param repositoryId 仓库ID
     * @param collectionUid 集合唯一标识
     * @return 是否存在
     */
    boolean existsByRepositoryIdAndCollectionUid(Long repositoryId, String collectionUid);

    /**
     * 检查仓库下是否存在指定项目的集合
     *
     * @param repositoryId 仓库ID
     * @param collectionUid 集合唯一标识
     * @param projectUid 项目唯一标识
     * @return 是否存在
     */
    boolean existsByRepositoryIdAndCollectionUidAndProjectUid(Long repositoryId, String collectionUid, String projectUid);

    /**
     * 根据 collectionUid 或 projectUid 列表查询匹配的 repositoryId（去重）
     *
     * @param collectionUid 集合UID
     * @param projectUids   项目UID列表
     * @return 匹配的 repositoryId 列表（已去重）
     */
    @Query("SELECT DISTINCT ac.repositoryId FROM AssetCollection ac " +
           "WHERE ac.collectionUid = :collectionUid OR ac.projectUid IN :projectUids")
    List<Long> findDistinctRepositoryIdByCollectionUidOrProjectUidIn(
        String collectionUid,
        List<String> projectUids);

}
