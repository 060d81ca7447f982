-- V3: library context results, sync history, database-item DDL, file-item uploads, and the
-- business-to-file-service mapping table. MariaDB 10.6+ / MySQL 8 syntax.
-- Times are UTC wall-clock values (DATETIME(6)).

-- ---------------------------------------------------------------------------------------------
-- business_file_mappings (BusinessFileMappingEntity). Links a business record to a blob of the
-- file service; archive entries are child rows (blob_kind ENTRY) with parent_mapping_id set and
-- {"entryPath": ...} in extra_metadata. Soft delete via status = 'DELETED'.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS business_file_mappings (
    id                BIGINT        NOT NULL AUTO_INCREMENT,
    guid              VARCHAR(64)   NOT NULL,
    business_type     VARCHAR(64)   NOT NULL,
    business_id       VARCHAR(255)  NOT NULL,
    bucket            VARCHAR(255)  NULL,
    storage_prefix    VARCHAR(255)  NULL,
    file_uuid         VARCHAR(64)   NOT NULL,
    blob_kind         VARCHAR(20)   NOT NULL,
    parent_mapping_id BIGINT        NULL,
    original_filename VARCHAR(1024) NULL,
    file_size_bytes   BIGINT        NULL,
    content_type      VARCHAR(255)  NULL,
    status            VARCHAR(20)   NOT NULL,
    extra_metadata    TEXT          NULL,
    created_at        DATETIME(6)   NOT NULL,
    created_by        VARCHAR(255)  NULL,
    updated_at        DATETIME(6)   NOT NULL,
    updated_by        VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_bfm_guid (guid),
    KEY idx_bfm_business (business_type, business_id, status),
    KEY idx_bfm_file_uuid (file_uuid, status),
    KEY idx_bfm_parent (parent_mapping_id, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_context_sync_history (LibraryContextSyncHistoryEntity). duration is in seconds.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_context_sync_history (
    id                  BIGINT        NOT NULL AUTO_INCREMENT,
    guid                VARCHAR(64)   NOT NULL,
    context_id          BIGINT        NOT NULL,
    context_item_id     BIGINT        NOT NULL,
    repo_name           VARCHAR(255)  NULL,
    repo_url            VARCHAR(1024) NULL,
    branch              VARCHAR(255)  NULL,
    triggered_at        DATETIME(6)   NULL,
    triggered_by        VARCHAR(255)  NULL,
    status              VARCHAR(32)   NULL,
    run_id              BIGINT        NULL,
    server_id           BIGINT        NULL,
    workflow_url        VARCHAR(1024) NULL,
    workflow_status     VARCHAR(64)   NULL,
    workflow_conclusion VARCHAR(64)   NULL,
    error_message       TEXT          NULL,
    completed_at        DATETIME(6)   NULL,
    duration            INT           NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_lcsh_guid (guid),
    KEY idx_lcsh_context_triggered (context_id, triggered_at),
    KEY idx_lcsh_item_triggered (context_item_id, triggered_at),
    KEY idx_lcsh_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_context_results (LibraryContextResultEntity). New rows point at the file service by
-- file_mapping_id; file_name / file_content are the legacy columns of older rows.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_context_results (
    id              BIGINT        NOT NULL AUTO_INCREMENT,
    guid            VARCHAR(64)   NOT NULL,
    context_id      BIGINT        NOT NULL,
    context_item_id BIGINT        NULL,
    sync_history_id BIGINT        NULL,
    artifact_name   VARCHAR(255)  NULL,
    file_name       VARCHAR(1024) NULL,
    file_content    LONGTEXT      NULL,
    file_mapping_id BIGINT        NULL,
    created_at      DATETIME(6)   NOT NULL,
    created_by      VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_lcr_guid (guid),
    KEY idx_lcr_context (context_id),
    KEY idx_lcr_context_item (context_item_id),
    KEY idx_lcr_sync_history (sync_history_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_context_item_database (LibraryContextItemDatabaseEntity): the DDL of one table of a
-- database context item; status is 'Active' or 'Removed'.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_context_item_database (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    guid            VARCHAR(64)  NOT NULL,
    context_id      BIGINT       NOT NULL,
    context_item_id BIGINT       NOT NULL,
    table_schema    VARCHAR(255) NULL,
    table_name      VARCHAR(255) NOT NULL,
    ddl             LONGTEXT     NULL,
    status          VARCHAR(20)  NOT NULL,
    created_at      DATETIME(6)  NOT NULL,
    created_by      VARCHAR(255) NULL,
    updated_at      DATETIME(6)  NOT NULL,
    updated_by      VARCHAR(255) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_lcid_guid (guid),
    KEY idx_lcid_context_item (context_id, context_item_id, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_context_item_file_uploads (LibraryContextItemFileUploadEntity). New uploads point at
-- the file service by file_mapping_id; relative_path / stored_filename /
-- extracted_root_relative_path describe older uploads under the artifacts storage root.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_context_item_file_uploads (
    id                           BIGINT        NOT NULL AUTO_INCREMENT,
    guid                         VARCHAR(64)   NOT NULL,
    context_id                   BIGINT        NOT NULL,
    context_item_id              BIGINT        NOT NULL,
    original_filename            VARCHAR(1024) NULL,
    stored_filename              VARCHAR(1024) NULL,
    relative_path                VARCHAR(1024) NULL,
    extracted_root_relative_path VARCHAR(1024) NULL,
    is_archive                   TINYINT(1)    NOT NULL DEFAULT 0,
    md5                          VARCHAR(32)   NULL,
    size_bytes                   BIGINT        NULL,
    content_type                 VARCHAR(255)  NULL,
    file_mapping_id              BIGINT        NULL,
    uploaded_at                  DATETIME(6)   NOT NULL,
    uploaded_by                  VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_lcifu_guid (guid),
    KEY idx_lcifu_context_item (context_id, context_item_id, uploaded_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_context_item_file_upload_entries (LibraryContextItemFileUploadEntryEntity): files of an
-- unpacked legacy archive upload.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_context_item_file_upload_entries (
    id            BIGINT        NOT NULL AUTO_INCREMENT,
    upload_id     BIGINT        NOT NULL,
    relative_path VARCHAR(1024) NOT NULL,
    file_name     VARCHAR(255)  NULL,
    size_bytes    BIGINT        NULL,
    PRIMARY KEY (id),
    KEY idx_lcifue_upload (upload_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
