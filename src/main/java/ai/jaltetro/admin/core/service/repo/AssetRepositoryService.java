package ai.jaltetro.admin.core.service.repo;

import ai.jaltetro.admin.core.dto.repo.AssetRepositoryDTO;
import ai.jaltetro.admin.core.dto.repo.AuthorizeAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.AuthorizedAssetInfo;
import ai.jaltetro.admin.core.dto.repo.CreateAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.UpdateAssetRepositoryRequest;

import java.util.List;

/**
 * 资产库服务接口
 * 提供资产库的CRUD操作和授权管理
 */
public interface AssetRepositoryService {

    /**
     * 创建资产库
     * @param request 创建请求
     * @param currentUser 当前用户
     * @return 创建的资产库DTO
     */
    AssetRepositoryDTO create(CreateAssetRepositoryRequest request, String currentUser);

    /**
     * 更新资产库
     * @param id 资产库ID
     * @param request 更新请求
     * @param currentUser 当前用户
     * @return 更新后的资产库DTO
     */
    AssetRepositoryDTO update(Long id, UpdateAssetRepositoryRequest request, String currentUser);

    /**
     * 删除资产库
     * @param id 资产库ID
     */
    void delete(Long id);

    /**
     * 根据ID获取资产库
     * @param id 资产库ID
     * @return 资产库DTO
     */
    AssetRepositoryDTO getById(Long id);

    /**
     * 获取所有资产库
     * @return 资产库列表
     */
    List<AssetRepositoryDTO> findAll();

    /**
     * 根据资产级别和状态查询资产库
     * @param assetLevel 资产级别
     * @param status 状态
     * @param projectUid 项目UID
     * @param collectionUid 工作空间UID
     * @param currentUser 当前用户
     * @return 资产库列表
     */
    List<AssetRepositoryDTO> findByAssetLevelAndStatus(String assetLevel, String status, String projectUid, String collectionUid, String currentUser);

    /**
     * 根据配置类型和状态查询资产库
     * @param configType 配置类型
     * @param status 状态
     * @return 资产库列表
     */
    List<AssetRepositoryDTO> findByConfigTypeAndStatus(String configType, String status);

    /**
     * 授权资产库给工作空间或团队
     * @param id 资产库ID
     * @param request 授权请求
     */
    void authorize(Long id, AuthorizeAssetRepositoryRequest request);

    /**
     * 校验资产库是否可用
     * @param id 资产库ID
     * @return 是否可用
     */
    boolean checkAvailability(Long id);

    /**
     * 查询已授权的资产
     * @return 已授权资产信息列表
     */
    List<AuthorizedAssetInfo> findAuthorizedAssets(Long id, String scope);

    /**
     * 根据资产级别查询资产
     *
     * @param projectUid 项目UID
     * @param currentUser 当前用户
     * @param assetLevel 资产级别，可选参数
     * @return 资产信息列表
     */
    List<AssetRepositoryDTO> findByScope(String projectUid, String currentUser, String assetLevel);

    /**
     * 根据配置类型查询当前用户可用的资产
     * @param configType 配置类型
     * @param projectUid 项目UID
     * @param currentUser 当前用户
     * @return 资产列表
     */
    List<AssetRepositoryDTO> findByConfigTypeForCurrentUser(String configType, String projectUid, String currentUser);
}
