/*
 * Assembles a multipart/form-data request body in memory for java.net.http. field and file append
 * parts to one shared buffer, buildPublisher writes the closing boundary and wraps the bytes, and
 * contentTypeHeaderValue supplies the header carrying the same boundary. Parts must be added first
 * and buildPublisher called last, with the header taken from the same instance.
 */
package ai.jaltetro.admin.core.service.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class MultipartFormDataBuilder {

	/**
	 * A random UUID per builder makes the boundary unlikely to occur inside part contents.
	 */
	private final String boundary = "----AsdmBoundary" + UUID.randomUUID();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	MultipartFormDataBuilder field(String name, String value) {
		appendLine("--" + boundary);
		appendLine("Content-Disposition: form-data; name=\"" + name + "\"");
		appendLine("");
		appendLine(value == null ? "" : value);
		return this;
	}

	MultipartFormDataBuilder file(String fieldName, String fileName, String contentType, byte[] bytes) {
		appendLine("--" + boundary);
		appendLine("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ (fileName == null ? "file" : fileName) + "\"");
		appendLine("Content-Type: " + (contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType));
		appendLine("");
		try {
			body.write(bytes);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to write multipart file part", e);
		}
		// Ends the binary content with CRLF so the next boundary line starts on its own line.
		appendLine("");
		return this;
	}

	HttpRequest.BodyPublisher buildPublisher() {
		appendLine("--" + boundary + "--");
		return HttpRequest.BodyPublishers.ofByteArray(body.toByteArray());
	}

	String contentTypeHeaderValue() {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * At most expectedSize bytes are read. Example: expectedSize 10 with a 6-byte stream returns a
	 * 6-byte copy; a negative or over-int size falls back to reading the whole stream.
	 */
	static byte[] readAllBytes(InputStream inputStream, long expectedSize) throws IOException {
		if (expectedSize < 0 || expectedSize > Integer.MAX_VALUE) {
			return inputStream.readAllBytes();
		}
		byte[] buffer = new byte[(int) expectedSize];
		int read = inputStream.readNBytes(buffer, 0, buffer.length);
		if (read < buffer.length) {
			byte[] actual = new byte[read];
			System.arraycopy(buffer, 0, actual, 0, read);
			return actual;
		}
		return buffer;
	}

	private void appendLine(String text) {
		body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
	}
}
