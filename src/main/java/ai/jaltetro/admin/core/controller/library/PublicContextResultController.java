/*
 * Serves the text of one file from a stored context result at /_ai/context-result/{token}, where
 * the token must parse as a UUID and is looked up as the result's GUID. A token that does not
 * parse, or that matches no result, gets an empty 404. For a result that exists,
 * LibraryContextResultFileContentService.loadForPreview chooses and reads the content, using the
 * optional "file" query parameter to pick a file in multi-file results. The payload's text becomes
 * the plain UTF-8 body, and its file name goes into an inline Content-Disposition header.
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextResult;
import ai.jaltetro.admin.core.service.library.LibraryContextResultFileContentService;
import ai.jaltetro.admin.core.service.library.LibraryContextResultService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公共控制器：获取上下文结果文件内容
 * <p>URL路径按结果GUID（UUID字符串）识别上下文结果，
 * 多文件结果通过查询参数{@code file}指定文件</p>
 */
@RestController
@RequestMapping("/_ai/context-result")
@Tag(name = "Public Context Result", description = "Legacy public API for context sync artifact text preview")
public class PublicContextResultController {

    private static final LoggerUtil log = LoggerUtil.of(PublicContextResultController.class);

    private final LibraryContextResultService contextResultService;
    private final LibraryContextResultFileContentService fileContentService;

    /**
     * Constructor injection: one service finds the result row and the other turns it into preview
     * text.
     */
    public PublicContextResultController(LibraryContextResultService contextResultService,
                                          LibraryContextResultFileContentService fileContentService) {
        this.contextResultService = contextResultService;
        this.fileContentService = fileContentService;
    }

    @Operation(
            summary = "Get UTF-8 text for a shared context result file",
            description = "Returns text/plain body. token is library_context_results.guid; use query file= for multi-file rows.")
    @GetMapping(value = "/{token}", produces = "text/plain;charset=UTF-8")
    public ResponseEntity<String> getSharedFile(
            @PathVariable
            @Parameter(description = "Result guid (UUID) or reserved future shortcode", required = true)
            String token,
            @RequestParam(required = false)
            @Parameter(description = "Relative path within the result (required except legacy merged)")
            String file) {

        // A token that is not a UUID is answered with 404 rather than 400, so the response looks
        // the same as for an unknown result.
        if (!isUuidToken(token)) {
            log.warn("不支持的上下文结果令牌格式 {}", new Object[]{token});
            return ResponseEntity.notFound().build();
        }

        // An empty Optional is turned into null so that the not-found check below is a single null
        // test.
        LibraryContextResult result = contextResultService.findByGuid(token).orElse(null);
        if (result == null) {
            return ResponseEntity.notFound().build();
        }

        log.info("获取上下文结果文件内容", new Object[]{file}, new LogTag("guid", token));

        // A null "file" is passed through as is, and loadForPreview decides how to handle it for
        // this result.
        LibraryContextResultFileContentService.PreviewPayload preview =
                fileContentService.loadForPreview(result, file);

        // A null file name falls back to "content.txt". Double quotes become single quotes so the
        // name cannot close the quoted filename parameter early. For example, a"b.txt is sent as
        // a'b.txt.
        String safeName = preview.fileName() == null ? "content.txt" : preview.fileName().replace("\"", "'");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("text/plain;charset=UTF-8"));
        headers.set(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + safeName + "\"");
        return ResponseEntity.ok().headers(headers).body(preview.text());
    }

    /**
     * Returns true only when the trimmed token parses with UUID.fromString. Null or blank input
     * returns false before parsing, and a parse failure (IllegalArgumentException) also returns
     * false instead of propagating.
     */
    private static boolean isUuidToken(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        try {
            UUID.fromString(token.trim());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
