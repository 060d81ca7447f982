/*
 * Answers permission questions about users, collections and projects from user rule mapping rows,
 * and builds user lists for admin screens. Per-user checks read a user's rows through
 * getMappingsByUserId and turn each row into a UserPermissionMapping with toMapping, where the
 * rule name decides the mapping type and the permission list. They then scan those mappings, and a
 * global-access mapping short-circuits most checks. Access levels are ranked by
 * getAccessLevelPriority, which drives every highest-level pick and every descending sort. Listing
 * methods either filter all users and mappings in memory (getAllUsers) or page SQL projection rows
 * from the repository, appending users without mappings after the mapping rows. Removal methods
 * hand the deletes to the rule mapping service and return row counts.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.PagedResponse;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.entity.auth.UserPermissionMapping;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.project.ProjectService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 用户权限映射服务
 * 
 * 负责用户与Collection/Project的映射关系管理，以及基于这些关系的权限查询。
 * 
 * 核心功能：
 * 1. 查询用户可访问的Collection和Project（包括super-admin的全局访问）
 * 2. 查询项目的用户列表和权限
 * 3. 管理Collection和Project的关联权限
 *
 */
@Service
public class UserPermissionMappingService {
    /**
     * Query filters after normalisation: page at least 0, size clamped to 1..200, and blank
     * strings turned into null. It also holds the collection that owns the project filter, which
     * is null when there is no project filter or the project cannot be resolved. One instance is
     * built per paged call and read by both branches.
     */
    private record NormalizedQueryParams(
        int safePage, int safeSize,
        String normalizedRole, String normalizedCollectionId,
        String normalizedProjectId, String normalizedSearch,
        String projectCollectionId
    ) {
        /** "none" role means filter users with NO mappings. */
        boolean isRoleFilterNone() {
            // The comparison is case-sensitive on the trimmed role, so "None" does not select the
            // no-mapping branch.
            return "none".equals(normalizedRole);
        }

        /** true when a collection or project scope filter is active. */
        boolean hasScopeFilter() {
            // Only the id filters count here; role and search never make this true, so role none
            // combined with a project filter goes to the normal branch instead of the no-mapping
            // branch.
            return normalizedCollectionId != null || normalizedProjectId != null;
        }
    }

    private static final LoggerUtil log = LoggerUtil.of(UserPermissionMappingService.class);
    
    /**
     * Project and collection lookups used to resolve display names, a project's owning collection
     * and the full lists returned to global-access users.
     */
    private final ProjectService projectService;
    private final ProjectCollectionService projectCollectionService;
    /**
     * Source of the full user list for getAllUsers and of single users for getAllUserInfoByUserId.
     */
    private final UserService userService;

    /**
     * Reads rule mapping entities for the per-user checks and getAllUsers, and performs the
     * deletes in the removal methods.
     */
    private final UserRuleMappingService userRuleMappingService;

    /**
     * Runs the projection, count and paged queries behind the listing and counting methods, so
     * those paths work on projection rows and never build UserPermissionMapping objects.
     */
    private final UserRuleMappingRepository userRuleMappingRepository;
    
    /**
     * Dependencies arrive only through this constructor, which lets Spring inject them into the
     * service bean; no other state is set up.
     */
    public UserPermissionMappingService(
            ProjectService projectService,
            ProjectCollectionService projectCollectionService,
            UserService userService,
            UserRuleMappingService userRuleMappingService,
            UserRuleMappingRepository userRuleMappingRepository) {
        this.projectService = projectService;
        this.projectCollectionService = projectCollectionService;
        this.userService = userService;
        this.userRuleMappingService = userRuleMappingService;
        this.userRuleMappingRepository = userRuleMappingRepository;
    }
    
    /**
     * 将 DB 中的规则行转换为 UserPermissionMapping：
     * 由 ruleName 决定 mappingType 与权限列表；
     * super-admin 且 collectionId/projectId 均为 * 时设置通配权限。
     */
    private static UserPermissionMapping toMapping(UserRuleMappingEntity e) {
        UserPermissionMapping m = new UserPermissionMapping();
        // The numeric user id is stored as a string so it can be compared with the string ids used
        // across this class; getAllUsers, for example, matches these grouped ids against
        // User.getId().
        m.setUserId(String.valueOf(e.getUserId()));
        m.setCollectionId(e.getCollectionId());
        m.setProjectId(e.getProjectId());
        String ruleName = e.getRuleName();
        m.setMappingType(mappingTypeFromRuleName(ruleName));
        List<String> perms = permissionsForRuleName(ruleName);
        m.setPermissions(perms);
        // 继续沿用通配权限，便于下游判断
        if ("super-admin".equals(ruleName) && "*".equals(e.getCollectionId()) && "*".equals(e.getProjectId())) {
            // Only the fully wildcard super-admin row gets the single permission field; a
            // super-admin row scoped to a concrete collection or project keeps just the permission
            // list ["*"].
            m.setPermission("*");
        }
        return m;
    }

    /**
     * Maps a rule name to the mapping type read by isOrgAdmin and determineAccessLevel: org-admin
     * becomes "collection", super-admin keeps its name, and project-admin, user and any other or
     * null name fall to "project".
     */
    private static String mappingTypeFromRuleName(String ruleName) {
        if ("super-admin".equals(ruleName)) return "super-admin";
        if ("org-admin".equals(ruleName)) return "collection";
        if ("project-admin".equals(ruleName) || "user".equals(ruleName)) return "project";
        return "project";
    }

    /**
     * Fixed permission list per rule name; unknown names get an empty list. A null name throws
     * NullPointerException, as any switch on a null String does. The lists come from List.of,
     * Collections.singletonList and Collections.emptyList, which reject changes, so callers that
     * merge must copy them first, as mergeUserAccessAndPermissions does.
     */
    private static List<String> permissionsForRuleName(String ruleName) {
        return switch (ruleName) {
            case "super-admin" -> Collections.singletonList("*");
            case "org-admin" -> List.of(
                    "org:read","org:write","org:delete",
                    "project:read","project:write","project:delete",
                    "user:read","user:write"
            );
            case "project-admin" -> List.of("project:read","project:write","project:delete");
            case "user" -> List.of("project:read");
            default -> Collections.emptyList();
        };
    }

    /**
     * Loads every rule mapping row and converts each one; within this class only getAllUsers calls
     * it, so the cost of that method grows with the whole mapping table.
     */
    private List<UserPermissionMapping> getAllMappingsFromDb() {
        List<UserRuleMappingEntity> entities = userRuleMappingService.findAll();
        return entities.stream().map(UserPermissionMappingService::toMapping).collect(Collectors.toList());
    }
    
    /**
     * 获取用户的所有权限映射
     */
    public List<UserPermissionMapping> getMappingsByUserId(String userId) {
        if (userId == null || userId.isBlank()) {
            return Collections.emptyList();
        }
        
        // userId 是 Long 类型，UserRuleMappingService.findByUserId 需要 Long
        Long userIdLong;
        try {
            userIdLong = Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            log.debug("无效的用户ID格式", new Object[]{userId}, new LogTag("user_id", userId));
            return Collections.emptyList();
        }
        
        List<UserRuleMappingEntity> entities = userRuleMappingService.findByUserId(userIdLong);
        return entities.stream()
                .map(UserPermissionMappingService::toMapping)
                .collect(Collectors.toList());
    }
    
    /**
     * 检查用户是否为 super-admin (全局访问)
     */
    public boolean hasGlobalAccess(String userId) {
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        return mappings.stream().anyMatch(UserPermissionMapping::isGlobalAccess);
    }
    
    /**
     * 获取用户可访问的项目组列表
     * 
     * 逻辑：
     * 1. 如果用户有 super-admin 权限，返回所有项目组
     * 2. 否则返回用户各映射中出现的项目组（去重，忽略通配 *）
     */
    public List<ProjectCollection> getAccessibleCollections(String userId) {
        // Super-admin 可以访问所有项目组
        if (hasGlobalAccess(userId)) {
            return projectCollectionService.findAll();
        }
        
        // The mappings are read a second time here, after hasGlobalAccess already read them.
        // Collection ids are taken from every mapping type, so a project-level grant also exposes
        // its collection. Ids with no stored collection are dropped by the Optional filter, and
        // the result order follows the HashSet, which is unspecified.
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        Set<String> collectionIds = new HashSet<>();
        
        // 从所有映射中收集 collectionId
        for (UserPermissionMapping mapping : mappings) {
            if (mapping.getCollectionId() != null && !"*".equals(mapping.getCollectionId())) {
                collectionIds.add(mapping.getCollectionId());
            }
        }
        
        // 根据 collection ID 获取实际的 collection 对象
        return collectionIds.stream()
                .map(projectCollectionService::findById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }
    
    /**
     * 获取用户可访问的项目列表
     * 
     * 逻辑：
     * 1. 如果用户有 super-admin 权限，返回所有项目
     * 2. 如果用户有 collection 权限，返回该项目组下的所有项目
     * 3. 如果用户有 project 权限，只返回被授权的项目
     */
    public List<Project> getAccessibleProjects(String userId) {
        // Super-admin 可以访问所有项目
        if (hasGlobalAccess(userId)) {
            return projectService.findAll();
        }
        
        // Collection-level ids are kept as stored, while project ids skip null and the "*"
        // wildcard before being looked up.
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        Set<String> projectIds = new HashSet<>();
        Set<String> collectionIds = new HashSet<>();
        
        for (UserPermissionMapping mapping : mappings) {
            // 收集 collection 级别的权限
            if (mapping.isCollectionLevel() && mapping.getCollectionId() != null) {
                collectionIds.add(mapping.getCollectionId());
            }
            
            // 收集 project 级别的权限
            if (mapping.isProjectLevel() && mapping.getProjectId() != null && !"*".equals(mapping.getProjectId())) {
                projectIds.add(mapping.getProjectId());
            }
        }
        
        // 获取 collection 下的所有项目
        List<Project> result = new ArrayList<>();
        // Whole collections are expanded first and direct grants appended after them, so a project
        // reached both ways sits twice in result until the de-duplication below.
        for (String collectionId : collectionIds) {
            result.addAll(projectService.findByCollectionId(collectionId));
        }
        
        // 添加直接被授权的项目
        for (String projectId : projectIds) {
            // Project ids with no stored project are skipped silently. The following toMap keeps
            // the first Project per id, so the copy from collection expansion wins over the direct
            // grant, and returns the map's values, for which toMap makes no order promise.
            projectService.findById(projectId).ifPresent(result::add);
        }
        
        // 去重
        return result.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(Project::getId, p -> p, (p1, p2) -> p1),
                        map -> new ArrayList<>(map.values())
                ));
    }
    
    /**
     * 获取用户在指定项目组下可访问的项目列表
     */
    public List<Project> getAccessibleProjectsInCollection(String userId, String collectionId) {
        // Super-admin 可以访问
        if (hasGlobalAccess(userId)) {
            // Global-access users get the collection's full project list without any mapping scan.
            return projectService.findByCollectionId(collectionId);
        }
        
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        
        // 检查是否有 collection 级别的权限
        boolean hasCollectionAccess = false;
        Set<String> projectIds = new HashSet<>();
        
        // The loop stops at the first matching collection-level mapping because the whole
        // collection is returned then; project ids gathered before that point go unused.
        // Project-level grants count only when the mapping's collection id equals the requested
        // one, so a project mapping stored under another collection id is ignored.
        for (UserPermissionMapping mapping : mappings) {
            if (mapping.isCollectionLevel() && collectionId.equals(mapping.getCollectionId())) {
                hasCollectionAccess = true;
                break;
            }
            if (mapping.isProjectLevel() && collectionId.equals(mapping.getCollectionId()) 
                && mapping.getProjectId() != null && !"*".equals(mapping.getProjectId())) {
                projectIds.add(mapping.getProjectId());
            }
        }
        
        // 如果有 collection 权限，返回整个 collection 下的项目
        if (hasCollectionAccess) {
            return projectService.findByCollectionId(collectionId);
        }
        
        // 否则只返回被直接授权的项目
        return projectIds.stream()
                .map(projectService::findById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }
    
    /**
     * 检查用户是否有权限访问指定项目组
     */
    public boolean hasAccessToCollection(String userId, String collectionId) {
        // Any mapping whose collection id equals the requested id grants access, whether it is
        // collection-level or project-level, and a collection-level mapping on "*" grants every
        // collection. A null collectionId throws NullPointerException from equals.
        if (hasGlobalAccess(userId)) {
            return true;
        }
        
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        return mappings.stream()
                .anyMatch(m ->
                    collectionId.equals(m.getCollectionId()) ||
                    (m.isCollectionLevel() && "*".equals(m.getCollectionId())));
    }
    
    /**
     * 检查用户对指定项目组是否有 Admin 权限（org-admin）
     */
    public boolean hasAdminAccessToCollection(String userId, String collectionId) {
        // Unlike hasAccessToCollection, only collection-level mappings on exactly this id count:
        // project grants and a "*" collection mapping give false here, unless global access
        // already returned true.
        if (hasGlobalAccess(userId)) {
            return true;
        }
        
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        return mappings.stream()
                .anyMatch(m -> m.isCollectionLevel() && collectionId.equals(m.getCollectionId()));
    }
    
    /**
     * 检查用户是否有权限访问指定项目
     */
    public boolean hasAccessToProject(String userId, String projectId) {
        if (hasGlobalAccess(userId)) {
            return true;
        }
        
        // The project is loaded before the mappings because a collection-level grant is matched
        // through the project's collection id; a missing project gives false even when a mapping
        // names its id directly.
        Optional<Project> projectOpt = projectService.findById(projectId);
        if (projectOpt.isEmpty()) {
            return false;
        }
        
        Project project = projectOpt.get();
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        
        // A direct project id match counts at any level; collection-level rows count when they
        // name the project's collection.
        return mappings.stream()
                .anyMatch(m -> 
                    projectId.equals(m.getProjectId()) ||
                    (m.isCollectionLevel() && project.getCollectionId().equals(m.getCollectionId()))
                );
    }
    
    /**
     * 获取用户在指定项目中的权限列表
     */
    public List<String> getPermissionsForProject(String userId, String projectId) {
        // Collects permissions from mappings naming the project directly and from collection-level
        // mappings on the project's collection, de-duplicated in a HashSet so the returned order
        // is unspecified. A global-access mapping ends the scan with ["*"] and discards whatever
        // was gathered before it. Example: a user row with project:read on the project plus an
        // org-admin row on its collection yields the eight org-admin permissions, with
        // project:read included once.
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        Set<String> allPermissions = new HashSet<>();
        
        for (UserPermissionMapping mapping : mappings) {
            // 有 super-admin 直接返回全部权限
            if (mapping.isGlobalAccess()) {
                return Collections.singletonList("*");
            }
            
            // project 级别的权限
            if (projectId.equals(mapping.getProjectId()) && mapping.getPermissions() != null) {
                allPermissions.addAll(mapping.getPermissions());
            }
            
            // collection 级别的权限也应用到该 collection 下的所有项目
            Optional<Project> projectOpt = projectService.findById(projectId);
            // The project is looked up on every pass of the loop; when it does not exist, only
            // direct project id matches contribute permissions.
            if (projectOpt.isPresent() && 
                mapping.isCollectionLevel() && 
                projectOpt.get().getCollectionId().equals(mapping.getCollectionId()) &&
                mapping.getPermissions() != null) {
                allPermissions.addAll(mapping.getPermissions());
            }
        }
        
        return new ArrayList<>(allPermissions);
    }
    
    /**
     * 获取项目组的用户列表
     * 
     * @param collectionId 项目组ID
     * @return 该项目组下的用户映射信息
     */
    public List<CollectionUserInfo> getUsersForCollection(String collectionId) {
        // Each projection row becomes one entry with no merging, so a user holding several
        // mappings in the collection is listed once per row; getUsersForProject, by contrast,
        // merges rows by user.
        long startTime = System.currentTimeMillis();
        log.info("[getUsersForCollection] collectionId={}", collectionId);

        List<UserRuleMappingRepository.CollectionUserRowProjection> rows =
            userRuleMappingRepository.findCollectionUserRows(collectionId);

        log.info("[getUsersForCollection] query returned {} rows, took {}ms",
            rows.size(), System.currentTimeMillis() - startTime);

        return rows.stream()
            .map(this::buildCollectionUserInfo)
            .collect(Collectors.toList());
    }

    /**
     * Build a {@link CollectionUserInfo} from a SQL projection row.
     */
    private CollectionUserInfo buildCollectionUserInfo(UserRuleMappingRepository.CollectionUserRowProjection row) {
        // Access level and permissions both come from the row's rule name: an unknown name shows
        // as "user" with no permissions, and a null name throws from permissionsForRuleName.
        String ruleName = row.getRuleName();
        String accessLevel = accessLevelFromRuleName(ruleName);
        List<String> permissions = permissionsForRuleName(ruleName);

        CollectionUserInfo info = new CollectionUserInfo(
            row.getMappingId(),
            String.valueOf(row.getUserId()),
            row.getEmail(),   // username = email
            null,             // nickname deprecated
            row.getEmail(),
            row.getFirstName(),
            row.getLastName(),
            row.getRegisterSource(),
            accessLevel,
            permissions,
            row.getProjectId(),
            row.getProjectName()
        );
        // profileUsername is not a constructor argument, so it is set afterwards; username and
        // email both carry the row's email.
        info.setProfileUsername(row.getProfileUsername());
        return info;
    }
    
    /**
     * 根级别的权限优先级（数值越大越优先）
     * super-admin > org-admin > project-admin > 其他（含 user） > none
     */
    public int getAccessLevelPriority(String accessLevel) {
        // Ranks the access level strings built in this class, and the higher value wins in every
        // merge and descending sort. "user" and any unrecognised string both get 1, so "user" ties
        // with unknown levels, and a null argument throws NullPointerException from the String
        // switch. Example: org-admin (3) outranks project-admin (2), and "none" (0) ranks below
        // everything.
        return switch (accessLevel) {
            case "super-admin" -> 4;
            case "org-admin" -> 3;
            case "project-admin" -> 2;
            case "none" -> 0;
            default -> 1;
        };
    }
    
    /**
     * 获取项目的用户列表
     * 
     * 格式化为前端展示所需的信息
     * 包含从所在Collection继承的权限
     * 
     * @param projectId 项目ID
     * @return 用户信息列表
     */
    public List<ProjectUserInfo> getUsersForProject(String projectId) {
        long startTime = System.currentTimeMillis();
        log.info("[getUsersForProject] projectId={}", projectId);

        // Step 1: Resolve project's collectionId
        Optional<Project> projectOpt = projectService.findById(projectId);
        // A missing project ends the call with an empty list before the repository is queried.
        if (projectOpt.isEmpty()) {
            log.debug("[getUsersForProject] project not found, returning empty list");
            return Collections.emptyList();
        }
        // The owning collection id is passed to findProjectUserRows together with the project id,
        // so the query can match rows on either id.
        String collectionId = projectOpt.get().getCollectionId();
        log.debug("[getUsersForProject] resolved collectionId={}", collectionId);

        // Step 2: Query mapping rows for this project and its collection
        List<UserRuleMappingRepository.ProjectUserRowProjection> rows =
            userRuleMappingRepository.findProjectUserRows(collectionId, projectId);

        // The logged time spans the project lookup and the query, not the merge and sort that
        // follow.
        log.info("[getUsersForProject] query returned {} rows, took {}ms",
            rows.size(), System.currentTimeMillis() - startTime);

        // Step 3: Merge rows keyed by user id (a user may have several rows)
        Map<String, ProjectUserInfo> userAccessMap = mergeProjectUserMappings(rows);

        // Step 4: Sort by access level descending
        return sortByAccessLevel(userAccessMap);
    }

    /**
     * Build/merge {@link ProjectUserInfo} entries from raw DB rows.
     */
    private Map<String, ProjectUserInfo> mergeProjectUserMappings(
            List<UserRuleMappingRepository.ProjectUserRowProjection> rows) {
        
        // LinkedHashMap keeps the order in which users are first seen, which the later stable sort
        // preserves among users with equal levels.
        Map<String, ProjectUserInfo> userAccessMap = new LinkedHashMap<>();
        
        for (UserRuleMappingRepository.ProjectUserRowProjection row : rows) {
            // Rows without a user id are skipped, and a missing email becomes an empty string that
            // fills both username and email.
            if (row.getUserId() == null) continue;
            
            String userId = String.valueOf(row.getUserId());
            String email = row.getEmail() != null ? row.getEmail() : "";
            
            String ruleName = row.getRuleName();
            String accessLevel = accessLevelFromRuleName(ruleName);
            List<String> permissions = permissionsForRuleName(ruleName);
            
            // The first row for a user builds the entry; later rows only raise its level and widen
            // its permissions, so the name fields always come from the first row.
            ProjectUserInfo existing = userAccessMap.get(userId);
            if (existing != null) {
                // 同一个用户有多行：合并权限级别与权限
                mergeUserAccessAndPermissions(existing, accessLevel, permissions);
            } else {
                userAccessMap.put(userId, buildProjectUserInfo(row, userId, email, accessLevel, permissions));
            }
        }
        
        return userAccessMap;
    }

    /**
     * Build a {@link ProjectUserInfo} from a SQL projection row.
     */
    private ProjectUserInfo buildProjectUserInfo(
            UserRuleMappingRepository.ProjectUserRowProjection row,
            String userId, String email, 
            String accessLevel, List<String> permissions) {
        
        // Email doubles as username and nickname stays null. The permission list passed in is
        // stored as given; when another row merges in, it is replaced with a fresh list, never
        // changed in place.
        return new ProjectUserInfo(
            userId,
            email,
            null,  // nickname deprecated
            email,
            row.getFirstName(),
            row.getLastName(),
            row.getRegisterSource(),
            row.getProfileUsername(),
            accessLevel,
            permissions
        );
    }
    
    /**
     * Merge a second mapping row's access level and permissions into an existing entry.
     */
    private void mergeUserAccessAndPermissions(ProjectUserInfo existing, String accessLevel,
            List<String> permissions) {
        // The level only moves up, so a later user row cannot lower a project-admin entry.
        // Example: an existing "user" entry with [project:read] merged with a "project-admin" row
        // becomes project-admin with [project:read, project:write, project:delete], with the order
        // kept by the LinkedHashSet.
        if (getAccessLevelPriority(accessLevel) > getAccessLevelPriority(existing.getAccessLevel())) {
            existing.setAccessLevel(accessLevel);
        }
        
        // Merge permissions without duplicates
        Set<String> mergedPerms = new LinkedHashSet<>(existing.getPermissions());
        mergedPerms.addAll(permissions);
        // A new list is stored because the original may be one of the unmodifiable lists from
        // permissionsForRuleName.
        existing.setPermissions(new ArrayList<>(mergedPerms));
    }
    
    /**
     * Sort project users by access level descending.
     */
    private List<ProjectUserInfo> sortByAccessLevel(Map<String, ProjectUserInfo> userAccessMap) {
        // Comparing b before a gives descending priority; Stream.sorted is stable on this ordered
        // stream, so equal levels keep the map's insertion order.
        return userAccessMap.values().stream()
            .sorted((a, b) -> Integer.compare(getAccessLevelPriority(b.getAccessLevel()), 
                getAccessLevelPriority(a.getAccessLevel())))
            .collect(Collectors.toList());
    }
    
    /**
     * 项目组用户信息（用于返回给前端）
     */
    public static class CollectionUserInfo {
        /**
         * Id of the mapping row this entry was built from; each entry corresponds to exactly one
         * row.
         */
        private Long mappingId;
        private String userId;
        private String username;
        private String nickname;
        private String email;
        private String firstName;
        private String lastName;
        private String registerSource;
        private String accessLevel; // super-admin / org-admin / project-admin / user
        private List<String> permissions;
        // 项目相关字段
        private String projectId;
        private String projectName;
        /**
         * Set through setProfileUsername after construction and null until then.
         */
        private String profileUsername;

        /**
         * Stores every argument as given; the permissions list is kept by reference.
         */
        public CollectionUserInfo(Long mappingId, String userId, String username, String nickname, String email,
                String firstName, String lastName, String registerSource, String accessLevel, List<String> permissions,
                String projectId, String projectName) {
            this.mappingId = mappingId;
            this.userId = userId;
            this.username = username;
            this.nickname = nickname;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.registerSource = registerSource;
            this.accessLevel = accessLevel;
            this.permissions = permissions;
            this.projectId = projectId;
            this.projectName = projectName;
        }

        public Long getMappingId() {
            return mappingId;
        }

        public String getProjectId() {
            return projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public String getProfileUsername() {
            return profileUsername;
        }

        public void setProfileUsername(String profileUsername) {
            this.profileUsername = profileUsername;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        public String getNickname() {
            return nickname;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getRegisterSource() {
            return registerSource;
        }

        public String getAccessLevel() {
            return accessLevel;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        public void setAccessLevel(String accessLevel) {
            this.accessLevel = accessLevel;
        }

        public void setPermissions(List<String> permissions) {
            this.permissions = permissions;
        }
    }
    
    /**
     * 项目用户信息（用于返回给前端）
     */
    public static class ProjectUserInfo {
        private String userId;
        private String username;
        private String nickname;
        private String email;
        private String firstName;
        private String lastName;
        private String registerSource;
        private String profileUsername;
        private String accessLevel; // super-admin / org-admin / project-admin / user
        /**
         * Replaced through setPermissions when rows for the same user are merged.
         */
        private List<String> permissions;

        public ProjectUserInfo(String userId, String username, String nickname, String email, String firstName,
                String lastName, String registerSource, String profileUsername, String accessLevel, List<String> permissions) {
            this.userId = userId;
            this.username = username;
            this.nickname = nickname;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.registerSource = registerSource;
            this.profileUsername = profileUsername;
            this.accessLevel = accessLevel;
            this.permissions = permissions;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        public String getNickname() {
            return nickname;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getRegisterSource() {
            return registerSource;
        }

        public String getProfileUsername() {
            return profileUsername;
        }

        public String getAccessLevel() {
            return accessLevel;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        /**
         * Called by mergeUserAccessAndPermissions to raise the level when a higher-priority row
         * for the same user arrives.
         */
        public void setAccessLevel(String accessLevel) {
            this.accessLevel = accessLevel;
        }

        public void setPermissions(List<String> permissions) {
            this.permissions = permissions;
        }
    }
    
    /**
     * 用户信息（包含完整的用户基本信息和权限）
     */
    public static class AllUserInfo {
        // 用户基本信息
        private String userId;
        private String username;
        private String nickname;
        private String email;
        private String firstName;
        private String lastName;
        private String registerSource;
        /**
         * Highest level by getAccessLevelPriority across the mappings considered, or "none" for a
         * user without any.
         */
        private String accessLevel;
        
        // 权限相关信息（可能为 null）
        private String collectionId;
        /**
         * Collection and project fields stay null unless a concrete, non-wildcard id was chosen,
         * and the names are filled only when the lookup finds the entity.
         */
        private String collectionName;
        private String projectId;
        private String projectName;
        private String profileUsername;

        /**
         * registerSource and profileUsername are left out of the constructor and set by callers
         * afterwards.
         */
        public AllUserInfo(String userId, String username, String nickname, String email, String firstName,
                String lastName, String accessLevel) {
            this.userId = userId;
            this.username = username;
            this.nickname = nickname;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.accessLevel = accessLevel;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getRegisterSource() {
            return registerSource;
        }

        public void setRegisterSource(String registerSource) {
            this.registerSource = registerSource;
        }

        public String getAccessLevel() {
            return accessLevel;
        }

        public void setAccessLevel(String accessLevel) {
            this.accessLevel = accessLevel;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getProfileUsername() {
            return profileUsername;
        }

        public void setProfileUsername(String profileUsername) {
            this.profileUsername = profileUsername;
        }
    }

    /**
     * 用户映射行（DB 真实数据，前端按行渲染）
     */
    public static class UserMappingRowInfo {
        /**
         * Null on the rows built for users without mappings; otherwise it is the id of the mapping
         * row shown.
         */
        private Long mappingId;
        private String userId;
        private String username;
        private String nickname;
        private String email;
        private String firstName;
        private String lastName;
        private String registerSource;
        private String accessLevel; // none/super-admin/org-admin/project-admin/user
        private String collectionId; // 无则 null
        private String collectionName; // 无则 null
        private String projectId; // 无则 null
        private String projectName; // 无则 null
        private String profileUsername;

        /**
         * Collection and project fields are filled through setters only when the source row
         * carries a concrete id.
         */
        public UserMappingRowInfo(Long mappingId, String userId, String username, String nickname, String email,
                String firstName, String lastName, String registerSource, String accessLevel) {
            this.mappingId = mappingId;
            this.userId = userId;
            this.username = username;
            this.nickname = nickname;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.registerSource = registerSource;
            this.accessLevel = accessLevel;
        }

        public Long getMappingId() {
            return mappingId;
        }

        public void setMappingId(Long mappingId) {
            this.mappingId = mappingId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getProfileUsername() {
            return profileUsername;
        }

        public void setProfileUsername(String profileUsername) {
            this.profileUsername = profileUsername;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getRegisterSource() {
            return registerSource;
        }

        public void setRegisterSource(String registerSource) {
            this.registerSource = registerSource;
        }

        public String getAccessLevel() {
            return accessLevel;
        }

        public void setAccessLevel(String accessLevel) {
            this.accessLevel = accessLevel;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }
    }
    
    /**
     * 获取所有用户列表
     * 
     * @param collectionId 可选的项目组ID过滤
     * @param projectId 可选的项目ID过滤
     * @param role 可选的 role 筛选（super-admin|org-admin|project-admin|user|none）
     * @param search 可选的搜索关键词
     * @return 用户信息列表
     */
    public List<AllUserInfo> getAllUsers(String collectionId, String projectId, String role, String search) {
        // Keyed by user id in the order userService.findAll returns users, before the final sort.
        Map<String, AllUserInfo> userMap = new LinkedHashMap<>();
        
        // 1. 获取全量的 UserPermissionMapping（一次 DB 读取）
        List<UserPermissionMapping> allMappings = getAllMappingsFromDb();
        
        // 2. 规范化参数
        String normalizedRole = role == null ? null : role.trim();
        // A role of only spaces counts as no role filter.
        if (normalizedRole != null && normalizedRole.isEmpty()) normalizedRole = null;
        boolean roleFilterSpecified = normalizedRole != null;
        // Role none can only match users without mappings. For users with matching mappings, the
        // best level below starts at priority -1, so any mapping replaces "none" with a level
        // ranked 1 or higher, and the role check then drops the user.
        boolean roleFilterNone = "none".equals(normalizedRole);

        boolean hasCollectionFilter = collectionId != null && !collectionId.isBlank();
        boolean hasProjectFilter = projectId != null && !projectId.isBlank();
        // Any non-blank collection or project id switches to scope mode, which hides users without
        // mappings even when role is none; the ids are used as given, not trimmed.
        boolean hasScopeFilter = hasCollectionFilter || hasProjectFilter;
        
        // 3. 预构建 userId → List<Mapping> 索引
        Map<String, List<UserPermissionMapping>> mappingsByUserId = allMappings.stream()
            .collect(Collectors.groupingBy(UserPermissionMapping::getUserId));
        
        // 4. 预计算 project 所属的 collectionId（用于内存过滤）
        Optional<Project> projectOptForFilter = Optional.empty();
        String projectCollectionIdForFilter = null;
        // The project is resolved once before the loop; when it is missing, only global-access
        // mappings and rows naming the project id can match the filter.
        if (hasProjectFilter) {
            projectOptForFilter = projectService.findById(projectId);
            projectCollectionIdForFilter = projectOptForFilter.map(Project::getCollectionId).orElse(null);
        }
        
        // 5. 遍历全量用户
        List<User> allUsers = userService.findAll();
        for (User user : allUsers) {
            // Users absent from the mapping index get an empty list, which sends them through the
            // no-mapping branch.
            String userId = user.getId();
            
            // 5a. 获取该用户的所有 mapping
            List<UserPermissionMapping> userMappings = mappingsByUserId.getOrDefault(userId, Collections.emptyList());
            
            // 5b. "none" role: 用户无任何 mapping
            if (userMappings.isEmpty()) {
                // Users without mappings are listed only when there is no scope filter and either
                // no role or role none; the search filter still applies, with the search text used
                // untrimmed.
                if (!hasScopeFilter && (!roleFilterSpecified || roleFilterNone)) {
                    if (search == null || search.isEmpty() || matchesSearch(user, search)) {
                        AllUserInfo noRoleRow = new AllUserInfo(
                                user.getId(),
                                user.getUsername(),
                                user.getNickname(),
                                user.getEmail(),
                                user.getFirstName(),
                                user.getLastName(),
                                "none"
                        );
                        noRoleRow.setRegisterSource(user.getRegisterSource());
                        noRoleRow.setProfileUsername(user.getProfileUsername());
                        userMap.put(userId, noRoleRow);
                    }
                }
                continue;
            }
            
            // 5c. 内存 scope 过滤
            List<UserPermissionMapping> matchingMappings = userMappings;
            // A project filter takes precedence when both filters are given: global mappings, rows
            // naming the project and collection-level rows on the project's collection pass. With
            // only a collection filter, any row whose collection id equals it passes,
            // project-level rows included.
            if (hasProjectFilter) {
                String targetProjectId = projectId;
                // projectCollectionIdForFilter is assigned twice above, so it is not effectively
                // final and must be copied into a local before the lambda can capture it.
                String targetProjectCollectionId = projectCollectionIdForFilter;
                matchingMappings = userMappings.stream()
                    .filter(m -> m.isGlobalAccess()
                        || targetProjectId.equals(m.getProjectId())
                        || (m.isCollectionLevel()
                            && m.getCollectionId() != null
                            && targetProjectCollectionId != null
                            && m.getCollectionId().equals(targetProjectCollectionId)))
                    .collect(Collectors.toList());
            } else if (hasCollectionFilter) {
                String targetCollectionId = collectionId;
                matchingMappings = userMappings.stream()
                    .filter(m -> m.isGlobalAccess()
                        || (m.getCollectionId() != null && targetCollectionId.equals(m.getCollectionId())))
                    .collect(Collectors.toList());
            }
            
            // 5d. scope 过滤后无匹配 mapping 则跳过
            if (matchingMappings.isEmpty()) continue;
            
            // 5e. search 过滤
            if (search != null && !search.isEmpty() && !matchesSearch(user, search)) continue;
            
            // 5f. 计算最高 accessLevel + 收集辅助字段
            String bestAccessLevel = "none";
            // Strict greater-than keeps the first mapping at the top priority, so bestForFields is
            // the earliest such row in the user's mapping order. Example: rows user, org-admin,
            // org-admin pick the first org-admin row.
            int bestPriority = -1;
            UserPermissionMapping bestForFields = null;
            
            for (UserPermissionMapping mapping : matchingMappings) {
                String accessLevel = determineAccessLevel(mapping);
                int priority = getAccessLevelPriority(accessLevel);
                if (priority > bestPriority) {
                    bestPriority = priority;
                    bestAccessLevel = accessLevel;
                    bestForFields = mapping;
                }
            }
            
            // 5g. role 过滤（按最高 accessLevel）
            if (roleFilterSpecified && !bestAccessLevel.equals(normalizedRole)) {
                // Role filtering uses only the top level within the scoped mappings, so with a
                // collection filter an org-admin of another collection who is a plain user here is
                // kept for role user and dropped for role org-admin.
                continue;
            }
            
            // 5h. 构造 AllUserInfo，填充辅助字段
            AllUserInfo userInfo = new AllUserInfo(
                    user.getId(),
                    user.getUsername(),
                    user.getNickname(),
                    user.getEmail(),
                    user.getFirstName(),
                    user.getLastName(),
                    bestAccessLevel
            );
            userInfo.setRegisterSource(user.getRegisterSource());
            userInfo.setProfileUsername(user.getProfileUsername());
            
            // 从 best mapping 填充 collection/project（如果不是 * wildcard）
            if (bestForFields != null) {
                // Wildcard or null ids leave the fields null, and each concrete id costs one
                // lookup per listed user to fetch its display name.
                if (bestForFields.getCollectionId() != null && !"*".equals(bestForFields.getCollectionId())) {
                    userInfo.setCollectionId(bestForFields.getCollectionId());
                    projectCollectionService.findById(bestForFields.getCollectionId())
                        .ifPresent(c -> userInfo.setCollectionName(c.getName()));
                }
                if (bestForFields.getProjectId() != null && !"*".equals(bestForFields.getProjectId())) {
                    userInfo.setProjectId(bestForFields.getProjectId());
                    projectService.findById(bestForFields.getProjectId())
                        .ifPresent(p -> userInfo.setProjectName(p.getName()));
                }
            }
            
            // The later sort is stable, so users of equal level keep the order in which
            // userService.findAll returned them.
            userMap.put(userId, userInfo);
        }
        
        // 6. 按权限级别排序
        return userMap.values().stream()
                .sorted((a, b) -> Integer.compare(
                        getAccessLevelPriority(b.getAccessLevel()),
                        getAccessLevelPriority(a.getAccessLevel())))
                .collect(Collectors.toList());
    }

    /**
     * Pages the full in-memory result of getAllUsers, so every call still builds and sorts the
     * whole list, and the items are a subList view of it. Example: page 2, size 50 and 120 users
     * give items 100 to 119 with total 120, while page 3 returns an empty list with the same
     * total. Size is clamped to 1..200 and negative pages become 0.
     */
    public PagedResponse<AllUserInfo> getAllUsersPaged(String collectionId, String projectId, String role, String search, int page, int size) {
        int safePage = Math.max(0, page);
        int safeSize = Math.min(200, Math.max(1, size));
        List<AllUserInfo> all = getAllUsers(collectionId, projectId, role, search);
        int total = all.size();
        int fromIndex = safePage * safeSize;
        if (fromIndex >= total) {
            return new PagedResponse<>(safePage, safeSize, total, List.of());
        }
        int toIndex = Math.min(total, fromIndex + safeSize);
        return new PagedResponse<>(safePage, safeSize, total, all.subList(fromIndex, toIndex));
    }

    /**
     * Database-backed listing of mapping rows. Parameters are normalised once; then role none
     * without a scope lists only users lacking mappings, and every other combination pages mapping
     * rows, appending users without mappings after them when neither a role nor a scope is given.
     */
    public PagedResponse<UserMappingRowInfo> getAllUserMappingRowsPaged(String collectionId, String projectId, String role, String search, int page, int size) {
        long startTime = System.currentTimeMillis();
        log.info("[getAllUserMappingRowsPaged] params: collectionId={}, projectId={}, role={}, search={}, page={}, size={}",
                collectionId, projectId, role, search, page, size);

        // Normalising also resolves the project filter's collection, which costs one project
        // lookup whenever a project id is passed.
        NormalizedQueryParams params = normalizeQueryParams(collectionId, projectId, role, search, page, size);

        log.debug("[getAllUserMappingRowsPaged] normalized: role={}, collectionId={}, projectId={}, search={}, hasScopeFilter={}",
                params.normalizedRole(), params.normalizedCollectionId(),
                params.normalizedProjectId(), params.normalizedSearch(), params.hasScopeFilter());

        if (params.isRoleFilterNone() && !params.hasScopeFilter()) {
            return handleNoneRoleBranch(params, startTime);
        }

        return handleNormalBranch(params, startTime);
    }

    /** Normalize and extract query params from the raw method arguments. */
    private NormalizedQueryParams normalizeQueryParams(
            String collectionId, String projectId, String role,
            String search, int page, int size) {

        // Role and search are trimmed and emptied to null, while collection and project ids are
        // only blank-checked, so any surrounding spaces stay in them.
        return new NormalizedQueryParams(
            Math.max(0, page), Math.min(200, Math.max(1, size)),
            trimToNull(role),
            collectionId != null && !collectionId.isBlank() ? collectionId : null,
            projectId != null && !projectId.isBlank() ? projectId : null,
            trimToNull(search),
            resolveProjectCollectionId(projectId)
        );
    }

    /**
     * Example: "  admin " becomes "admin", and "   " becomes null.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the collection of the project filter, or null with a warning when the project or its
     * collection is absent; a null id returns null with no lookup and no log line.
     */
    private String resolveProjectCollectionId(String normalizedProjectId) {
        if (normalizedProjectId == null) return null;
        Optional<Project> projectOpt = projectService.findById(normalizedProjectId);
        String collectionId = projectOpt.map(Project::getCollectionId).orElse(null);
        if (collectionId == null) {
            log.warn("[getAllUserMappingRowsPaged] project not found or has no collectionId: projectId={}", normalizedProjectId);
        }
        return collectionId;
    }

    /** Branch: role=none without any scope filter → list users with NO mappings. */
    private PagedResponse<UserMappingRowInfo> handleNoneRoleBranch(NormalizedQueryParams params, long startTime) {
        log.debug("[getAllUserMappingRowsPaged] entering 'none' role branch (no scope filter)");
        // The count runs first so an out-of-range page returns without the row query. Example:
        // with 45 matching users and size 20, page 2 starts at 40 and returns 5 rows, while page 3
        // starts at 60 and returns an empty list with total 45.
        long total = userRuleMappingRepository.countUsersWithoutMappings(params.normalizedSearch());

        if (total == 0 || params.safePage() * params.safeSize() >= total) {
            return new PagedResponse<>(params.safePage(), params.safeSize(), total, List.of());
        }

        // PageRequest.of uses the same clamped page and size, so the repository offset matches the
        // range checked above.
        Pageable pageable = PageRequest.of(params.safePage(), params.safeSize());
        List<UserRuleMappingRepository.UserWithoutMappingProjection> rows =
                userRuleMappingRepository.findUsersWithoutMappings(params.normalizedSearch(), pageable);

        List<UserMappingRowInfo> items = rows.stream()
                .map(this::buildNoneRowInfo)
                .collect(Collectors.toList());

        log.info("[getAllUserMappingRowsPaged] 'none' branch: total={}, returned={}, took {}ms",
                total, items.size(), System.currentTimeMillis() - startTime);
        return new PagedResponse<>(params.safePage(), params.safeSize(), total, items);
    }

    /** Branch: normal (mapping query with optional scope filter + optional none-user merge). */
    private PagedResponse<UserMappingRowInfo> handleNormalBranch(NormalizedQueryParams params, long startTime) {
        // Users without mappings are mixed in only for the unfiltered view, meaning no role at all
        // and no scope. Any role, even one that matches no rule, or any id filter returns mapping
        // rows only.
        boolean includeNoneInResults = (params.normalizedRole() == null) && !params.hasScopeFilter();
        log.debug("[getAllUserMappingRowsPaged] entering normal branch, includeNoneInResults={}", includeNoneInResults);

        Pageable pageable = PageRequest.of(params.safePage(), params.safeSize());
        Page<UserRuleMappingRepository.MappingRowProjection> pageResult =
                userRuleMappingRepository.findMappingRowsPaged(
                        params.normalizedRole(), params.normalizedCollectionId(),
                        params.normalizedProjectId(), params.projectCollectionId(),
                        params.normalizedSearch(), pageable
                );

        // Total mapping rows across all pages as reported by the Page; it becomes the response
        // total when users without mappings are not merged in.
        long mappingTotal = pageResult.getTotalElements();
        log.debug("[getAllUserMappingRowsPaged] findMappingRowsPaged: mappingTotal={}, pageSize={}",
                mappingTotal, pageResult.getContent().size());

        List<UserMappingRowInfo> items = pageResult.getContent().stream()
                .map(this::buildMappingRowInfo)
                .collect(Collectors.toList());

        if (!includeNoneInResults) {
            log.info("[getAllUserMappingRowsPaged] returning mapping-only result: total={}, items={}, took {}ms",
                    mappingTotal, items.size(), System.currentTimeMillis() - startTime);
            return new PagedResponse<>(params.safePage(), params.safeSize(), mappingTotal, items);
        }

        return mergeNoneUsersIntoPage(params, startTime, mappingTotal, items);
    }

    /** Merge mapping rows + none-users so none-users appear at the end. */
    private PagedResponse<UserMappingRowInfo> mergeNoneUsersIntoPage(
            NormalizedQueryParams params, long startTime,
            long mappingTotal, List<UserMappingRowInfo> items) {

        // Users without mappings are counted with the same search filter, and when there are none
        // the mapping page and its total are returned untouched.
        long noneTotal = userRuleMappingRepository.countUsersWithoutMappings(params.normalizedSearch());
        log.debug("[getAllUserMappingRowsPaged] includeNone branch: mappingTotal={}, noneTotal={}", mappingTotal, noneTotal);

        if (noneTotal == 0) {
            return new PagedResponse<>(params.safePage(), params.safeSize(), mappingTotal, items);
        }

        // All rows for users without mappings are loaded unpaged and then indexed by position, so
        // the page slice below depends on this query returning them in the same order on every
        // call.
        List<UserRuleMappingRepository.UserWithoutMappingProjection> allNoneRows =
                userRuleMappingRepository.findUsersWithoutMappings(params.normalizedSearch(), Pageable.unpaged());

        long total = mappingTotal + noneTotal;
        if (total == 0) {
            return new PagedResponse<>(params.safePage(), params.safeSize(), total, List.of());
        }

        // When the current page ends within the mapping rows it holds no users without mappings,
        // although total now counts both kinds. Example: with mappingTotal 45 and size 20, pages 0
        // and 1 end at 20 and 40 and return mapping rows only.
        long mappingPageEnd = (params.safePage() + 1L) * params.safeSize();
        if (mappingPageEnd <= mappingTotal) {
            return new PagedResponse<>(params.safePage(), params.safeSize(), total, items);
        }

        // Otherwise the slice of users without mappings continues where the mapping rows stop.
        // Example: mappingTotal 45, noneTotal 10, size 20, page 2 give pageStart 40, noneStart
        // max(40-45, 0) = 0 and noneEnd min(60-45, 10) = 10, so 5 mapping rows and 10 rows without
        // mappings are returned. On page 3, noneStart 15 exceeds noneEnd 10, so nothing is added.
        int pageStart = params.safePage() * params.safeSize();
        int noneStart = Math.max(pageStart - (int) mappingTotal, 0);
        int noneEnd = Math.min(pageStart + params.safeSize() - (int) mappingTotal, (int) noneTotal);

        int noneCount = 0;
        if (noneStart < noneEnd) {
            for (int i = noneStart; i < noneEnd; i++) {
                // Rows are appended in place to the list built in handleNormalBranch, after its
                // mapping rows.
                items.add(buildNoneRowInfo(allNoneRows.get(i)));
                noneCount++;
            }
        }

        // Used only in the log line below.
        int mappingItemCount = items.size() - noneCount;
        log.info("[getAllUserMappingRowsPaged] merged result: total={}, items={} (mapping={}, none={}), took {}ms",
                total, items.size(), mappingItemCount, noneCount, System.currentTimeMillis() - startTime);
        return new PagedResponse<>(params.safePage(), params.safeSize(), total, items);
    }

    /**
     * Requests the first page at the maximum size of 200, so callers get at most 200 rows however
     * many match.
     */
    public List<UserMappingRowInfo> getAllUserMappingRows(String collectionId, String projectId, String role, String search) {
        PagedResponse<UserMappingRowInfo> paged = getAllUserMappingRowsPaged(collectionId, projectId, role, search, 0, 200);
        return paged.getItems();
    }

    /** Convert DB ruleName to access level string (unknown names map to "user"). */
    private String accessLevelFromRuleName(String ruleName) {
        // Unlike mappingTypeFromRuleName, org-admin keeps its own name here, and unknown and null
        // names become "user".
        if ("super-admin".equals(ruleName)) return "super-admin";
        if ("org-admin".equals(ruleName)) return "org-admin";
        if ("project-admin".equals(ruleName)) return "project-admin";
        if ("user".equals(ruleName)) return "user";
        return "user";
    }

    /**
     * Build a {@link UserMappingRowInfo} from a mapping row projection.
     */
    private UserMappingRowInfo buildMappingRowInfo(UserRuleMappingRepository.MappingRowProjection row) {
        String accessLevel = accessLevelFromRuleName(row.getRuleName());
        UserMappingRowInfo info = new UserMappingRowInfo(
            row.getMappingId(),
            String.valueOf(row.getUserId()),
            row.getEmail(),   // username = email
            null,             // nickname deprecated
            row.getEmail(),   // email
            row.getFirstName(),
            row.getLastName(),
            row.getRegisterSource(),
            accessLevel
        );
        info.setProfileUsername(row.getProfileUsername());

        // collection: from mapping's collectionId (skipped for super-admin)
        if (!"super-admin".equals(accessLevel)) {
            // Super-admin rows never show a collection, whatever is stored; other rows show it
            // only when the id is concrete, taking the name straight from the projection.
            String cid = row.getCollectionId();
            if (cid != null && !"*".equals(cid)) {
                info.setCollectionId(cid);
                info.setCollectionName(row.getCollectionName());
            }
        }

        // project: from mapping's projectId
        String pid = row.getProjectId();
        // Project fields are filled at every level, super-admin included, whenever the id is
        // concrete.
        if (pid != null && !"*".equals(pid)) {
            info.setProjectId(pid);
            info.setProjectName(row.getProjectName());
        }
        return info;
    }

    /**
     * Build a {@link UserMappingRowInfo} for a user with no mapping rows (role="none").
     */
    private UserMappingRowInfo buildNoneRowInfo(UserRuleMappingRepository.UserWithoutMappingProjection row) {
        // Carries no mapping id and the level "none", and its collection and project fields stay
        // null.
        UserMappingRowInfo info = new UserMappingRowInfo(
            null,
            String.valueOf(row.getUserId()),
            row.getEmail(),   // username = email
            null,             // nickname deprecated
            row.getEmail(),   // email
            row.getFirstName(),
            row.getLastName(),
            row.getRegisterSource(),
            "none"
        );
        info.setProfileUsername(row.getProfileUsername());
        return info;
    }

    /**
     * 根据 userId 获取单个用户信息（不是内存全量遍历）
     */
    public Optional<AllUserInfo> getAllUserInfoByUserId(String userId) {
        // Unlike getAllUsers, this reads one user and only that user's mappings; a blank id or an
        // unknown user gives an empty Optional.
        if (userId == null || userId.isBlank()) return Optional.empty();
        Optional<User> userOpt = userService.findById(userId);
        if (userOpt.isEmpty()) return Optional.empty();

        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        User user = userOpt.get();
        String accessLevel = "none";
        String chosenCollectionId = null;
        String chosenProjectId = null;

        // Level and displayed ids are chosen separately: the level is the highest over all
        // mappings, while the collection and project ids come from the first mapping that has a
        // concrete one, which may be a different mapping. Example: a user row on project P1 in C1
        // followed by an org-admin row on C2 gives org-admin with collection C1 and project P1.
        for (UserPermissionMapping mapping : mappings) {
            String level = determineAccessLevel(mapping);
            if (getAccessLevelPriority(level) > getAccessLevelPriority(accessLevel)) {
                accessLevel = level;
            }
            if (chosenCollectionId == null && mapping.getCollectionId() != null && !"*".equals(mapping.getCollectionId())) {
                chosenCollectionId = mapping.getCollectionId();
            }
            if (chosenProjectId == null && mapping.getProjectId() != null && !"*".equals(mapping.getProjectId())) {
                chosenProjectId = mapping.getProjectId();
            }
        }

        AllUserInfo info = new AllUserInfo(
                user.getId(),
                user.getUsername(),
                user.getNickname(),
                user.getEmail(),
                user.getFirstName(),
                user.getLastName(),
                accessLevel
        );
        info.setRegisterSource(user.getRegisterSource());
        info.setProfileUsername(user.getProfileUsername());
        if (chosenCollectionId != null) {
            info.setCollectionId(chosenCollectionId);
            projectCollectionService.findById(chosenCollectionId).ifPresent(c -> info.setCollectionName(c.getName()));
        }
        if (chosenProjectId != null) {
            info.setProjectId(chosenProjectId);
            projectService.findById(chosenProjectId).ifPresent(p -> info.setProjectName(p.getName()));
        }
        return Optional.of(info);
    }
    
    /**
     * 检查用户是否匹配搜索关键词
     */
    private boolean matchesSearch(User user, String search) {
        // Case-insensitive substring match over nickname, first name, last name, profile username
        // and email, each skipped when null; username is not checked. toLowerCase uses the default
        // locale.
        String searchLower = search.toLowerCase();
        return (user.getNickname() != null && user.getNickname().toLowerCase().contains(searchLower))
            || (user.getFirstName() != null && user.getFirstName().toLowerCase().contains(searchLower))
            || (user.getLastName() != null && user.getLastName().toLowerCase().contains(searchLower))
            || (user.getProfileUsername() != null && user.getProfileUsername().toLowerCase().contains(searchLower))
            || (user.getEmail() != null && user.getEmail().toLowerCase().contains(searchLower));
    }
    
    /**
     * 判断用户在权限映射中的权限级别
     */
    private String determineAccessLevel(UserPermissionMapping mapping) {
        // Infers the level from the converted mapping rather than the rule name: global access
        // wins, mapping type "collection" means org-admin, and a project mapping needs both
        // project:write and project:delete to count as project-admin. Example: a "user" rule with
        // [project:read] gives "user", and an unknown rule name (type project, empty list) also
        // gives "user".
        if (mapping.isGlobalAccess()) return "super-admin";
        if ("collection".equals(mapping.getMappingType())) return "org-admin";
        if ("project".equals(mapping.getMappingType())) {
            if (mapping.getPermissions() != null && 
                mapping.getPermissions().contains("project:write") && 
                mapping.getPermissions().contains("project:delete")) {
                return "project-admin";
            }
            return "user";
        }
        return "user";
    }
    
    /**
     * 检查项目是否属于指定的 collection
     */
    private boolean doesProjectBelongToCollection(String projectId, String collectionId) {
        // True only when the stored project exists and names this collection; a missing project
        // gives false.
        Optional<Project> projectOpt = projectService.findById(projectId);
        if (projectOpt.isPresent() && collectionId.equals(projectOpt.get().getCollectionId())) {
            return true;
        }
        return false;
    }
    
    /**
     * 获取用户的最高权限级别
     * @param userId 用户ID
     * @return 'super-admin' | 'org-admin' | 'project-admin' | 'user' | 'none'
     */
    public String getTopAccessLevel(String userId) {
        // Highest level over all the user's mappings regardless of scope; blank, non-numeric or
        // mapping-less ids give "none".
        if (userId == null || userId.isBlank()) {
            return "none";
        }
        
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        if (mappings.isEmpty()) {
            return "none";
        }
        
        String best = "none";
        for (UserPermissionMapping mapping : mappings) {
            String level = determineAccessLevel(mapping);
            if (getAccessLevelPriority(level) > getAccessLevelPriority(best)) {
                best = level;
            }
        }
        
        return best;
    }
    
    /**
     * 获取用户对指定项目的最高权限级别
     * @param userId 用户ID
     * @param projectId 项目ID
     * @return 'super-admin' | 'org-admin' | 'project-admin' | 'user' | 'none'
     */
    public String getTopAccessLevelForProject(String userId, String projectId) {
        if (userId == null || userId.isBlank() || projectId == null || projectId.isBlank()) {
            return "none";
        }
        
        // 获取项目所属的 collection
        Optional<Project> projectOpt = projectService.findById(projectId);
        // An unknown project gives "none" even for a global-access user, because this return
        // happens before the mappings are read.
        if (projectOpt.isEmpty()) {
            return "none";
        }
        String collectionId = projectOpt.get().getCollectionId();
        
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        if (mappings.isEmpty()) {
            return "none";
        }
        
        String best = "none";
        for (UserPermissionMapping mapping : mappings) {
            // super-admin global access: return immediately
            if (mapping.isGlobalAccess()) {
                return "super-admin";
            }
            
            boolean scopeMatched = false;
            // Collection-level rows count on the project's collection, project-level rows must
            // match both the collection and the project id, and rows reporting neither level are
            // ignored. Example: org-admin on C1 and project-admin on P2 in C1, asked about P1 in
            // C1, gives org-admin.
            if (mapping.isCollectionLevel()) {
                scopeMatched = collectionId.equals(mapping.getCollectionId());
            } else if (mapping.isProjectLevel()) {
                scopeMatched = collectionId.equals(mapping.getCollectionId())
                        && projectId.equals(mapping.getProjectId());
            }
            
            if (!scopeMatched) {
                continue;
            }
            
            String level = determineAccessLevel(mapping);
            if (getAccessLevelPriority(level) > getAccessLevelPriority(best)) {
                best = level;
            }
        }
        
        return best;
    }
    
    /**
     * 获取用户对指定项目组的最高权限级别
     * @param userId 用户ID
     * @param collectionId 项目组ID
     * @return 'super-admin' | 'org-admin' | 'project-admin' | 'user' | 'none'
     */
    public String getTopAccessLevelForCollection(String userId, String collectionId) {
        if (userId == null || userId.isBlank() || collectionId == null || collectionId.isBlank()) {
            return "none";
        }

        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        if (mappings.isEmpty()) {
            return "none";
        }
        
        String best = "none";
        for (UserPermissionMapping mapping : mappings) {
            // super-admin global access: return immediately
            if (mapping.isGlobalAccess()) {
                return "super-admin";
            }
            
            boolean scopeMatched = false;
            // Here project-level rows count for any project in the collection, so a project-admin
            // on one project yields project-admin as the user's level for the whole collection.
            if (mapping.isCollectionLevel()) {
                scopeMatched = collectionId.equals(mapping.getCollectionId());
            } else if (mapping.isProjectLevel()) {
                scopeMatched = collectionId.equals(mapping.getCollectionId());
            }
            
            if (!scopeMatched) {
                continue;
            }
            
            String level = determineAccessLevel(mapping);
            if (getAccessLevelPriority(level) > getAccessLevelPriority(best)) {
                best = level;
            }
        }
        
        return best;
    }
    
    /**
     * 检查用户是否拥有项目组管理员（org-admin）权限的映射
     * super-admin 不视为 org-admin
     * 
     * @param userId 用户ID
     * @return 是否有项目组管理员权限
     */
    public boolean isOrgAdmin(String userId) {
        if (userId == null || userId.isBlank()) {
            return false;
        }
        
        List<UserPermissionMapping> mappings = getMappingsByUserId(userId);
        // Tests the mapping type set from an org-admin rule, so super-admin rows do not count, and
        // an org-admin row in any collection makes this true.
        return mappings.stream().anyMatch(m -> "collection".equals(m.getMappingType()));
    }
    
    /**
     * 移除用户对指定项目组的所有访问权限
     * 删除 Collection 级别的记录以及 Collection 下所有项目的项目级记录
     * 
     * @param userId 用户ID
     * @param collectionId 项目组ID
     * @return 删除的记录总数
     */
    public int removeUserAccessForCollection(Long userId, String collectionId) {
        // Null or blank inputs delete nothing and return 0.
        if (userId == null || collectionId == null || collectionId.isBlank()) {
            return 0;
        }
        
        log.info("[removeUserAccessForCollection] userId={}, collectionId={}", userId, collectionId);
        
        int deleted = 0;
        
        // 1. 删除该 Collection 级别的记录
        int orgDeleted = userRuleMappingService.deleteByUserIdAndCollectionId(userId, collectionId);
        
        // 2. 删除该 Collection 下所有项目的项目级记录
        int projDeleted = userRuleMappingService.deleteProjectMappingsByUserAndCollection(userId, collectionId);
        // The result is the sum of both deletes, which run one after the other with collection
        // rows first.
        deleted = orgDeleted + projDeleted;
        
        log.info("[removeUserAccessForCollection] deleted {} mappings (org={}, project={})", 
            deleted, orgDeleted, projDeleted);
        return deleted;
    }
    
    /**
     * 移除用户对指定项目的访问权限
     * 
     * @param userId 用户ID
     * @param projectId 项目ID
     * @param operatorUserId Operator's user ID (audit log only)
     * @return 删除的记录总数
     */
    public int removeUserAccessForProject(Long userId, String projectId, String operatorUserId) {
        if (userId == null || projectId == null || projectId.isBlank()) {
            return 0;
        }
        
        log.info("[removeUserAccessForProject] userId={}, projectId={}, operatorUserId={}",
            userId, projectId, operatorUserId);
        
        // The delete is delegated with the user and project ids, and the operator id is used only
        // in the log line.
        int deleted = userRuleMappingService.deleteByUserIdAndProjectId(userId, projectId);
        
        log.info("[removeUserAccessForProject] deleted {} mappings", deleted);
        return deleted;
    }

    /**
     * Count users for a given collection.
     */
    public long countUsersForCollection(String collectionId) {
        long startTime = System.currentTimeMillis();
        // Counting is done entirely by the repository; this method adds only timing and logging.
        long count = userRuleMappingRepository.countUsersForCollection(collectionId);
        log.info("[countUsersForCollection] collectionId={}, count={}, took {}ms",
            collectionId, count, System.currentTimeMillis() - startTime);
        return count;
    }

    /**
     * Count users for a given project within its collection.
     */
    public long countUsersForProject(String collectionId, String projectId) {
        long startTime = System.currentTimeMillis();
        // Both ids are passed unchanged: unlike getUsersForProject, the caller supplies the
        // collection id instead of having it resolved from the project.
        long count = userRuleMappingRepository.countUsersForProject(collectionId, projectId);
        log.info("[countUsersForProject] collectionId={}, projectId={}, count={}, took {}ms",
            collectionId, projectId, count, System.currentTimeMillis() - startTime);
        return count;
    }
}
