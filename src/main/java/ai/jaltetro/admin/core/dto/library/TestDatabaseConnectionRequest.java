/*
 * Wraps the single JDBC connection URI that a client submits to test a database connection.
 */
package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * 测试数据库连接请求
 */
@Schema(description = "测试数据库连接请求")
public class TestDatabaseConnectionRequest {

    /**
     * Only blankness is checked; the URI format and its driver are not validated here.
     */
    @NotBlank(message = "connectionUri 不能为空")
    @Schema(description = "完整的 JDBC 连接 URI，如 jdbc:mysql://host:port/db?user=xxx&password=xxx", requiredMode = Schema.RequiredMode.REQUIRED)
    private String connectionUri;

    public String getConnectionUri() {
        return connectionUri;
    }

    public void setConnectionUri(String connectionUri) {
        this.connectionUri = connectionUri;
    }
}
