/*
 * Builds paged rows of user-to-rule mappings, filtered by rule name, by a collection or project
 * scope, and by a free-text user search. A public entry point logs and times the call, then
 * delegates to a driver. The driver resolves the search to user IDs, runs a count query and, only
 * if rows exist, a sorted and paged main query. Both queries share one predicate builder and the
 * same user-existence subquery, so the total and the page describe the same rows. The page's user,
 * collection and project data are then batch-loaded by parsed IDs and merged into projections in
 * query order.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository.MappingRowProjection;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.util.StringUtils;

/**
 * 用户角色映射表仓库自定义实现。
 *
 * <h3>结构</h3>
 * <ul>
 *   <li>{@link #doFindMappingRowsPaged} — 核心调度（搜索解析 → count → main → 批量加载 → 组装）</li>
 *   <li>{@link #executeCountQuery} — 执行 COUNT 查询（结果为 0 时提前退出）</li>
 *   <li>{@link #executeMainQuery} — 执行主分页查询（排序 + 分页 + 存在性 IN 子查询）</li>
 *   <li>{@link #buildAccessPriorityCase} — 构建 CASE WHEN 权限优先级排序表达式</li>
 *   <li>{@link #batchLoadUsers} / {@link #batchLoadCollectionNames} / {@link #batchLoadProjectNames} — 批量加载关联数据</li>
 *   <li>{@link #assembleProjections} — 组装投影结果</li>
 * </ul>
 *
 * <h3>日志</h3>
 * <ul>
 *   <li>方法入口打印入参（role, collectionId, projectId, projectCollectionId, search, pageable）</li>
 *   <li>关键步骤以 {@code log.debug} 记录步骤编号、中间状态（count 值、返回条数）和条件判断结果</li>
 *   <li>方法出口记录返回条数、总数与耗时</li>
 *   <li>ERROR 级别异常日志附带方法入参快照</li>
 * </ul>
 */
public class UserRuleMappingRepositoryImpl implements UserRuleMappingRepositoryCustom {

    private static final Logger log = LoggerFactory.getLogger(UserRuleMappingRepositoryImpl.class);

    // ---- 权限规则名称常量 ----
    private static final String RULE_SUPER_ADMIN = "super-admin";
    /**
     * Rule names compared against the ruleName attribute, both in the scope filters and in the
     * priority CASE used for sorting.
     */
    private static final String RULE_ORG_ADMIN = "org-admin";
    private static final String RULE_PROJECT_ADMIN = "project-admin";
    /**
     * A "*" in a mapping's collectionId or projectId is never parsed as an ID by toLong, and the
     * project scope filter excludes it explicitly.
     */
    private static final String WILDCARD = "*";

    // ---- 字段名常量 ----
    private static final String FIELD_ID = "id";
    /**
     * These strings must equal the entity's attribute names, because Criteria Path.get throws
     * IllegalArgumentException for an unknown attribute when the query is built.
     */
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_RULE_NAME = "ruleName";
    private static final String FIELD_COLLECTION_ID = "collectionId";
    private static final String FIELD_PROJECT_ID = "projectId";

    /**
     * The entity manager builds both Criteria queries; the three repositories are used only for
     * search resolution and for batch loading after the main query.
     */
    private final EntityManager em;
    private final UserRepository userRepository;
    private final ProjectCollectionRepository collectionRepository;
    private final ProjectRepository projectRepository;

    /**
     * All collaborators arrive through the constructor and are kept in final fields.
     */
    public UserRuleMappingRepositoryImpl(EntityManager em,
                                          UserRepository userRepository,
                                          ProjectCollectionRepository collectionRepository,
                                          ProjectRepository projectRepository) {
        this.em = em;
        this.userRepository = userRepository;
        this.collectionRepository = collectionRepository;
        this.projectRepository = projectRepository;
    }

    // ========== public API ==========

    @SuppressWarnings("null")
    @Override
    public Page<MappingRowProjection> findMappingRowsPaged(
        String role, String collectionId, String projectId,
        String projectCollectionId, String search, Pageable pageable) {

        // Taken before delegating, so the elapsed time in the success and failure logs covers the
        // search lookup, both queries and the batch loads.
        long startTime = System.currentTimeMillis();
        log.info("[findMappingRowsPaged] Start — role={}, collectionId={}, projectId={}, projectCollectionId={}, "
                        + "search='{}', pageable={}",
                role, collectionId, projectId, projectCollectionId, search, pageable);

        try {
            return doFindMappingRowsPaged(role, collectionId, projectId, projectCollectionId,
                    search, pageable, startTime);
        } catch (Exception e) {
            // The exception is logged with the inputs and then rethrown unchanged, so callers
            // still see the original failure.
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("[findMappingRowsPaged] Failed after {}ms — role={}, collectionId={}, projectId={}, "
                            + "projectCollectionId={}, search='{}'",
                    elapsed, role, collectionId, projectId, projectCollectionId, search, e);
            throw e;
        }
    }

    /**
     * 核心流程调度。
     * <p>编排 5 个阶段：搜索条件解析 → COUNT 查询 → 提前退出检查 → 主查询 → 批量加载+组装。</p>
     */
    private Page<MappingRowProjection> doFindMappingRowsPaged(
        String role, String collectionId, String projectId,
        String projectCollectionId, String search, Pageable pageable, long startTime) {

        // A single CriteriaBuilder serves the count query and the main query, and each gets its
        // own root and subquery.
        CriteriaBuilder cb = em.getCriteriaBuilder();

        // Step 1: 解析搜索条件
        Set<Long> matchingUserIds = resolveMatchingUserIds(search);
        // Null means no search term was given. An empty set means a term matched nobody, and the
        // search filter is still applied so that no rows match.
        log.debug("[findMappingRowsPaged] Step 1: {}", matchingUserIds != null
                ? "search matched " + matchingUserIds.size() + " user IDs"
                : "no search term, skipping user ID resolution");

        // Step 2: COUNT 查询
        long total = executeCountQuery(cb, role, collectionId, projectId, projectCollectionId, matchingUserIds);
        log.debug("[findMappingRowsPaged] Step 2: countQuery total={}", total);

        // Step 3: 提前退出（count=0 → 直接返回空页）
        if (total == 0) {
            log.info("[findMappingRowsPaged] No matching rows found, returning empty page");
            // A zero count returns before the main query and the batch loads run, so an empty
            // result costs one count query, plus the user lookup when a search was given.
            return new PageImpl<>(List.of(), pageable, 0L);
        }

        // Step 4: 主查询（排序 + 分页 + 存在性 IN 子查询）
        List<UserRuleMappingEntity> entities = executeMainQuery(
                cb, role, collectionId, projectId, projectCollectionId, matchingUserIds, pageable);
        log.debug("[findMappingRowsPaged] Step 3: fetched {} mapping entities from main query", entities.size());

        if (entities.isEmpty()) {
            // count > 0 但主查询返回空——可能是分页越界（如请求 page=999 远超实际页数）。
            log.warn("[findMappingRowsPaged] Main query returned empty but count was {}, returning empty page", total);
            // The real total is kept, so paging metadata stays correct. For example, with
            // total=25, size 10 and page 5, the offset is 50, which is past the last row.
            return new PageImpl<>(List.of(), pageable, total);
        }

        // Step 5: 批量加载关联数据 + 组装投影
        Map<Long, UserEntity> userMap = batchLoadUsers(entities);
        // Each loader makes at most one repository call for the distinct IDs on this page, not one
        // call per row.
        Map<Long, String> collectionNameMap = batchLoadCollectionNames(entities);
        Map<Long, String> projectNameMap = batchLoadProjectNames(entities);
        // The projections follow the main query's order because the stream runs over the entities
        // list as fetched.
        List<MappingRowProjection> projections = assembleProjections(userMap, collectionNameMap, projectNameMap, entities);

        // Runs after assembly and only logs, so unresolved users or names are left as null in the
        // projections.
        logUnresolvedReferences(entities, userMap, collectionNameMap, projectNameMap);

        long elapsed = System.currentTimeMillis() - startTime;
        log.info("[findMappingRowsPaged] Done — returning page with {} projections (total={}), elapsed={}ms",
                projections.size(), total, elapsed);

        // The total comes from the count query, not from the page size, so clients can compute the
        // page count.
        return new PageImpl<>(projections, pageable, total);
    }

    // ========== Query execution ==========

    /** 执行 COUNT 查询，返回匹配的总条数。 */
    private long executeCountQuery(CriteriaBuilder cb, String role, String collectionId,
                                    String projectId, String projectCollectionId,
                                    Set<Long> matchingUserIds) {
        // Counts mapping rows under the same predicate and existence check as the main query, but
        // with no ordering or paging.
        CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
        Root<UserRuleMappingEntity> countRoot = countQuery.from(UserRuleMappingEntity.class);
        // Selects every user ID, so the IN check below drops mappings whose userId has no matching
        // user row.
        Subquery<Long> userExistenceSub = countQuery.subquery(Long.class);
        Root<UserEntity> userRoot = userExistenceSub.from(UserEntity.class);
        userExistenceSub.select(userRoot.<Long>get(FIELD_ID));

        // Counts rows of the mapping root, not distinct users, so one user with three mappings
        // counts as 3.
        countQuery.select(cb.count(countRoot));
        countQuery.where(
                buildPredicate(cb, countRoot, role, collectionId, projectId, projectCollectionId, matchingUserIds),
                countRoot.get(FIELD_USER_ID).in(userExistenceSub));

        // The single Long result is unboxed into the primitive return value.
        return em.createQuery(countQuery).getSingleResult();
    }

    /** 执行主查询，返回当前分页的映射实体列表。 */
    @SuppressWarnings("null")
    private List<UserRuleMappingEntity> executeMainQuery(CriteriaBuilder cb, String role,
                                                          String collectionId, String projectId,
                                                          String projectCollectionId,
                                                          Set<Long> matchingUserIds,
                                                          Pageable pageable) {
        // Fetches the page of whole mapping entities, and these entities drive every later batch
        // load.
        CriteriaQuery<UserRuleMappingEntity> mainQuery = cb.createQuery(UserRuleMappingEntity.class);
        Root<UserRuleMappingEntity> root = mainQuery.from(UserRuleMappingEntity.class);
        mainQuery.select(root);

        // --- 存在性 IN 子查询 ---
        Subquery<Long> userExistenceSub = mainQuery.subquery(Long.class);
        Root<UserEntity> userRoot = userExistenceSub.from(UserEntity.class);
        userExistenceSub.select(userRoot.<Long>get(FIELD_ID));

        // --- 排序：CASE WHEN → userId → id ---
        Expression<Integer> accessPriority = buildAccessPriorityCase(cb, root);
        // Sorts by priority, highest first, then by userId and id. The final id key makes the
        // order total, so rows keep their place from one page request to the next. For example, a
        // super-admin row for user 9 precedes an org-admin row for user 1.
        mainQuery.orderBy(
                cb.desc(accessPriority),
                cb.asc(root.get(FIELD_USER_ID)),
                cb.asc(root.get(FIELD_ID)));

        // Uses the same predicate and existence check as the count query, so the total and the
        // page rows agree.
        mainQuery.where(
                buildPredicate(cb, root, role, collectionId, projectId, projectCollectionId, matchingUserIds),
                root.get(FIELD_USER_ID).in(userExistenceSub));

        TypedQuery<UserRuleMappingEntity> typedQuery = em.createQuery(mainQuery);
        // The offset is page number times page size, so page 2 with size 20 starts at row 40.
        typedQuery.setFirstResult((int) pageable.getOffset());
        typedQuery.setMaxResults(pageable.getPageSize());
        return typedQuery.getResultList();
    }

    /**
     * 构建 CASE WHEN 权限优先级排序表达式。
     * <ul>
     *   <li>super-admin = 4（最高）</li>
     *   <li>org-admin = 3</li>
     *   <li>project-admin = 2</li>
     *   <li>其他（普通用户） = 1（最低）</li>
     * </ul>
     */
    private Expression<Integer> buildAccessPriorityCase(
            CriteriaBuilder cb, Root<UserRuleMappingEntity> root) {
        // Any ruleName other than the three named ones falls to otherwise and sorts last with 1.
        // This includes a NULL ruleName, because the equality tests are not true for NULL.
        CriteriaBuilder.Case<Integer> caseExpr = cb.selectCase();
        caseExpr.when(cb.equal(root.get(FIELD_RULE_NAME), RULE_SUPER_ADMIN), cb.literal(4));
        caseExpr.when(cb.equal(root.get(FIELD_RULE_NAME), RULE_ORG_ADMIN), cb.literal(3));
        caseExpr.when(cb.equal(root.get(FIELD_RULE_NAME), RULE_PROJECT_ADMIN), cb.literal(2));
        caseExpr.otherwise(cb.literal(1));
        // The expression is used only in ORDER BY and is never selected.
        return caseExpr;
    }

    /** 组装投影结果。将实体与批量加载的用户/集合/项目数据合并为 {@link MappingRowProjectionImpl}。 */
    private List<MappingRowProjection> assembleProjections(
            Map<Long, UserEntity> userMap,
            Map<Long, String> collectionNameMap,
            Map<Long, String> projectNameMap,
            List<UserRuleMappingEntity> entities) {
        // The user is looked up directly by its Long userId. Collection and project names go
        // through safeGet because their IDs are strings that may be "*" or not numeric, and those
        // give null names.
        return entities.stream()
                .<MappingRowProjection>map(e -> new MappingRowProjectionImpl(e,
                        userMap.get(e.getUserId()),
                        safeGet(collectionNameMap, e.getCollectionId()),
                        safeGet(projectNameMap, e.getProjectId())))
                .toList();
    }

    /**
     * 记录批量加载中未找到的用户/集合/项目引用。
     * <p>不会导致异常，仅输出日志。</p>
     */
    private void logUnresolvedReferences(List<UserRuleMappingEntity> entities,
                                          Map<Long, UserEntity> userMap,
                                          Map<Long, String> collectionNameMap,
                                          Map<Long, String> projectNameMap) {
        // Logs the sizes of the three maps after batch loading, before the per-category checks for
        // missing IDs.
        log.debug("[findMappingRowsPaged] Step 4: batch loaded users={}, collections={}, projects={}",
                userMap.size(), collectionNameMap.size(), projectNameMap.size());

        // The ID sets are rebuilt exactly as the loaders build them, so the difference below holds
        // only the IDs the repositories did not return. Each call to toLong logs again for an
        // unparsable value.
        Set<Long> requestedUserIds = entities.stream()
                .map(UserRuleMappingEntity::getUserId).collect(Collectors.toSet());
        logMissingIds(requestedUserIds, userMap.keySet(), "userIds");

        Set<Long> requestedCollectionIds = entities.stream()
                .map(e -> toLong(e.getCollectionId())).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        logMissingIds(requestedCollectionIds, collectionNameMap.keySet(), "collectionIds");

        Set<Long> requestedProjectIds = entities.stream()
                .map(e -> toLong(e.getProjectId())).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        logMissingIds(requestedProjectIds, projectNameMap.keySet(), "projectIds");
    }

    /** 检查并以 WARN 级别记录请求了但未加载到的 ID。 */
    private void logMissingIds(Set<Long> requestedIds, Set<Long> foundIds, String label) {
        // The copy leaves the caller's set unchanged. For example, requested {1,2,3} and found
        // {1,3} log "1 userIds not found: [2]".
        Set<Long> missingIds = new HashSet<>(requestedIds);
        missingIds.removeAll(foundIds);
        if (!missingIds.isEmpty()) {
            log.warn("[findMappingRowsPaged] {} {} not found: {}", missingIds.size(), label, missingIds);
        }
    }

    // ========== Search resolution ==========

    /**
     * 将搜索字符串解析为匹配的用户 ID 集合。
     *
     * @param search 搜索关键词（null 或空白时返回 null，表示不过滤）
     * @return 匹配的用户 ID 集合，或 null（未设置搜索条件）
     */
    private Set<Long> resolveMatchingUserIds(String search) {
        // hasText is false for null, empty and whitespace-only input, and all of them mean no
        // search filter.
        if (!StringUtils.hasText(search)) {
            return null;
        }
        // The term is trimmed before the lookup, so "  bob " and "bob" give the same user IDs.
        String trimmed = search.trim();
        List<Long> ids = userRepository.findIdsBySearch(trimmed);
        log.debug("[resolveMatchingUserIds] search='{}' matched {} user IDs", trimmed, ids.size());
        // The HashSet removes duplicate IDs. An empty list yields an empty set, not null, which
        // keeps the filter active.
        return new HashSet<>(ids);
    }

    // ========== Batch loading ==========

    private Map<Long, UserEntity> batchLoadUsers(List<UserRuleMappingEntity> entities) {
        // Collecting into a Set dedupes users who hold several mappings on the page.
        Set<Long> userIds = entities.stream()
                .map(UserRuleMappingEntity::getUserId).collect(Collectors.toSet());
        // Skips the repository call when there are no IDs to load.
        if (userIds.isEmpty()) {
            return Map.of();
        }
        // Keyed by the user's own ID. Collectors.toMap throws IllegalStateException if the same ID
        // is returned twice.
        Map<Long, UserEntity> result = userRepository.findAllById(userIds).stream()
                .collect(Collectors.toMap(UserEntity::getId, Function.identity()));
        log.debug("[batchLoadUsers] requested={}, found={}", userIds.size(), result.size());
        return result;
    }

    private Map<Long, String> batchLoadCollectionNames(List<UserRuleMappingEntity> entities) {
        // Wildcard and unparsable collection IDs are dropped here, so they never reach the
        // repository and never appear in the map.
        Set<Long> ids = entities.stream()
                .map(e -> toLong(e.getCollectionId())).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return Map.of();
        }
        // Maps each loaded collection's numeric ID to its name, and the string IDs are matched
        // against these keys later through safeGet.
        Map<Long, String> result = collectionRepository.findAllById(ids).stream()
                .collect(Collectors.toMap(ProjectCollectionEntity::getId, ProjectCollectionEntity::getName));
        log.debug("[batchLoadCollectionNames] requested={}, found={}", ids.size(), result.size());
        return result;
    }

    private Map<Long, String> batchLoadProjectNames(List<UserRuleMappingEntity> entities) {
        // Parses project IDs in the same way as collection IDs, so "*" and non-numeric values get
        // no name.
        Set<Long> ids = entities.stream()
                .map(e -> toLong(e.getProjectId())).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return Map.of();
        }
        // Maps each loaded project's numeric ID to its name, and these keys are matched later
        // through safeGet.
        Map<Long, String> result = projectRepository.findAllById(ids).stream()
                .collect(Collectors.toMap(ProjectEntity::getId, ProjectEntity::getName));
        log.debug("[batchLoadProjectNames] requested={}, found={}", ids.size(), result.size());
        return result;
    }

    // ========== Utility ==========

    private String safeGet(Map<Long, String> map, String id) {
        // A null key from "*", null or unparsable input yields null without a map lookup.
        Long key = toLong(id);
        return key != null ? map.get(key) : null;
    }

    /**
     * 将字符串转为 Long，跳过 "*" 和 null。
     * <p>对于无法解析为 Long 的字符串将打印警告日志并返回 null。</p>
     */
    private Long toLong(String value) {
        // Traced: null gives null, "*" gives null, and "42" gives 42L.
        if (value == null || WILDCARD.equals(value)) {
            return null;
        }
        try {
            // Long.parseLong rejects surrounding whitespace and non-digits, so " 42" or "abc" take
            // the warning path and give null.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            log.warn("[toLong] Cannot parse '{}' to Long, returning null", value);
            return null;
        }
    }

    // ========== Predicate builder ==========

    /**
     * 构建过滤条件谓词，供 COUNT 查询和主查询复用。
     *
     * <h4>Predicate 条件构建逻辑（按顺序叠加，取交集）</h4>
     *
     * <pre>
     * --- 条件 1：role 过滤 ---
     * role 有值           IF ruleName == role
     * role 为空           NONE
     *
     * --- 条件 2：范围过滤 ---
     * 仅 collectionId（无 projectId）
     *   → OR [ super-admin, collectionId == collectionId ]
     * 含 projectId（此时忽略 collectionId）
     *   → OR [ super-admin,
     *          org-admin 且 collectionId == projectCollectionId（projectCollectionId 为空时不命中）,
     *          其他角色 且 projectId 相符，且 projectId != "*" ]
     * 两者均为空           NONE
     *
     * --- 条件 3：search 过滤 ---
     * search 有值          IF userId IN matchingUserIds（集合为空时无记录命中）
     * search 为空          NONE
     * </pre>
     *
     * <p>最终 WHERE = 以上所有命中条件的 AND。</p>
     *
     * @param cb builder
     * @param root root
     * @param role role
     * @param collectionId collectionId
     * @param projectId projectId
     * @param projectCollectionId projectCollectionId
     * @param matchingUserIds matchingUserIds
     * @return 谓词
     */
    private Predicate buildPredicate(CriteriaBuilder cb, Root<UserRuleMappingEntity> root,
                                     String role, String collectionId, String projectId,
                                     String projectCollectionId,
                                     Set<Long> matchingUserIds) {
        // Conditions are added in order and all joined with AND, and the count and main queries
        // both call this method.
        List<Predicate> predicates = new ArrayList<>();

        // 条件 1：role 过滤
        if (StringUtils.hasText(role)) {
            // An exact match on ruleName. When combined with a project scope, for example
            // role=org-admin, only the org-admin branch of the scope filter can then match.
            predicates.add(buildRoleFilter(cb, root, role));
        }

        // 条件 2：collectionId + projectId 范围过滤
        Predicate scopePredicate = buildScopePredicate(cb, root, collectionId, projectId, projectCollectionId);
        // Null means neither collectionId nor projectId has text, so no scope condition is added.
        if (scopePredicate != null) {
            predicates.add(scopePredicate);
        }

        // 条件 3：search 过滤
        if (matchingUserIds != null) {
            // Added whenever a search term was given, even when it matched no users.
            predicates.add(buildSearchFilter(root, matchingUserIds));
        }

        log.debug("[buildPredicate] Total predicates built: {}", predicates.size());
        // With zero predicates, CriteriaBuilder.and yields a true conjunction, so an unfiltered
        // request matches every mapping that has an existing user.
        return cb.and(predicates.toArray(new Predicate[0]));
    }

    /** 条件 1：角色名过滤。 */
    private Predicate buildRoleFilter(CriteriaBuilder cb, Root<UserRuleMappingEntity> root, String role) {
        log.debug("[buildPredicate] Adding role filter: ruleName={}", role);
        // Compares the stored ruleName with the given role.
        return cb.equal(root.get(FIELD_RULE_NAME), role);
    }

    /**
     * 条件 2：根据 collectionId / projectId / projectCollectionId 的不同组合，
     * 构建权限范围谓词。
     * <p>三种情况互斥：仅 collectionId、含 projectId、无范围条件。</p>
     *
     * @param cb 构造器
     * @param root 查询根
     * @param collectionId 集合 ID
     * @param projectId 项目 ID
     * @param projectCollectionId 项目集合 ID
     * @return 谓词，若无范围条件则返回 null
     */
    private Predicate buildScopePredicate(CriteriaBuilder cb, Root<UserRuleMappingEntity> root,
                                          String collectionId, String projectId,
                                          String projectCollectionId) {

        // hasText treats whitespace-only IDs as absent, the same as null.
        boolean hasCollectionFilter = StringUtils.hasText(collectionId);
        boolean hasProjectFilter = StringUtils.hasText(projectId);

        log.debug("[buildPredicate] Scope filter — hasCollection={}, hasProject={}, "
                        + "projectCollectionId={}", hasCollectionFilter, hasProjectFilter,
                projectCollectionId);

        // 场景 1：仅 collectionId（无 projectId）→ 忽略 projectCollectionId
        if (hasCollectionFilter && !hasProjectFilter) {
            // Only the collection ID is set, so projectCollectionId is ignored on this path.
            return buildCollectionScopePredicate(cb, root, collectionId);
        }

        // 场景 2：含 projectId → OR 层级逻辑（忽略 collectionId）
        if (hasProjectFilter) {
            // A projectId takes precedence, and any collectionId passed with it has no effect.
            return buildProjectScopePredicate(cb, root, projectId, projectCollectionId);
        }

        // 无范围过滤
        return null;
    }

    /**
     * 场景 1：仅传 collectionId（无 projectId）时的权限过滤。
     * <p>projectCollectionId 参数不参与过滤。</p>
     *
     * @param cb builder
     * @param root root
     * @param collectionId collectionId
     * @return 谓词（不含 null）
     */
    private Predicate buildCollectionScopePredicate(CriteriaBuilder cb,
                                                     Root<UserRuleMappingEntity> root,
                                                     String collectionId) {
        log.debug("[buildPredicate] Using collection-only scope: collectionId={}", collectionId);
        // Super-admin rows pass whatever their collectionId is. Every other rule must equal the
        // given collectionId. For example, with collectionId "7", an org-admin row on "7" passes
        // and a project-admin row on "8" does not.
        return cb.or(
                cb.equal(root.get(FIELD_RULE_NAME), RULE_SUPER_ADMIN),
                cb.equal(root.get(FIELD_COLLECTION_ID), collectionId)
        );
    }

    /**
     * 场景 2：含 projectId 时的权限过滤（OR 逻辑）。
     * <ul>
     *   <li>super-admin — 全量通过</li>
     *   <li>org-admin — 需 projectCollectionId 参数非空，且其 collectionId 命中该值</li>
     *   <li>其他角色（非 super-admin / org-admin） — projectId 精确匹配，且排除通配符 "*"</li>
     * </ul>
     *
     * @param cb                  构造器
     * @param root                查询根
     * @param projectId           projectId
     * @param projectCollectionId projectCollectionId
     * @return 谓词
     */
    @SuppressWarnings("null")
    private Predicate buildProjectScopePredicate(CriteriaBuilder cb,
                                                  Root<UserRuleMappingEntity> root,
                                                  String projectId,
                                                  String projectCollectionId) {
        // Decides whether org-admin rows can match at all on this path.
        boolean hasProjectCollection = StringUtils.hasText(projectCollectionId);
        log.debug("[buildPredicate] Using project scope: projectId={}, projectCollectionId={} "
                        + "(hasProjectCollection={})",
                projectId, projectCollectionId, hasProjectCollection);

        // org-admin 的 collection 匹配：仅当 projectCollectionId 非空时有效
        Predicate orgAdminPredicate;
        if (hasProjectCollection) {
            // An org-admin row matches when its collectionId equals the collection of the
            // requested project, as supplied by the caller.
            orgAdminPredicate = cb.and(
                    cb.equal(root.get(FIELD_RULE_NAME), RULE_ORG_ADMIN),
                    cb.equal(root.get(FIELD_COLLECTION_ID), projectCollectionId));
        } else {
            // A disjunction of zero predicates is false, which keeps the OR below well formed
            // while excluding all org-admin rows.
            orgAdminPredicate = cb.disjunction(); // false，org-admin 不命中任何记录
        }

        // Traced with projectId "15" and projectCollectionId "3": every super-admin row passes,
        // org-admin rows pass on collectionId "3", and other rules pass on projectId "15". A row
        // with projectId "*" is excluded, and so is a row with a NULL ruleName, because the
        // notEqual tests are not true for NULL. If the caller passes projectId "*", the third
        // branch matches nothing.
        return cb.or(
            // super-admin → 全量通过
            cb.equal(root.get(FIELD_RULE_NAME), RULE_SUPER_ADMIN),

            // org-admin → 需 projectCollectionId 二级匹配
            orgAdminPredicate,

            // 其他角色 → 精确匹配 projectId，排除通配符
            cb.and(
                cb.notEqual(root.get(FIELD_RULE_NAME), RULE_SUPER_ADMIN),
                cb.notEqual(root.get(FIELD_RULE_NAME), RULE_ORG_ADMIN),
                cb.equal(root.get(FIELD_PROJECT_ID), projectId),
                cb.notEqual(root.get(FIELD_PROJECT_ID), WILDCARD)
            )
        );
    }

    /**
     * 条件 3：搜索过滤。通过 IN 列表将映射记录限定为匹配的用户 ID。
     *
     * @param root            查询根
     * @param matchingUserIds 匹配的用户 ID 集合
     * @return 谓词（不含 null）
     */
    private Predicate buildSearchFilter(Root<UserRuleMappingEntity> root,
                                         Set<Long> matchingUserIds) {
        // Logs the size of the ID set, which also grows the IN list sent to the database.
        log.debug("[buildPredicate] Adding search filter: matchingUserIds.size={}",
                matchingUserIds.size());
        // Restricts mappings to the resolved users, so the search works on user data without a
        // join in these queries.
        return root.get(FIELD_USER_ID).in(matchingUserIds);
    }
}
