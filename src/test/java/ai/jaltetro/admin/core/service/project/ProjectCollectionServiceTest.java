/*
 * Unit tests for ProjectCollectionService built on mocked collection and user repositories. Most
 * cases pin down how createdByName is derived from the createdBy string. A numeric ID is looked up
 * as a user: a local or admin-provisioned user with both first and last name shows "First Last",
 * and an SSO user shows profileDisplayName. Any other outcome falls back to the raw ID. "system"
 * is shown as is with no lookup, and null or blank gives null. Further cases cover filtering of
 * "Removed" collections in findAll, and soft deletion that sets status "Removed" and saves only
 * when the collection is still active.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Builds the service directly from mocks, with no Spring context.
 */
class ProjectCollectionServiceTest {

    private ProjectCollectionRepository projectCollectionRepository;
    private UserRepository userRepository;
    private ProjectCollectionService service;

    @BeforeEach
    void setUp() {
        // Fresh mocks for every test keep stubbing and verify counts from leaking between cases.
        projectCollectionRepository = mock(ProjectCollectionRepository.class);
        userRepository = mock(UserRepository.class);
        service = new ProjectCollectionService(projectCollectionRepository, userRepository);
    }

    // ========== findAll: user name resolution ==========

    @Test
    void findAll_localUserWithFullName_showsDisplayName() {
        // buildUser arguments are id, registerSource, firstName, lastName and profileDisplayName,
        // in that order.
        UserEntity user = buildUser(3L, "LOCAL", "John", "Doe", null);
        // createdBy "3" is a string, and the stub on findById(3L) only matches if the service
        // parses it to a Long. An unmatched call returns Mockito's default empty Optional, so the
        // name would fall back to "3".
        ProjectCollectionEntity entity = buildCollectionEntity(1L, "3", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        when(userRepository.findById(3L)).thenReturn(Optional.of(user));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("John Doe", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_ssoUserWithProfileName_showsProfileDisplayName() {
        UserEntity user = buildUser(5L, "SSO", null, null, "张三");
        ProjectCollectionEntity entity = buildCollectionEntity(2L, "5", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        when(userRepository.findById(5L)).thenReturn(Optional.of(user));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("张三", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_adminProvisionedUserWithFullName_showsDisplayName() {
        UserEntity user = buildUser(10L, "ADMIN_PROVISIONED", "Alice", "Smith", null);
        ProjectCollectionEntity entity = buildCollectionEntity(3L, "10", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        when(userRepository.findById(10L)).thenReturn(Optional.of(user));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("Alice Smith", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_localUserWithOnlyFirstName_fallsBackToUserId() {
        // A single name part is not enough: the result falls back to the ID "7", not "John".
        UserEntity user = buildUser(7L, "LOCAL", "John", null, null);
        ProjectCollectionEntity entity = buildCollectionEntity(4L, "7", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        when(userRepository.findById(7L)).thenReturn(Optional.of(user));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("7", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_localUserWithOnlyLastName_fallsBackToUserId() {
        // A last name alone likewise falls back to the ID "8".
        UserEntity user = buildUser(8L, "LOCAL", null, "Doe", null);
        ProjectCollectionEntity entity = buildCollectionEntity(5L, "8", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        when(userRepository.findById(8L)).thenReturn(Optional.of(user));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("8", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_deletedUser_fallsBackToUserId() {
        ProjectCollectionEntity entity = buildCollectionEntity(6L, "99", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        // A user that no longer exists gives the raw ID as the name.
        when(userRepository.findById(99L)).thenReturn(Optional.empty());

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("99", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_systemCreatedCollection_showsSystem() {
        // "system" is not numeric; the assertion below also checks that no user lookup happens.
        ProjectCollectionEntity entity = buildCollectionEntity(7L, "system", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("system", result.get(0).getCreatedByName());
        // userRepository.findById should never be called for "system"
        verify(userRepository, never()).findById(any());
    }

    @Test
    void findAll_nullCreatedBy_createdByNameIsNull() {
        // A null createdBy gives a null name, not the string "null".
        ProjectCollectionEntity entity = buildCollectionEntity(8L, null, "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertNull(result.get(0).getCreatedByName());
    }

    @Test
    void findAll_blankCreatedBy_createdByNameIsNull() {
        // Whitespace-only createdBy is treated the same as null.
        ProjectCollectionEntity entity = buildCollectionEntity(9L, "  ", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertNull(result.get(0).getCreatedByName());
    }

    @Test
    void findAll_ssoUserWithoutProfileName_fallsBackToUserId() {
        // An SSO user without a profile name does not fall back to first and last name; it shows
        // the ID.
        UserEntity user = buildUser(11L, "SSO", null, null, null);
        ProjectCollectionEntity entity = buildCollectionEntity(10L, "11", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        when(userRepository.findById(11L)).thenReturn(Optional.of(user));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("11", result.get(0).getCreatedByName());
    }

    @Test
    void findAll_removedCollectionsAreFilteredOut() {
        ProjectCollectionEntity activeEntity = buildCollectionEntity(1L, "3", "Active");
        // The removed entity's user 5 is never stubbed; the result size proves the entity is
        // dropped before it appears in the output.
        ProjectCollectionEntity removedEntity = buildCollectionEntity(2L, "5", "Removed");

        when(projectCollectionRepository.findAll()).thenReturn(Arrays.asList(activeEntity, removedEntity));
        when(userRepository.findById(3L)).thenReturn(Optional.of(buildUser(3L, "LOCAL", "John", "Doe", null)));

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("John Doe", result.get(0).getCreatedByName());
    }

    // ========== findById tests ==========

    @Test
    void findById_resolvesCreatedByName() {
        UserEntity user = buildUser(3L, "LOCAL", "Jane", "Doe", null);
        ProjectCollectionEntity entity = buildCollectionEntity(1L, "3", "Active");

        // findById takes the ID as the string "1", and the stub shows the service looks it up as
        // 1L.
        when(projectCollectionRepository.findById(1L)).thenReturn(Optional.of(entity));
        when(userRepository.findById(3L)).thenReturn(Optional.of(user));

        Optional<ProjectCollection> result = service.findById("1");

        assertTrue(result.isPresent());
        assertEquals("Jane Doe", result.get().getCreatedByName());
    }

    // ========== findByCollectionUid tests ==========

    @Test
    void findByCollectionUid_resolvesCreatedByName() {
        UserEntity user = buildUser(5L, "SSO", null, null, "李四");
        ProjectCollectionEntity entity = buildCollectionEntity(2L, "5", "Active");
        // Overrides the UID the builder derived ("collection-uid-2") so the lookup key is
        // explicit.
        entity.setCollectionUid("test-uid");

        when(projectCollectionRepository.findByCollectionUid("test-uid")).thenReturn(Optional.of(entity));
        when(userRepository.findById(5L)).thenReturn(Optional.of(user));

        Optional<ProjectCollection> result = service.findByCollectionUid("test-uid");

        assertTrue(result.isPresent());
        assertEquals("李四", result.get().getCreatedByName());
    }

    // ========== createdBy field still contains raw user ID ==========

    @Test
    void findAll_createdByFieldPreserved() {
        ProjectCollectionEntity entity = buildCollectionEntity(1L, "42", "Active");

        when(projectCollectionRepository.findAll()).thenReturn(Collections.singletonList(entity));
        // With no matching user, the name falls back to "42", while createdBy itself must stay the
        // raw ID.
        when(userRepository.findById(42L)).thenReturn(Optional.empty());

        List<ProjectCollection> result = service.findAll();

        assertEquals(1, result.size());
        assertEquals("42", result.get(0).getCreatedBy());
        assertEquals("42", result.get(0).getCreatedByName());
    }

    @Test
    void delete_activeCollection_softDeletes() {
        ProjectCollectionEntity entity = buildCollectionEntity(1L, "42", "Active");
        // These audit values are preset, but the test asserts only the status change and the save.
        entity.setDateUpdated(LocalDateTime.now());
        entity.setUpdatedBy("prev");

        when(projectCollectionRepository.findById(1L)).thenReturn(Optional.of(entity));

        // delete receives the collection ID "1" and a second string, "99".
        service.delete("1", "99");

        verify(projectCollectionRepository).save(entity);
        assertEquals("Removed", entity.getStatus());
    }

    @Test
    void delete_alreadyRemoved_doesNotSave() {
        ProjectCollectionEntity entity = buildCollectionEntity(1L, "42", "Removed");

        when(projectCollectionRepository.findById(1L)).thenReturn(Optional.of(entity));

        service.delete("1", "99");

        // An already-removed collection is left alone; no save is issued.
        verify(projectCollectionRepository, never()).save(any());
    }

    @Test
    void delete_nonNumericCreatedBy_stillSoftDeletes() {
        // A non-numeric createdBy such as "system" does not stop the soft delete.
        ProjectCollectionEntity entity = buildCollectionEntity(1L, "system", "Active");

        when(projectCollectionRepository.findById(1L)).thenReturn(Optional.of(entity));

        service.delete("1", "99");

        verify(projectCollectionRepository).save(entity);
    }

    // ========== Helper methods ==========

    private UserEntity buildUser(Long id, String registerSource, String firstName, String lastName, String profileDisplayName) {
        UserEntity user = new UserEntity();
        user.setId(id);
        user.setRegisterSource(registerSource);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setProfileDisplayName(profileDisplayName);
        return user;
    }

    /**
     * Derives the text fields from the ID, for example ID 2 gives "guid-2", "collection-uid-2",
     * "Collection 2" and "Description 2".
     */
    private ProjectCollectionEntity buildCollectionEntity(Long id, String createdBy, String status) {
        ProjectCollectionEntity entity = new ProjectCollectionEntity();
        entity.setId(id);
        entity.setGuid("guid-" + id);
        entity.setCollectionUid("collection-uid-" + id);
        entity.setName("Collection " + id);
        entity.setDescription("Description " + id);
        entity.setCreatedBy(createdBy);
        entity.setStatus(status);
        return entity;
    }
}
