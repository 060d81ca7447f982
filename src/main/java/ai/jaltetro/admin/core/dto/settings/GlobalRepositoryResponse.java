/*
 * Holds one pipeline server in the shape of a config setting. Every identifier is a String and the
 * server settings are an untyped map. As strings, ids travel in JSON as quoted text, which keeps
 * 64-bit values exact for JavaScript clients, whose numbers lose precision above 2^53.
 */
package ai.jaltetro.admin.core.dto.settings;

import java.util.Map;

/**
 * One pipeline server as shown by the settings API, in the shape of a config setting: ids as
 * text, level and settingType "server", and the server's settings in value with secrets masked.
 */
public class GlobalRepositoryResponse {

    /**
     * Database id as text. For example, 1234567890123456789 travels as "1234567890123456789"
     * rather than being rounded by a JavaScript client.
     */
    private String id;

    private String guid;

    private String name;

    private String uname;

    private String level;

    private String settingType;

    private String pipelineType;

    private String serverType;

    /**
     * Scope ids, also as text. Each one stays null unless the code that builds this response sets
     * it.
     */
    private String collectionId;

    private String projectId;

    private String userId;

    /**
     * The server's settings, keyed as in the create request, with secret values masked. An update
     * that sends a masked value back as "****" keeps the stored secret, so clients can return this
     * map unchanged.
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

    public String getSettingType() {
        return settingType;
    }

    public void setSettingType(String settingType) {
        this.settingType = settingType;
    }

    public String getPipelineType() {
        return pipelineType;
    }

    public void setPipelineType(String pipelineType) {
        this.pipelineType = pipelineType;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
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

    /**
     * Returns the stored map itself and applies no masking when read, so secrets must already be
     * masked when the map is set.
     */
    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }
}
