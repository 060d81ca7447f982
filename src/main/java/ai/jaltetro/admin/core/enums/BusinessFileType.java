/*
 * Gives each kind of business file the bucket and key prefix its stored objects go under. All
 * seven constants share one bucket and differ only by prefix. Several kinds share a prefix: both
 * context kinds use one, and the four package kinds use another.
 */
package ai.jaltetro.admin.core.enums;

/**
 * 业务文件类型枚举
 * 用于区分不同类型的业务文件，决定存储的 bucket 与前缀
 */
public enum BusinessFileType {

    /**
     * 上下文条目文件
     */
    CONTEXT_ITEM_FILE("asdm-admin-bucket", "asdm-contexts-artifacts"),

    /**
     * 上下文结果文件
     */
    CONTEXT_RESULT_FILE("asdm-admin-bucket", "asdm-contexts-artifacts"),

    /**
     * 工作空间 artifact
     */
    WORKSPACE_ARTIFACT("asdm-admin-bucket", "asdm-workspace-artifacts"),

    /**
     * 工具包文件
     */
    TOOLSET_PACKAGE("asdm-admin-bucket", "asdm-toolset"),

    /**
     * 规格包文件
     */
    SPEC_PACKAGE("asdm-admin-bucket", "asdm-toolset"),

    /**
     * MCP包文件
     */
    MCP_PACKAGE("asdm-admin-bucket", "asdm-toolset"),

    /**
     * 技能包文件
     */
    SKILL_PACKAGE("asdm-admin-bucket", "asdm-toolset");

    /**
     * Same value for every constant, so the prefix alone separates the kinds.
     */
    private final String storageBucket;
    /**
     * Not unique per constant; code that needs the exact kind must keep the enum value itself, not
     * derive it from the prefix.
     */
    private final String storagePrefix;

    BusinessFileType(String storageBucket, String storagePrefix) {
        this.storageBucket = storageBucket;
        this.storagePrefix = storagePrefix;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public String getStoragePrefix() {
        return storagePrefix;
    }

    /**
     * 兼容旧字段名 bucket 的读取方法，返回存储前缀。
     *
     * @deprecated 使用 getStorageBucket() 和 getStoragePrefix()
     */
    @Deprecated
    public String getBucket() {
        return storagePrefix;
    }
}
