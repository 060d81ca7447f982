/*
 * Unit tests for AssetRegistryMetricsCalculator with a Mockito mock of the registry repository.
 * Each test stubs one repository query with records built by newAsset and checks every KPI
 * counter. It then verifies that the expected query was called. The cases cover counting by config
 * type, command splitting with blanks, and the level filters for organization and project scope.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.AssetRegistryKpiCountDto;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.repository.asset.AssetRegistryInfoRepository;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension uses strict stubs by default, so a stub that a test never uses makes that test
 * fail.
 */
@ExtendWith(MockitoExtension.class)
class AssetRegistryMetricsCalculatorTest {

    @Mock
    private AssetRegistryInfoRepository assetRegistryInfoRepository;

    private AssetRegistryMetricsCalculator calculator;

    @BeforeEach
    void setUp() {
        // A fresh calculator per test, wired to the mock, so no counts carry over between tests.
        calculator = new AssetRegistryMetricsCalculator(assetRegistryInfoRepository);
    }

    @Test
    void calculateForServer_shouldAggregateAllKpisAndCommands() {
        // Five records, two of them toolsets, one at server level and one at project level, with
        // one spec, one skill and one MCP.
        Mockito.when(assetRegistryInfoRepository.findAll()).thenReturn(List.of(
                newAsset("server", "toolset", "org-a", "project-1", "/plan,/review"),
                newAsset("project", "spec", "org-a", "project-1", null),
                newAsset("organization", "skill", "org-b", "project-2", null),
                newAsset("server", "mcp", "org-b", "project-2", null),
                newAsset("project", "toolset", "org-c", "project-3", "/build, /test, , ")
        ));

        AssetRegistryKpiCountDto kpi = calculator.calculateForServer();

        Assertions.assertEquals(2L, kpi.getTotalToolsets());
        Assertions.assertEquals(1L, kpi.getTotalSpecs());
        Assertions.assertEquals(1L, kpi.getTotalSkills());
        Assertions.assertEquals(1L, kpi.getTotalMcps());
        Assertions.assertEquals(2L, kpi.getTotalToolsetVersions());
        // "/plan,/review" gives 2 commands and "/build, /test, , " trims to 2 non-empty ones; the
        // other records add none.
        Assertions.assertEquals(4L, kpi.getTotalSlashCommands()); // 2 + 0 + 0 + 0 + 2

        Mockito.verify(assetRegistryInfoRepository).findAll();
    }

    @Test
    void calculateForServer_shouldNotApplyDomainLevelRestriction() {
        // Records of three different levels are all counted by calculateForServer; the
        // "/should-not-count" name does not exclude that record.
        Mockito.when(assetRegistryInfoRepository.findAll()).thenReturn(List.of(
                newAsset("server", "toolset", "org-a", "project-1", "/ship"),
                newAsset("project", "toolset", "org-a", "project-1", "/should-not-count"),
                newAsset("organization", "spec", "org-a", "project-1", null)
        ));

        AssetRegistryKpiCountDto kpi = calculator.calculateForServer();

        // Both toolsets count regardless of level, so toolsets, versions and commands are all 2.
        Assertions.assertEquals(2L, kpi.getTotalToolsets());
        Assertions.assertEquals(2L, kpi.getTotalToolsetVersions());
        Assertions.assertEquals(2L, kpi.getTotalSlashCommands()); // "/ship" + "/should-not-count"
        Assertions.assertEquals(1L, kpi.getTotalSpecs());
        Assertions.assertEquals(0L, kpi.getTotalSkills());
        Assertions.assertEquals(0L, kpi.getTotalMcps());

        Mockito.verify(assetRegistryInfoRepository).findAll();
    }

    @Test
    void calculateForServerLevelOnly_shouldUseOnlyServerRecords() {
        // The level filter lives in the stubbed query, so the calculator counts both returned
        // records as given.
        Mockito.when(assetRegistryInfoRepository.findByRegistryLevel("server")).thenReturn(List.of(
                newAsset("server", "toolset", "org-a", "project-1", "/ship"),
                newAsset("server", "spec", "org-a", "project-1", null)
        ));

        AssetRegistryKpiCountDto kpi = calculator.calculateForServerLevelOnly();

        Assertions.assertEquals(1L, kpi.getTotalToolsets());
        Assertions.assertEquals(1L, kpi.getTotalToolsetVersions());
        Assertions.assertEquals(1L, kpi.getTotalSlashCommands());
        Assertions.assertEquals(1L, kpi.getTotalSpecs());
        Assertions.assertEquals(0L, kpi.getTotalSkills());
        Assertions.assertEquals(0L, kpi.getTotalMcps());

        Mockito.verify(assetRegistryInfoRepository).findByRegistryLevel("server");
    }

    @Test
    void calculateForOrganization_shouldUseOrganizationScopeOnly() {
        // Only the "project" level survives the organization filter. The organization and server
        // toolsets are dropped with their commands.
        Mockito.when(assetRegistryInfoRepository.findByAffiliatedOrganization("org-a")).thenReturn(List.of(
                newAsset("organization", "toolset", "org-a", "project-1", "/a,/b"),
                newAsset("project", "toolset", "org-a", "project-2", " /c "),
                newAsset("project", "spec", "org-a", "project-2", null),
                newAsset("server", "toolset", "org-a", "project-3", "/ignored")
        ));

        AssetRegistryKpiCountDto kpi = calculator.calculateForOrganization("org-a");

        // What remains is the project toolset " /c " and the project spec. That is 1 toolset with
        // 1 trimmed command, 1 spec and nothing else.
        Assertions.assertEquals(1L, kpi.getTotalToolsets());
        Assertions.assertEquals(1L, kpi.getTotalSpecs());
        Assertions.assertEquals(0L, kpi.getTotalSkills());
        Assertions.assertEquals(0L, kpi.getTotalMcps());
        Assertions.assertEquals(1L, kpi.getTotalToolsetVersions());
        Assertions.assertEquals(1L, kpi.getTotalSlashCommands());

        Mockito.verify(assetRegistryInfoRepository).findByAffiliatedOrganization("org-a");
    }

    @Test
    void calculateForProject_shouldUseProjectScopeOnly() {
        // Only the server-level spec is removed by the project filter; the organization-level
        // toolset is kept.
        Mockito.when(assetRegistryInfoRepository.findByAffiliatedProject("project-1")).thenReturn(List.of(
                newAsset("project", "toolset", "org-a", "project-1", "/x, ,/y"),
                newAsset("project", "mcp", "org-a", "project-1", null),
                newAsset("organization", "toolset", "org-a", "project-1", "/ignored"),
                newAsset("server", "spec", "org-a", "project-1", null)
        ));

        AssetRegistryKpiCountDto kpi = calculator.calculateForProject("project-1");

        // The project and organization toolsets both count, and the dropped server spec leaves
        // specs at 0.
        Assertions.assertEquals(2L, kpi.getTotalToolsets());
        Assertions.assertEquals(0L, kpi.getTotalSpecs());
        Assertions.assertEquals(0L, kpi.getTotalSkills());
        Assertions.assertEquals(1L, kpi.getTotalMcps());
        Assertions.assertEquals(2L, kpi.getTotalToolsetVersions());
        // "/x, ,/y" trims to 2 commands and the organization toolset's "/ignored" adds 1, giving
        // 3.
        Assertions.assertEquals(3L, kpi.getTotalSlashCommands()); // "/x, ,/y" = 2, "/ignored" = 1

        Mockito.verify(assetRegistryInfoRepository).findByAffiliatedProject("project-1");
    }

    private AssetRegistryInfoEntity newAsset(String registryLevel,
                                             String configType,
                                             String orgId,
                                             String projectId,
                                             String commands) {
        // The calculator reads only level, config type and commands. The organization and project
        // ids set here do not affect results, since scope selection is done by the mocked queries.
        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        entity.setRegistryLevel(registryLevel);
        entity.setConfigType(configType);
        entity.setAffiliatedOrganization(orgId);
        entity.setAffiliatedProject(projectId);
        entity.setCommands(commands);
        entity.setName(configType + "-name");
        return entity;
    }
}
