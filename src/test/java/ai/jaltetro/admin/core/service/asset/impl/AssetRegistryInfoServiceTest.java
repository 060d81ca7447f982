/*
 * Unit-tests getDownloadStatsByGuid on AssetRegistryInfoServiceImpl, with all eight constructor
 * dependencies mocked under MockitoExtension. Three cases give no usable record: an unknown guid,
 * a null guid and an empty guid. Each must return the requested guid unchanged with a count of
 * zero. Two cases find a record, and there the count comes from countDownloadsByRegistryId keyed
 * by the record's registryId, not its guid. Under MockitoExtension's strict stubs, a stub the
 * service never calls fails the test, so the stubs also pin which repository calls happen.
 */
package ai.jaltetro.admin.core.service.asset.impl;

import ai.jaltetro.admin.core.dto.asset.AssetDownloadStatsDto;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.repository.asset.AssetRegistryInfoRepository;
import ai.jaltetro.admin.core.repository.asset.CommandScenarioRepository;
import ai.jaltetro.admin.core.repository.metrics.AssetDownloadStatsQueryRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.repo.repositoryStrategy.RepositoryStrategyFactory;

import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * 测试 getDownloadStatsByGuid 方法
 * 验证下载统计功能是否正确查询metrics表
 */
@ExtendWith(MockitoExtension.class)
class AssetRegistryInfoServiceTest {

    @Mock
    private AssetRegistryInfoRepository assetRegistryInfoRepository;
    
    @Mock
    private CommandScenarioRepository commandScenarioRepository;
    
    @Mock
    private ProjectRepository projectRepository;
    
    @Mock
    private ProjectCollectionRepository projectCollectionRepository;
    
    @Mock
    private AssetRepositoryRepository assetRepositoryRepository;
    
    @Mock
    private RepositoryStrategyFactory repositoryStrategyFactory;
    
    @Mock
    private AssetDownloadStatsQueryRepository assetDownloadStatsQueryRepository;

    @Mock
    private UserPermissionMappingService userPermissionMappingService;

    /**
     * The service is built by hand in setUp rather than injected, so the argument order below must
     * track the impl constructor's parameter order.
     */
    private AssetRegistryInfoServiceImpl service;

    @BeforeEach
    void setUp() {
        // A new instance is built before each test, so no state carries over between cases.
        service = new AssetRegistryInfoServiceImpl(
            assetRegistryInfoRepository,
            commandScenarioRepository,
            projectRepository,
            projectCollectionRepository,
            assetRepositoryRepository,
            repositoryStrategyFactory,
            assetDownloadStatsQueryRepository,
            userPermissionMappingService
        );
    }

    /**
     * 测试：GUID不存在时，返回默认统计（不查询metrics表）
     */
    @Test
    void getDownloadStatsByGuid_shouldReturnZero_whenGuidNotFound() {
        // Given: GUID不存在
        Mockito.when(assetRegistryInfoRepository.findByGuid("nonexistent-guid"))
            .thenReturn(Optional.empty());
        
        // When: 查询下载统计
        AssetDownloadStatsDto result = service.getDownloadStatsByGuid("nonexistent-guid");
        
        // Then: 返回默认值（下载量0）
        Assertions.assertEquals("nonexistent-guid", result.getGuid());
        // The guid is echoed even though no record exists, and the count defaults to 0.
        Assertions.assertEquals(0L, result.getDownloadCount());
    }

    /**
     * 测试：GUID为null时，返回默认统计
     */
    @Test
    void getDownloadStatsByGuid_shouldReturnZero_whenGuidIsNull() {
        // When: 查询下载统计
        AssetDownloadStatsDto result = service.getDownloadStatsByGuid(null);
        
        // Then: 返回默认值
        Assertions.assertEquals(null, result.getGuid());
        // No stubs are set for this case, so the assertions check only the returned defaults and
        // the null guid echoed back.
        Assertions.assertEquals(0L, result.getDownloadCount());
    }

    /**
     * 测试：GUID为空字符串时，返回默认统计
     */
    @Test
    void getDownloadStatsByGuid_shouldReturnZero_whenGuidIsEmpty() {
        // When: 查询下载统计
        AssetDownloadStatsDto result = service.getDownloadStatsByGuid("");
        
        // Then: 返回默认值
        Assertions.assertEquals("", result.getGuid());
        // The empty string is handled like null: it is echoed as given with a count of 0.
        Assertions.assertEquals(0L, result.getDownloadCount());
    }

    /**
     * 测试：成功查询下载统计（通过 countDownloadsByRegistryId 计数）
     */
    @Test
    void getDownloadStatsByGuid_shouldReturnDownloadCount_whenAssetExists() {
        // Given: GUID存在
        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        // Id, name, config type and level only make the record realistic. No stub or assertion
        // depends on them.
        entity.setId(1L);
        entity.setGuid("test-guid-123");
        // "basic-tools" must match the count stub below. The 49 comes back only if the service
        // queries by registryId rather than guid.
        entity.setRegistryId("basic-tools");
        entity.setName("Basic Tools");
        entity.setConfigType("toolset");
        entity.setRegistryLevel("server");
        
        // Under strict stubs, the test also fails if the service never looks up this guid.
        Mockito.when(assetRegistryInfoRepository.findByGuid("test-guid-123"))
            .thenReturn(Optional.of(entity));
        // The count stub is keyed by registryId, which proves the service derives the count from
        // the found entity.
        Mockito.when(assetDownloadStatsQueryRepository.countDownloadsByRegistryId("basic-tools"))
            .thenReturn(49L);
        
        // When: 查询下载统计
        AssetDownloadStatsDto result = service.getDownloadStatsByGuid("test-guid-123");
        
        // Then: 返回实际的下载量
        Assertions.assertEquals("test-guid-123", result.getGuid());
        // 49 must pass through unchanged, with no extra counting or offset.
        Assertions.assertEquals(49L, result.getDownloadCount());
    }

    /**
     * 测试：没有下载记录时，返回0
     */
    @Test
    void getDownloadStatsByGuid_shouldReturnZero_whenNoDownloadEvents() {
        // Given: GUID存在，但没有下载记录
        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        entity.setId(2L);
        entity.setGuid("new-guid-456");
        // "new-toolset" links this entity to the zero-count stub, just as "basic-tools" does
        // above.
        entity.setRegistryId("new-toolset");
        entity.setName("New Toolset");
        entity.setConfigType("toolset");
        entity.setRegistryLevel("project");
        
        Mockito.when(assetRegistryInfoRepository.findByGuid("new-guid-456"))
            .thenReturn(Optional.of(entity));
        // Returning 0 from the repository separates an existing record with no downloads from the
        // not-found path, which never reaches this call.
        Mockito.when(assetDownloadStatsQueryRepository.countDownloadsByRegistryId("new-toolset"))
            .thenReturn(0L);
        
        // When: 查询下载统计
        AssetDownloadStatsDto result = service.getDownloadStatsByGuid("new-guid-456");
        
        // Then: 返回0
        Assertions.assertEquals("new-guid-456", result.getGuid());
        // A real zero from the metrics query gives the same result shape as the not-found default.
        Assertions.assertEquals(0L, result.getDownloadCount());
    }
}
