package ai.jaltetro.admin.core.dto.library;

import ai.jaltetro.admin.core.dto.file.FileEntryInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * 上下文产物包条目列表响应
 */
@Schema(description = "Archive entry list for a context result with container file id for HTTP URL mapping")
public record ContextResultEntriesResponse(
        @Schema(description = "File service container UUID (mapping fileUuid); null for legacy rows")
        String fileId,
        @Schema(description = "Entries within the archive or a single synthetic entry for plain files")
        List<FileEntryInfo> entries
) {
}
