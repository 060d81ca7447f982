package ai.jaltetro.admin.core.entity.auth;

import java.util.List;

/**
 * In-memory view of one user_rule_mappings row, as derived by UserPermissionMappingService: the
 * mapping type ("super-admin", "collection" or "project") and the permission list come from the
 * rule name. Not persisted.
 */
public class UserPermissionMapping {

    /**
     * Kept as text, unlike the Long user id of UserRuleMappingEntity.
     */
    private String userId;

    private String collectionId;

    private String projectId;

    private String mappingType;

    /**
     * May be null when no permission list was derived.
     */
    private List<String> permissions;

    /**
     * Set to "*" only for a super-admin row whose collection and project are both "*".
     */
    private String permission;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * There is no getter; the value is only read through isGlobalAccess.
     */
    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * True only when the wildcard permission "*" was set, i.e. for a global super-admin row.
     */
    public boolean isGlobalAccess() {
        // The constant is compared first, so an unset permission gives false instead of throwing.
        return "*".equals(permission);
    }

    /**
     * True for org-admin rows, which cover a whole collection.
     */
    public boolean isCollectionLevel() {
        // A null or "super-admin" mapping type gives false here and in isProjectLevel. Super-admin
        // rows are recognised only through isGlobalAccess.
        return "collection".equals(mappingType);
    }

    /**
     * True for project-admin and user rows.
     */
    public boolean isProjectLevel() {
        return "project".equals(mappingType);
    }
}
