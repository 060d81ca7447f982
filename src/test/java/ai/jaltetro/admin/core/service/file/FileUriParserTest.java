/*
 * Unit tests for FileUriParser covering the bare and versioned URI forms, lowercase UUID
 * extraction, and rejection of a legacy artifact path.
 */
package ai.jaltetro.admin.core.service.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class FileUriParserTest {

	/**
	 * Exactly 32 hex characters, the length the parser's pattern requires.
	 */
	private static final String FILE_UUID = "f1234567890123456789012345678901";

	@Test
	void isFileUri_acceptsStandardFormat() {
		assertThat(FileUriParser.isFileUri("file://" + FILE_UUID)).isTrue();
		assertThat(FileUriParser.isFileUri("file://a1234567890123456789012345678901/versions/2")).isTrue();
	}

	@Test
	void extractUuid_returnsLowercaseUuid() {
		// Passes because the pattern is case-insensitive and the captured UUID is lowercased.
		assertThat(FileUriParser.extractUuid("file://F1234567890123456789012345678901"))
				.isEqualTo("f1234567890123456789012345678901");
	}

	@Test
	void extractUuid_rejectsInvalidUri() {
		assertThatThrownBy(() -> FileUriParser.extractUuid("/_artifacts/foo.md"))
				.isInstanceOf(IllegalArgumentException.class);
	}
}
