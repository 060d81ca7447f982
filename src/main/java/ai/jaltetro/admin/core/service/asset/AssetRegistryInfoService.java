/*
 * Declares the operations for asset registry records: creating, updating and deleting them, and
 * looking them up by id, level, organization, project or config type. It also covers parsing an
 * uploaded config file into records, syncing records from a source repository, reading download
 * counts by guid, and toggling the share flag. Callers pass an operator id to the writing
 * operations so an implementation can record who acted. The overloads of findByRegistryLevel and
 * findByAffiliatedOrganization take the same two filters in opposite order, so check argument
 * order when switching between them.
 */
package ai.jaltetro.admin.core.service.asset;

import ai.jaltetro.admin.core.dto.asset.AssetDownloadStatsDto;
import ai.jaltetro.admin.core.dto.asset.AssetRegistryInfoDTO;
import ai.jaltetro.admin.core.dto.asset.CreateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.asset.SyncResult;
import ai.jaltetro.admin.core.dto.asset.UpdateAssetRegistryInfoRequest;
import ai.jaltetro.admin.core.dto.repo.UploadToolsetResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Only signatures are declared here, and empty, null or duplicate input is handled by the
 * implementation. The test in this document checks AssetRegistryInfoServiceImpl, which echoes the
 * requested guid in the stats result and returns a download count of zero when the guid is null,
 * empty or unknown.
 */
public interface AssetRegistryInfoService {
    
    /**
     * 创建Registry信息
     */
    AssetRegistryInfoDTO create(CreateAssetRegistryInfoRequest request, String operatorId);
    
    /**
     * 更新Registry信息
     */
    AssetRegistryInfoDTO update(UpdateAssetRegistryInfoRequest request, String operatorId);
    
    /**
     * 删除Registry信息
     */
    void delete(Long id);
    
    /**
     * 根据ID查询
     */
    AssetRegistryInfoDTO getById(Long id);
    
    /**
     * 查询所有Registry信息
     */
    List<AssetRegistryInfoDTO> findAll();
    
    /**
     * 根据Registry级别查询
     */
    List<AssetRegistryInfoDTO> findByRegistryLevel(String registryLevel);

    /**
     * 按层级 + 组织范围筛选
     */
    List<AssetRegistryInfoDTO> findByRegistryLevel(String registryLevel, String affiliatedOrganization);
    
    /**
     * 根据所属社区查询
     */
    List<AssetRegistryInfoDTO> findByAffiliatedOrganization(String affiliatedOrganization);

    /**
     * 按所属社区 + 层级筛选
     */
    List<AssetRegistryInfoDTO> findByAffiliatedOrganization(String affiliatedOrganization, String registryLevel);
    
    /**
     * 根据所属项目查询
     */
    List<AssetRegistryInfoDTO> findByAffiliatedProject(String affiliatedOrganization, String affiliatedProject);
    
    /**
     * 根据配置类型查询
     */
    List<AssetRegistryInfoDTO> findByConfigType(String configType);
    
    /**
     * 检查registry_id与配置类型的组合是否存在
     */
    boolean existsByRegistryIdAndConfigType(String registryId, String configType);
    
    /**
     * 解析并保存资产配置文件
     * 
     * @param file 上传的文件
     * @param operatorId 操作人ID
     * @param registryLevel Registry级别
     * @param shareEnabled 是否共享到广场
     * @param affiliatedOrganization 所属社区
     * @param affiliatedProject 所属项目
     * @param configType 配置类型
     * @return 解析和保存结果
     * @throws IOException 文件读取异常
     */
    UploadToolsetResponse parseAndSaveAssetFile(MultipartFile file, String operatorId, 
                                          String registryLevel, Boolean shareEnabled,
                                          String affiliatedOrganization, String affiliatedProject,
                                          String configType) throws IOException;
    
    /**
     * 从源码仓库同步创建 guid 档案
     */
    SyncResult syncFromRepository(Long repositoryId, String operatorId);
    
    /**
     * 查询下载信息
     */
    AssetDownloadStatsDto getDownloadStatsByGuid(String guid);
    
    /**
     * 更新共享标志
     */
    AssetRegistryInfoDTO updateShareStatusByGuid(String guid, Boolean shareEnabled, String operatorId);
}
