/*
 * Names the two folders under classpath pipelines/ that hold selectable Jenkinsfiles, gives each
 * its classpath* search pattern, and parses the API's group parameter into one of them.
 */
package ai.jaltetro.admin.core.service.pipeline;

import java.util.Locale;

/**
 * classpath {@code pipelines/} 下的 Jenkinsfile 分组目录。
 */
public enum JenkinsfileGroup {

    CONTEXT("context"),
    WORKSPACE("workspace");

    private final String directoryName;

    JenkinsfileGroup(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    /** Spring 匹配用模式，例如 classpath*:pipelines/context/*.Jenkinsfile */
    String resourcePattern() {
        // The single * does not cross directories, so only files ending in .Jenkinsfile directly
        // inside the folder match.
        return "classpath*:pipelines/" + directoryName + "/*.Jenkinsfile";
    }

    public static JenkinsfileGroup fromApiParam(String param) {
        if (param == null || param.isBlank()) {
            throw new IllegalArgumentException("缺少参数 group（context 或 workspace）");
        }
        // Case and surrounding spaces are ignored, so " Workspace " maps to WORKSPACE; any other
        // value throws.
        return switch (param.trim().toLowerCase(Locale.ROOT)) {
            case "context" -> CONTEXT;
            case "workspace" -> WORKSPACE;
            default -> throw new IllegalArgumentException("无效的 group，仅支持 context、workspace");
        };
    }
}
