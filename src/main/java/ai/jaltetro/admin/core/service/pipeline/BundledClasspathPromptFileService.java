/*
 * Serves prompt text files bundled on the classpath under prompt/<type>/: it lists the file names
 * in that folder and reads one of them as UTF-8 text. Both operations trim and lower-case the
 * pipeline type and refuse any type containing "..". Reading reduces the requested path to its
 * last segment, so only a direct child of that folder can be opened. Failures surface as
 * ApiBusinessException with BAD_REQUEST, and repoPathExists turns that exception into a boolean.
 */
package ai.jaltetro.admin.core.service.pipeline;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.exception.ApiBusinessException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * 类路径 {@code prompt/{pipelineType}/} 目录下的流水线提示词文件。
 * <p>
 * 允许指定单个文件名，或兼容带目录前缀的相对路径（仅取文件名解析）。
 */
@Service
public class BundledClasspathPromptFileService {

    /**
     * One resolver is shared by all calls. It handles both the classpath* pattern used for listing
     * and the single classpath location used for reading.
     */
    private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

    public List<String> listRepoRelativePaths(String pipelineType) {
        String typeKey = normalizePipelineType(pipelineType);
        // classpath* searches every classpath root, so a name found under more than one root is
        // added once per root.
        String pattern = "classpath*:prompt/" + typeKey + "/*";
        try {
            Resource[] resources = resolver.getResources(pattern);
            List<String> out = new ArrayList<>();
            for (Resource resource : resources) {
                if (!resource.exists() || !resource.isReadable()) {
                    continue;
                }
                String fn = resource.getFilename();
                // Entries without a name and those starting with a dot are skipped. Only bare file
                // names are returned, sorted alphabetically.
                if (fn == null || fn.isBlank() || fn.startsWith(".")) {
                    continue;
                }
                out.add(fn);
            }
            out.sort(Comparator.naturalOrder());
            return out;
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Failed to list bundled prompt files: " + e.getMessage());
        }
    }

    public String readPromptText(String pipelineType, String repoRelativePath) {
        String typeKey = normalizePipelineType(pipelineType);
        // For example, "\prompt\a\b.md/" normalizes to "prompt/a/b.md" and then to the basename
        // "b.md", which is looked up under the type's folder, so any directory prefix is ignored.
        // A null path becomes "" and fails with the single-filename message.
        String normalizedRequest = normalizePrefix(repoRelativePath);
        if (normalizedRequest == null || normalizedRequest.contains("..")) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "prompt path is invalid");
        }
        String suffix = basename(normalizedRequest);
        if (suffix.isBlank() || suffix.contains("..") || suffix.contains("/")) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "prompt path must be a single filename under bundled directory");
        }
        // Uses classpath: rather than classpath*, so only the first matching resource on the
        // classpath is read.
        Resource resource = resolver.getResource("classpath:prompt/" + typeKey + "/" + suffix);
        try {
            // This not-found exception is not an IOException, so it passes through the catch
            // unchanged, with the caller's original path in its message.
            if (!resource.exists() || !resource.isReadable()) {
                throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                        "Bundled prompt file not found: " + repoRelativePath);
            }
            try (InputStream in = resource.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Failed to read bundled prompt file: " + e.getMessage());
        }
    }

    /**
     * Existence is tested by reading the whole file. Any ApiBusinessException yields false instead
     * of propagating: an invalid type, an invalid path, a missing file or a read failure.
     */
    public boolean repoPathExists(String pipelineType, String repoRelativePath) {
        try {
            readPromptText(pipelineType, repoRelativePath);
            return true;
        } catch (ApiBusinessException ex) {
            return false;
        }
    }

    private static String normalizePipelineType(String pipelineType) {
        if (pipelineType == null || pipelineType.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "pipelineType is required");
        }
        // A type with ".." would leave the prompt folder, for listing and reading alike.
        if (pipelineType.contains("..")) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "pipelineType is invalid");
        }
        // The ".." check runs before trimming. Lower-casing with ROOT keeps the folder name
        // independent of locale, e.g. " Review " becomes "review".
        return pipelineType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null becomes "". Backslashes become slashes, and leading and trailing slashes are stripped
     * one at a time; inner separators stay.
     */
    private static String normalizePrefix(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim().replace("\\", "/");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String basename(String path) {
        String p = normalizePrefix(path);
        if (p.isBlank()) {
            return "";
        }
        // Returns the text after the last slash, or the whole string when there is none.
        int slash = p.lastIndexOf('/');
        return slash >= 0 ? p.substring(slash + 1) : p;
    }
}
