/*
 * Turns a loosely typed map of file details into typed fields through fromMap, the only way the
 * fields get set. Each key is read leniently: absent or wrongly typed values fall back to null, 0
 * or false instead of failing. Nested entries are parsed one by one through FileEntryInfo.fromMap.
 * Only getters are exposed after construction.
 */
package ai.jaltetro.admin.core.dto.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FileDetailResult {

    private String bucket;
    private String uuid;
    private String name;
    private String contentType;
    private long size;
    private boolean directory;
    private String status;
    private String fileUri;
    /**
     * Defaults to an immutable empty list, so an absent or non-list entries value gives no entries
     * rather than null.
     */
    private List<FileEntryInfo> entries = Collections.emptyList();

    /**
     * Requires a non-null map, since every read calls data.get. A missing key yields null strings,
     * size 0 and directory false.
     */
    public static FileDetailResult fromMap(Map<String, Object> data) {
        FileDetailResult result = new FileDetailResult();
        result.bucket = stringVal(data.get("bucket"));
        result.uuid = stringVal(data.get("uuid"));
        result.name = stringVal(data.get("name"));
        result.contentType = stringVal(data.get("contentType"));
        result.size = longVal(data.get("size"));
        Object isDirectory = data.get("isDirectory");
        // Only a real Boolean true sets the flag; the string "true" or the number 1 leaves it
        // false.
        result.directory = isDirectory instanceof Boolean b && b;
        result.status = stringVal(data.get("status"));
        result.fileUri = stringVal(data.get("fileUri"));
        Object entriesObj = data.get("entries");
        // Items that are not maps are skipped, so a list of a map, a string and a map yields two
        // entries.
        if (entriesObj instanceof List<?> list) {
            List<FileEntryInfo> parsed = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    FileEntryInfo entry = FileEntryInfo.fromMap((Map<String, Object>) map);
                    parsed.add(entry);
                }
            }
            // Replaces the empty default with a mutable list only when entries was a list, even an
            // empty one.
            result.entries = parsed;
        }
        return result;
    }

    /**
     * Non-null values become their string form, so an Integer 7 becomes "7".
     */
    private static String stringVal(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Only Number values count; a string "42" gives 0, and a Double 3.9 truncates to 3.
     */
    private static long longVal(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return 0L;
    }

    public String getBucket() { return bucket; }
    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public String getContentType() { return contentType; }
    public long getSize() { return size; }
    public boolean isDirectory() { return directory; }
    public String getStatus() { return status; }
    public String getFileUri() { return fileUri; }
    public List<FileEntryInfo> getEntries() { return entries; }
}
