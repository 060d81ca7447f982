/*
 * Turns a raw rule name, collection id and project id into one ScopedMapping, or throws
 * IllegalArgumentException with a readable message. Inputs are trimmed and the rule name is
 * lower-cased and matched against four allowed names. Each rule then gets its own scope handling:
 * "*" defaults are filled in where allowed, and concrete collection and project ids are looked up
 * through the two services passed in. A project must belong to the mapping's collection. The
 * records it returns are the input that the conflict validator checks as a set.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Normalizes and validates one scoped rule mapping.
 */
public final class ScopedRuleMappingNormalizer {

  /**
   * Normalized mapping; projectId "*" means every project in the collection, and both fields are
   * "*" for super-admin.
   */
  public record ScopedMapping(String collectionId, String projectId, String ruleName) {
  }

  /**
   * Matched after trimming and lower-casing, so " Org-Admin " is accepted as "org-admin".
   */
  private static final Set<String> ALLOWED = Set.of("super-admin", "org-admin", "project-admin", "user");

  private ScopedRuleMappingNormalizer() {
  }

  public static ScopedMapping normalize(
      String ruleNameRaw,
      String collectionIdRaw,
      String projectIdRaw,
      ProjectService projectService,
      ProjectCollectionService collectionService
  ) {
    if (ruleNameRaw == null || ruleNameRaw.isBlank()) {
      throw new IllegalArgumentException("provisionRole is required");
    }

    // Locale.ROOT keeps lower-casing independent of the server's default locale.
    String ruleName = ruleNameRaw.trim().toLowerCase(Locale.ROOT);
    if (!ALLOWED.contains(ruleName)) {
      throw new IllegalArgumentException("Invalid provisionRole");
    }

    String collectionId = collectionIdRaw != null ? collectionIdRaw.trim() : null;
    String requestedProjectId = projectIdRaw != null ? projectIdRaw.trim() : null;
    String normalizedProjectId = requestedProjectId;

    // For super-admin, blank fields become "*", and any other value fails; neither service is
    // consulted on this path.
    if ("super-admin".equals(ruleName)) {
      if (normalizedProjectId == null || normalizedProjectId.isBlank()) {
        normalizedProjectId = "*";
      }
      if (collectionId == null || collectionId.isBlank()) {
        collectionId = "*";
      }
      if (!"*".equals(collectionId) || !"*".equals(normalizedProjectId)) {
        throw new IllegalArgumentException("super-admin mapping must be global (*,*)");
      }
    } else {
      if (collectionId == null || collectionId.isBlank()) {
        throw new IllegalArgumentException("Missing collectionId");
      }
      // A collectionId of "*" skips the lookup; any other value must be found by the collection
      // service.
      if (!"*".equals(collectionId) && collectionService.findById(collectionId).isEmpty()) {
        throw new IllegalArgumentException("Invalid collectionId");
      }

      if ("org-admin".equals(ruleName)) {
        // Blank or "*" is accepted and stored as "*", so every org-admin mapping ends up covering
        // all projects of its collection.
        if (normalizedProjectId != null && !normalizedProjectId.isBlank() && !"*".equals(normalizedProjectId)) {
          throw new IllegalArgumentException("org-admin mapping must use projectId='*'");
        }
        normalizedProjectId = "*";
      } else if ("project-admin".equals(ruleName)) {
        // Project-admin needs a concrete project that exists and whose collection id equals this
        // mapping's collectionId exactly.
        if (normalizedProjectId == null || normalizedProjectId.isBlank() || "*".equals(normalizedProjectId)) {
          throw new IllegalArgumentException("projectId is required for project-admin");
        }
        Optional<Project> projectOpt = projectService.findById(normalizedProjectId);
        if (projectOpt.isEmpty()) {
          throw new IllegalArgumentException("Invalid projectId");
        }
        if (!collectionId.equals(projectOpt.get().getCollectionId())) {
          throw new IllegalArgumentException("Project does not belong to the mapping organization");
        }
      } else if ("user".equals(ruleName)) {
        // A blank project id becomes "*"; a concrete id gets the same existence and ownership
        // checks as project-admin.
        if (normalizedProjectId == null || normalizedProjectId.isBlank()) {
          normalizedProjectId = "*";
        }
        if (!"*".equals(normalizedProjectId)) {
          Optional<Project> projectOpt = projectService.findById(normalizedProjectId);
          if (projectOpt.isEmpty()) {
            throw new IllegalArgumentException("Invalid projectId");
          }
          if (!collectionId.equals(projectOpt.get().getCollectionId())) {
            throw new IllegalArgumentException("Project does not belong to the mapping organization");
          }
        }
      }
    }

    // The collectionId returned is the trimmed input, or "*" for super-admin.
    return new ScopedMapping(collectionId, normalizedProjectId, ruleName);
  }
}
