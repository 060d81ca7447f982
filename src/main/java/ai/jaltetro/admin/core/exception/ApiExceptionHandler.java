/*
 * Turns exceptions thrown by REST controllers into ApiResponse error bodies and picks the HTTP
 * status for each exception type. Unified business exceptions always answer 200 and carry their
 * code in the body. Plain business exceptions use their code as the HTTP status, and status
 * exceptions keep their own status. Unreadable bodies and validation failures answer 400, except
 * validation on the login and register paths, which answers 200 with a business code. Server-range
 * codes are logged at error level with the stack trace, and all other codes at warn.
 */
package ai.jaltetro.admin.core.exception;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

/**
 * API异常处理器
 * 统一处理业务异常
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    /**
     * Shared by every handler here.
     */
    private static final LoggerUtil log = LoggerUtil.of(ApiExceptionHandler.class);

    /**
     * 处理统一 API 业务异常：始终 HTTP 200，将业务错误码写入响应体 {@code code}。
     */
    @ExceptionHandler(UnifiedApiBusinessException.class)
    public ResponseEntity<ApiResponse<Void>> handleUnifiedApiBusinessException(UnifiedApiBusinessException ex) {
        int businessCode = ex.getErrorCode().getCode();
        // Only codes 500 through 599 count as server errors here, so a code such as 404 or 600 is
        // logged at warn.
        if (businessCode >= 500 && businessCode <= 599) {
            log.error("统一API业务异常 - errorCode={}, message={}",
                    new Object[]{ex.getErrorCode(), ex.getMessageToUse()}, ex);
        } else {
            log.warn("统一API业务异常 - errorCode={}, message={}", ex.getErrorCode(), ex.getMessageToUse());
        }
        return ResponseEntity.ok(ApiResponse.error(ex));
    }

    /**
     * 处理 {@link ApiBusinessException}：HTTP 状态与响应体 {@code code} 均取自 {@link ApiBusinessException#getErrorCode()} 内 code。
     */
    @ExceptionHandler(ApiBusinessException.class)
    public ResponseEntity<ApiResponse<Void>> handleApiBusinessException(ApiBusinessException ex) {
        // The business code is used as the HTTP status, so every ErrorCode thrown this way must be
        // a code that can serve as an HTTP status.
        int status = ex.getErrorCode().getCode();

        // Unlike the unified handler this has no upper bound, so any code from 500 upward is
        // logged at error.
        if (status >= 500) {
            log.error("API业务异常 - errorCode={}, message={}",
                    new Object[]{ex.getErrorCode(), ex.getMessageToUse()}, ex);
        } else {
            log.warn("API业务异常 - errorCode={}, message={}", ex.getErrorCode(), ex.getMessageToUse());
        }
        
        return ResponseEntity.status(status).body(ApiResponse.error(ex));
    }

    /**
     * 处理 {@link ResponseStatusException}（如上下文结果的预览/下载）：HTTP 状态与响应体 {@code code} 均取自异常状态。
     */
    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ApiResponse<Void>> handleResponseStatusException(ResponseStatusException ex) {
        int status = ex.getStatusCode().value();
        log.warn("请求处理失败 - status={}, reason={}", status, ex.getReason());
        // With no reason the standard phrase for the status is used, for example 404 gives "Not
        // Found".
        String message = ex.getReason() != null ? ex.getReason() : HttpStatus.valueOf(status).getReasonPhrase();
        return ResponseEntity.status(status).body(ApiResponse.error(status, message));
    }

    /**
     * 处理非法 JSON / 枚举取值等导致的请求体解析失败，返回 HTTP 400。
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiResponse<Void>> handleHttpMessageNotReadable(HttpMessageNotReadableException ex) {
        Throwable cause = ex.getCause();
        // Only a value that cannot be converted to its target type gets a message naming the
        // field; other causes, such as malformed JSON, get the generic message.
        if (cause instanceof InvalidFormatException invalidFormat) {
            String field = extractLastFieldName(invalidFormat);
            // For example, a bad value at a path ending in field "status" gives "status 参数格式不正确".
            String msg = (field != null && !field.isBlank()) ? field + " 参数格式不正确" : "请求体解析失败";
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(ApiResponse.error(ErrorCode.BAD_REQUEST, msg));
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(ErrorCode.BAD_REQUEST, "请求体解析失败"));
    }

    /**
     * 处理 @Valid 校验异常
     * 返回 HTTP 400 状态码
     *
     * 注意：登录 / 注册接口始终返回 HTTP 200，并写入业务错误码体；
     * 其余接口仍返回 HTTP 400 与 {@link ErrorCode#BAD_REQUEST}。
     */
    @ExceptionHandler({MethodArgumentNotValidException.class, BindException.class})
    public ResponseEntity<ApiResponse<Void>> handleValidationException(Exception ex,
            HttpServletRequest request) {
        // Both branches build the same list of "field: message" pairs joined by "; ". Object-level
        // errors are left out, so the result can be empty.
        String msg = ex instanceof MethodArgumentNotValidException manv
                ? manv.getBindingResult().getFieldErrors().stream()
                        .map(err -> err.getField() + ": " + err.getDefaultMessage())
                        .collect(Collectors.joining("; "))
                : ((BindException) ex).getBindingResult().getFieldErrors().stream()
                        .map(err -> err.getField() + ": " + err.getDefaultMessage())
                        .collect(Collectors.joining("; "));
        // Covers the empty case, when binding failed only on non-field errors.
        if (msg == null || msg.isBlank()) {
            msg = "参数校验失败";
        }
        if (isAuthLoginOrRegisterPath(request)) {
            ErrorCode errorCode = ErrorCode.BAD_REQUEST;
            // Only request-body validation can map to the password code; a BindException from
            // query or form binding stays BAD_REQUEST.
            if (ex instanceof MethodArgumentNotValidException manv) {
                errorCode = resolveAuthPublicPasswordSizeCode(manv);
            }
            return ResponseEntity.ok(ApiResponse.error(errorCode, msg));
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(ErrorCode.BAD_REQUEST, msg));
    }

    private static boolean isAuthLoginOrRegisterPath(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        // The servlet path is compared first, and the request URI is used when it is blank.
        // Matching is exact, so a trailing slash does not count as the login path.
        String path = request.getServletPath();
        if (path == null || path.isBlank()) {
            path = request.getRequestURI();
        }
        return "/api/auth/login".equals(path) || "/api/auth/register".equals(path);
    }

    /**
     * 登录/注册仅 {@code password} 字段 {@link jakarta.validation.constraints.Size @Size} 失败时按密码长度语义映射业务码。
     */
    private static ErrorCode resolveAuthPublicPasswordSizeCode(MethodArgumentNotValidException ex) {
        List<FieldError> errors = ex.getBindingResult().getFieldErrors();
        // The password rule applies only when it is the sole field error. A short password
        // together with a blank username still gives BAD_REQUEST.
        if (errors.size() == 1) {
            FieldError fe = errors.get(0);
            if ("password".equals(fe.getField()) && "Size".equals(fe.getCode())) {
                return ErrorCode.PASSWORD_TOO_SHORT;
            }
        }
        return ErrorCode.BAD_REQUEST;
    }

    /**
     * Returns the name of the last element in the JSON path, or null when the path is empty. An
     * array element has no field name, which leads the caller to the generic message.
     */
    private static String extractLastFieldName(JsonMappingException ex) {
        if (ex.getPath() == null || ex.getPath().isEmpty()) {
            return null;
        }
        JsonMappingException.Reference last = ex.getPath().get(ex.getPath().size() - 1);
        return last != null ? last.getFieldName() : null;
    }
}
