/*
 * Tells file, archive and archive-entry identifiers apart by a one-letter prefix. fromUuid reads
 * the kind from the first character of a 32-character identifier, and fromName parses the constant
 * name case-insensitively.
 */
package ai.jaltetro.admin.core.enums;

import java.util.Locale;

/**
 * 文件类型枚举
 * 用于标识文件/归档/条目
 */
public enum BlobKind {

    /**
     * 业务文件，前缀 f
     */
    FILE("f"),

    /**
     * 归档文件，前缀 a
     */
    ARCHIVE("a"),

    /**
     * 归档条目文件，前缀 e
     */
    ENTRY("e");

    /**
     * Single letter that leads every identifier of this kind.
     */
    private final String prefix;

    BlobKind(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Checks only the length and the first character, for example a 32-character string starting
     * with 'e' yields ENTRY.
     */
    public static BlobKind fromUuid(String uuid) {
        if (uuid == null || uuid.length() != 32) {
            throw new IllegalArgumentException("Invalid file uuid: " + uuid);
        }
        // These cases repeat the prefixes declared on the constants, so a changed prefix must be
        // changed here as well.
        return switch (uuid.charAt(0)) {
            case 'f' -> FILE;
            case 'a' -> ARCHIVE;
            case 'e' -> ENTRY;
            default -> throw new IllegalArgumentException("Unknown blob kind prefix: " + uuid.charAt(0));
        };
    }

    public static BlobKind fromName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("blobKind must not be blank");
        }
        // Trimming and upper-casing with Locale.ROOT make " archive " resolve to ARCHIVE; an
        // unknown name still throws IllegalArgumentException from valueOf.
        return BlobKind.valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
