package ai.jaltetro.admin.core.entity.library;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of a context item. The column stores the constant name; the API uses the lower-case code
 * (codebase, document, file, database, url).
 */
public enum LibraryContextItemType {
    CODEBASE("codebase"),
    DOCUMENT("document"),
    FILE("file"),
    DATABASE("database"),
    URL("url");

    private final String code;

    LibraryContextItemType(String code) {
        this.code = code;
    }

    /**
     * Serialises as the lower-case code, so JSON says "codebase" while the column holds CODEBASE.
     */
    @JsonValue
    public String getCode() {
        return code;
    }

    /**
     * Matches the trimmed value against the codes and the constant names ignoring case, so
     * "codebase" and "CODEBASE" both give CODEBASE. Null or blank gives null; an unknown value
     * throws IllegalArgumentException.
     */
    @JsonCreator
    public static LibraryContextItemType fromCode(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Trimmed first, so " url " also gives URL.
        String v = value.trim();
        for (LibraryContextItemType t : values()) {
            if (t.code.equalsIgnoreCase(v) || t.name().equalsIgnoreCase(v)) {
                return t;
            }
        }
        // The message shows the value as received, before trimming.
        throw new IllegalArgumentException("Unknown library context item type: " + value);
    }
}
