package ai.jaltetro.admin.core.dto.workspace;

import java.time.Instant;
import java.util.List;

/**
 * One stored workspace artifact as returned by the artifact list and upload endpoints.
 * sourceType is 1 for a workspace run and 2 for an AgentOrbit upload or Jenkins sync;
 * promptText is the prompt of the run the artifact belongs to, when there is one.
 */
public record WorkspaceArtifactDTO(
        Long id,
        String guid,
        Long runHistoryId,
        String storageName,
        String relativePath,
        String artifactType,
        Integer sourceType,
        Long fileSizeBytes,
        String mimeType,
        String status,
        String promptText,
        List<WorkspaceArtifactFileEntry> fileEntries,
        Long totalFileSizeBytes,
        Instant createdAt,
        String createdBy
) {
}
