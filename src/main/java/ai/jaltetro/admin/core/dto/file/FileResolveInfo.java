/*
 * Maps a loosely typed map describing a resolved file or archive entry into typed fields through
 * fromMap. Strings pass through String.valueOf. Numbers are read only when the value is a Number.
 * The two flags are true only for a real Boolean true, so bad or missing data degrades to null, 0
 * or false instead of throwing. Only getters follow.
 */
package ai.jaltetro.admin.core.dto.file;

import java.util.Map;

public class FileResolveInfo {

    private String bucket;
    private String uuid;
    private String blobKind;
    /**
     * Boxed Integer so a missing version stays null and is not confused with version 0.
     */
    private Integer versionNo;
    private String entryPath;
    private String name;
    private String contentType;
    private long size;
    private boolean directory;
    private boolean archiveEntry;
    private String status;
    private String fileUri;

    /**
     * Requires a non-null map; each key is read once and converted on its own.
     */
    public static FileResolveInfo fromMap(Map<String, Object> data) {
        FileResolveInfo info = new FileResolveInfo();
        info.bucket = stringVal(data.get("bucket"));
        info.uuid = stringVal(data.get("uuid"));
        info.blobKind = stringVal(data.get("blobKind"));
        Object versionNo = data.get("versionNo");
        // A non-numeric value such as "3" leaves versionNo null; a Long 5 becomes 5 and a Double
        // 2.7 becomes 2.
        if (versionNo instanceof Number n) {
            info.versionNo = n.intValue();
        }
        info.entryPath = stringVal(data.get("entryPath"));
        info.name = stringVal(data.get("name"));
        info.contentType = stringVal(data.get("contentType"));
        info.size = longVal(data.get("size"));
        Object isDirectory = data.get("isDirectory");
        // Both flags share the same rule, and any non-Boolean value counts as false.
        info.directory = isDirectory instanceof Boolean b && b;
        Object isArchiveEntry = data.get("isArchiveEntry");
        info.archiveEntry = isArchiveEntry instanceof Boolean b && b;
        info.status = stringVal(data.get("status"));
        info.fileUri = stringVal(data.get("fileUri"));
        return info;
    }

    /**
     * Converts any non-null value to text, so a numeric uuid is kept as its string form.
     */
    private static String stringVal(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Falls back to 0 for absent or non-numeric sizes, which cannot be told apart from a real size
     * of 0.
     */
    private static long longVal(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return 0L;
    }

    public String getBucket() {
        return bucket;
    }

    public String getUuid() {
        return uuid;
    }

    public String getBlobKind() {
        return blobKind;
    }

    public Integer getVersionNo() {
        return versionNo;
    }

    public String getEntryPath() {
        return entryPath;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isArchiveEntry() {
        return archiveEntry;
    }

    public String getStatus() {
        return status;
    }

    public String getFileUri() {
        return fileUri;
    }
}
