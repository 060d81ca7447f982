/*
 * Streams file bytes from FileManagementHelper to HTTP clients and lists the entries of stored
 * files. The four content and download endpoints differ only in two ways: whether they call
 * contentByFileId or downloadByFileId, and whether they pass a version number or null. All four
 * end in streamResponse, which sets the content type, Content-Disposition and length, and then
 * wraps the helper's input stream as the body. listEntries resolves a business mapping by GUID.
 * For archive mappings it returns the helper's entry list; for any other kind it builds a single
 * entry from the mapping's own fields.
 */
package ai.jaltetro.admin.core.controller.file;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.file.FileDownloadResult;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Proxy controller: direct content and download by file service UUID.
 * Handles archive entries via query param {@code path}.
 */
@RestController
@RequestMapping("/api/files")
@Tag(name = "File Proxy", description = "Proxy for file content/download by file service UUID (1.3.4); list entries by mapping GUID")
public class FileProxyController {

    private static final LoggerUtil log = LoggerUtil.of(FileProxyController.class);

    private final FileManagementHelper fileManagementHelper;

    public FileProxyController(FileManagementHelper fileManagementHelper) {
        this.fileManagementHelper = fileManagementHelper;
    }

    /**
     * Omitting path passes null, which the endpoint description ties to a single file rather than
     * an archive entry. The version argument is null, so no specific version is requested.
     */
    @Operation(summary = "Direct file content (1.3.4)", description = "Returns raw bytes inline. Omit path for single file; pass path for archive entry.")
    @GetMapping("/{fileId}/content")
    public ResponseEntity<?> content(
            @PathVariable @Parameter(description = "File service container or single-file UUID") String fileId,
            @RequestParam(value = "path", required = false) @Parameter(description = "Relative path within archive") String path) {
        log.info("读取文件内容", new Object[]{path}, new LogTag("file_id", fileId));
        FileDownloadResult download = fileManagementHelper.contentByFileId(fileId, path, null);
        return streamResponse(download, false);
    }

    /**
     * versionNo applies to the container as a whole, and path then picks an entry inside that
     * version of the archive.
     */
    @Operation(summary = "Direct file content for a specific version (1.3.4)", description = "Container-level version; path selects entry inside that archive version when applicable.")
    @GetMapping("/{fileId}/versions/{versionNo}/content")
    public ResponseEntity<?> contentVersion(
            @PathVariable String fileId,
            @PathVariable Integer versionNo,
            @RequestParam(value = "path", required = false) String path) {
        log.info("读取指定版本文件内容", new Object[]{path, versionNo}, new LogTag("file_id", fileId));
        FileDownloadResult download = fileManagementHelper.contentByFileId(fileId, path, versionNo);
        return streamResponse(download, false);
    }

    /**
     * Mirrors content but uses downloadByFileId and asks streamResponse for an attachment
     * disposition.
     */
    @Operation(summary = "Download file (1.3.4)", description = "Attachment download. Omit path for single file; pass path for archive entry.")
    @GetMapping("/{fileId}/download")
    public ResponseEntity<?> download(
            @PathVariable String fileId,
            @RequestParam(value = "path", required = false) String path) {
        log.info("下载文件", new Object[]{path}, new LogTag("file_id", fileId));
        FileDownloadResult download = fileManagementHelper.downloadByFileId(fileId, path, null);
        return streamResponse(download, true);
    }

    @Operation(summary = "Download file for a specific version (1.3.4)")
    @GetMapping("/{fileId}/versions/{versionNo}/download")
    public ResponseEntity<?> downloadVersion(
            @PathVariable String fileId,
            @PathVariable Integer versionNo,
            @RequestParam(value = "path", required = false) String path) {
        log.info("下载指定版本文件", new Object[]{path, versionNo}, new LogTag("file_id", fileId));
        FileDownloadResult download = fileManagementHelper.downloadByFileId(fileId, path, versionNo);
        return streamResponse(download, true);
    }

    /**
     * The path variable here is a mapping GUID, not the file service UUID that the sibling
     * endpoints under the same prefix take.
     */
    @Operation(summary = "List entries of an archive mapping")
    @GetMapping("/{mappingGuid}/entries")
    public ResponseEntity<ApiResponse<List<FileEntryInfo>>> listEntries(
            @PathVariable @Parameter(description = "Business file mapping GUID") String mappingGuid) {
        BusinessFileMappingEntity mapping = fileManagementHelper.getMapping(mappingGuid);
        if (mapping.getBlobKind() == BlobKind.ARCHIVE) {
            List<FileEntryInfo> entries = fileManagementHelper.getArchiveEntries(mappingGuid);
            return ResponseEntity.ok(ApiResponse.success(entries));
        }
        // Non-archive mappings are turned into a one-element list so callers can treat both kinds
        // the same way; a missing original filename becomes "file".
        String entryPath = mapping.getOriginalFilename() != null ? mapping.getOriginalFilename() : "file";
        FileEntryInfo entry = new FileEntryInfo(
                mapping.getFileUuid(),
                BlobKind.FILE.name(),
                "file://" + mapping.getFileUuid(),
                entryPath,
                mapping.getFileSizeBytes() != null ? mapping.getFileSizeBytes().longValue() : 0L,
                mapping.getContentType());
        return ResponseEntity.ok(ApiResponse.success(Collections.singletonList(entry)));
    }

    /**
     * Builds a 200 response around the helper's stream. The stream is not read here; Spring reads
     * it while writing the body, and an InputStreamResource can only be consumed once.
     */
    private ResponseEntity<?> streamResponse(FileDownloadResult download, boolean asAttachment) {
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok();
        // The fallback name depends on the disposition: "file" for attachments and "content" for
        // inline display.
        String filename = download.getFilename() != null ? download.getFilename() : (asAttachment ? "file" : "content");
        // A null or blank type falls back to application/octet-stream. A malformed non-blank type
        // makes parseMediaType throw InvalidMediaTypeException instead of falling back.
        MediaType contentType = (download.getContentType() != null && !download.getContentType().isBlank())
                ? MediaType.parseMediaType(download.getContentType())
                : MediaType.APPLICATION_OCTET_STREAM;
        builder.contentType(contentType);
        if (asAttachment) {
            // URLEncoder turns spaces into '+', which the RFC 5987 filename* form does not read as
            // a space, so each '+' becomes %20. For example, "my report.pdf" becomes
            // "my%20report.pdf".
            String encodedName = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
            // The plain filename parameter sits inside double quotes, so any embedded double
            // quotes are changed to single quotes to keep the header parseable. Clients that
            // understand filename* take the exact UTF-8 name from it instead.
            builder.header("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "'") + "\"; filename*=UTF-8''" + encodedName);
        } else {
            // Inline responses send only the quoted filename, without a filename* form, so
            // non-ASCII names are not percent-encoded here.
            builder.header("Content-Disposition", "inline; filename=\"" + filename.replace("\"", "'") + "\"");
        }
        // Any negative length reported by the helper is normalized to -1 before being set.
        builder.contentLength(download.getContentLength() >= 0 ? download.getContentLength() : -1L);
        return builder.body(new InputStreamResource(download.getInputStream()));
    }
}
