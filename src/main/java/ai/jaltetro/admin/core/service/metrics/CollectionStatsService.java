/*
 * Builds an organization's summary figures from several repositories. It counts active projects,
 * context entries and workspace-file artifacts, and adds toolset and spec counts from server-level
 * registry records plus that organization's project-level records. The collection entity is read
 * only to get the GUID used for the organization's registry lookup.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.AssetRegistryKpiCountDto;
import ai.jaltetro.admin.core.dto.metrics.CollectionStatsDto;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.repository.WorkspaceArtifactRepository;
import ai.jaltetro.admin.core.repository.WorkspaceRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;

import org.springframework.stereotype.Service;

/**
 * 集合（组织）维度统计服务
 * 统计组织拥有的项目数及其资产数量
 */
@Service
public class CollectionStatsService {

    private final WorkspaceRepository workspaceRepository;
    private final LibraryContextRepository libraryContextRepository;
    private final WorkspaceArtifactRepository workspaceArtifactRepository;
    private final AssetRegistryMetricsCalculator assetRegistryMetricsCalculator;
    private final ProjectCollectionRepository projectCollectionRepository;

    public CollectionStatsService(WorkspaceRepository workspaceRepository,
                                   LibraryContextRepository libraryContextRepository,
                                   WorkspaceArtifactRepository workspaceArtifactRepository,
                                   AssetRegistryMetricsCalculator assetRegistryMetricsCalculator,
                                   ProjectCollectionRepository projectCollectionRepository) {
        this.workspaceRepository = workspaceRepository;
        this.libraryContextRepository = libraryContextRepository;
        this.workspaceArtifactRepository = workspaceArtifactRepository;
        this.assetRegistryMetricsCalculator = assetRegistryMetricsCalculator;
        this.projectCollectionRepository = projectCollectionRepository;
    }

    /**
     * 获取集合维度的资产统计信息
     *
     * @param collectionId 集合ID（组织ID）
     * @return 统计信息DTO
     */
    public CollectionStatsDto getCollectionStats(Long collectionId) {
        // Workspaces and artifacts are queried by the id as a string, while the library context
        // query takes the numeric id.
        String collectionIdStr = String.valueOf(collectionId);

        long projectCount = workspaceRepository.countByCollectionIdAndStatus(collectionIdStr, "Active");

        // A missing collection is not an error; it only skips the organization part of the asset
        // totals.
        ProjectCollectionEntity collection = projectCollectionRepository.findById(collectionId).orElse(null);

        long toolsetCount = 0;
        long specCount = 0;

        // Server-level toolsets and specs are counted for every collection, whatever the
        // collection.
        AssetRegistryKpiCountDto serverKpi = assetRegistryMetricsCalculator.calculateForServerLevelOnly();
        toolsetCount += serverKpi.getTotalToolsets();
        specCount += serverKpi.getTotalSpecs();

        // 叠加按集合GUID匹配的组织资产统计
        if (collection != null) {
            // Adds the organization's project-level records, matched by collection GUID. For
            // example, 3 server toolsets plus 2 project-level toolsets of this organization give
            // toolsetCount 5.
            AssetRegistryKpiCountDto orgKpi = assetRegistryMetricsCalculator.calculateForOrganization(collection.getGuid());
            toolsetCount += orgKpi.getTotalToolsets();
            specCount += orgKpi.getTotalSpecs();
        }

        // Only library context entries with status "Active" are counted.
        long contextCount = libraryContextRepository.countByCollectionIdAndStatus(collectionId, "Active");
        // Only artifacts of type "workspace-files" with status "Active" are counted.
        long artifactCount = workspaceArtifactRepository.countByArtifactTypeAndStatusAndCollectionId(
                "workspace-files", "Active", collectionIdStr);

        // Argument order must follow the DTO constructor: projects, toolsets, specs, contexts,
        // artifacts.
        return new CollectionStatsDto(projectCount, toolsetCount, specCount, contextCount, artifactCount);
    }
}
