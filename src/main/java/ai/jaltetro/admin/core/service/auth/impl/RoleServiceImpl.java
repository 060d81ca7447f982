/*
 * Manages role records: each public method reads or writes through the role repository and turns
 * entities into response objects with the role mapper, so callers never receive entities. The
 * class-level transaction annotation wraps each public method in its own transaction. Creation
 * rejects a name that is already taken, lookups and updates report a missing role as an empty
 * Optional, and deleting a missing id only logs a warning.
 */
package ai.jaltetro.admin.core.service.auth.impl;

import ai.jaltetro.admin.core.dto.auth.CreateRoleRequest;
import ai.jaltetro.admin.core.dto.auth.RoleDetailResponse;
import ai.jaltetro.admin.core.dto.auth.RoleSummaryResponse;
import ai.jaltetro.admin.core.dto.auth.UpdateRoleRequest;
import ai.jaltetro.admin.core.entity.auth.RoleEntity;
import ai.jaltetro.admin.core.mapper.auth.RoleMapper;
import ai.jaltetro.admin.core.repository.auth.RoleRepository;
import ai.jaltetro.admin.core.service.auth.RoleService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
@Transactional
public class RoleServiceImpl implements RoleService {

    private static final LoggerUtil log = LoggerUtil.of(RoleServiceImpl.class);

    private final RoleRepository roleRepository;

    public RoleServiceImpl(RoleRepository roleRepository) {
        this.roleRepository = roleRepository;
    }

    @Override
    public RoleDetailResponse createRole(CreateRoleRequest request) {
        // Name uniqueness is checked before mapping, so a duplicate name fails with
        // IllegalArgumentException and nothing is saved.
        if (roleRepository.existsByName(request.getName())) {
            log.warn("尝试创建重复角色", request.getName());
            throw new IllegalArgumentException("Role with name '" + request.getName() + "' already exists");
        }
        RoleEntity entity = RoleMapper.toEntity(request);
        RoleEntity saved = roleRepository.save(entity);
        return RoleMapper.toDetail(saved);
    }

    @Override
    public Optional<RoleDetailResponse> getRoleById(Long id) {
        // An unknown id gives an empty Optional rather than an exception.
        return roleRepository.findById(id).map(RoleMapper::toDetail);
    }

    @Override
    public Optional<RoleDetailResponse> getRoleByName(String name) {
        return roleRepository.findByName(name).map(RoleMapper::toDetail);
    }

    @Override
    public List<RoleSummaryResponse> listAllRoles() {
        return roleRepository.findAll().stream()
                .map(RoleMapper::toSummary)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<RoleDetailResponse> updateRole(Long id, UpdateRoleRequest request) {
        return roleRepository.findById(id)
                .map(entity -> {
                    RoleMapper.updateEntity(entity, request);
                    RoleEntity saved = roleRepository.save(entity);
                    return RoleMapper.toDetail(saved);
                });
    }

    @Override
    public void deleteRole(Long id) {
        // Deleting an id that does not exist returns quietly after a warning, so repeated deletes
        // of the same id do not fail.
        if (!roleRepository.existsById(id)) {
            log.warn("尝试删除不存在的角色", new LogTag("id", String.valueOf(id)));
            return;
        }
        roleRepository.deleteById(id);
    }
}
