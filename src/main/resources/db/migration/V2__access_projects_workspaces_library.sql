-- ============================================================================
-- Auth: roles, rules, user_rule_mappings, super-admin whitelist and audit log,
-- one-time task control, org-create quota rules and usage; settings: config_settings.
-- ============================================================================

CREATE TABLE IF NOT EXISTS roles (
    id           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name         VARCHAR(64)  NOT NULL,
    display_name VARCHAR(128) NULL,
    CONSTRAINT uk_roles_name UNIQUE (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS rules (
    id   BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    CONSTRAINT uk_rules_name UNIQUE (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- collection_id / project_id are strings so '*' can mean "all"; super-admin is ('*','*').
CREATE TABLE IF NOT EXISTS user_rule_mappings (
    id            BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id       BIGINT      NOT NULL,
    rule_id       BIGINT      NOT NULL,
    rule_name     VARCHAR(64) NOT NULL,
    collection_id VARCHAR(64) NOT NULL,
    project_id    VARCHAR(64) NOT NULL,
    CONSTRAINT uk_urm_user_collection_project_rule UNIQUE (user_id, collection_id, project_id, rule_id),
    INDEX idx_urm_collection (collection_id),
    INDEX idx_urm_project (project_id),
    INDEX idx_urm_rule_name (rule_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS super_admin_operator_whitelist (
    id               BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    operator_user_id BIGINT      NOT NULL,
    status           VARCHAR(20) NOT NULL,
    CONSTRAINT uk_saow_operator_user_id UNIQUE (operator_user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS super_admin_operation_audit_log (
    id               BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    operation_type   VARCHAR(32)   NOT NULL,
    operator_user_id BIGINT        NULL,
    target_user_id   BIGINT        NULL,
    request_payload  TEXT          NULL,
    result_status    VARCHAR(20)   NOT NULL,
    error_code       VARCHAR(64)   NULL,
    error_message    VARCHAR(1024) NULL,
    client_ip        VARCHAR(64)   NULL,
    user_agent       VARCHAR(1024) NULL,
    created_at       DATETIME(6)   NOT NULL,
    INDEX idx_saoal_operator (operator_user_id),
    INDEX idx_saoal_target (target_user_id),
    INDEX idx_saoal_created_at (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS one_time_task_control (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    task_code VARCHAR(128) NOT NULL,
    status    VARCHAR(20)  NOT NULL,
    CONSTRAINT uk_ottc_task_code UNIQUE (task_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- quota_limit < 0 means unlimited; NULL is read as 1.
CREATE TABLE IF NOT EXISTS org_create_quota_rules (
    id           BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    subject_type VARCHAR(32) NOT NULL,
    subject_key  VARCHAR(64) NOT NULL,
    quota_limit  INT         NULL,
    CONSTRAINT uk_ocqr_subject UNIQUE (subject_type, subject_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS org_create_usage (
    id                        BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id                   BIGINT      NOT NULL,
    used_count                INT         NOT NULL DEFAULT 0,
    closed_organization_count INT         NOT NULL DEFAULT 0,
    last_used_at              DATETIME(6) NULL,
    last_collection_id        BIGINT      NULL,
    created_at                DATETIME(6) NOT NULL,
    updated_at                DATETIME(6) NOT NULL,
    CONSTRAINT uk_ocu_user_id UNIQUE (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- value holds a JSON object (written by a JPA converter as text).
CREATE TABLE IF NOT EXISTS config_settings (
    id             BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    guid           VARCHAR(64)  NULL,
    name           VARCHAR(255) NOT NULL,
    uname          VARCHAR(255) NOT NULL,
    level          VARCHAR(20)  NOT NULL,
    collection_id  BIGINT       NULL,
    project_id     BIGINT       NULL,
    user_id        BIGINT       NULL,
    operator_scope VARCHAR(32)  NULL,
    value          LONGTEXT     NULL,
    CONSTRAINT uk_cs_uname UNIQUE (uname),
    INDEX idx_cs_level (level),
    INDEX idx_cs_collection_level (collection_id, level),
    INDEX idx_cs_project_level (project_id, level)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ----------------------------------------------------------------------------
-- Reference data looked up by fixed names.
-- Roles and rules must share ids per name: mapping rows store either
-- rules.id (RuleService.getRuleIdByName) or roles.id (SuperAdminManagementService,
-- OrgCreationOrchestratorService) as rule_id, and both are matched on rule_id.
-- ----------------------------------------------------------------------------
INSERT IGNORE INTO rules (id, name) VALUES
    (1, 'super-admin'),
    (2, 'org-admin'),
    (3, 'project-admin'),
    (4, 'user');

INSERT IGNORE INTO roles (id, name, display_name) VALUES
    (1, 'super-admin', 'Super Admin'),
    (2, 'org-admin', 'Org Admin'),
    (3, 'project-admin', 'Project Admin'),
    (4, 'user', 'User');

-- OrgCreateQuotaService: subject type USER_TYPE, keys from OrgUserTypeService.
-- Super-admins are unlimited (-1); everyone else may create one organization.
INSERT IGNORE INTO org_create_quota_rules (id, subject_type, subject_key, quota_limit) VALUES
    (1, 'USER_TYPE', 'SUPER_ADMIN', -1),
    (2, 'USER_TYPE', 'NON_SUPER_ADMIN', 1);

-- Tables for projects, project collections, project repositories, workspaces (with run history,
-- artifacts and resource links), library contexts and items, and pipeline servers.
-- Written by agentC; MariaDB 10.6+ / MySQL 8 syntax.

-- ---------------------------------------------------------------------------------------------
-- project_collections (ProjectCollectionEntity). Shown as organizations. collection_uid is
-- unique over all statuses; the service retries with a new suffix on a duplicate key.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS project_collections (
    id             BIGINT       NOT NULL AUTO_INCREMENT,
    guid           VARCHAR(64)  NOT NULL,
    collection_uid VARCHAR(255) NOT NULL,
    name           VARCHAR(255) NOT NULL,
    description    TEXT         NULL,
    status         VARCHAR(20)  NOT NULL,
    date_created   DATETIME(6)  NOT NULL,
    created_by     VARCHAR(255) NULL,
    date_updated   DATETIME(6)  NOT NULL,
    updated_by     VARCHAR(255) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_project_collections_guid (guid),
    UNIQUE KEY uk_project_collections_uid (collection_uid),
    KEY idx_project_collections_name (name),
    KEY idx_project_collections_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- projects (ProjectEntity). Soft delete via status = 'Removed'; project_uid stays reserved.
-- UserRuleMappingRepository joins projects p ON p.id = CAST(m.project_id AS SIGNED).
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS projects (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    guid          VARCHAR(64)  NOT NULL,
    project_uid   VARCHAR(255) NOT NULL,
    collection_id BIGINT       NOT NULL,
    name          VARCHAR(255) NOT NULL,
    status        VARCHAR(20)  NOT NULL,
    start_date    DATE         NULL,
    end_date      DATE         NULL,
    date_created  DATETIME(6)  NOT NULL,
    created_by    VARCHAR(255) NULL,
    date_updated  DATETIME(6)  NOT NULL,
    updated_by    VARCHAR(255) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_projects_guid (guid),
    UNIQUE KEY uk_projects_project_uid (project_uid),
    KEY idx_projects_collection (collection_id),
    KEY idx_projects_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- project_repositories (ProjectSettingEntity). Soft delete via status = 'Removed'.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS project_repositories (
    id                     BIGINT       NOT NULL AUTO_INCREMENT,
    project_id             BIGINT       NOT NULL,
    repository_source_type VARCHAR(32)  NOT NULL,
    base_url               VARCHAR(512) NULL,
    git_push_base_url      VARCHAR(512) NULL,
    repository_auth_type   VARCHAR(20)  NULL,
    token                  VARCHAR(512) NULL,
    repository_name        VARCHAR(255) NOT NULL,
    default_branch         VARCHAR(128) NULL,
    status                 VARCHAR(20)  NOT NULL,
    date_created           DATETIME(6)  NOT NULL,
    created_by             VARCHAR(255) NULL,
    date_updated           DATETIME(6)  NOT NULL,
    updated_by             VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_project_repositories_project (project_id),
    KEY idx_project_repositories_repo_name (repository_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- workspaces (Workspace). collection_id / project_id / owner_id are ids kept as text; the
-- metrics SQL joins CAST(w.id AS CHAR) to reporting_events.active_workspace_id and compares
-- w.project_id with a string parameter.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS workspaces (
    id                    BIGINT       NOT NULL AUTO_INCREMENT,
    guid                  VARCHAR(64)  NOT NULL,
    name                  VARCHAR(255) NULL,
    description           TEXT         NULL,
    collection_id         VARCHAR(64)  NULL,
    project_id            VARCHAR(64)  NULL,
    owner_id              VARCHAR(64)  NULL,
    status                VARCHAR(32)  NULL,
    type                  VARCHAR(20)  NULL,
    project_repository_id BIGINT       NULL,
    created_at            DATETIME(6)  NOT NULL,
    updated_at            DATETIME(6)  NOT NULL,
    created_by            VARCHAR(255) NULL,
    updated_by            VARCHAR(255) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_workspaces_guid (guid),
    KEY idx_workspaces_collection_project (collection_id, project_id),
    KEY idx_workspaces_project (project_id),
    KEY idx_workspaces_owner (owner_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- workspace_run_history (WorkspaceRunHistory). workspace_id is workspaces.id as text.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS workspace_run_history (
    id                  BIGINT        NOT NULL AUTO_INCREMENT,
    guid                VARCHAR(64)   NOT NULL,
    workspace_id        VARCHAR(64)   NULL,
    prompt_text         TEXT          NULL,
    repo_url            VARCHAR(1024) NULL,
    branch              VARCHAR(255)  NULL,
    triggered_at        DATETIME(6)   NULL,
    triggered_by        VARCHAR(255)  NULL,
    status              VARCHAR(32)   NULL,
    verbose             TINYINT(1)    NULL,
    output_format       VARCHAR(32)   NULL,
    server_id           BIGINT        NULL,
    run_id              BIGINT        NULL,
    workflow_url        VARCHAR(1024) NULL,
    workflow_status     VARCHAR(64)   NULL,
    workflow_conclusion VARCHAR(64)   NULL,
    error_message       TEXT          NULL,
    completed_at        DATETIME(6)   NULL,
    duration            INT           NULL,
    pr_url              VARCHAR(1024) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_wrh_guid (guid),
    KEY idx_wrh_workspace_triggered (workspace_id, triggered_at),
    KEY idx_wrh_status (status),
    KEY idx_wrh_run_server (run_id, server_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- workspace_artifacts (WorkspaceArtifact). file_entries is a JSON array kept as text.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS workspace_artifacts (
    id                    BIGINT        NOT NULL AUTO_INCREMENT,
    guid                  VARCHAR(64)   NOT NULL,
    workspace_id          BIGINT        NOT NULL,
    run_history_id        BIGINT        NULL,
    storage_name          VARCHAR(255)  NULL,
    relative_path         VARCHAR(1024) NULL,
    artifact_type         VARCHAR(64)   NULL,
    source_type           INT           NULL,
    file_size_bytes       BIGINT        NULL,
    mime_type             VARCHAR(128)  NULL,
    file_entries          LONGTEXT      NULL,
    total_file_size_bytes BIGINT        NULL,
    status                VARCHAR(32)   NOT NULL,
    created_at            DATETIME(6)   NOT NULL,
    created_by            VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_wa_guid (guid),
    KEY idx_wa_workspace_status (workspace_id, status),
    KEY idx_wa_run_history_status (run_history_id, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- workspace_resource_links (existing WorkspaceResourceLinkEntity). resource_kind holds the
-- WorkspaceResourceKind name (CONTEXT, TOOLSET, SPEC).
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS workspace_resource_links (
    id                    BIGINT        NOT NULL AUTO_INCREMENT,
    workspace_id          BIGINT        NOT NULL,
    resource_kind         VARCHAR(20)   NOT NULL,
    library_context_id    BIGINT        NULL,
    resource_id           VARCHAR(255)  NULL,
    resource_guid         VARCHAR(255)  NULL,
    resource_name         VARCHAR(255)  NULL,
    resource_description  TEXT          NULL,
    resource_version      VARCHAR(128)  NULL,
    resource_entry_point  VARCHAR(1024) NULL,
    resource_date_created VARCHAR(64)   NULL,
    resource_date_updated VARCHAR(64)   NULL,
    resource_created_by   VARCHAR(255)  NULL,
    resource_updated_by   VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    KEY idx_wrl_workspace (workspace_id),
    KEY idx_wrl_library_context (library_context_id),
    KEY idx_wrl_kind (resource_kind)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_contexts (LibraryContextEntity).
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_contexts (
    id                BIGINT       NOT NULL AUTO_INCREMENT,
    guid              VARCHAR(64)  NOT NULL,
    name              VARCHAR(255) NOT NULL,
    description       TEXT         NULL,
    collection_id     BIGINT       NOT NULL,
    project_id        BIGINT       NOT NULL,
    owner_id          BIGINT       NULL,
    status            VARCHAR(20)  NOT NULL,
    auto_sync_enabled TINYINT(1)   NOT NULL DEFAULT 0,
    created_at        DATETIME(6)  NOT NULL,
    created_by        VARCHAR(255) NULL,
    updated_at        DATETIME(6)  NOT NULL,
    updated_by        VARCHAR(255) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_lc_guid (guid),
    KEY idx_lc_collection_project (collection_id, project_id),
    KEY idx_lc_project_status (project_id, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- library_context_items (LibraryContextItemEntity). type holds the LibraryContextItemType name
-- (CODEBASE, DOCUMENT, FILE, DATABASE, URL); status is 'Active' or 'Removed'.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS library_context_items (
    id                    BIGINT        NOT NULL AUTO_INCREMENT,
    guid                  VARCHAR(64)   NOT NULL,
    context_id            BIGINT        NOT NULL,
    name                  VARCHAR(255)  NOT NULL,
    type                  VARCHAR(32)   NOT NULL,
    project_repository_id BIGINT        NULL,
    uri                   VARCHAR(2048) NULL,
    branch                VARCHAR(255)  NULL,
    promote_file_path     VARCHAR(1024) NULL,
    toolset_id            VARCHAR(255)  NULL,
    toolset_command       VARCHAR(255)  NULL,
    status                VARCHAR(20)   NOT NULL,
    sync_status           VARCHAR(32)   NULL,
    synced_at             DATETIME(6)   NULL,
    created_at            DATETIME(6)   NOT NULL,
    created_by            VARCHAR(255)  NULL,
    updated_at            DATETIME(6)   NOT NULL,
    updated_by            VARCHAR(255)  NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_lci_guid (guid),
    KEY idx_lci_context_status (context_id, status),
    KEY idx_lci_sync_status (sync_status, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- pipeline_servers (existing PipelineServerEntity). uname is unique.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pipeline_servers (
    id                                      BIGINT       NOT NULL AUTO_INCREMENT,
    name                                    VARCHAR(255) NOT NULL,
    uname                                   VARCHAR(100) NOT NULL,
    server_type                             VARCHAR(32)  NULL,
    repository_source_type                  VARCHAR(32)  NOT NULL,
    base_url                                VARCHAR(512) NULL,
    repository_auth_type                    VARCHAR(20)  NOT NULL,
    token                                   VARCHAR(512) NULL,
    repository_name                         VARCHAR(255) NOT NULL,
    workflow_id                             VARCHAR(255) NULL,
    default_branch                          VARCHAR(128) NULL,
    jenkins_git_repository_source_type      VARCHAR(32)  NULL,
    jenkins_git_base_url                    VARCHAR(512) NULL,
    jenkins_git_repository_auth_type        VARCHAR(20)  NULL,
    jenkins_git_token                       VARCHAR(512) NULL,
    jenkins_git_repository_name             VARCHAR(255) NULL,
    jenkins_git_default_branch              VARCHAR(128) NULL,
    jenkins_context_sync_jenkinsfile        VARCHAR(255) NULL,
    jenkins_workspace_execution_jenkinsfile VARCHAR(255) NULL,
    asdm_api_pat                            VARCHAR(512) NULL,
    status                                  VARCHAR(20)  NOT NULL,
    date_created                            DATETIME(6)  NOT NULL,
    created_by                              VARCHAR(255) NULL,
    date_updated                            DATETIME(6)  NOT NULL,
    updated_by                              VARCHAR(255) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_pipeline_servers_uname (uname),
    KEY idx_pipeline_servers_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
