/*
 * Reads, creates, updates and soft-deletes projects kept in ProjectRepository, and hands callers
 * Project objects built by toDto instead of the entities. IDs arrive as strings and are parsed to
 * Long. Lookups answer an unparsable ID with an empty result, while update and delete throw a
 * BAD_REQUEST business exception. Most reads drop projects whose status ProjectStatus.isRemoved
 * accepts, and delete only sets that status, so removed rows stay stored and
 * findByIdIncludingRemoved can still reach them. getProjectStats combines a workspace count from
 * WorkspaceService with a user count from a UserPermissionMappingService bean fetched from the
 * ApplicationContext, and either count stays zero when its source is unavailable.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.CreateProjectRequest;
import ai.jaltetro.admin.core.dto.project.ProjectStats;
import ai.jaltetro.admin.core.dto.project.UpdateProjectRequest;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.entity.project.ProjectStatus;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.workspace.WorkspaceService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import jakarta.annotation.Resource;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ProjectService {

    private static final LoggerUtil log = LoggerUtil.of(ProjectService.class);

    private final ProjectRepository projectRepository;
    private final UserRepository userRepository;
    // Injected lazily through setters; may be null
    private WorkspaceService workspaceService;
    /**
     * When this is null, create skips the check that the target collection exists and goes
     * straight to the duplicate-name check.
     */
    private ProjectCollectionService projectCollectionService;
    /**
     * 注入ApplicationContext用于获取UserPermissionMappingService Bean
     */
    @Resource
    private ApplicationContext applicationContext;

    public ProjectService(
            ProjectRepository projectRepository,
            UserRepository userRepository
    ) {
        this.projectRepository = projectRepository;
        this.userRepository = userRepository;
    }

    @Lazy
    @Resource
    public void setWorkspaceService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    @Lazy
    @Resource
    public void setProjectCollectionService(ProjectCollectionService projectCollectionService) {
        this.projectCollectionService = projectCollectionService;
    }

    /**
     * Removed projects are still loaded and converted, including the creator-name lookup in toDto,
     * before the status filter drops them. A null or non-numeric collectionId makes Long.parseLong
     * throw NumberFormatException, which is logged and answered with an empty list rather than an
     * error.
     */
    public List<Project> findByCollectionId(String collectionId) {
        log.info("根据集合ID查找项目",
            new LogTag("collectionId", collectionId));
        try {
            Long numericId = Long.parseLong(collectionId);
            List<ProjectEntity> entities = projectRepository.findByCollectionId(numericId);
            List<Project> result = entities.stream()
                    .map(this::toDto)
                    .filter(p -> !ProjectStatus.isRemoved(p.getStatus()))
                    .toList();
            log.info("根据集合ID查找项目完成, resultSize={}",
                new Object[]{result.size()}, new LogTag("collectionId", collectionId));
            return result;
        } catch (NumberFormatException e) {
            log.warn("无效的集合ID格式", new Object[]{collectionId}, e, new LogTag("collectionId", collectionId));
            return List.of();
        }
    }

    /**
     * A removed project and a missing project give the same empty Optional, so callers cannot tell
     * the two apart.
     */
    public Optional<Project> findById(String id) {
        log.info("根据ID查找项目",
            new LogTag("id", id));
        try {
            Long numericId = Long.parseLong(id);
            Optional<Project> result = projectRepository.findById(numericId)
                    .map(this::toDto)
                    .filter(p -> !ProjectStatus.isRemoved(p.getStatus()));
            log.info("根据ID查找项目完成 - found={}",
                new Object[]{result.isPresent()}, new LogTag("id", id));
            return result;
        } catch (NumberFormatException e) {
            log.warn("无效的项目ID格式", e, new LogTag("id", id));
            return Optional.empty();
        }
    }

    /**
     * 根据 ID 查找项目（不排除已删除状态）
     */
    public Optional<Project> findByIdIncludingRemoved(String id) {
        log.info("根据ID查找项目（含已删除）",
            new LogTag("id", id));
        try {
            Long numericId = Long.parseLong(id);
            Optional<Project> result = projectRepository.findById(numericId)
                    .map(this::toDto);
            log.info("根据ID查找项目（含已删除）完成, found={}",
                new Object[]{result.isPresent()}, new LogTag("id", id));
            return result;
        } catch (NumberFormatException e) {
            log.warn("无效的项目ID格式", e, new LogTag("id", id));
            return Optional.empty();
        }
    }

    /**
     * IDs that fail to parse, including a null element, are logged and skipped one at a time, and
     * the rest are still fetched. Map keys come from the stored entity ID, not from the input
     * string. For example, the input {"007", "abc"} queries only 7 and, if that project is not
     * removed, returns it under the key "7".
     */
    public Map<String, Project> findAllByIds(Set<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }
        Set<Long> numericIds = new HashSet<>();
        for (String id : ids) {
            try {
                numericIds.add(Long.parseLong(id));
            } catch (NumberFormatException e) {
                log.warn("无效的项目ID格式", e, new LogTag("id", id));
            }
        }
        if (numericIds.isEmpty()) {
            return Map.of();
        }
        Map<String, Project> result = new HashMap<>();
        projectRepository.findAllById(numericIds).forEach(entity -> {
            Project dto = toDto(entity);
            if (!ProjectStatus.isRemoved(dto.getStatus())) {
                result.put(String.valueOf(entity.getId()), dto);
            }
        });
        return result;
    }

    /**
     * The UID is matched exactly as given, with no trimming or parsing, and a removed project
     * gives an empty result.
     */
    public Optional<Project> findByProjectUid(String projectUid) {
        log.info("根据项目UID查找项目",
            new LogTag("projectUid", projectUid));
        Optional<Project> result = projectRepository.findByProjectUid(projectUid)
                .map(this::toDto)
                .filter(p -> !ProjectStatus.isRemoved(p.getStatus()));
        log.info("根据项目UID查找项目完成 -  found={}", new Object[]{result.isPresent()}, new LogTag("projectUid", projectUid));
        return result;
    }

    public List<Project> findAll() {
        log.info("查询所有项目");
        List<Project> result = projectRepository.findAll().stream()
                .map(this::toDto)
                .filter(p -> !ProjectStatus.isRemoved(p.getStatus()))
                .toList();
        log.info("查询所有项目完成 - resultSize={}", new Object[]{result.size()});
        return result;
    }

    /**
     * The status filter runs inside the repository query on the ACTIVE code, so no isRemoved
     * filter is needed afterwards.
     */
    public List<Project> findActive() {
        log.info("查询活跃项目");
        List<Project> result = projectRepository.findByStatus(ProjectStatus.ACTIVE.getCode()).stream()
                .map(this::toDto)
                .toList();
        log.info("查询活跃项目完成 - resultSize={}", new Object[]{result.size()});
        return result;
    }

    /**
     * Like findByCollectionId, an unparsable collectionId gives an empty list, but here only
     * ACTIVE rows are fetched from the repository.
     */
    public List<Project> findActiveByCollectionId(String collectionId) {
        log.info("根据集合ID查找活跃项目",
            new LogTag("collectionId", collectionId));
        try {
            Long numericId = Long.parseLong(collectionId);
            List<ProjectEntity> entities = projectRepository.findByCollectionIdAndStatus(
                    numericId, ProjectStatus.ACTIVE.getCode());
            List<Project> result = entities.stream()
                    .map(this::toDto)
                    .toList();
            log.info("根据集合ID查找活跃项目完成 - resultSize={}", new Object[]{result.size()}, new LogTag("collectionId", collectionId));
            return result;
        } catch (NumberFormatException e) {
            log.warn("无效的集合ID格式", e, new LogTag("collectionId", collectionId));
            return List.of();
        }
    }

    /**
     * Checks run in this order, and each one throws before anything is saved: name present,
     * collectionId present and numeric, collection found, name unused in the collection, then the
     * supplied UID unused. The entry log runs before validation, so it also records requests that
     * are rejected.
     */
    public Project create(CreateProjectRequest request, String createdBy) {
        if (request == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "request body must not be null");
        }
        log.info("创建项目 - {}",
            new Object[]{request.getName()},
            new LogTag("collectionId", request.getCollectionId()),
            new LogTag("projectUid", request.getProjectUid()),
            new LogTag("userId", createdBy));

        // 验证项目名称
        String name = request.getName() != null ? request.getName().trim() : "";
        if (name.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.PROJECT_NAME_EMPTY);
        }

        // 验证所属集合
        String collectionId = request.getCollectionId() != null ? request.getCollectionId().trim() : "";
        if (collectionId.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "collectionId must not be empty");
        }
        Long numericCollectionId;
        try {
            numericCollectionId = Long.parseLong(collectionId);
        } catch (NumberFormatException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "collectionId format is invalid");
        }
        // The trimmed string form is passed here, while the parsed Long is used for the repository
        // queries that follow.
        if (projectCollectionService != null
                && projectCollectionService.findById(collectionId).isEmpty()) {
            throw new ApiBusinessException(ErrorCode.COLLECTION_NOT_FOUND_FOR_PROJECT);
        }

        // 检查同一集合内项目名称是否重复（排除已软删除的项目）
        if (projectRepository.existsByNameIgnoreCaseAndCollectionIdAndStatusNot(
                name, numericCollectionId, ProjectStatus.REMOVED.getCode())) {
            // The name comparison ignores case and skips removed projects, so a removed project's
            // name can be reused in the same collection.
            throw new ApiBusinessException(ErrorCode.DUPLICATE_PROJECT);
        }

        // 处理 projectUid：优先使用用户传入的值，否则自动生成
        String projectUid = request.getProjectUid() != null ? request.getProjectUid().trim() : null;
        // A supplied UID is stored trimmed but not slugified. It has to be unused, and
        // existsByProjectUid is asked without a status filter, unlike the name check above.
        if (projectUid == null || projectUid.isEmpty()) {
            projectUid = generateUniqueProjectUid(name);
        } else {
            if (projectRepository.existsByProjectUid(projectUid)) {
                throw new ApiBusinessException(ErrorCode.DUPLICATE_PROJECT_UID);
            }
        }

        // 生成全局唯一 ID（UUID）
        String guid = UUID.randomUUID().toString();
        // 截断到秒
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        // A missing or blank caller is recorded as "system". resolveUserDisplayName later returns
        // that string unchanged because it does not parse as a number.
        String creator = (createdBy != null && !createdBy.isBlank()) ? createdBy : "system";

        // A new project starts ACTIVE with no start or end date, and its created and updated audit
        // fields share one UTC timestamp truncated to whole seconds.
        ProjectEntity entity = new ProjectEntity();
        entity.setGuid(guid);
        entity.setProjectUid(projectUid);
        entity.setCollectionId(numericCollectionId);
        entity.setName(name);
        entity.setStatus(ProjectStatus.ACTIVE.getCode());
        entity.setStartDate(null);
        entity.setEndDate(null);
        entity.setDateCreated(now);
        entity.setCreatedBy(creator);
        entity.setDateUpdated(now);
        entity.setUpdatedBy(creator);

        // The ID and the other fields in the returned Project are read from the entity that save
        // returns.
        ProjectEntity saved = projectRepository.save(entity);
        Project dto = toDto(saved);
        log.info("创建项目成功 - {}",
            new Object[]{dto.getName()},
            new LogTag("id", dto.getId()),
            new LogTag("projectUid", dto.getProjectUid()),
            new LogTag("collectionId", dto.getCollectionId()));
        return dto;
    }

    /**
     * 自动生成项目 UID
     * 算法：将项目名称规范化（转小写、非字母数字字符替换为连字符），
     * 如果 UID 已被占用则添加数字后缀递增直到找到唯一值
     * 最终形式：slug-N（当有冲突时）
     */
    private String generateUniqueProjectUid(String name) {
        // Each candidate costs one repository query, and suffixes count up from 1. If "my-project"
        // and "my-project-1" are both taken, the result is "my-project-2". A name with no ASCII
        // letters or digits, such as one written only in Chinese, slugs to "" and falls back to
        // the base "project".
        String base = generateSlug(name);
        if (base.isEmpty()) {
            base = "project";
        }
        String candidate = base;
        int suffix = 0;
        while (projectRepository.existsByProjectUid(candidate)) {
            suffix++;
            candidate = base + "-" + suffix;
        }
        return candidate;
    }

    /**
     * 将项目名称转换为 slug 格式（小写、非字母数字字符替换为连字符）
     */
    private static String generateSlug(String name) {
        // The steps are lowercase, collapse each run of non-[a-z0-9] characters into one hyphen,
        // then strip hyphens at either end. For example, "Hello, World 2" becomes "hello, world
        // 2", then "hello-world-2", because ", " is a single run.
        if (name == null || name.isEmpty()) {
            return "";
        }
        String lower = name.toLowerCase();
        // 将非字母数字字符替换为连字符
        String normalized = Pattern.compile("[^a-z0-9]+").matcher(lower).replaceAll("-");
        // 移除首尾连字符
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        return normalized;
    }

    /**
     * projectId is passed to WorkspaceService unvalidated. The user count needs findById to return
     * a project that is not removed, because its collectionId is required, so a removed or unknown
     * project reports zero users.
     */
    public ProjectStats getProjectStats(String projectId) {
        log.info("查询项目统计信息", new LogTag("projectId", projectId));

        int userCount = 0;
        int workspaceCount = 0;

        // 1. Query workspace count via WorkspaceService
        if (workspaceService != null) {
            workspaceCount = workspaceService.findByProjectId(projectId).size();
        }

        // 2. Query user count via UserPermissionMappingService, obtained from the ApplicationContext
        try {
            UserPermissionMappingService userPermService =
                    applicationContext.getBean(UserPermissionMappingService.class);
            if (userPermService != null) {
                // Need to find the project to get its collectionId for UserPermissionMappingService
                Optional<Project> projectOpt = findById(projectId);
                if (projectOpt.isPresent()) {
                    userCount = (int) userPermService.countUsersForProject(
                            projectOpt.get().getCollectionId(),
                            projectId);
                }
            }
        } catch (Exception e) {
            log.warn("获取UserPermissionMappingService Bean失败", e);
            // userCount remains 0
        }

        ProjectStats stats = new ProjectStats(userCount, workspaceCount);
        log.info("查询项目统计信息完成 - userCount={}, workspaceCount={}",
            new Object[]{stats.getUserCount(), stats.getWorkspaceCount()}, new LogTag("projectId", projectId));
        return stats;
    }

    /**
     * Null fields in the request leave the stored values untouched. The lookup goes straight to
     * the repository without the removed filter, so a removed project can still be edited, and any
     * non-blank status string is stored trimmed without checking it against ProjectStatus.
     */
    public Project update(String id, UpdateProjectRequest request, String updatedBy) {
        if (request == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "request body must not be null");
        }
        log.info("更新项目 - name={}, status={}", new Object[]{request.getName(), request.getStatus()}, new LogTag("id", id), new LogTag("updatedBy", updatedBy));

        Long numericId;
        try {
            numericId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "project id format is invalid");
        }

        ProjectEntity entity = projectRepository.findById(numericId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.PROJECT_NOT_FOUND));

        // 更新名称
        String name = request.getName() != null ? request.getName().trim() : null;
        if (name != null) {
            if (name.isEmpty()) {
                throw new ApiBusinessException(ErrorCode.PROJECT_NAME_EMPTY);
            }
            // 检查同集合内项目名称是否重复（排除自身和已删除项目）
            Long collectionId = entity.getCollectionId();
            // A project with no collection skips the duplicate check. Because the project itself
            // is excluded by ID, renaming "Alpha" to "ALPHA" passes even though the comparison
            // ignores case.
            if (collectionId != null
                    && projectRepository.existsByNameIgnoreCaseAndCollectionIdAndStatusNotAndIdNot(
                            name, collectionId, ProjectStatus.REMOVED.getCode(), entity.getId())) {
                throw new ApiBusinessException(ErrorCode.DUPLICATE_PROJECT);
            }
            entity.setName(name);
        }

        // 更新状态
        String status = request.getStatus();
        if (status != null && !status.isBlank()) {
            entity.setStatus(status.trim());
        }

        // 更新开始日期
        if (request.getStartDate() != null) {
            // A non-null but blank or malformed date string clears the stored date instead of
            // failing, since parseDateOrNull returns null for both.
            entity.setStartDate(parseDateOrNull(request.getStartDate()));
        }

        // 更新结束日期
        if (request.getEndDate() != null) {
            entity.setEndDate(parseDateOrNull(request.getEndDate()));
        }

        // 截断到秒
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        entity.setDateUpdated(now);
        String updater = (updatedBy != null && !updatedBy.isBlank()) ? updatedBy : "system";
        entity.setUpdatedBy(updater);

        ProjectEntity saved = projectRepository.save(entity);
        Project dto = toDto(saved);
        log.info("更新项目成功 - name={}", new Object[]{dto.getName()},
            new LogTag("id", dto.getId()),
            new LogTag("projectUid", dto.getProjectUid()),
            new LogTag("collectionId", dto.getCollectionId()));
        return dto;
    }

    /**
     * A second call on an already removed project changes nothing and does not save, so the first
     * deleter and timestamp are kept, although the success log is written again. An unknown ID
     * throws PROJECT_NOT_FOUND.
     */
    public void delete(String id, String deletedBy) {
        log.info("删除项目（软删除）", new LogTag("id", id));

        Long numericId;
        try {
            numericId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "project id format is invalid");
        }

        ProjectEntity entity = projectRepository.findById(numericId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.PROJECT_NOT_FOUND));

        // 软删除：设置状态为 REMOVED 并记录审计字段
        if (!ProjectStatus.isRemoved(entity.getStatus())) {
            entity.setStatus(ProjectStatus.REMOVED.getCode());
            // 截断到秒
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
            entity.setDateUpdated(now);
            String updater = (deletedBy != null && !deletedBy.isBlank()) ? deletedBy : "system";
            entity.setUpdatedBy(updater);
            projectRepository.save(entity);
        }
        log.info("项目软删除成功 - {}", new Object[]{entity.getName()}, new LogTag("id", entity.getId()), new LogTag("projectUid", entity.getProjectUid()), new LogTag("collectionId", entity.getCollectionId()));
    }

    /**
     * Long IDs become strings and dates become ISO strings through toString. Only the creator gets
     * a resolved display name, and resolving it can cost one user query per project, which list
     * methods repeat for every row.
     */
    private Project toDto(ProjectEntity entity) {
        Project dto = new Project();
        dto.setId(entity.getId() != null ? String.valueOf(entity.getId()) : null);
        dto.setGuid(entity.getGuid());
        dto.setProjectUid(entity.getProjectUid());
        dto.setCollectionId(entity.getCollectionId() != null ? String.valueOf(entity.getCollectionId()) : null);
        dto.setName(entity.getName());
        dto.setStatus(entity.getStatus());
        dto.setStartDate(entity.getStartDate() != null ? entity.getStartDate().toString() : null);
        dto.setEndDate(entity.getEndDate() != null ? entity.getEndDate().toString() : null);
        dto.setDateCreated(entity.getDateCreated() != null ? entity.getDateCreated().toString() : null);
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setCreatedByName(resolveUserDisplayName(entity.getCreatedBy()));
        dto.setDateUpdated(entity.getDateUpdated() != null ? entity.getDateUpdated().toString() : null);
        dto.setUpdatedBy(entity.getUpdatedBy());
        return dto;
    }

    /**
     * LocalDate.parse accepts only the ISO year-month-day form, and any parse failure gives null
     * rather than an exception.
     */
    private static LocalDate parseDateOrNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim());
        } catch (Exception e) {
            // 无效格式返回 null
            return null;
        }
    }

    /** 解析用户显示名称。"system" → "system"，用户ID → 显示名称。 */
    private String resolveUserDisplayName(String userIdOrSystem) {
        // Blank input gives null. Non-numeric values such as "system" are returned as they are,
        // and a numeric ID with no matching user falls back to the ID string itself.
        if (userIdOrSystem == null || userIdOrSystem.isBlank()) {
            return null;
        }
        try {
            Long id = Long.parseLong(userIdOrSystem);
            return userRepository.findById(id)
                    .map(this::buildDisplayName)
                    .orElse(userIdOrSystem);
        } catch (NumberFormatException e) {
            return userIdOrSystem;
        }
    }

    /** 根据注册来源构建用户显示名称。 */
    private String buildDisplayName(UserEntity user) {
        // Any non-null source other than LOCAL or ADMIN_PROVISIONED, compared without case, counts
        // as SSO, and a null source takes the non-SSO path. SSO users show their profile display
        // name. Other users need both first and last names, so a user with only a first name is
        // shown by numeric ID.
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
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (firstName != null && !firstName.isBlank() && lastName != null && !lastName.isBlank()) {
            return firstName + " " + lastName;
        }
        return String.valueOf(user.getId());
    }
}
