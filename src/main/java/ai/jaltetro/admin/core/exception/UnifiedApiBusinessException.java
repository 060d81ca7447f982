/*
 * The unified variant carries an ErrorCode like ApiBusinessException. The code goes only into the
 * response body, never into the HTTP status.
 */
package ai.jaltetro.admin.core.exception;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;

/**
 * 统一业务异常：始终以 HTTP 200 返回，业务错误码只写入响应体 code。
 */
public class UnifiedApiBusinessException extends RuntimeException {

    private final ErrorCode errorCode;

    /**
     * errorCode must be non-null, since its default message becomes the exception message.
     */
    public UnifiedApiBusinessException(ErrorCode errorCode) {
        super(errorCode.getDefaultMessage());
        this.errorCode = errorCode;
    }

    public UnifiedApiBusinessException(ErrorCode errorCode, String message) {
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
        // Blank or null custom text falls back. For example, new UnifiedApiBusinessException(code,
        // "") reports code.getDefaultMessage().
        return message == null || message.isBlank() ? errorCode.getDefaultMessage() : message;
    }
}
