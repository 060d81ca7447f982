/*
 * Unit tests for FileServiceClient that run against a local MockWebServer, each queuing exactly
 * one response and calling one client method against it. They cover multipart upload parsing and
 * token header sending, URI resolution with entry metadata, binary download with header-derived
 * metadata, and archive entry list parsing. The JSON bodies follow the code/message/data envelope
 * that the client unwraps.
 */
package ai.jaltetro.admin.core.service.file;

import ai.jaltetro.admin.core.config.FileServiceClientProperties;
import ai.jaltetro.admin.core.dto.file.FileDownloadResult;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.dto.file.FileResolveInfo;
import ai.jaltetro.admin.core.dto.file.FileUploadResult;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * FileServiceClient 单元测试。
 */
class FileServiceClientTest {

    private MockWebServer server;
    private FileServiceClient client;

    /**
     * A new server and client per test keep request queues and recorded requests from leaking
     * between tests.
     */
    @BeforeEach
    void setUp() throws Exception {
        server = new MockWebServer();
        server.start();

        FileServiceClientProperties properties = new FileServiceClientProperties();
        // Removes the trailing slash so the configured base URL matches how the client joins
        // paths.
        properties.setBaseUrl(server.url("/").toString().replaceAll("/$", ""));
        properties.setInternalToken("test-token");

        client = new FileServiceClient(HttpClient.newHttpClient(), properties, new ObjectMapper());
    }

    @AfterEach
    void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    void upload_sendsTokenAndParsesResponse() throws Exception {
        // The closing backslash in the text block removes the trailing newline, so the JSON body
        // ends at "}}".
        server.enqueue(new MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "application/json")
            .setBody("""
                {"code":200,"message":"success","data":{
                  "bucket":"asdm-admin-bucket","prefix":"asdm-toolset",
                  "uuid":"f12345678901234567890123456789012",
                  "blobKind":"FILE","name":"demo.zip","contentType":"application/zip",
                  "size":128,"fileUri":"file://f12345678901234567890123456789012"
                }}\
                """));

        FileUploadResult result = client.upload(
            "asdm-admin-bucket",
            "asdm-toolset",
            "demo.zip",
            "application/zip",
            "abc".getBytes(StandardCharsets.UTF_8)
        );

        assertThat(result.getUuid()).isEqualTo("f12345678901234567890123456789012");
        assertThat(result.getBlobKind()).isEqualTo("FILE");

        // takeRequest returns the request the server received, which confirms that the token
        // property reached the outgoing header.
        RecordedRequest request = server.takeRequest();
        assertThat(request.getHeader("X-Internal-Token")).isEqualTo("test-token");
    }

    @Test
    void resolveUri_parsesEntryMetadata() {
        // The data carries isArchiveEntry and entryPath, which the assertions read back through
        // FileResolveInfo.
        server.enqueue(new MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "application/json")
            .setBody("""
                {"code":200,"message":"success","data":{
                  "bucket":"asdm-contexts-artifacts","uuid":"e12345678901234567890123456789012",
                  "blobKind":"ENTRY","entryPath":"docs/a.md","name":"a.md",
                  "contentType":"text/markdown","size":10,"isDirectory":false,
                  "isArchiveEntry":true,"fileUri":"file://e12345678901234567890123456789012"
                }}\
                """));

        FileResolveInfo info = client.resolveUri("file://e12345678901234567890123456789012");

        assertThat(info.getEntryPath()).isEqualTo("docs/a.md");
        assertThat(info.isArchiveEntry()).isTrue();
    }

    @Test
    void openDownloadStream_returnsBinaryBody() {
        // Not a JSON envelope: for the streaming path, a 2xx status alone decides success, and the
        // metadata comes from the headers.
        server.enqueue(new MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "text/plain")
            .addHeader("Content-Disposition", "attachment; filename=\"a.md\"")
            .setBody("hello"));

        FileDownloadResult result = client.openDownloadStream("f12345678901234567890123456789012");

        assertThat(result.getFilename()).isEqualTo("a.md");
        // Uses contains instead of equality, so any parameters appended to the Content-Type value
        // still pass.
        assertThat(result.getContentType()).contains("text/plain");
    }

    @Test
    void getArchiveEntries_parsesList() {
        // Here data is a JSON array, which exercises the list type reference rather than the map
        // one.
        server.enqueue(new MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "application/json")
            .setBody("""
                {"code":200,"message":"success","data":[
                  {"uuid":"e12345678901234567890123456789012","blobKind":"ENTRY",
                   "fileUri":"file://e12345678901234567890123456789012",
                   "entryPath":"docs/a.md","size":10,"contentType":"text/markdown"}
                ]}\
                """));

        List<FileEntryInfo> entries = client.getArchiveEntries("a12345678901234567890123456789012");

        assertThat(entries).hasSize(1);
        assertThat(entries.get(0).getEntryPath()).isEqualTo("docs/a.md");
    }
}
