package ai.jaltetro.admin.core.dto.workspace;

/**
 * One file of a stored workspace artifact: its path inside the artifact directory, its name and
 * its size. Read from and written as the JSON array kept in workspace_artifacts.file_entries.
 */
public record WorkspaceArtifactFileEntry(
        String relativePath,
        String fileName,
        Long fileSizeBytes
) {
}
