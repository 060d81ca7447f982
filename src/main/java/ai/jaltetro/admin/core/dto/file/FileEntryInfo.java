/*
 * Describes one entry inside a file, built either from all fields in the constructor or leniently
 * from a map by fromMap. The no-arg constructor leaves every field null or 0 for fromMap to fill
 * in. Fields have only getters after construction.
 */
package ai.jaltetro.admin.core.dto.file;

import java.util.Map;

public class FileEntryInfo {
    private String uuid;
    private String blobKind;
    private String fileUri;
    private String entryPath;
    private long size;
    private String contentType;

    public FileEntryInfo() {
    }

    public FileEntryInfo(String uuid, String blobKind, String fileUri, String entryPath, long size, String contentType) {
        this.uuid = uuid;
        this.blobKind = blobKind;
        this.fileUri = fileUri;
        this.entryPath = entryPath;
        this.size = size;
        this.contentType = contentType;
    }

    /**
     * Needs a non-null map; absent keys give null strings and size 0 instead of an error.
     */
    public static FileEntryInfo fromMap(Map<String, Object> data) {
        FileEntryInfo info = new FileEntryInfo();
        info.uuid = stringVal(data.get("uuid"));
        info.blobKind = stringVal(data.get("blobKind"));
        info.fileUri = stringVal(data.get("fileUri"));
        info.entryPath = stringVal(data.get("entryPath"));
        info.size = longVal(data.get("size"));
        info.contentType = stringVal(data.get("contentType"));
        return info;
    }

    /**
     * Same conversion as the other file result classes: null stays null, anything else uses
     * String.valueOf.
     */
    private static String stringVal(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A non-number size such as the string "10" yields 0, and a Double 2.5 truncates to 2.
     */
    private static long longVal(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return 0L;
    }

    public String getUuid() { return uuid; }
    public String getBlobKind() { return blobKind; }
    public String getFileUri() { return fileUri; }
    public String getEntryPath() { return entryPath; }
    public long getSize() { return size; }
    public String getContentType() { return contentType; }
}
