/*
 * Keeps a local table of business-file mappings in step with a remote file service. Uploads send
 * bytes to the service, then save an ACTIVE mapping row holding the returned UUID, bucket, prefix,
 * name, size and content type under a business type and ID. Archive uploads may also save ENTRY
 * child rows, linked by the parent's database ID and carrying the entry path as JSON metadata.
 * Reads find an ACTIVE row by its own GUID or by the remote UUID, open a stream through the client
 * and overlay the stored name, type and size. Deletes mark rows DELETED, then remove the blob
 * remotely.
 */
package ai.jaltetro.admin.core.service.file;

import ai.jaltetro.admin.core.config.FileServiceClientProperties;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.file.FileDownloadResult;
import ai.jaltetro.admin.core.dto.file.FileEntryInfo;
import ai.jaltetro.admin.core.dto.file.FileResolveInfo;
import ai.jaltetro.admin.core.dto.file.FileUploadResult;
import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.enums.BlobKind;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.enums.MappingStatus;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.file.BusinessFileMappingRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileManagementHelper {

  /**
   * Built in the constructor from the qualified HTTP client, the properties and the shared mapper
   * rather than injected, so every remote call in this class goes through this one instance.
   */
  private final FileServiceClient fileServiceClient;
  private final BusinessFileMappingRepository mappingRepository;
  private final ObjectMapper objectMapper;

  /** This bean's proxy, so each delete of {@link #replaceActiveMapping} runs in its own transaction. */
  @Lazy
  @Resource
  private FileManagementHelper self;

  public FileManagementHelper(
      @Qualifier("fileServiceHttpClient") HttpClient httpClient,
      FileServiceClientProperties properties,
      BusinessFileMappingRepository mappingRepository,
      ObjectMapper objectMapper) {
    this.fileServiceClient = new FileServiceClient(httpClient, properties, objectMapper);
    this.mappingRepository = mappingRepository;
    this.objectMapper = objectMapper;
  }

  /**
   * Checks the key and creator, picks the stored name from the argument or the multipart's
   * original name, buffers the whole file in memory and hands off to the shared upload path; an
   * IOException while reading becomes an INTERNAL_ERROR business exception.
   */
  @Transactional
  public BusinessFileMappingEntity uploadFile(
      BusinessFileType businessType,
      String businessId,
      MultipartFile file,
      String fileName,
      String createdBy) {
    validateUploadArgs(businessType, businessId, createdBy);
    // An empty multipart is rejected like a missing one, so a zero-byte upload never reaches the
    // service.
    if (file == null || file.isEmpty()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "文件不能为空");
    }
    try {
      String resolvedName = resolveFileName(fileName, file.getOriginalFilename());
      byte[] bytes = file.getBytes();
      return uploadFileInternal(
          businessType, businessId, bytes, resolvedName, file.getContentType(), createdBy);
    } catch (IOException ex) {
      throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "读取上传文件失败");
    }
  }

  /**
   * Unlike the multipart variant, the name is passed on unresolved, so a null or blank fileName
   * falls back to the name the service returns, or to "file", when the row is saved.
   */
  @Transactional
  public BusinessFileMappingEntity uploadFile(
      BusinessFileType businessType,
      String businessId,
      InputStream content,
      long size,
      String fileName,
      String contentType,
      String createdBy) {
    validateUploadArgs(businessType, businessId, createdBy);
    if (content == null) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "文件内容不能为空");
    }
    try {
      // The whole stream is read into one array before the remote call.
      byte[] bytes = MultipartFormDataBuilder.readAllBytes(content, size);
      return uploadFileInternal(businessType, businessId, bytes, fileName, contentType, createdBy);
    } catch (IOException ex) {
      throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "读取上传文件失败");
    }
  }

  /**
   * Defaults extractArchive to true, so callers of this overload always ask the service to extract
   * entries.
   */
  @Transactional
  public BusinessFileMappingEntity uploadArchive(
      BusinessFileType businessType,
      String businessId,
      MultipartFile file,
      String fileName,
      String createdBy) {
    return uploadArchive(businessType, businessId, file, fileName, createdBy, true);
  }

  /**
   * Same steps as the multipart file upload, but the remote archive endpoint decides the stored
   * blob kind and may return entries that become child rows.
   */
  @Transactional
  public BusinessFileMappingEntity uploadArchive(
      BusinessFileType businessType,
      String businessId,
      MultipartFile file,
      String fileName,
      String createdBy,
      boolean extractArchive) {
    validateUploadArgs(businessType, businessId, createdBy);
    if (file == null || file.isEmpty()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "文件不能为空");
    }
    try {
      String resolvedName = resolveFileName(fileName, file.getOriginalFilename());
      byte[] bytes = file.getBytes();
      return uploadArchiveInternal(
          businessType,
          businessId,
          bytes,
          resolvedName,
          file.getContentType(),
          createdBy,
          extractArchive);
    } catch (IOException ex) {
      throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "读取上传文件失败");
    }
  }

  /**
   * Stream counterpart of the archive upload; like the stream file upload it leaves fileName
   * unresolved.
   */
  @Transactional
  public BusinessFileMappingEntity uploadArchive(
      BusinessFileType businessType,
      String businessId,
      InputStream content,
      long size,
      String fileName,
      String contentType,
      String createdBy,
      boolean extractArchive) {
    validateUploadArgs(businessType, businessId, createdBy);
    if (content == null) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "文件内容不能为空");
    }
    try {
      byte[] bytes = MultipartFormDataBuilder.readAllBytes(content, size);
      return uploadArchiveInternal(
          businessType, businessId, bytes, fileName, contentType, createdBy, extractArchive);
    } catch (IOException ex) {
      throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "读取上传文件失败");
    }
  }

  /**
   * Only an ACTIVE mapping can be downloaded: an unknown or DELETED GUID fails with NOT_FOUND
   * before any remote call.
   */
  public FileDownloadResult downloadFile(String mappingGuid) {
    BusinessFileMappingEntity mapping = requireActiveMapping(mappingGuid);
    FileDownloadResult result = fileServiceClient.openDownloadStream(mapping.getFileUuid());
    return enrichDownloadResult(mapping, result);
  }

  public FileDownloadResult previewFile(String mappingGuid) {
    BusinessFileMappingEntity mapping = requireActiveMapping(mappingGuid);
    FileDownloadResult result = fileServiceClient.openPreviewStream(mapping.getFileUuid());
    return enrichDownloadResult(mapping, result);
  }

  /**
   * Finds the entry among the parent's ACTIVE children, then downloads by the child's GUID, which
   * looks the child row up a second time and overlays its stored metadata.
   */
  public FileDownloadResult downloadEntry(String parentMappingGuid, String entryPath) {
    BusinessFileMappingEntity entryMapping =
        findEntryMapping(parentMappingGuid, entryPath)
            .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "归档条目不存在: " + entryPath));
    return downloadFile(entryMapping.getGuid());
  }

  public FileDownloadResult previewEntry(String parentMappingGuid, String entryPath) {
    BusinessFileMappingEntity entryMapping =
        findEntryMapping(parentMappingGuid, entryPath)
            .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "归档条目不存在: " + entryPath));
    return previewFile(entryMapping.getGuid());
  }

  /** 按物理 fileUuid 查找映射。 */
  public Optional<BusinessFileMappingEntity> findActiveMappingByFileUuid(String fileUuid) {
    // A blank UUID gives an empty result rather than an error.
    if (fileUuid == null || fileUuid.isBlank()) {
      return Optional.empty();
    }
    return mappingRepository.findByFileUuidAndStatus(fileUuid.trim(), MappingStatus.ACTIVE);
  }

  /**
   * Bypasses the mapping table, so the result carries the service's own name, type and length, and
   * a UUID with no mapping row still downloads.
   */
  public FileDownloadResult downloadFileByFileUuid(String fileUuid) {
    if (fileUuid == null || fileUuid.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "fileUuid 不能为空");
    }
    return fileServiceClient.openDownloadStream(fileUuid.trim());
  }

  public FileDownloadResult previewFileByFileUuid(String fileUuid) {
    if (fileUuid == null || fileUuid.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "fileUuid 不能为空");
    }
    return fileServiceClient.openPreviewStream(fileUuid.trim());
  }

  /**
   * 按 {@code fileId} 获取文件字节流。
   *
   * <ul>
   *   <li>若已在本表登记映射：当 {@code relativePath} 非空时，按归档条目解析；否则按该物理 UUID 及可选版本号获取
   *   <li>未登记：按物理 UUID + 可选版本号获取
   *   <li>未登记且传入 {@code relativePath}：无法解析容器条目，返回 400
   * </ul>
   */
  public FileDownloadResult contentByFileId(String fileId, String relativePath, Integer versionNo) {
    return resolveByFileId(fileId, relativePath, versionNo, false);
  }

  /** 与 {@link #contentByFileId} 相同路由逻辑，以下载方式获取。 */
  public FileDownloadResult downloadByFileId(
      String fileId, String relativePath, Integer versionNo) {
    return resolveByFileId(fileId, relativePath, versionNo, true);
  }

  /**
   * Routing example: a fileId with an ACTIVE ARCHIVE mapping and path "\\docs\\a.txt" normalizes
   * to "docs/a.txt" and streams that child; the same fileId with no path streams the archive
   * itself at versionNo; a fileId with no mapping and no path goes straight to the service.
   */
  private FileDownloadResult resolveByFileId(
      String fileId, String relativePath, Integer versionNo, boolean download) {
    if (fileId == null || fileId.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "fileId 不能为空");
    }
    String trimmedId = fileId.trim();
    String normalizedPath = normalizeOptionalRelativePath(relativePath);

    Optional<BusinessFileMappingEntity> mappingOpt = findActiveMappingByFileUuid(trimmedId);
    if (mappingOpt.isPresent()) {
      BusinessFileMappingEntity mapping = mappingOpt.get();
      if (normalizedPath != null) {
        // A path on a non-archive mapping is a BAD_REQUEST before any child lookup.
        if (mapping.getBlobKind() != BlobKind.ARCHIVE) {
          throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "path 仅适用于压缩包类型文件");
        }
        BusinessFileMappingEntity entry =
            findEntryMapping(mapping.getGuid(), normalizedPath)
                .orElseThrow(
                    () ->
                        new ApiBusinessException(
                            ErrorCode.NOT_FOUND, "归档条目不存在: " + normalizedPath));
        // Entries are always streamed at their current version; versionNo is ignored on this
        // branch.
        FileDownloadResult result = streamByUuid(entry.getFileUuid(), null, download);
        return enrichDownloadResult(entry, result);
      }
      FileDownloadResult result =
          streamByUuid(mapping.getFileUuid(), versionNo, download);
      // Stored metadata describes the current version only, so an explicit version keeps the
      // remote values.
      return versionNo == null ? enrichDownloadResult(mapping, result) : result;
    }

    // Without a mapping there is no parent row whose children could be searched, so a path cannot
    // be resolved.
    if (normalizedPath != null) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "未知文件容器，无法按 path 解析");
    }
    return streamByUuid(trimmedId, versionNo, download);
  }

  /**
   * The flag only picks the remote endpoint; both calls get the same UUID and optional version.
   */
  private FileDownloadResult streamByUuid(
      String uuid, Integer versionNo, boolean download) {
    return download
        ? fileServiceClient.openDownloadStream(uuid, versionNo)
        : fileServiceClient.openPreviewStream(uuid, versionNo);
  }

  /**
   * A null or blank path becomes null, which the caller treats as no path, so " " streams the
   * whole file rather than failing.
   */
  private static String normalizeOptionalRelativePath(String relativePath) {
    if (relativePath == null || relativePath.isBlank()) {
      return null;
    }
    return normalizeEntryPath(relativePath);
  }

  /**
   * Looks up by the numeric primary key with no status filter, so DELETED rows are returned too.
   */
  public Optional<BusinessFileMappingEntity> findMappingByDatabaseId(Long mappingId) {
    if (mappingId == null) {
      return Optional.empty();
    }
    return mappingRepository.findById(mappingId);
  }

  /**
   * Requires an ACTIVE mapping of kind ARCHIVE, then answers from its stored ACTIVE child rows in
   * ascending ID order.
   */
  public List<FileEntryInfo> getArchiveEntries(String mappingGuid) {
    BusinessFileMappingEntity mapping = requireActiveMapping(mappingGuid);
    if (mapping.getBlobKind() != BlobKind.ARCHIVE) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "映射记录不是压缩包类型");
    }

    List<BusinessFileMappingEntity> children =
        mappingRepository.findByParentMappingIdAndStatusOrderByIdAsc(
            mapping.getId(), MappingStatus.ACTIVE);
    if (!children.isEmpty()) {
      return children.stream().map(this::toFileEntryInfo).toList();
    }

    // When the archive has no ACTIVE child rows, the listing comes from the service instead, in
    // the same result type.
    return fileServiceClient.getArchiveEntries(mapping.getFileUuid());
  }

  /**
   * Marks the row and, for archives, its ACTIVE children DELETED before the remote delete; all
   * marks share this transaction, so an unchecked exception from the remote call rolls them back
   * and the rows stay ACTIVE.
   */
  @Transactional
  public void deleteFile(String mappingGuid) {
    BusinessFileMappingEntity mapping = requireActiveMapping(mappingGuid);

    // Passing null for updatedBy keeps the row's previous updater.
    markDeleted(mapping, null);

    // Children are only marked locally; the remote delete is called once, with the parent's UUID.
    if (mapping.getBlobKind() == BlobKind.ARCHIVE) {
      List<BusinessFileMappingEntity> children =
          mappingRepository.findByParentMappingIdAndStatusOrderByIdAsc(
              mapping.getId(), MappingStatus.ACTIVE);
      for (BusinessFileMappingEntity child : children) {
        markDeleted(child, null);
      }
    }

    // 远程删除
    fileServiceClient.deleteFile(mapping.getFileUuid());
  }

  /**
   * Trims and forwards the URI to the service without touching the mapping table.
   */
  public FileResolveInfo resolveUri(String fileUri) {
    if (fileUri == null || fileUri.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "file URI 不能为空");
    }
    return fileServiceClient.resolveUri(fileUri.trim());
  }

  /**
   * Returns only top-level rows (no parent mapping), newest first, so archive entry rows are left
   * out; the ID is trimmed to match how uploads store it.
   */
  public List<BusinessFileMappingEntity> listMappings(BusinessFileType businessType, String businessId) {
    validateBusinessKey(businessType, businessId);
    return mappingRepository
        .findByBusinessTypeAndBusinessIdAndParentMappingIdIsNullAndStatusOrderByCreatedAtDesc(
            businessType, businessId.trim(), MappingStatus.ACTIVE);
  }

  public BusinessFileMappingEntity getMapping(String mappingGuid) {
    return requireActiveMapping(mappingGuid);
  }

  /**
   * Takes the first row of listMappings, which is the most recently created top-level ACTIVE row
   * for the key; any older ones are ignored.
   */
  public Optional<BusinessFileMappingEntity> findActiveMapping(
      BusinessFileType businessType, String businessId) {
    validateBusinessKey(businessType, businessId);
    List<BusinessFileMappingEntity> mappings = listMappings(businessType, businessId);
    return mappings.isEmpty() ? Optional.empty() : Optional.of(mappings.get(0));
  }

  /**
   * Scans the parent's ACTIVE children and compares normalized paths on both sides, so
   * "/docs/a.txt/" finds a child stored as "docs/a.txt"; a child without a readable entryPath
   * compares as "". The first match in ID order wins.
   */
  public Optional<BusinessFileMappingEntity> findEntryMapping(String parentMappingGuid, String entryPath) {
    BusinessFileMappingEntity parent = requireActiveMapping(parentMappingGuid);
    if (entryPath == null || entryPath.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "entryPath 不能为空");
    }

    String normalizedPath = normalizeEntryPath(entryPath);
    List<BusinessFileMappingEntity> children =
        mappingRepository.findByParentMappingIdAndStatusOrderByIdAsc(
            parent.getId(), MappingStatus.ACTIVE);
    for (BusinessFileMappingEntity child : children) {
      String childPath = readEntryPath(child.getExtraMetadata());
      if (normalizedPath.equals(normalizeEntryPath(childPath))) {
        return Optional.of(child);
      }
    }
    return Optional.empty();
  }

  @Transactional(propagation = Propagation.NOT_SUPPORTED)
  public void replaceActiveMapping(
      BusinessFileType businessType, String businessId, String updatedBy) {
    validateBusinessKey(businessType, businessId);
    // Every top-level ACTIVE mapping for the key is deleted, each with its own remote delete and
    // transaction, so a failed delete leaves the ones already deleted remotely marked DELETED.
    List<BusinessFileMappingEntity> activeMappings = listMappings(businessType, businessId);
    for (BusinessFileMappingEntity mapping : activeMappings) {
      self.deleteFile(mapping.getGuid());
    }
  }

  public String getFileUri(String mappingGuid) {
    BusinessFileMappingEntity mapping = requireActiveMapping(mappingGuid);
    return "file://" + mapping.getFileUuid();
  }

  /**
   * The remote upload comes first because the row needs the UUID, bucket and prefix the service
   * returns; that call is outside the database transaction, so a failed save does not undo it.
   */
  private BusinessFileMappingEntity uploadFileInternal(
      BusinessFileType businessType,
      String businessId,
      byte[] bytes,
      String fileName,
      String contentType,
      String createdBy) {
    FileUploadResult uploadResult =
        fileServiceClient.upload(
            businessType.getStorageBucket(),
            businessType.getStoragePrefix(),
            fileName,
            contentType,
            bytes);
    // Stored with the trimmed ID so listMappings finds it, as kind FILE with no parent and no
    // metadata.
    return saveMapping(businessType, businessId.trim(), uploadResult, BlobKind.FILE, null, createdBy, null);
  }

  /**
   * The stored kind comes from the service's response via BlobKind.fromName, not from the caller.
   */
  private BusinessFileMappingEntity uploadArchiveInternal(
      BusinessFileType businessType,
      String businessId,
      byte[] bytes,
      String fileName,
      String contentType,
      String createdBy,
      boolean extractArchive) {
    FileUploadResult uploadResult =
        fileServiceClient.uploadArchive(
            businessType.getStorageBucket(),
            businessType.getStoragePrefix(),
            fileName,
            contentType,
            bytes,
            extractArchive);

    BlobKind blobKind = BlobKind.fromName(uploadResult.getBlobKind());
    // The parent must be saved first, because its generated ID becomes each child's
    // parentMappingId.
    BusinessFileMappingEntity parent =
        saveMapping(businessType, businessId.trim(), uploadResult, blobKind, null, createdBy, null);
    // Child rows are written only when the service reports ARCHIVE and returns at least one entry;
    // otherwise only the parent row exists and getArchiveEntries asks the service.
    if (blobKind == BlobKind.ARCHIVE && !uploadResult.getEntries().isEmpty()) {
      saveEntryMappings(businessType, businessId.trim(), parent, uploadResult.getEntries(), createdBy);
    }
    return parent;
  }

  /**
   * Each call creates a new row with a random GUID, so uploading twice under one key leaves two
   * ACTIVE rows; createdBy fills both creator and updater.
   */
  private BusinessFileMappingEntity saveMapping(
      BusinessFileType businessType,
      String businessId,
      FileUploadResult uploadResult,
      BlobKind blobKind,
      Long parentMappingId,
      String createdBy,
      String extraMetadata) {
    BusinessFileMappingEntity entity = new BusinessFileMappingEntity();
    entity.setGuid(UUID.randomUUID().toString());
    entity.setBusinessType(businessType);
    entity.setBusinessId(businessId);
    entity.setBucket(uploadResult.getBucket());
    entity.setStoragePrefix(uploadResult.getPrefix());
    entity.setFileUuid(uploadResult.getUuid());
    entity.setBlobKind(blobKind);
    entity.setParentMappingId(parentMappingId);
    // The name returned by the service is stored, not the one sent, with "file" when it is blank.
    entity.setOriginalFilename(firstNonBlank(uploadResult.getName(), "file"));
    entity.setFileSizeBytes(uploadResult.getSize());
    entity.setContentType(uploadResult.getContentType());
    entity.setStatus(MappingStatus.ACTIVE);
    entity.setExtraMetadata(extraMetadata);
    entity.setCreatedBy(createdBy);
    entity.setUpdatedBy(createdBy);
    return mappingRepository.save(entity);
  }

  /**
   * Children copy the parent's bucket and prefix but keep each entry's own UUID, size and type,
   * and all are saved in one saveAll call.
   */
  private void saveEntryMappings(
      BusinessFileType businessType,
      String businessId,
      BusinessFileMappingEntity parent,
      List<FileEntryInfo> entries,
      String createdBy) {
    List<BusinessFileMappingEntity> batch = new ArrayList<>();
    for (FileEntryInfo entry : entries) {
      BusinessFileMappingEntity child = new BusinessFileMappingEntity();
      child.setGuid(UUID.randomUUID().toString());
      child.setBusinessType(businessType);
      child.setBusinessId(businessId);
      child.setBucket(parent.getBucket());
      child.setStoragePrefix(parent.getStoragePrefix());
      child.setFileUuid(entry.getUuid());
      child.setBlobKind(BlobKind.ENTRY);
      child.setParentMappingId(parent.getId());
      // The last path segment becomes the name: "docs\\sub\\a.txt" gives "a.txt".
      child.setOriginalFilename(extractFileName(entry.getEntryPath()));
      child.setFileSizeBytes(entry.getSize());
      child.setContentType(entry.getContentType());
      child.setStatus(MappingStatus.ACTIVE);
      // The full entry path is kept as JSON with an "entryPath" key, which readEntryPath later
      // reads for matching and listing.
      child.setExtraMetadata(writeEntryMetadata(entry.getEntryPath()));
      child.setCreatedBy(createdBy);
      child.setUpdatedBy(createdBy);
      batch.add(child);
    }
    mappingRepository.saveAll(batch);
  }

  /**
   * Trims the GUID and accepts only ACTIVE rows: blank input is BAD_REQUEST, an unknown or DELETED
   * GUID is NOT_FOUND.
   */
  private BusinessFileMappingEntity requireActiveMapping(String mappingGuid) {
    if (mappingGuid == null || mappingGuid.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "mappingGuid 不能为空");
    }
    return mappingRepository
        .findByGuidAndStatus(mappingGuid.trim(), MappingStatus.ACTIVE)
        .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "文件映射不存在"));
  }

  /**
   * Each stored value wins when non-null and the remote value fills the gap; the stream passes
   * through unchanged. A row with size 2048 reports 2048 whatever length the service sent.
   */
  private FileDownloadResult enrichDownloadResult(
      BusinessFileMappingEntity mapping, FileDownloadResult result) {
    String filename =
        mapping.getOriginalFilename() != null ? mapping.getOriginalFilename() : result.getFilename();
    String contentType =
        mapping.getContentType() != null ? mapping.getContentType() : result.getContentType();
    long contentLength =
        mapping.getFileSizeBytes() != null ? mapping.getFileSizeBytes() : result.getContentLength();
    return new FileDownloadResult(
        result.getInputStream(), contentType, filename, contentLength);
  }

  /**
   * Map.of rejects null values, so size and content type get defaults (0 and
   * "application/octet-stream"), while UUID and blob kind must already be set on the row.
   */
  private FileEntryInfo toFileEntryInfo(BusinessFileMappingEntity mapping) {
    return FileEntryInfo.fromMap(
        Map.of(
            "uuid", mapping.getFileUuid(),
            "blobKind", mapping.getBlobKind().name(),
            "fileUri", "file://" + mapping.getFileUuid(),
            "entryPath", readEntryPath(mapping.getExtraMetadata()),
            "size", mapping.getFileSizeBytes() == null ? 0L : mapping.getFileSizeBytes(),
            "contentType", mapping.getContentType() == null ? "application/octet-stream" : mapping.getContentType()));
  }

  /**
   * Changes only the status, and the updater when one is given; the row stays in the table.
   */
  private void markDeleted(BusinessFileMappingEntity mapping, String updatedBy) {
    mapping.setStatus(MappingStatus.DELETED);
    if (updatedBy != null) {
      mapping.setUpdatedBy(updatedBy);
    }
    mappingRepository.save(mapping);
  }

  /**
   * The creator is required only for uploads; the key checks are shared with lookups.
   */
  private void validateUploadArgs(
      BusinessFileType businessType, String businessId, String createdBy) {
    validateBusinessKey(businessType, businessId);
    if (createdBy == null || createdBy.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "createdBy 不能为空");
    }
  }

  /**
   * Checks presence only; trimming is left to the callers that query or store the ID.
   */
  private void validateBusinessKey(BusinessFileType businessType, String businessId) {
    if (businessType == null) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "businessType 不能为空");
    }
    if (businessId == null || businessId.isBlank()) {
      throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "businessId 不能为空");
    }
  }

  /**
   * An explicit name wins over the multipart's original name; both are trimmed, and "file" is used
   * when both are blank.
   */
  private String resolveFileName(String fileName, String originalFilename) {
    if (fileName != null && !fileName.isBlank()) {
      return fileName.trim();
    }
    if (originalFilename != null && !originalFilename.isBlank()) {
      return originalFilename.trim();
    }
    return "file";
  }

  /**
   * A failure here becomes an INTERNAL_ERROR during the entry loop, so no child rows are saved and
   * the parent row is rolled back with the upload transaction.
   */
  private String writeEntryMetadata(String entryPath) {
    try {
      return objectMapper.writeValueAsString(Map.of("entryPath", entryPath));
    } catch (JsonProcessingException ex) {
      throw new ApiBusinessException(ErrorCode.INTERNAL_ERROR, "写入 entryPath 元数据失败");
    }
  }

  /**
   * Never throws: null, blank or invalid JSON, a missing key or a JSON null all give "", so rows
   * without metadata still list and compare.
   */
  private String readEntryPath(String extraMetadata) {
    if (extraMetadata == null || extraMetadata.isBlank()) {
      return "";
    }
    try {
      JsonNode node = objectMapper.readTree(extraMetadata);
      JsonNode entryPath = node.get("entryPath");
      return entryPath != null && !entryPath.isNull() ? entryPath.asText() : "";
    } catch (JsonProcessingException ex) {
      return "";
    }
  }

  /**
   * Turns backslashes into slashes and strips leading and trailing slashes, e.g. "\\docs\\a.txt\\"
   * becomes "docs/a.txt"; repeated inner slashes are kept. A null path throws, so callers check
   * first.
   */
  private static String normalizeEntryPath(String entryPath) {
    return entryPath.replace('\\', '/').replaceAll("^/+", "").replaceAll("/+$", "");
  }

  /**
   * Backslashes count as separators; with no separator the whole path is the name.
   */
  private static String extractFileName(String entryPath) {
    if (entryPath == null || entryPath.isBlank()) {
      return "file";
    }
    String normalized = entryPath.replace('\\', '/');
    int idx = normalized.lastIndexOf('/');
    return idx >= 0 ? normalized.substring(idx + 1) : normalized;
  }

  /**
   * The primary is returned as is, untrimmed, when it has any non-space character.
   */
  private static String firstNonBlank(String primary, String fallback) {
    if (primary != null && !primary.isBlank()) {
      return primary;
    }
    return fallback;
  }
}
