/*
 * Reads asset registries from GitLab projects through the GitLab v4 REST API, for repositories
 * whose stored record (looked up by id) gives the base URL, project name, default branch and
 * optional access token. Listing walks the recursive tree of a config type's directory page by
 * page. Fetching a registry first lists that directory, picks the entry named as the type's
 * registry file, then downloads its raw content. That JSON is turned into a generic map, a typed
 * registry DTO on a background future, or a list of registry info entities, and the class reports
 * "gitlab" as the source type the strategy factory selects it by.
 */
package ai.jaltetro.admin.core.service.repo.repositoryStrategy;

import ai.jaltetro.admin.core.dto.repo.McpRegistry;
import ai.jaltetro.admin.core.dto.repo.RepositoryFileItem;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistry;
import ai.jaltetro.admin.core.dto.repo.SpecsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.enums.AssetConfigTypeEnum;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so that the factory's injected strategy list includes it.
 */
@Component
public class GitLabRepositoryStrategy implements RepositoryStrategy {

    private static final LoggerUtil log = LoggerUtil.of(GitLabRepositoryStrategy.class);

    /**
     * Looks up the stored repository record by id; every method that needs it reloads it per call,
     * with nothing cached.
     */
    @Autowired
    private AssetRepositoryRepository repositoryRepository;

    /**
     * Project-scoped API root; the project id is appended after it as one URL-encoded path
     * segment.
     */
    private static final String GITLAB_API_BASE = "https://gitlab.com/api/v4/projects";
    /**
     * Host used only to build browser-style raw download links for tree entries, never for API
     * calls.
     */
    private static final String GITLAB_RAW_CONTENT_BASE = "https://gitlab.com";

    /**
     * One client shared by every request of this bean: a 30-second connect timeout, redirects
     * followed except from HTTPS to HTTP, and HTTP/2 preferred with fallback to HTTP/1.1.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .version(HttpClient.Version.HTTP_2)
            .build();

    /**
     * Default Jackson mapper; with no target class it maps JSON objects to Map and arrays to List.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public List<RepositoryFileItem> getDirectoryContents(Long repositoryId, AssetConfigTypeEnum configType, String branch) {
        // Throws IllegalArgumentException before any request if the id is unknown.
        AssetRepository repository = getRepository(repositoryId);
        String projectId = extractProjectId(repository.getBaseUrl(), repository.getRepositoryName());
        // A null branch falls back to the repository's default branch.
        String targetBranch = branch != null ? branch : repository.getDefaultBranch();

        try {
            // URL编码项目路径
            String encodedProjectId = URLEncoder.encode(projectId, StandardCharsets.UTF_8);
            // Encoding turns the slash in a namespaced id such as group/repo into %2F, so GitLab
            // reads it as one path segment; the directory path is encoded the same way for the
            // query.
            String encodedPath = URLEncoder.encode(configType.getDirectoryPath(), StandardCharsets.UTF_8);

            // The tree is read page by page (at most 100 entries each); X-Next-Page is blank on the
            // last page.
            List<RepositoryFileItem> items = new ArrayList<>();
            // Page numbers stay strings because they are copied straight from the response header.
            String page = "1";
            while (!page.isEmpty()) {
                // GitLab API路径参数支持URL编码
                String url = String.format("%s/%s/repository/tree?ref=%s&path=%s&recursive=true&per_page=100&page=%s",
                        GITLAB_API_BASE, encodedProjectId, targetBranch, encodedPath, page);

                HttpRequest.Builder builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .header("Accept", "application/json")
                        .GET()
                        .timeout(Duration.ofSeconds(30));

                if (repository.getToken() != null && !repository.getToken().isEmpty()) {
                    builder.header("PRIVATE-TOKEN", repository.getToken());
                }

                HttpResponse<String> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    items.addAll(parseGitLabResponse(response.body(), projectId, targetBranch));
                    // A missing header is treated like a blank one, so the loop also ends when
                    // GitLab omits it.
                    page = response.headers().firstValue("X-Next-Page").orElse("");
                } else if (response.statusCode() == 404) {
                    // A 404 on any page returns an empty list, dropping the entries gathered from
                    // earlier pages.
                    return new ArrayList<>();
                } else {
                    // Any other status ends the listing with an unchecked exception that is not
                    // caught below, since the catch covers only I/O and interrupt failures.
                    throw new RuntimeException("GitLab API error: " + response.statusCode());
                }
            }
            return items;

        } catch (IOException | InterruptedException e) {
            // Only an interrupt sets the thread's interrupt flag again.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Both cases are rethrown unchecked with the original cause kept.
            throw new RuntimeException("Failed to fetch directory: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> getRegistryJson(Long repositoryId, AssetConfigTypeEnum configType, String branch) {
        // Any failure, including an unknown repository id, a missing registry file or invalid
        // JSON, is rethrown as one unchecked exception.
        try {
            String jsonContent = fetchRegistryContent(repositoryId, configType, branch);
            // The top-level JSON value must be an object for this to yield a Map.
            return objectMapper.readValue(jsonContent, Map.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse registry JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public CompletableFuture<ToolsetsRegistry> getToolsetsRegistryAsync(Long repositoryId, String branch) {
        // Runs on the common fork-join pool because no executor is passed; any exception is logged
        // and replaced by the empty registry, so the future completes normally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String json = fetchRegistryContent(repositoryId, AssetConfigTypeEnum.TOOLSETS, branch);
                return objectMapper.readValue(json, ToolsetsRegistry.class);
            } catch (Exception e) {
                log.error("加载工具集注册表失败", e);
                return ToolsetsRegistry.empty();
            }
        });
    }

    @Override
    public CompletableFuture<SpecsRegistry> getSpecsRegistryAsync(Long repositoryId, String branch) {
        // Same pattern as the toolsets loader, reading the SPECS directory into a SpecsRegistry.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String json = fetchRegistryContent(repositoryId, AssetConfigTypeEnum.SPECS, branch);
                return objectMapper.readValue(json, SpecsRegistry.class);
            } catch (Exception e) {
                log.error("加载规格注册表失败", e);
                return SpecsRegistry.empty();
            }
        });
    }

    @Override
    public CompletableFuture<McpRegistry> getMcpsRegistryAsync(Long repositoryId, String branch) {
        // Same pattern again, reading the MCPS directory into an McpRegistry.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String json = fetchRegistryContent(repositoryId, AssetConfigTypeEnum.MCPS, branch);
                return objectMapper.readValue(json, McpRegistry.class);
            } catch (Exception e) {
                log.error("加载MCP注册表失败", e);
                return McpRegistry.empty();
            }
        });
    }

    @Override
    public CompletableFuture<SkillsRegistry> getSkillsRegistryAsync(Long repositoryId, String branch) {
        // Same pattern again, reading the SKILLS directory into a SkillsRegistry.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String json = fetchRegistryContent(repositoryId, AssetConfigTypeEnum.SKILLS, branch);
                return objectMapper.readValue(json, SkillsRegistry.class);
            } catch (Exception e) {
                log.error("加载技能注册表失败", e);
                return SkillsRegistry.empty();
            }
        });
    }

    @Override
    public String getRepositorySourceType() {
        // The factory lower-cases this value before using it as its lookup key.
        return "gitlab";
    }

    @Override
    public List<AssetRegistryInfoEntity> getRegistryContents(Long repositoryId, AssetConfigTypeEnum configType, String branch) {
        // This lookup sits outside the try, so an unknown id still throws instead of yielding an
        // empty list.
        AssetRepository repository = getRepository(repositoryId);
        String targetBranch = branch != null ? branch : repository.getDefaultBranch();

        try {
            // The fetch runs with the resolved branch, so the default branch is applied only once
            // here.
            String jsonContent = fetchRegistryContent(repositoryId, configType, targetBranch);
            return parseRegistryContent(jsonContent, configType, repository, targetBranch);
        } catch (Exception e) {
            log.error("获取配置类型：{}对应的注册表内容失败", configType.getConfigTypeCode(), e);
            // Any fetch or parse error, including a value of the wrong type inside an item, gives
            // an empty list rather than a partial one.
            return new ArrayList<>();
        }
    }

    /**
     * Maps each element of the type's array to an entity, copying item fields by key; parse errors
     * and failed casts propagate to the caller.
     */
    private List<AssetRegistryInfoEntity> parseRegistryContent(String jsonContent, AssetConfigTypeEnum configType,
                                                        AssetRepository repository, String branch) throws IOException {
        List<AssetRegistryInfoEntity> entities = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> registryMap = objectMapper.readValue(jsonContent, Map.class);

        String itemsKey;
        // Each known type reads its items from the array under its own lowercase key, so SKILLS
        // reads the top-level "skills" array.
        switch (configType) {
            case TOOLSETS:
                itemsKey = "toolsets";
                break;
            case SPECS:
                itemsKey = "specs";
                break;
            case MCPS:
                itemsKey = "mcps";
                break;
            case SKILLS:
                itemsKey = "skills";
                break;
            default:
                log.warn("未知的配置类型：{}", configType);
                return entities;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) registryMap.get(itemsKey);
        // A missing array is logged and gives an empty list; an element that is not a JSON object
        // fails its cast inside the loop.
        if (items == null) {
            log.warn("注册表中未找到指定条目{}", itemsKey);
            return entities;
        }

        extractProjectId(repository.getBaseUrl(), repository.getRepositoryName());

        for (Map<String, Object> item : items) {
            AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();

            // Each cast needs a string or an absent value; a number here throws
            // ClassCastException, which the caller turns into an empty result.
            entity.setRegistryId((String) item.get("id"));
            entity.setGuid((String) item.get("guid"));
            entity.setName((String) item.get("name"));
            entity.setDescription((String) item.get("description"));
            entity.setVersion((String) item.get("version"));

            entity.setEntryPoint((String) item.get("entryPoint"));

            // 私有注册表Commands可能是 Map 或 List 类型，需要兼容处理
            Object commandsObj = item.get("commands");
            // Commands become one comma-joined string: a map contributes its keys in JSON order,
            // so {"build": ..., "test": ...} gives build,test; a list is joined as it is; an empty
            // map or list, or any other type, leaves commands unset.
            if (commandsObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> commandsMap = (Map<String, String>) commandsObj;
                if (!commandsMap.isEmpty()) {
                    entity.setCommands(String.join(",", commandsMap.keySet()));
                }
            } else if (commandsObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> commandsList = (List<String>) commandsObj;
                if (!commandsList.isEmpty()) {
                    entity.setCommands(String.join(",", commandsList));
                }
            } else if (commandsObj instanceof String) {
                entity.setCommands((String) commandsObj);
            }

            // Not a full URL, only the item id with .zip appended, so id weather gives
            // weather.zip.
            entity.setDownloadUrl((String) item.get("id") + ".zip");

            // Entities from this source are always server-level, unshared and unaffiliated, and
            // stored under /_artifacts/ followed by the type's storage path.
            entity.setRegistryLevel("server");
            entity.setConfigType(configType.getConfigTypeCode());
            entity.setPath(String.format("/_artifacts/%s", configType.getStoragePath()));
            entity.setAffiliatedOrganization(null);
            entity.setAffiliatedProject(null);
            entity.setIsShare(false);
            // Creator and updater come from the registry's top level rather than the item, with a
            // fixed platform name when absent.
            entity.setCreatedBy((String) registryMap.getOrDefault("createdBy", "ASDM Platform"));
            entity.setUpdatedBy((String) registryMap.getOrDefault("updatedBy", "ASDM Platform"));
            entity.setDateCreated(parseDateTime((String) item.get("dateCreated")));
            entity.setDateUpdated(parseDateTime((String) item.get("dateUpdated")));

            entities.add(entity);
        }

        return entities;
    }

    /**
     * Missing or unparseable timestamps fall back to the current time, so every entity gets a
     * date; an offset form such as 10:15:30+08:00 keeps the local time as written and drops the
     * offset, and a form without an offset is accepted by the second, ISO_DATE_TIME attempt.
     */
    private LocalDateTime parseDateTime(String dateTimeStr) {
        if (dateTimeStr == null || dateTimeStr.isEmpty()) {
            return LocalDateTime.now();
        }
        try {
            return LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ISO_DATE_TIME);
            } catch (DateTimeParseException ex) {
                log.warn("解析日期时间：{}失败", dateTimeStr);
                return LocalDateTime.now();
            }
        }
    }

    /**
     * Throws IllegalArgumentException when no record has this id.
     */
    private AssetRepository getRepository(Long repositoryId) {
        return repositoryRepository.findById(repositoryId)
                .orElseThrow(() -> new IllegalArgumentException("Repository not found: " + repositoryId));
    }

    private String fetchRegistryContent(Long repositoryId, AssetConfigTypeEnum configType, String branch)
            throws IOException, InterruptedException {

        // The listing is recursive, so the registry file is matched by name anywhere under the
        // type's directory, and the first match in listing order wins.
        List<RepositoryFileItem> files = getDirectoryContents(repositoryId, configType, branch);

        RepositoryFileItem registryFile = files.stream()
                .filter(f -> configType.getRegistryFileName().equals(f.getName()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(configType.getRegistryFileName() + " not found"));

        // The matched entry's full repository path is what the raw-file endpoint needs.
        return getFileContent(repositoryId, registryFile.getPath(), branch);
    }

    private String getFileContent(Long repositoryId, String filePath, String branch)
            throws IOException, InterruptedException {

        AssetRepository repository = getRepository(repositoryId);
        String projectId = extractProjectId(repository.getBaseUrl(), repository.getRepositoryName());
        String targetBranch = branch != null ? branch : repository.getDefaultBranch();

        // URL编码项目路径和文件路径
        String encodedProjectId = URLEncoder.encode(projectId, StandardCharsets.UTF_8);
        // The file path is encoded whole, slashes included, so GitLab sees it as one segment; for
        // example, toolsets/registry.json becomes toolsets%2Fregistry.json.
        String encodedFilePath = URLEncoder.encode(filePath, StandardCharsets.UTF_8);

        String url = String.format("%s/%s/repository/files/%s/raw?ref=%s",
                GITLAB_API_BASE, encodedProjectId, encodedFilePath, targetBranch);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "text/plain")
                .GET()
                .timeout(Duration.ofSeconds(30));

        if (repository.getToken() != null && !repository.getToken().isEmpty()) {
            builder.header("PRIVATE-TOKEN", repository.getToken());
        }

        HttpResponse<String> response = httpClient.send(builder.build(),
                HttpResponse.BodyHandlers.ofString());

        // Only 200 yields content; every other status, 404 included, throws, unlike the listing,
        // which turns a 404 into an empty list.
        if (response.statusCode() == 200) {
            return response.body();
        } else {
            throw new RuntimeException("Failed to fetch file: " + response.statusCode());
        }
    }

    /**
     * The body must be a JSON array of tree entries; name and path are copied, and a browser-style
     * raw link is built from the unencoded project id, branch and path.
     */
    private List<RepositoryFileItem> parseGitLabResponse(String json, String projectId, String branch)
            throws IOException {
        List<RepositoryFileItem> items = new ArrayList<>();
        List<Map<String, Object>> fileList = objectMapper.readValue(json, List.class);

        for (Map<String, Object> item : fileList) {
            RepositoryFileItem fileItem = new RepositoryFileItem();
            fileItem.setName((String) item.get("name"));
            fileItem.setPath((String) item.get("path"));

            // Every tree entry is marked as a file
            fileItem.setType("file");

            String path = (String) item.get("path");
            // For project group/repo, branch main and path toolsets/registry.json, this gives the
            // gitlab.com host followed by /group/repo/-/raw/main/toolsets/registry.json.
            fileItem.setDownloadUrl(String.format("%s/%s/-/raw/%s/%s",
                    GITLAB_RAW_CONTENT_BASE, projectId, branch, path));

            items.add(fileItem);
        }

        return items;
    }

    /**
     * A name that already contains a slash is returned unchanged; otherwise base URL and name are
     * joined and the gitlab.com host prefix is stripped, so a base ending in /group/ with name
     * repo yields group/repo. A null base or another host returns the bare name, and a null or
     * empty name returns null.
     */
    private String extractProjectId(String baseUrl, String repositoryName) {
        if (repositoryName == null || repositoryName.isEmpty()) {
            return null;
        }

        // 如果 repositoryName 包含 "/"，则直接返回（已经是 projectId 格式）
        if (repositoryName.contains("/")) {
            return repositoryName;
        }

        // 否则从 baseUrl 和 repositoryName 组合提取 projectId
        String path = baseUrl != null ? baseUrl.replaceAll("/+$", "") : "";
        path = path.endsWith("/") ? path + repositoryName : path + "/" + repositoryName;

        if (path.startsWith("https://gitlab.com/")) {
            return path.substring("https://gitlab.com/".length());
        }

        // 如果无法解析，则直接返回 repositoryName
        return repositoryName;
    }
}
