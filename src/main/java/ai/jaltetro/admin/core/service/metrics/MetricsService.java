/*
 * Builds the metrics payloads for three scopes: the whole platform, one collection (organization)
 * and one project. Each public method gathers counts from the injected services, repositories and
 * asset calculator, fills a MetricsSummaryDto, derives chart series from that summary or from
 * event queries, and wraps everything in a MetricsPayloadDto tagged "db_direct_count". The private
 * helpers are shared across scopes: trend-day clamping, percentage rounding to one decimal,
 * keyword normalization and in-memory paging. The project scope first resolves a
 * ProjectMetricsContext, whose GUIDs and collection id feed every later repository query for that
 * request.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.AssetRegistryKpiCountDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsChartsDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsPayloadDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsShareSliceDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsSummaryDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsTrendPointDto;
import ai.jaltetro.admin.core.dto.metrics.OrganizationMetricsRowDto;
import ai.jaltetro.admin.core.dto.metrics.ProjectMetricsRowDto;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.metrics.ProjectMetricsQueryRepository;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.service.workspace.WorkspaceService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
/**
 * 指标统计服务。
 *
 * <p>提供平台级（Server）、组织级（Collection）、项目级（Project）的统计数据组装。
 * 该服务只负责指标编排，不负责底层 SQL 细节。</p>
 */
public class MetricsService {

    /**
     * Day keys for trend points and for matching per-day query rows; yields yyyy-MM-dd strings, so
     * keys compare equal only when both sides use this exact format.
     */
    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Fixed zone for the project-level time window, so "now" and the window bounds do not depend
     * on the server's default zone.
     */
    private static final ZoneId METRICS_ZONE = ZoneId.of("Asia/Shanghai");

    private final ProjectService projectService;
    private final ProjectCollectionService projectCollectionService;
    private final WorkspaceService workspaceService;
    private final UserService userService;
    private final UserPermissionMappingService userPermissionMappingService;
    private final LibraryContextRepository libraryContextRepository;
    private final AssetRegistryMetricsCalculator assetRegistryMetricsCalculator;
    private final ProjectMetricsQueryRepository projectMetricsQueryRepository;

    /**
     * 构造指标服务。
     */
    public MetricsService(ProjectService projectService,
                          ProjectCollectionService projectCollectionService,
                          WorkspaceService workspaceService,
                          UserService userService,
                          UserPermissionMappingService userPermissionMappingService,
                          LibraryContextRepository libraryContextRepository,
                          AssetRegistryMetricsCalculator assetRegistryMetricsCalculator,
                          ProjectMetricsQueryRepository projectMetricsQueryRepository) {
        this.projectService = projectService;
        this.projectCollectionService = projectCollectionService;
        this.workspaceService = workspaceService;
        this.userService = userService;
        this.userPermissionMappingService = userPermissionMappingService;
        this.libraryContextRepository = libraryContextRepository;
        this.assetRegistryMetricsCalculator = assetRegistryMetricsCalculator;
        this.projectMetricsQueryRepository = projectMetricsQueryRepository;
    }

    /**
     * 获取平台级指标。
     *
     * @param page 页码（当前未分页，保留参数用于统一接口）
     * @param pageSize 每页大小（当前未使用）
     * @param trendDays 趋势天数（支持 7/30/90）
     * @return 指标结果对象
     */
    public MetricsPayloadDto<Object> getServerMetrics(int page, int pageSize, int trendDays) {
        // Only 7, 30 or 90 pass; any other value, such as 14, becomes 7.
        int days = clampTrendDays(trendDays);
        List<Project> allProjects = projectService.findAll();
        List<User> allUsers = userService.findAll();
        // Platform asset counts come from one calculator call and are copied into the summary
        // unchanged; no other scope's counts are added here.
        AssetRegistryKpiCountDto serverKpi = assetRegistryMetricsCalculator.calculateForServer();

        MetricsSummaryDto summary = new MetricsSummaryDto();
        summary.setScopeName("ASDM Platform");
        summary.setTotalUsers(allUsers.size());
        // Loads every collection only to count them.
        summary.setTotalCollections(projectCollectionService.findAll().size());
        summary.setTotalProjects(allProjects.size());
        summary.setTotalToolsets(serverKpi.getTotalToolsets());
        summary.setTotalToolsetVersions(serverKpi.getTotalToolsetVersions());
        summary.setTotalSpecs(serverKpi.getTotalSpecs());
        summary.setTotalSkills(serverKpi.getTotalSkills());
        summary.setTotalMcps(serverKpi.getTotalMcps());
        summary.setTotalSlashCommands(serverKpi.getTotalSlashCommands());

        MetricsChartsDto charts = new MetricsChartsDto();
        // The trend series reuses the same project and user lists already loaded for the totals,
        // so no second fetch is made.
        charts.setTrendSeries(buildServerTrendSeries(allProjects, allUsers, days));
        charts.setResourceShares(buildResourceSharesFromSummary(summary));
        // The platform scope has no table rows, so the item list is empty and the total is 0; page
        // and pageSize are only echoed back.
        MetricsPayloadDto<Object> payload = new MetricsPayloadDto<>(summary, List.of(), page, pageSize, 0L);
        payload.setCharts(charts);
        payload.setDataSourceType("db_direct_count");
        return payload;
    }

    /**
     * 获取组织级指标。
     *
     * @param collectionId 组织ID
     * @param page 页码
     * @param pageSize 页大小
     * @param keyword 关键字（项目名模糊）
     * @return 组织级指标结果
     */
    public MetricsPayloadDto<OrganizationMetricsRowDto> getOrganizationMetrics(String collectionId, int page, int pageSize, String keyword) {
        List<Project> projects = projectService.findByCollectionId(collectionId);
        Optional<ProjectCollection> collectionOptional = projectCollectionService.findById(collectionId);
        // A missing collection or a blank GUID both turn into an empty string, which is what the
        // organization calculator then receives.
        String collectionGuid = collectionOptional
                .map(ProjectCollection::getGuid)
                .filter(guid -> guid != null && !guid.isBlank())
                .orElse("");

        AssetRegistryKpiCountDto organizationKpi = assetRegistryMetricsCalculator.calculateForOrganization(collectionGuid);
        // Server-level-only assets are added to every organization total below, so an
        // organization's counts include assets available at platform level as well as its own.
        AssetRegistryKpiCountDto serverKpi = assetRegistryMetricsCalculator.calculateForServerLevelOnly();

        MetricsSummaryDto summary = new MetricsSummaryDto();
        summary.setScopeName(collectionOptional.map(ProjectCollection::getName).orElse("N/A"));
        summary.setScopeCreatedAt(collectionOptional.map(ProjectCollection::getDateCreated).orElse(""));
        summary.setTotalProjects(projects.size());
        summary.setTotalUsers(userPermissionMappingService.countUsersForCollection(collectionId));
        summary.setTotalToolsets(organizationKpi.getTotalToolsets() + serverKpi.getTotalToolsets());
        summary.setTotalToolsetVersions(organizationKpi.getTotalToolsetVersions() + serverKpi.getTotalToolsetVersions());
        summary.setTotalSpecs(organizationKpi.getTotalSpecs() + serverKpi.getTotalSpecs());
        summary.setTotalSkills(organizationKpi.getTotalSkills() + serverKpi.getTotalSkills());
        summary.setTotalMcps(organizationKpi.getTotalMcps() + serverKpi.getTotalMcps());
        summary.setTotalSlashCommands(organizationKpi.getTotalSlashCommands() + serverKpi.getTotalSlashCommands());

        // Rows are ordered by the creation-date string in descending order; the order is
        // lexicographic, so it matches time order only when all dates share one layout.
        List<OrganizationMetricsRowDto> tableItems = projects.stream()
                .sorted(Comparator.comparing(Project::getDateCreated, Comparator.nullsLast(String::compareTo)).reversed())
                .map(project -> {
                    OrganizationMetricsRowDto item = new OrganizationMetricsRowDto(
                            project.getId(),
                            project.getName(),
                            (int) userPermissionMappingService.countUsersForProject(collectionId, project.getId())
                    );
                    item.setWorkspaceCount(workspaceService.findByProjectId(project.getId()).size());
                    item.setCreatedAt(project.getDateCreated());
                    item.setStatus(project.getStatus());
                    return item;
                })
                .toList();

        // Filtering runs before paging, so the reported total is the filtered count and page
        // numbers refer to the filtered list.
        List<OrganizationMetricsRowDto> filtered = filterByKeyword(tableItems, keyword);
        MetricsPayloadDto<OrganizationMetricsRowDto> payload = new MetricsPayloadDto<>(
                summary,
                paginate(filtered, page, pageSize),
                page,
                pageSize,
                filtered.size()
        );

        MetricsChartsDto charts = new MetricsChartsDto();
        charts.setResourceShares(buildResourceSharesFromSummary(summary));
        payload.setCharts(charts);
        payload.setDataSourceType("db_direct_count");
        return payload;
    }

    /**
     * 获取项目级指标。
     *
     * <p>组合契约资产统计与知识库上下文统计，并返回图表和分页后的 Toolset 明细。</p>
     */
    public MetricsPayloadDto<ProjectMetricsRowDto> getProjectMetrics(String projectId, int page, int pageSize, int trendDays, String keyword) {
        // Resolves GUIDs, name and collection id once; missing values become empty strings or
        // "N/A" rather than failing.
        ProjectMetricsContext context = buildProjectMetricsContext(projectId);
        long workspaceCount = workspaceService.findByProjectId(projectId).size();
        long userCount = userPermissionMappingService.countUsersForProject(context.collectionId(), projectId);
        ProjectMetricsQueryRepository.ProjectScopeKpiProjection scopeKpi = projectMetricsQueryRepository.aggregateProjectScopeKpi(context.projectGuid(), context.collectionGuid());
        int days = clampTrendDays(trendDays);
        LocalDateTime endAt = LocalDateTime.now(METRICS_ZONE);
        // The window is exactly days × 24 hours back from now in the metrics zone, e.g. 7 days at
        // 10:00 starts at 10:00 seven days earlier.
        LocalDateTime startAt = endAt.minusDays(days);

        long contextCount = 0L;
        try {
            // Library contexts are keyed by a numeric id, so a non-numeric projectId cannot match
            // and is counted as 0 instead of raising.
            contextCount = libraryContextRepository.findByProjectIdAndStatus(Long.parseLong(projectId), "Active").size();
        } catch (NumberFormatException ignored) {
            contextCount = 0L;
        }

        // A null projection from the aggregate query means every scoped asset count falls back to
        // 0.
        long scopedToolsets = scopeKpi == null ? 0L : scopeKpi.getTotalToolsets();
        long scopedToolsetVersions = scopeKpi == null ? 0L : scopeKpi.getTotalToolsetVersions();
        long scopedSpecs = scopeKpi == null ? 0L : scopeKpi.getTotalSpecs();
        long scopedSkills = scopeKpi == null ? 0L : scopeKpi.getTotalSkills();
        long scopedMcps = scopeKpi == null ? 0L : scopeKpi.getTotalMcps();
        long scopedSlashCommands = scopeKpi == null ? 0L : scopeKpi.getTotalSlashCommands();

        long totalDownloads = projectMetricsQueryRepository.countProjectResInstallEventsInScope(
                projectId, context.projectGuid(), context.collectionGuid(), startAt, endAt
        );
        long totalInvocations = projectMetricsQueryRepository.countProjectToolCallEvents(projectId, startAt, endAt);
        Double avgDuration = projectMetricsQueryRepository.averageProjectToolCallDurationMs(projectId, startAt, endAt);
        long usedToolsets = projectMetricsQueryRepository.countUsedProjectToolsets(projectId, context.projectGuid(), context.collectionGuid(), startAt, endAt);

        double usageRate = 0D;
        if (scopedToolsets > 0) {
            // Share of scoped toolsets used in the window, in percent with one decimal and capped
            // at 100. Example: 3 used of 7 gives 3000/7 = 428.57, rounded to 429, divided by 10 is
            // 42.9.
            usageRate = Math.min(100D, Math.round(usedToolsets * 1000D / scopedToolsets) / 10D);
        }

        MetricsSummaryDto summary = new MetricsSummaryDto();
        summary.setScopeName(context.projectName());
        String collectionId = context.collectionId();
        // Shows the collection's name when it exists, otherwise the raw collection id.
        summary.setScopeSubName(projectCollectionService.findById(collectionId)
                .map(ProjectCollection::getName)
                .orElse(collectionId));
        summary.setScopeCreatedAt(context.projectCreatedAt());
        summary.setTotalUsers(userCount);
        summary.setTotalToolsets(scopedToolsets);
        summary.setTotalToolsetVersions(scopedToolsetVersions);
        summary.setTotalDownloads(totalDownloads);
        summary.setToolsetRating(0D);
        summary.setTotalContexts(contextCount);
        summary.setTotalWorkspaces(workspaceCount);
        summary.setTotalSlashCommands(scopedSlashCommands);
        summary.setTotalInvocations(totalInvocations);
        // A null average (no calls in the window) becomes 0; otherwise it is rounded to the
        // nearest millisecond.
        summary.setAvgResponseTimeMs(avgDuration == null ? 0L : Math.round(avgDuration));
        // The success-rate field is filled with the toolset usage rate computed above.
        summary.setSuccessRate(usageRate);
        summary.setTotalSpecs(scopedSpecs);
        summary.setTotalSkills(scopedSkills);
        summary.setTotalMcps(scopedMcps);

        MetricsChartsDto charts = new MetricsChartsDto();
        charts.setResourceShares(buildResourceSharesFromSummary(summary));
        charts.setScenarioDistribution(buildScenarioDistributionFromEvents(projectId, context.projectGuid(), context.collectionGuid(), startAt, endAt));
        charts.setTrendSeries(buildProjectInvocationTrendSeries(projectId, days, startAt, endAt));

        // The total comes from a separate count query with the same GUIDs and keyword, so it is
        // independent of the page requested.
        long total = projectMetricsQueryRepository.countProjectToolsetRows(context.projectGuid(), context.collectionGuid(), keyword);
        List<ProjectMetricsRowDto> pageItems = projectMetricsQueryRepository.findProjectToolsetUsageRows(
                        projectId,
                        context.projectGuid(),
                        context.collectionGuid(),
                        startAt,
                        endAt,
                        keyword,
                        Math.max(1, pageSize),
                        Math.max(0, page) * Math.max(1, pageSize)
                ).stream()
                .map(this::toToolsetMetricItem)
                .toList();

        MetricsPayloadDto<ProjectMetricsRowDto> payload = new MetricsPayloadDto<>(summary, pageItems, page, pageSize, total);
        payload.setCharts(charts);
        payload.setDataSourceType("db_direct_count");
        return payload;
    }

    /**
     * 按关键字过滤组织级项目列表。
     */
    private List<OrganizationMetricsRowDto> filterByKeyword(List<OrganizationMetricsRowDto> items, String keyword) {
        // A null result means no keyword, and the list is returned as given.
        String q = normalizeKeyword(keyword);
        if (q == null) {
            return items;
        }
        return items.stream()
                .filter(item -> {
                    String name = item.getName();
                    // Case-insensitive substring match on the project name only; rows with a null
                    // name never match a keyword.
                    if (name != null && name.toLowerCase(Locale.ROOT).contains(q)) {
                        return true;
                    }
                    return false;
                })
                .toList();
    }

    /**
     * 标准化关键字：空值返回 null，非空时转小写裁剪空格。
     */
    private String normalizeKeyword(String keyword) {
        // Null and whitespace-only input both return null so callers can treat them as "no
        // filter".
        if (keyword == null) {
            return null;
        }
        String trimmed = keyword.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * 基于工具调用审计事件构建场景分布。
     */
    private List<MetricsShareSliceDto> buildScenarioDistributionFromEvents(String projectId, String projectGuid, String collectionGuid, LocalDateTime startAt, LocalDateTime endAt) {
        // Each row is one scenario with its call count in the window; the shares below are
        // computed from the sum of these counts.
        List<ProjectMetricsQueryRepository.ScenarioCountProjection> rows = projectMetricsQueryRepository.countProjectScenarioDistribution(projectId, projectGuid, collectionGuid, startAt, endAt);
        long total = rows.stream().mapToLong(ProjectMetricsQueryRepository.ScenarioCountProjection::getCallCount).sum();
        // No rows, or rows whose counts sum to 0, yield an empty list rather than dividing by
        // zero.
        if (total == 0) {
            return List.of();
        }

        List<MetricsShareSliceDto> out = new ArrayList<>();
        for (ProjectMetricsQueryRepository.ScenarioCountProjection row : rows) {
            // Percent with one decimal. Example: 1 call of 3 gives 1000/3 = 333.3, rounded to 333,
            // so 33.3; the slices may not sum exactly to 100.
            double pct = Math.round(row.getCallCount() * 1000D / total) / 10D;
            out.add(new MetricsShareSliceDto(row.getScenario(), pct));
        }
        // Largest share first.
        out.sort(Comparator.comparingDouble(MetricsShareSliceDto::getPercent).reversed());
        return out;
    }

    /**
     * 校验趋势天数参数，非法值回退到默认 7 天。
     */
    private int clampTrendDays(int trendDays) {
        // Exact-match check, not a clamp to a range: 8 or 365 both fall back to 7.
        if (trendDays != 7 && trendDays != 30 && trendDays != 90) {
            return 7;
        }
        return trendDays;
    }

    /**
     * 构建平台级趋势序列（日度新增用户数 + 日度新增项目数）。
     */
    private List<MetricsTrendPointDto> buildServerTrendSeries(List<Project> allProjects, List<User> allUsers, int days) {
        LocalDate end = LocalDate.now();
        // The window includes today, so days = 7 gives seven points, today and the six days
        // before.
        LocalDate start = end.minusDays(days - 1L);
        Map<LocalDate, Long> projectsPerDay = new HashMap<>();
        Map<LocalDate, Long> usersPerDay = new HashMap<>();
        for (Project p : allProjects) {
            LocalDate d = parseProjectCreatedDate(p.getDateCreated());
            // Records with missing, unparseable or out-of-window dates are skipped and do not
            // appear in any bucket.
            if (d == null || d.isBefore(start) || d.isAfter(end)) {
                continue;
            }
            projectsPerDay.put(d, projectsPerDay.getOrDefault(d, 0L) + 1L);
        }
        for (User user : allUsers) {
            LocalDate d = parseUserCreatedDate(user.getCreatedAt());
            if (d == null || d.isBefore(start) || d.isAfter(end)) {
                continue;
            }
            usersPerDay.put(d, usersPerDay.getOrDefault(d, 0L) + 1L);
        }
        List<MetricsTrendPointDto> list = new ArrayList<>();
        // Every day in the window gets a point, with 0 where nothing was created, so the series is
        // continuous and has exactly days entries.
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            long newProjects = projectsPerDay.getOrDefault(d, 0L);
            long newUsers = usersPerDay.getOrDefault(d, 0L);
            // The second value is new users and the third is new projects.
            list.add(new MetricsTrendPointDto(d.format(ISO_DAY), newUsers, newProjects));
        }
        return list;
    }

    /**
     * 从用户创建时间字符串中解析日期（取前 10 位 yyyy-MM-dd）。
     */
    private LocalDate parseUserCreatedDate(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String s = raw.trim();
        // Strings shorter than a full yyyy-MM-dd date cannot be parsed and return null.
        if (s.length() < 10) {
            return null;
        }
        try {
            // Only the first ten characters are read, so any time part after the date is ignored.
            return LocalDate.parse(s.substring(0, 10), ISO_DAY);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * 从项目创建时间字符串中解析日期（取前 10 位 yyyy-MM-dd）。
     */
    private LocalDate parseProjectCreatedDate(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String s = raw.trim();
        // Same rule as the user parser: fewer than ten characters return null.
        if (s.length() < 10) {
            return null;
        }
        try {
            // Anything that is not a valid ISO date in the first ten characters returns null.
            return LocalDate.parse(s.substring(0, 10), ISO_DAY);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * 根据四类资源数量按比例生成分布占比。
     */
    private List<MetricsShareSliceDto> buildResourceSharesFromSummary(MetricsSummaryDto summary) {
        // Only toolsets, skills, specs and MCPs are shared; versions and slash commands are
        // excluded from the sum.
        double t = summary.getTotalToolsets();
        double sk = summary.getTotalSkills();
        double sp = summary.getTotalSpecs();
        double mcp = summary.getTotalMcps();
        double sum = t + sk + sp + mcp;
        // An all-zero summary gives an empty list instead of a division by zero.
        if (sum <= 0) {
            return List.of();
        }
        List<MetricsShareSliceDto> out = new ArrayList<>();
        // One-decimal rounding per slice, e.g. counts 1, 1, 1, 0 give 33.3, 33.3, 33.3 and 0.0, so
        // the total can differ slightly from 100.
        out.add(new MetricsShareSliceDto("resourceToolsets", Math.round(t * 1000D / sum) / 10D));
        out.add(new MetricsShareSliceDto("resourceSkills", Math.round(sk * 1000D / sum) / 10D));
        out.add(new MetricsShareSliceDto("resourceSpecs", Math.round(sp * 1000D / sum) / 10D));
        out.add(new MetricsShareSliceDto("resourceMcps", Math.round(mcp * 1000D / sum) / 10D));
        return out;
    }

    /**
     * 将工具明细查询结果映射为 Toolset 明细 DTO。
     */
    private ProjectMetricsRowDto toToolsetMetricItem(ProjectMetricsQueryRepository.ProjectToolsetUsageProjection row) {
        ProjectMetricsRowDto item = new ProjectMetricsRowDto(
                row.getRegistryId(),
                row.getName(),
                row.getDownloadCount()
        );
        item.setVersion(row.getVersion());
        // Rating and status are fixed values here rather than taken from the query row.
        item.setRating(null);
        item.setUsages(row.getUsageCount());
        item.setStatus("Active");
        return item;
    }

    /**
     * 对组织级列表内存分页。
     */
    private List<OrganizationMetricsRowDto> paginate(List<OrganizationMetricsRowDto> list, int page, int pageSize) {
        if (list.isEmpty()) {
            return List.of();
        }
        int safePage = Math.max(0, page);
        int safePageSize = Math.max(1, pageSize);
        // Zero-based pages: page 1 with pageSize 10 starts at index 10.
        int fromIndex = safePage * safePageSize;
        // A page past the end returns an empty list instead of an index error.
        if (fromIndex >= list.size()) {
            return List.of();
        }
        int toIndex = Math.min(list.size(), fromIndex + safePageSize);
        // The page is a subList view over the filtered list, not a separate list.
        return list.subList(fromIndex, toIndex);
    }

    /**
     * 构建项目级调用趋势序列，缺失日期补 0 输出连续序列。
     */
    private List<MetricsTrendPointDto> buildProjectInvocationTrendSeries(String projectId, int days, LocalDateTime startAt, LocalDateTime endAt) {
        Map<String, Long> perDay = new HashMap<>();
        for (ProjectMetricsQueryRepository.DailyInvocationProjection row : projectMetricsQueryRepository.countProjectDailyInvocations(projectId, startAt, endAt)) {
            // Periods are keyed by the string the query returns, so only rows whose period equals
            // a yyyy-MM-dd key below appear in the series.
            perDay.put(row.getPeriod(), row.getInvocationCount());
        }
        LocalDate endDay = endAt.toLocalDate();
        // Starts days − 1 before the end date, giving exactly days points even though the query
        // window started days × 24 hours earlier.
        LocalDate startDay = endDay.minusDays(days - 1L);
        List<MetricsTrendPointDto> trend = new ArrayList<>();
        for (LocalDate day = startDay; !day.isAfter(endDay); day = day.plusDays(1)) {
            String key = day.format(ISO_DAY);
            // The invocation count fills the second slot, which the platform series uses for new
            // users; the third slot is always 0 here.
            trend.add(new MetricsTrendPointDto(key, perDay.getOrDefault(key, 0L), 0L));
        }
        return trend;
    }

    /**
     * 构建项目统计上下文（项目guid/名称/归属组织ID/组织guid/创建时间）。
     */
    private ProjectMetricsContext buildProjectMetricsContext(String projectId) {
        Optional<Project> projectOptional = projectService.findById(projectId);
        String projectGuid = projectOptional.map(Project::getGuid)
                .filter(guid -> guid != null && !guid.isBlank()).orElse("");
        String projectName = projectOptional.map(Project::getName).orElse("N/A");

        // With no project, the collection id is empty, and that empty id is still passed to the
        // collection lookup.
        String collectionId = projectOptional.map(Project::getCollectionId).orElse("");
        String collectionGuid = projectCollectionService.findById(collectionId)
                .map(ProjectCollection::getGuid)
                .filter(guid -> guid != null && !guid.isBlank()).orElse("");
        String projectCreatedAt = projectOptional.map(Project::getDateCreated).orElse("");
        return new ProjectMetricsContext(projectGuid, projectName, collectionId, collectionGuid, projectCreatedAt);
    }

    /**
     * Per-request values resolved once in buildProjectMetricsContext and read by getProjectMetrics
     * for every repository call and summary field.
     */
    private record ProjectMetricsContext(
            String projectGuid,
            String projectName,
            String collectionId,
            String collectionGuid,
            String projectCreatedAt
    ) {
    }
}
