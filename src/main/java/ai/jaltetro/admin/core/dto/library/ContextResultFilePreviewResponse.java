package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 上下文成果物中单文件文本预览响应
 */
@Schema(description = "UTF-8 text preview of a single file inside a context sync result")
public record ContextResultFilePreviewResponse(
        @Schema(description = "Decoded UTF-8 text")
        String text,
        @Schema(description = "Character encoding", example = "utf-8")
        String encoding,
        @Schema(description = "Whether output was truncated to preview limit")
        boolean truncated,
        @Schema(description = "Suggested display file name")
        String fileName
) {
}
