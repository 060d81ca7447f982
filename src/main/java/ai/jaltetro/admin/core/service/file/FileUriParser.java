package ai.jaltetro.admin.core.service.file;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared parsing rules for {@code file://} references.
 */
public final class FileUriParser {

	private static final Pattern FILE_URI = Pattern.compile("^file://([0-9a-f]{32})(?:/versions/(\\d+))?$", Pattern.CASE_INSENSITIVE);

	private FileUriParser() {
	}

	/**
	 * Returns whether the value is a supported file:// URI.
	 */
	public static boolean isFileUri(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		// Input is trimmed before matching, so surrounding whitespace never makes a URI
		// unsupported.
		return FILE_URI.matcher(value.trim()).matches();
	}

	/**
	 * Extracts the file UUID from a file:// URI.
	 *
	 * @param fileUri file URI
	 * @return file UUID in lowercase
	 */
	public static String extractUuid(String fileUri) {
		if (fileUri == null || fileUri.isBlank()) {
			throw new IllegalArgumentException("file URI must not be blank");
		}
		Matcher matcher = FILE_URI.matcher(fileUri.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Unsupported file URI: " + fileUri);
		}
		// Lowercased with Locale.ROOT so callers can compare UUIDs regardless of input case.
		return matcher.group(1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Extracts the optional version number from a file:// URI.
	 *
	 * @param fileUri file URI
	 * @return version number, or null when the URI has no version part
	 */
	public static Integer extractVersionNo(String fileUri) {
		if (fileUri == null || fileUri.isBlank()) {
			return null;
		}
		Matcher matcher = FILE_URI.matcher(fileUri.trim());
		// A non-matching value yields null, the same as a URI without a version, so null alone
		// cannot tell the two apart.
		if (!matcher.matches() || matcher.group(2) == null) {
			return null;
		}
		// The pattern allows any digit count, so a very long version such as "99999999999" throws
		// NumberFormatException here.
		return Integer.parseInt(matcher.group(2));
	}
}
