/*
 * Plain Jackson-bound holder for one setting, with a getter and setter per field and no logic.
 * Unknown JSON properties are skipped instead of failing deserialization. Unlike the persisted
 * entity, every id here is a String, so converting between the two needs parsing or formatting of
 * collectionId, projectId and userId.
 */
package ai.jaltetro.admin.core.entity.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * One configuration setting as loaded from the settings JSON file or converted from a
 * ConfigSettingEntity. All ids are strings here; level is "server", "collection" or "project".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigSetting {

    private String id;

    private String guid;

    private String name;

    private String uname;

    /**
     * Only a String, so any spelling is accepted; nothing in this class restricts it.
     */
    private String level;

    private String collectionId;

    private String projectId;

    private String userId;

    /**
     * "all-admin" or "whitelist-admin" once normalized by ConfigSettingService.
     */
    private String operatorScope;

    /**
     * Arbitrary JSON object; Jackson fills nested objects as maps, arrays as lists and whole
     * numbers as Integer, Long or BigInteger depending on size, so readers should not assume one
     * number type.
     */
    private Map<String, Object> value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOperatorScope() {
        return operatorScope;
    }

    public void setOperatorScope(String operatorScope) {
        this.operatorScope = operatorScope;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show through this
     * object.
     */
    public void setValue(Map<String, Object> value) {
        this.value = value;
    }
}
