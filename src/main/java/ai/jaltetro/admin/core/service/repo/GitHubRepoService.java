/*
 * Lists and reads files in GitHub repositories through the REST contents API and parses the asset
 * registries into maps or typed objects. Public methods go through getFileList or readFile, which
 * wrap their work in cached; on a miss, contentsUrl builds the request URL and send performs the
 * GET. Every result is stored in one shared concurrent map under a key made of repository, kind,
 * path, branch or recursive flag, and token. The async variants run the same synchronous code with
 * CompletableFuture.supplyAsync. Failures surface as ApiBusinessException, wrapped in a
 * CompletionException when an async result is joined.
 */
package ai.jaltetro.admin.core.service.repo;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.repo.GitHubFileItem;
import ai.jaltetro.admin.core.dto.repo.McpRegistry;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistry;
import ai.jaltetro.admin.core.dto.repo.SpecsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.enums.AssetConfigTypeEnum;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * GitHub client for repository listings and asset registries, built on the REST contents API
 * (GET /repos/{owner}/{repo}/contents/{path}). Registries live at
 * asdm-core-assets/<type>/<type>-registry.json; the platform's own ones are read from the
 * a-sdm/asdm-core-assets repository. Answers are cached for five minutes per repository.
 * The API base URL comes from app.github.api-base-url (default https://api.github.com).
 * A missing repository or path fails with NOT_FOUND, any other failure with INTERNAL_ERROR.
 */
@Service
public class GitHubRepoService {

    private static final LoggerUtil log = LoggerUtil.of(GitHubRepoService.class);

    private static final String CORE_ASSETS_REPO = "a-sdm/asdm-core-assets";
    /**
     * The contexts registry path is fixed here; the other registries derive their paths from
     * AssetConfigTypeEnum.
     */
    private static final String CONTEXTS_REGISTRY_PATH = "asdm-core-assets/contexts/contexts-registry.json";
    private static final Duration CACHE_TTL = Duration.ofMinutes(5);
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);

    private final String apiBaseUrl;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    // Keys start with "<owner>/<repo>:" so clearCache can drop one repository's entries.
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public GitHubRepoService(@Value("${app.github.api-base-url:https://api.github.com}") String apiBaseUrl,
                             ObjectMapper objectMapper) {
        // Trailing slashes are removed so contentsUrl can append "/repos/..." without doubling
        // them.
        this.apiBaseUrl = apiBaseUrl.replaceAll("/+$", "");
        this.objectMapper = objectMapper;
        // Normal redirect following, so download URLs that redirect are fetched through to their
        // target.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(HTTP_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public CompletableFuture<List<GitHubFileItem>> getCoreAssetsFileListAsync(String path, boolean recursive) {
        // No executor is given, so the work runs on the common ForkJoinPool and blocks a pool
        // thread for each HTTP call.
        return CompletableFuture.supplyAsync(() -> getFileList(CORE_ASSETS_REPO, path, recursive, null));
    }

    public CompletableFuture<List<GitHubFileItem>> getFileListAsync(String owner, String repo, String path,
                                                                    boolean recursive) {
        // owner and repo are joined without checks; contentsUrl rejects the result unless it is
        // exactly owner/name.
        return CompletableFuture.supplyAsync(() -> getFileList(owner + "/" + repo, path, recursive, null));
    }

    /**
     * All files below path (directories are walked, not listed), read with the given token.
     */
    public List<GitHubFileItem> getDirectoryContentsRecursive(String repositoryName, String path, String token) {
        // Runs synchronously on the caller's thread. The token is part of the cache key, so each
        // token gets its own cached listing.
        return getFileList(repositoryName, path, true, token);
    }

    /**
     * Null clears everything; otherwise only the entries of that repository, e.g.
     * "a-sdm/asdm-core-assets".
     */
    public void clearCache(String repo) {
        if (repo == null) {
            cache.clear();
        } else {
            // Matching on repo + ":" stops "a/b" from also clearing "a/bc".
            cache.keySet().removeIf(key -> key.startsWith(repo + ":"));
        }
        log.info("已清理GitHub缓存: {}", new Object[]{repo == null ? "all" : repo});
    }

    public CompletableFuture<Map<String, Object>> getToolsetsRegistryAsync() {
        return registryMapAsync(registryPath(AssetConfigTypeEnum.TOOLSETS));
    }

    public CompletableFuture<Map<String, Object>> getSpecsRegistryAsync() {
        return registryMapAsync(registryPath(AssetConfigTypeEnum.SPECS));
    }

    public CompletableFuture<Map<String, Object>> getSkillsRegistryAsync() {
        return registryMapAsync(registryPath(AssetConfigTypeEnum.SKILLS));
    }

    public CompletableFuture<Map<String, Object>> getMcpsRegistryAsync() {
        return registryMapAsync(registryPath(AssetConfigTypeEnum.MCPS));
    }

    public CompletableFuture<Map<String, Object>> getContextsRegistryAsync() {
        return registryMapAsync(CONTEXTS_REGISTRY_PATH);
    }

    public CompletableFuture<ToolsetsRegistry> getToolsetsRegistryTypedAsync() {
        // The typed and map variants read through the same cache key, so they share one download;
        // only the JSON parse differs, and it runs on every call.
        return CompletableFuture.supplyAsync(() -> parse(
                readFile(CORE_ASSETS_REPO, registryPath(AssetConfigTypeEnum.TOOLSETS), null, null),
                ToolsetsRegistry.class));
    }

    public CompletableFuture<SpecsRegistry> getSpecsRegistryTypedAsync() {
        return CompletableFuture.supplyAsync(() -> parse(
                readFile(CORE_ASSETS_REPO, registryPath(AssetConfigTypeEnum.SPECS), null, null),
                SpecsRegistry.class));
    }

    public CompletableFuture<SkillsRegistry> getSkillsRegistryTypedAsync() {
        return CompletableFuture.supplyAsync(() -> parse(
                readFile(CORE_ASSETS_REPO, registryPath(AssetConfigTypeEnum.SKILLS), null, null),
                SkillsRegistry.class));
    }

    public CompletableFuture<McpRegistry> getMcpsRegistryTypedAsync() {
        return CompletableFuture.supplyAsync(() -> parse(
                readFile(CORE_ASSETS_REPO, registryPath(AssetConfigTypeEnum.MCPS), null, null),
                McpRegistry.class));
    }

    /**
     * The toolsets registry of an asset repository on GitHub. baseUrl is the repository's web
     * host and only logged: requests go to the configured API base URL. A null branch reads the
     * default branch.
     */
    public ToolsetsRegistry getToolsetsRegistryTyped(String baseUrl, String repositoryName, String token,
                                                     String branch) {
        log.info("读取仓库工具集注册表: {} {} {}", new Object[]{baseUrl, repositoryName, branch});
        // Unlike the core-asset getters, token and branch go into the cache key, so each pair is
        // cached on its own.
        return parse(readFile(repositoryName, registryPath(AssetConfigTypeEnum.TOOLSETS), token, branch),
                ToolsetsRegistry.class);
    }

    private static String registryPath(AssetConfigTypeEnum type) {
        return type.getDirectoryPath() + "/" + type.getRegistryFileName();
    }

    private CompletableFuture<Map<String, Object>> registryMapAsync(String path) {
        // The anonymous TypeReference subclass keeps the Map<String, Object> type for Jackson.
        return CompletableFuture.supplyAsync(
                () -> parse(readFile(CORE_ASSETS_REPO, path, null, null), new TypeReference<Map<String, Object>>() {
                }));
    }

    private List<GitHubFileItem> getFileList(String repository, String path, boolean recursive, String token) {
        // Normalizing first makes "/a/" and "a" share one cache entry; null means the repository
        // root.
        String dir = trimSlashes(path);
        // A null token shows up as the text "null" in the key.
        String key = repository + ":list:" + dir + ":" + recursive + ":" + token;
        return cached(key, () -> {
            // A non-recursive listing returns one level, directory entries included.
            if (!recursive) {
                return listDirectory(repository, dir, token);
            }
            List<GitHubFileItem> files = new ArrayList<>();
            // Breadth-first walk with one API call per directory; directories are queued, not
            // returned. A path naming a file lists just that file.
            Deque<String> dirs = new ArrayDeque<>();
            dirs.add(dir);
            while (!dirs.isEmpty()) {
                for (GitHubFileItem item : listDirectory(repository, dirs.poll(), token)) {
                    if ("dir".equals(item.getType())) {
                        dirs.add(item.getPath());
                    } else {
                        files.add(item);
                    }
                }
            }
            // The cached list is an unmodifiable copy, so callers cannot change what later callers
            // receive.
            return List.copyOf(files);
        });
    }

    /**
     * One contents call; a path naming a file gives that single file.
     */
    private List<GitHubFileItem> listDirectory(String repository, String dir, String token) {
        // Used only in error messages, such as the NOT_FOUND text.
        String what = dir.isEmpty() ? repository : repository + "/" + dir;
        JsonNode body = getJson(contentsUrl(repository, dir, null), token, what);
        List<GitHubFileItem> items = new ArrayList<>();
        // A directory answers with an array and a file with a single object; wrapping the object
        // lets both go through one loop.
        for (JsonNode node : body.isArray() ? body : List.of(body)) {
            GitHubFileItem item = new GitHubFileItem();
            // Missing fields become null, and a missing size becomes 0.
            item.setName(node.path("name").asText(null));
            item.setPath(node.path("path").asText(null));
            item.setType(node.path("type").asText(null));
            item.setSize(node.path("size").asLong(0));
            // Only a textual download_url is kept; JSON null, as for directories, gives null.
            item.setDownloadUrl(node.path("download_url").isTextual() ? node.get("download_url").asText() : null);
            items.add(item);
        }
        return List.copyOf(items);
    }

    private String readFile(String repository, String path, String token, String branch) {
        // The branch is in the key, so different refs of the same path are cached separately.
        String key = repository + ":file:" + path + ":" + branch + ":" + token;
        return cached(key, () -> {
            JsonNode file = getJson(contentsUrl(repository, path, branch), token, repository + "/" + path);
            if ("base64".equals(file.path("encoding").asText()) && file.path("content").isTextual()) {
                // The MIME decoder skips the line breaks GitHub puts inside base64 content, which
                // the basic decoder would reject.
                byte[] bytes = Base64.getMimeDecoder().decode(file.get("content").asText());
                return new String(bytes, StandardCharsets.UTF_8);
            }
            // Files over 1 MB come without content; their raw download URL is fetched instead.
            String downloadUrl = file.path("download_url").asText(null);
            // Reached when there is neither base64 content nor a download URL.
            if (downloadUrl == null) {
                throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "GitHub returned no content for " + path);
            }
            // The raw file is fetched with the same token and headers, and its body is returned as
            // text without JSON parsing.
            return send(downloadUrl, token, repository + "/" + path);
        });
    }

    private String contentsUrl(String repository, String path, String branch) {
        // Accepts exactly one slash with no whitespace: "a-sdm/asdm-core-assets" passes, while
        // "a-sdm" or "a/b/c" fail with BAD_REQUEST. This runs inside the loader, so the failure is
        // not cached.
        if (repository == null || !repository.matches("[^/\\s]+/[^/\\s]+")) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Repository must be <owner>/<name>: " + repository);
        }
        StringBuilder url = new StringBuilder(apiBaseUrl).append("/repos/").append(repository).append("/contents");
        // Empty segments are skipped, so "a//b" becomes contents/a/b. Spaces become "%20" rather
        // than the form-style "+".
        for (String segment : trimSlashes(path).split("/")) {
            if (!segment.isEmpty()) {
                url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        if (branch != null && !branch.isBlank()) {
            url.append("?ref=").append(URLEncoder.encode(branch, StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    private JsonNode getJson(String url, String token, String what) {
        try {
            // A body that is not JSON becomes INTERNAL_ERROR.
            return objectMapper.readTree(send(url, token, what));
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Invalid GitHub response for " + what);
        }
    }

    private String send(String url, String token, String what) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "ASDM-Admin-Service")
                .timeout(HTTP_TIMEOUT)
                .GET();
        // Empty tokens are skipped, but a blank token made of spaces is still sent.
        if (token != null && !token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response;
        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("请求GitHub失败: {}", new Object[]{url}, e);
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Failed to reach GitHub: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Interrupted while calling GitHub");
        }
        // Only 404 maps to NOT_FOUND; any other non-200 status, including auth failures and
        // unfollowed redirects, gives INTERNAL_ERROR.
        if (response.statusCode() == 404) {
            throw new ApiBusinessException(ErrorCode.NOT_FOUND, "Not found on GitHub: " + what);
        }
        if (response.statusCode() != 200) {
            log.warn("GitHub返回HTTP {}: {}", new Object[]{response.statusCode(), url});
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR,
                    "GitHub returned HTTP " + response.statusCode() + " for " + what);
        }
        return response.body();
    }

    private <T> T parse(String json, Class<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Invalid registry JSON: " + e.getMessage());
        }
    }

    private <T> T parse(String json, TypeReference<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Invalid registry JSON: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T cached(String key, Supplier<T> loader) {
        // Expired entries stay in the map until their key is loaded again or clearCache runs.
        // There is no lock, so two callers missing at once both load and the later put wins.
        CacheEntry entry = cache.get(key);
        if (entry != null && entry.expiresAt().isAfter(Instant.now())) {
            return (T) entry.value();
        }
        // A loader that throws stores nothing, so failures are retried on the next call instead of
        // being cached.
        T value = loader.get();
        // Expiry counts from when loading finished, not from when the request started.
        cache.put(key, new CacheEntry(value, Instant.now().plus(CACHE_TTL)));
        return value;
    }

    private static String trimSlashes(String path) {
        // Trims whitespace, then leading and trailing slashes: " /a/b/ " becomes "a/b". Null
        // becomes "", the repository root.
        return path == null ? "" : path.trim().replaceAll("^/+|/+$", "");
    }

    /**
     * The value is stored as Object and cast back in cached. The ":list:" and ":file:" parts of
     * the key keep lists and strings from colliding.
     */
    private record CacheEntry(Object value, Instant expiresAt) {
    }
}
