/*
 * Stores and queries user rule mappings, each tying a user to a rule name at a collection and
 * project scope, where '*' marks global scope. Native SQL list queries join users to build member
 * views for one collection or one project. Each list query has a distinct-user count that uses the
 * same filters. Derived finders, a locking read and bulk deletes work on the entity directly, and
 * the paged search comes from UserRuleMappingRepositoryCustom. Callers of the locking read and the
 * deletes must run them inside a transaction.
 */
package ai.jaltetro.admin.core.repository.auth;

import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Spring Data combines the generated JpaRepository methods over the Long id with the custom
 * fragment, so callers reach findMappingRowsPaged through this same repository.
 */
public interface UserRuleMappingRepository
    extends JpaRepository<UserRuleMappingEntity, Long>, UserRuleMappingRepositoryCustom {

    /**
     * Global and collection-specific auth rows for one project (super-admin, org-admin, project-admin, user).
     */
    @Query(
        value = """
        SELECT
            m.user_id AS userId,
            u.email AS email,
            u.first_name AS firstName,
            u.last_name AS lastName,
            u.username AS profileUsername,
            u.register_source AS registerSource,
            m.rule_name AS ruleName,
            m.collection_id AS collectionId,
            m.project_id AS projectId
        FROM user_rule_mappings m
        INNER JOIN users u ON u.id = m.user_id
        WHERE (m.rule_name = 'super-admin' AND m.collection_id = '*' AND m.project_id = '*')
           OR (m.rule_name = 'org-admin' AND m.collection_id = :collectionId)
           OR (m.rule_name = 'project-admin' AND m.project_id = :projectId)
           OR (m.rule_name = 'user' AND m.project_id = :projectId)
        """,
        nativeQuery = true)
    List<ProjectUserRowProjection> findProjectUserRows(
        @Param("collectionId") String collectionId,
        @Param("projectId") String projectId);

    /**
     * Global and collection-specific rows for one collection, highest access first.
     */
    @Query(
        value = """
        SELECT
            m.id AS mappingId,
            m.user_id AS userId,
            u.email AS email,
            u.first_name AS firstName,
            u.last_name AS lastName,
            u.username AS profileUsername,
            u.register_source AS registerSource,
            m.rule_name AS ruleName,
            m.project_id AS projectId,
            p.name AS projectName
        FROM user_rule_mappings m
        INNER JOIN users u ON u.id = m.user_id
        LEFT JOIN projects p ON p.id = CAST(m.project_id AS SIGNED)
        WHERE (m.rule_name = 'super-admin' AND m.collection_id = '*' AND m.project_id = '*')
           OR (m.rule_name = 'org-admin' AND m.collection_id = :collectionId AND m.project_id = '*')
           OR (m.rule_name = 'project-admin' AND m.collection_id = :collectionId AND m.project_id != '*')
           OR (m.rule_name = 'user' AND m.collection_id = :collectionId)
        ORDER BY
            CASE m.rule_name
                WHEN 'super-admin' THEN 4
                WHEN 'org-admin' THEN 3
                WHEN 'project-admin' THEN 2
                ELSE 1
            END DESC,
            m.project_id ASC
        """,
        nativeQuery = true)
    List<CollectionUserRowProjection> findCollectionUserRows(@Param("collectionId") String collectionId);

    /**
     * Projection interface for paginated mapping results
     */
    interface MappingRowProjection {
        /**
         * Getters are read by name from the result column aliases, so each getter needs a column
         * alias of exactly the same name to receive its value.
         */
        Long getMappingId();
        Long getUserId();
        String getEmail();
        String getFirstName();
        String getLastName();
        String getProfileUsername();
        String getRegisterSource();
        String getRuleName();
        /**
         * Boxed Integer rather than int, so a null priority column maps to null instead of failing
         * on unboxing.
         */
        Integer getAccessPriority();
        String getCollectionId();
        String getCollectionName();
        String getProjectId();
        String getProjectName();
    }

    /**
     * Rows of findCollectionUserRows, ordered by rank (super-admin 4 down to user 1) and then by
     * project_id compared as text, so '10' sorts before '9'. projectName comes from a left join
     * and is null when no projects row matches.
     */
    interface CollectionUserRowProjection {
        Long getMappingId();
        Long getUserId();
        String getEmail();
        String getFirstName();
        String getLastName();
        String getProfileUsername();
        String getRegisterSource();
        String getRuleName();
        String getProjectId();
        String getProjectName();
    }

    /**
     * Rows of findProjectUserRows, which carry no mappingId; a user holding several matching rules
     * appears once per matching row.
     */
    interface ProjectUserRowProjection {
        Long getUserId();
        String getEmail();
        String getFirstName();
        String getLastName();
        String getProfileUsername();
        String getRegisterSource();
        String getRuleName();
        String getCollectionId();
        String getProjectId();
    }

    /**
     * Counts distinct users over the same predicates as findCollectionUserRows, so it can be
     * smaller than that list. For example, a user with one org-admin row and two project-admin
     * rows in the collection adds three rows to the list but one to this count. Keep both WHERE
     * clauses in step.
     */
    @Query(value = """
        SELECT COUNT(DISTINCT m.user_id)
        FROM user_rule_mappings m
        WHERE (m.rule_name = 'super-admin' AND m.collection_id = '*' AND m.project_id = '*')
           OR (m.rule_name = 'org-admin' AND m.collection_id = :collectionId AND m.project_id = '*')
           OR (m.rule_name = 'project-admin' AND m.collection_id = :collectionId AND m.project_id != '*')
           OR (m.rule_name = 'user' AND m.collection_id = :collectionId)
        """, nativeQuery = true)
    long countUsersForCollection(@Param("collectionId") String collectionId);

    /**
     * Distinct-user count with the same predicates as findProjectUserRows. In both queries,
     * project-admin and user rows match on project_id alone, without checking collection_id.
     */
    @Query(value = """
        SELECT COUNT(DISTINCT m.user_id)
        FROM user_rule_mappings m
        WHERE (m.rule_name = 'super-admin' AND m.collection_id = '*' AND m.project_id = '*')
           OR (m.rule_name = 'org-admin' AND m.collection_id = :collectionId)
           OR (m.rule_name = 'project-admin' AND m.project_id = :projectId)
           OR (m.rule_name = 'user' AND m.project_id = :projectId)
        """, nativeQuery = true)
    long countUsersForProject(@Param("collectionId") String collectionId, @Param("projectId") String projectId);

    /**
     * Lists users with no mapping row at all. A null or empty search turns the text filter off;
     * otherwise it is a case-insensitive substring match on first name, last name, email or
     * username, so 'ANN' matches first name 'Joanne'. Spring Data applies the Pageable as a limit
     * and offset, and ORDER BY u.id keeps the page boundaries stable.
     */
    @Query(value = """
        SELECT
            u.id AS userId,
            u.email AS email,
            u.first_name AS firstName,
            u.last_name AS lastName,
            u.username AS profileUsername,
            u.register_source AS registerSource
        FROM users u
        WHERE NOT EXISTS (SELECT 1 FROM user_rule_mappings urm WHERE urm.user_id = u.id)
          AND (:search IS NULL OR :search = ''
               OR LOWER(u.first_name) LIKE LOWER(CONCAT('%', :search, '%'))
               OR LOWER(u.last_name) LIKE LOWER(CONCAT('%', :search, '%'))
               OR LOWER(u.email) LIKE LOWER(CONCAT('%', :search, '%'))
               OR LOWER(u.username) LIKE LOWER(CONCAT('%', :search, '%')))
        ORDER BY u.id ASC
        """, nativeQuery = true)
    List<UserWithoutMappingProjection> findUsersWithoutMappings(
        @Param("search") String search,
        Pageable pageable);

    /**
     * Total for findUsersWithoutMappings under the identical filter, used for page counts; the two
     * WHERE clauses must change together.
     */
    @Query(value = """
        SELECT COUNT(*)
        FROM users u
        WHERE NOT EXISTS (SELECT 1 FROM user_rule_mappings urm WHERE urm.user_id = u.id)
          AND (:search IS NULL OR :search = ''
               OR LOWER(u.first_name) LIKE LOWER(CONCAT('%', :search, '%'))
               OR LOWER(u.last_name) LIKE LOWER(CONCAT('%', :search, '%'))
               OR LOWER(u.email) LIKE LOWER(CONCAT('%', :search, '%'))
               OR LOWER(u.username) LIKE LOWER(CONCAT('%', :search, '%')))
        """, nativeQuery = true)
    long countUsersWithoutMappings(@Param("search") String search);

    /**
     * Rows of findUsersWithoutMappings, holding only user columns because these users have no
     * mapping to report.
     */
    interface UserWithoutMappingProjection {
        Long getUserId();
        String getEmail();
        String getFirstName();
        String getLastName();
        String getProfileUsername();
        String getRegisterSource();
    }

    /**
     * Find all mapping rows for a user
     */
    List<UserRuleMappingEntity> findByUserId(Long userId);

    /**
     * Find all mapping rows within a collection
     */
    List<UserRuleMappingEntity> findByCollectionId(String collectionId);

    /**
     * Find all mapping rows within a project
     */
    List<UserRuleMappingEntity> findByProjectId(String projectId);

    /**
     * Find all rows with a specific rule template
     */
    List<UserRuleMappingEntity> findByRuleName(String ruleName);

    /**
     * Find a specific row by unique key tuple
     */
    Optional<UserRuleMappingEntity> findByUserIdAndCollectionIdAndProjectIdAndRuleId(
            Long userId, String collectionId, String projectId, Long ruleId);

    /**
     * Find all mapping rows with the given rule name and scope keys.
     */
    List<UserRuleMappingEntity> findByRuleNameAndCollectionIdAndProjectId(
            String ruleName, String collectionId, String projectId);

    /**
     * Count mapping rows with the given rule name and scope keys.
     */
    long countByRuleNameAndCollectionIdAndProjectId(
            String ruleName, String collectionId, String projectId);

    /**
     * Count all mapping rows for a user.
     */
    long countByUserId(Long userId);

    /**
     * Takes a PESSIMISTIC_WRITE lock on each returned mapping row of the user, held until the
     * surrounding transaction ends. This makes concurrent read-modify-write of one user's mappings
     * wait for each other, and it requires an active transaction.
     */
    @Lock(jakarta.persistence.LockModeType.PESSIMISTIC_WRITE)
    @Query("select m from UserRuleMappingEntity m where m.userId = :userId")
    List<UserRuleMappingEntity> findByUserIdForUpdate(@Param("userId") Long userId);

    /**
     * Delete all mapping rows for a specific user and project.
     */
    @Modifying
    @Query("delete from UserRuleMappingEntity m where m.userId = :userId and m.projectId = :projectId")
    int deleteByUserIdAndProjectId(@Param("userId") Long userId, @Param("projectId") String projectId);

    /**
     * Delete all mapping rows for a specific user and collection (org).
     */
    @Modifying
    @Query("delete from UserRuleMappingEntity m where m.userId = :userId and m.collectionId = :collectionId")
    int deleteByUserIdAndCollectionId(@Param("userId") Long userId, @Param("collectionId") String collectionId);

    @Modifying
    @Query("delete from UserRuleMappingEntity m where m.userId = :userId and m.ruleName = :ruleName and m.collectionId = :collectionId and m.projectId = :projectId")
    int deleteByUserIdAndRuleNameAndCollectionIdAndProjectId(
            @Param("userId") Long userId,
            @Param("ruleName") String ruleName,
            @Param("collectionId") String collectionId,
            @Param("projectId") String projectId);
}
