/*
 * Reports the most recent schema migration recorded in Flyway's history table, or null when there
 * is none or the query fails, so callers never see a database exception from this service.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.dto.settings.FlywayInfoDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Flyway 数据库版本信息服务。
 * <p>中文注释：查询 Flyway 迁移历史表（flyway_schema_history），
 * 获取最新一条迁移记录的版本号与成功状态。
 * 通过 JdbcTemplate 直接查询 Flyway 元数据表。</p>
 *
 * @see FlywayInfoDto
 */
@Service
public class FlywayInfoService {

    private static final Logger logger = LoggerFactory.getLogger(FlywayInfoService.class);

    private final JdbcTemplate jdbcTemplate;

    /**
     * 构造 FlywayInfoService 实例。
     *
     * @param jdbcTemplate JDBC 模板，用于查询 Flyway 历史表（通过构造器注入）
     */
    public FlywayInfoService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 获取 Flyway 最新迁移记录的版本信息。
     * <p>中文注释：直接查询 flyway_schema_history 表，按 installed_rank 降序取第一条，
     * 即为最新一次迁移。若查询失败、无结果或版本号为空，返回 null。</p>
     *
     * @return 最新迁移版本信息，无迁移记录时返回 null
     */
    public FlywayInfoDto getLatestMigration() {
        try {
            // queryForObject expects exactly one row; the LIMIT keeps it to one, and an empty
            // table raises EmptyResultDataAccessException, which is caught below.
            FlywayInfoDto dto = jdbcTemplate.queryForObject(
                    "SELECT version, success, installed_on FROM flyway_schema_history ORDER BY installed_rank DESC LIMIT 1",
                    (rs, rowNum) -> {
                        FlywayInfoDto d = new FlywayInfoDto();
                        d.setVersion(rs.getString("version"));
                        // JDBC getBoolean returns false for an SQL NULL, so a null success column
                        // reads as a failed migration.
                        d.setSuccess(rs.getBoolean("success"));
                        // installed_on is read as a string, so its format is whatever the driver
                        // renders.
                        d.setInstalledOn(rs.getString("installed_on"));
                        return d;
                    });
            // A row with a null or blank version also counts as no result.
            if (dto == null || dto.getVersion() == null || dto.getVersion().isBlank()) {
                return null;
            }
            return dto;
        } catch (EmptyResultDataAccessException e) {
            // 表存在但无记录
            return null;
        } catch (Exception e) {
            // 表不存在或其他查询异常
            logger.warn("Failed to query flyway_schema_history table: {}", e.getMessage());
            return null;
        }
    }
}
