/*
 * Serves the stored files of one library context result for preview, download, entry listing and
 * share links, choosing per row between the file service and the legacy fields. Preview and
 * download both refuse file-type context items first and normalize the requested relative path.
 * They then try, in order, a file mapping, inline text, and a file resolved under the artifacts
 * root. Preview reads its stream into a capped UTF-8 payload and closes it. Download returns a
 * DownloadSource that buildDownloadResponse later turns into an attachment, so file-service
 * streams stay open until then.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.dto.file.FileDownloadResult;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;
import ai.jaltetro.admin.core.entity.library.LibraryContextResult;
import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Reads the files of one context result for preview, entry listing, share paths and download.
 * <ul>
 *   <li>Rows with a fileMappingId are served by the file service: a single file as is, an archive
 *   by the relative path of one of its entries.</li>
 *   <li>Legacy rows keep fileName/fileContent: a comma-separated list of files in fileContent
 *   (relative to the fileName folder under the artifacts storage root), a folder path in fileName,
 *   or the text itself (a merged body when it holds the "---" separator).</li>
 * </ul>
 * Results of file-type context items are refused with 403.
 */
@Service
public class LibraryContextResultFileContentService {

    /**
     * Name given to inline content that holds the merge separator, whatever the row's fileName
     * says.
     */
    private static final String MERGED_FILE_NAME = "merged-context.md";
    /**
     * The dashes must stand on their own line. "a---b" or "a\n---b" does not count as merged.
     */
    private static final String MERGED_SEPARATOR = "\n---\n";

    /** Text of a previewed file, cut to the preview limit. */
    public record PreviewPayload(String text, String encoding, boolean truncated, String fileName) {
    }

    /** Where a download's bytes come from. */
    public sealed interface DownloadSource {
        /** A legacy file under the artifacts storage root. */
        record FromPath(Path path) implements DownloadSource {
        }

        /** The inline text of a legacy row. */
        record FromText(String fileName, String text) implements DownloadSource {
        }

        /** A stream opened on the file service; the response closes it. */
        record FromFileService(FileDownloadResult download) implements DownloadSource {
        }
    }

    private final LibraryContextItemRepository contextItemRepository;
    private final FileManagementHelper fileManagementHelper;
    /**
     * Made absolute and normalized once, so the startsWith checks in resolveLegacyFile compare
     * normalized absolute paths.
     */
    private final Path artifactsStorageRoot;
    /**
     * Upper limit in bytes, not characters, for preview text.
     */
    private final long previewMaxBytes;

    public LibraryContextResultFileContentService(LibraryContextItemRepository contextItemRepository,
            FileManagementHelper fileManagementHelper,
            @Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath,
            @Value("${app.asdm.library.context-result.preview-max-bytes}") long previewMaxBytes) {
        this.contextItemRepository = contextItemRepository;
        this.fileManagementHelper = fileManagementHelper;
        // A relative setting such as "data/artifacts" is resolved against the process working
        // directory.
        this.artifactsStorageRoot = Paths.get(artifactsStoragePath).toAbsolutePath().normalize();
        this.previewMaxBytes = previewMaxBytes;
    }

    /**
     * Refuses (403) results whose context item is of type file; a missing item is let through.
     */
    public void requireNonFileContextItem(LibraryContextResult result) {
        // A blank or non-numeric id parses to null and is treated like a missing item, so no check
        // is made.
        Long itemId = parseLongIdOrNull(result.getContextItemId());
        if (itemId == null) {
            return;
        }
        contextItemRepository.findById(itemId).ifPresent(item -> {
            if (item.getType() == LibraryContextItemType.FILE) {
                throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                        "Results of file-type context items are not served here");
            }
        });
    }

    /**
     * Mapped rows win even if fileName/fileContent are also filled. The relative path matters only
     * for archive entries and legacy list or folder rows.
     */
    public PreviewPayload loadForPreview(LibraryContextResult result, String relativePath) {
        requireNonFileContextItem(result);
        String relative = normalizeRelative(relativePath);
        if (isMapped(result)) {
            FileDownloadResult download = openMapped(requireMapping(result), relative, false);
            // readPreview closes the file-service stream after reading.
            return readPreview(download.getInputStream(), download.getFilename());
        }
        if (isInline(result)) {
            DownloadSource.FromText text = inlineText(result);
            // The inline text is encoded to UTF-8 first, so the preview limit applies to its
            // bytes.
            byte[] bytes = text.text().getBytes(StandardCharsets.UTF_8);
            return readPreview(new ByteArrayInputStream(bytes), text.fileName());
        }
        Path file = resolveLegacyFile(result, relative);
        try {
            // Only an IOException while opening the file lands here. Read errors are turned into
            // 500 inside readPreview.
            return readPreview(Files.newInputStream(file), file.getFileName().toString());
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to read file");
        }
    }

    /**
     * Same dispatch as loadForPreview. Legacy files are not opened here; buildDownloadResponse
     * reads them later.
     */
    public DownloadSource prepareDownload(LibraryContextResult result, String relativePath) {
        requireNonFileContextItem(result);
        String relative = normalizeRelative(relativePath);
        if (isMapped(result)) {
            // Passing true selects the download calls of the file service instead of the preview
            // ones.
            return new DownloadSource.FromFileService(openMapped(requireMapping(result), relative, true));
        }
        if (isInline(result)) {
            return inlineText(result);
        }
        return new DownloadSource.FromPath(resolveLegacyFile(result, relative));
    }

    /**
     * Entries of an archive kept in the file service, one synthetic entry for a single file kept
     * there, and an empty list for legacy rows.
     */
    public List<FileEntryInfo> listEntries(LibraryContextResult result) {
        Optional<BusinessFileMappingEntity> mapping = findMapping(result);
        if (mapping.isEmpty()) {
            // An unmapped row, or a mapping id that finds no mapping, gives an empty list.
            return List.of();
        }
        BusinessFileMappingEntity m = mapping.get();
        if (m.getBlobKind() == BlobKind.ARCHIVE) {
            return fileManagementHelper.getArchiveEntries(m.getGuid());
        }
        return List.of(new FileEntryInfo(m.getFileUuid(), m.getBlobKind().name(), "file://" + m.getFileUuid(),
                m.getOriginalFilename() != null ? m.getOriginalFilename() : "file",
                m.getFileSizeBytes() != null ? m.getFileSizeBytes() : 0L, m.getContentType()));
    }

    /** The file service uuid of the result's container (archive or single file), if any. */
    public Optional<String> resolveContainerFileId(LibraryContextResult result) {
        // Empty for legacy rows and for mapping ids that resolve to nothing.
        return findMapping(result).map(BusinessFileMappingEntity::getFileUuid);
    }

    /**
     * Public path of a file-service result: /api/files/{fileUuid}/content, with ?path= naming the
     * entry of an archive (required there).
     */
    public String buildFileMappingSharePath(LibraryContextResult result, String file) {
        // Legacy rows have no mapping and get 404 here.
        BusinessFileMappingEntity mapping = requireMapping(result);
        String path = "/api/files/" + mapping.getFileUuid() + "/content";
        // For a single file the file argument is ignored.
        if (mapping.getBlobKind() != BlobKind.ARCHIVE) {
            return path;
        }
        String relative = normalizeRelative(file);
        if (relative == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "file query parameter is required");
        }
        // The entry's existence is checked so that no link is built for a path the archive lacks.
        if (fileManagementHelper.findEntryMapping(mapping.getGuid(), relative).isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "File not found in result: " + relative);
        }
        // URLEncoder encodes spaces as "+" and slashes too. So "out dir/a.md" becomes
        // "out%20dir%2Fa.md".
        return path + "?path=" + URLEncoder.encode(relative, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Attachment response streaming the source, with its type, name and length. */
    public static ResponseEntity<?> buildDownloadResponse(DownloadSource source) throws IOException {
        // Dispatches on the record type. The last branch casts, since FromFileService is the only
        // remaining permitted type.
        if (source instanceof DownloadSource.FromPath fromPath) {
            Path path = fromPath.path();
            // probeContentType may give null, which attachment turns into
            // application/octet-stream.
            String type = Files.probeContentType(path);
            // Files.size throws IOException if the file has gone since it was resolved, and the
            // caller receives that exception.
            return attachment(path.getFileName().toString(), type, Files.size(path), new FileSystemResource(path));
        }
        if (source instanceof DownloadSource.FromText fromText) {
            byte[] bytes = fromText.text().getBytes(StandardCharsets.UTF_8);
            // Length counts UTF-8 bytes, so "é" counts as 2.
            return attachment(fromText.fileName(), "text/plain;charset=UTF-8", bytes.length, new ByteArrayResource(bytes));
        }
        FileDownloadResult download = ((DownloadSource.FromFileService) source).download();
        // A missing filename is sent as "download". A negative content length leaves the header
        // out.
        return attachment(download.getFilename() != null ? download.getFilename() : "download",
                download.getContentType(), download.getContentLength(), new InputStreamResource(download.getInputStream()));
    }

    private static ResponseEntity<?> attachment(String fileName, String contentType, long length, Object body) {
        // A malformed non-blank type makes parseMediaType throw rather than fall back.
        MediaType mediaType = contentType == null || contentType.isBlank()
                ? MediaType.APPLICATION_OCTET_STREAM : MediaType.parseMediaType(contentType);
        // Sends a quoted plain name with double quotes turned into single quotes, plus a
        // percent-encoded UTF-8 name. For a"b.md that gives filename="a'b.md" and
        // filename*=UTF-8''a%22b.md.
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                .contentType(mediaType)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName.replace("\"", "'")
                        + "\"; filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        // Any negative length is treated as unknown, so no Content-Length header is sent.
        if (length >= 0) {
            builder.contentLength(length);
        }
        return builder.body(body);
    }

    /**
     * A folder path: ends with a slash, or has a separator and no file extension ("out/build").
     */
    public static boolean isDirectoryPath(String fileName) {
        // Examples: "out/build" is true, while "out/report.md" and "notes" are false. "a/dir." is
        // true, since a trailing dot is not an extension. "out/v1.2/build" is false because of its
        // dot.
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        String trimmed = fileName.trim();
        if (trimmed.endsWith("/") || trimmed.endsWith("\\")) {
            return true;
        }
        boolean hasSeparator = trimmed.contains("/") || trimmed.contains("\\");
        boolean hasFileExtension = trimmed.contains(".") && !trimmed.endsWith(".");
        return hasSeparator && !hasFileExtension;
    }

    /**
     * A one-line, comma-separated list whose every part looks like a path (has a separator or a
     * dot); a single path without a comma counts too.
     */
    public static boolean isCommaSeparatedFileList(String content) {
        if (content == null || content.isBlank()) {
            return false;
        }
        // Any line break makes the content plain text, not a list.
        if (content.contains("\n") || content.contains("\r")) {
            return false;
        }
        // "a/x.md, b.txt" and "README.md" pass. "hello, world" fails, having no dot or separator,
        // and so does "a,,b.md", for its blank part.
        return Arrays.stream(content.split(",")).allMatch(p -> {
            String t = p.trim();
            return !t.isBlank() && (t.contains("/") || t.contains("\\") || t.contains("."));
        });
    }

    /**
     * A blank id counts as unmapped.
     */
    private boolean isMapped(LibraryContextResult result) {
        return result.getFileMappingId() != null && !result.getFileMappingId().isBlank();
    }

    private boolean isInline(LibraryContextResult result) {
        // Null fileContent with a null or plain fileName counts as inline, and inlineText then
        // answers 404.
        return !isCommaSeparatedFileList(result.getFileContent()) && !isDirectoryPath(result.getFileName());
    }

    private DownloadSource.FromText inlineText(LibraryContextResult result) {
        String content = result.getFileContent();
        if (content == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Context result has no content");
        }
        if (content.contains(MERGED_SEPARATOR)) {
            return new DownloadSource.FromText(MERGED_FILE_NAME, content);
        }
        // Only the last path segment names the download, e.g. "docs\\guide.md" becomes "guide.md".
        return new DownloadSource.FromText(baseName(result.getFileName()), content);
    }

    private Optional<BusinessFileMappingEntity> findMapping(LibraryContextResult result) {
        if (!isMapped(result)) {
            return Optional.empty();
        }
        // A non-numeric mapping id reaches the lookup as null.
        return fileManagementHelper.findMappingByDatabaseId(parseLongIdOrNull(result.getFileMappingId()));
    }

    private BusinessFileMappingEntity requireMapping(LibraryContextResult result) {
        return findMapping(result).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "File mapping not found"));
    }

    /**
     * The file service is addressed by the mapping's guid, not its fileUuid.
     */
    private FileDownloadResult openMapped(BusinessFileMappingEntity mapping, String relative, boolean download) {
        if (mapping.getBlobKind() == BlobKind.ARCHIVE) {
            // Only archives need an entry path. For a single file, relative is ignored.
            if (relative == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "file query parameter is required");
            }
            return download
                    ? fileManagementHelper.downloadEntry(mapping.getGuid(), relative)
                    : fileManagementHelper.previewEntry(mapping.getGuid(), relative);
        }
        return download
                ? fileManagementHelper.downloadFile(mapping.getGuid())
                : fileManagementHelper.previewFile(mapping.getGuid());
    }

    /**
     * The requested file of a legacy list or folder row: it must be listed (for a list), stay
     * inside the base folder and the storage root (403 otherwise) and exist (404 otherwise).
     */
    private Path resolveLegacyFile(LibraryContextResult result, String relative) {
        // Null here means the path was absent, blank or only slashes, as normalizeRelative returns
        // for those.
        if (relative == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "file query parameter is required");
        }
        String content = result.getFileContent();
        if (isCommaSeparatedFileList(content)) {
            // Listed parts are normalized the same way, so " /a/b.md" matches "a/b.md". The
            // comparison is exact text, so "./a/b.md" would not match.
            boolean listed = Arrays.stream(content.split(","))
                    .map(p -> normalizeRelative(p))
                    .anyMatch(relative::equals);
            if (!listed) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "File not listed in result: " + relative);
            }
        }
        // List rows also take their base folder from fileName.
        Path base = resolveBaseDirectory(result.getFileName());
        Path file = base.resolve(relative).normalize();
        // With root /data and fileName "run1", the path "../run2/a.md" normalizes to
        // /data/run2/a.md. That is outside /data/run1, so the answer is 403. An absolute fileName
        // outside /data is refused the same way.
        if (!base.startsWith(artifactsStorageRoot) || !file.startsWith(base)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied");
        }
        // Directories and missing paths both give 404.
        if (!Files.isRegularFile(file)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "File not found: " + relative);
        }
        return file;
    }

    private Path resolveBaseDirectory(String fileName) {
        // Backslashes become slashes first, so Windows-style names resolve like Unix ones.
        String cleaned = fileName == null ? "" : fileName.trim().replace("\\", "/");
        Path p = Paths.get(cleaned).normalize();
        if (p.isAbsolute()) {
            // Absolute paths are kept as they are. resolveLegacyFile still requires them to lie
            // under the storage root.
            return p;
        }
        // Leading slashes that survive the absolute check are stripped, so the name resolves under
        // the root instead of replacing it.
        return artifactsStorageRoot.resolve(cleaned.replaceFirst("^/+", "")).normalize();
    }

    private PreviewPayload readPreview(InputStream stream, String fileName) {
        try (InputStream in = stream) {
            // Reads one byte past the limit to detect truncation. With a limit of 1000, reading
            // 1001 bytes marks the text truncated and keeps 1000. A file of exactly 1000 bytes is
            // not truncated. The cap keeps the count within readNBytes' int argument.
            byte[] bytes = in.readNBytes((int) Math.min(previewMaxBytes + 1, Integer.MAX_VALUE));
            boolean truncated = bytes.length > previewMaxBytes;
            int length = truncated ? (int) previewMaxBytes : bytes.length;
            // Cutting at a byte boundary can split a multi-byte character, which then decodes as a
            // replacement character.
            return new PreviewPayload(new String(bytes, 0, length, StandardCharsets.UTF_8), "utf-8", truncated, fileName);
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to read file");
        }
    }

    private static String normalizeRelative(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        // For example, " \\out\\a.md" becomes "out/a.md". ".." segments are kept and left to the
        // startsWith checks.
        String p = path.trim().replace('\\', '/').replaceAll("^/+", "");
        return p.isBlank() ? null : p;
    }

    /**
     * A null or blank name, or one ending in a slash such as "dir/", falls back to "content.md".
     */
    private static String baseName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "content.md";
        }
        String s = fileName.trim().replace('\\', '/');
        String base = s.substring(s.lastIndexOf('/') + 1);
        return base.isBlank() ? "content.md" : base;
    }

    private static Long parseLongIdOrNull(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are allowed, so " 42 " parses to 42. "abc" or an out-of-range
            // value returns null.
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
