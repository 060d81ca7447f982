-- ============================================================================
-- Notifications, invitations, feature flags with their access allowlist, and the URL config
-- and mapping tables. reporting_events, which the metrics SQL reads, comes with V4__assets.sql.
-- ============================================================================

-- ---------------------------------------------------------------------------------------------
-- notifications (NotificationEntity). type is the NotificationType name; metadata is JSON text
-- holding the i18n keys and arguments; sender_user_id is NULL for system notifications.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS notifications (
    id                    BIGINT       NOT NULL AUTO_INCREMENT,
    recipient_user_id     BIGINT       NOT NULL,
    sender_user_id        BIGINT       NULL,
    type                  VARCHAR(32)  NOT NULL,
    title                 VARCHAR(255) NULL,
    content               TEXT         NULL,
    related_invitation_id BIGINT       NULL,
    metadata              TEXT         NULL,
    is_read               TINYINT(1)   NOT NULL DEFAULT 0,
    created_at            DATETIME(6)  NOT NULL,
    updated_at            DATETIME(6)  NOT NULL,
    PRIMARY KEY (id),
    KEY idx_notifications_recipient_created (recipient_user_id, created_at),
    KEY idx_notifications_recipient_read (recipient_user_id, is_read),
    KEY idx_notifications_invitation (related_invitation_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- invitations (InvitationEntity). status is the InvitationStatus name (the JPQL compares it
-- with 'PENDING' and 'EXPIRED'); project_id '*' means the whole collection. Times are UTC.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS invitations (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    inviter_user_id    BIGINT       NOT NULL,
    invitee_user_id    BIGINT       NOT NULL,
    invitation_type    VARCHAR(16)  NOT NULL,
    invitation_source  VARCHAR(16)  NULL,
    collection_id      VARCHAR(64)  NOT NULL,
    project_id         VARCHAR(64)  NULL,
    role_name          VARCHAR(64)  NOT NULL,
    status             VARCHAR(20)  NOT NULL,
    invalidated_reason VARCHAR(255) NULL,
    created_at         DATETIME(6)  NOT NULL,
    updated_at         DATETIME(6)  NOT NULL,
    expires_at         DATETIME(6)  NULL,
    PRIMARY KEY (id),
    KEY idx_invitations_invitee_collection_status (invitee_user_id, collection_id, status),
    KEY idx_invitations_inviter (inviter_user_id),
    KEY idx_invitations_status_expires (status, expires_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- feature_flags (FeatureFlagEntity). flag_value is "0" open, "1" partial (allowlist only),
-- "2" closed; legacy boolean words are still read.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS feature_flags (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    flag_key     VARCHAR(128) NOT NULL,
    flag_value   VARCHAR(32)  NULL,
    description  VARCHAR(255) NULL,
    created_by   VARCHAR(64)  NULL,
    updated_by   VARCHAR(64)  NULL,
    date_created DATETIME(6)  NULL,
    date_updated DATETIME(6)  NULL,
    PRIMARY KEY (id),
    CONSTRAINT uk_feature_flags_key UNIQUE (flag_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- digidev_access_allowlist (DigidevAccessAllowlistEntity): users who see partial features.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS digidev_access_allowlist (
    id      BIGINT NOT NULL AUTO_INCREMENT,
    user_id BIGINT NOT NULL,
    PRIMARY KEY (id),
    CONSTRAINT uk_digidev_access_allowlist_user UNIQUE (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- sys_url_config (SysUrlConfigEntity) and sys_url_mapping (SysUrlMappingEntity): URLs made of a
-- domain and an API path, bound to method names; /api/url-config/docs lists them per method.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS sys_url_config (
    id       BIGINT       NOT NULL AUTO_INCREMENT,
    domain   VARCHAR(512) NULL,
    api_path VARCHAR(512) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS sys_url_mapping (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    method_name VARCHAR(128) NOT NULL,
    config_id   BIGINT       NOT NULL,
    PRIMARY KEY (id),
    KEY idx_sys_url_mapping_method (method_name),
    KEY idx_sys_url_mapping_config (config_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
