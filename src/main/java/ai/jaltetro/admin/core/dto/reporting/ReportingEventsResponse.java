/*
 * Builds the reply to an event-reporting call, with a success flag, a numeric code, a message, a
 * received count and an optional error text. The static factories fix the flag, code and message
 * for each outcome, so callers supply only the count or the error detail. Failure codes reuse HTTP
 * status numbers 400, 401 and 500, while success uses 0.
 */
package ai.jaltetro.admin.core.dto.reporting;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Reporting events response")
public class ReportingEventsResponse {

    @Schema(description = "Success flag", example = "true")
    private boolean success;

    @Schema(description = "Response code", example = "0")
    private int code;

    @Schema(description = "Response message", example = "事件已接收")
    private String message;

    /**
     * As an Integer this stays null after the no-argument constructor, while every factory sets a
     * number.
     */
    @Schema(description = "事件数量", example = "1")
    private Integer receivedCount;

    @Schema(description = "事件处理失败")
    private String error;

    public ReportingEventsResponse() {
    }

    public ReportingEventsResponse(boolean success, int code, String message, Integer receivedCount) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.receivedCount = receivedCount;
    }

    /**
     * Success leaves error null and reports the given count, e.g. success(3) gives success=true,
     * code=0 and receivedCount=3.
     */
    public static ReportingEventsResponse success(int receivedCount) {
        return new ReportingEventsResponse(true, 0, "事件已接收", receivedCount);
    }

    public static ReportingEventsResponse badRequest(String errorMessage) {
        // Each failure factory sets receivedCount to 0 and copies the caller's text into error,
        // keeping the fixed message as a short label.
        ReportingEventsResponse response = new ReportingEventsResponse(false, 400, "Bad request", 0);
        response.setError(errorMessage);
        return response;
    }

    public static ReportingEventsResponse unauthorized(String errorMessage) {
        ReportingEventsResponse response = new ReportingEventsResponse(false, 401, "Unauthorized", 0);
        response.setError(errorMessage);
        return response;
    }

    public static ReportingEventsResponse internalError(String errorMessage) {
        ReportingEventsResponse response = new ReportingEventsResponse(false, 500, "Event processing failed", 0);
        response.setError(errorMessage);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getReceivedCount() {
        return receivedCount;
    }

    public void setReceivedCount(Integer receivedCount) {
        this.receivedCount = receivedCount;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
