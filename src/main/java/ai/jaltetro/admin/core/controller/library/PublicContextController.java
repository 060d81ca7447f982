/*
 * Returns a library context's combined Markdown as plain UTF-8 text at a shareable path,
 * /_ai/context/{guid}. The handler resolves the GUID to a LibraryContext through LibraryService
 * and answers 404 with an empty body when none exists. It then asks LibraryContextResultService
 * for the merged Markdown by the context's internal id. The response is sent inline, with a file
 * name built from the context name plus ".md".
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.entity.library.LibraryContext;
import ai.jaltetro.admin.core.service.library.LibraryContextResultService;
import ai.jaltetro.admin.core.service.library.LibraryService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公共上下文控制器
 * 用于通过可分享的URL访问上下文内容
 *
 */
@RestController
@RequestMapping("/_ai/context")
@Tag(name = "Public Context", description = "Public APIs for accessing context content")
public class PublicContextController {

    private static final LoggerUtil log = LoggerUtil.of(PublicContextController.class);

    private final LibraryService libraryService;
    private final LibraryContextResultService contextResultService;

    /**
     * Constructor injection. Both services are needed on every request: one finds the context and
     * the other builds its Markdown.
     */
    public PublicContextController(LibraryService libraryService,
                                  LibraryContextResultService contextResultService) {
        this.libraryService = libraryService;
        this.contextResultService = contextResultService;
    }

    /**
     * 通过GUID获取上下文的Markdown内容
     * 返回该上下文组合后的Markdown内容
     */
    @Operation(
        summary = "Get context markdown content by GUID",
        description = "Returns the combined markdown content for a context, accessible via a shareable URL")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Successfully retrieved context markdown"),
        @ApiResponse(responseCode = "404", description = "Context not found")})
    @GetMapping(value = "/{guid}", produces = "text/plain;charset=UTF-8")
    public ResponseEntity<String> getContextMarkdown(
        @PathVariable
        @Parameter(description = "Context GUID", required = true)
        String guid) {

        log.info("获取上下文Markdown内容", new LogTag("guid", guid));

        // The lookup is by the public GUID, while the Markdown lookup below uses the internal id,
        // so this step is what links the two.
        Optional<LibraryContext> context = libraryService.findContextByGuid(guid);
        if (context.isEmpty()) {
            log.warn("上下文未找到", new LogTag("guid", guid));
            // The 404 has no body, which matches the declared "Context not found" response.
            return ResponseEntity.notFound().build();
        }

        // 通过contextId获取组合的Markdown内容
        String contextId = context.get().getId();
        // Whatever this returns, including null, is passed through unchanged as the response body.
        String combinedMarkdown = contextResultService.getCombinedMarkdownByContextId(contextId);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("text/plain;charset=UTF-8"));
        // The filename is the raw context name plus ".md". For example, a context named "notes" is
        // offered as "notes.md".
        headers.set(HttpHeaders.CONTENT_DISPOSITION,
            "inline; filename=\"" + context.get().getName() + ".md\"");

        return ResponseEntity.ok().headers(headers).body(combinedMarkdown);
    }
}
