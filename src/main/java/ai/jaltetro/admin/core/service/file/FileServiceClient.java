/*
 * Wraps the file-service internal REST API for uploads, metadata lookups, archive entry listing,
 * URI resolution, deletion, and preview or download streams, working only with uuids and file
 * URIs. Every call starts from baseRequest, which joins the configured base URL and path and sets
 * a timeout; all calls except the binary streams also pass through authorizedRequest, which adds
 * the internal token header. JSON calls go through executeForData, which reads the
 * code/message/data envelope and returns its data, and the Map-based results are handed to the DTO
 * fromMap factories. Binary calls return an open stream together with header-derived metadata.
 * Every failure, whether I/O, parse, interruption or non-success, surfaces as ApiBusinessException
 * with INTERNAL_ERROR.
 */
package ai.jaltetro.admin.core.service.file;

import ai.jaltetro.admin.core.config.FileServiceClientProperties;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.file.FileDetailResult;
import ai.jaltetro.admin.core.dto.file.FileDownloadResult;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.dto.file.FileResolveInfo;
import ai.jaltetro.admin.core.dto.file.FileServiceApiResponse;
import ai.jaltetro.admin.core.dto.file.FileUploadResult;
import ai.jaltetro.admin.core.exception.ApiBusinessException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.ContentDisposition;

/**
 * file-service HTTP 客户端。
 * <p>
 * 通过 REST 协议调用 file-service 的 internal API。
 * 只处理 uuid/fileUri，不感知任何业务类型。
 */
class FileServiceClient {

    /**
     * Captures the full generic type so Jackson builds the envelope's data as a Map rather than an
     * untyped Object; it is immutable and shared across all calls.
     */
    private static final TypeReference<FileServiceApiResponse<Map<String, Object>>> MAP_RESPONSE =
        new TypeReference<>() {};
    /**
     * Same as MAP_RESPONSE, but for endpoints whose data is a JSON array of objects, such as
     * archive entries.
     */
    private static final TypeReference<FileServiceApiResponse<List<Map<String, Object>>>> LIST_RESPONSE =
        new TypeReference<>() {};

    private final HttpClient httpClient;
    private final FileServiceClientProperties properties;
    private final ObjectMapper objectMapper;

    FileServiceClient(HttpClient httpClient, FileServiceClientProperties properties, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /**
     * Sends fileName both as a form field and as the file part's filename; the upload timeout
     * comes from configuration instead of the fixed 30 s used elsewhere.
     */
    FileUploadResult upload(String bucket, String prefix, String fileName, String contentType, byte[] fileBytes) {
        MultipartFormDataBuilder builder = new MultipartFormDataBuilder()
            .field("bucket", bucket)
            .field("prefix", prefix)
            .field("fileName", fileName)
            .file("file", fileName, contentType, fileBytes);
        Map<String, Object> data = postMultipart("/internal/files/upload", builder, properties.getReadTimeoutMs());
        return FileUploadResult.fromMap(data);
    }

    FileUploadResult uploadArchive(
        String bucket,
        String prefix,
        String fileName,
        String contentType,
        byte[] fileBytes,
        boolean extractArchive
    ) {
        // extractArchive travels as the text "true" or "false", because multipart fields carry
        // only strings.
        MultipartFormDataBuilder builder = new MultipartFormDataBuilder()
            .field("bucket", bucket)
            .field("prefix", prefix)
            .field("fileName", fileName)
            .field("extractArchive", Boolean.toString(extractArchive))
            .file("file", fileName, contentType, fileBytes);
        Map<String, Object> data = postMultipart("/internal/files/upload-archive", builder, properties.getReadTimeoutMs());
        return FileUploadResult.fromMap(data);
    }

    FileDetailResult getFileDetail(String uuid) {
        Map<String, Object> data = getJsonMap("/internal/files/" + encodePath(uuid));
        return FileDetailResult.fromMap(data);
    }

    /**
     * Each array element becomes one FileEntryInfo in server order; an empty data array yields an
     * empty list.
     */
    List<FileEntryInfo> getArchiveEntries(String uuid) {
        List<Map<String, Object>> data = getJsonList("/internal/files/" + encodePath(uuid) + "/entries");
        List<FileEntryInfo> entries = new ArrayList<>();
        for (Map<String, Object> item : data) {
            entries.add(FileEntryInfo.fromMap(item));
        }
        return entries;
    }

    FileDownloadResult openPreviewStream(String uuid) {
        return openPreviewStream(uuid, null);
    }

    /**
     * A null versionNo selects the unversioned path, which is what the single-argument overload
     * relies on.
     */
    FileDownloadResult openPreviewStream(String uuid, Integer versionNo) {
        return openBinaryStream(buildPreviewPath(uuid, versionNo));
    }

    FileDownloadResult openDownloadStream(String uuid) {
        return openDownloadStream(uuid, null);
    }

    FileDownloadResult openDownloadStream(String uuid, Integer versionNo) {
        return openBinaryStream(buildDownloadPath(uuid, versionNo));
    }

    /**
     * Example: uuid "abc" with versionNo 3 gives "/internal/files/abc/versions/3/preview"; with
     * null it gives "/internal/files/abc/preview".
     */
    private static String buildPreviewPath(String uuid, Integer versionNo) {
        if (versionNo == null) {
            return "/internal/files/" + encodePath(uuid) + "/preview";
        }
        return "/internal/files/" + encodePath(uuid) + "/versions/" + versionNo + "/preview";
    }

    private static String buildDownloadPath(String uuid, Integer versionNo) {
        if (versionNo == null) {
            return "/internal/files/" + encodePath(uuid) + "/download";
        }
        return "/internal/files/" + encodePath(uuid) + "/versions/" + versionNo + "/download";
    }

    void deleteFile(String uuid) {
        // Deletion uses the void path, so success requires both a 2xx HTTP status and envelope
        // code 200.
        HttpRequest request = authorizedRequest("/internal/files/" + encodePath(uuid), 30_000L)
            .DELETE()
            .build();
        executeForVoid(request);
    }

    FileResolveInfo resolveUri(String fileUri) {
        try {
            // The uri is sent as a JSON body {"uri": ...} rather than in the path, so it needs no
            // path encoding.
            byte[] json = objectMapper.writeValueAsBytes(Map.of("uri", fileUri));
            HttpRequest request = authorizedRequest("/internal/files/resolve-uri", 30_000L)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(json))
                .build();
            Map<String, Object> data = executeForData(request, MAP_RESPONSE);
            return FileResolveInfo.fromMap(data);
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 请求序列化失败");
        }
    }

    private Map<String, Object> postMultipart(String path, MultipartFormDataBuilder builder, long timeoutMs) {
        HttpRequest request = authorizedRequest(path, timeoutMs)
            .header("Content-Type", builder.contentTypeHeaderValue())
            .POST(builder.buildPublisher())
            .build();
        return executeForData(request, MAP_RESPONSE);
    }

    private Map<String, Object> getJsonMap(String path) {
        HttpRequest request = authorizedRequest(path, 30_000L)
            .GET()
            .build();
        return executeForData(request, MAP_RESPONSE);
    }

    private List<Map<String, Object>> getJsonList(String path) {
        HttpRequest request = authorizedRequest(path, 30_000L)
            .GET()
            .build();
        return executeForData(request, LIST_RESPONSE);
    }

    private FileDownloadResult openBinaryStream(String path) {
        // Built from baseRequest, so this GET carries no X-Internal-Token header, unlike the JSON
        // calls.
        HttpRequest request = baseRequest(path, 30_000L)
            .GET()
            .build();
        HttpResponse<InputStream> response;
        try {
            // ofInputStream returns once headers arrive, and the body stays unread so large files
            // are not buffered in memory.
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 预览/下载失败: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 预览/下载被中断");
        }
        // Any status outside 200–299 is turned into an exception, and toBinaryError consumes and
        // closes the body in the process.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw toBinaryError(response);
        }
        String contentType = response.headers()
            .firstValue("Content-Type")
            .orElse("application/octet-stream");
        String filename = parseFilename(response.headers()
            .firstValue("Content-Disposition")
            .orElse(null));
        // A missing or non-numeric Content-Length becomes -1, so callers must treat -1 as an
        // unknown length.
        long contentLength = response.headers()
            .firstValue("Content-Length")
            .map(FileServiceClient::parseLong)
            .orElse(-1L);
        // The open body stream is handed to the caller inside the result, and this method does not
        // close it on success.
        return new FileDownloadResult(response.body(), contentType, filename, contentLength);
    }

    private ApiBusinessException toBinaryError(HttpResponse<InputStream> response) {
        // try-with-resources closes the error body whether or not it parses as the JSON envelope.
        try (InputStream body = response.body()) {
            FileServiceApiResponse<?> apiResponse = objectMapper.readValue(body, FileServiceApiResponse.class);
            String message = apiResponse.getMessage() == null ? "file-service 预览/下载失败" : apiResponse.getMessage();
            return new ApiBusinessException(ErrorCode.INTERNAL_ERROR, message);
        } catch (IOException e) {
            // Reached when the error body is not the JSON envelope, for example an HTML proxy
            // page, so the HTTP status becomes the only detail.
            return new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 预览/下载失败，HTTP " + response.statusCode());
        }
    }

    private <T> T executeForData(HttpRequest request, TypeReference<FileServiceApiResponse<T>> typeRef) {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Success is decided by the envelope's code field, and the HTTP status is not
            // consulted here.
            FileServiceApiResponse<T> apiResponse = objectMapper.readValue(response.body(), typeRef);
            if (apiResponse.getCode() != 200) {
                String message = apiResponse.getMessage() == null ? "file-service 调用失败" : apiResponse.getMessage();
                throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, message);
            }
            return apiResponse.getData();
        } catch (ApiBusinessException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 调用失败: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 调用被中断");
        }
    }

    private void executeForVoid(HttpRequest request) {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status check, so a non-JSON error body ends up in the
            // IOException branch with the parser's message.
            FileServiceApiResponse<?> apiResponse = objectMapper.readValue(response.body(), FileServiceApiResponse.class);
            if (response.statusCode() < 200 || response.statusCode() >= 300 || apiResponse.getCode() != 200) {
                String message = apiResponse.getMessage() == null ? "file-service 删除失败" : apiResponse.getMessage();
                throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, message);
            }
        } catch (ApiBusinessException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 删除失败: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "file-service 删除被中断");
        }
    }

    private HttpRequest.Builder authorizedRequest(String path, long timeoutMs) {
        return baseRequest(path, timeoutMs)
            .header("X-Internal-Token", properties.getInternalToken());
    }

    private HttpRequest.Builder baseRequest(String path, long timeoutMs) {
        String normalizedBase = properties.getBaseUrl().endsWith("/")
            ? properties.getBaseUrl().substring(0, properties.getBaseUrl().length() - 1)
            : properties.getBaseUrl();
        return HttpRequest.newBuilder()
            .uri(URI.create(normalizedBase + path))
            .timeout(Duration.ofMillis(timeoutMs));
    }

    private static String encodePath(String value) {
        // URLEncoder applies form encoding, which turns spaces into "+", so those are rewritten to
        // %20 for a path segment. Example: "a b" → "a+b" → "a%20b". A literal "+" was already
        // encoded as %2B, so the rewrite leaves it alone, and "/" becomes %2F, which keeps the
        // value within one segment.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Falls back to "download" when the header is absent or blank, cannot be parsed, or has no
     * filename parameter, so the result is never null.
     */
    private static String parseFilename(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.isBlank()) {
            return "download";
        }
        try {
            ContentDisposition disposition = ContentDisposition.parse(contentDisposition);
            if (disposition.getFilename() == null) {
                return "download";
            }
            return disposition.getFilename();
        } catch (Exception e) {
            return "download";
        }
    }

    /**
     * Returns -1 on malformed input instead of throwing, which matches the "unknown length"
     * default used by openBinaryStream.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
