/*
 * Serves the library part of the admin API: every public method takes ids as text, turns them into
 * numbers with parseLongIdOrNull, and reads or writes contexts, their items, the uploads of file
 * items and the saved table DDL of database items through the injected repositories. Lookups that
 * must succeed go through requireContext, requireItemOfContext and requireUpload, which turn a
 * missing, foreign or unparsable id into a 404 ApiBusinessException. Item reads filter on the
 * Active status, so an item soft-deleted by deleteContextItem drops out of every later lookup.
 * Results leave as DTOs built by the to*Dto mappers, with ids rendered as text and stored UTC
 * times as ISO instants. Database items reach their server only through openDatabaseConnection,
 * which checks the URI options and applies the configured timeouts.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.dto.library.CreateLibraryContextItemRequest;
import ai.jaltetro.admin.core.dto.library.LibraryContextPageResponse;
import ai.jaltetro.admin.core.dto.library.TestDatabaseConnectionResponse;
import ai.jaltetro.admin.core.dto.library.UpdateLibraryContextItemRequest;
import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContext;
import ai.jaltetro.admin.core.entity.library.LibraryContextEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItem;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemDatabase;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemDatabaseEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUpload;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntry;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntryEntity;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemStatus;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemType;
import ai.jaltetro.admin.core.entity.project.ProjectSettingEntity;
import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.enums.MappingStatus;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.file.BusinessFileMappingRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemDatabaseRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadEntryRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemFileUploadRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextItemRepository;
import ai.jaltetro.admin.core.repository.library.LibraryContextRepository;
import ai.jaltetro.admin.core.repository.project.ProjectSettingRepository;
import ai.jaltetro.admin.core.service.file.FileManagementHelper;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.ProjectRepositoryCloneUrlBuilder;
import ai.jaltetro.admin.core.util.RequestContext;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Context spaces of a project and their items: queries, item changes, the uploads of file-type
 * items (kept in the file service under BusinessFileType.CONTEXT_ITEM_FILE, one mapping per
 * upload), and for database-type items the connection test and the DDL read from the item's
 * JDBC URI. Ids come in and go out as text; a non-numeric id finds nothing.
 */
@Service
public class LibraryService {

    private static final LoggerUtil log = LoggerUtil.of(LibraryService.class);

    /**
     * Status code stamped on new items and on saved DDL rows, and used as the filter by every item
     * and DDL query here, so anything written with another status is invisible to those queries.
     */
    private static final String ACTIVE = LibraryContextItemStatus.ACTIVE.getCode();
    /**
     * Context status values use their own spelling, separate from the item status codes;
     * normalizeContextStatus maps user input onto these two.
     */
    private static final String CONTEXT_ACTIVE = "Active";
    private static final String CONTEXT_ARCHIVED = "Archived";
    private static final String SYNC_NOT_STARTED = "NotStarted";
    private static final String SYNC_SUCCESS = "Success";

    private final LibraryContextRepository libraryContextRepository;
    private final LibraryContextItemRepository libraryContextItemRepository;
    private final LibraryContextItemFileUploadRepository fileUploadRepository;
    private final LibraryContextItemFileUploadEntryRepository fileUploadEntryRepository;
    private final LibraryContextItemDatabaseRepository databaseRepository;
    private final ProjectSettingRepository projectSettingRepository;
    private final BusinessFileMappingRepository businessFileMappingRepository;
    private final FileManagementHelper fileManagementHelper;
    /**
     * Absolute and normalized once at construction so that deleteUnderStorageRoot can compare
     * normalized targets against it with a plain prefix check.
     */
    private final Path artifactsStorageRoot;
    /**
     * Both timeouts are in milliseconds and are handed to the JDBC driver as connection properties
     * on every connection opened here.
     */
    private final int databaseConnectTimeoutMs;
    private final int databaseSocketTimeoutMs;

    /**
     * The storage path and both timeout values come from application properties; with no default
     * given, startup fails if any of them is missing.
     */
    public LibraryService(LibraryContextRepository libraryContextRepository,
                          LibraryContextItemRepository libraryContextItemRepository,
                          LibraryContextItemFileUploadRepository fileUploadRepository,
                          LibraryContextItemFileUploadEntryRepository fileUploadEntryRepository,
                          LibraryContextItemDatabaseRepository databaseRepository,
                          ProjectSettingRepository projectSettingRepository,
                          BusinessFileMappingRepository businessFileMappingRepository,
                          FileManagementHelper fileManagementHelper,
                          @Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath,
                          @Value("${app.asdm.library.database.connect-timeout-ms}") int databaseConnectTimeoutMs,
                          @Value("${app.asdm.library.database.socket-timeout-ms}") int databaseSocketTimeoutMs) {
        this.libraryContextRepository = libraryContextRepository;
        this.libraryContextItemRepository = libraryContextItemRepository;
        this.fileUploadRepository = fileUploadRepository;
        this.fileUploadEntryRepository = fileUploadEntryRepository;
        this.databaseRepository = databaseRepository;
        this.projectSettingRepository = projectSettingRepository;
        this.businessFileMappingRepository = businessFileMappingRepository;
        this.fileManagementHelper = fileManagementHelper;
        // A relative setting such as "data/artifacts" is resolved against the working directory at
        // startup, so later path checks never depend on the working directory.
        this.artifactsStorageRoot = Paths.get(artifactsStoragePath).toAbsolutePath().normalize();
        this.databaseConnectTimeoutMs = databaseConnectTimeoutMs;
        this.databaseSocketTimeoutMs = databaseSocketTimeoutMs;
    }

    // ---------------------------------------------------------------------
    // Contexts
    // ---------------------------------------------------------------------

    /** Every context, each with its Active items (one item query per context). */
    public List<LibraryContext> findAllContexts() {
        return libraryContextRepository.findAll().stream()
                .map(c -> toContextDto(c, libraryContextItemRepository.findByContextIdAndStatus(c.getId(), ACTIVE)))
                .toList();
    }

    /**
     * Returns an empty list rather than failing when the id is blank or not a number, e.g. "abc".
     */
    public List<LibraryContext> findContextsByCollectionId(String collectionId) {
        // A blank, non-numeric or out-of-range id gives null here and so an empty result, never an
        // error.
        Long id = parseLongIdOrNull(collectionId);
        if (id == null) {
            return Collections.emptyList();
        }
        return withItems(libraryContextRepository.findByCollectionId(id));
    }

    public List<LibraryContext> findContextsByProjectId(String projectId) {
        Long id = parseLongIdOrNull(projectId);
        if (id == null) {
            return Collections.emptyList();
        }
        return withItems(libraryContextRepository.findByProjectId(id));
    }

    /**
     * Unpaged variant: both ids must parse, else the result is empty; items are loaded in one
     * batched query by withItems.
     */
    public List<LibraryContext> findContextsByCollectionAndProject(String collectionId, String projectId) {
        Long cid = parseLongIdOrNull(collectionId);
        Long pid = parseLongIdOrNull(projectId);
        if (cid == null || pid == null) {
            return Collections.emptyList();
        }
        return withItems(libraryContextRepository.findByCollectionIdAndProjectId(cid, pid));
    }

    /**
     * One page (1-based, size 1..100) of a project's contexts. status: active or archived
     * (inactive counts as archived); sort: Recently Updated (default), Recently Added, Name or
     * Items Count.
     */
    public LibraryContextPageResponse findContextsByCollectionAndProject(String collectionId, String projectId,
                                                                         int page, int size, String status, String sort) {
        // Invalid ids still produce a well-formed page: page 1, the clamped size, zero total and
        // no next page.
        Long cid = parseLongIdOrNull(collectionId);
        Long pid = parseLongIdOrNull(projectId);
        // Clamps the requested size into 1..100, e.g. 0 becomes 1 and 500 becomes 100.
        int pageSize = Math.min(Math.max(1, size), 100);
        if (cid == null || pid == null) {
            return toPage(Collections.emptyList(), 1, pageSize, 0L, 0, false);
        }
        String statusFilter = normalizeContextStatus(status);
        // A null sort is treated like an empty one, which falls through to the default Recently
        // Updated order; unknown labels also take that default.
        String sortKey = sort == null ? "" : sort.trim();
        Page<LibraryContextEntity> result;
        // Item counts are not a column of the context, so this order comes from dedicated
        // repository queries and no Sort is attached to the Pageable.
        if ("Items Count".equals(sortKey)) {
            // The API page is 1-based while Spring pages are 0-based; page 0 or a negative page
            // both land on the first page.
            Pageable pageable = PageRequest.of(Math.max(0, page - 1), pageSize);
            result = statusFilter == null
                    ? libraryContextRepository.findByCollectionIdAndProjectIdOrderByItemsCountDesc(cid, pid, pageable)
                    : libraryContextRepository.findByCollectionIdAndProjectIdAndStatusOrderByItemsCountDesc(
                            cid, pid, statusFilter, pageable);
        } else {
            // Only the exact labels match, case and inner spaces included, e.g. "name" falls to
            // the default Recently Updated order.
            Sort order = switch (sortKey) {
                case "Recently Added" -> Sort.by(Sort.Direction.DESC, "createdAt");
                case "Name" -> Sort.by(Sort.Direction.ASC, "name");
                default -> Sort.by(Sort.Direction.DESC, "updatedAt");
            };
            // Adds id as a tie-breaker so rows with equal sort values keep a stable order and do
            // not repeat or vanish between pages.
            Pageable pageable = PageRequest.of(Math.max(0, page - 1), pageSize, order.and(Sort.by("id")));
            result = statusFilter == null
                    ? libraryContextRepository.findByCollectionIdAndProjectId(cid, pid, pageable)
                    : libraryContextRepository.findByCollectionIdAndProjectIdAndStatus(cid, pid, statusFilter, pageable);
        }
        // Converts Spring's 0-based page number back to 1-based, so a request for page 3 reports
        // page 3; the reported size is the clamped one.
        return toPage(withItems(result.getContent()), result.getNumber() + 1, result.getSize(),
                result.getTotalElements(), result.getTotalPages(), result.hasNext());
    }

    /**
     * A blank status returns nothing instead of all contexts; unrecognized text is queried exactly
     * as given after trimming.
     */
    public List<LibraryContext> findContextsByStatus(String status) {
        String statusFilter = normalizeContextStatus(status);
        if (statusFilter == null) {
            return Collections.emptyList();
        }
        return withItems(libraryContextRepository.findByStatus(statusFilter));
    }

    /**
     * Loads the context and then its Active items in a second query; a non-numeric id yields empty
     * rather than an error.
     */
    public Optional<LibraryContext> findContextById(String id) {
        Long longId = parseLongIdOrNull(id);
        if (longId == null) {
            return Optional.empty();
        }
        return libraryContextRepository.findById(longId)
                .map(c -> toContextDto(c, libraryContextItemRepository.findByContextIdAndStatus(c.getId(), ACTIVE)));
    }

    /**
     * The guid is trimmed before lookup, so surrounding spaces in the request do not stop a match.
     */
    public Optional<LibraryContext> findContextByGuid(String guid) {
        if (guid == null || guid.isBlank()) {
            return Optional.empty();
        }
        return libraryContextRepository.findByGuid(guid.trim())
                .map(c -> toContextDto(c, libraryContextItemRepository.findByContextIdAndStatus(c.getId(), ACTIVE)));
    }

    /**
     * Ids arrive here already numeric, unlike the lookup methods; the caller's user id is stored
     * both as text (createdBy, updatedBy) and, when numeric, as the owner id.
     */
    public LibraryContext createContext(String name, String description, Long collectionId, Long projectId,
                                        String userId) {
        if (name == null || name.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "name is required");
        }
        if (collectionId == null || projectId == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "collectionId and projectId are required");
        }
        LocalDateTime now = nowUtc();
        LibraryContextEntity entity = new LibraryContextEntity();
        entity.setGuid(UUID.randomUUID().toString());
        entity.setName(name.trim());
        entity.setDescription(description);
        entity.setCollectionId(collectionId);
        entity.setProjectId(projectId);
        // A non-numeric user id leaves the owner unset while createdBy still records the text.
        entity.setOwnerId(parseLongIdOrNull(userId));
        entity.setStatus(CONTEXT_ACTIVE);
        // New contexts start Active with auto sync off; creation and update times share one
        // timestamp so both read identical.
        entity.setAutoSyncEnabled(Boolean.FALSE);
        entity.setCreatedAt(now);
        entity.setCreatedBy(userId);
        entity.setUpdatedAt(now);
        entity.setUpdatedBy(userId);
        LibraryContextEntity saved = libraryContextRepository.save(entity);
        log.info("创建上下文空间", new LogTag("context_id", saved.getId()));
        // A freshly created context cannot have items yet, so no item query is made.
        return toContextDto(saved, Collections.emptyList());
    }

    // ---------------------------------------------------------------------
    // Context items
    // ---------------------------------------------------------------------

    public List<LibraryContextItem> findContextItemsByContextId(String contextId) {
        // Only Active items are listed, so soft-deleted ones are omitted; a non-numeric context id
        // gives an empty list.
        Long id = parseLongIdOrNull(contextId);
        if (id == null) {
            return Collections.emptyList();
        }
        return libraryContextItemRepository.findByContextIdAndStatus(id, ACTIVE).stream()
                .map(LibraryService::toItemDto)
                .toList();
    }

    /**
     * Finds only Active items, so a removed item yields empty just like a missing one.
     */
    public Optional<LibraryContextItem> findItemById(String id) {
        Long longId = parseLongIdOrNull(id);
        if (longId == null) {
            return Optional.empty();
        }
        return libraryContextItemRepository.findByIdAndStatus(longId, ACTIVE).map(LibraryService::toItemDto);
    }

    public Optional<LibraryContextItem> findItemByGuid(String guid) {
        if (guid == null || guid.isBlank()) {
            return Optional.empty();
        }
        return libraryContextItemRepository.findByGuidAndStatus(guid.trim(), ACTIVE).map(LibraryService::toItemDto);
    }

    /**
     * The sync status is matched after trimming and only among Active items; blank input returns
     * nothing.
     */
    public List<LibraryContextItem> findItemsBySyncStatus(String syncStatus) {
        if (syncStatus == null || syncStatus.isBlank()) {
            return Collections.emptyList();
        }
        // The sync status string is compared as stored, with no case folding, e.g. "success" will
        // not match "Success".
        return libraryContextItemRepository.findBySyncStatusAndStatus(syncStatus.trim(), ACTIVE).stream()
                .map(LibraryService::toItemDto)
                .toList();
    }

    /**
     * Adds an item. codebase needs projectRepositoryId (its clone URL and default branch are
     * copied in), promoteFilePath and toolsetCommand; database needs connectionUri,
     * promoteFilePath and toolsetCommand; url keeps its address from connectionUri.
     */
    public LibraryContextItem createContextItem(String contextId, CreateLibraryContextItemRequest request) {
        // The context is resolved first, so an unknown context answers 404 even when the body is
        // also missing.
        LibraryContextEntity context = requireContext(contextId);
        if (request == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "request body is required");
        }
        requireNameAndType(request.getName(), request.getType());
        // The user id may be null here; unlike uploads, item creation does not require a signed-in
        // user.
        String userId = RequestContext.getUserId();
        LocalDateTime now = nowUtc();
        LibraryContextItemEntity entity = new LibraryContextItemEntity();
        entity.setGuid(UUID.randomUUID().toString());
        entity.setContextId(context.getId());
        applyItemFields(entity, request.getName(), request.getType(), request.getPromoteFilePath(),
                request.getToolsetId(), request.getToolsetCommand(), request.getProjectRepositoryId(),
                request.getConnectionUri());
        entity.setStatus(ACTIVE);
        // A blank or absent sync status becomes NotStarted; any other value is stored trimmed
        // without checking it against a list.
        entity.setSyncStatus(request.getSyncStatus() == null || request.getSyncStatus().isBlank()
                ? SYNC_NOT_STARTED : request.getSyncStatus().trim());
        entity.setCreatedAt(now);
        entity.setCreatedBy(userId);
        entity.setUpdatedAt(now);
        entity.setUpdatedBy(userId);
        LibraryContextItemEntity saved = libraryContextItemRepository.save(entity);
        log.info("创建上下文条目", new LogTag("context_id", context.getId()), new LogTag("item_id", saved.getId()));
        return toItemDto(saved);
    }

    /**
     * Replaces all editable fields as a whole, not a patch: fields left out of the request are
     * cleared, and status and sync status are untouched.
     */
    public LibraryContextItem updateContextItem(String contextId, String itemId, UpdateLibraryContextItemRequest request) {
        // The item must be Active and belong to the given context, else 404 before the body is
        // examined.
        LibraryContextItemEntity entity = requireItemOfContext(contextId, itemId);
        if (request == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "request body is required");
        }
        requireNameAndType(request.getName(), request.getType());
        applyItemFields(entity, request.getName(), request.getType(), request.getPromoteFilePath(),
                request.getToolsetId(), request.getToolsetCommand(), request.getProjectRepositoryId(),
                request.getConnectionUri());
        // Only the update stamps change here; the creation fields keep their original values.
        entity.setUpdatedAt(nowUtc());
        entity.setUpdatedBy(RequestContext.getUserId());
        return toItemDto(libraryContextItemRepository.save(entity));
    }

    /** Soft delete: the item's status becomes Removed. */
    public void deleteContextItem(String contextId, String itemId) {
        // Only the item row changes; its upload rows and saved DDL rows are left as they are.
        LibraryContextItemEntity entity = requireItemOfContext(contextId, itemId);
        // Setting the Removed code hides the item from every lookup here, since they all filter on
        // Active.
        entity.setStatus(LibraryContextItemStatus.REMOVED.getCode());
        entity.setUpdatedAt(nowUtc());
        entity.setUpdatedBy(RequestContext.getUserId());
        libraryContextItemRepository.save(entity);
        log.info("删除上下文条目", new LogTag("context_id", contextId), new LogTag("item_id", itemId));
    }

    // ---------------------------------------------------------------------
    // File uploads of file-type items
    // ---------------------------------------------------------------------

    /**
     * Stores one file of a file-type item in the file service; a .zip is stored as an archive and
     * unpacked into entries. The same content (md5) twice on one item is refused with 409.
     */
    @Transactional
    public LibraryContextItem uploadContextItemFile(String contextId, String itemId, MultipartFile file) {
        // The item must be Active and in the given context, and must be of file type; other types
        // answer 400.
        LibraryContextItemEntity item = requireItemOfContext(contextId, itemId);
        if (item.getType() != LibraryContextItemType.FILE) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Files can only be uploaded to file-type items");
        }
        if (file == null || file.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "file must not be empty");
        }
        // Uploading requires a user id, answering 401 when it is missing or blank, because the
        // file service call records the uploader.
        String userId = requireUserId();
        String md5;
        try {
            // Reads the whole file into memory and renders its MD5 as lowercase hex, 32
            // characters, which is then stored and used for the duplicate check.
            md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file.getBytes()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Failed to read uploaded file");
        }
        // Duplicates are checked per context and item only, so the same content may still be
        // uploaded to a different item.
        if (fileUploadRepository.existsByContextIdAndContextItemIdAndMd5(item.getContextId(), item.getId(), md5)) {
            throw new ApiBusinessException(ErrorCode.CONFLICT, "The same file has already been uploaded to this item");
        }

        String uploadGuid = UUID.randomUUID().toString();
        String originalName = file.getOriginalFilename();
        // Archive handling is chosen by file name alone, case-insensitively, e.g. "Docs.ZIP" goes
        // the archive route while a zip named "docs.bin" is stored as a plain file.
        boolean zip = originalName != null && originalName.toLowerCase(Locale.ROOT).endsWith(".zip");
        BusinessFileMappingEntity mapping = zip
                ? fileManagementHelper.uploadArchive(BusinessFileType.CONTEXT_ITEM_FILE, uploadGuid, file, null, userId)
                : fileManagementHelper.uploadFile(BusinessFileType.CONTEXT_ITEM_FILE, uploadGuid, file, null, userId);

        LocalDateTime now = nowUtc();
        LibraryContextItemFileUploadEntity upload = new LibraryContextItemFileUploadEntity();
        upload.setGuid(uploadGuid);
        upload.setContextId(item.getContextId());
        upload.setContextItemId(item.getId());
        upload.setOriginalFilename(mapping.getOriginalFilename());
        // The archive flag follows what the file service reports for the stored blob, not the name
        // check above.
        upload.setIsArchive(mapping.getBlobKind() == BlobKind.ARCHIVE);
        upload.setMd5(md5);
        upload.setSizeBytes(file.getSize());
        upload.setContentType(file.getContentType());
        upload.setFileMappingId(mapping.getId());
        upload.setUploadedAt(now);
        upload.setUploadedBy(userId);
        fileUploadRepository.save(upload);

        // Every successful upload marks the item synced at this moment, whatever its earlier sync
        // status was.
        item.setSyncStatus(SYNC_SUCCESS);
        item.setSyncedAt(now);
        item.setUpdatedAt(now);
        item.setUpdatedBy(userId);
        log.info("上传上下文条目文件", new LogTag("item_id", item.getId()), new LogTag("mapping_id", mapping.getId()));
        return toItemDto(libraryContextItemRepository.save(item));
    }

    /** Uploads of a file-type item, newest first (one batched mapping query). */
    public List<LibraryContextItemFileUpload> findContextItemFileUploads(String contextId, String itemId) {
        // Validates that the item is Active and belongs to the context before listing its uploads.
        LibraryContextItemEntity item = requireItemOfContext(contextId, itemId);
        List<LibraryContextItemFileUploadEntity> uploads =
                fileUploadRepository.findByContextIdAndContextItemIdOrderByUploadedAtDesc(item.getContextId(), item.getId());
        // Legacy uploads have no mapping id; nulls are dropped so the batch lookup only receives
        // real ids.
        List<Long> mappingIds = uploads.stream()
                .map(LibraryContextItemFileUploadEntity::getFileMappingId)
                .filter(id -> id != null)
                .toList();
        // With no mapping ids the repository is not called at all; otherwise one query fetches all
        // mappings, keyed by id.
        Map<Long, BusinessFileMappingEntity> mappings = mappingIds.isEmpty()
                ? Collections.emptyMap()
                : businessFileMappingRepository.findAllById(mappingIds).stream()
                        .collect(Collectors.toMap(BusinessFileMappingEntity::getId, Function.identity()));
        return uploads.stream()
                .map(u -> toUploadDto(u, u.getFileMappingId() == null ? null : mappings.get(u.getFileMappingId())))
                .toList();
    }

    /**
     * Files of one upload: the entries of an archive in the file service, or the entry rows of a
     * legacy unpacked archive; a single file has none.
     */
    public List<LibraryContextItemFileUploadEntry> findContextItemFileUploadEntries(String contextId, String itemId,
                                                                                  String uploadId) {
        // The upload may be named by numeric id or by guid, and must belong to this item and
        // context.
        LibraryContextItemFileUploadEntity upload = requireUpload(requireItemOfContext(contextId, itemId), uploadId);
        // A null mapping id marks a legacy upload, whose entries live in their own table, sorted
        // by relative path.
        if (upload.getFileMappingId() == null) {
            return fileUploadEntryRepository.findByUploadIdOrderByRelativePathAsc(upload.getId()).stream()
                    .map(LibraryService::toUploadEntryDto)
                    .toList();
        }
        Optional<BusinessFileMappingEntity> mapping = businessFileMappingRepository.findById(upload.getFileMappingId());
        // A missing mapping or a single-file blob gives an empty list rather than an error.
        if (mapping.isEmpty() || mapping.get().getBlobKind() != BlobKind.ARCHIVE) {
            return Collections.emptyList();
        }
        // The numeric upload id is used as the entry's upload id even when the caller named the
        // upload by guid.
        String uploadKey = String.valueOf(upload.getId());
        return fileManagementHelper.getArchiveEntries(mapping.get().getGuid()).stream()
                .map(e -> toUploadEntryDto(uploadKey, e))
                .toList();
    }

    /**
     * Deletes one upload: its file in the file service, or for a legacy upload its files under
     * the storage root and its entry rows.
     */
    @Transactional
    public void deleteContextItemFileUpload(String contextId, String itemId, String uploadId) {
        // Same lookup rules as the entry listing: unknown or foreign uploads answer 404 before
        // anything is deleted.
        LibraryContextItemFileUploadEntity upload = requireUpload(requireItemOfContext(contextId, itemId), uploadId);
        // The stored file is deleted only while its mapping is still ACTIVE; otherwise just the
        // upload row is removed below.
        if (upload.getFileMappingId() != null) {
            fileManagementHelper.findMappingByDatabaseId(upload.getFileMappingId())
                    .filter(m -> m.getStatus() == MappingStatus.ACTIVE)
                    .ifPresent(m -> fileManagementHelper.deleteFile(m.getGuid()));
        } else {
            // The extracted folder is removed before the archive file itself; each path is checked
            // against the storage root.
            deleteUnderStorageRoot(upload.getExtractedRootRelativePath());
            deleteUnderStorageRoot(upload.getRelativePath());
            fileUploadEntryRepository.deleteByUploadId(upload.getId());
        }
        fileUploadRepository.delete(upload);
        log.info("删除上下文条目文件上传记录", new LogTag("item_id", itemId), new LogTag("upload_id", uploadId));
    }

    // ---------------------------------------------------------------------
    // Database items
    // ---------------------------------------------------------------------

    /** Opens the JDBC URI once and answers the server's product name and version. */
    public TestDatabaseConnectionResponse testDatabaseConnection(String connectionUri) {
        // A blank URI is answered as a failed test instead of an exception, so callers always
        // receive a response object.
        if (connectionUri == null || connectionUri.isBlank()) {
            return TestDatabaseConnectionResponse.fail("connectionUri must not be blank");
        }
        // The connection is closed as soon as the metadata has been read; only SQLException is
        // caught and turned into a failed response.
        try (Connection connection = openDatabaseConnection(connectionUri.trim())) {
            DatabaseMetaData meta = connection.getMetaData();
            return TestDatabaseConnectionResponse.ok(meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion());
        } catch (SQLException e) {
            log.warn("数据库连接测试失败: {}", new Object[]{e.getMessage()});
            return TestDatabaseConnectionResponse.fail("Connection failed: " + e.getMessage());
        }
    }

    /**
     * Reads SHOW CREATE TABLE of every table of the database named by a database item's URI and
     * replaces the item's saved DDL rows with them.
     */
    @Transactional
    public void fetchAndSaveDatabaseDdl(Long contextItemId) {
        // A null id or an item that is missing or not Active both answer 404.
        LibraryContextItemEntity item = contextItemId == null ? null
                : libraryContextItemRepository.findByIdAndStatus(contextItemId, ACTIVE).orElse(null);
        if (item == null) {
            throw new ApiBusinessException(ErrorCode.NOT_FOUND, "Context item not found");
        }
        // Only database items with a non-blank URI can be read; anything else answers 400.
        if (item.getType() != LibraryContextItemType.DATABASE || item.getUri() == null || item.getUri().isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Context item is not a database item with a connection URI");
        }
        // May be null; it is stored as creator and updater of every DDL row.
        String userId = RequestContext.getUserId();
        LocalDateTime now = nowUtc();
        List<LibraryContextItemDatabaseEntity> rows = new ArrayList<>();
        try (Connection connection = openDatabaseConnection(item.getUri().trim())) {
            // The database name comes from the connection's catalog, so the URI must name a
            // database; otherwise 400 is thrown and the connection is still closed by the try.
            String catalog = connection.getCatalog();
            if (catalog == null || catalog.isBlank()) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "The connection URI names no database");
            }
            List<String> tables = new ArrayList<>();
            // Lists base tables of that catalog only, with "%" matching every name; views and
            // other object types are left out.
            try (ResultSet rs = connection.getMetaData().getTables(catalog, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            // Table names are gathered first and the metadata cursor is closed before the
            // per-table queries run.
            try (Statement statement = connection.createStatement()) {
                for (String table : tables) {
                    // Backticks inside a table name are doubled so the name stays one quoted
                    // identifier, e.g. a`b becomes `a``b`.
                    try (ResultSet rs = statement.executeQuery("SHOW CREATE TABLE `" + table.replace("`", "``") + "`")) {
                        // A table that returns no row is skipped, so the saved count can be lower
                        // than the number of tables listed.
                        if (!rs.next()) {
                            continue;
                        }
                        LibraryContextItemDatabaseEntity row = new LibraryContextItemDatabaseEntity();
                        row.setGuid(UUID.randomUUID().toString());
                        row.setContextId(item.getContextId());
                        row.setContextItemId(item.getId());
                        row.setTableSchema(catalog);
                        row.setTableName(table);
                        // The second column of SHOW CREATE TABLE holds the CREATE TABLE statement
                        // itself; the first is the table name.
                        row.setDdl(rs.getString(2));
                        row.setStatus(ACTIVE);
                        row.setCreatedAt(now);
                        row.setCreatedBy(userId);
                        row.setUpdatedAt(now);
                        row.setUpdatedBy(userId);
                        rows.add(row);
                    }
                }
            }
        } catch (SQLException e) {
            // Connection or query failures answer 400 with the driver's message; no rows have been
            // touched at this point.
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Failed to read DDL: " + e.getMessage());
        }
        // Old rows are removed only after every table was read, so a failed read leaves the
        // previous DDL in place; within the transaction the delete and insert commit together.
        databaseRepository.deleteByContextIdAndContextItemId(item.getContextId(), item.getId());
        databaseRepository.saveAll(rows);
        log.info("保存数据库DDL - tables={}", new Object[]{rows.size()}, new LogTag("item_id", item.getId()));
    }

    /**
     * Either id missing gives an empty list; rows come back ordered by table name.
     */
    public List<LibraryContextItemDatabase> getDatabaseDdl(Long contextId, Long contextItemId) {
        if (contextId == null || contextItemId == null) {
            return Collections.emptyList();
        }
        return databaseRepository.findByContextIdAndContextItemIdAndStatusOrderByTableName(contextId, contextItemId, ACTIVE)
                .stream().map(LibraryService::toDatabaseDto).toList();
    }

    /**
     * All Active DDL rows across every item of the context, ordered by table name.
     */
    public List<LibraryContextItemDatabase> getAllDatabaseDdl(Long contextId) {
        if (contextId == null) {
            return Collections.emptyList();
        }
        return databaseRepository.findByContextIdAndStatusOrderByTableName(contextId, ACTIVE)
                .stream().map(LibraryService::toDatabaseDto).toList();
    }

    /**
     * Shared by the connection test and the DDL read, so both get the same option check and
     * timeouts.
     */
    private Connection openDatabaseConnection(String connectionUri) throws SQLException {
        // Options that let the server read this machine's files through the driver (LOAD DATA
        // LOCAL INFILE) are refused, also when the URI escapes their names.
        String decodedUri;
        try {
            // Percent escapes are decoded only for the check below; the driver still receives the
            // URI as given. A malformed escape such as "%zz" becomes an SQLException so callers
            // report it like any connection error.
            decodedUri = URLDecoder.decode(connectionUri, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Malformed connection URI: " + e.getMessage());
        }
        // The check is a case-insensitive substring match on the decoded text, so any option whose
        // name contains the word is refused.
        if (decodedUri.toLowerCase(Locale.ROOT).contains("localinfile")) {
            throw new SQLException("Local infile options are not allowed in the connection URI");
        }
        Properties props = new Properties();
        // The configured timeouts are set as properties; the driver decides how these combine with
        // any values written in the URI itself.
        props.setProperty("connectTimeout", String.valueOf(databaseConnectTimeoutMs));
        props.setProperty("socketTimeout", String.valueOf(databaseSocketTimeoutMs));
        return DriverManager.getConnection(connectionUri, props);
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private LibraryContextEntity requireContext(String contextId) {
        // An unparsable id and an unknown id both answer 404 with the same message.
        Long id = parseLongIdOrNull(contextId);
        return (id == null ? Optional.<LibraryContextEntity>empty() : libraryContextRepository.findById(id))
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Library context not found"));
    }

    /** An Active item that belongs to the given context, else 404. */
    private LibraryContextItemEntity requireItemOfContext(String contextId, String itemId) {
        // An item of another context is treated exactly like a missing one, so callers cannot
        // reach items through the wrong context.
        Long cid = parseLongIdOrNull(contextId);
        Long iid = parseLongIdOrNull(itemId);
        Optional<LibraryContextItemEntity> item = cid == null || iid == null
                ? Optional.empty()
                : libraryContextItemRepository.findByIdAndStatus(iid, ACTIVE).filter(i -> cid.equals(i.getContextId()));
        return item.orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Context item not found"));
    }

    /** An upload of the item, by numeric id or by guid, else 404. */
    private LibraryContextItemFileUploadEntity requireUpload(LibraryContextItemEntity item, String uploadId) {
        // A numeric string is always tried as a database id; guids from UUID.randomUUID contain
        // hyphens and so never parse as numbers.
        Long id = parseLongIdOrNull(uploadId);
        Optional<LibraryContextItemFileUploadEntity> upload = id != null
                ? fileUploadRepository.findById(id)
                : (uploadId == null || uploadId.isBlank() ? Optional.empty() : fileUploadRepository.findByGuid(uploadId.trim()));
        // The upload must match both the item id and its context id, else 404 even if the row
        // exists.
        return upload.filter(u -> item.getId().equals(u.getContextItemId()) && item.getContextId().equals(u.getContextId()))
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "File upload not found"));
    }

    /**
     * Shared by create and update; runs before applyItemFields, which relies on a non-null name
     * and type.
     */
    private static void requireNameAndType(String name, LibraryContextItemType type) {
        if (name == null || name.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "name is required");
        }
        if (type == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "type is required");
        }
    }

    /**
     * Sets every item field from the request, then applies the per-type rules; a failing rule
     * throws before the entity is saved.
     */
    private void applyItemFields(LibraryContextItemEntity entity, String name, LibraryContextItemType type,
                                 String promoteFilePath, String toolsetId, String toolsetCommand,
                                 Long projectRepositoryId, String connectionUri) {
        entity.setName(name.trim());
        entity.setType(type);
        // Address fields are cleared first, so switching an item to another type drops values that
        // type does not use, e.g. a codebase becoming a document loses its URI and branch.
        entity.setProjectRepositoryId(null);
        entity.setUri(null);
        entity.setBranch(null);
        // Values are trimmed and blanks stored as null, so the null checks below also reject
        // whitespace-only input.
        entity.setPromoteFilePath(blankToNull(promoteFilePath));
        entity.setToolsetId(blankToNull(toolsetId));
        entity.setToolsetCommand(blankToNull(toolsetCommand));
        switch (type) {
            case CODEBASE -> {
                requirePresent(projectRepositoryId, "projectRepositoryId is required for codebase items");
                requirePresent(entity.getPromoteFilePath(), "promoteFilePath is required for codebase items");
                requirePresent(entity.getToolsetCommand(), "toolsetCommand is required for codebase items");
                // A missing repository answers 404; the item's URI and branch are then copied from
                // it at this moment and are not kept in step later.
                ProjectSettingEntity repository = projectSettingRepository.findById(projectRepositoryId)
                        .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Project repository not found"));
                entity.setProjectRepositoryId(projectRepositoryId);
                entity.setUri(ProjectRepositoryCloneUrlBuilder.build(repository.getBaseUrl(), repository.getRepositoryName()));
                entity.setBranch(repository.getDefaultBranch());
            }
            case DATABASE -> {
                // The URI is only checked for presence here; no connection is attempted when the
                // item is saved.
                requirePresent(blankToNull(connectionUri), "connectionUri is required for database items");
                requirePresent(entity.getPromoteFilePath(), "promoteFilePath is required for database items");
                requirePresent(entity.getToolsetCommand(), "toolsetCommand is required for database items");
                entity.setUri(connectionUri.trim());
            }
            case URL -> {
                requirePresent(blankToNull(connectionUri), "connectionUri (the address) is required for url items");
                entity.setUri(connectionUri.trim());
            }
            default -> {
                // document and file items carry no address; file content comes from uploads.
            }
        }
    }

    /**
     * Only checks for null; callers convert blank strings to null first.
     */
    private static void requirePresent(Object value, String message) {
        if (value == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, message);
        }
    }

    /**
     * Answers 401 when no user is attached to the request or the id is blank.
     */
    private static String requireUserId() {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED);
        }
        return userId;
    }

    /** Removes a legacy upload's file or folder, refusing paths outside the storage root. */
    private void deleteUnderStorageRoot(String relativePath) {
        // Nothing to delete when no path was stored.
        if (relativePath == null || relativePath.isBlank()) {
            return;
        }
        // Leading slashes are stripped so the path resolves under the root instead of replacing
        // it, e.g. "/uploads/a" becomes "uploads/a"; normalize then folds any ".." segments.
        Path target = artifactsStorageRoot.resolve(relativePath.trim().replaceFirst("^/+", "")).normalize();
        // Paths that end outside the root, such as "../other", the root itself, such as "a/..", or
        // missing paths are skipped silently.
        if (!target.startsWith(artifactsStorageRoot) || target.equals(artifactsStorageRoot) || !Files.exists(target)) {
            return;
        }
        // Walks the target and everything beneath it; a plain file yields just itself.
        try (Stream<Path> walk = Files.walk(target)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "Failed to delete uploaded files");
        }
    }

    /**
     * Loads the Active items of all given contexts in one query instead of one per context.
     */
    private List<LibraryContext> withItems(List<LibraryContextEntity> contexts) {
        if (contexts == null || contexts.isEmpty()) {
            return Collections.emptyList();
        }
        // Ids are collected in the order of the input, which is also the order of the returned
        // list.
        List<Long> ids = contexts.stream().map(LibraryContextEntity::getId).toList();
        // Groups items by context id; a context with no Active items is absent from the map and
        // gets an empty list below.
        Map<Long, List<LibraryContextItemEntity>> itemsByContext =
                libraryContextItemRepository.findByContextIdInAndStatus(new ArrayList<>(ids), ACTIVE).stream()
                        .collect(Collectors.groupingBy(LibraryContextItemEntity::getContextId));
        return contexts.stream()
                .map(c -> toContextDto(c, itemsByContext.getOrDefault(c.getId(), Collections.emptyList())))
                .toList();
    }

    /** active / archived in any case (inactive meaning archived); blank means no filter. */
    private static String normalizeContextStatus(String status) {
        // Null or blank means no status filter at all.
        if (status == null || status.isBlank()) {
            return null;
        }
        String s = status.trim();
        if (CONTEXT_ACTIVE.equalsIgnoreCase(s)) {
            return CONTEXT_ACTIVE;
        }
        if (CONTEXT_ARCHIVED.equalsIgnoreCase(s) || "inactive".equalsIgnoreCase(s)) {
            return CONTEXT_ARCHIVED;
        }
        // Anything else passes through trimmed and unchanged, so the queries look for that exact
        // value, e.g. "Draft" matches nothing unless stored that way.
        return s;
    }

    /**
     * Builds the page envelope; page is 1-based and total counts matching contexts across all
     * pages.
     */
    private static LibraryContextPageResponse toPage(List<LibraryContext> content, int page, int pageSize, long total,
                                                     int totalPages, boolean hasNext) {
        LibraryContextPageResponse response = new LibraryContextPageResponse();
        response.setContent(content);
        response.setPage(page);
        response.setPageSize(pageSize);
        response.setTotal(total);
        response.setTotalPages(totalPages);
        response.setHasNext(hasNext);
        return response;
    }

    /**
     * The items passed in are assumed to belong to this context; no filtering happens here.
     */
    private static LibraryContext toContextDto(LibraryContextEntity entity, List<LibraryContextItemEntity> items) {
        LibraryContext dto = new LibraryContext();
        dto.setId(idText(entity.getId()));
        dto.setGuid(entity.getGuid());
        dto.setName(entity.getName());
        dto.setDescription(entity.getDescription());
        dto.setCollectionId(idText(entity.getCollectionId()));
        dto.setProjectId(idText(entity.getProjectId()));
        dto.setOwnerId(idText(entity.getOwnerId()));
        dto.setStatus(entity.getStatus());
        dto.setAutoSyncEnabled(entity.getAutoSyncEnabled());
        dto.setCreatedAt(formatUtcIso(entity.getCreatedAt()));
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setUpdatedAt(formatUtcIso(entity.getUpdatedAt()));
        dto.setUpdatedBy(entity.getUpdatedBy());
        // Each item is mapped with the same converter used by the item lookups, so both shapes
        // agree.
        dto.setContextItems(items.stream().map(LibraryService::toItemDto).toList());
        return dto;
    }

    /**
     * Numeric ids become text and a null type stays null rather than failing.
     */
    private static LibraryContextItem toItemDto(LibraryContextItemEntity entity) {
        LibraryContextItem dto = new LibraryContextItem();
        dto.setId(idText(entity.getId()));
        dto.setGuid(entity.getGuid());
        dto.setContextId(idText(entity.getContextId()));
        dto.setName(entity.getName());
        // The type is exposed by its code, not by the enum constant name.
        dto.setType(entity.getType() != null ? entity.getType().getCode() : null);
        dto.setProjectRepositoryId(idText(entity.getProjectRepositoryId()));
        dto.setUri(entity.getUri());
        dto.setBranch(entity.getBranch());
        dto.setPromoteFilePath(entity.getPromoteFilePath());
        dto.setToolsetId(entity.getToolsetId());
        dto.setToolsetCommand(entity.getToolsetCommand());
        dto.setStatus(entity.getStatus());
        dto.setSyncStatus(entity.getSyncStatus());
        dto.setSyncedAt(formatUtcIso(entity.getSyncedAt()));
        dto.setCreatedAt(formatUtcIso(entity.getCreatedAt()));
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setUpdatedAt(formatUtcIso(entity.getUpdatedAt()));
        dto.setUpdatedBy(entity.getUpdatedBy());
        return dto;
    }

    /**
     * The mapping may be null, for legacy uploads or when the mapping row no longer exists; its
     * fields are then left unset.
     */
    private static LibraryContextItemFileUpload toUploadDto(LibraryContextItemFileUploadEntity entity,
                                                            BusinessFileMappingEntity mapping) {
        LibraryContextItemFileUpload dto = new LibraryContextItemFileUpload();
        dto.setId(idText(entity.getId()));
        dto.setGuid(entity.getGuid());
        dto.setContextId(idText(entity.getContextId()));
        dto.setContextItemId(idText(entity.getContextItemId()));
        dto.setOriginalFilename(entity.getOriginalFilename());
        dto.setContentType(entity.getContentType());
        dto.setSizeBytes(entity.getSizeBytes());
        dto.setMd5(entity.getMd5());
        dto.setIsArchive(entity.getIsArchive());
        dto.setFileMappingId(idText(entity.getFileMappingId()));
        // Only uploads stored in the file service carry a mapping guid and file uuid.
        if (mapping != null) {
            dto.setFileMappingGuid(mapping.getGuid());
            dto.setFileUuid(mapping.getFileUuid());
        }
        dto.setUploadedAt(formatUtcIso(entity.getUploadedAt()));
        dto.setUploadedBy(entity.getUploadedBy());
        return dto;
    }

    /**
     * Maps a legacy entry row, which has its own id but no content type or file uuid.
     */
    private static LibraryContextItemFileUploadEntry toUploadEntryDto(LibraryContextItemFileUploadEntryEntity entity) {
        LibraryContextItemFileUploadEntry dto = new LibraryContextItemFileUploadEntry();
        dto.setId(idText(entity.getId()));
        dto.setUploadId(idText(entity.getUploadId()));
        dto.setRelativePath(entity.getRelativePath());
        dto.setFileName(entity.getFileName());
        dto.setSizeBytes(entity.getSizeBytes());
        return dto;
    }

    /**
     * Entries read from the file service have no id of their own; the upload id is passed in as
     * text.
     */
    private static LibraryContextItemFileUploadEntry toUploadEntryDto(String uploadId, FileEntryInfo entry) {
        LibraryContextItemFileUploadEntry dto = new LibraryContextItemFileUploadEntry();
        dto.setUploadId(uploadId);
        dto.setRelativePath(entry.getEntryPath());
        String path = entry.getEntryPath() == null ? "" : entry.getEntryPath();
        // Keeps the text after the last slash, e.g. "docs/a/readme.md" gives "readme.md"; with no
        // slash lastIndexOf is -1 and the whole path is kept, and a null path gives an empty name.
        dto.setFileName(path.substring(path.lastIndexOf('/') + 1));
        dto.setSizeBytes(entry.getSize());
        dto.setContentType(entry.getContentType());
        dto.setFileUuid(entry.getUuid());
        return dto;
    }

    private static LibraryContextItemDatabase toDatabaseDto(LibraryContextItemDatabaseEntity entity) {
        LibraryContextItemDatabase dto = new LibraryContextItemDatabase();
        dto.setId(idText(entity.getId()));
        dto.setGuid(entity.getGuid());
        dto.setContextId(idText(entity.getContextId()));
        dto.setContextItemId(idText(entity.getContextItemId()));
        dto.setTableSchema(entity.getTableSchema());
        dto.setTableName(entity.getTableName());
        dto.setDdl(entity.getDdl());
        dto.setStatus(entity.getStatus());
        dto.setCreatedAt(formatUtcIso(entity.getCreatedAt()));
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setUpdatedAt(formatUtcIso(entity.getUpdatedAt()));
        dto.setUpdatedBy(entity.getUpdatedBy());
        return dto;
    }

    /**
     * Null stays null, so absent ids are omitted rather than rendered as "null".
     */
    private static String idText(Long id) {
        return id == null ? null : String.valueOf(id);
    }

    /**
     * Trims non-blank values, so "  x " becomes "x" and "   " becomes null.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** Now as UTC wall-clock time, at the microsecond precision the DATETIME(6) columns keep. */
    private static LocalDateTime nowUtc() {
        // Truncates to microseconds, e.g. 03:04:05.123456789 becomes 03:04:05.123456, so the value
        // written matches the one read back.
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MICROS);
    }

    /** Stored times are UTC wall-clock values, rendered like 2020-01-02T03:04:05Z. */
    private static String formatUtcIso(LocalDateTime dateTime) {
        // Instant prints only the fraction digits it needs, e.g. 03:04:05.120 becomes
        // 03:04:05.120Z and a whole second prints with no fraction.
        return dateTime == null ? null : dateTime.atOffset(ZoneOffset.UTC).toInstant().toString();
    }

    /**
     * Returns null instead of throwing, which the lookup methods turn into empty results or 404.
     */
    private static Long parseLongIdOrNull(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are allowed, e.g. " 42 " gives 42, while "4x" or a value beyond
            // the long range gives null.
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
