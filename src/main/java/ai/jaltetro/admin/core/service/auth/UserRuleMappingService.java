/*
 * Declares persistence operations for user-to-rule mappings: create, look up by id, by user or
 * all, and delete singly or in bulk by user plus collection or project, the bulk deletes returning
 * an int.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;

import java.util.List;
import java.util.Optional;

public interface UserRuleMappingService {

    UserRuleMappingEntity create(UserRuleMappingEntity entity);

    void deleteById(Long id);

    Optional<UserRuleMappingEntity> findById(Long id);

    List<UserRuleMappingEntity> findByUserId(Long userId);

    List<UserRuleMappingEntity> findAll();

    int deleteByUserIdAndCollectionId(Long userId, String collectionId);

    int deleteByUserIdAndProjectId(Long userId, String projectId);

    int deleteProjectMappingsByUserAndCollection(Long userId, String collectionId);
}
