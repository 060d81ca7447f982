package ai.jaltetro.admin.core.repository.project;

import ai.jaltetro.admin.core.entity.project.ProjectSettingEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 项目配置 Repository
 *
 */
public interface ProjectSettingRepository extends JpaRepository<ProjectSettingEntity, Long> {

    /**
     * 根据项目ID查找所有配置记录
     */
    List<ProjectSettingEntity> findByProjectId(Long projectId);

    /**
     * 根据项目ID和状态查找配置记录
     */
    List<ProjectSettingEntity> findByProjectIdAndStatusIn(Long projectId, List<String> statuses);

    /**
     * 根据仓库信息查找项目配置记录
     */
    Optional<ProjectSettingEntity> findByRepositorySourceTypeAndBaseUrlAndRepositoryName(
            String repositorySourceType, String baseUrl, String repositoryName);

    /**
     * 检查仓库信息是否已存在
     */
    boolean existsByRepositorySourceTypeAndBaseUrlAndRepositoryName(
            String repositorySourceType, String baseUrl, String repositoryName);

}
