/*
 * Holds the fixed settings for four asset kinds: each constant pairs a short type code with a
 * directory path, a registry file name and a storage path. Callers reach a constant either
 * directly or by resolving a type code through fromCode, then read its paths through the getters.
 * fromCode returns null for a null code and throws for any code no constant carries.
 */
package ai.jaltetro.admin.core.enums;

/**
 * 资产配置类型枚举
 * 定义四种资产类型：toolset、spec、mcp、skill
 */
public enum AssetConfigTypeEnum {

    TOOLSETS(
        "toolset",
        "asdm-core-assets/toolsets",
        "toolsets-registry.json",
        "toolsets"
    ),

    SPECS(
        "spec",
        "asdm-core-assets/specs",
        "specs-registry.json",
        "specs"
    ),

    MCPS(
        "mcp",
        "asdm-core-assets/mcps",
        "mcps-registry.json",
        "mcps"
    ),

    SKILLS(
        "skill",
        "asdm-core-assets/skills",
        "skills-registry.json",
        "skills"
    );

    /**
     * Short code matched exactly by fromCode, for example "mcp" resolves to MCPS.
     */
    private final String configTypeCode;
    private final String directoryPath;
    /**
     * Registry file name only; callers combine it with a path themselves.
     */
    private final String registryFileName;
    private final String storagePath;

    AssetConfigTypeEnum(String configTypeCode, String directoryPath, String registryFileName, String storagePath) {
        this.configTypeCode = configTypeCode;
        this.directoryPath = directoryPath;
        this.registryFileName = registryFileName;
        this.storagePath = storagePath;
    }

    public String getConfigTypeCode() {
        return configTypeCode;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public String getRegistryFileName() {
        return registryFileName;
    }

    public String getStoragePath() {
        return storagePath;
    }

    /**
     * Linear scan over all constants with case-sensitive equality, so "MCP" or " mcp" throws
     * rather than matching.
     */
    public static AssetConfigTypeEnum fromCode(String configTypeCode) {
        // A null code gives null instead of an exception, so callers must check for null
        // separately from the unknown-code failure.
        if (configTypeCode == null) {
            return null;
        }
        for (AssetConfigTypeEnum type : values()) {
            if (type.getConfigTypeCode().equals(configTypeCode)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown config type: " + configTypeCode);
    }
}
