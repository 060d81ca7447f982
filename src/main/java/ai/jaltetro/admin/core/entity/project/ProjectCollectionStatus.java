/*
 * Maps each collection status to a display code and back: fromCode trims its input and matches it
 * case-insensitively against the codes, and isRemoved builds on that lookup.
 */
package ai.jaltetro.admin.core.entity.project;

import java.util.Arrays;
import java.util.Optional;

public enum ProjectCollectionStatus {
    ACTIVE("Active"),
    INACTIVE("Inactive"),
    REMOVED("Removed");

    private final String code;

    ProjectCollectionStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static Optional<ProjectCollectionStatus> fromCode(String code) {
        if (code == null) return Optional.empty();
        String c = code.trim();
        if (c.isEmpty()) return Optional.empty();
        return Arrays.stream(values())
                .filter(v -> v.code.equalsIgnoreCase(c))
                .findFirst();
    }

    /**
     * Null, blank or unknown codes give false, since the empty lookup becomes null.
     */
    public static boolean isRemoved(String code) {
        return fromCode(code).orElse(null) == REMOVED;
    }
}
