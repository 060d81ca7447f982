/*
 * Answers project dashboard metrics with MySQL native queries over two sources: reporting_events,
 * whose events JSON array is unrolled by JSON_TABLE into one row per event, and
 * asset_registry_info, which lists registered toolset, spec, skill and MCP entries. Several
 * queries repeat the same scope resolution. They gather entries owned by the project, shared
 * within the given collection, or registered at server level, then keep one entry per registry id
 * by priority. The tool-call queries then match each call's command name against
 * asset_command_scenario rows of those kept entries. Every event query uses a half-open window,
 * and results come back as scalars or as the nested projection interfaces.
 */
package ai.jaltetro.admin.core.repository.metrics;

import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extends the Spring Data marker interface instead of a CRUD repository, so callers get only the
 * query methods declared here. The entity type and Long id only bind the repository; every query
 * is native SQL that reads tables directly and returns counts or projections, not entities.
 */
@Repository
public interface ProjectMetricsQueryRepository
        extends org.springframework.data.repository.Repository<ReportingEventEntity, Long> {

    /**
     * Counts individual events, not reporting_events rows, because JSON_TABLE turns each element
     * of the events array into its own row; one row holding two res_install elements with
     * configType Toolset adds 2. Rows reach the project through their active workspace. The
     * numeric workspace id is cast to text and both sides are put under one collation, so MySQL
     * compares the strings instead of rejecting a mix. The window is half-open, so back-to-back
     * windows never share an event. Missing or unreadable JSON fields become NULL instead of
     * failing the query, and the filters then exclude them.
     */
    @Query(value = """
        SELECT COUNT(*)
        FROM reporting_events re
        JOIN workspaces w ON CAST(w.id AS CHAR) COLLATE utf8mb4_unicode_ci = re.active_workspace_id COLLATE utf8mb4_unicode_ci
        JOIN JSON_TABLE(
            re.events, '$[*]'
            COLUMNS (
                event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                config_type VARCHAR(64) PATH '$.configType' NULL ON EMPTY NULL ON ERROR
            )
        ) e
        WHERE w.project_id = :projectId
          AND re.event_timestamp >= :startAt
          AND re.event_timestamp < :endAt
          AND e.event_type = 'res_install'
          AND LOWER(COALESCE(e.config_type, '')) = 'toolset'
        """, nativeQuery = true)
    long countProjectResInstallEvents(
        @Param("projectId") String projectId,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Resolves visible registry entries in three tiers, each limited to the four config types
     * compared in lower case. Priority 1 covers entries affiliated with projectGuid; 2 covers
     * shared entries of collectionGuid that belong to no project or to another one; 3 covers
     * server-level entries. ROW_NUMBER keeps one entry per registry id and type, lowest priority
     * first and lowest entry id on ties: registry R listed as project entry 40 and server entry 7
     * keeps 40. Without GROUP BY the aggregate always yields one row, and COALESCE turns sums over
     * no entries into 0.
     */
    @Query(value = """
        WITH scope_registry AS (
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   1 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_project COLLATE utf8mb4_unicode_ci = :projectGuid COLLATE utf8mb4_unicode_ci
              AND LOWER(COALESCE(ari.config_type, '')) IN ('toolset', 'spec', 'skill', 'mcp')
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   2 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_organization COLLATE utf8mb4_unicode_ci = :collectionGuid COLLATE utf8mb4_unicode_ci
              AND COALESCE(ari.is_share, 0) = 1
              AND (ari.affiliated_project IS NULL
                OR ari.affiliated_project COLLATE utf8mb4_unicode_ci <> :projectGuid COLLATE utf8mb4_unicode_ci)
              AND LOWER(COALESCE(ari.config_type, '')) IN ('toolset', 'spec', 'skill', 'mcp')
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   3 AS priority
            FROM asset_registry_info ari
            WHERE LOWER(COALESCE(ari.registry_level, '')) = 'server'
              AND LOWER(COALESCE(ari.config_type, '')) IN ('toolset', 'spec', 'skill', 'mcp')
        ),
        deduped_registry AS (
            SELECT ranked.registry_entry_id,
                   ranked.registry_id,
                   ranked.config_type
            FROM (
                SELECT sr.registry_entry_id,
                       sr.registry_id,
                       sr.config_type,
                       ROW_NUMBER() OVER (
                           PARTITION BY sr.registry_id, sr.config_type
                           ORDER BY sr.priority ASC, sr.registry_entry_id ASC
                       ) AS rn
                FROM scope_registry sr
            ) ranked
            WHERE ranked.rn = 1
        ),
        toolset_command_counts AS (
            SELECT dr.registry_id,
                   COUNT(DISTINCT acs.command) AS slash_command_count
            FROM deduped_registry dr
            JOIN asset_command_scenario acs
              ON acs.registry_id = dr.registry_entry_id
            WHERE dr.config_type = 'toolset'
            GROUP BY dr.registry_id
        )
        SELECT
            COALESCE(SUM(CASE WHEN dr.config_type = 'toolset' THEN 1 ELSE 0 END), 0) AS total_toolsets,
            COALESCE(SUM(CASE WHEN dr.config_type = 'toolset' THEN 1 ELSE 0 END), 0) AS total_toolset_versions,
            COALESCE(SUM(CASE WHEN dr.config_type = 'spec' THEN 1 ELSE 0 END), 0) AS total_specs,
            COALESCE(SUM(CASE WHEN dr.config_type = 'skill' THEN 1 ELSE 0 END), 0) AS total_skills,
            COALESCE(SUM(CASE WHEN dr.config_type = 'mcp' THEN 1 ELSE 0 END), 0) AS total_mcps,
            COALESCE(SUM(COALESCE(tcc.slash_command_count, 0)), 0) AS total_slash_commands
        FROM deduped_registry dr
        LEFT JOIN toolset_command_counts tcc ON tcc.registry_id COLLATE utf8mb4_unicode_ci = dr.registry_id COLLATE utf8mb4_unicode_ci
        """, nativeQuery = true)
    ProjectScopeKpiProjection aggregateProjectScopeKpi(
        @Param("projectGuid") String projectGuid,
        @Param("collectionGuid") String collectionGuid);

    /**
     * Uses the same three-tier toolset scope but keeps only registry ids. Ties within one priority
     * are ordered arbitrarily, yet they share the registry id that is the only column kept, so the
     * pick does not change the result. Each res_install element whose configType is toolset in any
     * letter case, and whose registry_id equals a kept toolset id under the shared collation, is
     * counted. Scope here comes from that registry match rather than from workspaces, and elements
     * without a registry_id are excluded before the join.
     */
    @Query(value = """
        WITH scope_registry AS (
            SELECT ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   1 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_project COLLATE utf8mb4_unicode_ci = :projectGuid COLLATE utf8mb4_unicode_ci
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   2 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_organization COLLATE utf8mb4_unicode_ci = :collectionGuid COLLATE utf8mb4_unicode_ci
              AND COALESCE(ari.is_share, 0) = 1
              AND (ari.affiliated_project IS NULL
                OR ari.affiliated_project COLLATE utf8mb4_unicode_ci <> :projectGuid COLLATE utf8mb4_unicode_ci)
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   3 AS priority
            FROM asset_registry_info ari
            WHERE LOWER(COALESCE(ari.registry_level, '')) = 'server'
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
        ),
        deduped_toolsets AS (
            SELECT ranked.registry_id
            FROM (
                SELECT sr.registry_id,
                       ROW_NUMBER() OVER (
                           PARTITION BY sr.registry_id, sr.config_type
                           ORDER BY sr.priority ASC
                       ) AS rn
                FROM scope_registry sr
            ) ranked
            WHERE ranked.rn = 1
        )
        SELECT COUNT(*)
        FROM reporting_events re
        JOIN JSON_TABLE(
            re.events, '$[*]'
            COLUMNS (
                event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                registry_id VARCHAR(255) PATH '$.registry_id' NULL ON EMPTY NULL ON ERROR,
                config_type VARCHAR(64) PATH '$.configType' NULL ON EMPTY NULL ON ERROR
            )
        ) e
        JOIN deduped_toolsets dt
          ON dt.registry_id COLLATE utf8mb4_unicode_ci = e.registry_id COLLATE utf8mb4_unicode_ci
        WHERE re.event_timestamp >= :startAt
          AND re.event_timestamp < :endAt
          AND e.event_type = 'res_install'
          AND LOWER(COALESCE(e.config_type, '')) = 'toolset'
          AND e.registry_id IS NOT NULL
        """, nativeQuery = true)
    long countProjectResInstallEventsInScope(
        @Param("projectId") String projectId,
        @Param("projectGuid") String projectGuid,
        @Param("collectionGuid") String collectionGuid,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Counts every tool_call element in all reporting_events rows stamped inside the half-open
     * window. A row with four tool_call elements adds 4. Elements whose type is missing or
     * unreadable become NULL and drop out.
     */
    @Query(value = """
        SELECT COUNT(*)
        FROM reporting_events re
        JOIN JSON_TABLE(
            re.events, '$[*]'
            COLUMNS (
                event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR
            )
        ) e
        WHERE re.event_timestamp >= :startAt
          AND re.event_timestamp < :endAt
          AND e.event_type = 'tool_call'
        """, nativeQuery = true)
    long countProjectToolCallEvents(
        @Param("projectId") String projectId,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Narrows tool_call counting to rows whose active workspace belongs to projectId and to
     * elements whose data.status equals success in any letter case. A missing status becomes an
     * empty string and is excluded, so the result never exceeds the same count taken without the
     * status filter.
     */
    @Query(value = """
        SELECT COUNT(*)
        FROM reporting_events re
        JOIN workspaces w ON CAST(w.id AS CHAR) COLLATE utf8mb4_unicode_ci = re.active_workspace_id COLLATE utf8mb4_unicode_ci
        JOIN JSON_TABLE(
            re.events, '$[*]'
            COLUMNS (
                event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                event_status VARCHAR(32) PATH '$.data.status' NULL ON EMPTY NULL ON ERROR
            )
        ) e
        WHERE w.project_id = :projectId
          AND re.event_timestamp >= :startAt
          AND re.event_timestamp < :endAt
          AND e.event_type = 'tool_call'
          AND LOWER(COALESCE(e.event_status, '')) = 'success'
        """, nativeQuery = true)
    long countProjectSuccessfulToolCallEvents(
        @Param("projectId") String projectId,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Averages data.duration over tool_call elements in the window. Elements whose duration is
     * missing, or cannot be read as a DOUBLE, become NULL and are skipped. The return is a boxed
     * Double because AVG over no rows yields SQL NULL, which arrives as null rather than 0.
     * Example: durations 120, 80 and one missing value average to 100.
     */
    @Query(value = """
        SELECT AVG(e.duration_ms)
        FROM reporting_events re
        JOIN JSON_TABLE(
            re.events, '$[*]'
            COLUMNS (
                event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                duration_ms DOUBLE PATH '$.data.duration' NULL ON EMPTY NULL ON ERROR
            )
        ) e
        WHERE re.event_timestamp >= :startAt
          AND re.event_timestamp < :endAt
          AND e.event_type = 'tool_call'
          AND e.duration_ms IS NOT NULL
        """, nativeQuery = true)
    Double averageProjectToolCallDurationMs(
        @Param("projectId") String projectId,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Counts how many in-scope toolsets were invoked in the window. command_events keeps each
     * tool_call element carrying data.toolArgs.commandName, identified by its reporting row id
     * plus its FOR ORDINALITY position, which stays unique when one row holds several calls.
     * mapped pairs each call with asset_command_scenario rows of kept toolset entries whose
     * command equals the name byte for byte, so letter case must match. The lone ON clause ties
     * call, kept entry and scenario row together. rn = 1 keeps the lowest scenario id: /deploy
     * defined by toolset A (scenario id 5) and toolset B (id 9) credits only A.
     */
    @Query(value = """
        WITH scope_registry AS (
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   1 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_project COLLATE utf8mb4_unicode_ci = :projectGuid COLLATE utf8mb4_unicode_ci
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   2 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_organization COLLATE utf8mb4_unicode_ci = :collectionGuid COLLATE utf8mb4_unicode_ci
              AND COALESCE(ari.is_share, 0) = 1
              AND (ari.affiliated_project IS NULL
                OR ari.affiliated_project COLLATE utf8mb4_unicode_ci <> :projectGuid COLLATE utf8mb4_unicode_ci)
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   3 AS priority
            FROM asset_registry_info ari
            WHERE LOWER(COALESCE(ari.registry_level, '')) = 'server'
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
        ),
        deduped_toolsets AS (
            SELECT ranked.registry_id,
                   ranked.registry_entry_id
            FROM (
                SELECT sr.registry_id,
                       sr.registry_entry_id,
                       ROW_NUMBER() OVER (
                           PARTITION BY sr.registry_id, sr.config_type
                           ORDER BY sr.priority ASC, sr.registry_entry_id ASC
                       ) AS rn
                FROM scope_registry sr
            ) ranked
            WHERE ranked.rn = 1
        ),
        command_events AS (
            SELECT re.id AS event_row_id,
                   e.event_ordinal,
                   e.command_name
            FROM reporting_events re
            JOIN JSON_TABLE(
                re.events, '$[*]'
                COLUMNS (
                    event_ordinal FOR ORDINALITY,
                    event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                    command_name VARCHAR(255) PATH '$.data.toolArgs.commandName' NULL ON EMPTY NULL ON ERROR
                )
            ) e
            WHERE re.event_timestamp >= :startAt
              AND re.event_timestamp < :endAt
              AND e.event_type = 'tool_call'
              AND e.command_name IS NOT NULL
        ),
        mapped AS (
            SELECT ce.event_row_id,
                   ce.event_ordinal,
                   dt.registry_id AS toolset_registry_id,
                   ROW_NUMBER() OVER (
                       PARTITION BY ce.event_row_id, ce.event_ordinal
                       ORDER BY acs.id ASC
                   ) AS rn
            FROM command_events ce
            JOIN deduped_toolsets dt
            JOIN asset_command_scenario acs
              ON acs.registry_id = dt.registry_entry_id
             AND BINARY acs.command = BINARY ce.command_name
        )
        SELECT COUNT(DISTINCT mapped.toolset_registry_id)
        FROM mapped
        WHERE mapped.rn = 1
        """, nativeQuery = true)
    long countUsedProjectToolsets(
        @Param("projectId") String projectId,
        @Param("projectGuid") String projectGuid,
        @Param("collectionGuid") String collectionGuid,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Reuses the scope and call-matching steps of countUsedProjectToolsets, but groups each call's
     * winning match by its scenario label instead of its toolset. A NULL scenario is reported as
     * unknown. Calls whose command matches no kept toolset drop out entirely rather than landing
     * in unknown. Rows come back largest count first, and the query fixes no order among equal
     * counts. Example: calls mapped to build, build and NULL yield build 2, then unknown 1.
     */
    @Query(value = """
        WITH scope_registry AS (
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   1 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_project COLLATE utf8mb4_unicode_ci = :projectGuid COLLATE utf8mb4_unicode_ci
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   2 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_organization COLLATE utf8mb4_unicode_ci = :collectionGuid COLLATE utf8mb4_unicode_ci
              AND COALESCE(ari.is_share, 0) = 1
              AND (ari.affiliated_project IS NULL
                OR ari.affiliated_project COLLATE utf8mb4_unicode_ci <> :projectGuid COLLATE utf8mb4_unicode_ci)
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   3 AS priority
            FROM asset_registry_info ari
            WHERE LOWER(COALESCE(ari.registry_level, '')) = 'server'
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
        ),
        deduped_toolsets AS (
            SELECT ranked.registry_id,
                   ranked.registry_entry_id
            FROM (
                SELECT sr.registry_id,
                       sr.registry_entry_id,
                       ROW_NUMBER() OVER (
                           PARTITION BY sr.registry_id, sr.config_type
                           ORDER BY sr.priority ASC, sr.registry_entry_id ASC
                       ) AS rn
                FROM scope_registry sr
            ) ranked
            WHERE ranked.rn = 1
        ),
        command_events AS (
            SELECT re.id AS event_row_id,
                   e.event_ordinal,
                   e.command_name
            FROM reporting_events re
            JOIN JSON_TABLE(
                re.events, '$[*]'
                COLUMNS (
                    event_ordinal FOR ORDINALITY,
                    event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                    command_name VARCHAR(255) PATH '$.data.toolArgs.commandName' NULL ON EMPTY NULL ON ERROR
                )
            ) e
            WHERE re.event_timestamp >= :startAt
              AND re.event_timestamp < :endAt
              AND e.event_type = 'tool_call'
              AND e.command_name IS NOT NULL
        ),
        mapped AS (
            SELECT ce.event_row_id,
                   ce.event_ordinal,
                   acs.scenario,
                   ROW_NUMBER() OVER (
                       PARTITION BY ce.event_row_id, ce.event_ordinal
                       ORDER BY acs.id ASC
                   ) AS rn
            FROM command_events ce
            JOIN deduped_toolsets dt
            JOIN asset_command_scenario acs
              ON acs.registry_id = dt.registry_entry_id
             AND BINARY acs.command = BINARY ce.command_name
        )
        SELECT COALESCE(mapped.scenario, 'unknown') AS scenario,
               COUNT(*) AS call_count
        FROM mapped
        WHERE mapped.rn = 1
        GROUP BY COALESCE(mapped.scenario, 'unknown')
        ORDER BY call_count DESC
        """, nativeQuery = true)
    List<ScenarioCountProjection> countProjectScenarioDistribution(
        @Param("projectId") String projectId,
        @Param("projectGuid") String projectGuid,
        @Param("collectionGuid") String collectionGuid,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Buckets tool_call elements by the calendar day of their reporting row's timestamp. The day
     * is formatted as a zero-padded year-month-day string, so sorting the text ascending is also
     * chronological. All elements of one row share that row's timestamp, so the row, not each
     * event, decides the bucket. Days without calls produce no row at all.
     */
    @Query(value = """
        SELECT DATE_FORMAT(re.event_timestamp, '%Y-%m-%d') AS period,
               COUNT(*) AS invocation_count
        FROM reporting_events re
        JOIN JSON_TABLE(
            re.events, '$[*]'
            COLUMNS (
                event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR
            )
        ) e
        WHERE re.event_timestamp >= :startAt
          AND re.event_timestamp < :endAt
          AND e.event_type = 'tool_call'
        GROUP BY DATE_FORMAT(re.event_timestamp, '%Y-%m-%d')
        ORDER BY period ASC
        """, nativeQuery = true)
    List<DailyInvocationProjection> countProjectDailyInvocations(
        @Param("projectId") String projectId,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt);

    /**
     * Gives the total row count for the paged toolset list. It applies the same three-tier scope,
     * per-registry deduplication and keyword filter as findProjectToolsetUsageRows, so the two
     * agree only while those parts are edited together. A null or empty keyword matches
     * everything. Otherwise the name must contain the keyword ignoring case, with a null name
     * treated as empty. Percent and underscore in the keyword still act as LIKE wildcards. No time
     * window applies, since the count depends only on registry rows.
     */
    @Query(value = """
        WITH scope_registry AS (
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   ari.name AS name,
                   1 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_project COLLATE utf8mb4_unicode_ci = :projectGuid COLLATE utf8mb4_unicode_ci
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   ari.name AS name,
                   2 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_organization COLLATE utf8mb4_unicode_ci = :collectionGuid COLLATE utf8mb4_unicode_ci
              AND COALESCE(ari.is_share, 0) = 1
              AND (ari.affiliated_project IS NULL
                OR ari.affiliated_project COLLATE utf8mb4_unicode_ci <> :projectGuid COLLATE utf8mb4_unicode_ci)
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   ari.name AS name,
                   3 AS priority
            FROM asset_registry_info ari
            WHERE LOWER(COALESCE(ari.registry_level, '')) = 'server'
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
        ),
        deduped_toolsets AS (
            SELECT ranked.registry_id,
                   ranked.name
            FROM (
                SELECT sr.registry_id,
                       sr.name,
                       ROW_NUMBER() OVER (
                           PARTITION BY sr.registry_id, sr.config_type
                           ORDER BY sr.priority ASC, sr.registry_entry_id ASC
                       ) AS rn
                FROM scope_registry sr
            ) ranked
            WHERE ranked.rn = 1
        )
        SELECT COUNT(*)
        FROM deduped_toolsets dt
        WHERE (:keyword IS NULL OR :keyword = '' OR LOWER(COALESCE(dt.name, '')) LIKE CONCAT('%', LOWER(:keyword), '%'))
        """, nativeQuery = true)
    long countProjectToolsetRows(
        @Param("projectGuid") String projectGuid,
        @Param("collectionGuid") String collectionGuid,
        @Param("keyword") String keyword);

    /**
     * Lists one page of in-scope toolsets with two window statistics. download_stats counts
     * res_install toolset events per registry id, keeping only ids that match a kept toolset.
     * usage_stats counts calls credited to each toolset by the same byte-exact command mapping and
     * lowest-scenario-id tie-break as countUsedProjectToolsets. Both are left-joined, so unused
     * toolsets still appear with zeros. Rows sort by usage descending, downloads descending, then
     * name ascending, and LIMIT with OFFSET cut the page: limit 10 with offset 20 returns rows 21
     * to 30. A null version comes back as an empty string.
     */
    @Query(value = """
        WITH scope_registry AS (
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   ari.name AS name,
                   COALESCE(ari.version, '') AS version,
                   1 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_project COLLATE utf8mb4_unicode_ci = :projectGuid COLLATE utf8mb4_unicode_ci
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   ari.name AS name,
                   COALESCE(ari.version, '') AS version,
                   2 AS priority
            FROM asset_registry_info ari
            WHERE ari.affiliated_organization COLLATE utf8mb4_unicode_ci = :collectionGuid COLLATE utf8mb4_unicode_ci
              AND COALESCE(ari.is_share, 0) = 1
              AND (ari.affiliated_project IS NULL
                OR ari.affiliated_project COLLATE utf8mb4_unicode_ci <> :projectGuid COLLATE utf8mb4_unicode_ci)
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
            UNION ALL
            SELECT ari.id AS registry_entry_id,
                   ari.registry_id AS registry_id,
                   LOWER(COALESCE(ari.config_type, '')) AS config_type,
                   ari.name AS name,
                   COALESCE(ari.version, '') AS version,
                   3 AS priority
            FROM asset_registry_info ari
            WHERE LOWER(COALESCE(ari.registry_level, '')) = 'server'
              AND LOWER(COALESCE(ari.config_type, '')) = 'toolset'
        ),
        deduped_toolsets AS (
            SELECT ranked.registry_id,
                   ranked.registry_entry_id,
                   ranked.name,
                   ranked.version
            FROM (
                SELECT sr.registry_id,
                       sr.registry_entry_id,
                       sr.name,
                       sr.version,
                       ROW_NUMBER() OVER (
                           PARTITION BY sr.registry_id, sr.config_type
                           ORDER BY sr.priority ASC, sr.registry_entry_id ASC
                       ) AS rn
                FROM scope_registry sr
            ) ranked
            WHERE ranked.rn = 1
        ),
        download_stats AS (
            SELECT e.registry_id COLLATE utf8mb4_unicode_ci AS registry_id, COUNT(*) AS download_count
            FROM reporting_events re
            JOIN JSON_TABLE(
                re.events, '$[*]'
                COLUMNS (
                    event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                    registry_id VARCHAR(255) PATH '$.registry_id' NULL ON EMPTY NULL ON ERROR,
                    config_type VARCHAR(64) PATH '$.configType' NULL ON EMPTY NULL ON ERROR
                )
            ) e
            WHERE re.event_timestamp >= :startAt
              AND re.event_timestamp < :endAt
              AND e.event_type = 'res_install'
              AND LOWER(COALESCE(e.config_type, '')) = 'toolset'
              AND e.registry_id IS NOT NULL
              AND EXISTS (
                  SELECT 1
                  FROM deduped_toolsets dt
                  WHERE dt.registry_id COLLATE utf8mb4_unicode_ci = e.registry_id COLLATE utf8mb4_unicode_ci
              )
            GROUP BY e.registry_id
        ),
        command_events AS (
            SELECT re.id AS event_row_id,
                   e.event_ordinal,
                   e.command_name
            FROM reporting_events re
            JOIN JSON_TABLE(
                re.events, '$[*]'
                COLUMNS (
                    event_ordinal FOR ORDINALITY,
                    event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,
                    command_name VARCHAR(255) PATH '$.data.toolArgs.commandName' NULL ON EMPTY NULL ON ERROR
                )
            ) e
            WHERE re.event_timestamp >= :startAt
              AND re.event_timestamp < :endAt
              AND e.event_type = 'tool_call'
              AND e.command_name IS NOT NULL
        ),
        mapped AS (
            SELECT ce.event_row_id,
                   ce.event_ordinal,
                   dt.registry_id AS toolset_registry_id,
                   ROW_NUMBER() OVER (
                       PARTITION BY ce.event_row_id, ce.event_ordinal
                       ORDER BY acs.id ASC
                   ) AS rn
            FROM command_events ce
            JOIN deduped_toolsets dt
            JOIN asset_command_scenario acs
              ON acs.registry_id = dt.registry_entry_id
             AND BINARY acs.command = BINARY ce.command_name
        ),
        usage_stats AS (
            SELECT mapped.toolset_registry_id AS registry_id, COUNT(*) AS usage_count
            FROM mapped
            WHERE mapped.rn = 1
            GROUP BY mapped.toolset_registry_id
        )
        SELECT dt.registry_id AS registry_id,
               dt.name AS name,
               dt.version AS version,
               COALESCE(ds.download_count, 0) AS download_count,
               COALESCE(us.usage_count, 0) AS usage_count
        FROM deduped_toolsets dt
        LEFT JOIN download_stats ds ON ds.registry_id COLLATE utf8mb4_unicode_ci = dt.registry_id COLLATE utf8mb4_unicode_ci
        LEFT JOIN usage_stats us ON us.registry_id COLLATE utf8mb4_unicode_ci = dt.registry_id COLLATE utf8mb4_unicode_ci
        WHERE (:keyword IS NULL OR :keyword = '' OR LOWER(COALESCE(dt.name, '')) LIKE CONCAT('%', LOWER(:keyword), '%'))
        ORDER BY COALESCE(us.usage_count, 0) DESC, COALESCE(ds.download_count, 0) DESC, dt.name ASC
        LIMIT :limit OFFSET :offset
        """, nativeQuery = true)
    List<ProjectToolsetUsageProjection> findProjectToolsetUsageRows(
        @Param("projectId") String projectId,
        @Param("projectGuid") String projectGuid,
        @Param("collectionGuid") String collectionGuid,
        @Param("startAt") LocalDateTime startAt,
        @Param("endAt") LocalDateTime endAt,
        @Param("keyword") String keyword,
        @Param("limit") int limit,
        @Param("offset") int offset);

    /**
     * One row of countProjectScenarioDistribution: a scenario label, never null because the query
     * substitutes unknown, and the number of calls credited to it.
     */
    interface ScenarioCountProjection {
        String getScenario();
        long getCallCount();
    }

    /**
     * One page row of findProjectToolsetUsageRows. Both counts default to 0 when the toolset had
     * no matching events in the window, and version is empty rather than null when the entry has
     * none.
     */
    interface ProjectToolsetUsageProjection {
        /**
         * The textual registry id shared by every tier entry this row stands for, not the numeric
         * entry id used to join scenarios.
         */
        String getRegistryId();
        /**
         * Taken from the entry that won deduplication, so a project-level name is shown over a
         * shared or server-level one.
         */
        String getName();
        String getVersion();
        long getDownloadCount();
        long getUsageCount();
    }

    /**
     * Single-row result of aggregateProjectScopeKpi. Each total counts deduplicated entries, so a
     * registry id and type visible through several tiers is counted once.
     */
    interface ProjectScopeKpiProjection {
        long getTotalToolsets();
        long getTotalToolsetVersions();
        long getTotalSpecs();
        long getTotalSkills();
        long getTotalMcps();
        /**
         * Sum over kept toolsets of their distinct command strings. The same command in two
         * toolsets counts twice, while repeats within one toolset count once.
         */
        long getTotalSlashCommands();
    }

    /**
     * Row of countProjectDailyInvocations: the day as a year-month-day string and the number of
     * tool_call elements in rows stamped that day.
     */
    interface DailyInvocationProjection {
        String getPeriod();
        long getInvocationCount();
    }
}
