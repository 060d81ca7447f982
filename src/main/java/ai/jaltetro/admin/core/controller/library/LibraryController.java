/*
 * Serves the REST API under /api/library for library contexts, their items (uploaded files and
 * database DDL included), sync history records and context results. Each handler logs the call,
 * hands the work to one of five injected services and, except the two file-returning downloads,
 * wraps the outcome in the project's ApiResponse envelope inside a ResponseEntity whose status the
 * handler picks. Lookups that return Optional map an empty result to 404. The database, DDL and
 * context-creation handlers first require a user id from RequestContext. The context-result file
 * endpoints pass the loaded result row to the file content service, which tells file-mapping rows
 * from older inline rows; the share-path endpoint also uses two private helpers defined below it.
 */
package ai.jaltetro.admin.core.controller.library;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.dto.library.ContextResultEntriesResponse;
import ai.jaltetro.admin.core.dto.library.ContextResultFilePreviewResponse;
import ai.jaltetro.admin.core.dto.library.ContextResultSharePathResponse;
import ai.jaltetro.admin.core.dto.library.CreateLibraryContextItemRequest;
import ai.jaltetro.admin.core.dto.library.CreateLibraryContextRequest;
import ai.jaltetro.admin.core.dto.library.LibraryContextPageResponse;
import ai.jaltetro.admin.core.dto.library.LibraryContextSyncHistoryPageResponse;
import ai.jaltetro.admin.core.dto.library.TestDatabaseConnectionRequest;
import ai.jaltetro.admin.core.dto.library.TestDatabaseConnectionResponse;
import ai.jaltetro.admin.core.dto.library.UpdateLibraryContextItemRequest;
import ai.jaltetro.admin.core.entity.library.LibraryContext;
import ai.jaltetro.admin.core.entity.library.LibraryContextItem;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemDatabase;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUpload;
import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntry;
import ai.jaltetro.admin.core.entity.library.LibraryContextResult;
import ai.jaltetro.admin.core.entity.library.LibraryContextSyncHistory;
import ai.jaltetro.admin.core.service.library.LibraryContextArtifactsDownloadService;
import ai.jaltetro.admin.core.service.library.LibraryContextResultFileContentService;
import ai.jaltetro.admin.core.service.library.LibraryContextResultService;
import ai.jaltetro.admin.core.service.library.LibraryContextSyncHistoryService;
import ai.jaltetro.admin.core.service.library.LibraryService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Stateless apart from the final service references set in the constructor, so one instance can
 * serve concurrent requests. The Swagger annotation ApiResponse is imported under that simple
 * name. For that reason the response envelope, a different class with the same simple name, is
 * written fully qualified in every signature and return statement. Error bodies are built either
 * from an ErrorCode or from an explicit numeric code and message. The handler sets the HTTP status
 * separately, so the status and the code in the body are kept equal by hand.
 */
@RestController
@RequestMapping("/api/library")
@Tag(name = "Library", description = "Library context related APIs")
public class LibraryController {

    /**
     * Calls to this logger pass a message with {} placeholders, then an Object[] of placeholder
     * values, then LogTag key/value pairs. The placeholder count and the array length must match,
     * or the rendered message goes wrong.
     */
    private static final LoggerUtil log = LoggerUtil.of(LibraryController.class);

    /**
     * Owns contexts, context items, item file uploads and database DDL. Most handlers in the first
     * half of the class delegate here.
     */
    private final LibraryService libraryService;
    /**
     * Reads and writes sync history records, including the paginated per-context listing.
     */
    private final LibraryContextSyncHistoryService syncHistoryService;
    /**
     * CRUD on context results plus the per-workspace latest lookup and the combined markdown used
     * by the copy endpoint.
     */
    private final LibraryContextResultService contextResultService;
    /**
     * Used only by the zip artifact download, which asks it for the complete archive as a byte
     * array.
     */
    private final LibraryContextArtifactsDownloadService contextArtifactsDownloadService;
    /**
     * Resolves stored result content for preview, entry listing, share paths and downloads, and
     * supplies the static helpers used by needsFileQueryForShare and the download response.
     */
    private final LibraryContextResultFileContentService contextResultFileContentService;

    /**
     * A single constructor, so Spring injects all five services through it without an explicit
     * autowiring annotation; none of them is checked for null here.
     */
    public LibraryController(LibraryService libraryService,
                            LibraryContextSyncHistoryService syncHistoryService,
                            LibraryContextResultService contextResultService,
                            LibraryContextArtifactsDownloadService contextArtifactsDownloadService,
                            LibraryContextResultFileContentService contextResultFileContentService) {
        this.libraryService = libraryService;
        this.syncHistoryService = syncHistoryService;
        this.contextResultService = contextResultService;
        this.contextArtifactsDownloadService = contextArtifactsDownloadService;
        this.contextResultFileContentService = contextResultFileContentService;
    }

    @Operation(summary = "Test database connection", description = "测试给定的 JDBC 连接 URI 是否可连接")
    @ApiResponse(responseCode = "200", description = "连接测试完成")
    @PostMapping("/test-database-connection")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<TestDatabaseConnectionResponse>> testDatabaseConnection(
            @io.swagger.v3.oas.annotations.Parameter(description = "数据库连接 URI", required = true)
            @RequestBody @Valid TestDatabaseConnectionRequest request) {
        // The log carries no tags, and the URI is not written to the log here.
        log.info("测试数据库连接");
        // A missing user id stops the request before any service call. The HTTP status is taken
        // from ErrorCode.UNAUTHORIZED.getCode(), so that code must be a valid HTTP status number
        // for ResponseEntity.status to accept it.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // Whatever TestDatabaseConnectionResponse the service returns is sent with 200. This
        // handler does no status mapping of its own, and any exception the service throws
        // propagates to Spring's error handling.
        TestDatabaseConnectionResponse response = libraryService.testDatabaseConnection(request.getConnectionUri());
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response));
    }

    /**
     * Connects through the item's stored database settings, saves the DDL it reads, then returns
     * the saved DDL rows. Unlike most IDs in this class, both path variables are Long, so a
     * non-numeric segment fails type conversion before the method runs.
     */
    @Operation(summary = "Fetch and save database DDL", description = "从数据库连接获取表结构 DDL 并保存")
    @ApiResponse(responseCode = "200", description = "DDL 获取完成")
    @PostMapping("/contexts/{contextId}/context-items/{contextItemId}/fetch-ddl")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItemDatabase>>> fetchDatabaseDdl(
            @Parameter(description = "Context ID") @PathVariable Long contextId,
            @Parameter(description = "Context Item ID") @PathVariable Long contextItemId) {
        // Tags are stringified with String.valueOf, so a null Long would log as the text "null"
        // rather than throw.
        log.info("获取数据库DDL", new LogTag("context_id", String.valueOf(contextId)), 
                new LogTag("context_item_id", String.valueOf(contextItemId)));
        // The user id is checked before the fetch, so an anonymous call never opens a database
        // connection.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // 获取并保存 DDL
        libraryService.fetchAndSaveDatabaseDdl(contextItemId);
        
        // 返回所有 DDL 记录
        List<LibraryContextItemDatabase> result = libraryService.getDatabaseDdl(contextId, contextItemId);
        // The fetch uses only contextItemId while the read filters by both IDs. If contextId does
        // not own the item, the fetch still runs and the returned list comes from the read's own
        // filtering.
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(result));
    }

    /**
     * Read-only counterpart of fetchDatabaseDdl: returns what was saved earlier without contacting
     * the database, so the list is empty or stale until a fetch has run.
     */
    @Operation(summary = "Get database DDL for context item", description = "获取已保存的数据库表结构 DDL")
    @ApiResponse(responseCode = "200", description = "成功获取 DDL")
    @GetMapping("/contexts/{contextId}/context-items/{contextItemId}/ddl")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItemDatabase>>> getDatabaseDdl(
            @Parameter(description = "Context ID") @PathVariable Long contextId,
            @Parameter(description = "Context Item ID") @PathVariable Long contextItemId) {
        // Same tag layout as the fetch handler, so both calls can be found in the log by the same
        // keys.
        log.info("查询数据库DDL", new LogTag("context_id", String.valueOf(contextId)),
                new LogTag("context_item_id", String.valueOf(contextItemId)));
        // Requires a user id even though this is a plain read, matching the other DDL handlers.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // The service filters by both IDs; an unknown pair comes back as whatever the service
        // returns for no match, still wrapped with 200.
        List<LibraryContextItemDatabase> result = libraryService.getDatabaseDdl(contextId, contextItemId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(result));
    }

    /**
     * Returns the saved DDL of every database item under one context in a single list, without
     * triggering any fetch.
     */
    @Operation(summary = "Get all database DDL for context", description = "获取上下文下所有数据库的表结构 DDL")
    @ApiResponse(responseCode = "200", description = "成功获取 DDL")
    @GetMapping("/contexts/{contextId}/ddl")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItemDatabase>>> getAllDatabaseDdl(
            @Parameter(description = "Context ID") @PathVariable Long contextId) {
        // Only the context id is tagged, since no item is involved.
        log.info("查询全部数据库DDL", new LogTag("context_id", String.valueOf(contextId)));
        // User id check identical to the other DDL endpoints.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }

        // No per-item grouping is done here; the service's list is returned as one flat array.
        List<LibraryContextItemDatabase> result = libraryService.getAllDatabaseDdl(contextId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(result));
    }

    /**
     * Returns contexts as a page object. True pagination with status and sort applies only when
     * both collectionId and projectId are given. Otherwise the full matching list is wrapped as a
     * single page, and page, size, status and sort are ignored. Example: only collectionId=c1 with
     * 7 matches gives page 1, pageSize 7, total 7, totalPages 1, hasNext false, even if size=20
     * and page=3 were requested.
     */
    @Operation(summary = "Get all contexts (paginated)", description = "Returns a paginated list of library contexts, filtered by collectionId and projectId")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved paginated context list")
    @GetMapping("/contexts")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextPageResponse>> getAllContexts(
            @RequestParam(required = false) @Parameter(description = "Filter by collection ID") String collectionId,
            @RequestParam(required = false) @Parameter(description = "Filter by project ID") String projectId,
            @RequestParam(defaultValue = "1") @Parameter(description = "Page number (1-based)") int page,
            @RequestParam(defaultValue = "20") @Parameter(description = "Page size") int size,
            @RequestParam(required = false) @Parameter(description = "Status filter: active, inactive") String status,
            @RequestParam(required = false) @Parameter(description = "Sort by: Recently Updated, Recently Added, Name, Items Count") String sort) {
        // The ids are logged as tags and the paging inputs as placeholders, so the log shows which
        // branch below is taken.
        log.info("查询上下文空间列表（分页） - page={}, size={}, status={}, sort={}", new Object[]{page, size, status, sort},
                new LogTag("collectionId", collectionId), new LogTag("projectId", projectId));

        // Filled by exactly one of the two branches below.
        LibraryContextPageResponse response;
        // Only null counts as absent, so an empty query value such as collectionId= still takes
        // the paginated branch with an empty string.
        if (collectionId != null && projectId != null) {
            response = libraryService.findContextsByCollectionAndProject(collectionId, projectId, page, size, status, sort);
        } else {
            // 如果没有同时带上，退化成非分页查询
            List<LibraryContext> contexts;
            // With only one id present the lookup uses that id. With neither, every context is
            // returned, which can be large since nothing here limits it.
            if (collectionId != null) {
                contexts = libraryService.findContextsByCollectionId(collectionId);
            } else if (projectId != null) {
                contexts = libraryService.findContextsByProjectId(projectId);
            } else {
                contexts = libraryService.findAllContexts();
            }
            // Builds the single-page wrapper by hand so callers always get the same response shape
            // whichever branch ran.
            response = new LibraryContextPageResponse();
            response.setContent(contexts);
            response.setPage(1);
            // pageSize reports the list length, not the requested size; an empty result gives
            // pageSize 0 and total 0.
            response.setPageSize(contexts.size());
            response.setTotal(contexts.size());
            // totalPages stays 1 even when the list is empty, and hasNext is always false on this
            // branch.
            response.setTotalPages(1);
            response.setHasNext(false);
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response));
    }

    @Operation(summary = "Create context", description = "创建上下文空间，仅需填写必要参数：name、collectionId、projectId、ownerId")
    @ApiResponses({
        @ApiResponse(responseCode = "201", description = "创建成功"),
        @ApiResponse(responseCode = "400", description = "参数校验失败")
    })
    @PostMapping("/contexts")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContext>> createContext(
            @RequestBody @Parameter(description = "创建上下文请求体", required = true)
            CreateLibraryContextRequest request) {
        // Reads fields of the request before the user id check, which relies on Spring having
        // rejected an absent body.
        log.info("创建上下文空间 - name={}", 
                new Object[]{request.getName()},
                new LogTag("collectionId", request.getCollectionId()), 
                new LogTag("projectId", request.getProjectId()));
        
        // Without a user id there is no owner to record, so the request ends here with the
        // UNAUTHORIZED code.
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(ErrorCode.UNAUTHORIZED.getCode())
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        
        // Description may be passed as null; any checks on the five values are up to the service.
        LibraryContext created = libraryService.createContext(
                request.getName(),
                request.getDescription(),
                request.getCollectionId(),
                request.getProjectId(),
                userId);

        // Answers 201 Created with the new entity in the body. No Location header is set.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(created));
    }

    /**
     * Filters contexts by a raw status string, which is forwarded unchanged, so matching and case
     * rules belong to the service. Spring routes /contexts/status/x here rather than to
     * /contexts/{id}, because {id} matches a single segment only.
     */
    @Operation(summary = "Get contexts by status", description = "Returns a list of library contexts filtered by status")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context list")
    @GetMapping("/contexts/status/{status}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContext>>> getContextsByStatus(
            @PathVariable @Parameter(description = "Context status (Active, Archived)", required = true) String status) {
        log.info("按状态查询上下文空间列表 - status={}", new Object[]{status});
        // The list is returned with 200 even when empty.
        List<LibraryContext> contexts = libraryService.findContextsByStatus(status);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(contexts));
    }

    /**
     * Looks up one context by id. The id is bound as a String here while the DDL endpoints bind
     * Long, so the conversion for this path is left to the service.
     */
    @Operation(summary = "Get context by ID", description = "Returns a single library context by its ID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context")
    @GetMapping("/contexts/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContext>> getContextById(
            @PathVariable @Parameter(description = "Context ID", required = true) String id) {
        log.info("查询上下文空间详情", new LogTag("id", id));
        Optional<LibraryContext> context = libraryService.findContextById(id);
        // An empty Optional becomes 404 with a fixed message and a warning log; the id is not
        // echoed in the body.
        if (context.isEmpty()) {
            log.warn("上下文空间未找到", new LogTag("id", id));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Library context not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(context.get()));
    }

    /**
     * Same 404 handling as the id lookup, keyed by GUID. The /contexts/guid/ prefix keeps it apart
     * from /contexts/{id}.
     */
    @Operation(summary = "Get context by GUID", description = "Returns a single library context by its GUID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context")
    @GetMapping("/contexts/guid/{guid}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContext>> getContextByGuid(
            @PathVariable @Parameter(description = "Context GUID", required = true) String guid) {
        log.info("按GUID查询上下文空间", new LogTag("guid", guid));
        // The GUID is passed as given, with no format check here.
        Optional<LibraryContext> context = libraryService.findContextByGuid(guid);
        if (context.isEmpty()) {
            log.warn("按GUID查询上下文空间未找到", new LogTag("guid", guid));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Library context not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(context.get()));
    }

    /**
     * Lists the items of one context. An unknown context id gives whatever list the service
     * returns, with 200.
     */
    @Operation(summary = "Get context items by context ID", description = "Returns a list of context items for a specific context")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context items")
    @GetMapping("/contexts/{contextId}/context-items")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItem>>> getContextItemsByContextId(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId) {
        log.info("查询上下文条目列表", new LogTag("context_id", contextId));
        List<LibraryContextItem> contextItems = libraryService.findContextItemsByContextId(contextId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(contextItems));
    }

    /**
     * Adds an item to a context. All type-specific checks on the body are left to the service;
     * success answers 201 with the created item.
     */
    @Operation(summary = "Create context item", description = "在上下文空间中新增条目（codebase/document/file/database/url）")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "创建成功"),
            @ApiResponse(responseCode = "400", description = "参数校验失败")
    })
    @PostMapping("/contexts/{contextId}/context-items")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextItem>> createContextItem(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @RequestBody @Parameter(description = "创建条目请求体", required = true)
            CreateLibraryContextItemRequest request) {
        // The null guards keep logging from throwing if the body deserialised to null, so the
        // service sees the request first.
        log.info("创建上下文条目 - name={}, type={}",
                new Object[]{request != null ? request.getName() : null,
                        request != null ? request.getType() : null},
                new LogTag("context_id", contextId));
        // The context id comes from the path, not the body, so the path decides which context the
        // item joins.
        LibraryContextItem created = libraryService.createContextItem(contextId, request);
        return ResponseEntity.status(HttpStatus.CREATED).body(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(created));
    }

    /**
     * Accepts one multipart part named "file" for an item. The part is required, so a request
     * without it is rejected during binding before this method runs.
     */
    @Operation(summary = "Upload file for file-type context item", description = "为 type=file 的上下文条目上传单个文件")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "上传成功"),
            @ApiResponse(responseCode = "400", description = "参数校验失败")
    })
    @PostMapping(value = "/contexts/{contextId}/context-items/{itemId}/file", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextItem>> uploadContextItemFile(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "Context item ID", required = true) String itemId,
            @RequestParam("file") @Parameter(description = "上传文件", required = true) MultipartFile file) {
        // Logs the client-supplied original file name, which may be null or contain path
        // characters; it is only logged here, not used.
        log.info("上传上下文条目文件 - fileName={}",
                new Object[]{file != null ? file.getOriginalFilename() : null},
                new LogTag("context_id", contextId),
                new LogTag("item_id", itemId));
        // The service stores the upload and returns the updated item, which is sent with 200
        // rather than 201.
        LibraryContextItem updated = libraryService.uploadContextItemFile(contextId, itemId, file);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(updated));
    }

    /**
     * Lists the upload records of one item; ordering and the check that the item belongs to the
     * context are left to the service.
     */
    @Operation(summary = "List file uploads for file-type context item", description = "返回 type=file 条目的文件上传历史（新到旧）")
    @ApiResponse(responseCode = "200", description = "查询成功")
    @GetMapping("/contexts/{contextId}/context-items/{itemId}/file-uploads")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItemFileUpload>>> listContextItemFileUploads(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "Context item ID", required = true) String itemId) {
        log.info("查询上下文条目文件上传列表", new LogTag("context_id", contextId), new LogTag("item_id", itemId));
        // Both path IDs are forwarded so the service can scope the query to this context and item.
        List<LibraryContextItemFileUpload> list = libraryService.findContextItemFileUploads(contextId, itemId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(list));
    }

    /**
     * Lists the files recorded for one upload, for example the files extracted from an uploaded
     * archive, scoped by context, item and upload id.
     */
    @Operation(summary = "List file upload entries for a specific upload", description = "返回某次上传（归档解压）下的文件明细（含相对路径）")
    @ApiResponse(responseCode = "200", description = "查询成功")
    @GetMapping("/contexts/{contextId}/context-items/{itemId}/file-uploads/{uploadId}/entries")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItemFileUploadEntry>>> listContextItemFileUploadEntries(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "Context item ID", required = true) String itemId,
            @PathVariable @Parameter(description = "Upload ID", required = true) String uploadId) {
        log.info("查询上下文条目文件上传明细列表",
                new LogTag("context_id", contextId),
                new LogTag("item_id", itemId),
                new LogTag("upload_id", uploadId));
        // All three IDs are forwarded unchanged, with no check here that they belong together.
        List<LibraryContextItemFileUploadEntry> list = libraryService.findContextItemFileUploadEntries(contextId, itemId, uploadId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(list));
    }

    /**
     * Deletes one upload record through the service. Nothing is checked here, so any exception the
     * service raises reaches Spring's error handling, and the fixed success text is sent only when
     * the call returns normally.
     */
    @Operation(summary = "Delete a specific file upload for file-type context item", description = "删除某次上传记录（含物理 artifacts 文件/目录 + DB entries）")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "删除成功"),
            @ApiResponse(responseCode = "401", description = "未登录或 JWT 失效"),
            @ApiResponse(responseCode = "404", description = "记录不存在")
    })
    @DeleteMapping("/contexts/{contextId}/context-items/{itemId}/file-uploads/{uploadId}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<String>> deleteContextItemFileUpload(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "Context item ID", required = true) String itemId,
            @PathVariable @Parameter(description = "Upload ID", required = true) String uploadId) {
        log.info("删除上下文条目文件上传记录",
                new LogTag("context_id", contextId),
                new LogTag("item_id", itemId),
                new LogTag("upload_id", uploadId));
        // The return value is not inspected; success is inferred from the absence of an exception.
        libraryService.deleteContextItemFileUpload(contextId, itemId, uploadId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success("File upload deleted successfully"));
    }

    /**
     * Deletes an item from a context. As with upload deletion, errors are whatever the service
     * throws, and a normal return gives 200 with fixed text.
     */
    @Operation(summary = "Delete context item", description = "删除上下文空间中的项目")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "删除成功"),
            @ApiResponse(responseCode = "401", description = "未登录或 JWT 失效"),
            @ApiResponse(responseCode = "404", description = "项目不存在")
    })
    @DeleteMapping("/contexts/{contextId}/context-items/{itemId}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<String>> deleteContextItem(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "Context item ID", required = true) String itemId) {
        log.info("删除上下文条目",
                new LogTag("context_id", contextId),
                new LogTag("item_id", itemId));
        // Both IDs are forwarded so the service can refuse an item that belongs to another
        // context.
        libraryService.deleteContextItem(contextId, itemId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success("Context item deleted successfully"));
    }

    /**
     * Updates an item from the request body. Field validation and lookup failures are left to the
     * service.
     */
    @Operation(summary = "Update context item", description = "更新上下文空间中的项目")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "更新成功"),
            @ApiResponse(responseCode = "400", description = "参数校验失败"),
            @ApiResponse(responseCode = "401", description = "未登录或 JWT 失效"),
            @ApiResponse(responseCode = "404", description = "项目不存在")
    })
    @PutMapping("/contexts/{contextId}/context-items/{itemId}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextItem>> updateContextItem(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "Context item ID", required = true) String itemId,
            @RequestBody @Parameter(description = "更新条目请求体", required = true)
            UpdateLibraryContextItemRequest request) {
        // Same null-guarded logging as item creation, plus the item id tag.
        log.info("更新上下文条目 - name={}, type={}",
                new Object[]{request != null ? request.getName() : null,
                        request != null ? request.getType() : null},
                new LogTag("context_id", contextId),
                new LogTag("item_id", itemId));
        // The returned entity is whatever the service saved, sent with 200.
        LibraryContextItem updated = libraryService.updateContextItem(contextId, itemId, request);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(updated));
    }

    /**
     * Looks up an item by id alone, outside any context path, mapping an empty Optional to 404.
     */
    @Operation(summary = "Get context item by ID", description = "Returns a single context item by its ID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context item")
    @GetMapping("/context-items/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextItem>> getContextItemById(
            @PathVariable @Parameter(description = "Context item ID", required = true) String id) {
        log.info("查询上下文条目详情", new LogTag("id", id));
        // No context scoping here; any item id the service knows is returned.
        Optional<LibraryContextItem> contextItem = libraryService.findItemById(id);
        if (contextItem.isEmpty()) {
            log.warn("上下文条目未找到", new LogTag("id", id));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context item not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(contextItem.get()));
    }

    /**
     * GUID variant of the item lookup, with the same 404 mapping.
     */
    @Operation(summary = "Get context item by GUID", description = "Returns a single context item by its GUID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context item")
    @GetMapping("/context-items/guid/{guid}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextItem>> getContextItemByGuid(
            @PathVariable @Parameter(description = "Context item GUID", required = true) String guid) {
        log.info("按GUID查询上下文条目", new LogTag("guid", guid));
        // The GUID is passed as given.
        Optional<LibraryContextItem> contextItem = libraryService.findItemByGuid(guid);
        if (contextItem.isEmpty()) {
            log.warn("按GUID查询上下文条目未找到", new LogTag("guid", guid));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context item not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(contextItem.get()));
    }

    /**
     * Filters items by a raw sync-status string forwarded as given; an unknown value gives
     * whatever list the service returns, with 200.
     */
    @Operation(summary = "Get context items by sync status", description = "Returns a list of context items filtered by sync status")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context items")
    @GetMapping("/context-items/sync-status/{syncStatus}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextItem>>> getContextItemsBySyncStatus(
            @PathVariable @Parameter(description = "Sync status (NotStarted, InProgress, Success, Failed)", required = true) String syncStatus) {
        log.info("按同步状态查询上下文条目列表 - syncStatus={}", new Object[]{syncStatus});
        List<LibraryContextItem> contextItems = libraryService.findItemsBySyncStatus(syncStatus);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(contextItems));
    }

    /**
     * Returns every sync history record in one unpaged list.
     */
    @Operation(summary = "Get all sync history records", description = "Returns a list of all sync history records")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved sync history list")
    @GetMapping("/sync-history")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextSyncHistory>>> getAllSyncHistory() {
        log.info("查询全部同步历史记录");
        List<LibraryContextSyncHistory> history = syncHistoryService.findAllHistory();
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(history));
    }

    /**
     * Looks up one history record by id, mapping an empty Optional to 404.
     */
    @Operation(summary = "Get sync history by ID", description = "Returns a single sync history record by its ID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved sync history record")
    @GetMapping("/sync-history/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextSyncHistory>> getSyncHistoryById(
            @PathVariable @Parameter(description = "Sync history record ID", required = true) String id) {
        log.info("查询同步历史记录详情", new LogTag("id", id));
        // The id is a String and is passed as given.
        Optional<LibraryContextSyncHistory> history = syncHistoryService.findHistoryById(id);
        if (history.isEmpty()) {
            log.warn("同步历史记录未找到", new LogTag("id", id));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Sync history record not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(history.get()));
    }

    /**
     * Paginated history for one context. page is 1-based with default 1 and size defaults to 20;
     * no bounds are enforced here, so zero or negative values reach the service as sent. status
     * filters on workflow conclusion and sort picks the ordering, both forwarded as given.
     */
    @Operation(summary = "Get sync history by context ID (paginated)", description = "Returns a paginated list of sync history records for a specific context. Supports optional filtering by workflowConclusion and sorting.")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved paginated sync history records")
    @GetMapping("/contexts/{contextId}/sync-history")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextSyncHistoryPageResponse>> getSyncHistoryByContextId(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @RequestParam(defaultValue = "1") @Parameter(description = "Page number (1-based)") int page,
            @RequestParam(defaultValue = "20") @Parameter(description = "Page size") int size,
            @RequestParam(required = false) @Parameter(description = "Filter by workflow conclusion: success, failure, cancelled, skipped") String status,
            @RequestParam(required = false) @Parameter(description = "Sort by: Recently Triggered, Repository Name, Duration") String sort) {
        log.info("按上下文ID查询同步历史记录（分页） - page={}, size={}, status={}, sort={}", new Object[]{page, size, status, sort},
                new LogTag("context_id", contextId));
        // The page object comes back fully built by the service and is wrapped without change.
        LibraryContextSyncHistoryPageResponse response = syncHistoryService.findHistoryByContextIdPaginated(
                contextId, page, size, status, sort);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(response));
    }

    /**
     * Lists the history records of one item, unpaged.
     */
    @Operation(summary = "Get sync history by context item ID", description = "Returns a list of sync history records for a specific context item")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved sync history records")
    @GetMapping("/context-items/{contextItemId}/sync-history")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextSyncHistory>>> getSyncHistoryByContextItemId(
            @PathVariable @Parameter(description = "Context item ID", required = true) String contextItemId) {
        log.info("按上下文条目ID查询同步历史记录", new LogTag("context_item_id", contextItemId));
        // An unknown item id gives the service's list, with 200.
        List<LibraryContextSyncHistory> history = syncHistoryService.findHistoryByContextItemId(contextItemId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(history));
    }

    /**
     * Filters history records by a raw status string passed through unchanged.
     */
    @Operation(summary = "Get sync history by status", description = "Returns a list of sync history records filtered by status")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved sync history records")
    @GetMapping("/sync-history/status/{status}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextSyncHistory>>> getSyncHistoryByStatus(
            @PathVariable @Parameter(description = "Sync status (Success, Failed)", required = true) String status) {
        log.info("按状态查询同步历史记录列表 - status={}", new Object[]{status});
        List<LibraryContextSyncHistory> history = syncHistoryService.findHistoryByStatus(status);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(history));
    }

    /**
     * Creates a history record from the entity sent as the body. An IllegalArgumentException from
     * the service becomes 400 with its message; any other exception propagates unchanged.
     */
    @Operation(summary = "Create a sync history record", description = "Creates a new sync history record")
    @ApiResponse(responseCode = "200", description = "Successfully created sync history record")
    @PostMapping("/sync-history")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextSyncHistory>> createSyncHistory(
            @RequestBody @Parameter(description = "Sync history record to create", required = true) LibraryContextSyncHistory history) {
        // Reads the repo name before the service call, which relies on Spring having rejected an
        // absent body.
        log.info("创建同步历史记录 - repoName={}", new Object[]{history.getRepoName()});
        try {
            LibraryContextSyncHistory created = syncHistoryService.createHistory(history);
            return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(created));
        } catch (IllegalArgumentException e) {
            log.error("创建同步历史记录失败", e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, e.getMessage()));
        }
    }

    /**
     * Updates a history record. The id from the path replaces any id in the body before the
     * service sees it, so a body id can never redirect the update to another record.
     */
    @Operation(summary = "Update a sync history record", description = "Updates an existing sync history record")
    @ApiResponse(responseCode = "200", description = "Successfully updated sync history record")
    @PutMapping("/sync-history/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextSyncHistory>> updateSyncHistory(
            @PathVariable @Parameter(description = "Sync history record ID", required = true) String id,
            @RequestBody @Parameter(description = "Sync history record to update", required = true) LibraryContextSyncHistory history) {
        log.info("更新同步历史记录", new LogTag("id", id));
        // This must happen before updateHistory, which receives only the entity and so learns the
        // target id from it.
        history.setId(id);
        try {
            LibraryContextSyncHistory updated = syncHistoryService.updateHistory(history);
            return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(updated));
        } catch (IllegalArgumentException e) {
            log.error("更新同步历史记录失败", e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, e.getMessage()));
        }
    }

    /**
     * Returns every context result in one unpaged list.
     */
    @Operation(summary = "Get all context results", description = "Returns a list of all context results")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context results")
    @GetMapping("/context-results")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextResult>>> getAllContextResults() {
        log.info("查询全部上下文结果");
        List<LibraryContextResult> results = contextResultService.findAll();
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Looks up one result by id, mapping an empty Optional to 404.
     */
    @Operation(summary = "Get context result by ID", description = "Returns a single context result by its ID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context result")
    @GetMapping("/context-results/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextResult>> getContextResultById(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id) {
        log.info("查询上下文结果详情", new LogTag("id", id));
        Optional<LibraryContextResult> result = contextResultService.findById(id);
        if (result.isEmpty()) {
            log.warn("上下文结果未找到", new LogTag("id", id));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(result.get()));
    }

    /**
     * GUID variant of the result lookup, with the same 404 mapping.
     */
    @Operation(summary = "Get context result by GUID", description = "Returns a single context result by its GUID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context result")
    @GetMapping("/context-results/guid/{guid}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextResult>> getContextResultByGuid(
            @PathVariable @Parameter(description = "Context result GUID", required = true) String guid) {
        log.info("按GUID查询上下文结果", new LogTag("guid", guid));
        Optional<LibraryContextResult> result = contextResultService.findByGuid(guid);
        if (result.isEmpty()) {
            log.warn("按GUID查询上下文结果未找到", new LogTag("guid", guid));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(result.get()));
    }

    /**
     * Lists the results of one context; empty lists are returned with 200.
     */
    @Operation(summary = "Get context results by context ID", description = "Returns a list of context results for a specific context")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context results")
    @GetMapping("/contexts/{contextId}/context-results")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextResult>>> getContextResultsByContextId(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId) {
        log.info("按上下文ID查询上下文结果列表", new LogTag("context_id", contextId));
        List<LibraryContextResult> results = contextResultService.findByContextId(contextId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Lists the results of one item; empty lists are returned with 200.
     */
    @Operation(summary = "Get context results by context item ID", description = "Returns a list of context results for a specific context item")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context results")
    @GetMapping("/context-items/{contextItemId}/context-results")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextResult>>> getContextResultsByContextItemId(
            @PathVariable @Parameter(description = "Context item ID", required = true) String contextItemId) {
        log.info("按上下文条目ID查询上下文结果列表", new LogTag("context_item_id", contextItemId));
        List<LibraryContextResult> results = contextResultService.findByContextItemId(contextItemId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Lists the results produced by one sync history record.
     */
    @Operation(summary = "Get context results by sync history ID", description = "Returns a list of context results for a specific sync history record")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context results")
    @GetMapping("/sync-history/{syncHistoryId}/context-results")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextResult>>> getContextResultsBySyncHistoryId(
            @PathVariable @Parameter(description = "Sync history ID", required = true) String syncHistoryId) {
        log.info("按同步历史ID查询上下文结果列表", new LogTag("sync_history_id", syncHistoryId));
        List<LibraryContextResult> results = contextResultService.findBySyncHistoryId(syncHistoryId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Returns results for many history IDs at once, keyed by history id. The body binds to a Set,
     * so duplicate IDs in the JSON array collapse into one key.
     */
    @Operation(summary = "Batch get context results by sync history IDs", description = "Returns a map of sync history ID to list of context results for multiple sync history records")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved batch context results")
    @PostMapping("/sync-history/context-results/batch")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<Map<String, List<LibraryContextResult>>>> batchGetContextResultsBySyncHistoryIds(
            @RequestBody @Parameter(description = "Set of sync history IDs to query", required = true) Set<String> syncHistoryIds) {
        // The count logged is the number of distinct IDs after deduplication; a null set logs 0.
        log.info("批量查询上下文结果 - count={}", new Object[]{syncHistoryIds != null ? syncHistoryIds.size() : 0});
        // The map is built by the service and returned unchanged.
        Map<String, List<LibraryContextResult>> results = contextResultService.findBySyncHistoryIds(syncHistoryIds);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Returns the latest result of each context linked to a workspace. Unlike the other list
     * endpoints here, an empty list is answered with 404 rather than 200 with an empty array.
     */
    @Operation(summary = "Get latest context results by workspace ID", description = "按 workspace_resource_links 中绑定的 CONTEXT（library_contexts.id）逐个返回：每个上下文取最新一次 SUCCESS 同步中有结果记录时，该同步下最新一行 context result")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully retrieved latest context results"),
            @ApiResponse(responseCode = "404", description = "No result found")
    })
    @GetMapping("/workspaces/{workspaceId}/latest-context-result")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextResult>>> getLatestContextResultByWorkspaceId(
            @PathVariable @Parameter(description = "Workspace ID", required = true) String workspaceId) {
        log.info("按工作空间ID查询最新上下文结果", new LogTag("workspace_id", workspaceId));
        List<LibraryContextResult> results = contextResultService.findLatestResultsByWorkspaceId(workspaceId);
        // A workspace with no linked context and one whose contexts have no qualifying result both
        // give the same 404.
        if (results.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Latest context results not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Filters a context's results by file name. {fileName} matches a single path segment, so a
     * name containing '/' cannot be expressed in this path.
     */
    @Operation(summary = "Get context results by context ID and file name", description = "Returns a list of context results for a specific context and file name")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved context results")
    @GetMapping("/contexts/{contextId}/context-results/file/{fileName}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<List<LibraryContextResult>>> getContextResultsByContextIdAndFileName(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @PathVariable @Parameter(description = "File name", required = true) String fileName) {
        log.info("按上下文ID和文件名查询上下文结果 - fileName={}", new Object[]{fileName},
                new LogTag("context_id", contextId));
        // The name is forwarded exactly as decoded from the path; matching rules belong to the
        // service.
        List<LibraryContextResult> results = contextResultService.findByContextIdAndFileName(contextId, fileName);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(results));
    }

    /**
     * Creates a result from the entity in the body and answers 200 with the saved entity.
     */
    @Operation(summary = "Create a context result", description = "Creates a new context result")
    @ApiResponse(responseCode = "200", description = "Successfully created context result")
    @PostMapping("/context-results")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextResult>> createContextResult(
            @RequestBody @Parameter(description = "Context result to create", required = true) LibraryContextResult result) {
        // Both the file name and the context id are read before the service call, which relies on
        // Spring having rejected an absent body.
        log.info("创建上下文结果 - fileName={}", new Object[]{result.getFileName()}, new LogTag("context_id", result.getContextId()));
        LibraryContextResult created = contextResultService.create(result);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(created));
    }

    /**
     * Updates a result. The path id is passed to the service separately from the body, and an
     * empty Optional back means no such row and becomes 404.
     */
    @Operation(summary = "Update a context result", description = "Updates an existing context result")
    @ApiResponse(responseCode = "200", description = "Successfully updated context result")
    @PutMapping("/context-results/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<LibraryContextResult>> updateContextResult(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id,
            @RequestBody @Parameter(description = "Context result to update", required = true) LibraryContextResult result) {
        log.info("更新上下文结果", new LogTag("id", id));
        // The service decides how the body's fields are merged into the stored row.
        Optional<LibraryContextResult> updated = contextResultService.update(id, result);
        if (updated.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(updated.get()));
    }

    /**
     * Deletes a result; the service's boolean tells found from missing, and false becomes 404.
     */
    @Operation(summary = "Delete a context result", description = "Deletes an existing context result")
    @ApiResponse(responseCode = "200", description = "Successfully deleted context result")
    @DeleteMapping("/context-results/{id}")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<String>> deleteContextResult(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id) {
        log.info("删除上下文结果", new LogTag("id", id));
        boolean deleted = contextResultService.delete(id);
        if (!deleted) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success("Context result deleted successfully"));
    }

    /**
     * Loads a result and asks the file content service for a decoded text preview of one file or
     * of the whole merged body. The payload's four fields are copied into the response DTO.
     */
    @Operation(
        summary = "Preview UTF-8 text of a file from context result",
        description = "Returns JSON with decoded text. Pass relative path as query file= (supports slashes); omit for legacy merged body."
    )
    @ApiResponse(responseCode = "200", description = "Preview payload")
    @GetMapping("/context-results/{id}/preview")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<ContextResultFilePreviewResponse>> previewContextResultFile(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id,
            @RequestParam(value = "file", required = false)
            @Parameter(description = "Relative path within the result (omit for legacy merged)") String file) {
        log.info("预览上下文结果文件 - file={}", new Object[]{file}, new LogTag("id", id));
        // The row is loaded first so an unknown id gives a clean 404 before any content is
        // resolved.
        Optional<LibraryContextResult> resultOpt = contextResultService.findById(id);
        if (resultOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        // Null and blank are treated the same. For example ?file= or ?file=%20 both become null,
        // which selects the whole-body preview instead of one relative path.
        String relative = (file == null || file.isBlank()) ? null : file;
        LibraryContextResultFileContentService.PreviewPayload preview =
                contextResultFileContentService.loadForPreview(resultOpt.get(), relative);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(new ContextResultFilePreviewResponse(
                preview.text(), preview.encoding(), preview.truncated(), preview.fileName())));
    }

    /**
     * Lists the entries of a result stored as an archive, together with the id of the file that
     * holds them. No logging is done in this handler.
     */
    @Operation(
        summary = "List archive entries for a context result",
        description = "Returns the file entry list if the result is stored in file service as an archive; empty list for single-file or legacy results."
    )
    @GetMapping("/context-results/{id}/entries")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<ContextResultEntriesResponse>> listContextResultEntries(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id) {
        Optional<LibraryContextResult> resultOpt = contextResultService.findById(id);
        if (resultOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        LibraryContextResult result = resultOpt.get();
        // Entries and container id are resolved by two separate service calls on the same row.
        List<FileEntryInfo> entries = contextResultFileContentService.listEntries(result);
        // An empty Optional from the service is sent as a null fileId next to whatever entry list
        // was returned.
        String fileId = contextResultFileContentService.resolveContainerFileId(result).orElse(null);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(new ContextResultEntriesResponse(fileId, entries)));
    }

    /**
     * Builds a share path for one file of a result. Rows with a file mapping id get a path from
     * the file content service. Other rows get a /_ai/context-result/ path built from their GUID,
     * and for those rows certain content shapes require the file query.
     */
    @Operation(
        summary = "Get public share path for a context result file",
        description = "Legacy rows return /_ai/context-result/{guid}. File-mapping rows return /api/files/{fileId}/content?path= per 1.3.4."
    )
    @GetMapping("/context-results/{id}/share-file-url")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<ContextResultSharePathResponse>> getContextResultShareFileUrl(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id,
            @RequestParam(required = false)
            @Parameter(description = "Relative path within result (required for archives)") String file) {
        log.info("获取上下文结果分享URL - file={}", new Object[]{file}, new LogTag("id", id));
        Optional<LibraryContextResult> resultOpt = contextResultService.findById(id);
        if (resultOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        // The row is passed to requireNonFileContextItem before either branch, so whatever that
        // call enforces applies to both share-path styles.
        LibraryContextResult r = resultOpt.get();
        contextResultFileContentService.requireNonFileContextItem(r);

        // A non-blank mapping id takes precedence: the legacy GUID path is never built for such
        // rows.
        if (r.getFileMappingId() != null && !r.getFileMappingId().isBlank()) {
            try {
                String path = contextResultFileContentService.buildFileMappingSharePath(r, file);
                return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(new ContextResultSharePathResponse(path)));
            } catch (org.springframework.web.server.ResponseStatusException e) {
                // A ResponseStatusException from the path builder is turned into an envelope with
                // the same HTTP status and its reason as the message, instead of propagating.
                return ResponseEntity.status(e.getStatusCode())
                        .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(e.getStatusCode().value(), e.getReason()));
            }
        }

        // Rows whose stored content needs a file chosen get 400 when file is missing or blank.
        // Other rows may share the whole result without it.
        if (needsFileQueryForShare(r) && (file == null || file.isBlank())) {
            return ResponseEntity.badRequest()
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(400, "file query parameter is required"));
        }
        // The GUID is the only identifier in a legacy share path, so a row without one answers
        // 404.
        String guid = r.getGuid();
        if (guid == null || guid.isBlank()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result has no guid"));
        }
        // Example: guid abc with file docs/a b.md gives
        // /_ai/context-result/abc?file=docs%2Fa+b.md, since URLEncoder turns '/' into %2F and a
        // space into '+'.
        String path = buildContextResultSharePath(guid, file);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(new ContextResultSharePathResponse(path)));
    }

    /**
     * Streams one file of a result. The return type is a wildcard because success returns whatever
     * buildDownloadResponse builds, while failures return the JSON envelope.
     */
    @Operation(
        summary = "Download a file from context result",
        description = "Streams a single file; pass relative path as query file= (supports slashes)."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "File download stream"),
            @ApiResponse(responseCode = "404", description = "Result or file not found"),
            @ApiResponse(responseCode = "403", description = "Access denied (path traversal)")
    })
    @GetMapping("/context-results/{id}/download")
    public ResponseEntity<?> downloadContextResultFile(
            @PathVariable @Parameter(description = "Context result ID", required = true) String id,
            @RequestParam(value = "file", required = false)
            @Parameter(description = "Relative path within the result") String file) {
        log.info("下载上下文结果文件 - file={}", new Object[]{file}, new LogTag("id", id));
        // An unknown id gets a JSON 404 before any file is touched.
        Optional<LibraryContextResult> resultOpt = contextResultService.findById(id);
        if (resultOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Context result not found"));
        }
        try {
            // Blank and null file values are treated the same, as in the preview handler.
            String relative = (file == null || file.isBlank()) ? null : file;
            LibraryContextResultFileContentService.DownloadSource src =
                    contextResultFileContentService.prepareDownload(resultOpt.get(), relative);
            log.info("提供文件下载", new LogTag("id", id));
            // Built by a static helper on the service class from the resolved source, so headers
            // and body come from there, not from this controller.
            return LibraryContextResultFileContentService.buildDownloadResponse(src);
        } catch (ResponseStatusException e) {
            // Must come before the generic catch. Without it, a ResponseStatusException such as
            // the documented 404 or 403 would be caught below and reported as 500.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged with the id and answered with 500, putting the exception
            // message in the body.
            log.error("下载上下文结果文件失败", e, new LogTag("id", id));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(500, "Failed to download file: " + e.getMessage()));
        }
    }

    /**
     * Decides whether a row without a file mapping needs a file query to be shared. It returns
     * true only when the mapping id is blank, the content has no "\n---\n" separator, and either
     * the content passes isCommaSeparatedFileList or the name passes isDirectoryPath. For example,
     * content "a\n---\nb" returns false whatever the name is.
     */
    private boolean needsFileQueryForShare(LibraryContextResult r) {
        // A non-blank mapping id returns false at once, so such rows never require the file
        // parameter through this check.
        if (r.getFileMappingId() != null && !r.getFileMappingId().isBlank()) {
            return false;
        }
        String fc = r.getFileContent();
        String fn = r.getFileName();
        // Content joined by the separator line is shared whole, so no file needs to be chosen.
        if (fc != null && fc.contains("\n---\n")) {
            return false;
        }
        // When neither the content nor the name marks the row as holding several files, the row is
        // a single file and needs no file parameter.
        if (!LibraryContextResultFileContentService.isCommaSeparatedFileList(fc)
                && !LibraryContextResultFileContentService.isDirectoryPath(fn)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the relative share path from a GUID and an optional file. The file is URL-encoded
     * with UTF-8 so slashes and spaces survive as one query value; a null or blank file gives the
     * bare GUID path.
     */
    private static String buildContextResultSharePath(String guid, String file) {
        if (file != null && !file.isBlank()) {
            return "/_ai/context-result/" + guid + "?file=" + URLEncoder.encode(file, StandardCharsets.UTF_8);
        }
        return "/_ai/context-result/" + guid;
    }

    /**
     * Returns the combined markdown of a context's results. The context is looked up first so an
     * unknown id gives 404 instead of whatever the service would combine for a missing context.
     */
    @Operation(summary = "Get combined markdown content for a context", description = "Returns the combined fileContent of the latest result for each context item in a specific context")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully retrieved markdown content"),
            @ApiResponse(responseCode = "404", description = "Context not found")
    })
    @GetMapping("/contexts/{contextId}/copy-markdown")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<String>> getCopyMarkdown(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId) {
        log.info("获取上下文Markdown内容", new LogTag("context_id", contextId));
        
        Optional<LibraryContext> context = libraryService.findContextById(contextId);
        if (context.isEmpty()) {
            log.warn("上下文空间未找到", new LogTag("context_id", contextId));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Library context not found"));
        }
        
        // The combining, including which result of each item is used, is done entirely by the
        // service; an empty string is still returned with 200.
        String combinedMarkdown = contextResultService.getCombinedMarkdownByContextId(contextId);
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(combinedMarkdown));
    }

    /**
     * Returns a relative share URL for a context, built only from its GUID with no host or scheme,
     * so the client must prefix its own origin.
     */
    @Operation(summary = "Get shareable URL for a context", description = "Returns a shareable URL to access the context markdown content")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully generated shareable URL"),
            @ApiResponse(responseCode = "404", description = "Context not found")
    })
    @GetMapping("/contexts/{contextId}/copy-url")
    public ResponseEntity<ai.jaltetro.admin.core.dto.auth.ApiResponse<String>> getCopyUrl(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId) {
        log.info("获取上下文分享URL", new LogTag("context_id", contextId));
        
        // Only the GUID of the loaded context is used; the row must exist or the call answers 404.
        Optional<LibraryContext> context = libraryService.findContextById(contextId);
        if (context.isEmpty()) {
            log.warn("上下文空间未找到", new LogTag("context_id", contextId));
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ai.jaltetro.admin.core.dto.auth.ApiResponse.error(404, "Library context not found"));
        }
        
        String guid = context.get().getGuid();
        String shareableUrl = "/_ai/context/" + guid;
        
        return ResponseEntity.ok(ai.jaltetro.admin.core.dto.auth.ApiResponse.success(shareableUrl));
    }

    /**
     * Builds a zip of a context's artifacts, optionally limited to one item. dbArtifactSource
     * selects the database source and is forwarded as given. The whole archive is built in memory
     * as a byte array before the response starts, so memory use grows with the archive. Errors are
     * mapped to ResponseStatusException: the not-found check and IllegalArgumentException give
     * 404, other failures 500.
     */
    @Operation(
            summary = "Download context items artifacts as zip",
            description = "将上下文空间下各子项产物打包为 zip：根路径为 {library_contexts.name}/{library_context_items.name}（经安全化；名称缺失时回退 context-{id}/item-{id}）；"
                    + "同步产物会去掉 .asdm/contexts/、asdm/contexts/ 及常见同步目录前缀后写入该目录；codebase/database 默认从 library_context_results 取最新同步产物；file 为上传文件（归档则展开）")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Zip file returned"),
            @ApiResponse(responseCode = "404", description = "Context not found")
    })
    @GetMapping("/contexts/{contextId}/artifact-download")
    public ResponseEntity<StreamingResponseBody> downloadContextArtifactsZip(
            @PathVariable @Parameter(description = "Context ID", required = true) String contextId,
            @RequestParam(required = false) @Parameter(description = "可选：仅打包指定 context item 的产物") String contextItemId,
            @RequestParam(required = false) @Parameter(description = "可选：database 条目默认与 codebase 相同从 library_context_results 取同步产物，无合格结果则跳过该条目；传 ddl 时改为导出 library_context_item_database 合并的 ddl.sql") String dbArtifactSource) {
        log.info("下载上下文产物ZIP包： dbArtifactSource={}", new Object[]{dbArtifactSource},
                new LogTag("context_id", contextId),
                new LogTag("context_item_id", contextItemId));
        try {
            Optional<LibraryContext> context = libraryService.findContextById(contextId);
            if (context.isEmpty()) {
                // Thrown inside the try block, so the first catch below rethrows it unchanged as a
                // 404.
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Library context not found");
            }
            // Both optional parameters may be null and are passed unchanged; the service decides
            // what an absent item id or source means.
            byte[] zipBytes = contextArtifactsDownloadService.buildContextArtifactsZipBytes(contextId, contextItemId, dbArtifactSource);
            byte[] data = zipBytes;
            // The lambda writes the already-built array after this method returns, so no service
            // work happens while streaming.
            StreamingResponseBody stream = out -> out.write(data);
            // A null name falls back to context-{id}; an empty or blank name is handled after
            // sanitising below.
            String rawName = context.get().getName() == null ? ("context-" + contextId) : context.get().getName();
            // 去掉文件名中的非法字符与换行，避免破坏 Content-Disposition 头
            String safeName = rawName.replaceAll("[\\\\/:*?\"<>|\\r\\n]+", "-").trim();
            // Example: name "Q1: Plan/Draft" becomes "Q1- Plan-Draft", while a name of only spaces
            // trims to empty and falls back to context-{id}.
            if (safeName.isBlank()) {
                safeName = "context-" + contextId;
            }
            // Content length is set from the byte array, so clients know the exact size before the
            // stream starts.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + safeName + ".zip\"")
                    .contentLength(data.length)
                    .body(stream);
        } catch (ResponseStatusException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the zip builder is reported as 404 with its
            // message.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged as a warning and reported as 500 with the exception
            // message appended.
            log.warn("构建上下文产物ZIP包失败", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Failed to build context artifacts zip: " + e.getMessage());
        }
    }

}
