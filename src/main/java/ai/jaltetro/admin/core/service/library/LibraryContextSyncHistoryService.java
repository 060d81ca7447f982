/*
 * Records and reads sync-run history for library contexts, converting between string-keyed DTOs
 * and Long-keyed entities stored in UTC. Every read funnels entities through toDto, which renders
 * ids as strings and timestamps as UTC ISO instants. Writes do the reverse through
 * parseLongIdOrNull and parseIsoToLocalDateTime, which turn bad ids into null and bad timestamps
 * into a fallback instead of throwing. createHistory validates a full record and can swap a "-"
 * repository URL for one built from the context item's project setting. updateHistory applies only
 * the non-null fields of the incoming DTO to the stored row.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.dto.library.LibraryContextSyncHistoryPageResponse;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextSyncHistory;
import ai.jaltetro.admin.core.entity.library.LibraryContextSyncHistoryEntity;
import ai.jaltetro.admin.core.entity.project.ProjectSettingEntity;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextSyncHistoryRepository;
import ai.jaltetro.admin.core.repository.project.ProjectSettingRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.ProjectRepositoryCloneUrlBuilder;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class LibraryContextSyncHistoryService {

    private static final LoggerUtil log = LoggerUtil.of(LibraryContextSyncHistoryService.class);

    /**
     * History rows are read and written through repository; the item and project-setting
     * repositories are used only by createHistory to resolve a repository URL.
     */
    private final LibraryContextSyncHistoryRepository repository;
    private final LibraryContextItemRepository libraryContextItemRepository;
    private final ProjectSettingRepository projectSettingRepository;

    public LibraryContextSyncHistoryService(LibraryContextSyncHistoryRepository repository,
                                            LibraryContextItemRepository libraryContextItemRepository,
                                            ProjectSettingRepository projectSettingRepository) {
        this.repository = repository;
        this.libraryContextItemRepository = libraryContextItemRepository;
        this.projectSettingRepository = projectSettingRepository;
    }

    /**
     * Loads the whole table, newest triggeredAt first, with no paging, so the list grows with
     * every recorded run.
     */
    public List<LibraryContextSyncHistory> findAllHistory() {
        return repository.findAllByOrderByTriggeredAtDesc().stream()
                .map(this::toDto)
                .toList();
    }

    public Optional<LibraryContextSyncHistory> findHistoryById(String id) {
        // A blank or non-numeric id yields an empty result rather than an exception, so callers
        // cannot tell a malformed id from a missing row.
        Long longId = parseLongIdOrNull(id);
        if (longId == null) return Optional.empty();
        return repository.findById(longId).map(this::toDto);
    }

    public Optional<LibraryContextSyncHistory> findHistoryByGuid(String guid) {
        if (guid == null || guid.isBlank()) return Optional.empty();
        return repository.findByGuid(guid).map(this::toDto);
    }

    public List<LibraryContextSyncHistory> findHistoryByContextId(String contextId) {
        Long longId = parseLongIdOrNull(contextId);
        if (longId == null) return Collections.emptyList();
        return repository.findByContextIdOrderByTriggeredAtDesc(longId).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 分页查询同步历史记录
     * 支持按 workflow conclusion 筛选并按字段排序
     */
    public LibraryContextSyncHistoryPageResponse findHistoryByContextIdPaginated(String contextId, int page, int pageSize,
                                                                                 String workflowConclusion, String sort) {
        log.info("查询分页同步历史记录: contextId={}, page={}, pageSize={}, conclusion={}, sort={}",
                new Object[]{contextId, page, pageSize, workflowConclusion, sort}, new LogTag("context_id", contextId));

        Long longId = parseLongIdOrNull(contextId);
        // An unparseable contextId returns an empty first page, and pageSize is echoed as given,
        // without the 1..100 clamp applied below.
        if (longId == null) {
            LibraryContextSyncHistoryPageResponse response = new LibraryContextSyncHistoryPageResponse();
            response.setContent(Collections.emptyList());
            response.setPage(1);
            response.setPageSize(pageSize);
            response.setTotal(0L);
            response.setTotalPages(0);
            response.setHasNext(false);
            return response;
        }

        Sort sortObj = buildSort(sort);
        // Callers count pages from 1 and Spring from 0, and the size is forced into 1..100. For
        // example, page=0, pageSize=500 becomes PageRequest.of(0, 100), and page=3, pageSize=20
        // becomes offset 40.
        Pageable pageable = PageRequest.of(Math.max(0, page - 1), Math.min(Math.max(1, pageSize), 100), sortObj);

        Page<LibraryContextSyncHistoryEntity> entityPage;
        // The conclusion is trimmed and passed as a filter value. Null or blank means no filter.
        if (workflowConclusion != null && !workflowConclusion.isBlank()) {
            entityPage = repository.findByContextIdAndWorkflowConclusion(longId, workflowConclusion.trim(), pageable);
        } else {
            entityPage = repository.findByContextId(longId, pageable);
        }

        List<LibraryContextSyncHistory> dtos = entityPage.getContent().stream()
                .map(this::toDto)
                .toList();

        LibraryContextSyncHistoryPageResponse response = new LibraryContextSyncHistoryPageResponse();
        response.setContent(dtos);
        // Adding 1 converts back to 1-based numbering, and the page size reported is the clamped
        // one actually used.
        response.setPage(entityPage.getNumber() + 1);
        response.setPageSize(entityPage.getSize());
        response.setTotal(entityPage.getTotalElements());
        response.setTotalPages(entityPage.getTotalPages());
        response.setHasNext(entityPage.hasNext());

        log.info("分页同步历史查询完成: page={}, totalItems={}, totalPages={}, returned={}",
                new Object[]{response.getPage(), response.getTotal(), response.getTotalPages(), dtos.size()});

        return response;
    }

    /**
     * Maps UI column labels to entity property names, always descending. Null, blank or
     * unrecognised labels sort by triggeredAt. For example, " Repository Name " is trimmed and
     * becomes repoName DESC, while "repoName" itself falls through to triggeredAt.
     */
    private static Sort buildSort(String sort) {
        if (sort == null || sort.isBlank()) {
            return Sort.by(Sort.Direction.DESC, "triggeredAt");
        }
        switch (sort.trim()) {
            case "Conclusion":
                return Sort.by(Sort.Direction.DESC, "workflowConclusion");
            case "Repository Name":
                return Sort.by(Sort.Direction.DESC, "repoName");
            default:
                return Sort.by(Sort.Direction.DESC, "triggeredAt");
        }
    }

    public List<LibraryContextSyncHistory> findHistoryByContextItemId(String contextItemId) {
        Long longId = parseLongIdOrNull(contextItemId);
        if (longId == null) return Collections.emptyList();
        return repository.findByContextItemIdOrderByTriggeredAtDesc(longId).stream()
                .map(this::toDto)
                .toList();
    }

    public List<LibraryContextSyncHistory> findHistoryByStatus(String status) {
        if (status == null || status.isBlank()) return Collections.emptyList();
        // The derived query name makes the status match case-insensitive, so "FAILED" and "failed"
        // return the same rows.
        return repository.findByStatusIgnoreCaseOrderByTriggeredAtDesc(status).stream()
                .map(this::toDto)
                .toList();
    }

    public LibraryContextSyncHistory createHistory(LibraryContextSyncHistory history) {
        if (history == null) {
            throw new IllegalArgumentException("History is required");
        }

        LibraryContextSyncHistoryEntity entity = new LibraryContextSyncHistoryEntity();
        // A non-blank caller-supplied GUID is kept, which lets a client refer to the record by
        // GUID before it knows the numeric id. Otherwise a random UUID is generated.
        entity.setGuid(history.getGuid() != null && !history.getGuid().isBlank() ? history.getGuid() : UUID.randomUUID().toString());
        Long contextId = parseLongIdOrNull(history.getContextId());
        Long contextItemId = parseLongIdOrNull(history.getContextItemId());

        // Ids are parsed before these checks, so a non-numeric contextId or contextItemId is
        // rejected as if it were missing.
        if (contextId == null) throw new IllegalArgumentException("contextId is required");
        if (contextItemId == null) throw new IllegalArgumentException("contextItemId is required");

        entity.setContextId(contextId);
        entity.setContextItemId(contextItemId);

        if (history.getRepoName() == null || history.getRepoName().isBlank()) {
            throw new IllegalArgumentException("repoName is required");
        }
        if (history.getRepoUrl() == null || history.getRepoUrl().isBlank()) {
            throw new IllegalArgumentException("repoUrl is required");
        }
        if (history.getBranch() == null || history.getBranch().isBlank()) {
            throw new IllegalArgumentException("branch is required");
        }
        if (history.getTriggeredBy() == null || history.getTriggeredBy().isBlank()) {
            throw new IllegalArgumentException("triggeredBy is required");
        }
        if (history.getStatus() == null || history.getStatus().isBlank()) {
            throw new IllegalArgumentException("status is required");
        }

        entity.setRepoName(history.getRepoName());
        
        String repoUrl = history.getRepoUrl();
        String branch = history.getBranch();
        String repoName = history.getRepoName();
        
        // 如果 repoUrl 为空或无效，但 contextItemId 存在，尝试从 LibraryContextItemEntity 和 ProjectSettingEntity 中提取
        if (contextItemId != null && (repoUrl == null || repoUrl.isBlank() || "-".equals(repoUrl))) {
            Optional<LibraryContextItemEntity> itemOpt = libraryContextItemRepository.findById(contextItemId);
            if (itemOpt.isPresent()) {
                LibraryContextItemEntity item = itemOpt.get();
                if (item.getProjectRepositoryId() != null) {
                    Optional<ProjectSettingEntity> repoOpt = projectSettingRepository.findById(item.getProjectRepositoryId());
                    if (repoOpt.isPresent()) {
                        ProjectSettingEntity repo = repoOpt.get();
                        // 从 ProjectSettingEntity 构建 repoUrl（baseUrl + repositoryName）
                        String resolvedRepoUrl = ProjectRepositoryCloneUrlBuilder.build(repo.getBaseUrl(), repo.getRepositoryName());
                        String resolvedRepoName = repo.getRepositoryName();
                        String resolvedBranch = repo.getDefaultBranch();
                        
                        // 使用从 ProjectSettingEntity 解析的值，如果传入的值无效的话
                        if (repoUrl == null || repoUrl.isBlank() || "-".equals(repoUrl)) {
                            repoUrl = resolvedRepoUrl != null ? resolvedRepoUrl : "unknown";
                        }
                        if (repoName == null || repoName.isBlank()) {
                            repoName = resolvedRepoName != null ? resolvedRepoName : "unknown";
                        }
                        if (branch == null || branch.isBlank()) {
                            branch = resolvedBranch != null ? resolvedBranch : "main";
                        }
                        
                        log.info("从上下文条目自动解析仓库信息: repoUrl={}, repoName={}, branch={}",
                                new Object[]{repoUrl, repoName, branch}, new LogTag("context_item_id", contextItemId));
                    }
                }
            }
        }
        
        entity.setRepoUrl(repoUrl);
        entity.setBranch(branch);
        entity.setTriggeredBy(history.getTriggeredBy());
        entity.setStatus(history.getStatus());

        // A missing or unparseable triggeredAt defaults to the current UTC time. All stored
        // timestamps are UTC LocalDateTimes, which formatUtcIso relies on when reading them back.
        entity.setTriggeredAt(parseIsoToLocalDateTime(history.getTriggeredAt(), LocalDateTime.now(ZoneOffset.UTC)));

        entity.setRunId(history.getRunId());
        entity.setServerId(history.getServerId());
        entity.setWorkflowUrl(history.getWorkflowUrl());
        entity.setWorkflowStatus(history.getWorkflowStatus());
        entity.setWorkflowConclusion(history.getWorkflowConclusion());
        entity.setErrorMessage(history.getErrorMessage());
        // With a null fallback, an absent or unparseable completedAt leaves the column null, which
        // suits runs that have not finished.
        entity.setCompletedAt(parseIsoToLocalDateTime(history.getCompletedAt(), null));
        entity.setDuration(history.getDuration());

        LibraryContextSyncHistoryEntity saved = repository.save(entity);
        log.info("创建同步历史记录", new LogTag("id", saved.getId()));
        return toDto(saved);
    }

    /**
     * Works as a partial update: a null field keeps the stored value, but an empty string
     * overwrites it. contextId, contextItemId, repo fields, branch, triggeredBy and triggeredAt
     * cannot be changed here.
     */
    public LibraryContextSyncHistory updateHistory(LibraryContextSyncHistory history) {
        if (history == null || history.getId() == null || history.getId().isBlank()) {
            throw new IllegalArgumentException("History ID is required for update");
        }

        Long longId = parseLongIdOrNull(history.getId());
        if (longId == null) {
            throw new IllegalArgumentException("Invalid history ID: " + history.getId());
        }

        LibraryContextSyncHistoryEntity entity = repository.findById(longId)
                .orElseThrow(() -> new IllegalArgumentException("History record not found with ID: " + history.getId()));

        if (history.getStatus() != null) entity.setStatus(history.getStatus());
        if (history.getRunId() != null) entity.setRunId(history.getRunId());
        if (history.getServerId() != null) entity.setServerId(history.getServerId());
        if (history.getWorkflowUrl() != null) entity.setWorkflowUrl(history.getWorkflowUrl());
        if (history.getWorkflowStatus() != null) entity.setWorkflowStatus(history.getWorkflowStatus());
        if (history.getWorkflowConclusion() != null) entity.setWorkflowConclusion(history.getWorkflowConclusion());
        if (history.getErrorMessage() != null) entity.setErrorMessage(history.getErrorMessage());
        if (history.getCompletedAt() != null) {
            // The existing value is the fallback, so an unparseable completedAt keeps the stored
            // time instead of clearing it.
            entity.setCompletedAt(parseIsoToLocalDateTime(history.getCompletedAt(), entity.getCompletedAt()));
        }
        if (history.getDuration() != null) entity.setDuration(history.getDuration());

        LibraryContextSyncHistoryEntity saved = repository.save(entity);
        log.info("更新同步历史记录", new LogTag("id", saved.getId()));
        return toDto(saved);
    }

    /**
     * Numeric keys become strings so that they match the string ids accepted by the finders.
     * Timestamps go through formatUtcIso, and null ids stay null.
     */
    private LibraryContextSyncHistory toDto(LibraryContextSyncHistoryEntity entity) {
        LibraryContextSyncHistory dto = new LibraryContextSyncHistory();
        dto.setId(entity.getId() != null ? String.valueOf(entity.getId()) : null);
        dto.setGuid(entity.getGuid());
        dto.setContextId(entity.getContextId() != null ? String.valueOf(entity.getContextId()) : null);
        dto.setContextItemId(entity.getContextItemId() != null ? String.valueOf(entity.getContextItemId()) : null);
        dto.setRepoName(entity.getRepoName());
        dto.setRepoUrl(entity.getRepoUrl());
        dto.setBranch(entity.getBranch());

        dto.setTriggeredAt(formatUtcIso(entity.getTriggeredAt()));
        dto.setTriggeredBy(entity.getTriggeredBy());
        dto.setRunId(entity.getRunId());
        dto.setServerId(entity.getServerId());
        dto.setWorkflowUrl(entity.getWorkflowUrl());
        dto.setWorkflowStatus(entity.getWorkflowStatus());
        dto.setWorkflowConclusion(entity.getWorkflowConclusion());
        dto.setStatus(entity.getStatus());
        dto.setErrorMessage(entity.getErrorMessage());
        dto.setCompletedAt(formatUtcIso(entity.getCompletedAt()));
        dto.setDuration(entity.getDuration());
        return dto;
    }

    /**
     * The stored value is read as UTC and printed as an Instant. For example, 10:00 becomes
     * "…T10:00:00Z", with no fractional part when nanos are zero.
     */
    private static String formatUtcIso(LocalDateTime dateTime) {
        if (dateTime == null) return null;
        return dateTime.atOffset(ZoneOffset.UTC).toInstant().toString();
    }

    /**
     * The input is trimmed before parsing, so " 42 " gives 42. Blank, non-numeric or out-of-range
     * input (beyond Long.MAX_VALUE) returns null instead of throwing.
     */
    private static Long parseLongIdOrNull(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static LocalDateTime parseIsoToLocalDateTime(String iso, LocalDateTime fallback) {
        if (iso == null || iso.isBlank()) return fallback;
        String v = iso.trim();
        try {
            // Accept ISO-8601 offset date-time or local date-time; a '-' after the date part is a negative offset.
            if (v.endsWith("Z") || v.contains("+") || (v.lastIndexOf('-') > 10 && v.length() > 19)) {
                return OffsetDateTime.parse(v).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
            }
            return LocalDateTime.parse(v);
        } catch (Exception e) {
            return fallback;
        }
    }
}
