/*
 * Unit tests for MappingRowProjectionImpl that build entities in memory and check each getter
 * against them, with no database. Two builders fill in a mapping and a user. Each test passes a
 * null user or null names when the getter under test does not read them, which also shows that
 * those getters never touch the user. Separate groups cover the null-user fallbacks, pass-through
 * of the two names, the rule-to-priority ranking including an unknown rule, and one case with
 * every field set.
 */
package ai.jaltetro.admin.core.repository.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;

import org.junit.jupiter.api.Test;

/**
 * MappingRowProjectionImpl unit tests
 *
 * Tests the record-based projection that maps UserRuleMappingEntity + UserEntity
 * into the MappingRowProjection interface.
 */
class MappingRowProjectionImplTest {

    /**
     * Builds a mapping with the given ids and rule name; the rule id is fixed at 1 because no
     * projection getter reads it.
     */
    private UserRuleMappingEntity buildMapping(Long id, Long userId, String ruleName,
                                                String collectionId, String projectId) {
        UserRuleMappingEntity mapping = new UserRuleMappingEntity();
        mapping.setId(id);
        mapping.setUserId(userId);
        mapping.setRuleName(ruleName);
        mapping.setCollectionId(collectionId);
        mapping.setProjectId(projectId);
        mapping.setRuleId(1L);
        return mapping;
    }

    /**
     * Builds a user whose display name is what getProfileUsername later returns, so the accessor
     * names differ between the entity and the projection.
     */
    private UserEntity buildUser(Long id, String email, String firstName, String lastName,
                                  String displayName, String registerSource) {
        UserEntity user = new UserEntity();
        user.setId(id);
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setProfileDisplayName(displayName);
        user.setRegisterSource(registerSource);
        return user;
    }

    @Test
    void getMappingId_delegatesToMappingEntity() {
        UserRuleMappingEntity mapping = buildMapping(100L, 1L, "user", "10", "20");
        // The user and both names are null here, which shows that the mapping id is read from the
        // mapping alone.
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals(100L, proj.getMappingId());
    }

    @Test
    void getUserId_delegatesToMappingEntity() {
        UserRuleMappingEntity mapping = buildMapping(1L, 42L, "user", "10", "20");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        // The user id comes from the mapping (42), not from a user entity, which is null in this
        // case.
        assertEquals(42L, proj.getUserId());
    }

    @Test
    void getRuleName_delegatesToMappingEntity() {
        // The rule name is returned verbatim; the priority ranking is a separate getter tested
        // further down.
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "org-admin", "10", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals("org-admin", proj.getRuleName());
    }

    @Test
    void getCollectionId_delegatesToMappingEntity() {
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "99", "20");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        // The collection id is returned unchanged as the string "99" and is not parsed as a
        // number.
        assertEquals("99", proj.getCollectionId());
    }

    @Test
    void getProjectId_delegatesToMappingEntity() {
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "10", "88");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        // The project id "88" is read from the mapping; the null projectName has no effect on it.
        assertEquals("88", proj.getProjectId());
    }

    @Test
    void getEmail_delegatesToUserEntity() {
        // Any non-null user makes getEmail read its email; the mapping's "*" ids play no part in
        // this result.
        UserEntity user = buildUser(1L, "test@example.com", "John", "Doe", "johnd", "LOCAL");
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "*", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, user, null, null);
        assertEquals("test@example.com", proj.getEmail());
    }

    @Test
    void getFirstName_delegatesToUserEntity() {
        UserEntity user = buildUser(1L, "a@b.com", "Alice", "Smith", "alice", "LOCAL");
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "*", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, user, null, null);
        assertEquals("Alice", proj.getFirstName());
    }

    @Test
    void getLastName_delegatesToUserEntity() {
        UserEntity user = buildUser(1L, "a@b.com", "Alice", "Smith", "alice", "LOCAL");
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "*", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, user, null, null);
        assertEquals("Smith", proj.getLastName());
    }

    @Test
    void getProfileUsername_delegatesToUserEntity() {
        // The builder's display name "alice_display" is what getProfileUsername returns, not the
        // email or the first name.
        UserEntity user = buildUser(1L, "a@b.com", "Alice", "Smith", "alice_display", "LOCAL");
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "*", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, user, null, null);
        assertEquals("alice_display", proj.getProfileUsername());
    }

    @Test
    void getRegisterSource_delegatesToUserEntity() {
        // registerSource is passed through as a plain string; the projection does not check its
        // value.
        UserEntity user = buildUser(1L, "a@b.com", "A", "B", "ab", "BANK_SSO");
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "*", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, user, null, null);
        assertEquals("BANK_SSO", proj.getRegisterSource());
    }

    @Test
    void nullUser_returnsNullForAllUserFields() {
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "10", "20");
        // The user is null but the names are set, to show that only the five user-derived getters
        // fall back to null.
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, "CollName", "ProjName");

        // Each of these getters checks user for null before reading it, so none of them throws
        // here.
        assertNull(proj.getEmail());
        assertNull(proj.getFirstName());
        assertNull(proj.getLastName());
        assertNull(proj.getProfileUsername());
        assertNull(proj.getRegisterSource());

        // Non-user fields should still work
        assertEquals(1L, proj.getMappingId());
        assertEquals("10", proj.getCollectionId());
        // collectionName comes from the record component, so it is returned even with no user.
        assertEquals("CollName", proj.getCollectionName());
    }

    @Test
    void collectionNameAndProjectName_passedThrough() {
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "5", "6");
        // The two names are record components and are returned exactly as passed, independent of
        // the ids "5" and "6".
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, "MyCollection", "MyProject");
        assertEquals("MyCollection", proj.getCollectionName());
        assertEquals("MyProject", proj.getProjectName());
    }

    @Test
    void nullCollectionNameAndProjectName_returnsNull() {
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "5", "6");
        // Null names are not replaced with defaults; both getters simply return null.
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertNull(proj.getCollectionName());
        assertNull(proj.getProjectName());
    }

    // ========== Access Priority Tests ==========

    @Test
    void getAccessPriority_superAdmin_returns4() {
        // Priority is derived only from the rule name: "super-admin" ranks highest at 4, whatever
        // the ids are.
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "super-admin", "*", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals(4, proj.getAccessPriority());
    }

    @Test
    void getAccessPriority_orgAdmin_returns3() {
        // "org-admin" maps to 3, one step below super-admin.
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "org-admin", "10", "*");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals(3, proj.getAccessPriority());
    }

    @Test
    void getAccessPriority_projectAdmin_returns2() {
        // "project-admin" maps to 2, the lowest of the named admin ranks.
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "project-admin", "10", "20");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals(2, proj.getAccessPriority());
    }

    @Test
    void getAccessPriority_user_returns1() {
        // "user" has no case of its own and reaches the default branch, which gives 1.
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "user", "10", "20");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals(1, proj.getAccessPriority());
    }

    @Test
    void getAccessPriority_unknownRule_returns1() {
        // An unlisted name like "custom-role" also hits the default and gets the same priority 1
        // as "user", so the lowest rank cannot tell them apart.
        UserRuleMappingEntity mapping = buildMapping(1L, 1L, "custom-role", "10", "20");
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(mapping, null, null, null);
        assertEquals(1, proj.getAccessPriority());
    }

    // ========== Full Integration Scenario ==========

    @Test
    void allFields_withFullData_returnsCorrectValues() {
        // The mapping's user id 10 matches the user's id 10 here, but the projection does not
        // check that they agree, since getUserId reads only the mapping.
        UserRuleMappingEntity mapping = buildMapping(55L, 10L, "project-admin", "5", "8");
        UserEntity user = buildUser(10L, "admin@test.com", "Admin", "User", "admin_user", "ADMIN_PROVISIONED");

        // With every component set, each getter is checked in one place: ids come from the
        // mapping, profile fields from the user, and names from the constructor arguments.
        MappingRowProjectionImpl proj = new MappingRowProjectionImpl(
                mapping, user, "Org Alpha", "Project Beta");

        assertEquals(55L, proj.getMappingId());
        assertEquals(10L, proj.getUserId());
        assertEquals("admin@test.com", proj.getEmail());
        assertEquals("Admin", proj.getFirstName());
        assertEquals("User", proj.getLastName());
        assertEquals("admin_user", proj.getProfileUsername());
        assertEquals("ADMIN_PROVISIONED", proj.getRegisterSource());
        assertEquals("project-admin", proj.getRuleName());
        assertEquals(2, proj.getAccessPriority());
        assertEquals("5", proj.getCollectionId());
        assertEquals("Org Alpha", proj.getCollectionName());
        assertEquals("8", proj.getProjectId());
        assertEquals("Project Beta", proj.getProjectName());
    }
}
