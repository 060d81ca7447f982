/*
 * Finds the toolset whose registry lists a given slash command and returns that toolset's files
 * packed into one in-memory ZIP archive. queryAndDownloadToolset walks the project's active
 * repositories in order. For each one, findToolsetContent reads the toolsets registry and picks a
 * matching entry. The first match has its repository entity loaded for the token.
 * fetchToolsetFiles then lists the entry point's directory recursively, downloads each file with
 * fetchFileContent and writes it into the archive under a path relative to the entry point. All
 * downloads share one HttpClient built in the constructor.
 */
package ai.jaltetro.admin.core.service.mcp;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.repo.AssetRepositoryDTO;
import ai.jaltetro.admin.core.dto.repo.GitHubFileItem;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistryItem;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.service.repo.AssetRepositoryService;
import ai.jaltetro.admin.core.service.repo.GitHubRepoService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Service;

/**
 * MCP工具集服务
 * 负责根据slash命令查询可用的工具集，并从GitHub下载相关文件
 */
@Service
public class McpToolsetService {
    private static final LoggerUtil log = LoggerUtil.of(McpToolsetService.class);
    
    /**
     * Per-request timeout for each file download. The client's connect timeout is set on its own
     * in the constructor.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);
    
    // 内置Toolsets路径常量
    private static final String TOOLSETS_PATH = "asdm-core-assets/toolsets";
    
    private final AssetRepositoryService assetRepositoryService;
    private final GitHubRepoService gitHubRepoService;
    private final AssetRepositoryRepository assetRepositoryRepository;
    /**
     * Built once and reused for every file download, so each ZIP is fetched over the same client.
     */
    private final HttpClient httpClient;
    
    public McpToolsetService(
            AssetRepositoryService assetRepositoryService,
            GitHubRepoService gitHubRepoService,
            AssetRepositoryRepository assetRepositoryRepository) {
        this.assetRepositoryService = assetRepositoryService;
        this.gitHubRepoService = gitHubRepoService;
        this.assetRepositoryRepository = assetRepositoryRepository;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }
    
    /**
     * 查询并下载工具集文件
     * 
     * @param slashCommand slash命令(如 "/asdm-build")
     * @param projectUid 项目UID
     * @return ZIP文件的字节数组
     */
    public byte[] queryAndDownloadToolset(String slashCommand, String projectUid) {
        log.info("查询工具集中: slashCommand={}", new Object[]{slashCommand}, new LogTag("project_uid", projectUid));

        // 1. 查询项目或组织可用的仓库列表
        List<AssetRepositoryDTO> repositories = queryProjectRepositories(projectUid);
        log.info("找到{}个仓库列表", new Object[]{repositories.size()}, new LogTag("project_uid", projectUid));
        
        // 2. 遍历仓库，查找包含匹配slash命令的工具集
        for (AssetRepositoryDTO repo : repositories) {
            // Any exception thrown for one repository is logged and swallowed so the next
            // repository is tried. This covers a registry read, a missing entity or a failed file
            // download.
            try {
                ToolsetsRegistryItem matchedToolset = findToolsetContent(repo, slashCommand);
                if (matchedToolset != null) {
                    log.info("找到匹配的工具集: {} in repository {}",
                            new Object[]{matchedToolset.getName(), repo.getRepositoryName()});
                    
                    // 获取仓库实体（需要包含token）
                    AssetRepository repoEntity = getRepositoryEntity(repo.getId());
                    
                    // 3. 下载工具集目录中的所有文件并压缩
                    String entryPoint = matchedToolset.getEntryPoint();
                    // Returns on the first repository with a match, so later repositories are
                    // never consulted even if they list the same command.
                    return fetchToolsetFiles(repo, repoEntity, entryPoint);
                }
            } catch (Exception e) {
                log.warn("从仓库获取工具集失败 {}: {}", new Object[]{repo.getRepositoryName(), e.getMessage()});
            }
        }
        // Reached when no repository matched the command, or every matching repository failed
        // while building its archive.
        throw new ApiBusinessException(ErrorCode.NOT_FOUND, "Toolset not found for slash command: " + slashCommand);
    }
    
    /**
     * 查询项目可用的仓库列表
     */
    private List<AssetRepositoryDTO> queryProjectRepositories(String projectUid) {
        // Only repositories whose status is "Active" in the project's scope are searched; list
        // order decides which match wins.
        return assetRepositoryService.findByScope(null, projectUid, "Active");
    }
    
    /**
     * 从仓库获取工具集注册表并查找匹配的内容
     */
    private ToolsetsRegistryItem findToolsetContent(AssetRepositoryDTO repo, String slashCommand) {
        // Every failure here is reduced to null, which the caller treats the same as "no match"
        // and moves on.
        try {
            // 使用GitHubRepoService获取工具集注册表
            ToolsetsRegistry registry = gitHubRepoService.getToolsetsRegistryTyped(
                    repo.getBaseUrl(),
                    repo.getRepositoryName(),
                    null,
                    repo.getDefaultBranch());
            
            // A missing registry or a registry with no toolsets list counts as no match rather
            // than an error.
            if (registry == null || registry.getToolsets() == null) {
                log.warn("仓库中未找到工具集注册表 {}", new Object[]{repo.getRepositoryName()});
                return null;
            }

            // 查找包含匹配slash命令的工具集
            return registry.getToolsets().stream()
                    .filter(toolset ->
                            toolset.getCommands() != null &&
                                    toolset.getCommands().contains(slashCommand))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            log.error("获取工具集注册表失败 {}", new Object[]{repo.getRepositoryName()}, e);
            return null;
        }
    }
    
    /**
     * 下载工具集目录中的所有文件并压缩为ZIP
     */
    private byte[] fetchToolsetFiles(AssetRepositoryDTO repo, AssetRepository repoEntity,
                                      String entryPoint) {
        try {
            // 使用GitHubRepoService获取目录信息
            String toolsetDirPath = TOOLSETS_PATH + "/" + entryPoint;
            
            // The listing is made with the repository name, the directory under TOOLSETS_PATH and
            // the entity's token. The DTO's base URL and branch are not passed here.
            List<GitHubFileItem> files =
                    gitHubRepoService.getDirectoryContentsRecursive(
                            repo.getRepositoryName(),
                            toolsetDirPath,
                            repoEntity.getToken()
                    );
            
            // An empty directory is a NOT_FOUND error; inside the caller's loop it only causes the
            // next repository to be tried.
            if (files == null || files.isEmpty()) {
                throw new ApiBusinessException(ErrorCode.NOT_FOUND, "No files found in toolset directory: " + entryPoint);
            }
            
            log.info("从工具集目录 {} 获取 {} 个文件", new Object[]{entryPoint, files.size()});
            
            // 创建ZIP文件
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Try-with-resources closes the ZIP stream before baos.toByteArray() runs. Closing
            // writes the archive's central directory, so reading the bytes inside the block would
            // give an incomplete ZIP.
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                for (GitHubFileItem file : files) {
                    // 获取文件内容
                    byte[] fileContent = fetchFileContent(file.getDownloadUrl(), repoEntity.getToken());
                    
                    // 计算ZIP条目路径（相对于toolset目录）
                    String zipEntryPath;
                    // Entry paths are made relative to the entry point. For entryPoint "build" and
                    // path "asdm-core-assets/toolsets/build/a/b.md", the else branch cuts after
                    // the first "build" and gives "/a/b.md". The slash strip below then turns it
                    // into "a/b.md".
                    if (file.getPath().startsWith(entryPoint)) {
                        zipEntryPath = file.getPath().substring(entryPoint.length());
                    } else {
                        // 否则截取entryPoint之后的部分
                        zipEntryPath = file.getPath().substring(file.getPath().indexOf(entryPoint) + entryPoint.length());
                    }
                    
                    // 去掉开头的/
                    if (zipEntryPath.startsWith("/")) {
                        // Leading slashes are removed so entries are stored as relative paths
                        // inside the archive.
                        zipEntryPath = zipEntryPath.substring(1);
                    }
                    
                    // 添加到ZIP文件
                    ZipEntry zipEntry = new ZipEntry(zipEntryPath);
                    // Each entry must be opened, written and closed in this order before the next
                    // putNextEntry call.
                    zos.putNextEntry(zipEntry);
                    zos.write(fileContent);
                    zos.closeEntry();
                    
                    log.debug("添加文件到ZIP压缩包:{}", new Object[]{zipEntryPath});
                }
            }
            
            log.info("成功创建包含{}个文件的ZIP文件", new Object[]{files.size()});
            // The whole archive lives in memory, so its size grows with the total size of the
            // toolset's files.
            return baos.toByteArray();
        } catch (IOException e) {
            log.error("创建ZIP文件失败", e);
            // Only IOException from ZIP writing is mapped here. An ApiBusinessException from
            // fetchFileContent or the empty-directory check passes through unchanged.
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Failed to create ZIP file: " + e.getMessage());
        }
    }
    
    /**
     * 获取文件内容
     */
    private byte[] fetchFileContent(String url, String token) {
        try {
            // Each file is fetched with a plain GET on its download URL under the shared request
            // timeout.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "ASDM-Admin-Service")
                    .GET()
                    .timeout(HTTP_TIMEOUT);
            
            // The Bearer header is added only for a non-null, non-empty token; otherwise the
            // request is sent without authorization.
            if (token != null && !token.isEmpty()) {
                requestBuilder.header("Authorization", "Bearer " + token);
            }
            
            HttpRequest request = requestBuilder.build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers
                    .ofByteArray());
            
            // Any status other than exactly 200 is turned into an IOException. The catch below
            // wraps it as INTERNAL_ERROR.
            if (response.statusCode() != 200) {
                log.error("从 {} 获取文件失败，HTTP状态：{}", new Object[]{url, response.statusCode()});
                throw new IOException("Failed to fetch file: HTTP " + response.statusCode());
            }
            return response.body();
        } catch (Exception e) {
            log.error("获取文件内容失败 {}", new Object[]{url}, e);
            // Network errors, timeouts, interruption and bad status all leave this method as
            // ApiBusinessException with INTERNAL_ERROR.
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Failed to fetch file: " + e.getMessage());
        }
    }
    
    /**
     * 根据ID获取仓库实体（包含token）
     */
    private AssetRepository getRepositoryEntity(Long id) {
        // The entity is loaded by the DTO's id because the token used for listing and downloading
        // comes from the entity.
        return assetRepositoryRepository.findById(id)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Repository not found with ID: " + id));
    }
}
