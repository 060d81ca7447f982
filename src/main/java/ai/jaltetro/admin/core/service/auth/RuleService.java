package ai.jaltetro.admin.core.service.auth;

/**
 * Rule service interface.
 */
public interface RuleService {

  /**
   * Get rule ID by name.
   *
   * @param name rule name
   * @return rule ID
   */
  Long getRuleIdByName(String name);
}
