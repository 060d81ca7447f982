/*
 * Fallback handlers for exceptions not covered by a more specific handler. A constraint violation
 * gives a BAD_REQUEST body with a fixed message, and any other exception gives an INTERNAL_ERROR
 * body with a fixed message. Details go only to the log: warn level for violations, error level
 * otherwise.
 */
package ai.jaltetro.admin.core.exception;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.util.LoggerUtil;

import jakarta.validation.ConstraintViolationException;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 全局异常处理器
 */
@ControllerAdvice
public class GlobalExceptionHandler {

    private static final LoggerUtil log = LoggerUtil.of(GlobalExceptionHandler.class);

    /**
     * 处理约束校验异常
     */
    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseBody
    public ApiResponse<Void> handleConstraintViolation(ConstraintViolationException ex) {
        // The violation details are not placed in the response, so clients see only this fixed
        // text.
        String message = "Invalid request parameters";
        // The cast selects the logger overload that takes the exception as a Throwable, so the
        // stack trace is logged.
        log.warn("请求参数约束校验失败", (Throwable) ex);
        return ApiResponse.error(ErrorCode.BAD_REQUEST, message);
    }

    /**
     * 处理未知异常
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ApiResponse<Void> handleGenericException(Exception ex) {
        // This catch-all covers every exception not handled more specifically. It answers without
        // an explicit status; the exception's own message is only logged.
        log.error("未处理的异常", ex);
        return ApiResponse.error(ErrorCode.INTERNAL_ERROR, "Internal server error");
    }
}
