/*
 * Exercises buildContextArtifactsZipBytes, which packs a context's stored result rows or table DDL
 * into zip bytes whose entries sit under "<context name>/<item name>/". Each test stubs the
 * repository reads the service makes: first the context by id, then the active items, either by
 * item id when one is passed or by context id otherwise, then the item's result rows or database
 * tables. The test then calls one of the one-, two- or three-argument overloads and inspects the
 * returned bytes with the two zip-reading helpers at the bottom.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemDatabaseEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemStatus;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;
import ai.jaltetro.admin.core.entity.library.LibraryContextResultEntity;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemDatabaseRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadEntryRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextResultRepository;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
class LibraryContextArtifactsDownloadServiceTest {
    /**
     * Repository mocks handed to the service in its constructor's parameter order; any method left
     * unstubbed returns Mockito's default, such as an empty list or Optional.empty().
     */
    @Mock private LibraryContextRepository contextRepository;
    @Mock private LibraryContextItemRepository itemRepository;
    @Mock private LibraryContextResultRepository resultRepository;
    @Mock private LibraryContextItemFileUploadRepository uploadRepository;
    @Mock private LibraryContextItemFileUploadEntryRepository uploadEntryRepository;
    @Mock private LibraryContextItemDatabaseRepository databaseRepository;
    /**
     * Never stubbed in any test, so whatever the service asks of it gets Mockito's default
     * answers.
     */
    @Mock private FileManagementHelper fileManagementHelper;

    /**
     * Reassigned by setUp before every test, and again inside the relative-root test so it points
     * at a different storage root.
     */
    private LibraryContextArtifactsDownloadService service;

    @BeforeEach
    void setUp() {
        // The last argument is the storage root; java.io.tmpdir yields an absolute path, in
        // contrast to the relative root used under target/ further down.
        service = new LibraryContextArtifactsDownloadService(
                contextRepository,
                itemRepository,
                resultRepository,
                uploadRepository,
                uploadEntryRepository,
                databaseRepository,
                fileManagementHelper,
                System.getProperty("java.io.tmpdir")
        );
    }

    /**
     * The result's file name carries a prefix ending in a .asdm/contexts/ directory; only the
     * final segment survives in the zip, so the expected entry is context name, item name, then
     * ddl-context.md.
     */
    @Test
    void artifactDownload_flattensAsdmContextsAndSyncDirPrefixInFileName() throws Exception {
        Long contextId = 16L;
        Long itemId = 31L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("DDL Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        LibraryContextResultEntity md = new LibraryContextResultEntity();
        md.setId(15L);
        md.setContextId(contextId);
        md.setContextItemId(itemId);
        md.setFileName("19/context-item-codebase/19_19_12/.asdm/contexts/ddl-context.md");
        md.setFileContent("# flattened");
        md.setArtifactName("asdm-context-space-result");
        md.setCreatedAt(LocalDateTime.now().minusMinutes(1));

        // With an item id supplied, the item is looked up by id and status "Active" instead of
        // listing every item of the context.
        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByIdAndStatus(eq(itemId), eq("Active"))).thenReturn(Optional.of(item));
        when(resultRepository.findByContextItemId(eq(itemId))).thenReturn(List.of(md));

        // The two-argument overload takes context id and item id as strings, here "16" and "31".
        byte[] zip = service.buildContextArtifactsZipBytes(String.valueOf(contextId), String.valueOf(itemId));

        String flatPath = "DDL Context/DB/ddl-context.md";
        assertNotNull(readZipEntryAsString(zip, flatPath), "zip 内应为 上下文名/条目名/ 下扁平后的文件名");
        assertEquals("# flattened", readZipEntryAsString(zip, flatPath));
        // Guards against keeping the directory prefix, even with the leading dot dropped from
        // .asdm; readZipEntryAsString returns null when no entry has that exact name.
        assertNull(
                readZipEntryAsString(zip, "DDL Context/DB/19/context-item-codebase/19_19_12/asdm/contexts/ddl-context.md")
        );
    }

    /**
     * A result row named with .txt is still packaged under its own name, and the merged ddl.sql is
     * not produced while at least one result row exists.
     */
    @Test
    void artifactDownload_databaseItem_prefersArtifactBackedResultWhenFileNameIsNotMarkdown() throws Exception {
        Long contextId = 19L;
        Long itemId = 7L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("My Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB Schema");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        LibraryContextResultEntity artifactRow = new LibraryContextResultEntity();
        artifactRow.setId(103L);
        artifactRow.setContextId(contextId);
        artifactRow.setContextItemId(itemId);
        artifactRow.setFileName("schema-output.txt");
        artifactRow.setFileContent("FINAL_SCHEMA_TEXT");
        artifactRow.setArtifactName("db-sync");
        artifactRow.setCreatedAt(LocalDateTime.now().minusMinutes(1));

        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        // Without an item id, the service lists all active items of the context via
        // findByContextIdAndStatus.
        when(itemRepository.findByContextIdAndStatus(eq(contextId), eq("Active"))).thenReturn(List.of(item));
        when(resultRepository.findByContextItemId(eq(itemId))).thenReturn(List.of(artifactRow));

        // The single-argument overload runs with the default database artifact source.
        byte[] zip = service.buildContextArtifactsZipBytes(String.valueOf(contextId));

        String path = "My Context/DB Schema/schema-output.txt";
        String content = readZipEntryAsString(zip, path);
        assertNotNull(content, "non-.md artifact result should be packaged from library_context_results");
        assertEquals("FINAL_SCHEMA_TEXT", content);
        // databaseRepository is unstubbed here, so any table read would get an empty list; this
        // assertion checks that no ddl.sql entry was written beside the result file.
        assertNull(readZipEntryAsString(zip, "My Context/DB Schema/ddl.sql"), "should not fall back to merged DDL when results exist");
    }

    /**
     * A database item whose only result is a .md file gets that markdown copied under the item
     * folder with its own name.
     */
    @Test
    void artifactDownload_shouldIncludeLatestMarkdownForDatabaseItem() throws Exception {
        Long contextId = 19L;
        Long itemId = 7L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("My Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB Schema");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        LibraryContextResultEntity md = new LibraryContextResultEntity();
        md.setId(101L);
        md.setContextId(contextId);
        md.setContextItemId(itemId);
        // The name ends in .md, so it is kept as the entry name; the content is a heading followed
        // by a fenced SQL block, of which only the heading is asserted below.
        md.setFileName("ddl.md");
        md.setFileContent("# DDL\n\n```sql\nCREATE TABLE t_user (...);\n```\n");
        md.setArtifactName("db-ddl");
        md.setCreatedAt(LocalDateTime.now().minusMinutes(1));

        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByContextIdAndStatus(eq(contextId), eq("Active"))).thenReturn(List.of(item));
        when(resultRepository.findByContextItemId(eq(itemId))).thenReturn(List.of(md));

        byte[] zip = service.buildContextArtifactsZipBytes(String.valueOf(contextId));

        String mdPath = "My Context/DB Schema/ddl.md";
        String mdContent = readZipEntryAsString(zip, mdPath);
        assertNotNull(mdContent, "ddl.md should exist in zip for database item");
        assertTrue(mdContent.contains("# DDL"));
    }

    /**
     * The same packaging as above but through the item-id overload, with a result file ending in
     * .markdown.
     */
    @Test
    void artifactDownload_withContextItemId_shouldPackageLatestMarkdown() throws Exception {
        Long contextId = 19L;
        Long itemId = 7L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("My Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB Schema");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        LibraryContextResultEntity md = new LibraryContextResultEntity();
        md.setId(102L);
        md.setContextId(contextId);
        md.setContextItemId(itemId);
        md.setFileName("ddl.markdown");
        md.setFileContent("DDL content");
        md.setArtifactName("db-ddl");
        md.setCreatedAt(LocalDateTime.now().minusMinutes(1));

        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByIdAndStatus(eq(itemId), eq("Active"))).thenReturn(Optional.of(item));
        when(resultRepository.findByContextItemId(eq(itemId))).thenReturn(List.of(md));

        byte[] zip = service.buildContextArtifactsZipBytes(String.valueOf(contextId), String.valueOf(itemId));

        // The .markdown extension is kept unchanged in the entry name, and the content is copied
        // byte for byte.
        String mdPath = "My Context/DB Schema/ddl.markdown";
        String mdContent = readZipEntryAsString(zip, mdPath);
        assertNotNull(mdContent);
        assertEquals("DDL content", mdContent);
    }

    /**
     * Source "ddl" writes ddl.sql from each active table row's DDL text; resultRepository is left
     * unstubbed, so its result list is empty on this path.
     */
    @Test
    void artifactDownload_shouldUseDdlSqlWhenDbArtifactSourceIsDdl() throws Exception {
        Long contextId = 19L;
        Long itemId = 7L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("My Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB Schema");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        LibraryContextItemDatabaseEntity t1 = new LibraryContextItemDatabaseEntity();
        t1.setContextId(contextId);
        t1.setContextItemId(itemId);
        t1.setTableName("t_user");
        t1.setTableSchema("test");
        t1.setDdl("CREATE TABLE `t_user` (`id` bigint not null)");
        t1.setStatus("Active");
        t1.setGuid("g1");
        t1.setCreatedAt(LocalDateTime.now());
        t1.setCreatedBy("1");
        t1.setUpdatedAt(LocalDateTime.now());
        t1.setUpdatedBy("1");

        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByContextIdAndStatus(eq(contextId), eq("Active"))).thenReturn(List.of(item));
        // Only one table row is returned, so the test checks that its CREATE TABLE text appears in
        // ddl.sql, not how several statements would be joined.
        when(databaseRepository.findByContextIdAndContextItemIdAndStatusOrderByTableName(eq(contextId), eq(itemId), eq("Active")))
                .thenReturn(List.of(t1));

        // The three-argument overload takes context id, item id (null here, so items are listed by
        // context) and a source name; these tests pass "ddl", "results" and "auto", and any other
        // string is rejected.
        byte[] zip = service.buildContextArtifactsZipBytes(String.valueOf(contextId), null, "ddl");

        String ddlSqlPath = "My Context/DB Schema/ddl.sql";
        String ddlSql = readZipEntryAsString(zip, ddlSqlPath);
        assertNotNull(ddlSql, "ddl.sql should exist in zip when dbArtifactSource=ddl");
        assertTrue(ddlSql.contains("CREATE TABLE `t_user`"));
    }

    /**
     * With no result rows, the default source, "results" and "auto" each yield a readable zip with
     * zero entries, so the item contributes nothing rather than causing a failure.
     */
    @Test
    void artifactDownload_skipsDatabaseItemWhenSyncArtifactMissing() throws Exception {
        Long contextId = 19L;
        Long itemId = 7L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("My Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB Schema");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByContextIdAndStatus(eq(contextId), eq("Active"))).thenReturn(List.of(item));
        // An explicitly empty list, the same value an unstubbed call would return, kept to make
        // the missing-artifact case visible.
        when(resultRepository.findByContextItemId(eq(itemId))).thenReturn(List.of());

        // Three separate calls share the same stubs, and each builds and counts its own zip.
        assertEquals(0, countZipEntries(service.buildContextArtifactsZipBytes(String.valueOf(contextId))));
        assertEquals(0, countZipEntries(service.buildContextArtifactsZipBytes(String.valueOf(contextId), null, "results")));
        assertEquals(0, countZipEntries(service.buildContextArtifactsZipBytes(String.valueOf(contextId), null, "auto")));
    }

    /**
     * An unknown source such as "???" makes the service throw IllegalArgumentException; since
     * strict stubbing needs both stubs consumed, the context and its items are loaded before the
     * source string is rejected.
     */
    @Test
    void artifactDownload_shouldRejectInvalidDbArtifactSource() {
        Long contextId = 19L;
        Long itemId = 7L;

        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(contextId);
        ctx.setName("My Context");
        ctx.setCreatedAt(LocalDateTime.now());
        ctx.setCreatedBy("1");
        ctx.setUpdatedAt(LocalDateTime.now());
        ctx.setUpdatedBy("1");

        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(itemId);
        item.setContextId(contextId);
        item.setName("DB Schema");
        item.setType(LibraryContextItemType.DATABASE);
        item.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        item.setCreatedAt(LocalDateTime.now());
        item.setCreatedBy("1");
        item.setUpdatedAt(LocalDateTime.now());
        item.setUpdatedBy("1");

        when(contextRepository.findById(contextId)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByContextIdAndStatus(eq(contextId), eq("Active"))).thenReturn(List.of(item));

        assertThrows(IllegalArgumentException.class,
                () -> service.buildContextArtifactsZipBytes(String.valueOf(contextId), null, "???"));
    }

    /**
     * A result whose file name names a directory under the storage root is expanded into the files
     * beneath it, including nested folders.
     */
    @Test
    void artifactDownload_copiesDirectoryResultUnderRelativeStorageRoot() throws Exception {
        // A relative storage path, as application.yml sets by default.
        String root = "target/relative-artifacts-" + System.nanoTime();
        // Creates root/run-1/out/sub/n.md, a single file two levels below the directory the result
        // row points to; nanoTime keeps each run's root distinct.
        Files.createDirectories(Paths.get(root, "run-1/out/sub"));
        Files.writeString(Paths.get(root, "run-1/out/sub/n.md"), "nested");
        // Replaces the instance built in setUp so result paths resolve against this relative root
        // instead of the temp directory.
        service = new LibraryContextArtifactsDownloadService(contextRepository, itemRepository, resultRepository,
                uploadRepository, uploadEntryRepository, databaseRepository, fileManagementHelper, root);

        // Only the fields read on this path are set; the context and item carry no timestamps or
        // creators, which the service does not need here.
        LibraryContextEntity ctx = new LibraryContextEntity();
        ctx.setId(16L);
        ctx.setName("Ctx");
        LibraryContextItemEntity item = new LibraryContextItemEntity();
        item.setId(31L);
        item.setContextId(16L);
        item.setName("DB");
        item.setType(LibraryContextItemType.DATABASE);
        LibraryContextResultEntity dir = new LibraryContextResultEntity();
        dir.setContextId(16L);
        dir.setContextItemId(31L);
        // Relative to the storage root, so it resolves to root/run-1/out on disk.
        dir.setFileName("run-1/out");
        dir.setFileContent("done");
        dir.setArtifactName("out");
        dir.setCreatedAt(LocalDateTime.now());
        when(contextRepository.findById(16L)).thenReturn(Optional.of(ctx));
        when(itemRepository.findByIdAndStatus(eq(31L), eq("Active"))).thenReturn(Optional.of(item));
        when(resultRepository.findByContextItemId(eq(31L))).thenReturn(List.of(dir));

        byte[] zip = service.buildContextArtifactsZipBytes("16", "31");

        // Exactly one entry, n.md from the nested sub folder: the row's file content "done" is not
        // written as an extra entry, and since countZipEntries counts directory entries too, none
        // were added for run-1, out or sub.
        assertEquals(1, countZipEntries(zip));
    }

    /**
     * Counts every entry in the archive, directory entries included, reading each entry's data
     * before asking for the next.
     */
    private static int countZipEntries(byte[] zipBytes) throws Exception {
        int n = 0;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            while (zis.getNextEntry() != null) {
                zis.readAllBytes();
                n++;
            }
        }
        return n;
    }

    /**
     * Walks the entries in order and returns the first whose name equals path exactly, decoded as
     * UTF-8; names are compared as written, so case and separators must match and a directory
     * entry ending in / never matches a file path.
     */
    private String readZipEntryAsString(byte[] zipBytes, String path) throws Exception {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (path.equals(entry.getName())) {
                    byte[] content = zis.readAllBytes();
                    return new String(content, StandardCharsets.UTF_8);
                }
            }
        }
        // null means no entry had that name, which the tests pair with assertNull to prove a path
        // is absent.
        return null;
    }
}
