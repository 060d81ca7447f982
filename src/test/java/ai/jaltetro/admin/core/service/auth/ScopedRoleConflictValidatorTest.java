/*
 * Tests each rule of ScopedRoleConflictValidator.validateFinalState with hand-built mappings.
 * Rejections are checked by exception message, and the slot tests are sized so that the occupied
 * count lands just inside or just over the project count given for "org-1".
 */
package ai.jaltetro.admin.core.service.auth;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ScopedRoleConflictValidatorTest {

  /**
   * The super-admin entry comes first and throws before the org-admin entry is looked at; a
   * super-admin on its own would throw the same way.
   */
  @Test
  void validateFinalState_shouldRejectSuperAdminMixedWithScopedRole() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("*", "*", "super-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "org-admin")
    );

    IllegalArgumentException ex = Assertions.assertThrows(IllegalArgumentException.class,
        () -> ScopedRoleConflictValidator.validateFinalState(mappings));
    Assertions.assertEquals("ROLE_BINDING_INVALID", ex.getMessage());
  }

  /**
   * Both entries give the key "user::org-1::*", so the second add fails.
   */
  @Test
  void validateFinalState_shouldRejectDuplicateMapping() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user")
    );

    IllegalArgumentException ex = Assertions.assertThrows(IllegalArgumentException.class,
        () -> ScopedRoleConflictValidator.validateFinalState(mappings));
    Assertions.assertEquals("ROLE_DUPLICATE_MAPPING", ex.getMessage());
  }

  /**
   * The all-projects user takes one slot and project-1's admin takes another: 2 used of 2 passes.
   * The user has no scope key, so the two cannot overlap.
   */
  @Test
  void validateFinalState_shouldAllowUserAllProjectsAndProjectAdminWhenProjectSlotsAreEnough() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-1", "project-admin")
    );

    Assertions.assertDoesNotThrow(() -> ScopedRoleConflictValidator.validateFinalState(mappings,
        Map.of("org-1", 2)));
  }

  /**
   * Slots are the all-projects user, project-1's admin and project-2's user: 3 used against 2
   * projects throws overflow.
   */
  @Test
  void validateFinalState_shouldRejectWhenOccupiedProjectSlotsExceedProjectCount() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-1", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-2", "user")
    );

    IllegalArgumentException ex = Assertions.assertThrows(IllegalArgumentException.class,
        () -> ScopedRoleConflictValidator.validateFinalState(mappings, Map.of("org-1", 2)));
    Assertions.assertEquals("ROLE_PROJECT_SLOT_OVERFLOW", ex.getMessage());
  }

  /**
   * Two project-admins plus the all-projects user give 3 slots against 3 projects, which passes.
   */
  @Test
  void validateFinalState_shouldAllowWhenUnboundUserAndProjectScopedRolesFitProjectSlots() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-1", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-2", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user")
    );

    Assertions.assertDoesNotThrow(() -> ScopedRoleConflictValidator.validateFinalState(mappings,
        Map.of("org-1", 3)));
  }

  /**
   * Three project-specific mappings on different projects give 3 slots against 3 and share no key.
   */
  @Test
  void validateFinalState_shouldAllowWhenBoundUserAndProjectScopedRolesFitProjectSlots() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-1", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-2", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-3", "user")
    );

    Assertions.assertDoesNotThrow(() -> ScopedRoleConflictValidator.validateFinalState(mappings,
        Map.of("org-1", 3)));
  }

  /**
   * Adding project-3's user to the previous case makes 4 slots against 3 projects.
   */
  @Test
  void validateFinalState_shouldRejectWhenUnboundUserAndProjectScopedRolesExceedProjectSlots() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-1", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-2", "project-admin"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-3", "user")
    );

    IllegalArgumentException ex = Assertions.assertThrows(IllegalArgumentException.class,
        () -> ScopedRoleConflictValidator.validateFinalState(mappings, Map.of("org-1", 3)));
    Assertions.assertEquals("ROLE_PROJECT_SLOT_OVERFLOW", ex.getMessage());
  }

  /**
   * No count map is passed, so the slot check is skipped and only structural rules apply across
   * the two collections.
   */
  @Test
  void validateFinalState_shouldPassWhenScopesDoNotConflict() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "*", "user"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-2", "project-2", "project-admin")
    );

    Assertions.assertDoesNotThrow(() -> ScopedRoleConflictValidator.validateFinalState(mappings));
  }

  /**
   * Keys "org-1::project-a" and "org-2::project-a" differ, so user and project-admin on the same
   * project id do not conflict.
   */
  @Test
  void validateFinalState_shouldAllowSameProjectIdAcrossDifferentCollections() {
    List<ScopedRuleMappingNormalizer.ScopedMapping> mappings = List.of(
        new ScopedRuleMappingNormalizer.ScopedMapping("org-1", "project-a", "user"),
        new ScopedRuleMappingNormalizer.ScopedMapping("org-2", "project-a", "project-admin")
    );

    Assertions.assertDoesNotThrow(() -> ScopedRoleConflictValidator.validateFinalState(mappings));
  }
}
