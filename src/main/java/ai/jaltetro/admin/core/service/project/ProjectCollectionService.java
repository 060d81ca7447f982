/*
 * Manages organization collections: rows are ProjectCollectionEntity records, and every result
 * leaves through toDto, which also looks up the creator's display name in the user table. Deletion
 * is soft and sets the REMOVED status. The lookups by id, ids and uid, and findAll, hide removed
 * rows; findActive asks the repository for ACTIVE rows; findByIdIncludingRemoved skips the filter.
 * Both creation paths insert through doCreateCollectionOnce, which sets a random GUID, a
 * slug-based collectionUid, UTC audit fields and ACTIVE status. They retry up to ten times when
 * the insert raises DataIntegrityViolationException. String ids must parse as Long: read methods
 * return empty for or skip bad ids, while write methods throw BAD_REQUEST.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionStatus;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 项目集合服务类
 * 提供项目集合的CRUD操作
 */
@Service
public class ProjectCollectionService {
    private static final LoggerUtil log = LoggerUtil.of(ProjectCollectionService.class);
    private final ProjectCollectionRepository projectCollectionRepository;
    private final UserRepository userRepository;
    
    public ProjectCollectionService(ProjectCollectionRepository projectCollectionRepository,
                                    UserRepository userRepository) {
        this.projectCollectionRepository = projectCollectionRepository;
        this.userRepository = userRepository;
    }
    
    /**
     * 查询所有项目集合
     */
    public List<ProjectCollection> findAll() {
        List<ProjectCollectionEntity> entities = projectCollectionRepository.findAll();
        // Removed rows are fetched and converted before being filtered out. Since toDto looks up
        // the creator, each row with a numeric creator costs one user query.
        return entities.stream()
                .map(this::toDto)
                .filter(c -> !ProjectCollectionStatus.isRemoved(c.getStatus()))
                .collect(Collectors.toList());
    }

    /**
     * 仅查询可用(激活且未删除)的项目集合。
     */
    public List<ProjectCollection> findActive() {
        // Filtering happens in the repository by the ACTIVE code, so only rows with exactly that
        // status are loaded and no separate removed check is applied.
        List<ProjectCollectionEntity> entities = projectCollectionRepository
                .findByStatus(ProjectCollectionStatus.ACTIVE.getCode());
        return entities.stream().map(this::toDto).collect(Collectors.toList());
    }
    
    /**
     * 根据ID查询项目集合
     */
    public Optional<ProjectCollection> findById(String id) {
        try {
            // A non-numeric id is logged and treated as not found, as is a removed collection, so
            // callers cannot tell the two apart.
            Long numericId = Long.parseLong(id);
            return projectCollectionRepository.findById(numericId)
                    .map(this::toDto)
                    .filter(c -> !ProjectCollectionStatus.isRemoved(c.getStatus()));
        } catch (NumberFormatException e) {
            log.warn("无效的项目集合ID格式：{}", new Object[]{id}, e);
            return Optional.empty();
        }
    }

    /**
     * 批量根据ID查询项目集合
     * 说明：仅返回未删除(非REMOVED)的集合
     */
    public Map<String, ProjectCollection> findAllByIds(Set<String> ids) {
        // Null or empty input returns an immutable empty map without touching the repository.
        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }
        Set<Long> numericIds = new HashSet<>();
        for (String id : ids) {
            try {
                // Malformed ids are dropped one by one instead of failing the whole batch.
                numericIds.add(Long.parseLong(id));
            } catch (NumberFormatException e) {
                // 忽略无效id
                log.debug("无效的项目集合ID格式：{}", new Object[]{id}, e);
            }
        }
        // If every id was malformed, the repository is not queried.
        if (numericIds.isEmpty()) {
            return Map.of();
        }
        Map<String, ProjectCollection> result = new HashMap<>();
        projectCollectionRepository.findAllById(numericIds)
            .forEach(e -> {
                ProjectCollection dto = toDto(e);
                if (!ProjectCollectionStatus.isRemoved(dto.getStatus())) {
                    // Keys are rebuilt from the stored numeric id, not the caller's string, so an
                    // input of "007" comes back under key "7". Ids that do not exist or are
                    // removed are simply absent from the map.
                    result.put(String.valueOf(e.getId()), dto);
                }
            });
        return result;
    }
    
    /**
     * 根据collectionUid查询集合
     */
    public Optional<ProjectCollection> findByCollectionUid(String collectionUid) {
        // The uid is passed through unparsed; removed collections are hidden as in findById.
        return projectCollectionRepository.findByCollectionUid(collectionUid)
                .map(this::toDto)
                .filter(c -> !ProjectCollectionStatus.isRemoved(c.getStatus()));
    }

    /**
     * 根据ID查询项目集合（包含 REMOVED）。
     * 用于需要绕过软删除过滤的场景。
     */
    public Optional<ProjectCollection> findByIdIncludingRemoved(String id) {
        try {
            Long numericId = Long.parseLong(id);
            // Same parsing as findById but without the status filter.
            return projectCollectionRepository.findById(numericId).map(this::toDto);
        } catch (NumberFormatException e) {
            log.warn("无效的项目集合ID格式：{}", new Object[]{id}, e);
            return Optional.empty();
        }
    }
    
    /**
     * 删除项目集合（软删除）
     */
    public void delete(String id, String deletedBy) {
        // Write paths reject a malformed id with BAD_REQUEST instead of returning empty as the
        // read methods do.
        final Long numericId;
        try {
            numericId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            log.warn("删除项目集合失败 - 无效的ID格式", new Object[]{id}, e,
                new LogTag("collection_id", id));
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "collection id format is invalid");
        }

        // The lookup includes removed rows so that the status check below can make repeat deletes
        // a no-op.
        ProjectCollectionEntity entity = projectCollectionRepository.findById(numericId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.COLLECTION_NOT_FOUND));

        // 如果已经是删除状态，→ 跳过删除操作，直接返回
        if (ProjectCollectionStatus.isRemoved(entity.getStatus())) {
            log.info("项目集合已处于删除状态，跳过操作",
                new LogTag("numericId", numericId));
            // Returning here keeps the dateUpdated and updatedBy written by the first delete.
            return;
        }

        // 软删除：更新状态为REMOVED
        String oldName = entity.getName();
        // Old values are captured before mutation only for the log line.
        String oldStatus = entity.getStatus();
        entity.setStatus(ProjectCollectionStatus.REMOVED.getCode());
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        entity.setDateUpdated(now);
        // A null operator is recorded as "system".
        entity.setUpdatedBy(deletedBy != null ? deletedBy : "system");

        projectCollectionRepository.save(entity);
        log.info("项目集合已软删除, name={}, previousStatus={}", new Object[]{oldName, oldStatus},
            new LogTag("numericId", numericId),
            new LogTag("operator_user_id", deletedBy));
    }
    
    /**
     * 更新项目集合信息
     */
    public ProjectCollection updateCollection(String id, String name, String updatedBy) {
        // 1. 解析ID
        final Long numericId;
        try {
            numericId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            log.warn("更新项目集合失败 - 无效的ID格式", e,
                new LogTag("collection_id", id));
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "collection id format is invalid");
        }
        
        // 2. 输入验证
        String resolvedName = name != null ? name.trim() : "";
        // The name is trimmed and validated before the row is looked up. As a result, a blank name
        // on an unknown id reports COLLECTION_NAME_EMPTY, not COLLECTION_NOT_FOUND.
        if (resolvedName.isEmpty()) {
            log.warn("更新项目集合失败 - 集合名称为空",
                new LogTag("collection_id", id));
            throw new ApiBusinessException(ErrorCode.COLLECTION_NAME_EMPTY);
        }
        
        // 3. 检查集合是否存在
        ProjectCollectionEntity entity = projectCollectionRepository.findById(numericId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.COLLECTION_NOT_FOUND));
        
        // 4. 检查名称是否重复（如果名称被修改）
        String oldName = entity.getName();
        // The change test is case-sensitive, while the duplicate query ignores case and excludes
        // this collection's own id. Renaming "Sales" to "sales" therefore counts as a change, the
        // query cannot match the row itself, and the case-only rename succeeds.
        boolean nameChanged = !resolvedName.equals(oldName);
        
        if (nameChanged) {
            // 检查新名称是否已被其他集合使用
            boolean exists = projectCollectionRepository.existsByNameIgnoreCaseAndStatusNotAndIdNot(
                resolvedName, ProjectCollectionStatus.REMOVED.getCode(), numericId
            );
            if (exists) {
                log.warn("更新项目集合失败 - 集合名称 {} 已存在", new Object[]{resolvedName},
                    new LogTag("numericId", numericId));
                throw new ApiBusinessException(ErrorCode.DUPLICATE_COLLECTION,
                        "Collection name already exists: " + resolvedName);
            }
            entity.setName(resolvedName);
        }
        
        // 5. 更新审计字段
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Audit fields are written even when the name is unchanged, so an update that changes
        // nothing still moves dateUpdated.
        entity.setDateUpdated(now);
        entity.setUpdatedBy(updatedBy != null ? updatedBy : "system");
        
        // 6. 保存到数据库并记录日志
        projectCollectionRepository.save(entity);
        log.info("项目集合更新完成 -  oldName='{}', newName='{}', changed={}",
            new Object[]{oldName, resolvedName, nameChanged},
            new LogTag("numericId", numericId),
            new LogTag("operator_user_id", updatedBy));
        
        return toDto(entity);
    }
    
    /**
     * 创建新的项目集合
     * 自动生成GUID、collectionUid、时间戳等字段
     */
    public ProjectCollection createCollection(String name, String description, String creator) {
        // 1. 输入验证
        String resolvedName = name != null ? name.trim() : "";
        // Names are trimmed first, so an all-whitespace name counts as empty.
        if (resolvedName.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.COLLECTION_NAME_EMPTY);
        }
        
        // 2. 检查名称是否重复（忽略大小写）
        if (projectCollectionRepository.existsByNameIgnoreCaseAndStatusNot(
                resolvedName, ProjectCollectionStatus.REMOVED.getCode())) {
            // Example: with an active "Sales" present, "  sales " trims to "sales" and is
            // rejected. A REMOVED "Sales" does not block it, because removed rows are excluded
            // from the check.
            throw new ApiBusinessException(ErrorCode.DUPLICATE_COLLECTION,
                    "Collection name already exists: " + resolvedName);
        }
        
        // 3. 尝试创建集合，处理并发冲突
        final int MAX_RETRIES = 10;
        // The name check runs once, before the loop. Each attempt recomputes the collectionUid
        // from the current rows, so after a DataIntegrityViolationException caused by a concurrent
        // insert with the same uid, the next pass can succeed. After the tenth failure the error
        // becomes DUPLICATE_COLLECTION.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                ProjectCollectionEntity saved = doCreateCollectionOnce(resolvedName, description, creator);
                
                log.info("创建新项目集合:{}", new Object[]{saved.getName()},
                    new LogTag("id", saved.getId()),
                    new LogTag("uid", saved.getCollectionUid()));
                return toDto(saved);
                
            } catch (DataIntegrityViolationException ex) {
                log.warn("创建项目集合时数据完整性冲突 {}", new Object[]{attempt}, ex);
                if (attempt == MAX_RETRIES) {
                    throw new ApiBusinessException(ErrorCode.DUPLICATE_COLLECTION,
                             "Failed to generate unique collectionUid after " + MAX_RETRIES + " attempts");
                }
                // 继续重试
            }
        }
        
        // Only reached if the loop ends without returning or throwing, which the last-attempt
        // throw prevents while MAX_RETRIES is at least 1.
        throw new ApiBusinessException(ErrorCode.DUPLICATE_COLLECTION,
                "Unexpected error when creating project collection");
    }

    /**
     * 在用户注册阶段为新用户创建默认项目集合。
     * 命名策略：baseName 去重（baseName、baseName-2、baseName-3 ...）。
     */
    public ProjectCollection createCollectionForUserRegistration(String baseName, String description, String creator) {
        // Unlike createCollection, a taken name is not an error: a free numbered variant is
        // derived instead, and a blank base falls back to "organization". There is no separate
        // case-insensitive duplicate check on this path.
        String resolvedBaseName = baseName != null ? baseName.trim() : "";
        if (resolvedBaseName.isEmpty()) {
            resolvedBaseName = "organization";
        }

        final int MAX_RETRIES = 10;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            // Recomputed inside the loop so each retry sees rows inserted concurrently since the
            // previous attempt.
            String uniqueName = generateUniqueCollectionName(resolvedBaseName);
            try {
                ProjectCollectionEntity saved = doCreateCollectionOnce(uniqueName, description, creator);
                log.info("注册时创建集合成功：name={}, attempt={}", new Object[]{uniqueName, attempt},
                    new LogTag("uid", saved.getCollectionUid()));
                return toDto(saved);
            } catch (DataIntegrityViolationException ex) {
                log.warn("因数据完整性冲突，第 {} 次尝试创建注册用数据集失败，名称 {}",
                    new Object[]{attempt, uniqueName}, ex);
                if (attempt == MAX_RETRIES) {
                    throw new ApiBusinessException(ErrorCode.DUPLICATE_COLLECTION,
                            "Failed to generate unique collection name after " + MAX_RETRIES + " attempts");
                }
                // 继续重试
            }
        }

        throw new ApiBusinessException(ErrorCode.DUPLICATE_COLLECTION,
                "Failed to generate unique collection name due to unexpected error");
    }
    
    /**
     * 单次创建集合（用于重试机制）
     */
    @Transactional
    protected ProjectCollectionEntity doCreateCollectionOnce(String resolvedName, String description, String creator) {
        // 构建集合实体
        ProjectCollectionEntity entity = new ProjectCollectionEntity();
        // Each attempt gets a fresh random GUID. The uid is derived from the name and the current
        // rows, and a single UTC timestamp fills both date fields.
        entity.setGuid(UUID.randomUUID().toString());
        entity.setName(resolvedName);
        entity.setDescription(description);
        
        // 生成唯一的collectionUid
        String collectionUid = generateUniqueCollectionUid(resolvedName);
        entity.setCollectionUid(collectionUid);
        
        // 设置审计字段
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        entity.setDateCreated(now);
        entity.setDateUpdated(now);
        // A null creator is stored as "system" in both createdBy and updatedBy;
        // resolveUserDisplayName later returns such non-numeric values unchanged.
        entity.setCreatedBy(creator != null ? creator : "system");
        entity.setUpdatedBy(creator != null ? creator : "system");
        
        // 设置状态
        entity.setStatus(ProjectCollectionStatus.ACTIVE.getCode());
        
        // 保存到数据库
        return projectCollectionRepository.save(entity);
    }

    /**
     * Worked example for base "acme": no rows starting with it gives "acme"; a lone "acme" gives
     * "acme-2"; "acme", "acme-2" and "acme-5" give "acme-6"; only "acme-3" gives "acme-4". Rows
     * such as "acmecorp", "acme-x" or "acme-1" match the prefix query but set nothing, so alone
     * they yield "acme".
     */
    private String generateUniqueCollectionName(String baseName) {
        // The base is normalized again so the method does not depend on its caller having done so.
        String resolved = baseName != null ? baseName.trim() : "";
        if (resolved.isEmpty()) {
            resolved = "organization";
        }

        List<ProjectCollectionEntity> existing = projectCollectionRepository.findByNameStartingWith(resolved);
        if (existing.isEmpty()) {
            return resolved;
        }

        boolean hasPlainBase = false;
        int maxSuffix = 0;
        String prefix = resolved + "-";
        for (ProjectCollectionEntity entity : existing) {
            String name = entity.getName();
            if (name == null) {
                continue;
            }
            if (name.equals(resolved)) {
                hasPlainBase = true;
                continue;
            }
            if (name.startsWith(prefix)) {
                String tail = name.substring(prefix.length());
                try {
                    int n = Integer.parseInt(tail);
                    // Suffix 1 and below are not part of the numbering, which starts at 2.
                    if (n >= 2) {
                        maxSuffix = Math.max(maxSuffix, n);
                    }
                } catch (NumberFormatException ignore) {
                    // ignore invalid suffix
                }
            }
        }

        if (!hasPlainBase && maxSuffix == 0) {
            return resolved;
        }
        // Math.max makes a lone plain base yield suffix 2 rather than 1.
        int next = Math.max(2, maxSuffix + 1);
        return resolved + "-" + next;
    }
    
    /**
     * 根据集合名称生成唯一的collectionUid
     *
     * 生成规则：
     * 1. 将集合名称转换为slug格式（小写，非字母数字字符替换为连字符）
     * 2. 如果冲突，追加序号后缀（例如：xxx-2、xxx-3）
     */
    private String generateUniqueCollectionUid(String name) {
        // Unlike the name logic, an exact slug match counts as suffix 1, so a lone "acme" yields
        // "acme-2" through the same +1 step. Examples: existing "acme" and "acme-3" give "acme-4";
        // only "acme-corp", whose tail is not numeric, gives "acme". Two concurrent calls can
        // compute the same value, and the callers' retry loops then recompute it.
        String baseSlug = generateSlug(name);

        List<ProjectCollectionEntity> existing = projectCollectionRepository.findByCollectionUidStartingWith(baseSlug);
        if (existing.isEmpty()) {
            return baseSlug;
        }

        int maxSuffix = 0;
        String prefix = baseSlug + "-";
        for (ProjectCollectionEntity entity : existing) {
            String uid = entity.getCollectionUid();
            if (uid == null) {
                continue;
            }
            if (uid.equals(baseSlug)) {
                maxSuffix = Math.max(maxSuffix, 1);
                continue;
            }
            if (uid.startsWith(prefix)) {
                String tail = uid.substring(prefix.length());
                try {
                    int n = Integer.parseInt(tail);
                    if (n >= 2) {
                        maxSuffix = Math.max(maxSuffix, n);
                    }
                } catch (NumberFormatException ignore) {
                    // ignore invalid suffix
                }
            }
        }

        if (maxSuffix == 0) {
            return baseSlug;
        }
        int next = maxSuffix + 1;
        return baseSlug + "-" + next;
    }
    
    /**
     * 生成slug（URL友好的标识符）
     */
    private String generateSlug(String name) {
        // 转换为小写，非字母数字字符替换为连字符，去掉首尾连字符
    String slug = name.toLowerCase()
        .replaceAll("[^a-z0-9]+", "-")
        .replaceAll("^-+", "")
        .replaceAll("-+$", "");
        
        // 如果生成的slug为空，使用默认值
        if (slug.isEmpty()) {
            // Example of the normal path: "Acme Corp!" lowercases to "acme corp!", becomes
            // "acme-corp-" and is trimmed to "acme-corp". Names with no ASCII letters or digits
            // slug to empty and get a random 8-character fallback instead. This happens for names
            // written wholly in other scripts or made only of punctuation, and the fallback is not
            // checked against existing uids.
            slug = "collection-" + UUID.randomUUID().toString().substring(0, 8);
        }
        
        return slug;
    }
    
    /**
     * 实体转DTO
     */
    private ProjectCollection toDto(ProjectCollectionEntity entity) {
        ProjectCollection dto = new ProjectCollection();
        // A missing id or date maps to null. Dates are rendered by LocalDateTime.toString in
        // ISO-8601 form without a zone, so values written here are UTC but carry no offset.
        dto.setId(entity.getId() != null ? String.valueOf(entity.getId()) : null);
        dto.setGuid(entity.getGuid());
        dto.setCollectionUid(entity.getCollectionUid());
        dto.setName(entity.getName());
        dto.setDescription(entity.getDescription());
        dto.setDateCreated(entity.getDateCreated() != null ? entity.getDateCreated().toString() : null);
        dto.setCreatedBy(entity.getCreatedBy());
        // Only the creator is resolved to a display name, at one user lookup per call; updatedBy
        // is passed through as the raw stored value.
        dto.setCreatedByName(resolveUserDisplayName(entity.getCreatedBy()));
        dto.setDateUpdated(entity.getDateUpdated() != null ? entity.getDateUpdated().toString() : null);
        dto.setUpdatedBy(entity.getUpdatedBy());
        dto.setStatus(entity.getStatus());
        return dto;
    }

    /**
     * 解析创建人展示名称
     * 说明：
     * - createdBy 存储的是用户 ID（字符串）
     * - 查不到用户时回退为原始 ID
     */
    private String resolveUserDisplayName(String userIdOrSystem) {
        // Null or blank yields null rather than the input.
        if (userIdOrSystem == null || userIdOrSystem.isBlank()) {
            return null;
        }
        // 不是数值就原样返回（例如 system）
        try {
            Long id = Long.parseLong(userIdOrSystem);
            return userRepository.findById(id)
                .map(this::buildDisplayName)
                .orElse(userIdOrSystem);
        } catch (NumberFormatException ignored) {
            return userIdOrSystem;
        }
    }

    /**
     * A user counts as SSO when registerSource is present and is neither LOCAL nor
     * ADMIN_PROVISIONED, compared case-insensitively; a null source falls to the name branch. SSO
     * users show their profile display name, and others need both trimmed first and last names.
     * Anything short of that shows the numeric id, for example a first name with a blank last
     * name.
     */
    private String buildDisplayName(UserEntity user) {
        String registerSource = user.getRegisterSource();
        boolean isSso = registerSource != null
            && !registerSource.equalsIgnoreCase("LOCAL")
            && !registerSource.equalsIgnoreCase("ADMIN_PROVISIONED");
        if (isSso) {
            String profileName = user.getProfileDisplayName();
            if (profileName != null && !profileName.isBlank()) {
                return profileName;
            }
            return String.valueOf(user.getId());
        }

        String fn = user.getFirstName() == null ? "" : user.getFirstName().trim();
        String ln = user.getLastName() == null ? "" : user.getLastName().trim();
        if (!fn.isEmpty() && !ln.isEmpty()) {
            return fn + " " + ln;
        }
        return String.valueOf(user.getId());
    }
}
