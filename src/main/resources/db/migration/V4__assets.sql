-- ============================================================================
-- Assets: asset repositories and their grants, the asset registry with its command scenarios,
-- and reporting_events (client event batches, read by the download-stats and metrics SQL).
-- ============================================================================

-- ---------------------------------------------------------------------------------------------
-- asset_repository (AssetRepository). Git repositories holding asdm-core-assets/<type>/...;
-- (config_type, base_url, repository_name) is checked for duplicates by the service.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS asset_repository (
    id                     BIGINT        NOT NULL AUTO_INCREMENT,
    asset_level            VARCHAR(20)   NULL,
    config_type            VARCHAR(32)   NOT NULL,
    repository_source_type VARCHAR(20)   NOT NULL,
    base_url               VARCHAR(512)  NOT NULL,
    repository_auth_method VARCHAR(20)   NOT NULL,
    token                  VARCHAR(1024) NULL,
    repository_name        VARCHAR(255)  NOT NULL,
    default_branch         VARCHAR(128)  NULL,
    status                 VARCHAR(20)   NULL,
    created_by             VARCHAR(255)  NULL,
    updated_by             VARCHAR(255)  NULL,
    date_created           DATETIME(6)   NULL,
    date_updated           DATETIME(6)   NULL,
    PRIMARY KEY (id),
    KEY idx_asset_repository_key (config_type, repository_name),
    KEY idx_asset_repository_level_status (asset_level, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- asset_collection (AssetCollection). A grant of a repository to an organization (project_uid
-- NULL) or to a project.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS asset_collection (
    id             BIGINT       NOT NULL AUTO_INCREMENT,
    repository_id  BIGINT       NOT NULL,
    collection_uid VARCHAR(255) NULL,
    project_uid    VARCHAR(255) NULL,
    status         VARCHAR(20)  NULL,
    created_by     VARCHAR(255) NULL,
    updated_by     VARCHAR(255) NULL,
    date_created   DATETIME(6)  NULL,
    date_updated   DATETIME(6)  NULL,
    PRIMARY KEY (id),
    KEY idx_asset_collection_repository (repository_id, status),
    KEY idx_asset_collection_collection (collection_uid),
    KEY idx_asset_collection_project (project_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- asset_registry_info (AssetRegistryInfoEntity). One asset, keyed by (registry_id, config_type);
-- affiliated_organization / affiliated_project hold collection / project guids.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS asset_registry_info (
    id                      BIGINT        NOT NULL AUTO_INCREMENT,
    registry_level          VARCHAR(20)   NULL,
    registry_id             VARCHAR(255)  NOT NULL,
    config_type             VARCHAR(32)   NOT NULL,
    affiliated_organization VARCHAR(255)  NULL,
    affiliated_project      VARCHAR(255)  NULL,
    guid                    VARCHAR(64)   NULL,
    name                    VARCHAR(255)  NULL,
    description             TEXT          NULL,
    version                 VARCHAR(64)   NULL,
    download_url            VARCHAR(1024) NULL,
    path                    VARCHAR(512)  NULL,
    entry_point             VARCHAR(512)  NULL,
    commands                TEXT          NULL,
    commands_json           TEXT          NULL,
    scenario                VARCHAR(255)  NULL,
    is_share                TINYINT(1)    NOT NULL DEFAULT 0,
    readme_md_content       MEDIUMTEXT    NULL,
    date_created            DATETIME(6)   NULL,
    date_updated            DATETIME(6)   NULL,
    created_by              VARCHAR(255)  NULL,
    updated_by              VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_asset_registry_info_registry (registry_id, config_type),
    KEY idx_asset_registry_info_guid (guid),
    KEY idx_asset_registry_info_level_type (registry_level, config_type),
    KEY idx_asset_registry_info_project (affiliated_project),
    KEY idx_asset_registry_info_organization (affiliated_organization)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- asset_command_scenario (CommandScenarioEntity). registry_id is asset_registry_info.id.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS asset_command_scenario (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    config_type  VARCHAR(32)  NULL,
    registry_id  BIGINT       NOT NULL,
    command      VARCHAR(255) NOT NULL,
    scenario     VARCHAR(255) NULL,
    md_content   MEDIUMTEXT   NULL,
    date_created DATETIME(6)  NULL,
    date_updated DATETIME(6)  NULL,
    created_by   VARCHAR(255) NULL,
    updated_by   VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_asset_command_scenario_registry (registry_id, config_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- reporting_events (ReportingEventEntity). events is the batch as a JSON array, expanded with
-- JSON_TABLE by the metrics SQL; active_workspace_id is workspaces.id as text.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS reporting_events (
    id                  BIGINT       NOT NULL AUTO_INCREMENT,
    event               VARCHAR(32)  NOT NULL,
    batch_id            VARCHAR(255) NOT NULL,
    event_count         INT          NOT NULL,
    events              JSON         NOT NULL,
    active_workspace_id VARCHAR(64)  NULL,
    event_timestamp     DATETIME(6)  NOT NULL,
    PRIMARY KEY (id),
    KEY idx_reporting_events_batch (batch_id),
    KEY idx_reporting_events_event (event),
    KEY idx_reporting_events_workspace (active_workspace_id),
    KEY idx_reporting_events_timestamp (event_timestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
