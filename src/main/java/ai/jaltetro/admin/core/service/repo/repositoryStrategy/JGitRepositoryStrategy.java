/*
 * Loads asset registry entries from a Git repository with JGit. getRegistryContents looks up the
 * repository record, shallow-clones one branch into a temporary directory and passes the opened
 * repository to getRegistryContentsFromLocal. That method reads the config type's registry JSON,
 * takes the asset ids listed in it, and reads each asset's manifest.json and command .md files
 * straight from the commit tree rather than from the working copy. Manifests are parsed with up to
 * three attempts and mapped to AssetRegistryInfoEntity objects, with defaults filled in for a
 * missing GUID, dates and authors. Failures are logged and become empty lists or skipped items,
 * and the temporary clone is deleted afterwards.
 */
package ai.jaltetro.admin.core.service.repo.repositoryStrategy;

import ai.jaltetro.admin.core.dto.repo.McpRegistry;
import ai.jaltetro.admin.core.dto.repo.RepositoryFileItem;
import ai.jaltetro.admin.core.dto.repo.SkillsRegistry;
import ai.jaltetro.admin.core.dto.repo.SpecsRegistry;
import ai.jaltetro.admin.core.dto.repo.ToolsetManifest;
import ai.jaltetro.admin.core.dto.repo.ToolsetsRegistry;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.enums.AssetConfigTypeEnum;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 基于JGit的仓库策略实现类
 *
 */
@Component
public class JGitRepositoryStrategy implements RepositoryStrategy {

    private static final LoggerUtil log = LoggerUtil.of(JGitRepositoryStrategy.class);
    
    /**
     * Name of the per-asset manifest, read from {directoryPath}/{assetId}/ for every id listed in
     * the registry.
     */
    private static final String MANIFEST_FILE_NAME = "manifest.json";
    
    /**
     * Field-injected and read only by getRepository, to turn a repository id into its stored URL,
     * name, token and default branch.
     */
    @Autowired
    private AssetRepositoryRepository repositoryRepository;
    
    /**
     * Shared mapper, used to read the registry JSON, for the first manifest parse attempt, for the
     * Map fallback and to serialize commands to JSON.
     */
    private final ObjectMapper objectMapper;
    
    public JGitRepositoryStrategy() {
        // Unknown JSON properties are ignored, so a manifest or registry with extra fields still
        // maps onto the DTOs instead of failing.
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public List<RepositoryFileItem> getDirectoryContents(Long repositoryId, AssetConfigTypeEnum configType, String branch) {
        // This strategy supports only the getRegistryContents path, so the directory listing, raw
        // registry JSON and async registry methods all throw.
        throw new UnsupportedOperationException("Use getRegistryContents method for JGit implementation");
    }

    @Override
    public Map<String, Object> getRegistryJson(Long repositoryId, AssetConfigTypeEnum configType, String branch) {
        throw new UnsupportedOperationException("Use getRegistryContents method for JGit implementation");
    }

    @Override
    public CompletableFuture<ToolsetsRegistry> getToolsetsRegistryAsync(Long repositoryId, String branch) {
        throw new UnsupportedOperationException("Use getRegistryContents method for JGit implementation");
    }

    @Override
    public CompletableFuture<SpecsRegistry> getSpecsRegistryAsync(Long repositoryId, String branch) {
        throw new UnsupportedOperationException("Use getRegistryContents method for JGit implementation");
    }

    @Override
    public CompletableFuture<McpRegistry> getMcpsRegistryAsync(Long repositoryId, String branch) {
        throw new UnsupportedOperationException("Use getRegistryContents method for JGit implementation");
    }

    @Override
    public CompletableFuture<SkillsRegistry> getSkillsRegistryAsync(Long repositoryId, String branch) {
        throw new UnsupportedOperationException("Use getRegistryContents method for JGit implementation");
    }

    
    /**
     * 从本地仓库读取注册表内容（不克隆仓库）
     * 
     * @param repositoryId 仓库ID
     * @param configType 配置类型
     * @param git 已打开的本地仓库实例
     * @param branch 分支名称
     * @return 资产注册信息实体列表
     */
    public List<AssetRegistryInfoEntity> getRegistryContentsFromLocal(Long repositoryId, AssetConfigTypeEnum configType,
                                                                       Git git, String branch) {
        // The Git instance stays owned by the caller and is not closed here. Any exception,
        // including a malformed registry, is logged and turned into an empty list.
        try {
            // The registry file is expected at {directoryPath}/{registryFileName} of the config
            // type, resolved against the given branch and falling back to HEAD inside
            // readFileFromGit.
            String registryFileName = configType.getRegistryFileName();
            
            // 读取注册表文件内容
            String registryContent = readFileFromGit(git, configType.getDirectoryPath() + "/" + registryFileName, branch);
            // A missing file and an empty file are treated the same, because readFileFromGit
            // returns null both when the path is absent and when reading fails.
            if (registryContent == null || registryContent.isEmpty()) {
                log.warn("注册表文件未找到或为空: {}/{}", new Object[]{configType.getDirectoryPath(), registryFileName});
                return new ArrayList<>();
            }
            
            // 解析注册表JSON并读取各个资产的清单
            return parseRegistryAndFetchManifests(git, registryContent, configType, branch);
            
        } catch (Exception e) {
            log.error("获取注册表内容失败 - configType={}", new Object[]{configType.getConfigTypeCode()}, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 克隆指定分支的仓库
     * 
     * @param repository 仓库实体
     * @param targetDir 目标目录
     * @param branch 分支名称
     * @return Git实例，失败返回null
     */
    public Git cloneRepository(AssetRepository repository, File targetDir, String branch) {
        // The URL is built from the stored base URL and repository name, and the stored token, if
        // any, becomes the clone credentials. The caller owns the returned Git and must close it.
        // A null return means the clone or reopen failed.
        String remoteUrl = buildRemoteUrl(repository);
        return cloneRepositoryInternal(remoteUrl, targetDir, branch, repository.getToken());
    }
    
    /**
     * 内部克隆方法
     */
    private Git cloneRepositoryInternal(String remoteUrl, File targetDir, String branch, String token) {
        // The clone fetches a single branch at depth 1, so only the tip commit is available, which
        // is enough because all reads go through that commit's tree.
        try {
            Git.cloneRepository()
                .setURI(remoteUrl)
                .setDirectory(targetDir)
                .setCloneAllBranches(false)
                .setBranch(branch)  // 只克隆指定分支
                .setDepth(1)  // 浅克隆，只获取最新提交
                .setCredentialsProvider(createCredentialsProvider(token))
                .setTransportConfigCallback(transport -> {
                    // JGit's transport timeout is in seconds, so a stalled fetch is abandoned
                    // after one minute and then reported through the TransportException branch.
                    transport.setTimeout(60); // 60秒超时
                })
                .call()
                .close();
                
            // The Git returned by call() is closed; the directory is reopened and that instance
            // is what the caller gets.
            return Git.open(targetDir);
            
        } catch (InvalidRemoteException e) {
            // Each failure kind is logged separately but all return null, so callers have to
            // null-check rather than catch.
            log.error("无效的远程仓库地址 - url={}", new Object[]{remoteUrl}, e);
            return null;
        } catch (TransportException e) {
            log.error("克隆仓库时传输错误 - url={}", new Object[]{remoteUrl}, e);
            return null;
        } catch (GitAPIException e) {
            log.error("克隆仓库时Git API错误 - url={}", new Object[]{remoteUrl}, e);
            return null;
        } catch (IOException e) {
            log.error("打开克隆的仓库时IO错误", e);
            return null;
        }
    }
    
    /**
     * getRepository runs before the try block, so an unknown repository id throws
     * IllegalArgumentException to the caller instead of returning an empty list.
     */
    @Override
    public List<AssetRegistryInfoEntity> getRegistryContents(Long repositoryId, AssetConfigTypeEnum configType, String branch) {
        // 获取仓库信息
        AssetRepository repository = getRepository(repositoryId);
        // A null branch falls back to the repository's default branch, and that same name is used
        // both for the clone and for resolving the commit afterwards.
        String targetBranch = branch != null ? branch : repository.getDefaultBranch();
        
        Path tempDir = null;
        try {
            // 创建临时目录
            tempDir = Files.createTempDirectory("asdm-git-sync-");
            
            // 克隆仓库（只克隆指定分支）
            Git git = cloneRepository(repository, tempDir.toFile(), targetBranch);
            if (git == null) {
                log.error("克隆仓库失败");
                return new ArrayList<>();
            }
            
            // 使用本地方法读取内容
            try {
                return getRegistryContentsFromLocal(repositoryId, configType, git, targetBranch);
            } finally {
                // The repository is closed before the outer finally deletes the directory, so its
                // files are released before cleanup removes them.
                git.close();
            }
            
        } catch (Exception e) {
            log.error("获取注册表内容失败 - configType={}", new Object[]{configType.getConfigTypeCode()}, e);
            return new ArrayList<>();
        } finally {
            // 清理临时目录
            cleanupDirectory(tempDir);
        }
    }
    
    @Override
    public String getRepositorySourceType() {
        // Fixed identifier that this strategy reports as its repository source type.
        return "jgit";
    }
    
    /**
     * 构建远程仓库URL: baseUrl + "/" + repositoryName
     */
    private String buildRemoteUrl(AssetRepository repository) {
        // Forms the clone URL as base URL plus repository name. For example, base "base" and name
        // "tools" give "base/tools", and base "base/" gives the same result because the slash is
        // added only when missing.
        String baseUrl = repository.getBaseUrl();
        String repoName = repository.getRepositoryName();
        
        if (baseUrl == null || baseUrl.isEmpty()) {
            // An empty base URL is rejected here. Because this check runs inside
            // getRegistryContents' try block, the caller sees an empty list there.
            throw new IllegalArgumentException("Repository base URL cannot be empty");
        }
        
        // 确保baseUrl以/结尾
        String normalizedUrl = baseUrl.trim();
        // The base URL is trimmed before the slash check, so trailing whitespace does not produce
        // a URL ending in a space plus slash.
        if (!normalizedUrl.endsWith("/")) {
            normalizedUrl += "/";
        }
        
        String fullUrl = normalizedUrl + repoName;
        
        return fullUrl;
    }
    
    /**
     * 克隆仓库（只克隆指定分支）
     */
    private Git cloneRepository(String remoteUrl, File targetDir, String branch, String token) {
        // Uses the same single-branch, depth-1, 60-second clone settings as
        // cloneRepositoryInternal, and returns an instance opened on targetDir or null on failure.
        try {
            Git.cloneRepository()
                .setURI(remoteUrl)
                .setDirectory(targetDir)
                .setCloneAllBranches(false)
                .setBranch(branch)  // 只克隆指定分支
                .setDepth(1)  // 浅克隆，只获取最新提交
                .setCredentialsProvider(createCredentialsProvider(token))
                .setTransportConfigCallback(transport -> {
                    transport.setTimeout(60); // 60秒超时
                })
                .call();
                
            // 重新打开克隆的仓库
            return Git.open(targetDir);
            
        } catch (InvalidRemoteException e) {
            log.error("无效的远程仓库地址 - url={}", new Object[]{remoteUrl}, e);
            return null;
        } catch (TransportException e) {
            log.error("克隆仓库时传输错误 - url={}", new Object[]{remoteUrl}, e);
            return null;
        } catch (GitAPIException e) {
            log.error("克隆仓库时Git API错误 - url={}", new Object[]{remoteUrl}, e);
            return null;
        } catch (IOException e) {
            log.error("打开克隆的仓库时IO错误", e);
            return null;
        }
    }
    
    /**
     * 创建凭据提供者
     */
    private CredentialsProvider createCredentialsProvider(String token) {
        // A null or empty token means no credentials provider is set on the clone command.
        if (token == null || token.isEmpty()) {
            return null;
        }
        // 使用token作为密码
        return new UsernamePasswordCredentialsProvider("oauth2", token);
    }
    
    /**
     * 解析注册表并获取各个资产的清单
     */
    private List<AssetRegistryInfoEntity> parseRegistryAndFetchManifests(Git git, String registryContent,
                                                                          AssetConfigTypeEnum configType, String branch) throws IOException {
        // Builds one entity per usable asset. Items that fail at any step are logged and skipped,
        // so the list can be shorter than the registry's item list.
        List<AssetRegistryInfoEntity> entities = new ArrayList<>();
        
        // 使用Map接收注册表内容
        Map<String, Object> registryMap = objectMapper.readValue(registryContent, Map.class);
        
        // 根据配置类型确定项目数组的键名
        String itemsKey;
        // Picks the JSON array key for the config type. Any type without a case here returns an
        // empty list.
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
                log.warn("未知的配置类型 - configType={}", new Object[]{configType});
                return entities;
        }
        
        // A value under the key that is not a JSON array throws ClassCastException, which
        // getRegistryContentsFromLocal logs before returning an empty list.
        List<Object> items = (List<Object>) registryMap.get(itemsKey);
        if (items == null || items.isEmpty()) {
            log.info("注册表中未找到项目 - itemsKey={}", new Object[]{itemsKey});
            return entities;
        }
        
        // 记录第一个项目用于调试
        log.info("在{}注册表中找到{}个项目，首个项目类型: {}", new Object[]{itemsKey, items.size(),
                items.get(0) != null ? items.get(0).getClass().getSimpleName() : "null"});
        
        String basePath = configType.getDirectoryPath();
        
        // 获取仓库和树引用以便读取文件
        Repository repo = git.getRepository();
        try (RevWalk revWalk = new RevWalk(repo)) {
            // 从分支或HEAD获取提交
            ObjectId commitId = repo.resolve(branch);
            if (commitId == null) {
                commitId = repo.resolve("HEAD");
            }
            if (commitId == null) {
                log.error("无法解析分支/提交 - branch={}", new Object[]{branch});
                return entities;
            }
            
            // The commit's tree is resolved once and reused for every manifest and .md read in the
            // loop below.
            RevCommit commit = revWalk.parseCommit(commitId);
            RevTree tree = commit.getTree();
            
            // Each entry can be a plain id string such as "fmt" or an object whose "id" field
            // holds it. Entries of any other type, and empty or missing ids, are skipped.
            for (Object item : items) {
                // 处理项目可能是字符串或Map的情况
                String assetId;
                if (item instanceof String) {
                    assetId = (String) item;
                } else if (item instanceof Map) {
                    Map<String, Object> itemMap = (Map<String, Object>) item;
                    assetId = (String) itemMap.get("id");
                } else {
                    log.warn("注册表中未知的项目类型 - type={}", 
                            new Object[]{item != null ? item.getClass().getSimpleName() : "null"});
                    continue;
                }
                
                if (assetId == null || assetId.isEmpty()) {
                    continue;
                }
                
                // 构建清单文件路径
                String assetPath = basePath + "/" + assetId;
                String manifestPath = assetPath + "/" + MANIFEST_FILE_NAME;
                // The artifact path depends only on the config type's storage path, so every
                // entity built in this loop gets the same path value.
                String zipPath = "_artifacts/" + configType.getStoragePath();
            
                try {
                    // 从Git树读取清单文件内容
                    String manifestContent = readBlobContent(repo, tree, manifestPath);
                    if (manifestContent == null || manifestContent.isEmpty()) {
                        log.warn("清单文件未找到或为空 - path={}", new Object[]{manifestPath});
                        continue;
                    }
                    
                    // Only the first 200 characters of the manifest are logged, which keeps large
                    // manifests out of the debug output.
                    log.debug("找到资产的清单内容 {}", new Object[]{manifestContent.substring(0, Math.min(200, manifestContent.length()))}, new LogTag("assetId", assetId));
                    
                    // 使用回退策略解析清单
                    ToolsetManifest manifest = parseManifestWithFallback(manifestContent, assetId);
                    if (manifest == null) {
                        log.warn("解析资产清单失败 {}", new Object[]{manifestPath}, new LogTag("assetId", assetId));
                        continue;
                    }

                    // The whole registryMap is passed along so that missing manifest authors can
                    // fall back to the registry's top-level values.
                    AssetRegistryInfoEntity entity = convertManifestToEntity(manifest, configType, zipPath, registryMap);
                    
                    // 尝试读取与命令相关的.md文件
                    Map<String, String> commandMdContents = readCommandMdContents(repo, tree, basePath, assetId, manifest.getCommands());
                    entity.setCommandMdContents(commandMdContents);
                    
                    entities.add(entity);

                    log.debug("成功解析资产清单", new LogTag("assetId", assetId));
    
                } catch (Exception e) {
                    // The catch sits inside the loop, so a bad manifest, a bad cast or a
                    // conversion error drops only this asset and the loop moves on to the next
                    // one.
                    log.warn("解析资产清单失败", e, new LogTag("assetId", assetId));
                }
            }
        }
        
        return entities;
    }
    
    /**
     * 从Git树读取文件的blob内容
     */
    private String readBlobContent(Repository repository, RevTree tree, String path) throws IOException {
        // 移除路径开头的'/'
        String fullPath = path.startsWith("/") ? path.substring(1) : path;
        
        try (TreeWalk treeWalk = TreeWalk.forPath(repository, fullPath, tree)) {
            // forPath returns null when the path does not exist in the tree. A subtree means the
            // path names a directory, which has no file content to return.
            if (treeWalk == null || treeWalk.isSubtree()) {
                return null;
            }
            
            ObjectId objectId = treeWalk.getObjectId(0);
            try (ObjectReader reader = repository.newObjectReader()) {
                // The whole blob is loaded into memory and decoded as UTF-8.
                byte[] bytes = reader.open(objectId).getBytes();
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
    }
    
    /**
     * 从Git仓库读取命令的.md文件内容
     *
     * @param repository Git仓库
     * @param tree 树对象
     * @param basePath 基础路径
     * @param assetId 资产ID
     * @param commands 命令map
     * @return 命令的.md内容
     */
    private Map<String, String> readCommandMdContents(Repository repository, RevTree tree, String basePath,
                                                       String assetId, Map<String, String> commands) {
        // A LinkedHashMap keeps the manifest's command order for any consumer that iterates the
        // result.
        Map<String, String> commandMdContents = new LinkedHashMap<>();
        if (commands == null || commands.isEmpty()) {
            return commandMdContents;
        }
        
        // .md文件路径: {basePath}/{assetId}/action/{commandName}.md
        String actionDir = basePath + "/" + assetId + "/action";
        
        // Every command gets an entry, with an empty string when its file is missing or
        // unreadable. For example, commands build and test with only action/build.md present give
        // {build: its text, test: ""}.
        for (String command : commands.keySet()) {
            String mdPath = actionDir + "/" + command + ".md";
            try {
                String content = readBlobContent(repository, tree, mdPath);
                if (content != null) {
                    commandMdContents.put(command, content);
                } else {
                    log.debug("命令MD文件未找到或为空 - path={}", new Object[]{mdPath});
                    commandMdContents.put(command, "");
                }
            } catch (Exception e) {
                // The message is passed as an extra placeholder argument, and the exception is
                // also logged with its stack trace.
                log.warn("读取命令MD文件失败 - path={}", new Object[]{mdPath, e.getMessage()}, e);
                commandMdContents.put(command, "");
            }
        }
        
        return commandMdContents;
    }
    
    /**
     * 从Git仓库读取任意文件的内容
     */
    private String readFileFromGit(Git git, String path, String revision) {
        try {
            Repository repo = git.getRepository();
            // Resolves the named revision and falls back to HEAD when the name does not resolve.
            // With neither available, it returns null.
            ObjectId commitId = repo.resolve(revision);
            if (commitId == null) {
                commitId = repo.resolve("HEAD");
            }
            if (commitId == null) {
                return null;
            }
            
            // 移除路径开头的'/'
            String fullPath = path.startsWith("/") ? path.substring(1) : path;
            
            try (RevWalk revWalk = new RevWalk(repo)) {
                RevCommit commit = revWalk.parseCommit(commitId);
                try (TreeWalk treeWalk = TreeWalk.forPath(repo, fullPath, commit.getTree())) {
                    // A path absent from the commit makes forPath return null, which the caller
                    // treats the same as an empty file.
                    if (treeWalk == null) {
                        revWalk.dispose();
                        return null;
                    }
                    
                    ObjectId blobId = treeWalk.getObjectId(0);
                    try (ObjectReader reader = repo.newObjectReader()) {
                        byte[] bytes = reader.open(blobId).getBytes();
                        return new String(bytes, StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged only at debug level and return null, so the caller reports them
            // as a missing or empty registry file.
            log.debug("读取文件失败 - path={}, revision={}", new Object[]{path, revision}, e);
            return null;
        }
    }
    
    /**
     * 使用回退策略解析清单
     * 首先尝试snake_case，然后尝试camelCase，最后尝试手动Map解析
     */
    private ToolsetManifest parseManifestWithFallback(String manifestContent, String assetId) {
        // 策略1: 尝试使用snake_case
        try {
            // First attempt binds the JSON directly to ToolsetManifest with the shared mapper.
            return objectMapper.readValue(manifestContent, ToolsetManifest.class);
        } catch (Exception e1) {
            log.debug("使用snake_case策略解析清单失败", e1, new LogTag("assetId", assetId));
        }
        
        // 策略2: 尝试使用默认解析器（camelCase）
        try {
            // Second attempt uses a new mapper with the same unknown-properties setting and binds
            // again.
            ObjectMapper camelCaseMapper = new ObjectMapper();
            camelCaseMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return camelCaseMapper.readValue(manifestContent, ToolsetManifest.class);
        } catch (Exception e2) {
            log.debug("使用camelCase策略解析清单失败", e2, new LogTag("assetId", assetId));
        }
        
        // 策略3: 手动解析到Map然后构建对象（最灵活）
        try {
            // Last attempt reads the JSON into a Map and fills the manifest by hand, accepting
            // both naming styles for each field.
            return parseManifestFromMap(manifestContent, assetId);
        } catch (Exception e3) {
            // Null is returned only when even the Map parse throws, for example on text that is
            // not JSON.
            log.warn("使用所有策略解析清单均失败", e3, new LogTag("assetId", assetId));
            return null;
        }
    }
    
    /**
     * 将清单手动解析为Map并构建ToolsetManifest对象
     * 处理字段命名的变体（camelCase和snake_case）
     */
    private ToolsetManifest parseManifestFromMap(String manifestContent, String assetId) throws IOException {
        Map<String, Object> manifestMap = objectMapper.readValue(manifestContent, Map.class);
        
        ToolsetManifest manifest = new ToolsetManifest();
        // Each field takes the first listed key that holds a string value. A non-string value such
        // as a numeric version is skipped, so the field ends up null.
        manifest.setRegistryId(getStringField(manifestMap, "registry_id", "registryId"));
        manifest.setGuid(getStringField(manifestMap, "guid", "guid"));
        manifest.setName(getStringField(manifestMap, "name", "name"));
        manifest.setDescription(getStringField(manifestMap, "description", "description"));
        manifest.setVersion(getStringField(manifestMap, "version", "version"));
        // The download URL is the registry id plus ".md", for example "fmt" gives "fmt.md".
        // convertManifestToEntity later sets the entity's own download URL separately.
        manifest.setDownloadUrl(getStringField(manifestMap, "registry_id", "registryId") + ".md");
        manifest.setEntryPoint(getStringField(manifestMap, "entryPoint", "entry_point", "entryPoint"));
        manifest.setConfigType(getStringField(manifestMap, "configType", "config_type", "configType"));
        manifest.setScenario(getStringField(manifestMap, "scenario", "scenario"));
        manifest.setDateCreated(getStringField(manifestMap, "dateCreated", "date_created", "dateCreated"));
        manifest.setDateUpdated(getStringField(manifestMap, "dateUpdated", "date_updated", "dateUpdated"));
        manifest.setCreatedBy(getStringField(manifestMap, "createdBy", "created_by", "createdBy"));
        manifest.setUpdatedBy(getStringField(manifestMap, "updatedBy", "updated_by", "updatedBy"));
        
        // 解析commands字段
        // 处理三种格式：
        // 1. Map<String, String> - 命令名:描述
        // 2. List<String> - 命令名列表
        // 3. String - 逗号分隔字符串
        Object commandsObj = manifestMap.get("commands");
        Map<String, String> commandsMap = new LinkedHashMap<>();
        if (commandsObj instanceof Map) {
            // Map格式：保留命令名和描述
            Map<?, ?> sourceMap = (Map<?, ?>) commandsObj;
            // Map-form commands are copied as-is, keeping names and descriptions in their original
            // order.
            commandsMap.putAll((Map<String, String>) sourceMap);
        } else if (commandsObj instanceof List) {
            // List格式：只有命令名，描述为空
            List<?> commandsList = (List<?>) commandsObj;
            for (Object cmdObj : commandsList) {
                // Every list element is cast to String, so a non-string element throws and makes
                // this whole fallback return null from parseManifestWithFallback.
                String cmd = (String) cmdObj;
                if (cmd != null && !cmd.isEmpty()) {
                    commandsMap.put(cmd, "");
                }
            }
        } else if (commandsObj instanceof String) {
            // 逗号分隔字符串格式
            String commandsStr = (String) commandsObj;
            if (commandsStr != null && !commandsStr.isEmpty()) {
                // Splits on commas and trims each part. For example, "a, b,,c" becomes {a:"",
                // b:"", c:""}, because empty pieces are dropped.
                for (String cmd : commandsStr.split(",")) {
                    String trimmed = cmd.trim();
                    if (!trimmed.isEmpty()) {
                        commandsMap.put(trimmed, "");
                    }
                }
            }
        }
        // When no commands are found, the manifest's commands are left unset instead of being set
        // to an empty map.
        if (!commandsMap.isEmpty()) {
            manifest.setCommands(commandsMap);
        }
        
        log.debug("使用Map回退策略成功解析清单", new LogTag("assetId", assetId));
        
        return manifest;
    }
    
    /**
     * 获取字段值，支持多个备选键
     */
    private String getStringField(Map<String, Object> map, String... keys) {
        // Keys are checked in the given order, so the first key that holds a string wins. If no
        // key holds a string, the result is null.
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof String) {
                return (String) value;
            }
        }
        return null;
    }
    
    /**
     * 将清单转换为资产注册信息实体
     */
    private AssetRegistryInfoEntity convertManifestToEntity(ToolsetManifest manifest, AssetConfigTypeEnum configType, String assetPath, Map<String, Object> registryMap) {
        AssetRegistryInfoEntity entity = new AssetRegistryInfoEntity();
        
        // 映射字段
        entity.setRegistryLevel("server"); // 从Git仓库导入的资产默认为level server
        entity.setConfigType(configType.getConfigTypeCode());
        entity.setRegistryId(manifest.getRegistryId() != null ? manifest.getRegistryId() : manifest.getConfigType());
        // A blank or missing manifest GUID is replaced by a random UUID, so the same asset gets a
        // different GUID on each sync.
        entity.setGuid(getOrGenerateGuid(manifest.getGuid()));
        entity.setName(manifest.getName());
        entity.setDescription(manifest.getDescription());
        entity.setVersion(manifest.getVersion());
        entity.setPath(assetPath);
        entity.setEntryPoint(manifest.getEntryPoint());
        // The download URL is the registry id plus ".zip", for example "fmt.zip", and does not use
        // the manifest's download URL.
        entity.setDownloadUrl(entity.getRegistryId() + ".zip");
        
        // 如果存在commands字段则进行设置
        if (manifest.getCommands() != null && !manifest.getCommands().isEmpty()) {
            // 将commands转换为逗号分隔字符串
            entity.setCommands(String.join(",", manifest.getCommands().keySet()));
            // 将commands保存为JSON格式以便后续使用
            try {
                entity.setCommandsJson(objectMapper.writeValueAsString(manifest.getCommands()));
            } catch (Exception e) {
                // If serialization fails, the comma-joined commands stay set and only the JSON
                // form is missing.
                log.warn("将commands序列化为JSON失败", e, new LogTag("registryId", entity.getRegistryId()));
            }
        }
        
        // 设置默认值
        entity.setAffiliatedOrganization(null);
        entity.setAffiliatedProject(null);
        entity.setIsShare(false);
        // Author resolution runs manifest value first, then the registry's top-level field, then a
        // fixed default name. A non-string registry value fails the cast, and the asset is skipped
        // by the caller's catch.
        entity.setCreatedBy(manifest.getCreatedBy() != null ? manifest.getCreatedBy() : (String) registryMap.getOrDefault("createdBy", "ASDM Platform"));
        entity.setUpdatedBy(manifest.getUpdatedBy() != null ? manifest.getUpdatedBy() : (String) registryMap.getOrDefault("updatedBy", "ASDM Platform"));
        
        // 解析日期时间
        entity.setDateCreated(parseDateTime(manifest.getDateCreated()));
        entity.setDateUpdated(parseDateTime(manifest.getDateUpdated()));
        
        return entity;
    }
    
    /**
     * 获取或生成GUID
     */
    private String getOrGenerateGuid(String guid) {
        // A GUID made only of whitespace counts as missing, but a non-blank GUID is returned
        // untrimmed.
        if (guid != null && !guid.trim().isEmpty()) {
            return guid;
        }
        String generatedUuid = UUID.randomUUID().toString();
        log.debug("生成UUID - uuid={}", new Object[]{generatedUuid});
        return generatedUuid;
    }
    
    /**
     * 解析日期时间字符串
     */
    private LocalDateTime parseDateTime(String dateTimeStr) {
        if (dateTimeStr == null || dateTimeStr.isEmpty()) {
            // Null or empty input yields the current local time, not null.
            return LocalDateTime.now();
        }
        try {
            // An offset timestamp such as "T10:00:00+08:00" keeps its local fields and drops the
            // offset, with no conversion to another zone.
            return LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            try {
                // ISO_DATE_TIME makes the offset optional, so plain local timestamps without a
                // zone are accepted here.
                return LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ISO_DATE_TIME);
            } catch (DateTimeParseException ex) {
                log.warn("解析日期时间失败 - value={}", new Object[]{dateTimeStr});
                // Text that neither format accepts is logged and replaced with the current time.
                return LocalDateTime.now();
            }
        }
    }
    
    /**
     * 清理目录
     */
    private void cleanupDirectory(Path path) {
        // A null path means createTempDirectory never ran, so there is nothing to delete.
        if (path == null || !Files.exists(path)) {
            return;
        }
        
        // 先删除最深层的路径
        try (Stream<Path> stream = Files.walk(path)) {
            // Sorting by path depth, deepest first, deletes files and subdirectories before the
            // directories that contain them, which a non-empty directory delete requires.
            stream.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                  .forEach(p -> {
                      try {
                          // Errors on single entries are ignored so the rest of the tree is still
                          // attempted. Only a failure of the walk itself is logged.
                          Files.deleteIfExists(p);
                      } catch (IOException e) {
                      }
                  });
        } catch (IOException e) {
            log.warn("清理临时目录失败 - path={}", new Object[]{path}, e);
        }
    }
    
    /**
     * 获取仓库实体
     */
    private AssetRepository getRepository(Long repositoryId) {
        // An unknown id throws IllegalArgumentException with the id in the message, and nothing in
        // this class catches it on the getRegistryContents path.
        return repositoryRepository.findById(repositoryId)
            .orElseThrow(() -> new IllegalArgumentException("Repository not found: " + repositoryId));
    }
}
