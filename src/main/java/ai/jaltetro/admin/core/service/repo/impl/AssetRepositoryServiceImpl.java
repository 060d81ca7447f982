/*
 * Manages asset repository records and the authorization rows that tie each repository to
 * organizations (collection uids) and projects. Creating a repository derives its asset level from
 * which of the organization and project uids are present, saves it, then writes matching
 * authorization rows in the same transaction. Updating, deleting and re-authorizing keep the
 * repository table and the authorization table in step. The query methods usually collect
 * repository ids from authorization rows first, then load repositories and filter them in memory
 * by level, config type and status. An availability check builds credentials from the stored
 * entity and hands them to the access validation service.
 */
package ai.jaltetro.admin.core.service.repo.impl;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.RepositoryAuthCredentials;
import ai.jaltetro.admin.core.dto.repo.AssetRepositoryDTO;
import ai.jaltetro.admin.core.dto.repo.AuthorizeAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.AuthorizedAssetInfo;
import ai.jaltetro.admin.core.dto.repo.CreateAssetRepositoryRequest;
import ai.jaltetro.admin.core.dto.repo.UpdateAssetRepositoryRequest;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.entity.project.ProjectCollectionEntity;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.entity.repo.AssetCollection;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.mapper.repo.AssetRepositoryMapper;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.repository.project.ProjectCollectionRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.repository.repo.AssetCollectionRepository;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;
import ai.jaltetro.admin.core.service.auth.UserService;
import ai.jaltetro.admin.core.service.project.ProjectCollectionService;
import ai.jaltetro.admin.core.service.repo.AssetRepositoryService;
import ai.jaltetro.admin.core.service.repo.RepositoryAccessValidationService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 资产仓库服务实现类
 */
@Service
public class AssetRepositoryServiceImpl implements AssetRepositoryService {

    /**
     * Shared logger used only by checkAvailability to record failed or erroring checks with the
     * repository id as a tag.
     */
    private static final LoggerUtil log = LoggerUtil.of(AssetRepositoryServiceImpl.class);

    /**
     * Stores the repository records themselves; every lookup, save and delete of a repository goes
     * through it.
     */
    @Autowired
    private AssetRepositoryRepository repositoryRepository;
    
    /**
     * Stores the authorization rows, each linking a repository id to a collection uid and, for
     * project-level grants, a project uid.
     */
    @Autowired
    private AssetCollectionRepository collectionRepository;
    
    @Autowired
    private UserService userService;
    
    /**
     * Normalizes base URLs and checks remote access for checkAvailability.
     */
    @Autowired
    private RepositoryAccessValidationService repositoryAccessValidationService;
    
    /**
     * Supplies the full list of organizations when a server-level repository is authorized to all
     * of them.
     */
    @Autowired
    private ProjectCollectionService projectCollectionService;
    
    @Autowired
    private UserRuleMappingRepository userRuleMappingRepository;
    
    /**
     * Resolves a project uid to its project so findByConfigTypeForCurrentUser can reach the owning
     * organization.
     */
    @Autowired
    private ProjectRepository projectRepository;
    
    /**
     * Maps a project's collection id to the organization's collection uid.
     */
    @Autowired
    private ProjectCollectionRepository projectCollectionRepository;

    /**
     * Runs in one transaction, so a failure while writing authorization rows also rolls back the
     * saved repository.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public AssetRepositoryDTO create(CreateAssetRepositoryRequest request, String operatorName) {
        // Audit fields are filled after mapping so the operator name and current time are set
        // whatever the request carries.
        AssetRepository repository = AssetRepositoryMapper.toEntity(request);
        repository.setCreatedBy(operatorName);
        repository.setUpdatedBy(operatorName);
        repository.setDateCreated(LocalDateTime.now());
        repository.setDateUpdated(LocalDateTime.now());
        
        // 根据组织UID和项目UID设置资产级别
        String organizationUid = request.getOrganizationUid();
        String projectUid = request.getProjectUid();
        
        // One of the three branches always applies because the last test covers every remaining
        // case. For example, organization null and project "p1" gives "project", organization "o1"
        // and project null gives "org", and both null gives "server".
        if (organizationUid == null && projectUid == null) {
            repository.setAssetLevel("server");
        } else if (organizationUid != null && projectUid == null) {
            repository.setAssetLevel("org");
        } else if (projectUid != null) {
            repository.setAssetLevel("project");
        }
        
        // 保存仓库
        AssetRepository savedRepo = repositoryRepository.save(repository);
        
        // 插入授权记录
        autoAuthorizeRepository(savedRepo,request.getOrganizationUid(),request.getProjectUid(), operatorName);
        
        // The DTO is built from the saved entity so it carries the id assigned on save.
        return AssetRepositoryMapper.toDTO(savedRepo);
    }

    /**
     * The uniqueness check runs before the mapper copies the request onto the loaded entity, so
     * the current values are still available for comparison.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public AssetRepositoryDTO update(Long id, UpdateAssetRepositoryRequest request, String operatorName) {
        // 检查仓库是否存在
        AssetRepository repository = repositoryRepository.findById(id)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.REPOSITORY_NOT_FOUND));

        // 检查唯一约束（如果修改了关键字段）
        if ((request.getConfigType() != null && !request.getConfigType().equals(repository.getConfigType())) ||
            (request.getBaseUrl() != null && !request.getBaseUrl().equals(repository.getBaseUrl())) ||
            (request.getRepositoryName() != null && !request.getRepositoryName().equals(repository.getRepositoryName()))) {
            
            // Each part of the uniqueness key takes the request value when present and otherwise
            // keeps the stored one. For example, a request that changes only baseUrl is checked
            // against the stored configType and repositoryName with the new URL.
            String configType = request.getConfigType() != null ? request.getConfigType() : repository.getConfigType();
            String baseUrl = request.getBaseUrl() != null ? request.getBaseUrl() : repository.getBaseUrl();
            String repoName = request.getRepositoryName() != null ? request.getRepositoryName() : repository.getRepositoryName();
            
            // The check runs only when at least one key field really changes, so a changed key
            // never matches the repository's own current row.
            if (repositoryRepository.existsByConfigTypeAndBaseUrlAndRepositoryName(configType, baseUrl, repoName)) {
                throw new ApiBusinessException(ErrorCode.DUPLICATE_REPOSITORY);
            }
        }

        // Audit fields are set after the mapper so request data cannot overwrite them.
        AssetRepositoryMapper.updateEntity(repository, request);
        repository.setUpdatedBy(operatorName);
        repository.setDateUpdated(LocalDateTime.now());

        // 保存仓库
        AssetRepository updated = repositoryRepository.save(repository);
        return AssetRepositoryMapper.toDTO(updated);
    }

    /**
     * The transaction covers both deletes, so authorization rows and the repository are removed
     * together or not at all.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        // 检查仓库是否存在
        if (!repositoryRepository.existsById(id)) {
            // A missing id fails before anything is deleted.
            throw new ApiBusinessException(ErrorCode.REPOSITORY_NOT_FOUND);
        }
        
        // 删除关联的授权记录
        collectionRepository.deleteByRepositoryId(id);
        
        // 删除仓库
        repositoryRepository.deleteById(id);
    }

    /**
     * Throws REPOSITORY_NOT_FOUND rather than returning null when the id is unknown.
     */
    @Override
    public AssetRepositoryDTO getById(Long id) {
        AssetRepository repository = repositoryRepository.findById(id)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.REPOSITORY_NOT_FOUND));
        return AssetRepositoryMapper.toDTO(repository);
    }

    /**
     * Returns every repository with no filtering, mapped one by one to DTOs.
     */
    @Override
    public List<AssetRepositoryDTO> findAll() {
        return repositoryRepository.findAll().stream()
                .map(AssetRepositoryMapper::toDTO)
                .collect(Collectors.toList());
    }

    /**
     * A null status means "any status" in every branch. Which branch runs depends only on whether
     * collectionUid and projectUid are null.
     */
    @Override
    public List<AssetRepositoryDTO> findByAssetLevelAndStatus(String assetLevel,String collectionUid, String projectUid, String configType,String status) {

        // 如果组织collectionUid及项目projectUid都为null，则按传入的参数返回所有资产仓库
        // 如果组织UID不为null,则项目UID为null，则按collection_uid过滤数据返回
        // 如果项目UID不为null，则按照project_uid & asset_level=project & configType 过滤返回
        if (collectionUid == null && projectUid == null) {
            List<AssetRepository> repositories;
            
            // In this branch a non-empty configType takes precedence, and assetLevel is then
            // ignored completely.
            if (configType != null && !configType.isEmpty()) {
                // 按 configType 精确查询
                if (status == null) {
                    repositories = repositoryRepository.findByConfigType(configType);
                } else {
                    repositories = repositoryRepository.findByConfigTypeAndStatus(configType, status);
                }
            } else if (assetLevel != null && !assetLevel.isEmpty()) {
                // 按 assetLevel 查询
                if (status == null) {
                    repositories = repositoryRepository.findByAssetLevel(assetLevel);
                } else {
                    repositories = repositoryRepository.findByAssetLevelAndStatus(assetLevel, status);
                }
            } else {
                // 无任何过滤条件，返回所有
                if (status == null) {
                    repositories = repositoryRepository.findAll();
                } else {
                    repositories = repositoryRepository.findByStatus(status);
                }
            }
            
            return repositories.stream()
                    .map(AssetRepositoryMapper::toDTO)
                    .collect(Collectors.toList());
        }

        // 如果组织UID不为null，则项目UID为null，则按collection_uid过滤数据返回
        // 查询相关的资产仓库ID，应用二次过滤条件
        if (collectionUid != null && projectUid == null) {
            // 查询相关的资产仓库ID
            List<Long> repositoryIds = collectionRepository.findDistinctRepositoryIdByCollectionUidOrProjectUidIn(collectionUid, Collections.emptyList());
            
            // With no authorization rows for the organization, the method returns early and never
            // loads any repositories.
            if (repositoryIds.isEmpty()) {
                return Collections.emptyList();
            }
            
            // 批量查询 Repository
            List<AssetRepository> allRepositories ;
            // Repositories are loaded once, optionally narrowed by status, and the id list is then
            // applied in memory.
            if (status == null) {
                allRepositories = repositoryRepository.findAll();
            } else {
                allRepositories = repositoryRepository.findByStatus(status);
            }
            
            // Only org- or project-level repositories pass here, so server-level repositories
            // never show up for an organization even when they have rows. assetLevel and
            // configType act as extra filters only when they are non-empty.
            return allRepositories.stream()
                    .filter(repo -> repositoryIds.contains(repo.getId()))
                    .filter(repo -> "org".equals(repo.getAssetLevel()) || "project".equals(repo.getAssetLevel()))
                    .filter(repo -> assetLevel == null || assetLevel.isEmpty() || assetLevel.equals(repo.getAssetLevel()))
                    .filter(repo -> configType == null || configType.isEmpty() || configType.equals(repo.getConfigType()))
                    .map(AssetRepositoryMapper::toDTO)
                    .collect(Collectors.toList());
        }

        // 如果项目UID不为null，则查询项目级别的数据
        if (projectUid != null) {
            // 查询相关的资产仓库ID
            List<Long> repositoryIds = collectionRepository.findDistinctRepositoryIdByCollectionUidOrProjectUidIn(null, Collections.singletonList(projectUid));
            
            // Only rows for this project uid are considered, and the collection uid argument is
            // passed as null.
            if (repositoryIds.isEmpty()) {
                return Collections.emptyList();
            }
            
            // 批量查询 Repository
            List<AssetRepository> allRepositories;
            if (status == null) {
                allRepositories = repositoryRepository.findAll();
            } else {
                allRepositories = repositoryRepository.findByStatus(status);
            }
            
            // The assetLevel argument plays no part in this branch, and only project-level
            // repositories are returned.
            return allRepositories.stream()
                    .filter(repo -> repositoryIds.contains(repo.getId()))
                    .filter(repo -> "project".equals(repo.getAssetLevel()))
                    .filter(repo -> configType == null || configType.isEmpty() || configType.equals(repo.getConfigType()))
                    .map(AssetRepositoryMapper::toDTO)
                    .collect(Collectors.toList());
        }
        
        return Collections.emptyList();
    }

    /**
     * A null status returns repositories of the given config type in any status.
     */
    @Override
    public List<AssetRepositoryDTO> findByConfigTypeAndStatus(String configType, String status) {
        List<AssetRepository> repositories;
        if (status == null) {
            repositories = repositoryRepository.findByConfigType(configType);
        } else {
            repositories = repositoryRepository.findByConfigTypeAndStatus(configType, status);
        }
        return repositories.stream()
                .map(AssetRepositoryMapper::toDTO)
                .collect(Collectors.toList());
    }

    /**
     * Old grants are removed first, so the request fully replaces the repository's authorizations.
     * An asset level other than "org" or "project" leaves the repository with no rows at all.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void authorize(Long repositoryId, AuthorizeAssetRepositoryRequest request) {
        // 检查仓库是否存在
        AssetRepository repository = repositoryRepository.findById(repositoryId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.REPOSITORY_NOT_FOUND));
        

        //  先清理旧记录
        collectionRepository.deleteByRepositoryId(repositoryId);
        
        // 如果授权级别是组织
        if ("org".equals(request.getAssetLevel())) {
            // 遍历collectionUid处理每个组织的授权
            for (String collectionUid : request.getCollectionUids()) {
                // 创建授权记录（不保存projectUid字段）
                AssetCollection collection = new AssetCollection();
                // Each collection uid gets its own row, so a uid listed twice produces two rows.
                collection.setRepositoryId(repositoryId);
                collection.setCollectionUid(collectionUid);
                collection.setProjectUid(null);  // 组织级别授权时projectUid为null
                collection.setStatus("active");
                // Creator and updater come from the repository's last updater, because this method
                // takes no operator argument.
                collection.setCreatedBy(repository.getUpdatedBy());
                collection.setUpdatedBy(repository.getUpdatedBy());
                collection.setDateCreated(LocalDateTime.now());
                collection.setDateUpdated(LocalDateTime.now());
                collectionRepository.save(collection);
            }
        }
        // 如果授权级别是项目
        else if ("project".equals(request.getAssetLevel())) {
            // 创建授权记录
            for (AuthorizeAssetRepositoryRequest.ProjectAuthInfo project : request.getProjects()) {
                // Project grants store both the organization and the project uid from the request
                // entry.
                AssetCollection collection = new AssetCollection();
                collection.setRepositoryId(repositoryId);
                collection.setCollectionUid(project.getCollectionUid());
                collection.setProjectUid(project.getProjectUid());
                collection.setStatus("active");
                collection.setCreatedBy(repository.getUpdatedBy());
                collection.setUpdatedBy(repository.getUpdatedBy());
                collection.setDateCreated(LocalDateTime.now());
                collection.setDateUpdated(LocalDateTime.now());
                collectionRepository.save(collection);
            }
        }
    }

    /**
     * The not-found lookup sits outside the try block, so an unknown id still throws instead of
     * returning false.
     */
    @Override
    public boolean checkAvailability(Long repositoryId) {
        AssetRepository repository = repositoryRepository.findById(repositoryId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.REPOSITORY_NOT_FOUND));
        // Any failure during URL normalization, credential building or access validation is caught
        // and reported as false.
        try {
            // 规范化URL地址
            String normalizedBaseUrl = repositoryAccessValidationService.normalizeBaseUrl(
                    repository.getRepositorySourceType(), repository.getBaseUrl());
            
            RepositoryAuthCredentials credentials = credentialsFromStoredEntity(repository);
            
            // 验证仓库访问权限
            repositoryAccessValidationService.validateRepositoryAccessAndGetVisibility(
                    repository.getRepositorySourceType(), normalizedBaseUrl, repository.getRepositoryName(), credentials);
            // Reaching this line means validation returned without throwing. The visibility result
            // it returns is not used here.
            return true;
        } catch (ApiBusinessException e) {
            // Business exceptions are expected validation failures and are logged as warnings.
            log.warn("仓库可用性检查失败", e, new LogTag("repository_id", String.valueOf(repositoryId)));
            return false;
        } catch (Exception e) {
            // Any other exception is logged as an error, but the caller still just gets false.
            log.error("仓库可用性检查出错", e, new LogTag("repository_id", String.valueOf(repositoryId)));
            return false;
        }
    }

    /**
     * 从已保存的仓库实体构建校验凭据
     */
    private RepositoryAuthCredentials credentialsFromStoredEntity(AssetRepository repository) {
        // The stored auth method is normalized first, so only a value that normalizes to "none" is
        // treated as anonymous, and every other value sends the stored token.
        String authType = RepositoryAuthCredentials.normalizeAuthType(repository.getRepositoryAuthMethod());
        if ("none".equals(authType)) {
            return RepositoryAuthCredentials.anonymous();
        }
        return RepositoryAuthCredentials.forToken(repository.getToken());
    }

    /**
     * Only rows with status "active" count. Any assetLevel other than "org" or "project",
     * including null, returns an empty list.
     */
    @Override
    public List<AuthorizedAssetInfo> findAuthorizedAssets(Long repositoryId, String assetLevel) {
        List<AssetCollection> collections = collectionRepository.findByRepositoryIdAndStatus(
                repositoryId, "active");
        
        // Org-level grants are told apart from project-level ones only by a null project uid on
        // the row.
        if ("org".equals(assetLevel)) {
            // 返回组织级别的授权
            return collections.stream()
                    .filter(c -> c.getProjectUid() == null)
                    .map(c -> new AuthorizedAssetInfo(
                            c.getCollectionUid(),
                            getCollectionName(c.getCollectionUid()),
                            null,  // projectUid
                            null   // projectName
                    ))
                    .collect(Collectors.toList());
        } else if ("project".equals(assetLevel)) {
            // 返回项目级别的授权
            return collections.stream()
                    .filter(c -> c.getProjectUid() != null)
                    .map(c -> new AuthorizedAssetInfo(
                            c.getCollectionUid(),
                            getCollectionName(c.getCollectionUid()),
                            c.getProjectUid(),
                            getProjectName(c.getProjectUid())
                    ))
                    .collect(Collectors.toList());
        }
        
        return Collections.emptyList();
    }

    /**
     * 获取组织名称（根据 collectionUid）
     */
    private String getCollectionName(String collectionUid) {
        // Returns the uid unchanged, so the name field of each result equals its collection uid.
        return collectionUid;  // 暂以collectionUid作为名称
    }

    /**
     * 获取项目名称（根据 projectUid）
     */
    private String getProjectName(String projectUid) {
        // Returns the uid unchanged, so the project name in results equals the project uid.
        return projectUid;  // 暂以projectUid作为名称
    }
    
    /**
     * 根据组织collectionUid获取该组织下的所有项目
     */
    private List<String> getProjectUidsByCollectionUid(String collectionUid) {
        // 当前始终返回空列表
        return Collections.emptyList();
    }
    
    /**
     * 根据仓库的资产级别自动授权
     * @param repository 仓库实体
     * @param organizationUid 组织UID（可为null）
     * @param projectUid 项目UID（可为null）
     * @param operatorName 操作人
     */
    private void autoAuthorizeRepository(AssetRepository repository, String organizationUid, String projectUid, String operatorName) {
        // The id is read from the saved entity, so this must run after save has assigned it.
        String assetLevel = repository.getAssetLevel();
        Long repositoryId = repository.getId();
        // A single timestamp is shared by every row written in this call.
        LocalDateTime now = LocalDateTime.now();
        
        // Server-level repositories get one row for each organization that exists at creation
        // time, so organizations added later receive no row from this method.
        if ("server".equals(assetLevel)) {
            // 服务级别：授权给所有组织（collectionUid）
            // 查询所有组织（通过ProjectCollectionService获取所有ProjectCollection的collectionUid）
            List<ProjectCollection> allCollections = projectCollectionService.findAll();
            
            // An empty organization list writes no rows at all.
            for (ProjectCollection collection : allCollections) {
                AssetCollection assetCollection = new AssetCollection();
                assetCollection.setRepositoryId(repositoryId);
                assetCollection.setCollectionUid(collection.getCollectionUid());
                assetCollection.setProjectUid(null);  // 服务级别授权时projectUid为null
                assetCollection.setStatus("active");
                assetCollection.setCreatedBy(operatorName);
                assetCollection.setUpdatedBy(operatorName);
                assetCollection.setDateCreated(now);
                assetCollection.setDateUpdated(now);
                collectionRepository.save(assetCollection);
            }
        } else if ("org".equals(assetLevel)) {
            // 组织级别：授权给指定组织
            if (organizationUid != null) {
                // Without an organization uid, an org-level repository is saved with no
                // authorization rows.
                AssetCollection assetCollection = new AssetCollection();
                assetCollection.setRepositoryId(repositoryId);
                assetCollection.setCollectionUid(organizationUid);
                assetCollection.setProjectUid(null);  // 组织级别授权时projectUid为null
                assetCollection.setStatus("active");
                assetCollection.setCreatedBy(operatorName);
                assetCollection.setUpdatedBy(operatorName);
                assetCollection.setDateCreated(now);
                assetCollection.setDateUpdated(now);
                collectionRepository.save(assetCollection);
            }
        } else if ("project".equals(assetLevel)) {
            // 项目级别：授权给指定组织和项目
            if (projectUid != null) {
                // organizationUid is stored as given, so it is null when the request named only a
                // project.
                AssetCollection assetCollection = new AssetCollection();
                assetCollection.setRepositoryId(repositoryId);
                assetCollection.setCollectionUid(organizationUid);
                assetCollection.setProjectUid(projectUid);
                assetCollection.setStatus("active");
                assetCollection.setCreatedBy(operatorName);
                assetCollection.setUpdatedBy(operatorName);
                assetCollection.setDateCreated(now);
                assetCollection.setDateUpdated(now);
                collectionRepository.save(assetCollection);
            }
        }
    }

    /**
     * A null status means "any status". Unlike findByAssetLevelAndStatus, this method never
     * filters by config type.
     */
    @Override
    public List<AssetRepositoryDTO> findByScope(String organizationUid, String projectUid,String status) {
        // 不指定组织和项目则返回服务级别的仓库
        if (organizationUid == null && projectUid == null){
            List<AssetRepository>repositories;
            if (status != null)
                repositories = repositoryRepository.findByAssetLevelAndStatus("server",status);
            else
                repositories = repositoryRepository.findByAssetLevel("server");
            return repositories.stream().map(AssetRepositoryMapper::toDTO).collect(Collectors.toList());
        }


        // The organization branch returns only org-level repositories, so project-level grants
        // under the organization are left out.
        if (organizationUid != null && projectUid == null){
            List<Long> repositoryIds = collectionRepository.findDistinctRepositoryIdByCollectionUidOrProjectUidIn(organizationUid, Collections.emptyList());
            if (repositoryIds.isEmpty()) return Collections.emptyList();
            List<AssetRepository> allRepositories;
            if (status == null)
                allRepositories = repositoryRepository.findAll();
            else
                allRepositories = repositoryRepository.findByStatus(status);
            // Filtering happens in memory over every repository, or every repository with the
            // requested status.
            return allRepositories.stream()
                    .filter(repo -> repositoryIds.contains(repo.getId()))
                    .filter(repo -> "org".equals(repo.getAssetLevel()))
                    .map(AssetRepositoryMapper::toDTO)
                    .collect(Collectors.toList());
        }
        // Reached whenever projectUid is set, whether or not organizationUid is also given; the
        // organization uid is then ignored.
        if (projectUid != null){
            List<Long> repositoryIds = collectionRepository.findDistinctRepositoryIdByCollectionUidOrProjectUidIn(null, Collections.singletonList(projectUid));
            if (repositoryIds.isEmpty()) return Collections.emptyList();
            List<AssetRepository> allRepositories;
            if (status == null)
                allRepositories = repositoryRepository.findAll();
            else
                allRepositories = repositoryRepository.findByStatus(status);

            // Only project-level repositories granted to this project are returned.
            return allRepositories.stream()
                    .filter(repo -> repositoryIds.contains(repo.getId()))
                    .filter(repo -> "project".equals(repo.getAssetLevel()))
                    .map(AssetRepositoryMapper::toDTO)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * configType must not be null, because it is compared with equals on the non-null side. The
     * result combines server-level repositories, repositories granted to the project, and the
     * organization-wide grants of the project's organization.
     */
    @Override
    public List<AssetRepositoryDTO> findByConfigTypeForCurrentUser(String configType, String status, String projectUid) {
        // Ids go into a set, so a repository reached by more than one path appears only once.
        Set<Long> repositoryIdSet = new HashSet<>();
        
        // 1. 添加服务级别的仓库（asset_level='server'，无论是否授权）
        List<AssetRepository> serverRepos;
        if (status != null) {
            serverRepos = repositoryRepository.findByAssetLevelAndStatus("server", status);
        } else {
            serverRepos = repositoryRepository.findByAssetLevel("server");
        }
        
        // 过滤出configType相同的服务级别仓库
        for (AssetRepository repo : serverRepos) {
            // Server repositories are added without any authorization rows, as long as their
            // config type matches.
            if (configType.equals(repo.getConfigType())) {
                repositoryIdSet.add(repo.getId());
            }
        }
        
        // 2. 如果传了projectUid，查询该项目和所属组织的仓库
        if (projectUid != null && !projectUid.isEmpty()) {
            // 2.1 获取该项目的仓库
            List<AssetCollection> projectCollections = collectionRepository.findByProjectUid(projectUid);
            // Project rows are added with no level, config type or status check; the final pass
            // applies those filters.
            for (AssetCollection ac : projectCollections) {
                repositoryIdSet.add(ac.getRepositoryId());
            }
            
            // 2.2 查询项目所属的组织，获取组织的仓库
            Optional<ProjectEntity> projectOpt = projectRepository.findByProjectUid(projectUid);
            // An unknown project, a project without a collection id, or a collection without a uid
            // only skips the organization step and is not an error.
            if (projectOpt.isPresent()) {
                Long collectionId = projectOpt.get().getCollectionId();
                if (collectionId != null) {
                    // 获取组织的 collectionUid
                    Optional<ProjectCollectionEntity> collectionOpt = projectCollectionRepository.findById(collectionId);
                    if (collectionOpt.isPresent()) {
                        String collectionUid = collectionOpt.get().getCollectionUid();
                        if (collectionUid != null) {
                            // 根据组织的 collectionUid 获取该组织的仓库
                            List<AssetCollection> orgCollections = collectionRepository.findByCollectionUid(collectionUid);
                            for (AssetCollection ac : orgCollections) {
                                // Only organization-wide rows count here; rows granting other
                                // projects in the same organization are skipped.
                                if (ac.getProjectUid() == null) {
                                    repositoryIdSet.add(ac.getRepositoryId());
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // 3. 如果服务级、项目/组织都查询不到，直接返回空
        if (repositoryIdSet.isEmpty()) {
            // Returning early here avoids loading every repository when nothing can match.
            return Collections.emptyList();
        }
        
        // 4. 批量查询 Repository
        List<AssetRepository> allRepos = repositoryRepository.findAll();
        
        // 5. 最终过滤
        Set<Long> finalIds = new HashSet<>();
        // A second filter re-checks config type and status on every collected id, because the
        // project and organization paths added ids unchecked.
        for (AssetRepository repo : allRepos) {
            if (repositoryIdSet.contains(repo.getId()) &&
                configType.equals(repo.getConfigType()) &&
                (status == null || status.equals(repo.getStatus()))) {
                finalIds.add(repo.getId());
            }
        }
        
        // Output follows the order of findAll, not the order in which ids were collected.
        return allRepos.stream()
                .filter(repo -> finalIds.contains(repo.getId()))
                .map(repo -> {
                    // Each result carries only the id and repository name; all other DTO fields
                    // stay unset.
                    AssetRepositoryDTO dto = new AssetRepositoryDTO();
                    dto.setId(repo.getId());
                    dto.setRepositoryName(repo.getRepositoryName());
                    return dto;
                })
                .collect(Collectors.toList());
    }
}
