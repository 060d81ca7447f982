package ai.jaltetro.admin.core.entity.library;

/**
 * Status codes stored in library_context_items.status. Reads filter on Active; Removed marks a
 * soft-deleted item.
 */
public enum LibraryContextItemStatus {
    /**
     * The code, not the constant name, is what the status column holds.
     */
    ACTIVE("Active"),
    REMOVED("Removed");

    private final String code;

    LibraryContextItemStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
