package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.CreateRoleRequest;
import ai.jaltetro.admin.core.dto.auth.RoleDetailResponse;
import ai.jaltetro.admin.core.dto.auth.RoleSummaryResponse;
import ai.jaltetro.admin.core.dto.auth.UpdateRoleRequest;

import java.util.List;
import java.util.Optional;

/**
 * Role service interface.
 */
public interface RoleService {

  /**
   * Create new role.
   *
   * @param request role creation request
   * @return created role detail
   */
  RoleDetailResponse createRole(CreateRoleRequest request);

  /**
   * Get role by ID.
   *
   * @param id role ID
   * @return role detail if found
   */
  Optional<RoleDetailResponse> getRoleById(Long id);

  /**
   * Get role by name.
   *
   * @param name role name
   * @return role detail if found
   */
  Optional<RoleDetailResponse> getRoleByName(String name);

  /**
   * List all roles.
   *
   * @return list of role summaries
   */
  List<RoleSummaryResponse> listAllRoles();

  /**
   * Update role.
   *
   * @param id role ID
   * @param request update request
   * @return updated role detail
   */
  Optional<RoleDetailResponse> updateRole(Long id, UpdateRoleRequest request);

  /**
   * Delete role by ID.
   *
   * @param id role ID
   */
  void deleteRole(Long id);
}
