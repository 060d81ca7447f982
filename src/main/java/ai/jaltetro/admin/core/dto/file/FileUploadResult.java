/*
 * Turns a loosely typed upload response map into typed fields through fromMap. Scalars fall back
 * to null or 0 when missing or of the wrong type. Nested entries go through FileEntryInfo.fromMap.
 * entryCount and entries are read independently and never cross-checked. Only getters follow.
 */
package ai.jaltetro.admin.core.dto.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FileUploadResult {

    private String bucket;
    private String prefix;
    private String uuid;
    private String blobKind;
    private String name;
    private String contentType;
    private long size;
    private String fileUri;
    /**
     * Boxed Integer so a missing count stays null instead of 0.
     */
    private Integer entryCount;
    /**
     * Defaults to an immutable empty list until fromMap finds a list under entries.
     */
    private List<FileEntryInfo> entries = Collections.emptyList();

    /**
     * Requires a non-null map, since each field is read with data.get.
     */
    public static FileUploadResult fromMap(Map<String, Object> data) {
        FileUploadResult result = new FileUploadResult();
        result.bucket = stringVal(data.get("bucket"));
        result.prefix = stringVal(data.get("prefix"));
        result.uuid = stringVal(data.get("uuid"));
        result.blobKind = stringVal(data.get("blobKind"));
        result.name = stringVal(data.get("name"));
        result.contentType = stringVal(data.get("contentType"));
        result.size = longVal(data.get("size"));
        result.fileUri = stringVal(data.get("fileUri"));
        Object entryCount = data.get("entryCount");
        if (entryCount instanceof Number n) {
            // The count is taken as sent, so entryCount 3 with only two map items in entries keeps
            // 3 beside a two-element list.
            result.entryCount = n.intValue();
        }
        Object entriesObj = data.get("entries");
        // Non-map items are dropped silently; an empty list still replaces the default with a new
        // mutable list.
        if (entriesObj instanceof List<?> list) {
            List<FileEntryInfo> parsed = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    FileEntryInfo entry = FileEntryInfo.fromMap((Map<String, Object>) map);
                    parsed.add(entry);
                }
            }
            result.entries = parsed;
        }
        return result;
    }

    private static String stringVal(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A size that is not a Number, such as "100", becomes 0; a Double 9.8 truncates to 9.
     */
    private static long longVal(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return 0L;
    }

    public String getBucket() { return bucket; }
    public String getPrefix() { return prefix; }
    public String getUuid() { return uuid; }
    public String getBlobKind() { return blobKind; }
    public String getName() { return name; }
    public String getContentType() { return contentType; }
    public long getSize() { return size; }
    public String getFileUri() { return fileUri; }
    public Integer getEntryCount() { return entryCount; }
    public List<FileEntryInfo> getEntries() { return entries; }
}
