/*
 * Unit tests for the latest-migration lookup, with JdbcTemplate replaced by a Mockito mock. Every
 * stub matches queryForObject with any SQL string and any RowMapper, so the service's row-mapping
 * lambda never runs. Each test sets the returned DTO or exception directly and checks only the
 * handling after the query. The cases are a normal row, a failed-migration row, an empty table, a
 * null or blank version, an unexpected exception and a null result.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.dto.settings.FlywayInfoDto;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * FlywayInfoService 单元测试。
 * <p>中文注释：验证 Flyway 最新迁移信息查询的各场景，
 * 包括正常返回、无记录返回null、异常返回null。
 * 使用 Mockito 模拟 JdbcTemplate 避免对真实数据库的依赖。</p>
 *
 * @see FlywayInfoService
 */
class FlywayInfoServiceTest {

    /**
     * 测试场景：flyway_schema_history 表中存在迁移记录。
     * <p>中文注释：验证正常返回最新迁移信息，DTO 各字段正确填充。</p>
     */
    @Test
    void getLatestMigration_returnsDto_whenRecordExists() {
        // A fresh mock in each test keeps stubs from leaking between cases.
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        FlywayInfoDto expected = new FlywayInfoDto();
        expected.setVersion("1.5.10");
        expected.setSuccess(true);
        expected.setInstalledOn("2026-05-12 08:15:00");

        // any(RowMapper.class) selects the queryForObject(String, RowMapper) overload the service
        // calls; a stub on another overload would not match, and the mock would return null.
        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenReturn(expected);

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNotNull(result);
        // Because the mapper is bypassed, these asserts check that the service returns the stubbed
        // DTO unchanged when its version is non-blank.
        Assertions.assertEquals("1.5.10", result.getVersion());
        Assertions.assertTrue(result.getSuccess());
        Assertions.assertEquals("2026-05-12 08:15:00", result.getInstalledOn());
    }

    /**
     * 测试场景：最新迁移记录 success=false。
     * <p>中文注释：验证失败状态的正确返回。</p>
     */
    @Test
    void getLatestMigration_returnsDtoWithSuccessFalse_whenFailedMigration() {
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        FlywayInfoDto expected = new FlywayInfoDto();
        expected.setVersion("2.0.0");
        expected.setSuccess(false);
        expected.setInstalledOn("2026-05-13 10:30:00");

        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenReturn(expected);

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNotNull(result);
        Assertions.assertEquals("2.0.0", result.getVersion());
        // A failed migration is still returned rather than treated as missing; only the version
        // decides whether the DTO is kept.
        Assertions.assertFalse(result.getSuccess());
        Assertions.assertEquals("2026-05-13 10:30:00", result.getInstalledOn());
    }

    /**
     * 测试场景：flyway_schema_history 表存在但无记录。
     * <p>中文注释：EmptyResultDataAccessException 被捕获后返回 null。</p>
     */
    @Test
    void getLatestMigration_returnsNull_whenEmptyResult() {
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        // The exception's argument is the expected row count; the service's dedicated catch turns
        // it into null without logging.
        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenThrow(new EmptyResultDataAccessException(1));

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNull(result);
    }

    /**
     * 测试场景：查询返回 DTO 但 version 为 null。
     * <p>中文注释：防御性检查，version 为 null 或空白视为无有效迁移记录。</p>
     */
    @Test
    void getLatestMigration_returnsNull_whenDtoHasNullVersion() {
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        FlywayInfoDto dto = new FlywayInfoDto();
        // The null version reaches the getVersion() == null check, not the exception paths.
        dto.setVersion(null);
        dto.setSuccess(true);

        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenReturn(dto);

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNull(result);
    }

    /**
     * 测试场景：version 为空白字符串。
     * <p>中文注释：验证 blank 版本号也被视为无效。</p>
     */
    @Test
    void getLatestMigration_returnsNull_whenDtoHasBlankVersion() {
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        FlywayInfoDto dto = new FlywayInfoDto();
        // A whitespace-only version is rejected by isBlank, so the check needs no trimming.
        dto.setVersion("   ");
        dto.setSuccess(true);

        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenReturn(dto);

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNull(result);
    }

    /**
     * 测试场景：查询抛出未预期异常。
     * <p>中文注释：catch Exception 兜底，数据库连接异常等情况返回 null 而不抛出。</p>
     */
    @Test
    void getLatestMigration_returnsNull_whenUnexpectedException() {
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        // A plain RuntimeException falls to the generic catch, which logs a warning and returns
        // null.
        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenThrow(new RuntimeException("Connection refused"));

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNull(result);
    }

    /**
     * 测试场景：JdbcTemplate 返回 null。
     * <p>中文注释：防御 JdbcTemplate 返回 null 的极端情况。</p>
     */
    @Test
    void getLatestMigration_returnsNull_whenQueryReturnsNull() {
        JdbcTemplate jdbcTemplate = Mockito.mock(JdbcTemplate.class);
        // Exercises the dto == null guard; without it, getVersion() would throw, and the generic
        // catch would still return null but also log a warning.
        Mockito.when(jdbcTemplate.queryForObject(
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(RowMapper.class)))
                .thenReturn(null);

        FlywayInfoService service = new FlywayInfoService(jdbcTemplate);
        FlywayInfoDto result = service.getLatestMigration();

        Assertions.assertNull(result);
    }
}
