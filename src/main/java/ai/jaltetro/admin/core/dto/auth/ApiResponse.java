/*
 * Wraps every API payload in a code, message and data triple. The static factories are the
 * intended way to build one. success fixes the code to 200. Each error overload resolves to the
 * two-argument int form, which sets data to null. So an error response carries only a code and a
 * message.
 */
package ai.jaltetro.admin.core.dto.auth;

import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.exception.UnifiedApiBusinessException;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 统一 API 响应体：code 为 200 表示成功，否则为 {@link ErrorCode} 中的错误码。
 */
@Schema(description = "Unified API response: code, message and data")
public class ApiResponse<T> {

    private int code;
    private String message;
    private T data;

    /**
     * Leaves code at 0 and message and data null until the setters run.
     */
    public ApiResponse() {
    }

    public ApiResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * For example, success(list) yields code 200, message "success" and data set to that list.
     */
    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(200, "success", data);
    }

    public static <T> ApiResponse<T> error(int code, String message) {
        return new ApiResponse<>(code, message, null);
    }

    /**
     * Uses the enum's default text; call the two-argument overload below to supply a different
     * message.
     */
    public static <T> ApiResponse<T> error(ErrorCode errorCode) {
        return error(errorCode.getCode(), errorCode.getDefaultMessage());
    }

    /**
     * Keeps the error code's number but replaces its default message with the given text.
     */
    public static <T> ApiResponse<T> error(ErrorCode errorCode, String message) {
        return error(errorCode.getCode(), message);
    }

    /**
     * Takes both the code and the message from the exception, so the message it resolves is the
     * one the client sees.
     */
    public static <T> ApiResponse<T> error(ApiBusinessException ex) {
        return error(ex.getErrorCode(), ex.getMessageToUse());
    }

    /**
     * Does the same as the overload above, for the unified exception type.
     */
    public static <T> ApiResponse<T> error(UnifiedApiBusinessException ex) {
        return error(ex.getErrorCode(), ex.getMessageToUse());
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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
