/*
 * Tests UserRuleMappingRepositoryImpl against Mockito mocks of the entity manager and the user,
 * collection and project repositories. The private helpers are reached by reflection: each test
 * looks a method up by name and exact parameter types, opens it with setAccessible and invokes it
 * on the instance built in setUp. The paged-query tests script the JPA Criteria API chain, first
 * the count query and then the page query, so that each builder call hands back the next mock.
 * They then check the Page and the row projection that the implementation assembles from the
 * stubbed entities and the batch-loaded users, collection names and project names. Lenient
 * strictness lets a test stub calls that its path never reaches.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Unit tests for UserRuleMappingRepositoryImpl using Mockito.
 * Tests helper methods (toLong, safeGet, resolveMatchingUserIds, batchLoadUsers,
 * batchLoadCollectionNames, batchLoadProjectNames) and the paginated query path.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class UserRuleMappingRepositoryImplTest {

    /**
     * Supplies the CriteriaBuilder and the typed queries; only the findMappingRowsPaged tests stub
     * it, so the helper tests never reach it.
     */
    @Mock private EntityManager em;
    /**
     * Stubbed for findIdsBySearch (search text to user ids) and findAllById (the batch user load).
     */
    @Mock private UserRepository userRepository;
    /**
     * Stubbed only for findAllById, which returns the collections whose names fill the
     * collection-name map.
     */
    @Mock private ProjectCollectionRepository collectionRepository;
    /**
     * Stubbed only for findAllById, which returns the projects whose names fill the project-name
     * map.
     */
    @Mock private ProjectRepository projectRepository;

    /**
     * Rebuilt before every test, so no state carries from one test to the next.
     */
    private UserRuleMappingRepositoryImpl impl;

    @BeforeEach
    void setUp() {
        // Argument order is entity manager, user, collection, project repository; swapping two
        // repositories of the same shape would wire each mock to the wrong lookup.
        impl = new UserRuleMappingRepositoryImpl(em, userRepository, collectionRepository, projectRepository);
    }

    // --- toLong tests ---

    @Test
    void toLong_nullValue_returnsNull() throws Exception {
        // Lookup uses the exact parameter types, so renaming toLong or changing its signature
        // surfaces here as NoSuchMethodException at run time, not as a compile error.
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("toLong", String.class);
        m.setAccessible(true);
        // The cast makes the varargs invoke receive one null argument; an uncast null would be
        // taken as an empty argument array and fail with a wrong argument count.
        assertNull(m.invoke(impl, (String) null));
    }

    @Test
    void toLong_wildcard_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("toLong", String.class);
        m.setAccessible(true);
        // The "*" wildcard is expected to map to null rather than to any number.
        assertNull(m.invoke(impl, "*"));
    }

    @Test
    void toLong_numericValue_returnsLong() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("toLong", String.class);
        m.setAccessible(true);
        // assertEquals compares the boxed result with equals, so it passes only if toLong returns
        // a Long; an Integer 42 would not be equal to 42L.
        assertEquals(42L, m.invoke(impl, "42"));
    }

    @Test
    void toLong_nonNumericValue_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("toLong", String.class);
        m.setAccessible(true);
        // A parse failure must come back as null; if toLong threw, invoke would wrap it in
        // InvocationTargetException and the test would fail.
        assertNull(m.invoke(impl, "abc"));
    }

    @Test
    void toLong_emptyString_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("toLong", String.class);
        m.setAccessible(true);
        // The empty string gets the same null answer as non-numeric text.
        assertNull(m.invoke(impl, ""));
    }

    // --- safeGet tests ---

    @Test
    void safeGet_existingKey_returnsValue() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("safeGet", Map.class, String.class);
        m.setAccessible(true);
        // Keys are Long but the id passed in is a String, so safeGet must turn "10" into 10L
        // before the lookup to find "CollectionA".
        Map<Long, String> map = Map.of(10L, "CollectionA");
        assertEquals("CollectionA", m.invoke(impl, map, "10"));
    }

    @Test
    void safeGet_missingKey_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("safeGet", Map.class, String.class);
        m.setAccessible(true);
        Map<Long, String> map = Map.of(10L, "CollectionA");
        // "99" parses to 99L, which is absent from the map, so the result is null.
        assertNull(m.invoke(impl, map, "99"));
    }

    @Test
    void safeGet_wildcardId_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("safeGet", Map.class, String.class);
        m.setAccessible(true);
        Map<Long, String> map = Map.of(10L, "CollectionA");
        // The wildcard cannot be parsed into a key and yields null instead of an exception.
        assertNull(m.invoke(impl, map, "*"));
    }

    @Test
    void safeGet_nullId_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("safeGet", Map.class, String.class);
        m.setAccessible(true);
        Map<Long, String> map = Map.of(10L, "CollectionA");
        // Same cast as in the toLong null test, so that exactly one null argument is passed.
        assertNull(m.invoke(impl, map, (String) null));
    }

    // --- resolveMatchingUserIds tests ---

    @Test
    void resolveMatchingUserIds_nullSearch_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("resolveMatchingUserIds", String.class);
        m.setAccessible(true);
        // A null search yields null rather than an empty set, and the implementation must tell
        // those two apart.
        assertNull(m.invoke(impl, (String) null));
    }

    @Test
    void resolveMatchingUserIds_emptySearch_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("resolveMatchingUserIds", String.class);
        m.setAccessible(true);
        // Empty text is treated like null.
        assertNull(m.invoke(impl, ""));
    }

    @Test
    void resolveMatchingUserIds_whitespaceSearch_returnsNull() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("resolveMatchingUserIds", String.class);
        m.setAccessible(true);
        // Whitespace-only text counts as blank, so trimming happens before the blank check.
        assertNull(m.invoke(impl, "   "));
    }

    @Test
    void resolveMatchingUserIds_validSearch_returnsUserIds() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("resolveMatchingUserIds", String.class);
        m.setAccessible(true);
        // Stubbed for exactly "john"; any other argument gets Mockito's default empty list.
        when(userRepository.findIdsBySearch("john")).thenReturn(List.of(1L, 2L, 3L));
        @SuppressWarnings("unchecked")
        Set<Long> result = (Set<Long>) m.invoke(impl, "john");
        assertEquals(3, result.size());
        assertTrue(result.contains(1L));
        assertTrue(result.contains(2L));
        assertTrue(result.contains(3L));
    }

    @Test
    void resolveMatchingUserIds_searchTrimmed() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("resolveMatchingUserIds", String.class);
        m.setAccessible(true);
        // Only the trimmed "john" is stubbed; if the untrimmed "  john  " reached the repository,
        // the mock would return an empty list and the size check would fail.
        when(userRepository.findIdsBySearch("john")).thenReturn(List.of(1L));
        @SuppressWarnings("unchecked")
        Set<Long> result = (Set<Long>) m.invoke(impl, "  john  ");
        assertEquals(1, result.size());
    }

    // --- batchLoadUsers tests ---

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadUsers_emptyEntities_returnsEmptyMap() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadUsers", List.class);
        m.setAccessible(true);
        // An empty list of mappings must produce an empty map; the user repository is not stubbed
        // here.
        Map<Long, UserEntity> result = (Map<Long, UserEntity>) m.invoke(impl, List.of());
        assertTrue(result.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadUsers_validEntities_returnsUserMap() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadUsers", List.class);
        m.setAccessible(true);

        UserRuleMappingEntity e1 = new UserRuleMappingEntity();
        e1.setUserId(1L);
        UserRuleMappingEntity e2 = new UserRuleMappingEntity();
        e2.setUserId(2L);

        UserEntity user1 = new UserEntity();
        user1.setId(1L);
        UserEntity user2 = new UserEntity();
        user2.setId(2L);

        // any() accepts whatever collection of ids the implementation builds, so the test does not
        // depend on its concrete type.
        when(userRepository.findAllById(any())).thenReturn(List.of(user1, user2));

        // The result is keyed by each returned user's id, so lookups use 1L and 2L.
        Map<Long, UserEntity> result = (Map<Long, UserEntity>) m.invoke(impl, List.of(e1, e2));
        assertEquals(2, result.size());
        assertNotNull(result.get(1L));
        assertNotNull(result.get(2L));
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadUsers_deduplicatesUserIds() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadUsers", List.class);
        m.setAccessible(true);

        UserRuleMappingEntity e1 = new UserRuleMappingEntity();
        e1.setUserId(1L);
        UserRuleMappingEntity e2 = new UserRuleMappingEntity();
        // Both mappings point at user 1, so the result map holds one entry for the two rows.
        e2.setUserId(1L);

        UserEntity user1 = new UserEntity();
        user1.setId(1L);

        when(userRepository.findAllById(any())).thenReturn(List.of(user1));

        Map<Long, UserEntity> result = (Map<Long, UserEntity>) m.invoke(impl, List.of(e1, e2));
        // The map built from the single returned user has one entry, keyed 1L.
        assertEquals(1, result.size());
    }

    // --- batchLoadCollectionNames tests ---

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadCollectionNames_emptyEntities_returnsEmptyMap() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadCollectionNames", List.class);
        m.setAccessible(true);
        Map<Long, String> result = (Map<Long, String>) m.invoke(impl, List.of());
        assertTrue(result.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadCollectionNames_wildcardIds_excluded() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadCollectionNames", List.class);
        m.setAccessible(true);

        UserRuleMappingEntity e = new UserRuleMappingEntity();
        // collectionId is a String; "*" is dropped before any lookup, and collectionRepository is
        // not stubbed in this test.
        e.setCollectionId("*");

        Map<Long, String> result = (Map<Long, String>) m.invoke(impl, List.of(e));
        assertTrue(result.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadCollectionNames_validIds_returnsNameMap() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadCollectionNames", List.class);
        m.setAccessible(true);

        UserRuleMappingEntity e = new UserRuleMappingEntity();
        // The string "10" is parsed to 10L to form the id passed to findAllById.
        e.setCollectionId("10");

        ProjectCollectionEntity coll = new ProjectCollectionEntity();
        coll.setId(10L);
        coll.setName("TestCollection");

        when(collectionRepository.findAllById(any())).thenReturn(List.of(coll));

        Map<Long, String> result = (Map<Long, String>) m.invoke(impl, List.of(e));
        assertEquals(1, result.size());
        // The name map is keyed by the Long id, so the lookup uses 10L, not "10".
        assertEquals("TestCollection", result.get(10L));
    }

    // --- batchLoadProjectNames tests ---

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadProjectNames_emptyEntities_returnsEmptyMap() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadProjectNames", List.class);
        m.setAccessible(true);
        Map<Long, String> result = (Map<Long, String>) m.invoke(impl, List.of());
        assertTrue(result.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadProjectNames_wildcardIds_excluded() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadProjectNames", List.class);
        m.setAccessible(true);

        UserRuleMappingEntity e = new UserRuleMappingEntity();
        // The project loader drops the "*" wildcard just as the collection loader does.
        e.setProjectId("*");

        Map<Long, String> result = (Map<Long, String>) m.invoke(impl, List.of(e));
        assertTrue(result.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchLoadProjectNames_validIds_returnsNameMap() throws Exception {
        Method m = UserRuleMappingRepositoryImpl.class.getDeclaredMethod("batchLoadProjectNames", List.class);
        m.setAccessible(true);

        UserRuleMappingEntity e = new UserRuleMappingEntity();
        // "20" is parsed to 20L for the project lookup.
        e.setProjectId("20");

        ProjectEntity proj = new ProjectEntity();
        proj.setId(20L);
        proj.setName("TestProject");

        when(projectRepository.findAllById(any())).thenReturn(List.of(proj));

        Map<Long, String> result = (Map<Long, String>) m.invoke(impl, List.of(e));
        assertEquals(1, result.size());
        // The entry is keyed by 20L and holds the project's name.
        assertEquals("TestProject", result.get(20L));
    }

    // --- findMappingRowsPaged tests ---

    @Test
    void findMappingRowsPaged_zeroTotal_returnsEmptyPage() {
        // First page with ten rows per page.
        Pageable pageable = PageRequest.of(0, 10);

        // Set up the count query mock chain
        var cb = mock(CriteriaBuilder.class);
        // Typed mock for the Long count query; its root is the mapping entity.
        @SuppressWarnings("unchecked")
        CriteriaQuery<Long> countQuery = mock(CriteriaQuery.class);
        @SuppressWarnings("unchecked")
        Root<UserRuleMappingEntity> countRoot = mock(Root.class);
        // Subquery over UserEntity, used in the userId-in-subquery predicate that the count query
        // applies.
        var countUserSub = mock(Subquery.class);
        var countUserRoot = mock(Root.class);
        var countTypedQuery = mock(TypedQuery.class);
        var userIdPath = mock(Path.class);
        var countExpr = mock(Expression.class);

        when(em.getCriteriaBuilder()).thenReturn(cb);
        when(cb.createQuery(Long.class)).thenReturn(countQuery);
        when(countQuery.from(UserRuleMappingEntity.class)).thenReturn(countRoot);
        when(countQuery.subquery(Long.class)).thenReturn(countUserSub);
        when(countUserSub.from(UserEntity.class)).thenReturn(countUserRoot);
        // select returns the same subquery, so the implementation's chained calls keep working on
        // the mock.
        when(countUserSub.select(any(Expression.class))).thenReturn(countUserSub);
        when(cb.count(countRoot)).thenReturn(countExpr);
        when(countQuery.select(countExpr)).thenReturn(countQuery);
        // anyString makes every attribute path on the count root the same mock, so any filter
        // attribute resolves.
        when(countRoot.get(anyString())).thenReturn(userIdPath);
        when(countUserRoot.get(anyString())).thenReturn(mock(Path.class));
        // Matches the varargs and call, which combines the filter predicates, whatever its
        // arguments.
        when(cb.and(any(Predicate[].class))).thenReturn(mock(Predicate.class));
        when(userIdPath.in(any(Subquery.class))).thenReturn(mock(Predicate.class));
        when(em.createQuery(countQuery)).thenReturn(countTypedQuery);
        // A count of zero is expected to end the call with an empty page; no page query is
        // stubbed, so createQuery for the entity type would return null from the mock and building
        // the page query would throw.
        when(countTypedQuery.getSingleResult()).thenReturn(0L);

        Page<UserRuleMappingRepository.MappingRowProjection> result =
                impl.findMappingRowsPaged(null, null, null, null, null, pageable);

        assertTrue(result.isEmpty());
        // The total comes from the count query's 0.
        assertEquals(0, result.getTotalElements());
    }

    @Test
    @SuppressWarnings("unchecked")
    void findMappingRowsPaged_withResults_returnsPopulatedPage() {
        Pageable pageable = PageRequest.of(0, 10);

        var cb = mock(CriteriaBuilder.class);
        // Raw mocks are used here, so the unchecked warnings are suppressed on the whole method.
        var countQuery = mock(CriteriaQuery.class);
        var countRoot = mock(Root.class);
        var countUserSub = mock(Subquery.class);
        var countUserRoot = mock(Root.class);
        var countTypedQuery = mock(TypedQuery.class);
        // These path mocks are shared by the count root and the main root, so the later stubs of
        // in and and on them replace the earlier ones; both queries then get mainInPredicate and
        // mainPredicate, which the assertions never inspect.
        var userIdPath = mock(Path.class);
        var ruleNamePath = mock(Path.class);
        var collectionIdPath = mock(Path.class);
        var projectIdPath = mock(Path.class);
        var countPredicate = mock(Predicate.class);
        var inPredicate = mock(Predicate.class);
        var countExpr = mock(Expression.class);

        when(em.getCriteriaBuilder()).thenReturn(cb);
        when(cb.createQuery(Long.class)).thenReturn(countQuery);
        when(countQuery.from(UserRuleMappingEntity.class)).thenReturn(countRoot);
        when(countQuery.subquery(Long.class)).thenReturn(countUserSub);
        when(countUserSub.from(UserEntity.class)).thenReturn(countUserRoot);
        when(countUserSub.select(any(Expression.class))).thenReturn(countUserSub);
        when(cb.count(countRoot)).thenReturn(countExpr);
        when(countQuery.select(countExpr)).thenReturn(countQuery);
        // Each attribute name is stubbed on its own; an attribute read under any other name would
        // get null from the mock.
        when(countRoot.get("userId")).thenReturn(userIdPath);
        when(countRoot.get("ruleName")).thenReturn(ruleNamePath);
        when(countRoot.get("collectionId")).thenReturn(collectionIdPath);
        when(countRoot.get("projectId")).thenReturn(projectIdPath);
        when(countUserRoot.get(anyString())).thenReturn(mock(Path.class));
        when(userIdPath.in(any(Subquery.class))).thenReturn(inPredicate);
        when(cb.and(any(Predicate[].class))).thenReturn(countPredicate);
        when(em.createQuery(countQuery)).thenReturn(countTypedQuery);
        // One matching row, so the implementation goes on to build and run the page query.
        when(countTypedQuery.getSingleResult()).thenReturn(1L);

        // Page query mock chain
        var mainQuery = mock(CriteriaQuery.class);
        var mainRoot = mock(Root.class);
        var mainUserSub = mock(Subquery.class);
        var mainUserRoot = mock(Root.class);
        var mainTypedQuery = mock(TypedQuery.class);
        // Mocks the CASE builder used for the ordering; when and otherwise return the same Case so
        // the chain completes.
        var caseExpr = mock(CriteriaBuilder.Case.class);
        var accessPriorityExpr = mock(Expression.class);
        var descOrder = mock(Order.class);
        var ascOrder1 = mock(Order.class);
        var ascOrder2 = mock(Order.class);
        var mainPredicate = mock(Predicate.class);
        var mainInPredicate = mock(Predicate.class);

        when(cb.createQuery(UserRuleMappingEntity.class)).thenReturn(mainQuery);
        when(mainQuery.from(UserRuleMappingEntity.class)).thenReturn(mainRoot);
        when(mainQuery.subquery(Long.class)).thenReturn(mainUserSub);
        when(mainUserSub.from(UserEntity.class)).thenReturn(mainUserRoot);
        when(mainUserSub.select(any(Expression.class))).thenReturn(mainUserSub);
        when(mainQuery.select(mainRoot)).thenReturn(mainQuery);
        when(mainRoot.get("userId")).thenReturn(userIdPath);
        when(mainRoot.get("ruleName")).thenReturn(ruleNamePath);
        when(mainRoot.get("collectionId")).thenReturn(collectionIdPath);
        when(mainRoot.get("projectId")).thenReturn(projectIdPath);
        when(mainRoot.get("id")).thenReturn(mock(Path.class));
        when(cb.selectCase()).thenReturn(caseExpr);
        when(caseExpr.when(any(Predicate.class), any(Expression.class))).thenReturn(caseExpr);
        when(caseExpr.otherwise(any(Expression.class))).thenReturn(caseExpr);
        // One descending order followed by two ascending ones.
        when(cb.desc(any(Expression.class))).thenReturn(descOrder);
        // Consecutive return values: the first asc call gets ascOrder1, the second and any later
        // call get ascOrder2.
        when(cb.asc(any(Expression.class))).thenReturn(ascOrder1, ascOrder2);
        // This stub matches only when orderBy receives exactly these three orders in this order;
        // any other sequence gets null back from the mock.
        when(mainQuery.orderBy(new Order[]{descOrder, ascOrder1, ascOrder2})).thenReturn(mainQuery);
        when(userIdPath.in(any(Subquery.class))).thenReturn(mainInPredicate);
        when(cb.and(any(Predicate[].class))).thenReturn(mainPredicate);
        when(em.createQuery(mainQuery)).thenReturn(mainTypedQuery);
        // Both setters return the same typed query so calls can chain; anyInt leaves the offset
        // and page size unchecked.
        when(mainTypedQuery.setFirstResult(anyInt())).thenReturn(mainTypedQuery);
        when(mainTypedQuery.setMaxResults(anyInt())).thenReturn(mainTypedQuery);

        UserRuleMappingEntity mapping = new UserRuleMappingEntity();
        mapping.setId(1L);
        mapping.setUserId(100L);
        // The query selects whole entities and the CASE is only a mock, so the access priority of
        // 1 asserted later must be computed in Java from this returned entity.
        mapping.setRuleName("user");
        // Collection id "5" and project id "8" are parsed to 5L and 8L to find the names OrgA and
        // ProjB.
        mapping.setCollectionId("5");
        mapping.setProjectId("8");
        mapping.setRuleId(1L);
        when(mainTypedQuery.getResultList()).thenReturn(List.of(mapping));

        // Batch load mocks
        UserEntity user = new UserEntity();
        user.setId(100L);
        user.setEmail("test@example.com");
        user.setFirstName("Test");
        user.setLastName("User");
        // Expected back through getProfileUsername on the row.
        user.setProfileDisplayName("testuser");
        user.setRegisterSource("LOCAL");

        ProjectCollectionEntity coll = new ProjectCollectionEntity();
        coll.setId(5L);
        coll.setName("OrgA");

        ProjectEntity proj = new ProjectEntity();
        proj.setId(8L);
        proj.setName("ProjB");

        // any() keeps these loads independent of how the id collections are built; each returns
        // the single entity the mapping points to.
        when(userRepository.findAllById(any())).thenReturn(List.of(user));
        when(collectionRepository.findAllById(any())).thenReturn(List.of(coll));
        when(projectRepository.findAllById(any())).thenReturn(List.of(proj));

        Page<UserRuleMappingRepository.MappingRowProjection> result =
                impl.findMappingRowsPaged(null, null, null, null, null, pageable);

        assertFalse(result.isEmpty());
        // The total comes from the count query's 1, not from the size of the result list.
        assertEquals(1, result.getTotalElements());
        assertEquals(1, result.getContent().size());

        UserRuleMappingRepository.MappingRowProjection row = result.getContent().get(0);
        // The mapping id comes from the entity id 1, and the user id 100 links the row to the
        // loaded user.
        assertEquals(1L, row.getMappingId());
        assertEquals(100L, row.getUserId());
        assertEquals("test@example.com", row.getEmail());
        assertEquals("Test", row.getFirstName());
        assertEquals("User", row.getLastName());
        // The row's profile username is filled from the user's profileDisplayName.
        assertEquals("testuser", row.getProfileUsername());
        assertEquals("LOCAL", row.getRegisterSource());
        assertEquals("user", row.getRuleName());
        // Only ruleName, ids and the rule id are set on the entity, so this value is derived in
        // Java.
        assertEquals(1, row.getAccessPriority());
        // The collection id stays the original string "5", while its name was looked up under 5L.
        assertEquals("5", row.getCollectionId());
        assertEquals("OrgA", row.getCollectionName());
        assertEquals("8", row.getProjectId());
        assertEquals("ProjB", row.getProjectName());
    }

    @Test
    @SuppressWarnings("unchecked")
    void findMappingRowsPaged_withSearchFilter_resolvesUserIds() {
        Pageable pageable = PageRequest.of(0, 10);

        // Stubbed before the call, so the search lookup returns user 100.
        when(userRepository.findIdsBySearch("alice")).thenReturn(List.of(100L));

        var cb = mock(CriteriaBuilder.class);
        var countQuery = mock(CriteriaQuery.class);
        var countRoot = mock(Root.class);
        var countUserSub = mock(Subquery.class);
        var countUserRoot = mock(Root.class);
        var countTypedQuery = mock(TypedQuery.class);
        var userIdPath = mock(Path.class);
        var ruleNamePath = mock(Path.class);
        var collectionIdPath = mock(Path.class);
        var projectIdPath = mock(Path.class);
        var countExpr = mock(Expression.class);

        when(em.getCriteriaBuilder()).thenReturn(cb);
        when(cb.createQuery(Long.class)).thenReturn(countQuery);
        when(countQuery.from(UserRuleMappingEntity.class)).thenReturn(countRoot);
        when(countQuery.subquery(Long.class)).thenReturn(countUserSub);
        when(countUserSub.from(UserEntity.class)).thenReturn(countUserRoot);
        when(countUserSub.select(any(Expression.class))).thenReturn(countUserSub);
        when(cb.count(countRoot)).thenReturn(countExpr);
        when(countQuery.select(countExpr)).thenReturn(countQuery);
        when(countRoot.get("userId")).thenReturn(userIdPath);
        when(countRoot.get("ruleName")).thenReturn(ruleNamePath);
        when(countRoot.get("collectionId")).thenReturn(collectionIdPath);
        when(countRoot.get("projectId")).thenReturn(projectIdPath);
        when(countUserRoot.get(anyString())).thenReturn(mock(Path.class));
        when(userIdPath.in(any(Subquery.class))).thenReturn(mock(Predicate.class));
        // Matches the userId IN predicate built from a Set of ids, the form resolveMatchingUserIds
        // returns.
        when(userIdPath.in(any(java.util.Set.class))).thenReturn(mock(Predicate.class));
        when(cb.and(any(Predicate[].class))).thenReturn(mock(Predicate.class));
        when(em.createQuery(countQuery)).thenReturn(countTypedQuery);
        // A zero count skips the page query, so this test only checks that the search text was
        // resolved to user ids.
        when(countTypedQuery.getSingleResult()).thenReturn(0L);

        Page<UserRuleMappingRepository.MappingRowProjection> result =
                impl.findMappingRowsPaged(null, null, null, null, "alice", pageable);

        assertTrue(result.isEmpty());
        // Verify the search text was used to look up matching user ids
        verify(userRepository).findIdsBySearch("alice");
    }
}
