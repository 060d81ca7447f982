/*
 * Unit tests for the query side of LibraryService, run against Mockito mocks of every repository
 * and helper it is built with. Each test stubs only the repository calls the query is expected to
 * make, calls one service method with string IDs, and checks the size and content of the mapped
 * LibraryContext or LibraryContextItem results. Together they pin down that string IDs become Long
 * keys, that items are grouped under their context by contextId, and that only items with status
 * "Active" are requested. Two helpers build fully populated entities, so each test sets only the
 * fields it varies.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.entity.library.LibraryContext;
import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItem;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemStatus;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;
import ai.jaltetro.admin.core.repository.file.BusinessFileMappingRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemDatabaseRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadEntryRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.project.ProjectSettingRepository;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/**
 * MockitoExtension applies strict stubbing, so a stub that the service never calls, or calls with
 * other arguments, fails the test; new stubs must match what the service really invokes.
 */
@ExtendWith(MockitoExtension.class)
class LibraryServiceQueryTest {

    @Mock
    private LibraryContextRepository libraryContextRepository;

    @Mock
    private LibraryContextItemRepository libraryContextItemRepository;

    @Mock
    private LibraryContextItemFileUploadRepository libraryContextItemFileUploadRepository;

    @Mock
    private LibraryContextItemFileUploadEntryRepository libraryContextItemFileUploadEntryRepository;

    @Mock
    private LibraryContextItemDatabaseRepository libraryContextItemDatabaseRepository;

    @Mock
    private ProjectSettingRepository projectSettingRepository;

    @Mock
    private BusinessFileMappingRepository businessFileMappingRepository;

    @Mock
    private FileManagementHelper fileManagementHelper;

    private LibraryService libraryService;

    @BeforeEach
    void setUp() {
        // The service is built by hand so each mock lands in its constructor position; the temp
        // directory and the two 60000 values are passed as given, and no test here depends on
        // them.
        libraryService = new LibraryService(
                libraryContextRepository,
                libraryContextItemRepository,
                libraryContextItemFileUploadRepository,
                libraryContextItemFileUploadEntryRepository,
                libraryContextItemDatabaseRepository,
                projectSettingRepository,
                businessFileMappingRepository,
                fileManagementHelper,
                System.getProperty("java.io.tmpdir"),
                60000,
                60000
        );
    }

    @Test
    void findContextsByCollectionAndProject_shouldReturnContextsWithItems() {
        // Given
        String collectionId = "1";
        String projectId = "100";

        LibraryContextEntity entity1 = createContextEntity(1L, "Context 1", 1L, 100L);
        LibraryContextEntity entity2 = createContextEntity(2L, "Context 2", 1L, 100L);

        // Items 1 and 2 carry contextId 1 and item 3 carries contextId 2, so after grouping,
        // context 1 must hold two items and context 2 one, as the asserts below expect.
        LibraryContextItemEntity item1 = createItemEntity(1L, 1L, "Item 1");
        LibraryContextItemEntity item2 = createItemEntity(2L, 1L, "Item 2");
        LibraryContextItemEntity item3 = createItemEntity(3L, 2L, "Item 3");

        // The string IDs "1" and "100" must reach the repository as 1L and 100L; under strict
        // stubs any other conversion leaves this stub unused and fails the test.
        when(libraryContextRepository.findByCollectionIdAndProjectId(1L, 100L))
                .thenReturn(Arrays.asList(entity1, entity2));

        // anyList() leaves the exact ID list the service builds unchecked; eq is needed because
        // Mockito rejects mixing a matcher with a raw value in one call.
        when(libraryContextItemRepository.findByContextIdInAndStatus(anyList(), eq("Active")))
                .thenReturn(Arrays.asList(item1, item2, item3));

        // When
        List<LibraryContext> result = libraryService.findContextsByCollectionAndProject(collectionId, projectId);

        // Then
        assertNotNull(result);
        assertEquals(2, result.size());

        // Contexts are looked up by their string id rather than by position, so the test does not
        // depend on the order in which the service returns them.
        LibraryContext context1 = result.stream()
                .filter(c -> c.getId().equals("1"))
                .findFirst()
                .orElseThrow();
        assertEquals(2, context1.getContextItems().size());

        LibraryContext context2 = result.stream()
                .filter(c -> c.getId().equals("2"))
                .findFirst()
                .orElseThrow();
        assertEquals(1, context2.getContextItems().size());

        verify(libraryContextRepository).findByCollectionIdAndProjectId(1L, 100L);
        verify(libraryContextItemRepository).findByContextIdInAndStatus(anyList(), eq("Active"));
    }

    @Test
    void findContextsByCollectionAndProject_shouldReturnEmptyListWhenNoData() {
        // Given
        String collectionId = "999";
        String projectId = "999";

        // Only the context lookup is stubbed; if the service still queries items, the unstubbed
        // mock returns an empty list, so this test covers the empty result but not whether the
        // item query is skipped.
        when(libraryContextRepository.findByCollectionIdAndProjectId(999L, 999L))
                .thenReturn(Collections.emptyList());

        // When
        List<LibraryContext> result = libraryService.findContextsByCollectionAndProject(collectionId, projectId);

        // Then
        assertNotNull(result);
        assertTrue(result.isEmpty());
    }

    @Test
    void findContextById_shouldReturnContextWithItems() {
        // Given
        String contextId = "1";
        LibraryContextEntity entity = createContextEntity(1L, "Test Context", 1L, 100L);
        LibraryContextItemEntity item = createItemEntity(1L, 1L, "Test Item");

        when(libraryContextRepository.findById(1L)).thenReturn(Optional.of(entity));
        when(libraryContextItemRepository.findByContextIdAndStatus(1L, "Active"))
                .thenReturn(Collections.singletonList(item));

        // When
        Optional<LibraryContext> result = libraryService.findContextById(contextId);

        // Then
        assertTrue(result.isPresent());
        assertEquals("Test Context", result.get().getName());
        assertEquals(1, result.get().getContextItems().size());
    }

    @Test
    void findContextById_shouldReturnEmptyForNonNumericId() {
        // Given
        String contextId = "abc";

        // When
        Optional<LibraryContext> result = libraryService.findContextById(contextId);

        // Then
        assertTrue(result.isEmpty());
        // No interaction at all shows that the non-numeric id is rejected while parsing, before
        // any repository lookup, and yields an empty Optional instead of an exception.
        verifyNoInteractions(libraryContextRepository);
    }

    @Test
    void findAllContexts_shouldReturnAllContexts() {
        // Given
        LibraryContextEntity entity1 = createContextEntity(1L, "Context 1", 1L, 100L);
        LibraryContextEntity entity2 = createContextEntity(2L, "Context 2", 2L, 200L);

        when(libraryContextRepository.findAll()).thenReturn(Arrays.asList(entity1, entity2));
        // anyLong() lets one stub answer the item query for any context id, so the result still
        // holds both contexts even though neither has items.
        when(libraryContextItemRepository.findByContextIdAndStatus(anyLong(), eq("Active")))
                .thenReturn(Collections.emptyList());

        // When
        List<LibraryContext> result = libraryService.findAllContexts();

        // Then
        assertNotNull(result);
        assertEquals(2, result.size());
    }

    @Test
    void findContextItemsByContextId_shouldReturnItems() {
        // Given
        String contextId = "1";
        LibraryContextItemEntity item1 = createItemEntity(1L, 1L, "Item 1");
        LibraryContextItemEntity item2 = createItemEntity(2L, 1L, "Item 2");

        // The service is expected to turn "1" into 1L and request only Active items for that
        // single context.
        when(libraryContextItemRepository.findByContextIdAndStatus(1L, "Active"))
                .thenReturn(Arrays.asList(item1, item2));

        // When
        List<LibraryContextItem> result = libraryService.findContextItemsByContextId(contextId);

        // Then
        assertNotNull(result);
        assertEquals(2, result.size());
    }

    // 辅助方法
    private LibraryContextEntity createContextEntity(Long id, String name, Long collectionId, Long projectId) {
        // Builds an active context with owner 1 and fixed audit users; the guid is derived from
        // the id, so id 2 gives "guid-2", and the timestamps use the current time because no test
        // asserts them.
        LibraryContextEntity entity = new LibraryContextEntity();
        entity.setId(id);
        entity.setGuid("guid-" + id);
        entity.setName(name);
        entity.setDescription("Description for " + name);
        entity.setCollectionId(collectionId);
        entity.setProjectId(projectId);
        entity.setOwnerId(1L);
        entity.setStatus("Active");
        entity.setAutoSyncEnabled(false);
        entity.setCreatedAt(LocalDateTime.now());
        entity.setCreatedBy("1");
        entity.setUpdatedAt(LocalDateTime.now());
        entity.setUpdatedBy("1");
        return entity;
    }

    private LibraryContextItemEntity createItemEntity(Long id, Long contextId, String name) {
        LibraryContextItemEntity entity = new LibraryContextItemEntity();
        entity.setId(id);
        entity.setGuid("item-guid-" + id);
        entity.setContextId(contextId);
        entity.setName(name);
        entity.setType(LibraryContextItemType.CODEBASE);
        entity.setPromoteFilePath("/path/to/" + name);
        // Status comes from the enum's code, while the stubs above match the literal "Active";
        // because the repositories are mocks, they return these items whatever their status holds.
        entity.setStatus(LibraryContextItemStatus.ACTIVE.getCode());
        entity.setSyncStatus("NotStarted");
        entity.setCreatedAt(LocalDateTime.now());
        entity.setCreatedBy("1");
        entity.setUpdatedAt(LocalDateTime.now());
        entity.setUpdatedBy("1");
        return entity;
    }
}
