/*
 * Unit tests for the service that resolves a sync result's files for download and preview, with
 * repository and file-helper mocks and a temporary artifacts directory. The fixtures show the
 * model under test: fileName names a folder under the artifacts root, and fileContent holds a
 * comma-separated list of relative paths inside it. Downloads resolve only listed entries to a
 * FromPath. FILE-type items are refused with 403 and unlisted entries with 404. Content that is
 * not a path list is previewed as merged markdown.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;
import ai.jaltetro.admin.core.entity.library.LibraryContextResult;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@ExtendWith(MockitoExtension.class)
class LibraryContextResultFileContentServiceTest {

    @Mock
    private LibraryContextItemRepository contextItemRepository;

    @Mock
    private FileManagementHelper fileManagementHelper;

    @TempDir
    Path artifactsRoot;

    private LibraryContextResultFileContentService service;

    @BeforeEach
    void setUp() {
        // A new service per test points at this test's own temporary directory, so files written
        // in one test never leak into another.
        service = new LibraryContextResultFileContentService(
                contextItemRepository, fileManagementHelper, artifactsRoot.toString(), 1_048_576L);
    }

    /**
     * Under MockitoExtension's strict stubbing, every test that calls this must actually look up
     * the stubbed id, or it fails with an unnecessary-stubbing error.
     */
    private void stubCodebaseItem(long itemId) {
        LibraryContextItemEntity entity = new LibraryContextItemEntity();
        entity.setId(itemId);
        entity.setType(LibraryContextItemType.CODEBASE);
        Mockito.when(contextItemRepository.findById(itemId)).thenReturn(Optional.of(entity));
    }

    @Test
    void prepareDownload_commaSeparatedList_resolvesFileUnderBase() throws Exception {
        stubCodebaseItem(7L);
        Path base = artifactsRoot.resolve("sync-out");
        Files.createDirectories(base.resolve("dir"));
        Files.writeString(base.resolve("dir").resolve("note.md"), "hello-list", StandardCharsets.UTF_8);

        LibraryContextResult r = new LibraryContextResult();
        r.setId("100");
        r.setGuid(UUID.randomUUID().toString());
        r.setContextItemId("7");
        r.setFileName("sync-out");
        r.setFileContent("dir/note.md,other/unused.md");

        // The second listed file also exists on disk, so the assertion shows that the requested
        // entry, not simply the first one, is the one returned.
        Files.createDirectories(base.resolve("other"));
        Files.writeString(base.resolve("other").resolve("unused.md"), "x", StandardCharsets.UTF_8);

        var src = service.prepareDownload(r, "dir/note.md");
        Assertions.assertThat(src).isInstanceOf(LibraryContextResultFileContentService.DownloadSource.FromPath.class);
        var p = ((LibraryContextResultFileContentService.DownloadSource.FromPath) src).path();
        Assertions.assertThat(Files.readString(p)).isEqualTo("hello-list");
    }

    @Test
    void prepareDownload_singleFileManifestWithoutComma() throws Exception {
        stubCodebaseItem(3L);
        Path base = artifactsRoot.resolve("out2");
        Files.createDirectories(base);
        Files.writeString(base.resolve("index.md"), "# hello", StandardCharsets.UTF_8);

        LibraryContextResult r = new LibraryContextResult();
        r.setContextItemId("3");
        r.setFileName("out2");
        // A single entry without a comma is still read as a one-item list and resolved under the
        // out2 folder.
        r.setFileContent("index.md");

        var src = service.prepareDownload(r, "index.md");
        Assertions.assertThat(src).isInstanceOf(LibraryContextResultFileContentService.DownloadSource.FromPath.class);
        var p = ((LibraryContextResultFileContentService.DownloadSource.FromPath) src).path();
        Assertions.assertThat(Files.readString(p)).isEqualTo("# hello");
    }

    @Test
    void prepareDownload_rejectsFileContextItem() {
        LibraryContextItemEntity entity = new LibraryContextItemEntity();
        entity.setId(9L);
        // Only the item type differs from the passing cases, so the 403 comes from the type check
        // and no files need to exist.
        entity.setType(LibraryContextItemType.FILE);
        Mockito.when(contextItemRepository.findById(9L)).thenReturn(Optional.of(entity));

        LibraryContextResult r = new LibraryContextResult();
        r.setContextItemId("9");
        r.setFileName("any");
        r.setFileContent("a.md,b.md");

        Assertions.assertThatThrownBy(() -> service.prepareDownload(r, "a.md"))
                .isInstanceOf(ResponseStatusException.class)
                .extracting("statusCode")
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void prepareDownload_unknownListEntry_throwsNotFound() throws Exception {
        stubCodebaseItem(1L);
        Path base = artifactsRoot.resolve("out");
        Files.createDirectories(base);
        Files.writeString(base.resolve("a.md"), "x", StandardCharsets.UTF_8);

        LibraryContextResult r = new LibraryContextResult();
        r.setContextItemId("1");
        r.setFileName("out");
        r.setFileContent("a.md,b.md");
        // Both listed files exist, so the 404 can only come from missing.md not being in the list.
        Files.writeString(base.resolve("b.md"), "y", StandardCharsets.UTF_8);

        Assertions.assertThatThrownBy(() -> service.prepareDownload(r, "missing.md"))
                .isInstanceOf(ResponseStatusException.class)
                .extracting("statusCode")
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void loadForPreview_legacyMergedMarkdown() {
        stubCodebaseItem(2L);
        LibraryContextResult r = new LibraryContextResult();
        r.setContextItemId("2");
        r.setFileName("ignored.md");
        // This content contains newlines and a "---" separator and no path list. The preview
        // returns the text itself under the fixed name merged-context.md, ignoring fileName.
        r.setFileContent("# A\n\n---\n\n# B\n");

        var preview = service.loadForPreview(r, null);
        Assertions.assertThat(preview.text()).contains("# A");
        Assertions.assertThat(preview.fileName()).isEqualTo("merged-context.md");
    }
}
