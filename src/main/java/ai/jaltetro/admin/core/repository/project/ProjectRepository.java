package ai.jaltetro.admin.core.repository.project;

import ai.jaltetro.admin.core.entity.project.ProjectEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 项目 Repository
 *
 */
public interface ProjectRepository extends JpaRepository<ProjectEntity, Long> {

    /**
     * 根据集合ID查找项目列表
     */
    List<ProjectEntity> findByCollectionId(Long collectionId);

    /**
     * 根据项目唯一标识查找项目
     */
    Optional<ProjectEntity> findByProjectUid(String projectUid);

    /**
     * 检查项目标识是否已存在
     */
    boolean existsByProjectUid(String projectUid);

    /**
     * 检查同一集合下名称是否重复（大小写不敏感）
     */
    boolean existsByNameIgnoreCaseAndCollectionId(String name, Long collectionId);

    /**
     * 检查同一集合下名称是否重复（大小写不敏感，排除指定 ID）
     */
    boolean existsByNameIgnoreCaseAndCollectionIdAndIdNot(String name, Long collectionId, Long id);

    /**
     * 检查同一集合下名称是否重复（大小写不敏感，排除指定状态）
     */
    boolean existsByNameIgnoreCaseAndCollectionIdAndStatusNot(String name, Long collectionId, String status);

    /**
     * 检查同一集合下名称是否重复（大小写不敏感，排除指定状态，排除指定ID）
     */
    boolean existsByNameIgnoreCaseAndCollectionIdAndStatusNotAndIdNot(String name, Long collectionId, String status, Long id);

    /**
     * 根据状态查找项目
     */
    List<ProjectEntity> findByStatus(String status);

    /**
     * 根据集合ID和状态查找项目
     */
    List<ProjectEntity> findByCollectionIdAndStatus(Long collectionId, String status);

}
