/*
 * Checks a whole list of already-normalized scoped mappings and throws IllegalArgumentException,
 * with a code as its message, at the first rule it finds broken. A first pass rejects super-admin
 * and duplicate mappings. The same pass collects org-admin collections, the collection-and-project
 * keys held by project-admin and by user, and a per-collection count of occupied project slots.
 * Later passes use those collections to check org-admin exclusivity, user against project-admin
 * overlap, and slot overflow. The slot check runs only when a non-empty project count map is
 * passed, so the order of checks decides which message a caller sees.
 */
package ai.jaltetro.admin.core.service.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final-state scoped role conflict validator.
 *
 * <p>Rules:
 * <ul>
 *   <li>super-admin cannot be mixed with any scoped mapping</li>
 *   <li>duplicate mapping (rule + collection + project) is invalid</li>
 *   <li>org-admin cannot be mixed with other mappings in the same collection</li>
 *   <li>user(project) + project-admin(same project) in same collection is invalid</li>
 *   <li>occupied project slots cannot exceed organization project count</li>
 * </ul>
 */
public final class ScopedRoleConflictValidator {

  /**
   * Wildcard project id meaning all projects, the same "*" the normalizer writes for org-admin and
   * unscoped user mappings.
   */
  private static final String GLOBAL_SCOPE = "*";

  private ScopedRoleConflictValidator() {
  }

  /**
   * Passing null for the count map makes the final slot check return early, so only the structural
   * rules are enforced.
   */
  public static void validateFinalState(List<ScopedRuleMappingNormalizer.ScopedMapping> mappings) {
    validateFinalState(mappings, null);
  }

  public static void validateFinalState(List<ScopedRuleMappingNormalizer.ScopedMapping> mappings,
                                        Map<String, Integer> projectCountByCollection) {
    // Holds one "rule::collection::project" key per mapping seen so far; a failed add means an
    // identical mapping appeared earlier in the list.
    Set<String> duplicateGuard = new LinkedHashSet<>();
    Set<String> orgAdminCollections = new HashSet<>();
    Set<String> projectAdminScopeKeys = new HashSet<>();
    Set<String> userScopeKeys = new HashSet<>();
    Map<String, Integer> occupiedProjectSlotsByCollection = new HashMap<>();

    for (ScopedRuleMappingNormalizer.ScopedMapping mapping : mappings) {
      // Null entries are skipped here and again in the org-admin pass, so they never count toward
      // slots or conflicts.
      if (mapping == null) {
        continue;
      }
      // Any super-admin entry throws at once, whatever else the list holds, because this check
      // runs before anything else is recorded for that mapping.
      if ("super-admin".equals(mapping.ruleName())) {
        throw new IllegalArgumentException("ROLE_BINDING_INVALID");
      }

      // For example ("org-1", "*", "user") gives "user::org-1::*", and a second identical mapping
      // fails the add below.
      String key = mapping.ruleName() + "::" + mapping.collectionId() + "::" + mapping.projectId();
      if (!duplicateGuard.add(key)) {
        throw new IllegalArgumentException("ROLE_DUPLICATE_MAPPING");
      }

      if ("org-admin".equals(mapping.ruleName())) {
        orgAdminCollections.add(mapping.collectionId());
      }
      // Only a project-specific project-admin is recorded and takes one slot in its collection; a
      // project-admin with "*" is neither recorded nor counted.
      if ("project-admin".equals(mapping.ruleName()) && !GLOBAL_SCOPE.equals(mapping.projectId())) {
        String scopeKey = projectScopeKey(mapping.collectionId(), mapping.projectId());
        projectAdminScopeKeys.add(scopeKey);
        occupiedProjectSlotsByCollection.put(
            mapping.collectionId(),
            occupiedProjectSlotsByCollection.getOrDefault(mapping.collectionId(), 0) + 1
        );
      }
      // A project-specific user takes one slot and gets a scope key, which the overlap check
      // compares with project-admin keys.
      if ("user".equals(mapping.ruleName()) && !GLOBAL_SCOPE.equals(mapping.projectId())) {
        userScopeKeys.add(projectScopeKey(mapping.collectionId(), mapping.projectId()));
        occupiedProjectSlotsByCollection.put(
            mapping.collectionId(),
            occupiedProjectSlotsByCollection.getOrDefault(mapping.collectionId(), 0) + 1
        );
      }
      // An all-projects user still takes one slot but gets no scope key, so it can sit beside a
      // project-admin in the same collection.
      if ("user".equals(mapping.ruleName()) && GLOBAL_SCOPE.equals(mapping.projectId())) {
        occupiedProjectSlotsByCollection.put(
            mapping.collectionId(),
            occupiedProjectSlotsByCollection.getOrDefault(mapping.collectionId(), 0) + 1
        );
      }
    }

    // Runs as a separate loop because orgAdminCollections must be complete first; any
    // non-org-admin mapping in a collection that has an org-admin throws, whatever its position in
    // the list.
    for (ScopedRuleMappingNormalizer.ScopedMapping mapping : mappings) {
      if (mapping == null || "org-admin".equals(mapping.ruleName())) {
        continue;
      }
      if (orgAdminCollections.contains(mapping.collectionId())) {
        throw new IllegalArgumentException("ROLE_CONFLICT_ORG_ADMIN_COVERAGE");
      }
    }

    // Throws when a user and a project-admin share the same collection-and-project key; "org-1::p"
    // and "org-2::p" do not match.
    for (String userScopeKey : userScopeKeys) {
      if (projectAdminScopeKeys.contains(userScopeKey)) {
        throw new IllegalArgumentException("ROLE_CONFLICT_PROJECT_ADMIN_COVERAGE");
      }
    }
    for (String projectAdminScopeKey : projectAdminScopeKeys) {
      if (userScopeKeys.contains(projectAdminScopeKey)) {
        throw new IllegalArgumentException("ROLE_CONFLICT_PROJECT_ADMIN_COVERAGE");
      }
    }

    // A null or empty count map ends validation here, so slots are counted but never compared.
    if (projectCountByCollection == null || projectCountByCollection.isEmpty()) {
      return;
    }

    for (Map.Entry<String, Integer> entry : occupiedProjectSlotsByCollection.entrySet()) {
      String collectionId = entry.getKey();
      Integer usedProjectSlots = entry.getValue();
      // Collections missing from the count map are skipped, so their slot usage is not limited.
      Integer totalProjects = projectCountByCollection.get(collectionId);
      if (totalProjects == null || usedProjectSlots == null) {
        continue;
      }
      // Only a strictly greater count fails: 2 used of 2 projects passes, and 3 of 2 throws.
      if (usedProjectSlots > totalProjects) {
        throw new IllegalArgumentException("ROLE_PROJECT_SLOT_OVERFLOW");
      }
    }
  }

  /**
   * Joins collection and project with "::", so the same project id under two collections gives two
   * different keys.
   */
  private static String projectScopeKey(String collectionId, String projectId) {
    return collectionId + "::" + projectId;
  }
}
