/*
 * Resolves promote files for pipelines from the bundled classpath prompt folder. Listing requires
 * a pipeline type and then delegates to BundledClasspathPromptFileService. The existence check
 * normalizes the requested path, asks that service whether the file can be read, and turns a
 * negative answer into a BAD_REQUEST error.
 */
package ai.jaltetro.admin.core.service.pipeline;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.settings.PipelineServerService;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class PipelinePromoteFileService {

    private final PipelineServerService pipelineServerService;
    private final BundledClasspathPromptFileService bundledClasspathPromptFileService;

    public PipelinePromoteFileService(
            PipelineServerService pipelineServerService,
            BundledClasspathPromptFileService bundledClasspathPromptFileService
    ) {
        this.pipelineServerService = pipelineServerService;
        this.bundledClasspathPromptFileService = bundledClasspathPromptFileService;
    }

    public List<String> listPromoteFiles(Long serverId, String pipelineType) {
        if (pipelineType == null || pipelineType.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "pipelineType is required");
        }
        return bundledClasspathPromptFileService.listRepoRelativePaths(pipelineType);
    }

    public void ensurePromoteFileExists(PipelineServerEntity server, String pipelineType, String promoteFilePath) {
        // Null, blank or ".."-containing paths are refused here with their own message. The
        // delegate then reduces what is left to its file name, so "docs/x.md" is checked as x.md
        // in the type's folder.
        String normalizedFilePath = normalizeRepoRelativePath(promoteFilePath);
        if (normalizedFilePath == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "promoteFilePath is invalid");
        }
        // repoPathExists swallows every business error, so an invalid pipeline type also ends up
        // as this not-found message.
        if (!bundledClasspathPromptFileService.repoPathExists(pipelineType, normalizedFilePath)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "promoteFilePath not found in bundled prompt directory");
        }
    }

    /**
     * Trims and handles slashes like the delegate's normalizePrefix, but returns null rather than
     * an empty string for null, blank or ".."-containing input.
     */
    private String normalizeRepoRelativePath(String value) {
        if (value == null) {
            return null;
        }
        String path = value.trim().replace("\\", "/");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isBlank() || path.contains("..")) {
            return null;
        }
        return path;
    }

    private String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
