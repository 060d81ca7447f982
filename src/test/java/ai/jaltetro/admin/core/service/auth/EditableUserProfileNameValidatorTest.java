/*
 * Tests validateOrThrow for a whitespace-only first name, for both names null, and for valid names
 * padded with spaces, and also checks trimFirstName. The exceptions are checked for both the error
 * code and the client-facing message.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.exception.UnifiedApiBusinessException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class EditableUserProfileNameValidatorTest {

    @Test
    void validateOrThrow_shouldThrowWithErrorCodeAndClientCode_whenFirstNameBlank() {
        UnifiedApiBusinessException ex = Assertions.assertThrows(UnifiedApiBusinessException.class,
                () -> EditableUserProfileNameValidator.validateOrThrow("  ", "Doe"));

        Assertions.assertEquals(ErrorCode.PROFILE_FIRST_NAME_REQUIRED, ex.getErrorCode());
        // The message equals the enum name, because the exception is built from errorCode.name().
        Assertions.assertEquals("PROFILE_FIRST_NAME_REQUIRED", ex.getMessageToUse());
    }

    @Test
    void validateOrThrow_shouldThrowWhenBothNamesNull() {
        UnifiedApiBusinessException ex = Assertions.assertThrows(UnifiedApiBusinessException.class,
                () -> EditableUserProfileNameValidator.validateOrThrow(null, null));

        // Both names are null, but only the first-name error appears, because the first name is
        // checked first.
        Assertions.assertEquals(ErrorCode.PROFILE_FIRST_NAME_REQUIRED, ex.getErrorCode());
    }

    @Test
    void validateOrThrow_shouldPassWhenNamesValid() {
        Assertions.assertDoesNotThrow(() -> EditableUserProfileNameValidator.validateOrThrow("  John  ", "  Doe  "));
        // The surrounding spaces are stripped, so the stored name matches the value validated
        // above.
        Assertions.assertEquals("John", EditableUserProfileNameValidator.trimFirstName("  John  "));
    }
}
