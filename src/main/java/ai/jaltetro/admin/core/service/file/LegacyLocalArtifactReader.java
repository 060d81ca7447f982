package ai.jaltetro.admin.core.service.file;

import ai.jaltetro.admin.core.dto.file.FileDownloadResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class LegacyLocalArtifactReader {

	private static final String ARTIFACTS_PUBLIC_PREFIX = "/_artifacts";

	private final Path artifactsStorageRoot;

	public LegacyLocalArtifactReader(@Value("${app.asdm.artifacts.storage-path}") String artifactsStoragePath) {
		// Kept absolute and normalized so the startsWith check in resolveLegacyPath compares
		// against one canonical root.
		this.artifactsStorageRoot = Paths.get(artifactsStoragePath).toAbsolutePath().normalize();
	}

	public boolean isLegacyArtifactReference(String reference) {
		if (reference == null || reference.isBlank()) {
			return false;
		}
		String trimmed = reference.trim();
		return trimmed.startsWith(ARTIFACTS_PUBLIC_PREFIX)
				|| !FileUriParser.isFileUri(trimmed) && !trimmed.contains("://");
	}

	public FileDownloadResult openLegacyDownload(String reference) {
		Path target = resolveLegacyPath(reference);
		// Missing paths and directories both end in 404.
		if (!Files.isRegularFile(target)) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Legacy file not found");
		}
		try {
			long size = Files.size(target);
			String filename = target.getFileName().toString();
			String contentType = Files.probeContentType(target);
			if (contentType == null || contentType.isBlank()) {
				contentType = "application/octet-stream";
			}
			// The stream is returned open; the caller owns it and must close it.
			return new FileDownloadResult(Files.newInputStream(target), contentType, filename, size);
		} catch (IOException e) {
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to read legacy file");
		}
	}

	public String readLegacyText(String reference, long maxBytes) {
		try (InputStream input = openLegacyDownload(reference).getInputStream()) {
			// readNBytes takes an int, hence the cap at Integer.MAX_VALUE; only the first maxBytes
			// bytes are decoded.
			byte[] bytes = input.readNBytes((int) Math.min(maxBytes, Integer.MAX_VALUE));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to read legacy file");
		}
	}

	private Path resolveLegacyPath(String reference) {
		String trimmed = reference.trim();
		// Example: "/_artifacts//docs/a.md" becomes "docs/a.md". Leading slashes are stripped so
		// resolve treats the reference as relative to the root rather than as an absolute path.
		String relative = trimmed.startsWith(ARTIFACTS_PUBLIC_PREFIX)
				? trimmed.substring(ARTIFACTS_PUBLIC_PREFIX.length()).replaceFirst("^/+", "")
				: trimmed.replaceFirst("^/+", "");
		Path target = artifactsStorageRoot.resolve(relative).normalize();
		// A reference such as "../x" normalizes to a path outside the root and is refused with
		// 403.
		if (!target.startsWith(artifactsStorageRoot)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied");
		}
		return target;
	}
}
