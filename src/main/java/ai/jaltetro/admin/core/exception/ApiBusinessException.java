/*
 * Carries an ErrorCode that ApiExceptionHandler turns into both the HTTP status and the body code.
 * getMessageToUse picks the text to show.
 */
package ai.jaltetro.admin.core.exception;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;

/**
 * 业务异常：{@link ApiExceptionHandler} 以错误码作为 HTTP 状态与响应体 code。
 */
public class ApiBusinessException extends RuntimeException {

    private final ErrorCode errorCode;

    /**
     * errorCode must not be null: its default message is read before the field is set.
     */
    public ApiBusinessException(ErrorCode errorCode) {
        super(errorCode.getDefaultMessage());
        this.errorCode = errorCode;
    }

    public ApiBusinessException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 自定义消息，为空时回退到错误码的默认消息。
     */
    public String getMessageToUse() {
        String message = getMessage();
        // Null comes from the two-argument constructor given null. A whitespace-only message such
        // as " " also falls back.
        return message == null || message.isBlank() ? errorCode.getDefaultMessage() : message;
    }
}
