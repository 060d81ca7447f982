/*
 * Maps each repository status to its code and back with the same trimmed, case-insensitive lookup.
 */
package ai.jaltetro.admin.core.entity.project;

import java.util.Arrays;
import java.util.Optional;

public enum ProjectRepoStatus {
    ACTIVE("Active"),
    DEACTIVE("Deactive"),
    REMOVED("Removed");

    private final String code;

    ProjectRepoStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * For example, " deactive " trims to "deactive" and matches DEACTIVE; null or blank input
     * returns empty before any search.
     */
    public static Optional<ProjectRepoStatus> fromCode(String code) {
        if (code == null) return Optional.empty();
        String c = code.trim();
        if (c.isEmpty()) return Optional.empty();
        return Arrays.stream(values())
                .filter(v -> v.code.equalsIgnoreCase(c))
                .findFirst();
    }

    /**
     * Gives false for null, blank or unknown codes.
     */
    public static boolean isRemoved(String code) {
        return fromCode(code).orElse(null) == REMOVED;
    }
}
