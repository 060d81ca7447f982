package ai.jaltetro.admin.core.entity.project;

import java.util.Arrays;
import java.util.Optional;

/**
 * Status codes stored in projects.status. UpdateProjectRequest documents Active, Pending and
 * Completed; Removed marks a soft-deleted project.
 */
public enum ProjectStatus {
    /**
     * Codes are mixed case as written here. fromCode compares ignoring case, so "active" and
     * "ACTIVE" both map to ACTIVE.
     */
    ACTIVE("Active"),
    PENDING("Pending"),
    COMPLETED("Completed"),
    REMOVED("Removed");

    private final String code;

    ProjectStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Empty for null or blank input; otherwise the trimmed value is matched against each code
     * ignoring case.
     */
    public static Optional<ProjectStatus> fromCode(String code) {
        if (code == null) return Optional.empty();
        // Trimming first means " Removed " still matches REMOVED.
        String c = code.trim();
        if (c.isEmpty()) return Optional.empty();
        return Arrays.stream(values())
                .filter(v -> v.code.equalsIgnoreCase(c))
                .findFirst();
    }

    /**
     * False for null, blank or unknown codes.
     */
    public static boolean isRemoved(String code) {
        // Compares with == after orElse(null), so an unknown code yields false rather than an
        // exception.
        return fromCode(code).orElse(null) == REMOVED;
    }
}
