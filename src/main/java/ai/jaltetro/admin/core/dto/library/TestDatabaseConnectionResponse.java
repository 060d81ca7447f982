/*
 * Reports the outcome of a database connection test as a success flag, a message and an optional
 * server version. The ok and fail factories fix how the flag, the message and the version go
 * together, and the setters can change each one afterwards.
 */
package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 测试数据库连接响应
 */
@Schema(description = "测试数据库连接响应")
public class TestDatabaseConnectionResponse {

    @Schema(description = "连接是否成功")
    private boolean success;

    @Schema(description = "结果消息")
    private String message;

    @Schema(description = "数据库服务器版本（仅成功时返回）")
    private String serverVersion;

    /**
     * The no-argument form leaves success false, and message and serverVersion null, until setters
     * run.
     */
    public TestDatabaseConnectionResponse() {
    }

    public TestDatabaseConnectionResponse(boolean success, String message, String serverVersion) {
        this.success = success;
        this.message = message;
        this.serverVersion = serverVersion;
    }

    /**
     * Pairs success=true with the fixed message "Connection successful" and the given version,
     * which may itself be null.
     */
    public static TestDatabaseConnectionResponse ok(String serverVersion) {
        return new TestDatabaseConnectionResponse(true, "Connection successful", serverVersion);
    }

    /**
     * Sets success=false and forces serverVersion to null, so a failed result built here carries
     * no version.
     */
    public static TestDatabaseConnectionResponse fail(String message) {
        return new TestDatabaseConnectionResponse(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }
}
