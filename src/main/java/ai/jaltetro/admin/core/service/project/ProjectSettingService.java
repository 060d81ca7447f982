/*
 * Manages the repository configuration rows of a project. It lists the visible rows, creates and
 * updates rows after checking that the repository can be reached, tests a stored row's connection,
 * soft-deletes rows, and finds a row id from a source-type/baseUrl/name triple or from a Git
 * remote URL. Create and update run the same steps in order: resolve the auth type, normalize the
 * base URL, build credentials, validate access, validate the push URL, then copy the fields and
 * save. Update, check and remove compare the row's project id with the project id from the path
 * and answer a mismatch as not found. Listing and lookup share DEFAULT_VISIBLE_STATUSES, so
 * removed rows never show up or match.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.ProjectRepoAvailabilityResponse;
import ai.jaltetro.admin.core.dto.project.ProjectSettingResponse;
import ai.jaltetro.admin.core.dto.project.RepositoryAuthCredentials;
import ai.jaltetro.admin.core.dto.project.UpdateProjectSettingRequest;
import ai.jaltetro.admin.core.entity.project.ProjectRepoStatus;
import ai.jaltetro.admin.core.entity.project.ProjectSettingEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.repository.project.ProjectSettingRepository;
import ai.jaltetro.admin.core.service.repo.RepositoryAccessValidationService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * 项目下仓库配置（project_repositories）
 *
 * 查询、创建、更新、软删除项目下仓库配置，并支持按仓库地址反查配置。
 */
@Service
public class ProjectSettingService {

    /**
     * 规范化 Git 远程 URL（origin）解析结果。
     *
     * @param sourceType 识别出的仓库来源类型（github/gitlab/custom）
     * @param baseUrl 由远程 URL 自动推导的 baseUrl（例如 https://host[:port]）
     * @param repositoryName 仓库名称（如 owner/repo 或 group/subgroup/repo）
     */
    public record ParsedGitUrl(String sourceType, String baseUrl, String repositoryName) {
    }

    private static final LoggerUtil log = LoggerUtil.of(ProjectSettingService.class);

    /**
     * toResponse uses this to write both timestamps as local date-time text with a 'T' separator
     * and no zone or offset.
     */
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * 列表查询可见的状态：不返回已删除（removed）配置；停用（deactive）配置仍返回。
     */
    private static final List<String> DEFAULT_VISIBLE_STATUSES = Arrays.asList(
            ProjectRepoStatus.ACTIVE.getCode(),
            ProjectRepoStatus.DEACTIVE.getCode());

    private final ProjectSettingRepository projectSettingRepository;
    private final ProjectRepository projectRepository;
    private final RepositoryAccessValidationService repositoryAccessValidationService;
    private final ProjectRepositoryAuthService projectRepositoryAuthService;

    /**
     * 构造函数，注入所有必需的依赖服务。
     *
     * @param projectSettingRepository project_repositories 表
     * @param projectRepository project 表
     * @param repositoryAccessValidationService 仓库访问校验
     * @param projectRepositoryAuthService Git 认证解析与凭据组装
     */
    public ProjectSettingService(ProjectSettingRepository projectSettingRepository,
                                 ProjectRepository projectRepository,
                                 RepositoryAccessValidationService repositoryAccessValidationService,
                                 ProjectRepositoryAuthService projectRepositoryAuthService) {
        this.projectSettingRepository = projectSettingRepository;
        this.projectRepository = projectRepository;
        this.repositoryAccessValidationService = repositoryAccessValidationService;
        this.projectRepositoryAuthService = projectRepositoryAuthService;
    }

    /**
     * 查询项目下仓库配置列表。
     * 默认仅返回 active 与 deactive；不返回已删除（removed）数据。
     *
     * @param projectId 项目 ID（与 project.id 一致，以字符串传入）
     * @return 仓库配置列表，projectId 无效时为空列表
     */
    public List<ProjectSettingResponse> listProjectReposByProjectId(String projectId) {
        // A null, blank or non-numeric id becomes null here, so listing returns an empty list
        // instead of raising an error.
        Long pid = parseProjectId(projectId);
        if (pid == null) {
            return List.of();
        }

        return projectSettingRepository.findByProjectIdAndStatusIn(pid, DEFAULT_VISIBLE_STATUSES)
                .stream()
                .map(this::toResponse)
                .toList();
    }

    /**
     * 创建一条仓库配置（POST 仅新增）。
     * 更新请使用 {@link #updateById(String, String, UpdateProjectSettingRequest, String)}。
     *
     * @param projectId 项目 ID（与 project.id 一致）
     * @param request 仓库配置信息
     * @param userId 操作人 ID
     * @return 创建后的仓库配置
     */
    public ProjectSettingResponse createProjectRepo(String projectId, UpdateProjectSettingRequest request, String userId) {
        // Unlike listing, create rejects a malformed project id with BAD_REQUEST, and then
        // requires the project row to exist.
        Long pid = parseProjectId(projectId);
        if (pid == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "project id 格式无效");
        }
        if (!projectRepository.existsById(pid)) {
            throw new ApiBusinessException(ErrorCode.PROJECT_NOT_FOUND);
        }

        // The auth type is resolved first because both the credentials and the secrets stored on
        // the entity depend on it.
        String resolvedAuth = projectRepositoryAuthService.resolveAuthTypeForCreate(request);
        // The base URL is normalized once, and that same value is used both for the access check
        // and for what gets stored.
        String normalizedBaseUrl = repositoryAccessValidationService.normalizeBaseUrl(
                request.getRepositorySourceType(), request.getBaseUrl());
        RepositoryAuthCredentials creds = projectRepositoryAuthService.buildCredentialsForCreate(request, resolvedAuth);
        // Called before the entity is built, so any exception thrown here leaves nothing saved.
        // The returned visibility is not used on create.
        repositoryAccessValidationService.validateRepositoryAccessAndGetVisibility(
                request.getRepositorySourceType(), normalizedBaseUrl, request.getRepositoryName(), creds);
        // Checks the raw push URL for the source type of the request. Nothing is returned. The
        // value to store comes from resolveGitPushBaseUrlToStore.
        validateAndNormalizeGitPushBaseUrlForCustom(request.getRepositorySourceType(), request.getGitPushBaseUrl());

        ProjectSettingEntity entity = new ProjectSettingEntity();
        entity.setProjectId(pid);
        entity.setRepositorySourceType(request.getRepositorySourceType());
        entity.setBaseUrl(normalizedBaseUrl);
        entity.setGitPushBaseUrl(resolveGitPushBaseUrlToStore(request.getRepositorySourceType(), request.getGitPushBaseUrl()));
        entity.setRepositoryAuthType(resolvedAuth);
        // Runs after the auth type is set on the entity, and puts the secrets for resolvedAuth
        // onto the entity.
        projectRepositoryAuthService.applyAuthSecretsOnCreate(entity, request, resolvedAuth);
        entity.setRepositoryName(request.getRepositoryName());
        entity.setDefaultBranch(request.getDefaultBranch());
        // A null or blank status defaults to active on create.
        entity.setStatus(request.getStatus() != null && !request.getStatus().isBlank()
                ? request.getStatus() : ProjectRepoStatus.ACTIVE.getCode());
        // One timestamp is shared, so dateCreated and dateUpdated are equal on a newly created
        // row.
        LocalDateTime now = LocalDateTime.now();
        entity.setDateCreated(now);
        entity.setCreatedBy(userId);
        entity.setDateUpdated(now);
        entity.setUpdatedBy(userId);
        log.info("创建project_repositories记录", new LogTag("project_id", pid));
        // The saved instance is what gets mapped, so the response carries the id assigned on save.
        entity = projectSettingRepository.save(entity);
        return toResponse(entity);
    }

    /**
     * 根据仓库配置 ID（settingId）更新仓库配置（与 project_repositories.id 一致）。
     *
     * @param projectId 项目编号，须与配置所属项目一致
     * @param settingId project_repositories.id（与列表返回的 id 一致）
     * @param request 仓库配置信息
     * @param userId 操作人 ID
     * @return 更新后的仓库配置
     */
    public ProjectSettingResponse updateById(String projectId, String settingId, UpdateProjectSettingRequest request, String userId) {
        // A blank settingId is rejected before parsing, which gives a clearer message than the
        // NumberFormatException path.
        if (settingId == null || settingId.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "settingId 不能为空");
        }
        Long sid;
        try {
            sid = Long.parseLong(settingId);
        } catch (NumberFormatException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "settingId 格式无效");
        }

        ProjectSettingEntity entity = projectSettingRepository.findById(sid)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "仓库配置不存在"));
        // A setting of another project answers like a missing one, as in checkRepositoryAvailability.
        if (!entity.getProjectId().equals(parseProjectId(projectId))) {
            throw new ApiBusinessException(ErrorCode.NOT_FOUND, "仓库配置不存在");
        }

        // Unlike create, the current entity is passed along with the request, so the stored row
        // takes part in resolving the auth type.
        String resolvedAuth = projectRepositoryAuthService.resolveAuthTypeForUpdate(request, entity);
        String normalizedBaseUrl = repositoryAccessValidationService.normalizeBaseUrl(
                request.getRepositorySourceType(), request.getBaseUrl());
        // 以编辑后的 baseUrl/仓库与请求中的凭据校验（与新建一致）
        RepositoryAuthCredentials creds = projectRepositoryAuthService.buildCredentialsForUpdate(request, entity, resolvedAuth);
        repositoryAccessValidationService.validateRepositoryAccessAndGetVisibility(
                request.getRepositorySourceType(), normalizedBaseUrl, request.getRepositoryName(), creds);
        validateAndNormalizeGitPushBaseUrlForCustom(request.getRepositorySourceType(), request.getGitPushBaseUrl());

        entity.setRepositorySourceType(request.getRepositorySourceType());
        entity.setBaseUrl(normalizedBaseUrl);
        // Overwritten on every update: a blank push URL, or a source type other than custom,
        // clears the stored value to null.
        entity.setGitPushBaseUrl(resolveGitPushBaseUrlToStore(request.getRepositorySourceType(), request.getGitPushBaseUrl()));
        entity.setRepositoryAuthType(resolvedAuth);
        projectRepositoryAuthService.applyAuthSecretsOnUpdate(entity, request, resolvedAuth);
        entity.setRepositoryName(request.getRepositoryName());
        // defaultBranch is copied as given, even when the request leaves it null.
        entity.setDefaultBranch(request.getDefaultBranch());
        // Status changes only when the request gives a non-blank value. Otherwise the stored
        // status, including removed, stays as it is.
        if (request.getStatus() != null && !request.getStatus().isBlank()) {
            entity.setStatus(request.getStatus());
        }
        entity.setDateUpdated(LocalDateTime.now());
        entity.setUpdatedBy(userId);
        entity = projectSettingRepository.save(entity);
        return toResponse(entity);
    }

    /**
     * 按配置 ID 检测仓库是否已连通（与保存前校验逻辑一致），并返回仓库可见性。
     * 不返回存储的认证字段；使用实体中已存储的凭据。
     *
     * @param projectId 项目编号，须与配置所属项目一致
     * @param settingId project_repositories.id（与列表、update 中「编号」一致）
     * @return 仅含 visibility 字段
     */
    public ProjectRepoAvailabilityResponse checkRepositoryAvailability(String projectId, String settingId) {
        // Here a malformed project id gives BAD_REQUEST. In update and remove it parses to null
        // and ends up as NOT_FOUND.
        Long pid = parseProjectId(projectId);
        if (pid == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "project id 格式无效");
        }
        Long sid;
        try {
            // A null settingId makes Long.parseLong throw NumberFormatException, so it also ends
            // as BAD_REQUEST.
            sid = Long.parseLong(settingId);
        } catch (NumberFormatException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "settingId 格式无效");
        }

        ProjectSettingEntity entity = projectSettingRepository.findById(sid)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "仓库配置不存在"));
        // The call is made on pid, which is known to be non-null, so a null project id on the row
        // only fails the comparison.
        if (!pid.equals(entity.getProjectId())) {
            throw new ApiBusinessException(ErrorCode.NOT_FOUND, "仓库配置不存在");
        }
        // Only removed rows are refused. Deactive rows can still be checked.
        if (ProjectRepoStatus.isRemoved(entity.getStatus())) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库配置已删除，无法检测");
        }
        // The stored base URL goes through normalization again, so a row saved in another form is
        // checked the same way as on save.
        String normalizedBaseUrl = repositoryAccessValidationService.normalizeBaseUrl(
                entity.getRepositorySourceType(), entity.getBaseUrl());
        // Uses the secrets stored on the row, not request input, and none of them reach the
        // response.
        RepositoryAuthCredentials creds = projectRepositoryAuthService.credentialsFromStoredEntity(entity);
        String visibility = repositoryAccessValidationService.validateRepositoryAccessAndGetVisibility(
                entity.getRepositorySourceType(),
                normalizedBaseUrl,
                entity.getRepositoryName(),
                creds);
        ProjectRepoAvailabilityResponse out = new ProjectRepoAvailabilityResponse();
        out.setVisibility(visibility);
        return out;
    }

    /**
     * 根据仓库配置 ID 软删除（status 置为 removed）。
     *
     * @param projectId 项目编号，须与配置所属项目一致
     * @param settingId project_repositories.id（与列表返回的 id 一致）
     * @param userId 操作人 ID
     */
    public void removeById(String projectId, String settingId, String userId) {
        if (settingId == null || settingId.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "settingId 不能为空");
        }
        Long sid;
        try {
            sid = Long.parseLong(settingId);
        } catch (NumberFormatException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "settingId 格式无效");
        }

        ProjectSettingEntity entity = projectSettingRepository.findById(sid)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "仓库配置不存在"));
        // A setting of another project answers like a missing one, as in checkRepositoryAvailability.
        if (!entity.getProjectId().equals(parseProjectId(projectId))) {
            throw new ApiBusinessException(ErrorCode.NOT_FOUND, "仓库配置不存在");
        }
        // Removing a row that is already removed does nothing: there is no error, no save, and
        // updatedBy and dateUpdated keep their earlier values.
        if (!ProjectRepoStatus.isRemoved(entity.getStatus())) {
            entity.setStatus(ProjectRepoStatus.REMOVED.getCode());
            entity.setDateUpdated(LocalDateTime.now());
            entity.setUpdatedBy(userId);
            projectSettingRepository.save(entity);
        }
    }

    /**
     * 校验仓库配置属于指定项目且未删除。
     */
    public ProjectSettingEntity requireBindableProjectRepository(Long repoId, Long projectId) {
        // Reports problems with IllegalArgumentException rather than ApiBusinessException. A
        // deactive row passes, since only removed rows are refused.
        if (repoId == null || projectId == null) {
            throw new IllegalArgumentException("projectRepositoryId 与 projectId 均不能为空");
        }
        ProjectSettingEntity e = projectSettingRepository.findById(repoId)
                .orElseThrow(() -> new IllegalArgumentException("项目仓库配置不存在"));
        if (!projectId.equals(e.getProjectId())) {
            throw new IllegalArgumentException("所选仓库不属于当前项目");
        }
        if (ProjectRepoStatus.isRemoved(e.getStatus())) {
            throw new IllegalArgumentException("所选仓库配置已删除");
        }
        return e;
    }

    private ProjectSettingResponse toResponse(ProjectSettingEntity e) {
        ProjectSettingResponse r = new ProjectSettingResponse();
        // Numeric ids go out as strings. A null id stays null instead of becoming the text "null".
        r.setId(e.getId() != null ? String.valueOf(e.getId()) : null);
        r.setProjectId(e.getProjectId() != null ? String.valueOf(e.getProjectId()) : null);
        r.setRepositorySourceType(e.getRepositorySourceType());
        r.setBaseUrl(e.getBaseUrl());
        r.setGitPushBaseUrl(e.getGitPushBaseUrl());
        // The auth service decides which auth fields appear in the response.
        projectRepositoryAuthService.applyAuthFieldsToResponse(e, r);
        r.setRepositoryName(e.getRepositoryName());
        r.setDefaultBranch(e.getDefaultBranch());
        r.setStatus(e.getStatus());
        r.setDateCreated(e.getDateCreated() != null ? e.getDateCreated().format(ISO_FORMAT) : null);
        r.setDateUpdated(e.getDateUpdated() != null ? e.getDateUpdated().format(ISO_FORMAT) : null);
        return r;
    }

    /**
     * 仅 {@code repositorySourceType} 为 {@code custom} 时保存 push 用 origin（去掉尾部斜杠）；其它来源存 {@code null}。
     */
    private static String resolveGitPushBaseUrlToStore(String repositorySourceType, String raw) {
        // A null or blank push URL is stored as null whatever the source type.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // The source type is compared after trimming and without regard to case, so " Custom "
        // counts as custom.
        if (repositorySourceType == null || !"custom".equalsIgnoreCase(repositorySourceType.trim())) {
            return null;
        }
        return stripTrailingSlash(raw.trim());
    }

    private void validateAndNormalizeGitPushBaseUrlForCustom(String repositorySourceType, String raw) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        if (repositorySourceType == null || !"custom".equalsIgnoreCase(repositorySourceType.trim())) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "gitPushBaseUrl 仅当 repositorySourceType 为 custom 时可填写");
        }
        String t = raw.trim();
        String lower = t.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "gitPushBaseUrl 必须以 http:// 或 https:// 开头");
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax. The result is thrown away,
            // so this line only validates, and any exception becomes BAD_REQUEST.
            URI.create(t).toASCIIString();
        } catch (Exception e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "gitPushBaseUrl 格式无效");
        }
    }

    private static String stripTrailingSlash(String value) {
        String normalized = value;
        // Removes every trailing slash, not just one: "a///" becomes "a", and "///" becomes the
        // empty string.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns null rather than throwing, so each caller picks its own error: an empty list,
     * BAD_REQUEST, or NOT_FOUND.
     */
    private Long parseProjectId(String projectId) {
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(projectId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 根据三元组查询仓库配置 ID。
     *
     * @param repositorySourceType 仓库来源类型
     * @param baseUrl 仓库基础地址
     * @param repositoryName 仓库名称
     * @return 匹配的仓库配置 ID，未找到时返回 null
     */
    public Long findIdByRepositoryUrl(String repositorySourceType, String baseUrl, String repositoryName) {
        // If any part of the triple is null, the method returns null without querying.
        if (repositorySourceType == null || baseUrl == null || repositoryName == null) {
            return null;
        }
        // Matches only after trimming the three parts. No case or slash normalization happens
        // here, so callers must pass values already normalized. Removed configs are not matched.
        return projectSettingRepository.findByRepositorySourceTypeAndBaseUrlAndRepositoryNameAndStatusIn(
                        repositorySourceType.trim(), baseUrl.trim(), repositoryName.trim(), DEFAULT_VISIBLE_STATUSES)
                .map(ProjectSettingEntity::getId)
                .orElse(null);
    }

    /**
     * 根据 Git 远程 URL（origin）反查仓库配置 ID。
     * 剥离 .git 后缀与尾部斜杠后按 URI 解析，再按规范化结果匹配。
     *
     * @param gitRemoteUrl Git 远程 URL（origin）
     * @return 匹配的仓库配置 ID，未找到时返回 null
     */
    public Long findIdByGitRemoteUrl(String gitRemoteUrl) {
        if (gitRemoteUrl == null || gitRemoteUrl.isBlank()) {
            return null;
        }
        ParsedGitUrl parsed = parseGitRemoteUrl(gitRemoteUrl.trim());
        if (parsed == null) {
            return null;
        }
        return findIdByRepositoryUrl(parsed.sourceType(), parsed.baseUrl(), parsed.repositoryName());
    }

    /**
     * 判断指定 (repositorySourceType, baseUrl, repositoryName) 是否已注册。
     *
     * @param repositorySourceType 仓库来源类型
     * @param baseUrl 仓库基础地址
     * @param repositoryName 仓库名称
     * @return 已注册时为 true，否则为 false
     */
    public boolean existsByRepositoryUrl(String repositorySourceType, String baseUrl, String repositoryName) {
        // Applies the same null guard, trimming and status filter as findIdByRepositoryUrl, so a
        // removed row does not count as registered.
        if (repositorySourceType == null || baseUrl == null || repositoryName == null) {
            return false;
        }
        return projectSettingRepository.existsByRepositorySourceTypeAndBaseUrlAndRepositoryNameAndStatusIn(
                repositorySourceType.trim(), baseUrl.trim(), repositoryName.trim(), DEFAULT_VISIBLE_STATUSES);
    }

    /**
     * 解析 origin URL（保留非 80/443 的自定义端口）。
     * 先剥离末尾 {@code .git} 与尾部 {@code /}，再按 {@link URI} 解析。
     *
     * @param gitRemoteUrl 原始 URL
     * @return 规范化结果，解析失败返回 null
     */
    public ParsedGitUrl parseGitRemoteUrl(String gitRemoteUrl) {
        if (gitRemoteUrl == null || gitRemoteUrl.isBlank()) {
            return null;
        }
        String url = gitRemoteUrl.trim();
        if (url.endsWith(".git")) {
            url = url.substring(0, url.length() - 4);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String path = uri.getPath();
            // A URL without a "//host" authority has a null host. Together with an empty path,
            // that case returns null.
            if (host == null || path == null || path.isEmpty()) {
                return null;
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String repositoryName = path;
            int port = uri.getPort();
            String baseUrl = uri.getScheme() + "://" + host;
            if (port != -1 && port != 80 && port != 443) {
                baseUrl = uri.getScheme() + "://" + host + ":" + port;
            }
            String sourceType = resolveSourceTypeFromHost(host);
            return new ParsedGitUrl(sourceType, baseUrl, repositoryName);
        } catch (Exception e) {
            // Parse failures are logged and turned into null, so callers see them the same way as
            // an unmatched URL.
            log.error("Failed to parse git remote URL: {" + gitRemoteUrl + "}");
            return null;
        }
    }

    /**
     * 由 host 推断仓库来源类型。
     *
     * @param host 主机名
     * @return github/gitlab/custom
     */
    private String resolveSourceTypeFromHost(String host) {
        String lowerHost = host.toLowerCase(Locale.ROOT);
        // The contains check already covers endsWith, so any host containing the text matches. For
        // example, "github.com.mirror" gives github. The github check runs before the gitlab
        // check.
        if (lowerHost.contains("github.com") || lowerHost.endsWith("github.com")) {
            return "github";
        } else if (lowerHost.contains("gitlab.com") || lowerHost.endsWith("gitlab.com")) {
            return "gitlab";
        }
        return "custom";
    }
}
