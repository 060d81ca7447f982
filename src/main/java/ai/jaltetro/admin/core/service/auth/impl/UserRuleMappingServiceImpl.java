/*
 * Thin service over the user-rule mapping repository: most methods pass straight through, while
 * the bulk deletes guard against null or blank keys and report how many rows they removed. The
 * last method loads mappings by collection and deletes the matching ones one by one, counting them
 * in Java rather than in a single query.
 */
package ai.jaltetro.admin.core.service.auth.impl;

import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.UserRuleMappingService;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class UserRuleMappingServiceImpl implements UserRuleMappingService {

    private final UserRuleMappingRepository repository;

    public UserRuleMappingServiceImpl(UserRuleMappingRepository repository) {
        this.repository = repository;
    }

    @Override
    public UserRuleMappingEntity create(UserRuleMappingEntity entity) {
        return repository.save(entity);
    }

    @Override
    public void deleteById(Long id) {
        repository.deleteById(id);
    }

    @Override
    public Optional<UserRuleMappingEntity> findById(Long id) {
        return repository.findById(id);
    }

    @Override
    public List<UserRuleMappingEntity> findByUserId(Long userId) {
        return repository.findByUserId(userId);
    }

    @Override
    public List<UserRuleMappingEntity> findAll() {
        return repository.findAll();
    }

    @Override
    public int deleteByUserIdAndCollectionId(Long userId, String collectionId) {
        // A null user or blank collection id returns 0 without a query, so callers can read the
        // result as zero rows deleted.
        if (userId == null || collectionId == null || collectionId.isBlank()) {
            return 0;
        }
        return repository.deleteByUserIdAndCollectionId(userId, collectionId);
    }

    @Override
    public int deleteByUserIdAndProjectId(Long userId, String projectId) {
        // Same guard as the collection delete: a null user or blank project id returns 0 and the
        // repository is not called.
        if (userId == null || projectId == null || projectId.isBlank()) {
            return 0;
        }
        return repository.deleteByUserIdAndProjectId(userId, projectId);
    }

    @Override
    public int deleteProjectMappingsByUserAndCollection(Long userId, String collectionId) {
        if (userId == null || collectionId == null || collectionId.isBlank()) {
            return 0;
        }
        int deleted = 0;
        // Rows are fetched for the whole collection and filtered here; for example, with mappings
        // for user 5 on project p1, user 5 on "*", user 5 with no project and user 7 on p1, only
        // the first is deleted and the method returns 1.
        List<UserRuleMappingEntity> entities = repository.findByCollectionId(collectionId);
        for (UserRuleMappingEntity entity : entities) {
            if (userId.equals(entity.getUserId())
                    && entity.getProjectId() != null
                    && !"*".equals(entity.getProjectId())) {
                repository.deleteById(entity.getId());
                deleted++;
            }
        }
        return deleted;
    }
}
