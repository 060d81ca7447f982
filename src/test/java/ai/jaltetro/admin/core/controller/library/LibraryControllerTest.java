/*
 * Runs the library, public context and file proxy endpoints in a full Spring Boot context against
 * the real database, with a separate file-service process started before the context boots. The
 * helper call adds a freshly signed bearer token for user 1 to each request, and data unwraps the
 * data field of the JSON envelope. Some requests go through mvc.perform directly, without a token,
 * to show those paths answer anonymously. Contexts get random names, so tests can share the
 * database without colliding on names. The static artifacts directory links the property source,
 * which points the application at it, to the tests that write result files into it.
 */
package ai.jaltetro.admin.core.controller.library;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;
import ai.jaltetro.admin.core.support.StandIns;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The library, public context and file proxy endpoints against the real database and the
 * file-service stand-in (stubs/file-service/serve.py), started here on a free port.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LibraryControllerTest {

    private static final String LIB = "/api/library";
    /**
     * Static because it is set in the static property-source method before any test instance
     * exists.
     */
    private static Path artifacts;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JwtTokenService jwtTokenService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private FileManagementHelper fileManagementHelper;
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * The datasource URL, user and password are used to build a connection URI that points the
     * connection and DDL endpoints at the test database itself.
     */
    @Value("${spring.datasource.url}")
    private String datasourceUrl;
    @Value("${spring.datasource.username}")
    private String username;
    @Value("${spring.datasource.password}")
    private String password;

    /**
     * Spring calls this before creating the context, so the file service is already listening when
     * beans that use it start. The service gets its own temp root and token, and the same token is
     * registered as the application's internal token so the two can talk.
     */
    @DynamicPropertySource
    static void fileService(DynamicPropertyRegistry registry) throws Exception {
        artifacts = Files.createTempDirectory("lib-artifacts");
        int port = StandIns.start("file-service/serve.py", "--root", Files.createTempDirectory("file-service").toString(),
                "--token", "test-token");
        registry.add("asdm.file-service.base-url", () -> "http://127.0.0.1:" + port);
        registry.add("asdm.file-service.internal-token", () -> "test-token");
        registry.add("app.asdm.artifacts.storage-path", artifacts::toString);
    }

    @Test
    void contextItemsAndFileUploads() throws Exception {
        // A body without a name is rejected with 400.
        call(post(LIB + "/contexts").contentType(MediaType.APPLICATION_JSON).content("{\"collectionId\":1}"))
                .andExpect(status().isBadRequest());
        String ctx = createContext().id();
        // The type codebase is refused with 400, while the type file below is accepted with 201.
        call(post(LIB + "/contexts/" + ctx + "/context-items").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"code\",\"type\":\"codebase\"}"))
                .andExpect(status().isBadRequest());
        String item = data(call(post(LIB + "/contexts/" + ctx + "/context-items").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"docs\",\"type\":\"file\"}")).andExpect(status().isCreated())).get("id").asText();

        // The helper pairs names with texts, so this archive holds docs/a.md with "alpha" and
        // b.txt with "beta" under the multipart field "file".
        MockMultipartFile zip = new MockMultipartFile("file", "bundle.zip", "application/zip",
                zip("docs/a.md", "alpha", "b.txt", "beta"));
        String itemPath = LIB + "/contexts/" + ctx + "/context-items/" + item;
        call(multipart(itemPath + "/file").file(zip)).andExpect(jsonPath("$.data.syncStatus").value("Success"));
        // Uploading the same archive again to the same item returns 409.
        call(multipart(itemPath + "/file").file(zip)).andExpect(status().isConflict());

        JsonNode upload = data(call(get(itemPath + "/file-uploads"))).get(0);
        // The archive is recognised as one.
        assertThat(upload.get("isArchive").asBoolean()).isTrue();
        // Entries are listed in archive order, so docs/a.md comes first.
        call(get(itemPath + "/file-uploads/" + upload.get("id").asText() + "/entries"))
                .andExpect(jsonPath("$.data[0].relativePath").value("docs/a.md"));
        // The proxy is called without a token and addressed by file uuid; the path parameter picks
        // one entry inside the archive.
        mvc.perform(get("/api/files/" + upload.get("fileUuid").asText() + "/content").param("path", "b.txt"))
                .andExpect(content().string("beta"));
        // Entry listing is addressed by the mapping guid rather than the file uuid and returns
        // both entries.
        mvc.perform(get("/api/files/" + upload.get("fileMappingGuid").asText() + "/entries"))
                .andExpect(jsonPath("$.data.length()").value(2));

        call(delete(itemPath + "/file-uploads/" + upload.get("id").asText())).andExpect(status().isOk());
        // After the delete, the item has no uploads left.
        call(get(itemPath + "/file-uploads")).andExpect(jsonPath("$.data.length()").value(0));
    }

    @Test
    void contextResultsSharedAndZipped() throws Exception {
        Ctx context = createContext();
        String ctx = context.id();
        // The url item gives the inline text result below a context item to belong to.
        String item = data(call(post(LIB + "/contexts/" + ctx + "/context-items").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"site\",\"type\":\"url\",\"connectionUri\":\"https://example.org\"}"))).get("id").asText();
        // A sync history record is created first because each context result refers to it by
        // syncHistoryId.
        String sync = data(call(post(LIB + "/sync-history").contentType(MediaType.APPLICATION_JSON).content(
                "{\"contextId\":\"" + ctx + "\",\"contextItemId\":\"" + item + "\",\"repoName\":\"r\",\"repoUrl\":\"u\","
                        + "\"branch\":\"main\",\"triggeredBy\":\"1\",\"status\":\"Success\"}"))).get("id").asText();
        // The shared JSON prefix ends with an open comma, so each result appends its own fileName
        // and fileContent and closes the object.
        String base = "{\"contextId\":\"" + ctx + "\",\"contextItemId\":\"" + item + "\",\"syncHistoryId\":\"" + sync
                + "\",\"artifactName\":\"out\",\"createdBy\":\"1\",";
        JsonNode text = data(call(post(LIB + "/context-results").contentType(MediaType.APPLICATION_JSON)
                .content(base + "\"fileName\":\"ctx.md\",\"fileContent\":\"# Hello\"}")));
        // This file sits under the artifacts storage path. The second result names run-1/out as
        // its fileName with empty content, so it refers to a directory there.
        Files.createDirectories(artifacts.resolve("run-1/out/sub"));
        Files.writeString(artifacts.resolve("run-1/out/sub/n.md"), "nested");
        String db = data(call(post(LIB + "/contexts/" + ctx + "/context-items").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"db\",\"type\":\"database\",\"connectionUri\":\"jdbc:mysql://h/d\","
                        + "\"promoteFilePath\":\"p.md\",\"toolsetCommand\":\"/c\"}"))).get("id").asText();
        // The replace swaps the url item's id for the database item's id, so the directory result
        // belongs to the item named db.
        String archive = data(call(post(LIB + "/context-results").contentType(MediaType.APPLICATION_JSON)
                .content(base.replace("\"contextItemId\":\"" + item, "\"contextItemId\":\"" + db)
                        + "\"fileName\":\"run-1/out\",\"fileContent\":\"\"}"))).get("id").asText();

        String id = text.get("id").asText();
        call(get(LIB + "/context-results/" + id + "/preview")).andExpect(jsonPath("$.data.text").value("# Hello"));
        call(get(LIB + "/context-results/" + id + "/download"))
                .andExpect(header().string("Content-Disposition", startsWith("attachment")))
                .andExpect(content().string("# Hello"));
        // A directory result has no text preview, so the request gets 400.
        call(get(LIB + "/context-results/" + archive + "/preview")).andExpect(status().isBadRequest());
        // The returned share path is fetched below without a token and serves the nested file
        // relative to the result directory.
        String share = data(call(get(LIB + "/context-results/" + archive + "/share-file-url").param("file", "sub/n.md")))
                .get("path").asText();
        mvc.perform(get(URI.create(share))).andExpect(content().string("nested"));
        // The public route serves a text result by its guid without a token.
        mvc.perform(get("/_ai/context-result/" + text.get("guid").asText())).andExpect(content().string("# Hello"));

        String guidUrl = data(call(get(LIB + "/contexts/" + ctx + "/copy-url"))).asText();
        // The copy URL serves the context's combined content, which begins with the text result.
        call(get(guidUrl)).andExpect(content().string(startsWith("# Hello")));
        // The zip is a streaming body, written asynchronously.
        byte[] zip = mvc.perform(asyncDispatch(call(get(LIB + "/contexts/" + ctx + "/artifact-download")).andReturn()))
                .andReturn().getResponse().getContentAsByteArray();
        // Zip entries are named context name, item name, then path, with the directory's run-1/out
        // prefix dropped. For example, sub/n.md under item db becomes name/db/sub/n.md.
        assertThat(zipNames(zip)).contains(context.name() + "/site/ctx.md", context.name() + "/db/sub/n.md");
    }

    @Test
    void contextsListedByProjectAlone() throws Exception {
        String otherName = "other-" + UUID.randomUUID();
        // This context goes to project 2 in the same collection and must not appear in the project
        // 1 listing.
        call(post(LIB + "/contexts").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + otherName + "\",\"collectionId\":1,\"projectId\":2}"));
        String mine = createContext().name();
        // The listing is paged, so names are read from its content array.
        assertThat(data(call(get(LIB + "/contexts").param("projectId", "1"))).get("content").findValuesAsText("name"))
                .contains(mine).doesNotContain(otherName);
    }

    @Test
    void replacingMappingsKeepsTheRemotelyDeletedOnesDeleted() throws Exception {
        // A unique business key keeps this test's mappings apart from other rows.
        String key = "replace-" + UUID.randomUUID();
        MockMultipartFile file = new MockMultipartFile("file", "a.txt", "text/plain", "a".getBytes(StandardCharsets.UTF_8));
        // Two uploads under one key create two mappings, and the first one is kept for the update
        // below.
        BusinessFileMappingEntity older = fileManagementHelper.uploadFile(BusinessFileType.CONTEXT_ITEM_FILE, key, file, null, "1");
        fileManagementHelper.uploadFile(BusinessFileType.CONTEXT_ITEM_FILE, key, file, null, "1");
        // The older mapping is deleted last, and its blob is not in the file service.
        jdbc.update("UPDATE business_file_mappings SET file_uuid = 'missing', created_at = created_at - INTERVAL 1 DAY"
                + " WHERE id = ?", older.getId());
        // The call fails because the older mapping's file is absent from the file service. The
        // assertion then fixes both statuses in id order after that failure.
        assertThrows(ApiBusinessException.class,
                () -> fileManagementHelper.replaceActiveMapping(BusinessFileType.CONTEXT_ITEM_FILE, key, "1"));
        assertThat(jdbc.queryForList("SELECT status FROM business_file_mappings WHERE business_id = ? ORDER BY id",
                String.class, key)).containsExactly("ACTIVE", "DELETED");
    }

    @Test
    void databaseConnectionAndDdl() throws Exception {
        String uri = datasourceUrl.replaceFirst("\\?.*$", "").replace("jdbc:mariadb:", "jdbc:mysql:")
                + "?user=" + username + "&password=";
        call(post(LIB + "/test-database-connection").contentType(MediaType.APPLICATION_JSON)
                .content("{\"connectionUri\":\"" + uri + password + "\"}")).andExpect(jsonPath("$.data.success").value(true));
        call(post(LIB + "/test-database-connection").contentType(MediaType.APPLICATION_JSON)
                .content("{\"connectionUri\":\"" + uri + "wrong\"}")).andExpect(jsonPath("$.data.success").value(false));
        // Correct credentials plus an extra option with a percent-encoded name must still report
        // failure.
        call(post(LIB + "/test-database-connection").contentType(MediaType.APPLICATION_JSON)
                .content("{\"connectionUri\":\"" + uri + password + "&allowLoad%4CocalInfile=true\"}"))
                .andExpect(jsonPath("$.data.success").value(false));

        String ctx = createContext().id();
        // This database item points at the test database, so fetch-ddl can read its real tables.
        String item = data(call(post(LIB + "/contexts/" + ctx + "/context-items").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"db\",\"type\":\"database\",\"connectionUri\":\"" + uri + password + "\","
                        + "\"promoteFilePath\":\"p.md\",\"toolsetCommand\":\"/c\"}"))).get("id").asText();
        // A JSONPath filter yields a list, hence hasItem for the library_contexts DDL.
        call(post(LIB + "/contexts/" + ctx + "/context-items/" + item + "/fetch-ddl"))
                .andExpect(jsonPath("$.data[?(@.tableName == 'library_contexts')].ddl")
                        .value(hasItem(startsWith("CREATE TABLE"))));
    }

    private record Ctx(String id, String name) {
    }

    private Ctx createContext() throws Exception {
        // An 8-character random suffix keeps names unique; every context goes into collection 1,
        // project 1.
        String name = "ctx-" + UUID.randomUUID().toString().substring(0, 8);
        String id = data(call(post(LIB + "/contexts").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"collectionId\":1,\"projectId\":1}"))).get("id").asText();
        return new Ctx(id, name);
    }

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header("Authorization", bearer()));
    }

    private String bearer() {
        // A new token is signed for each request, all for user 1.
        return "Bearer " + jwtTokenService.generateToken("1", "library-test@example.com");
    }

    private JsonNode data(ResultActions result) throws Exception {
        // Returns a null reference when the body has no data field, so callers fail on the next
        // get.
        return objectMapper.readTree(result.andReturn().getResponse().getContentAsString()).get("data");
    }

    /**
     * Arguments alternate name, text. An odd count throws ArrayIndexOutOfBoundsException at the i
     * + 1 read.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Collects entry names in stream order without reading their contents.
     */
    private static List<String> zipNames(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
