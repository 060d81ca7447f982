/*
 * Counts registry records into KPI totals for toolsets, specs, skills and MCPs, for server,
 * organization or project scope. Each public method picks records from the repository, filters
 * some by registry level, and passes them to calculate. calculate tallies by config type after
 * trimming and lowercasing it. Toolsets also add their comma-separated command count.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.AssetRegistryKpiCountDto;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.repository.asset.AssetRegistryInfoRepository;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class AssetRegistryMetricsCalculator {

    private final AssetRegistryInfoRepository assetRegistryInfoRepository;

    public AssetRegistryMetricsCalculator(AssetRegistryInfoRepository assetRegistryInfoRepository) {
        this.assetRegistryInfoRepository = assetRegistryInfoRepository;
    }

    public AssetRegistryKpiCountDto calculateForServer() {
        return calculate(assetRegistryInfoRepository.findAll());
    }

    public AssetRegistryKpiCountDto calculateForServerLevelOnly() {
        // Relies on the repository query for the "server" level; no level filter is applied in
        // code here.
        return calculate(assetRegistryInfoRepository.findByRegistryLevel("server"));
    }

    public AssetRegistryKpiCountDto calculateForOrganization(String collectionGuid) {
        // From the organization's records, only those whose normalized level is "project" are
        // counted.
        return calculate(assetRegistryInfoRepository.findByAffiliatedOrganization(collectionGuid).stream()
                .filter(this::isCountableForOrganization)
                .toList());
    }

    public AssetRegistryKpiCountDto calculateForProject(String projectGuid) {
        // From the project's records, everything except the "server" level is counted, including
        // organization-level and blank levels.
        return calculate(assetRegistryInfoRepository.findByAffiliatedProject(projectGuid).stream()
                .filter(this::isCountableForProject)
                .toList());
    }

    /**
     * Filters only on config type "toolset" and not on level, so server-level toolsets of the
     * project are returned as well.
     */
    public List<AssetRegistryInfoEntity> findProjectToolsets(String projectGuid) {
        return assetRegistryInfoRepository.findByAffiliatedProject(projectGuid).stream()
                .filter(record -> "toolset".equals(normalizeConfigType(record.getConfigType())))
                .toList();
    }

    private AssetRegistryKpiCountDto calculate(List<AssetRegistryInfoEntity> records) {
        AssetRegistryKpiCountDto out = new AssetRegistryKpiCountDto();
        // Null or empty input returns the new DTO with no counter touched.
        if (records == null || records.isEmpty()) {
            return out;
        }

        for (AssetRegistryInfoEntity record : records) {
            // Matching is on the trimmed, lowercased type, so " Toolset " counts as "toolset".
            // Null or unknown types fall to the default branch and are ignored.
            switch (normalizeConfigType(record.getConfigType())) {
                case "toolset" -> {
                    out.setTotalToolsets(out.getTotalToolsets() + 1);
                    // Each toolset record counts as one toolset and one toolset version, so both
                    // totals always move together.
                    out.setTotalToolsetVersions(out.getTotalToolsetVersions() + 1);
                    out.setTotalSlashCommands(out.getTotalSlashCommands() + countCommands(record.getCommands()));
                }
                case "spec" -> out.setTotalSpecs(out.getTotalSpecs() + 1);
                case "skill" -> out.setTotalSkills(out.getTotalSkills() + 1);
                case "mcp" -> out.setTotalMcps(out.getTotalMcps() + 1);
                default -> {
                }
            }
        }

        return out;
    }

    private long countCommands(String commandsField) {
        if (commandsField == null || commandsField.isBlank()) {
            return 0;
        }
        // Entries are split on commas, trimmed, and blanks dropped. For "/build, /test, , " this
        // gives ["/build", " /test", " ", " "], which trims to two non-empty commands.
        return java.util.Arrays.stream(commandsField.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .filter(Objects::nonNull)
                .count();
    }

    private String normalizeConfigType(String configType) {
        if (configType == null) {
            return "";
        }
        return configType.trim().toLowerCase(Locale.ROOT);
    }

    private String normalizeRegistryLevel(String registryLevel) {
        if (registryLevel == null) {
            return "";
        }
        return registryLevel.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isCountableForOrganization(AssetRegistryInfoEntity record) {
        String level = normalizeRegistryLevel(record.getRegistryLevel());
        // Exact match after trim and lowercase; "organization" and "server" records are excluded.
        return "project".equals(level);
    }

    private boolean isCountableForProject(AssetRegistryInfoEntity record) {
        String level = normalizeRegistryLevel(record.getRegistryLevel());
        // A null level normalizes to "", which is not "server", so such records are counted.
        return !"server".equals(level);
    }
}
