/*
 * Stores, validates and lists server-level pipeline settings kept as PipelineServerEntity rows,
 * either a github repository or a Jenkins server. create and update both check uname uniqueness,
 * then pass the loosely typed request value map to applyUpsert. applyUpsert normalizes the fields,
 * resolves the token against any stored one, and checks the target live: a repository access check
 * for github, or an authenticated probe for Jenkins. Only then does it write the entity. Removal
 * is soft: the status becomes Removed and the uname gets a unique ~removed~ suffix, so the same
 * uname can be reused later. Responses built by toConfigSetting never return stored secrets, only
 * a mask.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.config.JenkinsPipelineProperties;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.RepositoryAuthCredentials;
import ai.jaltetro.admin.core.dto.settings.CreateConfigSettingRequest;
import ai.jaltetro.admin.core.dto.settings.GlobalRepositoryResponse;
import ai.jaltetro.admin.core.dto.settings.UpdateConfigSettingRequest;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.settings.PipelineServerRepository;
import ai.jaltetro.admin.core.service.pipeline.ClasspathJenkinsfileCatalog;
import ai.jaltetro.admin.core.service.pipeline.JenkinsfileGroup;
import ai.jaltetro.admin.core.service.repo.RepositoryAccessValidationService;
import ai.jaltetro.admin.core.util.AesEncryptionUtil;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PipelineServerService {

    private static final LoggerUtil log = LoggerUtil.of(PipelineServerService.class);

    /**
     * Active and Deactive rows are the visible ones in listings, and Removed marks soft-deleted
     * rows; in-memory checks compare with equalsIgnoreCase, while repository queries pass these
     * exact strings.
     */
    private static final String STATUS_ACTIVE = "Active";
    private static final String STATUS_DEACTIVE = "Deactive";
    private static final String STATUS_REMOVED = "Removed";
    /**
     * Used as both level and settingType of every response built here.
     */
    private static final String TYPE_SERVER = "server";
    private static final String SERVER_TYPE_GITHUB = "github";
    private static final String SERVER_TYPE_JENKINS = "jenkins";
    /**
     * Returned in place of any stored secret; when a request sends it back unchanged, the stored
     * secret is kept rather than overwritten.
     */
    private static final String MASKED_SECRET = "****";
    /** Jenkins Basic 凭据探活（含 Hudson 识别）超时 */
    private static final Duration JENKINS_PROBE_TIMEOUT = Duration.ofSeconds(10);

    private final PipelineServerRepository pipelineServerRepository;
    private final RepositoryAccessValidationService repositoryAccessValidationService;
    private final JenkinsPipelineProperties jenkinsPipelineProperties;
    private final ClasspathJenkinsfileCatalog classpathJenkinsfileCatalog;
    private final HttpClient trustAllHttpClient;
    /**
     * Used only by validateJenkinsApiAccess; this connect timeout plus the per-request timeout
     * bound how long a save can block on an unreachable Jenkins server.
     */
    private final HttpClient jenkinsProbeHttpClient = HttpClient.newBuilder()
            .connectTimeout(JENKINS_PROBE_TIMEOUT)
            .build();

    public PipelineServerService(PipelineServerRepository pipelineServerRepository,
                               RepositoryAccessValidationService repositoryAccessValidationService,
                               JenkinsPipelineProperties jenkinsPipelineProperties,
                               ClasspathJenkinsfileCatalog classpathJenkinsfileCatalog,
                               @Qualifier("trustAllHttpClient") HttpClient trustAllHttpClient) {
        this.pipelineServerRepository = pipelineServerRepository;
        this.repositoryAccessValidationService = repositoryAccessValidationService;
        this.jenkinsPipelineProperties = jenkinsPipelineProperties;
        this.classpathJenkinsfileCatalog = classpathJenkinsfileCatalog;
        this.trustAllHttpClient = trustAllHttpClient;
    }

    /**
     * IOException from the catalog is turned into a BAD_REQUEST business error carrying the
     * original message.
     */
    public List<String> listJenkinsfileOptions(JenkinsfileGroup group) {
        try {
            return classpathJenkinsfileCatalog.listRelativePaths(group);
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "读取 Jenkinsfile 列表失败: " + e.getMessage());
        }
    }

    /**
     * Returns Active and Deactive rows in repository order, each mapped through toConfigSetting so
     * tokens and the PAT come back masked.
     */
    public List<GlobalRepositoryResponse> list() {
        List<String> visibleStatuses = List.of(STATUS_ACTIVE, STATUS_DEACTIVE);
        List<PipelineServerEntity> entities = pipelineServerRepository.findByStatusIn(visibleStatuses);
        return entities.stream().map(this::toConfigSetting).toList();
    }

    /**
     * Unlike list, any status other than Removed passes, and the check ignores case, so a row
     * whose status is "removed" is hidden as well.
     */
    public Optional<PipelineServerEntity> findByUnameActive(String uname) {
        return pipelineServerRepository.findByUname(uname)
                .filter(e -> !STATUS_REMOVED.equalsIgnoreCase(e.getStatus()));
    }

    /**
     * 获取所有服务端代码仓库（状态为 Active 或 Deactive，按 id 升序）
     */
    public List<PipelineServerEntity> getServerRepositories() {
        return pipelineServerRepository.findByStatusInOrderByIdAsc(List.of(STATUS_ACTIVE, STATUS_DEACTIVE));
    }

    /**
     * A null or blank serverType defaults to github; any value other than github or jenkins throws
     * BAD_REQUEST before the query runs.
     */
    public List<PipelineServerEntity> getServerRepositoriesByType(String serverType) {
        String normalized = normalizeServerType(serverType);
        return pipelineServerRepository.findByServerTypeAndStatusInOrderByIdAsc(normalized, List.of(STATUS_ACTIVE, STATUS_DEACTIVE));
    }

    public Optional<PipelineServerEntity> findVisibleById(Long id) {
        // A null id returns empty without touching the repository.
        if (id == null) {
            return Optional.empty();
        }
        return pipelineServerRepository.findById(id)
                .filter(e -> !STATUS_REMOVED.equalsIgnoreCase(e.getStatus()));
    }

    /**
     * 获取解密后的 ASDM API PAT
     */
    public String getAsdmApiPatDecrypted(PipelineServerEntity entity) {
        // Null is returned both when nothing is stored and when decryption fails; the failure is
        // only logged with the uname, so callers cannot tell the two apart.
        if (entity == null || entity.getAsdmApiPat() == null) {
            return null;
        }
        try {
            return AesEncryptionUtil.decrypt(entity.getAsdmApiPat());
        } catch (Exception e) {
            log.error("Failed to decrypt ASDM API PAT for server: {}", new Object[]{entity.getUname()}, e);
            return null;
        }
    }

    public GlobalRepositoryResponse create(CreateConfigSettingRequest request, String operator) {
        // The uname is trimmed here, so " ci " and "ci" collide.
        String uname = requireNonBlank(request.getUname(), "Setting uname is required");
        Optional<PipelineServerEntity> existing = pipelineServerRepository.findByUname(uname);
        if (existing.isPresent()) {
            PipelineServerEntity hit = existing.get();
            // A Removed row holding the uname does not block creation; it is renamed and saved
            // first, which frees the uname before the new row is saved.
            if (!isRemoved(hit)) {
                throw new ApiBusinessException(ErrorCode.CONFLICT, "Setting uname already exists");
            }
            releaseUnameForRemovedRecord(hit, operator);
        }
        PipelineServerEntity entity = new PipelineServerEntity();
        // The new entity has a null id, so resolveTokenForUpsert treats this as a create and never
        // falls back to a stored token.
        applyUpsert(entity, request.getName(), request.getUname(), request.getValue());
        // Status is forced to Active after applyUpsert, overriding its blank-status default.
        entity.setStatus(STATUS_ACTIVE);
        entity.setDateCreated(LocalDateTime.now());
        entity.setDateUpdated(LocalDateTime.now());
        entity.setCreatedBy(operator);
        entity.setUpdatedBy(operator);
        return toConfigSetting(pipelineServerRepository.save(entity));
    }

    public GlobalRepositoryResponse update(String id, UpdateConfigSettingRequest request, String operator) {
        // Non-numeric ids fail in parseId with BAD_REQUEST before any lookup.
        Long rid = parseId(id);
        PipelineServerEntity entity = pipelineServerRepository.findById(rid)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Global repository setting not found"));

        String uname = requireNonBlank(request.getUname(), "Setting uname is required");
        Optional<PipelineServerEntity> conflict = pipelineServerRepository.findByUname(uname);
        // A hit with the same id means the uname is unchanged, which is not a conflict.
        if (conflict.isPresent() && !conflict.get().getId().equals(entity.getId())) {
            PipelineServerEntity hit = conflict.get();
            if (!isRemoved(hit)) {
                throw new ApiBusinessException(ErrorCode.CONFLICT, "Setting uname already exists");
            }
            releaseUnameForRemovedRecord(hit, operator);
        }

        // The raw uname is passed again; applyUpsert trims and checks it once more before storing.
        applyUpsert(entity, request.getName(), request.getUname(), request.getValue());
        entity.setDateUpdated(LocalDateTime.now());
        entity.setUpdatedBy(operator);
        return toConfigSetting(pipelineServerRepository.save(entity));
    }

    public void remove(String id, String operator) {
        Long rid = parseId(id);
        PipelineServerEntity entity = pipelineServerRepository.findById(rid)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Global repository setting not found"));
        // Calling remove on an already removed row does nothing if its uname is null or already
        // suffixed; a removed row that still has a plain uname is renamed so that uname is freed.
        if (isRemoved(entity)) {
            if (entity.getUname() == null || entity.getUname().contains("~removed~")) {
                return;
            }
            releaseUnameForRemovedRecord(entity, operator);
            return;
        }
        // The status change is only in memory here; it is persisted by the save inside
        // releaseUnameForRemovedRecord.
        entity.setStatus(STATUS_REMOVED);
        releaseUnameForRemovedRecord(entity, operator);
    }

    private boolean isRemoved(PipelineServerEntity entity) {
        return entity != null && STATUS_REMOVED.equalsIgnoreCase(entity.getStatus());
    }

    /**
     * Probes findByUname with candidates until one is free or already owned by this row, then
     * saves the row under it. Example: uname "ci" with id 7 tries "ci~removed~7"; if another row
     * holds that, it tries "ci~removed~7~1", then "ci~removed~7~2". A null or blank uname skips
     * renaming and only updates the audit fields.
     */
    private void releaseUnameForRemovedRecord(PipelineServerEntity entity, String operator) {
        String current = trimToNull(entity.getUname());
        if (current == null) {
            entity.setDateUpdated(LocalDateTime.now());
            entity.setUpdatedBy(operator);
            pipelineServerRepository.save(entity);
            return;
        }
        String candidate = buildRemovedUnameCandidate(current, entity.getId(), 0);
        int seq = 0;
        while (true) {
            Optional<PipelineServerEntity> hit = pipelineServerRepository.findByUname(candidate);
            // A hit on this row's own id means it already holds the candidate, so the loop stops
            // instead of adding a sequence number.
            if (hit.isEmpty() || hit.get().getId().equals(entity.getId())) {
                break;
            }
            seq++;
            candidate = buildRemovedUnameCandidate(current, entity.getId(), seq);
        }
        entity.setUname(candidate);
        entity.setDateUpdated(LocalDateTime.now());
        entity.setUpdatedBy(operator);
        pipelineServerRepository.save(entity);
    }

    /**
     * Truncates the original uname so that base plus suffix fit in 100 characters. Example: id 42
     * gives "~removed~42" (11 chars), so with seq 0 the base is cut to 89 chars; with seq 3, "~3"
     * reserves 2 more and the base is cut to 87. Math.max keeps at least one base character, and a
     * null id is written as "0".
     */
    private String buildRemovedUnameCandidate(String originalUname, Long id, int seq) {
        String suffixCore = "~removed~" + (id == null ? "0" : String.valueOf(id));
        String seqSuffix = seq > 0 ? "~" + seq : "";
        int maxLen = 100;
        int reserve = suffixCore.length() + seqSuffix.length();
        int baseLen = Math.max(1, maxLen - reserve);
        String base = originalUname.length() > baseLen ? originalUname.substring(0, baseLen) : originalUname;
        return base + suffixCore + seqSuffix;
    }

    /**
     * Validates the name, uname and value map, then writes every server field. asString turns
     * non-string values into null, so a numeric baseUrl counts as missing. All checks that can
     * reject the request, including the network checks, run before the first setter, so a rejected
     * request leaves the entity fields as they were.
     */
    private void applyUpsert(PipelineServerEntity entity, String name, String uname, Map<String, Object> value) {
        String normalizedName = requireNonBlank(name, "Setting name is required");
        String normalizedUname = requireNonBlank(uname, "Setting uname is required");

        if (value == null || value.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting value must not be empty");
        }
        String normalizedServerType = normalizeServerType(asString(value.get("serverType")));
        // The repository source is fixed to github here, so the non-Jenkins branch normalizes and
        // validates only against github.
        String sourceType = SERVER_TYPE_GITHUB;
        // Jenkins URLs go through local http/https validation; other base URLs are normalized by
        // the repository access service.
        String baseUrl = SERVER_TYPE_JENKINS.equals(normalizedServerType)
                ? normalizeJenkinsBaseUrl(asString(value.get("baseUrl")))
                : repositoryAccessValidationService.normalizeBaseUrl(sourceType, asString(value.get("baseUrl")));
        String workflowId = trimToNull(asString(value.get("workflowId")));
        String repositoryName;
        String defaultBranch;
        // For Jenkins, the repository name comes from the configured context sync job name, not
        // from the request, and no default branch is kept.
        if (SERVER_TYPE_JENKINS.equals(normalizedServerType)) {
            repositoryName = requireNonBlank(
                    jenkinsPipelineProperties.getContextSync().getJobName(),
                    "Jenkins context sync job name is required");
            defaultBranch = null;
        } else {
            repositoryName = asString(value.get("repositoryName"));
            if (trimToNull(repositoryName) == null) {
                repositoryName = extractRepositoryNameFromUrl(asString(value.get("url")), sourceType);
            }
            repositoryName = requireNonBlank(repositoryName, "Server setting requires repository name/url");
            defaultBranch = trimToNull(asString(value.get("defaultBranch")));
        }

        // 解析并验证认证方式
        // 校验：不允许 Basic Auth 认证（Jenkins 仅支持 Token；GitHub token 或 none）
        String rawAuthType = asString(value.get("repositoryAuthType"));
        // Checked on the raw value before normalizeAuthType, so "Basic" or " PASSWORD " is
        // rejected whatever the normalizer would map it to.
        if (rawAuthType != null) {
            String authTypeLower = rawAuthType.trim().toLowerCase(Locale.ROOT);
            if ("basic".equals(authTypeLower) || "password".equals(authTypeLower)) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Basic 鉴权已移除，请使用 Token 或无鉴权");
            }
        }
        // For Jenkins, the requested auth type is ignored and token is forced.
        String authType = RepositoryAuthCredentials.normalizeAuthType(asString(value.get("repositoryAuthType")));
        if (SERVER_TYPE_JENKINS.equals(normalizedServerType)) {
            authType = "token";
        }

        // 处理凭证
        String incomingToken = trimToNull(asString(value.get("accessToken")));
        // A non-null id marks an update, which lets a missing or masked token fall back to the
        // stored one.
        String token = resolveTokenForUpsert(entity.getId() != null, entity.getToken(), authType, incomingToken, value, "accessToken");

        // A github setting that asks for token auth but ends up without a token is downgraded to
        // anonymous, and the access check below then runs without credentials.
        if (!SERVER_TYPE_JENKINS.equals(normalizedServerType) && "token".equals(authType) && token == null) {
            authType = "none";
        }

        // For Jenkins, the credential may come from the request or be the stored one kept by
        // resolveTokenForUpsert; neither present is an error.
        if (SERVER_TYPE_JENKINS.equals(normalizedServerType) && token == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Jenkins 服务端必须配置凭据（Jenkins 登录用户名:API Token）");
        }
        if (SERVER_TYPE_JENKINS.equals(normalizedServerType)) {
            // The format check runs before the probe, so a malformed credential fails without a
            // network call; it also catches a stored credential kept from before.
            requireJenkinsUserColonApiToken(token);
            validateJenkinsApiAccess(baseUrl, token);
        }

        // 构造认证凭证对象（用于仓库访问验证）
        RepositoryAuthCredentials credentials = switch (authType) {
            case "none" ->
                    RepositoryAuthCredentials.anonymous();
            default ->
                    RepositoryAuthCredentials.forToken(token);
        };

        // 解析 Jenkinsfile 配置（仅 Jenkins 类型）
        String jenkinsContextSyncJenkinsfile = null;
        String jenkinsWorkspaceExecutionJenkinsfile = null;

        // Both Jenkinsfiles are required, then normalized against the catalog under their own
        // groups; an IllegalArgumentException message from the catalog is passed on as
        // BAD_REQUEST.
        if (SERVER_TYPE_JENKINS.equals(normalizedServerType)) {
            jenkinsContextSyncJenkinsfile = requireNonBlank(
                    trimToNull(asString(value.get("jenkinsContextSyncJenkinsfile"))),
                    "Jenkins 服务端必须选择上下文同步 Jenkinsfile");
            jenkinsWorkspaceExecutionJenkinsfile = requireNonBlank(
                    trimToNull(asString(value.get("jenkinsWorkspaceExecutionJenkinsfile"))),
                    "Jenkins 服务端必须选择工作区执行 Jenkinsfile");
            try {
                jenkinsContextSyncJenkinsfile = classpathJenkinsfileCatalog.normalizeAndValidate(
                        jenkinsContextSyncJenkinsfile, JenkinsfileGroup.CONTEXT);
                jenkinsWorkspaceExecutionJenkinsfile = classpathJenkinsfileCatalog.normalizeAndValidate(
                        jenkinsWorkspaceExecutionJenkinsfile, JenkinsfileGroup.WORKSPACE);
            } catch (IllegalArgumentException ex) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, ex.getMessage());
            } catch (IOException e) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "读取 Jenkinsfile 目录失败: " + e.getMessage());
            }
        } else {
            // Performs a live access check of the github repository with the resolved credentials.
            repositoryAccessValidationService.validateRepositoryAccessAndGetVisibility(
                    sourceType, baseUrl, repositoryName, credentials);
        }

        // 写入实体
        entity.setName(normalizedName);
        entity.setUname(normalizedUname);
        entity.setServerType(normalizedServerType);
        entity.setRepositorySourceType(sourceType);
        entity.setBaseUrl(baseUrl);
        entity.setRepositoryAuthType(authType);
        // The token is kept only for token auth, so switching to none clears any stored token.
        entity.setToken("token".equals(authType) ? token : null);
        entity.setRepositoryName(repositoryName);
        entity.setWorkflowId(workflowId);
        entity.setDefaultBranch(defaultBranch);
        // Both branches clear the jenkinsGit columns; only Jenkins rows keep Jenkinsfile paths, so
        // turning a Jenkins row into a github row drops them.
        if (SERVER_TYPE_JENKINS.equals(normalizedServerType)) {
            entity.setJenkinsGitRepositorySourceType(null);
            entity.setJenkinsGitBaseUrl(null);
            entity.setJenkinsGitRepositoryAuthType(null);
            entity.setJenkinsGitToken(null);
            entity.setJenkinsGitRepositoryName(null);
            entity.setJenkinsGitDefaultBranch(null);
            entity.setJenkinsContextSyncJenkinsfile(jenkinsContextSyncJenkinsfile);
            entity.setJenkinsWorkspaceExecutionJenkinsfile(jenkinsWorkspaceExecutionJenkinsfile);
        } else {
            entity.setJenkinsGitRepositorySourceType(null);
            entity.setJenkinsGitBaseUrl(null);
            entity.setJenkinsGitRepositoryAuthType(null);
            entity.setJenkinsGitToken(null);
            entity.setJenkinsGitRepositoryName(null);
            entity.setJenkinsGitDefaultBranch(null);
            entity.setJenkinsContextSyncJenkinsfile(null);
            entity.setJenkinsWorkspaceExecutionJenkinsfile(null);
        }

        // 保存 ASDM API PAT（加密）
        String incomingAsdmPat = trimToNull(asString(value.get("asdmApiPat")));
        // 如果提供了实际值（不是 "****"），则更新
        if (incomingAsdmPat != null && !MASKED_SECRET.equals(incomingAsdmPat)) {
            // Any other non-blank value is encrypted and replaces the stored PAT; a null or blank
            // value leaves the stored PAT as it is, the same as the mask.
            entity.setAsdmApiPat(AesEncryptionUtil.encrypt(incomingAsdmPat));
        } else if (MASKED_SECRET.equals(incomingAsdmPat)) {
            // 保持原值不变，不做任何操作
        }
        // The status is filled in only when blank, so updating a Deactive row keeps it Deactive.
        if (trimToNull(entity.getStatus()) == null) {
            entity.setStatus(STATUS_ACTIVE);
        }
    }

    /**
     * 规范化工作流路径（去掉开头的斜杠），并确保其可用于 workflowId。
     * @param sourceType 仓库类型（github/gitlab）
     * @param workflowId 用户输入的工作流路径
     */
    private String normalizeWorkflowPathForSource(String sourceType, String workflowId) {
        String source = sourceType.toLowerCase(Locale.ROOT);
        if (!SERVER_TYPE_GITHUB.equals(source) && !"gitlab".equals(source)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Pipeline setting only supports github/gitlab");
        }
        String id = workflowId.replaceAll("^/+", "");
        if (id.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Pipeline setting requires value.workflowId");
        }
        return id;
    }

    /**
     * Builds the API view of a row. Jenkins rows use a LinkedHashMap with Jenkinsfile and PAT
     * keys; other rows use Map.of, which rejects null values, so provider and repositoryName must
     * be set, which applyUpsert does for github rows.
     */
    private GlobalRepositoryResponse toConfigSetting(PipelineServerEntity e) {
        GlobalRepositoryResponse dto = new GlobalRepositoryResponse();
        dto.setId(String.valueOf(e.getId()));
        // The guid is derived from the id, so id 5 gives "global-repo-5".
        dto.setGuid("global-repo-" + e.getId());
        dto.setName(e.getName());
        dto.setUname(e.getUname());
        dto.setLevel(TYPE_SERVER);
        dto.setSettingType(TYPE_SERVER);
        dto.setPipelineType(null);
        dto.setServerType(e.getServerType());
        dto.setCollectionId(null);
        dto.setProjectId(null);
        dto.setUserId(null);

        // Jenkins rows show their base URL as url; other rows get a browsable repository URL.
        String url = SERVER_TYPE_JENKINS.equalsIgnoreCase(e.getServerType())
                ? e.getBaseUrl()
                : buildRepositoryUrl(e.getRepositorySourceType(), e.getBaseUrl(), e.getRepositoryName());
        if (SERVER_TYPE_JENKINS.equalsIgnoreCase(e.getServerType())) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("serverType", e.getServerType() != null ? e.getServerType() : SERVER_TYPE_GITHUB);
            value.put("provider", e.getRepositorySourceType());
            value.put("url", url);
            value.put("repositoryName", e.getRepositoryName());
            value.put("baseUrl", e.getBaseUrl() != null ? e.getBaseUrl() : "");
            // A stored token appears as the mask and an absent one as an empty string; sending the
            // mask back on update keeps the stored token.
            value.put("accessToken", e.getToken() != null ? MASKED_SECRET : "");
            value.put("repositoryAuthType", e.getRepositoryAuthType() != null ? e.getRepositoryAuthType() : "token");
            value.put("jenkinsContextSyncJenkinsfile", e.getJenkinsContextSyncJenkinsfile() != null ? e.getJenkinsContextSyncJenkinsfile() : "");
            value.put("jenkinsWorkspaceExecutionJenkinsfile", e.getJenkinsWorkspaceExecutionJenkinsfile() != null ? e.getJenkinsWorkspaceExecutionJenkinsfile() : "");
            value.put("asdmApiPat", e.getAsdmApiPat() != null ? MASKED_SECRET : "");
            dto.setValue(value);
        } else {
            dto.setValue(
                    Map.of(
                            "serverType", e.getServerType() != null ? e.getServerType() : SERVER_TYPE_GITHUB,
                            "provider", e.getRepositorySourceType(),
                            "url", url,
                            "repositoryName", e.getRepositoryName(),
                            "baseUrl", e.getBaseUrl() != null ? e.getBaseUrl() : "",
                            "accessToken", e.getToken() != null ? MASKED_SECRET : "",
                            "repositoryAuthType", e.getRepositoryAuthType() != null ? e.getRepositoryAuthType() : "token",
                            "defaultBranch", e.getDefaultBranch() != null ? e.getDefaultBranch() : "",
                            "workflowId", e.getWorkflowId() != null ? e.getWorkflowId() : ""
                    )
            );
        }
        return dto;
    }

    /**
     * github and gitlab ignore baseUrl and use their public hosts. Any other source joins the
     * trimmed base URL and the name with one slash after stripping trailing slashes, so a base
     * ending in "//" still gives a single "/". With no base URL, the bare name is returned.
     */
    private String buildRepositoryUrl(String sourceType, String baseUrl, String repositoryName) {
        if (repositoryName == null) {
            return "";
        }
        if ("github".equalsIgnoreCase(sourceType)) {
            return "https://github.com/" + repositoryName;
        }
        if ("gitlab".equalsIgnoreCase(sourceType)) {
            return "https://gitlab.com/" + repositoryName;
        }
        String base = trimToNull(baseUrl);
        if (base == null) {
            return repositoryName;
        }
        return base.replaceAll("/+$", "") + "/" + repositoryName;
    }

    /**
     * Input that is not http or https is returned trimmed as an already formed name. For URLs,
     * leading slashes are dropped and repeated ones collapsed; gitlab and custom keep the whole
     * path, while other sources keep the first two segments. For example, "/org/repo/tree/main"
     * becomes "org/repo", and "/org" gives null, which then fails requireNonBlank.
     */
    private String extractRepositoryNameFromUrl(String url, String sourceType) {
        String trimmed = trimToNull(url);
        if (trimmed == null) {
            return null;
        }
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return trimmed;
        }
        URI uri;
        try {
            uri = URI.create(trimmed);
        } catch (Exception ex) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Invalid repository URL");
        }
        String path = trimToNull(uri.getPath());
        if (path == null) {
            return null;
        }
        String normalizedPath = path.replaceAll("^/+", "").replaceAll("/+", "/");
        if ("gitlab".equalsIgnoreCase(sourceType) || "custom".equalsIgnoreCase(sourceType)) {
            return normalizedPath;
        }
        String[] segments = normalizedPath.split("/");
        if (segments.length < 2) {
            return null;
        }
        return segments[0] + "/" + segments[1];
    }

    private String normalizeSourceType(String sourceType) {
        String source = trimToNull(sourceType);
        if (source == null) {
            return SERVER_TYPE_GITHUB;
        }
        source = source.toLowerCase(Locale.ROOT);
        if (!source.equals("github") && !source.equals("gitlab") && !source.equals("custom")) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Unsupported repository source type");
        }
        return source;
    }

    /**
     * Trims and lowercases, so " Jenkins " becomes "jenkins".
     */
    private String normalizeServerType(String serverType) {
        String t = trimToNull(serverType);
        if (t == null) {
            return SERVER_TYPE_GITHUB;
        }
        t = t.toLowerCase(Locale.ROOT);
        if (!SERVER_TYPE_GITHUB.equals(t) && !SERVER_TYPE_JENKINS.equals(t)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Unsupported server type");
        }
        return t;
    }

    /**
     * Returns the trimmed value, so callers store trimmed strings.
     */
    private String requireNonBlank(String value, String msg) {
        String t = trimToNull(value);
        if (t == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, msg);
        }
        return t;
    }

    /**
     * Null, blank, non-numeric and out-of-range ids all end up as BAD_REQUEST "Invalid id".
     */
    private Long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (Exception e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Invalid id");
        }
    }

    /**
     * Numbers, booleans and nested maps in the value map are treated as missing.
     */
    private String asString(Object value) {
        return value instanceof String s ? s : null;
    }

    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Requires an absolute http or https URL with a host, keeps any path, and strips trailing
     * slashes so that appending "/api/json" gives a single slash; for example, a base ending in
     * "/jenkins/" becomes one ending in "/jenkins".
     */
    private String normalizeJenkinsBaseUrl(String raw) {
        String base = requireNonBlank(raw, "Jenkins server requires value.baseUrl");
        URI uri;
        try {
            uri = URI.create(base);
        } catch (Exception ex) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 服务地址格式不正确");
        }
        String scheme = trimToNull(uri.getScheme());
        String host = trimToNull(uri.getHost());
        if (scheme == null || host == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 服务地址格式不正确");
        }
        String lowerScheme = scheme.toLowerCase(Locale.ROOT);
        if (!"http".equals(lowerScheme) && !"https".equals(lowerScheme)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 服务地址仅支持 http/https");
        }
        return base.replaceAll("/+$", "");
    }

    /**
     * Sends an authenticated GET to base URL plus /api/json. A 200 response must contain the
     * _class marker; 401 or 403 is reported as bad credentials; any other status is a generic
     * probe failure. Business errors are rethrown unchanged, and transport errors or timeouts
     * become BAD_REQUEST with the exception class and message.
     */
    private void validateJenkinsApiAccess(String jenkinsBaseUrl, String combinedCredential) {
        // 通过 /api/json 接口探测，并校验响应中的 Hudson 特征
        String[] auth = splitJenkinsBasicAuth(combinedCredential);
        String username = auth[0];
        String apiToken = auth[1];
        String authHeader = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + apiToken).getBytes(StandardCharsets.UTF_8));
        String probeUrl = jenkinsBaseUrl + "/api/json";
        // Only the username is logged, never the API token.
        log.info("Jenkins探活请求中 url={}, username={}", new Object[]{probeUrl, username});
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(probeUrl))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .header("User-Agent", "ASDM-Admin-Service")
                .timeout(JENKINS_PROBE_TIMEOUT)
                .GET()
                .build();
        try {
            HttpResponse<String> response = jenkinsProbeHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            log.info("Jenkins探活响应状态 = {}", new Object[]{status});
            if (status == 200) {
                String body = response.body();
                // Only two spellings of the marker match, with no space or exactly one space after
                // the colon.
                if (!(body.contains("\"_class\":\"hudson.model.Hudson\"")
                        || body.contains("\"_class\": \"hudson.model.Hudson\""))) {
                    throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "该地址不是有效的 Jenkins 服务（未检测到 Jenkins API 响应特征），请检查 baseUrl 是否正确");
                }
                return;
            }
            if (status == 401 || status == 403) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 凭据无效或无权限访问 Jenkins API（HTTP " + status + "）");
            }
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins API 探活失败（HTTP " + status + "），请检查 Jenkins 地址与凭据");
        } catch (ApiBusinessException e) {
            throw e;
        } catch (Exception e) {
            String detail = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins API 探活失败：" + detail);
        }
    }

    /**
     * Splits at the first colon, so the token itself may contain colons: "ci-user:ab:cd" gives
     * user "ci-user" and token "ab:cd". A leading or trailing colon is rejected by the index
     * check, and each side is trimmed and must be non-empty.
     */
    private String[] splitJenkinsBasicAuth(String combinedCredential) {
        String t = trimToNull(combinedCredential);
        if (t == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 服务端必须配置凭据（Jenkins 登录用户名:API Token）");
        }
        int i = t.indexOf(':');
        if (i <= 0 || i >= t.length() - 1) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Jenkins 凭据须为「登录用户名:API Token」（HTTP Basic），用英文冒号分隔，不能只填 Token");
        }
        String user = t.substring(0, i).trim();
        String apiToken = t.substring(i + 1).trim();
        if (user.isEmpty() || apiToken.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 凭据中用户名与 API Token 均不能为空");
        }
        return new String[]{user, apiToken};
    }

    /**
     * 落库前校验 Jenkins 凭据格式（含仅更新非 token 字段时对已保存值的校验）。
     */
    private void requireJenkinsUserColonApiToken(String combined) {
        // Null or blank passes silently here; applyUpsert has already rejected a missing Jenkins
        // credential before calling this.
        String t = trimToNull(combined);
        if (t == null) {
            return;
        }
        int i = t.indexOf(':');
        if (i <= 0 || i >= t.length() - 1) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Jenkins 凭据须为「登录用户名:API Token」（HTTP Basic），用英文冒号分隔，不能只填 Token");
        }
        String user = t.substring(0, i).trim();
        String apiToken = t.substring(i + 1).trim();
        if (user.isEmpty() || apiToken.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Jenkins 凭据中用户名与 API Token 均不能为空");
        }
    }

    /**
     * Decides which token to store. If the auth type is not token, the result is null. A real
     * incoming token wins. On create, a missing or masked token gives null. On update, the stored
     * token is kept when the key is absent or holds the mask, and cleared when the key is present
     * but blank or not a string. Example: {"accessToken":"****"} keeps the stored value, while
     * {"accessToken":""} clears it.
     */
    private String resolveTokenForUpsert(boolean isUpdate, String existingToken, String authType, String incomingToken, Map<String, Object> value, String tokenFieldName) {
        if (!"token".equals(authType)) {
            return null;
        }
        String token = incomingToken;
        if (MASKED_SECRET.equals(token)) {
            token = null;
        }
        if (token != null) {
            return token;
        }
        if (!isUpdate) {
            return null;
        }
        // 更新时，如果 value 没有 tokenFieldName 键，保留 existingToken
        // 如果 value 有 tokenFieldName 键但值为 "****"，保留 existingToken
        if (value.containsKey(tokenFieldName) && !MASKED_SECRET.equals(incomingToken)) {
            // token 字段存在但为空，清除凭据
            return null;
        }
        // The stored token is trimmed, so a blank stored value counts as no token.
        return trimToNull(existingToken);
    }

}
