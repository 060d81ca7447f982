package ai.jaltetro.admin.core.service.file;

import ai.jaltetro.admin.core.config.FileServiceClientProperties;
import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.enums.MappingStatus;
import ai.jaltetro.admin.core.repository.file.BusinessFileMappingRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Optional;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * FileManagementHelper 单元测试。
 */
@ExtendWith(MockitoExtension.class)
class FileManagementHelperTest {

    @Mock
    private BusinessFileMappingRepository mappingRepository;

    private MockWebServer server;
    private FileManagementHelper helper;

    /**
     * Starts a fresh server per test, so each test's enqueued responses are consumed only by that
     * test.
     */
    @BeforeEach
    void setUp() throws Exception {
        server = new MockWebServer();
        server.start();

        FileServiceClientProperties properties = new FileServiceClientProperties();
        // Removes the trailing slash from the server URL, so the helper's paths are appended
        // directly to host and port.
        properties.setBaseUrl(server.url("/").toString().replaceAll("/$", ""));
        properties.setInternalToken("test-token");

        helper = new FileManagementHelper(
            HttpClient.newHttpClient(),
            properties,
            mappingRepository,
            new ObjectMapper()
        );
    }

    @AfterEach
    void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    void uploadArchive_savesParentAndEntryMappings() {
        // The text block's closing backslash suppresses the final newline, so the body ends
        // exactly at "}}"; the response describes one archive with one ENTRY child.
        server.enqueue(new MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "application/json")
            .setBody("""
                {"code":200,"message":"success","data":{
                  "bucket":"asdm-contexts-artifacts","uuid":"a12345678901234567890123456789012",
                  "blobKind":"ARCHIVE","name":"result.zip","contentType":"application/zip",
                  "size":256,"fileUri":"file://a12345678901234567890123456789012",
                  "entryCount":1,
                  "entries":[
                    {"uuid":"e12345678901234567890123456789012","blobKind":"ENTRY",
                     "fileUri":"file://e12345678901234567890123456789012",
                     "entryPath":"docs/a.md","size":10,"contentType":"text/markdown"}
                  ]
                }}\
                """));

        // Simulates generated ids: a mapping with no parent gets id 1, and a child whose
        // parentMappingId is 1 gets 2, so entries can be linked to a saved parent.
        when(mappingRepository.save(any(BusinessFileMappingEntity.class)))
            .thenAnswer(invocation -> {
                BusinessFileMappingEntity entity = invocation.getArgument(0);
                if (entity.getId() == null) {
                    entity.setId(entity.getParentMappingId() == null ? 1L : entity.getParentMappingId() + 1L);
                }
                return entity;
            });
        // Echoes the list back, since the test checks only that a batch save happened and not its
        // contents.
        when(mappingRepository.saveAll(anyList())).thenAnswer(invocation -> invocation.getArgument(0));

        // Supplies a 3-byte stream with a declared length of 3, and the final true requests
        // extraction, matching the ENTRY data in the queued response.
        BusinessFileMappingEntity parent = helper.uploadArchive(
            BusinessFileType.CONTEXT_RESULT_FILE,
            "result-guid",
            new ByteArrayInputStream(new byte[]{1, 2, 3}),
            3L,
            "result.zip",
            "application/zip",
            "tester",
            true
        );

        assertThat(parent.getBlobKind()).isEqualTo(BlobKind.ARCHIVE);
        assertThat(parent.getFileUuid()).isEqualTo("a12345678901234567890123456789012");
        verify(mappingRepository).saveAll(anyList());
    }

    @Test
    void findEntryMapping_matchesChildByEntryPath() {
        // The parent has no parent id, so activeMapping gives it id 1, which is the id the child
        // lookup below is stubbed with.
        BusinessFileMappingEntity parent = activeMapping("parent-guid", BlobKind.ARCHIVE, "a12345678901234567890123456789012", null);
        // A parent id of 1 gives the child id 11, which keeps it distinct from the parent.
        BusinessFileMappingEntity child = activeMapping("child-guid", BlobKind.ENTRY, "e12345678901234567890123456789012", 1L);
        // The entry path lives only in the JSON metadata, so the match below depends on the helper
        // reading that field.
        child.setExtraMetadata("{\"entryPath\":\"docs/a.md\"}");
        when(mappingRepository.findByGuidAndStatus("parent-guid", MappingStatus.ACTIVE)).thenReturn(Optional.of(parent));
        when(mappingRepository.findByParentMappingIdAndStatusOrderByIdAsc(1L, MappingStatus.ACTIVE)).thenReturn(List.of(child));

        Optional<BusinessFileMappingEntity> found = helper.findEntryMapping("parent-guid", "docs/a.md");

        assertThat(found).isPresent();
        assertThat(found.get().getGuid()).isEqualTo("child-guid");
    }

    @Test
    void getFileUri_returnsFileScheme() {
        // No server response is enqueued, so the expected URI is formed purely from the mapping's
        // stored file uuid.
        BusinessFileMappingEntity mapping = activeMapping("mapping-guid", BlobKind.FILE, "f12345678901234567890123456789012", null);
        when(mappingRepository.findByGuidAndStatus("mapping-guid", MappingStatus.ACTIVE)).thenReturn(Optional.of(mapping));

        assertThat(helper.getFileUri("mapping-guid")).isEqualTo("file://f12345678901234567890123456789012");
    }

    /**
     * The id is 1 for root mappings and parentId + 10 for children. Every field the helper reads
     * is filled in, and the status is always ACTIVE to match the repository stubs.
     */
    private static BusinessFileMappingEntity activeMapping(String guid, BlobKind blobKind, String fileUuid, Long parentId) {
        BusinessFileMappingEntity entity = new BusinessFileMappingEntity();
        entity.setId(parentId == null ? 1L : parentId + 10L);
        entity.setGuid(guid);
        entity.setBusinessType(BusinessFileType.CONTEXT_RESULT_FILE);
        entity.setBusinessId("result-guid");
        entity.setBucket("asdm-contexts-artifacts");
        entity.setFileUuid(fileUuid);
        entity.setBlobKind(blobKind);
        entity.setParentMappingId(parentId);
        entity.setStatus(MappingStatus.ACTIVE);
        return entity;
    }
}
