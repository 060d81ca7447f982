/*
 * Checks that a Git repository, and a file on one of its branches, can be reached from a source
 * type, base URL, repository path and optional token, and reports failures as ApiBusinessException
 * with BAD_REQUEST and a user-facing message. A case-insensitive source-type key selects a
 * GitProviderAdapter, which normalizes the base URL, builds the remote Git URL and supplies the
 * token username. JGit then runs either ls-remote or a shallow single-branch clone against that
 * URL. Visibility is inferred by probing anonymously first and, when a token is present, a second
 * time with credentials. Transport errors are sorted into failure kinds by keywords in the
 * exception message, and each kind picks its own message.
 */
package ai.jaltetro.admin.core.service.repo;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.RepositoryAuthCredentials;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.repo.provider.GitProviderAdapter;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.stereotype.Service;

@Service
public class RepositoryAccessValidationService {

    /**
     * Failure kinds produced by a probe; NONE only accompanies a successful AccessResult, and
     * OTHER falls through to the generic retry messages.
     */
    private enum FailureType {
        NONE,
        UNAUTHORIZED,
        NOT_FOUND,
        NETWORK,
        OTHER
    }

    private static final LoggerUtil log = LoggerUtil.of(RepositoryAccessValidationService.class);
    /**
     * Kept as int seconds because LsRemoteCommand.setTimeout takes an int; only the ls-remote
     * probes use it, and the clone in validateFileExistsOnBranch sets no timeout.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = (int) Duration.ofSeconds(10).toSeconds();

    private final Map<String, GitProviderAdapter> providerBySource;

    /**
     * Keys each adapter by its lower-cased sourceType; if two adapters share a key, the later one
     * in the list replaces the earlier, and the copied map cannot be modified afterwards.
     */
    public RepositoryAccessValidationService(List<GitProviderAdapter> adapters) {
        Map<String, GitProviderAdapter> map = new HashMap<>();
        for (GitProviderAdapter adapter : adapters) {
            map.put(adapter.sourceType().toLowerCase(Locale.ROOT), adapter);
        }
        this.providerBySource = Map.copyOf(map);
    }

    /**
     * Delegates to the matching adapter, so a blank or unknown sourceType throws before any URL
     * handling.
     */
    public String normalizeBaseUrl(String sourceType, String baseUrl) {
        GitProviderAdapter provider = resolveProvider(sourceType);
        return provider.normalizeBaseUrl(baseUrl);
    }

    /**
     * Runs the full visibility check and discards the result; callers only rely on it throwing
     * when access fails.
     */
    public void validateRepositoryAccess(
            String sourceType,
            String baseUrl,
            String repositoryName,
            RepositoryAuthCredentials credentials
    ) {
        validateRepositoryAccessAndGetVisibility(sourceType, baseUrl, repositoryName, credentials);
    }

    /**
     * 校验仓库可访问性并返回探测出的可见性。
     *
     * <p>探测策略（匿名优先）：</p>
     * <ol>
     *   <li>先尝试匿名访问（不带 token），无论是否提供凭据均如此；</li>
     *   <li>未提供 token：匿名成功则返回 {@code "public"}，否则按失败类型报错；</li>
     *   <li>提供了 token：再以凭据验证，成功时若匿名也成功返回 {@code "public"}，
     *       否则返回 {@code "private"}；凭据验证失败则按失败类型报错。</li>
     * </ol>
     *
     * @param sourceType     Git Provider 类型
     * @param baseUrl        平台基础地址
     * @param repositoryName 仓库路径
     * @param credentials    访问凭据
     * @return 探测出的仓库可见性：{@code "public"} 或 {@code "private"}
     * @throws ApiBusinessException 参数无效或仓库访问校验失败时
     */
    public String validateRepositoryAccessAndGetVisibility(
            String sourceType,
            String baseUrl,
            String repositoryName,
            RepositoryAuthCredentials credentials
    ) {
        // A null argument is treated as anonymous, so hasAuthPayload can be called below without a
        // null check.
        RepositoryAuthCredentials creds = credentials != null ? credentials : RepositoryAuthCredentials.anonymous();
        GitProviderAdapter provider = resolveProvider(sourceType);
        String resolvedBaseUrl = provider.normalizeBaseUrl(baseUrl);
        String repo = trimToNull(repositoryName);
        if (repo == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库名称/路径不能为空");
        }
        String remoteUrl = provider.buildRemoteGitUrl(resolvedBaseUrl, repo);

        // 第一步：始终先尝试匿名访问
        AccessResult anonymousResult = tryLsRemote(remoteUrl, null);
        // throwAnonymousFailure throws on every path, so execution only continues past this block
        // when a token is present.
        if (!creds.hasAuthPayload()) {
            // anonymous 模式：无 token，仅当匿名可访问才通过，视为公开仓库
            if (anonymousResult.success()) {
                return "public";
            }
            // 匿名失败且无凭据：按失败类型抛出错误
            throwAnonymousFailure(anonymousResult.failureType());
        }

        // 第二步：有凭据时，再以凭据尝试（用于区分公私有）
        CredentialsProvider authProvider = buildCredentialsProvider(provider, creds);
        // Trace: anonymous UNAUTHORIZED plus token success gives "private"; both succeed gives
        // "public"; a failing token throws even if the anonymous probe succeeded, so a public
        // repository with a bad token is rejected.
        AccessResult authResult = tryLsRemote(remoteUrl, authProvider);
        if (authResult.success()) {
            if (anonymousResult.success()) {
                // 匿名 + 凭据均可访问：仓库为公开
                log.info("仓库访问验证通过（公开） - remoteUrl={}", new Object[]{remoteUrl});
                return "public";
            }
            // 仅凭据可访问：仓库为私有
            log.info("仓库访问验证通过（凭据认证） - mode={}, remoteUrl={}",
                    new Object[]{creds.getMode(), remoteUrl});
            return "private";
        }

        // 凭据无法访问 → 抛出具体错误
        throwAuthFailure(creds, authResult.failureType());
        // throwAuthFailure 未覆盖的失败类型（如 OTHER）统一抛出兜底错误
        throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库校验失败，请稍后重试");
    }

    /**
     * Proves a file exists by cloning only the requested branch at depth 1 into a temporary
     * directory; unlike the visibility check there is no anonymous probe, and the token is used
     * directly when present.
     */
    public void validateFileExistsOnBranch(
            String sourceType,
            String baseUrl,
            String repositoryName,
            String branch,
            String filePath,
            RepositoryAuthCredentials credentials
    ) {
        GitProviderAdapter provider = resolveProvider(sourceType);
        String resolvedBaseUrl = provider.normalizeBaseUrl(baseUrl);
        String repo = trimToNull(repositoryName);
        if (repo == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库名称/路径不能为空");
        }
        String targetBranch = trimToNull(branch);
        if (targetBranch == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "分支不能为空");
        }
        String targetFilePath = trimToNull(filePath);
        if (targetFilePath == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "文件路径不能为空");
        }
        String remoteUrl = provider.buildRemoteGitUrl(resolvedBaseUrl, repo);
        RepositoryAuthCredentials creds = credentials != null ? credentials : RepositoryAuthCredentials.anonymous();
        CredentialsProvider authProvider = buildCredentialsProvider(provider, creds);
        // Accepts a short or full branch name, e.g. "main" becomes "refs/heads/main" while
        // "refs/heads/main" is left unchanged; the same ref is used both to limit the clone and to
        // check it out.
        String branchRef = targetBranch.startsWith("refs/heads/")
                ? targetBranch
                : "refs/heads/" + targetBranch;
        // Starts as null so the finally block can tell whether createTempDirectory ever succeeded.
        Path tmpDir = null;
        try {
            tmpDir = Files.createTempDirectory("asdm-workflow-check-");
            CloneCommand cloneCommand = Git.cloneRepository()
                    .setURI(remoteUrl)
                    .setDirectory(tmpDir.toFile())
                    .setCloneAllBranches(false)
                    .setBranchesToClone(List.of(branchRef))
                    .setBranch(branchRef)
                    .setDepth(1);
            if (authProvider != null) {
                cloneCommand.setCredentialsProvider(authProvider);
            }
            // The Git handle is closed by try-with-resources before the finally block removes the
            // directory.
            try (Git ignored = cloneCommand.call()) {
                // 规范化后的路径必须仍位于克隆目录内，防止路径穿越
                Path target = tmpDir.resolve(targetFilePath).normalize();
                // A path such as "../x" normalizes to a location outside tmpDir and fails
                // startsWith, so it gets the same "file not found" message as a missing file or a
                // directory.
                if (!target.startsWith(tmpDir) || !Files.exists(target) || !Files.isRegularFile(target)) {
                    throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Workflow 文件不存在，请检查 Workflow ID 与分支");
                }
            }
        } catch (ApiBusinessException e) {
            // Passes the file-check error through with its own message instead of letting a later
            // clause replace it.
            throw e;
        } catch (TransportException e) {
            // Uses the same keyword classification as the ls-remote probe, but with messages that
            // refer to the workflow file.
            FailureType failureType = classifyTransportFailure(e);
            if (failureType == FailureType.UNAUTHORIZED) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "无权限访问 Workflow 文件，请检查凭据权限");
            }
            if (failureType == FailureType.NOT_FOUND) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Workflow 文件不存在，请检查 Workflow ID 与分支");
            }
            if (failureType == FailureType.NETWORK) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Workflow 文件校验失败：网络请求异常");
            }
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Workflow 文件校验失败，请稍后重试");
        } catch (InvalidRemoteException e) {
            // An invalid remote is reported the same way as an inaccessible repository, because
            // the two cannot be told apart here.
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库不存在，或当前凭据无权限访问该仓库");
        } catch (GitAPIException | IOException e) {
            // Other Git errors and I/O errors, including failure to create the temporary
            // directory, fall back to the generic retry message.
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Workflow 文件校验失败，请稍后重试");
        } finally {
            deleteDirectoryQuietly(tmpDir);
        }
    }

    /**
     * Returns null when there is no token, which both callers treat as anonymous; otherwise the
     * adapter's tokenUsername is the username and the token is the password.
     */
    private CredentialsProvider buildCredentialsProvider(
            GitProviderAdapter provider,
            RepositoryAuthCredentials creds
    ) {
        if (!creds.hasAuthPayload()) {
            return null;
        }
        return new UsernamePasswordCredentialsProvider(provider.tokenUsername(), creds.getToken());
    }

    /**
     * 使用 ls-remote 命令校验仓库可访问性。
     *
     * <p>调用成功视为可访问；失败时按异常类型归类失败原因。</p>
     *
     * @param remoteUrl           远程仓库 URL
     * @param credentialsProvider 凭据提供者，匿名时为 null
     * @return 访问结果（成功 / 失败原因类型）
     */
    private AccessResult tryLsRemote(String remoteUrl, CredentialsProvider credentialsProvider) {
        try {
            // Lists heads only and throws away the result; only whether the call completes
            // matters.
            LsRemoteCommand command = Git.lsRemoteRepository()
                    .setHeads(true)
                    .setTags(false)
                    .setRemote(remoteUrl)
                    .setTimeout(REQUEST_TIMEOUT_SECONDS);
            if (credentialsProvider != null) {
                command.setCredentialsProvider(credentialsProvider);
            }
            command.call();
            return new AccessResult(true, FailureType.NONE);
        } catch (InvalidRemoteException e) {
            log.warn("仓库探测失败 - 无效的远程地址 - remoteUrl={}", new Object[]{remoteUrl}, e);
            // InvalidRemoteException and TransportException extend GitAPIException, so these
            // clauses must come before the broader one to be reached.
            return new AccessResult(false, FailureType.NOT_FOUND);
        } catch (TransportException e) {
            FailureType failureType = classifyTransportFailure(e);
            log.warn("仓库探测传输错误 - remoteUrl={}, type={}", new Object[]{remoteUrl, failureType}, e);
            return new AccessResult(false, failureType);
        } catch (GitAPIException e) {
            log.error("仓库探测Git API错误 - remoteUrl={}", new Object[]{remoteUrl}, e);
            return new AccessResult(false, FailureType.OTHER);
        } catch (Exception e) {
            log.error("仓库探测未知异常 - remoteUrl={}", new Object[]{remoteUrl}, e);
            // Any non-Git exception, such as a runtime error inside JGit, is counted as a network
            // failure.
            return new AccessResult(false, FailureType.NETWORK);
        }
    }

    private FailureType classifyTransportFailure(TransportException e) {
        String msg = e.getMessage();
        // A null message becomes "" and matches no keyword, so it ends as OTHER.
        String lower = msg != null ? msg.toLowerCase(Locale.ROOT) : "";
        // Order decides ties: an authorization keyword wins over later groups, e.g. "403
        // Forbidden: not found" is UNAUTHORIZED rather than NOT_FOUND.
        if (lower.contains("not authorized")
                || lower.contains("auth fail")
                || lower.contains("authentication")
                || lower.contains("forbidden")
                || lower.contains("401")
                || lower.contains("403")) {
            return FailureType.UNAUTHORIZED;
        }
        if (lower.contains("not found") || lower.contains("404")) {
            return FailureType.NOT_FOUND;
        }
        // Matched as plain substrings, so any message mentioning "connection", such as "connection
        // reset", counts as NETWORK.
        if (lower.contains("timeout")
                || lower.contains("connection")
                || lower.contains("resolve")
                || lower.contains("network")
                || lower.contains("ssl")
                || lower.contains("unreachable")) {
            return FailureType.NETWORK;
        }
        return FailureType.OTHER;
    }

    /**
     * 匿名访问失败时抛出错误（anonymous 模式，未提供任何 token）。
     * 鉴权失败或仓库不存在时提示"不可匿名访问"；
     * 网络异常时提示网络请求异常；其他情况给出兜底错误提示。
     */
    private void throwAnonymousFailure(FailureType failureType) {
        if (failureType == FailureType.NOT_FOUND || failureType == FailureType.UNAUTHORIZED) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库不可匿名访问，请填写访问 Token");
        }
        if (failureType == FailureType.NETWORK) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库校验失败：网络请求异常");
        }
        throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库校验失败，请稍后重试");
    }

    /**
     * Returns normally for OTHER and NONE, which is why the caller must throw its own fallback
     * right after calling it.
     */
    private void throwAuthFailure(RepositoryAuthCredentials creds, FailureType failureType) {
        if (failureType == FailureType.UNAUTHORIZED) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Token 无效或无权限访问该仓库");
        }
        if (failureType == FailureType.NOT_FOUND) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库不存在，或当前凭据无权限访问该仓库");
        }
        if (failureType == FailureType.NETWORK) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库校验失败：网络请求异常");
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT to match the constructor's keys, e.g. " ABC " looks
     * up "abc"; the error message shows the raw input.
     */
    private GitProviderAdapter resolveProvider(String sourceType) {
        String source = trimToNull(sourceType);
        if (source == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "仓库源类型不能为空");
        }
        GitProviderAdapter adapter = providerBySource.get(source.toLowerCase(Locale.ROOT));
        if (adapter == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "不支持的仓库源类型: " + sourceType);
        }
        return adapter;
    }

    /**
     * Null or whitespace-only input becomes null, e.g. "  " gives null and " a/b " gives "a/b", so
     * one null check covers both cases.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private void deleteDirectoryQuietly(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        // 按路径深度倒序删除，先删子项再删目录
        try (var stream = Files.walk(path)) {
            // Sorts by descending path depth so files and subfolders are deleted before their
            // parent; a failed delete is ignored, which leaves the parent non-empty so its delete
            // fails silently too.
            stream.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * Result of one probe: success with NONE, or failure with the classified kind.
     */
    private record AccessResult(boolean success, FailureType failureType) {
    }
}
