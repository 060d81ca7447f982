package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 上下文成果物公开分享路径响应
 */
@Schema(description = "Public share path for a context result file (use with site origin)")
public record ContextResultSharePathResponse(
        @Schema(description = "Anonymous API path: /api/files/.../content or /_ai/context-result/...",
                example = "/api/files/{fileId}/content?path=ddl-context.md")
        String path
) {
}
