package ai.jaltetro.admin.core.repository.project;

import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 项目集合 Repository
 *
 */
public interface ProjectCollectionRepository extends JpaRepository<ProjectCollectionEntity, Long> {

    /**
     * 根据集合唯一标识查找集合
     */
    Optional<ProjectCollectionEntity> findByCollectionUid(String collectionUid);

    /**
     * 检查集合名称是否存在（包含所有状态的集合）
     */
    boolean existsByName(String name);

    /**
     * 检查集合名称是否存在（大小写不敏感，排除指定状态）
     */
    boolean existsByNameIgnoreCaseAndStatusNot(String name, String status);

    /**
     * 检查集合名称是否存在（大小写不敏感，排除指定状态，排除指定ID）
     */
    boolean existsByNameIgnoreCaseAndStatusNotAndIdNot(String name, String status, Long id);

    /**
     * 根据唯一标识前缀查找集合
     */
    List<ProjectCollectionEntity> findByCollectionUidStartingWith(String prefix);

    /**
     * 根据名称前缀查找集合
     */
    List<ProjectCollectionEntity> findByNameStartingWith(String prefix);

    /**
     * 根据状态查找集合
     */
    List<ProjectCollectionEntity> findByStatus(String status);

}
