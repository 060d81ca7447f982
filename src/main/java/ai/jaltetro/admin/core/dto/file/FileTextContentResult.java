/*
 * Immutable holder for text content with its content type, file name and truncated flag, all set
 * once through the constructor.
 */
package ai.jaltetro.admin.core.dto.file;

public class FileTextContentResult {
    private final String text;
    private final String contentType;
    private final String filename;
    private final boolean truncated;

    public FileTextContentResult(String text, String contentType, String filename, boolean truncated) {
        this.text = text;
        this.contentType = contentType;
        this.filename = filename;
        this.truncated = truncated;
    }

    public String getText() { return text; }
    public String getContentType() { return contentType; }
    public String getFilename() { return filename; }
    public boolean isTruncated() { return truncated; }
}
