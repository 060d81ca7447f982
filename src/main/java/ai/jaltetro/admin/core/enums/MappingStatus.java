package ai.jaltetro.admin.core.enums;

/**
 * 映射状态枚举
 */
public enum MappingStatus {

    /**
     * 激活状态
     */
    ACTIVE,

    /**
     * 已删除
     */
    DELETED
}
