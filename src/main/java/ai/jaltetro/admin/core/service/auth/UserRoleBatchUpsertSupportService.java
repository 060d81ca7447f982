/*
 * Supports a batch upsert of one user's rule mappings by copying entities, reducing them to scoped
 * mappings, recording a trace per successful item, reconciling a draft set with the stored rows,
 * and filling item results from the persisted rows. Each trace from toSuccessTrace must carry an
 * index that is valid in the results list later given to applyBatchPersistedMappings, which
 * matches a trace to a persisted row by id first and by key second. Three string keys are used:
 * dbUniqueKey decides storage identity in persistDraft, mappingUniqueKey matches results, and
 * scopedMappingUniqueKey deduplicates scoped mappings. The class keeps no state between calls.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.BatchUserRoleMappingUpsertResponse;
import ai.jaltetro.admin.core.dto.auth.UserRuleMappingDetailResponse;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UserRoleBatchUpsertSupportService {

    /**
     * Index is a position in the results list, and removed marks an item whose mapping is cleared
     * rather than looked up.
     */
    public record BatchSuccessTrace(int index, Long mappingId, String mappingKey, boolean removed) {
    }

    /**
     * Builds new entity objects holding only id, user, collection, project, rule id and rule name,
     * so later edits to the copies leave the originals untouched; list elements must be non-null.
     */
    public List<UserRuleMappingEntity> cloneMappings(List<UserRuleMappingEntity> mappings) {
        List<UserRuleMappingEntity> copied = new ArrayList<>();
        for (UserRuleMappingEntity mapping : mappings) {
            UserRuleMappingEntity clone = new UserRuleMappingEntity();
            clone.setId(mapping.getId());
            clone.setUserId(mapping.getUserId());
            clone.setCollectionId(mapping.getCollectionId());
            clone.setProjectId(mapping.getProjectId());
            clone.setRuleId(mapping.getRuleId());
            clone.setRuleName(mapping.getRuleName());
            copied.add(clone);
        }
        return copied;
    }

    /**
     * Null entries are skipped, and the first mapping per collection, project and normalized rule
     * name wins, in input order; for example " Admin " and "admin" in the same collection and
     * project give one mapping.
     */
    public List<ScopedRuleMappingNormalizer.ScopedMapping> toScopedMappings(List<UserRuleMappingEntity> entities) {
        Map<String, ScopedRuleMappingNormalizer.ScopedMapping> uniqueMappings = new LinkedHashMap<>();
        for (UserRuleMappingEntity entity : entities) {
            if (entity == null) {
                continue;
            }
            String normalizedRuleName = normalizeRuleName(entity.getRuleName());
            ScopedRuleMappingNormalizer.ScopedMapping scopedMapping = new ScopedRuleMappingNormalizer.ScopedMapping(
                entity.getCollectionId(),
                entity.getProjectId(),
                normalizedRuleName
            );
            uniqueMappings.putIfAbsent(scopedMappingUniqueKey(scopedMapping), scopedMapping);
        }
        return new ArrayList<>(uniqueMappings.values());
    }

    /**
     * A null entity yields a removed trace with no id or key, which later sets that item's mapping
     * to null.
     */
    public BatchSuccessTrace toSuccessTrace(int index, UserRuleMappingEntity entity) {
        if (entity == null) {
            return new BatchSuccessTrace(index, null, null, true);
        }
        String key = mappingUniqueKey(entity);
        return new BatchSuccessTrace(index, entity.getId(), key, false);
    }

    public void applyBatchPersistedMappings(
        List<BatchUserRoleMappingUpsertResponse.ItemResult> results,
        List<BatchSuccessTrace> successTraces,
        List<UserRuleMappingEntity> persistedMappings
    ) {
        // Rows without an id are left out of this index, and for a duplicate id the later row
        // wins.
        Map<Long, UserRuleMappingEntity> mappingById = persistedMappings.stream()
            .filter(entity -> entity.getId() != null)
            .collect(Collectors.toMap(UserRuleMappingEntity::getId, entity -> entity, (a, b) -> b));
        Map<String, UserRuleMappingEntity> mappingByKey = persistedMappings.stream()
            .collect(Collectors.toMap(this::mappingUniqueKey, entity -> entity, (a, b) -> b));

        for (BatchSuccessTrace trace : successTraces) {
            // Throws IndexOutOfBoundsException if a trace index lies outside the results list.
            BatchUserRoleMappingUpsertResponse.ItemResult item = results.get(trace.index());
            if (trace.removed()) {
                item.setMapping(null);
                continue;
            }
            UserRuleMappingEntity persisted = trace.mappingId() == null
                ? null
                : mappingById.get(trace.mappingId());
            // Falls back to the key when the trace had no id or the id is not among the persisted
            // rows; if neither matches, the item gets a null mapping.
            if (persisted == null && trace.mappingKey() != null) {
                persisted = mappingByKey.get(trace.mappingKey());
            }
            item.setMapping(toMappingResponse(persisted));
        }
    }

    /**
     * Reconciles stored rows with the draft: draft rows reuse stored ids by storage key, stored
     * ids absent from the draft are deleted, and all deletes run before the single saveAll call.
     */
    public void persistDraft(
        List<UserRuleMappingEntity> existing,
        List<UserRuleMappingEntity> draft,
        Consumer<Long> deleteById,
        Consumer<List<UserRuleMappingEntity>> saveAll
    ) {
        Map<String, UserRuleMappingEntity> existingByDbKey = new LinkedHashMap<>();
        for (UserRuleMappingEntity entity : existing) {
            if (entity == null || entity.getId() == null) {
                continue;
            }
            existingByDbKey.put(dbUniqueKey(entity), entity);
        }

        List<UserRuleMappingEntity> normalizedDraft = deduplicateByDbUniqueKeyAndReuseExistingId(draft, existingByDbKey);

        // Example: stored id 5 for rule 1 and id 6 for rule 2, draft holds rule 1 with no id; it
        // takes id 5, so draftIds is {5}, id 6 is deleted and rule 1 is saved as id 5.
        Set<Long> draftIds = normalizedDraft.stream()
            .map(UserRuleMappingEntity::getId)
            .filter(id -> id != null)
            .collect(HashSet::new, HashSet::add, AbstractCollection::addAll);

        for (UserRuleMappingEntity existingEntity : existing) {
            Long existingId = existingEntity.getId();
            if (existingId != null && !draftIds.contains(existingId)) {
                deleteById.accept(existingId);
            }
        }
        saveAll.accept(normalizedDraft);
    }

    /**
     * Mutates draft entities by setting the reused id on them, and returns one entity per storage
     * key in first-seen order.
     */
    private List<UserRuleMappingEntity> deduplicateByDbUniqueKeyAndReuseExistingId(
        List<UserRuleMappingEntity> draft,
        Map<String, UserRuleMappingEntity> existingByDbKey
    ) {
        Map<String, UserRuleMappingEntity> unique = new LinkedHashMap<>();
        for (UserRuleMappingEntity entity : draft) {
            if (entity == null) {
                continue;
            }
            String key = dbUniqueKey(entity);
            if (entity.getId() == null) {
                UserRuleMappingEntity existingEntity = existingByDbKey.get(key);
                if (existingEntity != null) {
                    entity.setId(existingEntity.getId());
                }
            }
            UserRuleMappingEntity existing = unique.get(key);
            // A later entry replaces the kept one only when the kept one has no id and the later
            // one has, so an id-bearing row is saved in preference to a new one.
            if (existing == null || (existing.getId() == null && entity.getId() != null)) {
                unique.put(key, entity);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Null parts render as "null" in the key, so two rows with the same null field still collide.
     */
    private String dbUniqueKey(UserRuleMappingEntity entity) {
        return entity.getUserId() + "::" + entity.getCollectionId() + "::" + entity.getProjectId() + "::" + entity.getRuleId();
    }

    private String scopedMappingUniqueKey(ScopedRuleMappingNormalizer.ScopedMapping mapping) {
        return mapping.collectionId() + "::" + mapping.projectId() + "::" + mapping.ruleName();
    }

    /**
     * Lower-casing with Locale.ROOT keeps the result independent of the default locale.
     */
    private String normalizeRuleName(String ruleName) {
        if (ruleName == null) {
            return null;
        }
        return ruleName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike dbUniqueKey, this uses the raw rule name instead of the rule id, so results match
     * persisted rows by name.
     */
    private String mappingUniqueKey(UserRuleMappingEntity entity) {
        return entity.getUserId() + "::" + entity.getRuleName() + "::" + entity.getCollectionId() + "::" + entity.getProjectId();
    }

    /**
     * Returns null for no match so unmatched traces produce an empty mapping.
     */
    private UserRuleMappingDetailResponse toMappingResponse(UserRuleMappingEntity entity) {
        if (entity == null) {
            return null;
        }
        UserRuleMappingDetailResponse response = new UserRuleMappingDetailResponse();
        response.setId(entity.getId());
        response.setUserId(entity.getUserId());
        response.setCollectionId(entity.getCollectionId());
        response.setProjectId(entity.getProjectId());
        response.setRuleId(entity.getRuleId());
        response.setRuleName(entity.getRuleName());
        return response;
    }
}
