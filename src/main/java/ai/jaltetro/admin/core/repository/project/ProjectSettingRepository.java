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
     * 根据仓库信息和状态查找项目配置记录
     */
    Optional<ProjectSettingEntity> findByRepositorySourceTypeAndBaseUrlAndRepositoryNameAndStatusIn(
            String repositorySourceType, String baseUrl, String repositoryName, List<String> statuses);

    /**
     * 检查仓库信息在给定状态下是否已存在
     */
    boolean existsByRepositorySourceTypeAndBaseUrlAndRepositoryNameAndStatusIn(
            String repositorySourceType, String baseUrl, String repositoryName, List<String> statuses);

}
