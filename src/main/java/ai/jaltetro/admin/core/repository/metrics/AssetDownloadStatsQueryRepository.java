package ai.jaltetro.admin.core.repository.metrics;

import ai.jaltetro.admin.core.entity.reporting.ReportingEventEntity;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Read-only query repository for asset download statistics.
 *
 * <p>Uses native MySQL JSON_TABLE to count install events ("res_install") from the
 * {@code events} JSON array stored in {@code reporting_events}.
 *
 * <p>This repository does not persist events; it is query-only (no save/delete operations).
 */
@Repository
public interface AssetDownloadStatsQueryRepository
        extends org.springframework.data.repository.Repository<ReportingEventEntity, Long> {

        /**
         * Each row's events array is expanded into one row per element, so a row holding several
         * matching installs counts several times. A missing or malformed type or registry_id
         * becomes NULL and is never counted; a null registryId matches nothing and yields 0.
         */
        @Query(value =
                "SELECT COUNT(*) AS download_count\n" +
                "FROM reporting_events re\n" +
                "JOIN JSON_TABLE(\n" +
                "    re.events, '$[*]'\n" +
                "    COLUMNS (\n" +
                "        event_type VARCHAR(32) PATH '$.type' NULL ON EMPTY NULL ON ERROR,\n" +
                "        registry_id VARCHAR(255) PATH '$.registry_id' NULL ON EMPTY NULL ON ERROR\n" +
                "    )\n" +
                ") e\n" +
                "WHERE e.event_type = 'res_install'\n" +
                "  AND e.registry_id IS NOT NULL\n" +
                "  AND e.registry_id = :registryId\n",
                nativeQuery = true)
        long countDownloadsByRegistryId(@Param("registryId") String registryId);
}
