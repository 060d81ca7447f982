/*
 * Immutable holder for a download: the stream with its content type, file name and length, set
 * once in the constructor. It has no close logic, so whoever reads the stream must close it.
 */
package ai.jaltetro.admin.core.dto.file;

import java.io.InputStream;

public class FileDownloadResult {
    private final InputStream inputStream;
    private final String contentType;
    private final String filename;
    private final long contentLength;

    public FileDownloadResult(InputStream inputStream, String contentType, String filename, long contentLength) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.filename = filename;
        this.contentLength = contentLength;
    }

    public InputStream getInputStream() { return inputStream; }
    public String getContentType() { return contentType; }
    public String getFilename() { return filename; }
    public long getContentLength() { return contentLength; }
}
