package ai.jaltetro.admin.core.repository.settings;

import ai.jaltetro.admin.core.entity.settings.ConfigSettingEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 系统配置 Repository
 *
 */
public interface ConfigSettingRepository extends JpaRepository<ConfigSettingEntity, Long> {

    /**
     * 根据集合ID查找配置
     */
    List<ConfigSettingEntity> findByCollectionId(Long collectionId);

    /**
     * 根据级别查找配置
     */
    List<ConfigSettingEntity> findByLevel(String level);

    /**
     * 根据唯一名称查找配置
     */
    Optional<ConfigSettingEntity> findByUname(String uname);

    /**
     * 根据集合ID和级别查找配置
     */
    List<ConfigSettingEntity> findByCollectionIdAndLevel(Long collectionId, String level);

    /**
     * 根据项目ID和级别查找配置
     */
    List<ConfigSettingEntity> findByProjectIdAndLevel(Long projectId, String level);

}
