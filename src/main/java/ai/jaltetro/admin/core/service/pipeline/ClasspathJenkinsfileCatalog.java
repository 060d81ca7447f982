package ai.jaltetro.admin.core.service.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * {@code classpath:pipelines/{directory}/} 下的 {@code *.Jenkinsfile} 目录；key 为前缀相对路径 {@code directory/文件名}。
 */
@Component
public class ClasspathJenkinsfileCatalog {

    private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

    public List<String> listRelativePaths(JenkinsfileGroup group) throws IOException {
        Resource[] resources = resolver.getResources(group.resourcePattern());
        String prefix = group.getDirectoryName() + "/";
        return Arrays.stream(resources)
                .filter(r -> {
                    try {
                        return r.exists() && r.isReadable() && r.getFilename() != null;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .map(r -> prefix + r.getFilename())
                .sorted(Comparator.naturalOrder())
                .distinct()
                .toList();
    }

    /**
     * 校验并限定在白名单内；接受 {@code context/x.Jenkinsfile} / {@code x.Jenkinsfile} / 带 {@code pipelines/} 前缀的多种写法，但目录必须为所选 {@link JenkinsfileGroup}。
     */
    public String normalizeAndValidate(String raw, JenkinsfileGroup group) throws IOException {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Jenkinsfile 路径不能为空");
        }
        String key = normalizeToKey(raw, group);
        // The whitelist is rescanned from the classpath on every call instead of being cached.
        Set<String> allowed = new HashSet<>(listRelativePaths(group));
        if (!allowed.contains(key)) {
            throw new IllegalArgumentException("Jenkinsfile 不在可选列表中: " + raw);
        }
        return key;
    }

    /**
     * 判断是否属于指定目录下的白名单 Jenkinsfile（路径校验失败时不抛异常）。
     */
    public boolean isAllowed(String raw, JenkinsfileGroup group) throws IOException {
        // Same rules as normalizeAndValidate, but a bad path returns false; an IOException from
        // listing still propagates.
        if (raw == null || raw.isBlank()) {
            return false;
        }
        String key;
        try {
            key = normalizeToKey(raw, group);
        } catch (IllegalArgumentException e) {
            return false;
        }
        for (String p : listRelativePaths(group)) {
            if (p.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从 classpath 读取指定分组目录中的一份 Jenkinsfile 全文（须通过 {@link #normalizeAndValidate}）。
     */
    public String readJenkinsfileContent(String raw, JenkinsfileGroup group) throws IOException {
        String key = normalizeAndValidate(raw, group);
        Resource resource = resolver.getResource("classpath:pipelines/" + key);
        // When the whitelisted key does not resolve to a readable single resource, an IOException
        // is raised instead of returning null.
        if (resource.exists() && resource.isReadable()) {
            try (InputStream in = resource.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("Jenkinsfile resource missing: pipelines/" + key);
    }

    /**
     * 去掉开头的 {@code /} 与 {@code pipelines/} 前缀。
     */
    public static String stripLeadingPrefixes(String raw) {
        // Only leading slashes and one "pipelines/" prefix are removed. For example,
        // "\pipelines\context\a.Jenkinsfile" becomes "context/a.Jenkinsfile".
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String s = raw.trim().replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        if (s.startsWith("pipelines/")) {
            s = s.substring("pipelines/".length());
        }
        return s;
    }

    private static String normalizeToKey(String raw, JenkinsfileGroup group) {
        // For CONTEXT, "context/a.Jenkinsfile" and "a.Jenkinsfile" both give
        // "context/a.Jenkinsfile". "workspace/a.Jenkinsfile", "context/sub/a.Jenkinsfile" and
        // "context/" are rejected. The .Jenkinsfile suffix is not checked here; only the whitelist
        // enforces it.
        String s = stripLeadingPrefixes(raw);
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Jenkinsfile 路径不能为空");
        }
        if (s.contains("..")) {
            throw new IllegalArgumentException("非法 Jenkinsfile 路径");
        }
        String expectedPrefix = group.getDirectoryName() + "/";
        if (s.startsWith(expectedPrefix)) {
            String rest = s.substring(expectedPrefix.length());
            if (rest.isBlank() || rest.contains("/")) {
                throw new IllegalArgumentException("Jenkinsfile 只能位于 " + expectedPrefix + " 目录下");
            }
            return expectedPrefix + rest;
        }
        if (s.contains("/")) {
            throw new IllegalArgumentException("必须为 " + expectedPrefix + " 下的 Jenkinsfile");
        }
        return expectedPrefix + s;
    }
}
