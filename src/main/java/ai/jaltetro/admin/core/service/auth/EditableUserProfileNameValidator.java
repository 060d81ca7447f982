/*
 * Validates the first and last name of an editable profile. Each name is trimmed, with null
 * treated as empty, and must be non-empty and at most MAX_LENGTH characters. The first failure
 * found throws a UnifiedApiBusinessException whose message is the error code's name. The trim
 * helpers apply the same null-to-empty trimming, so a stored value matches the value that was
 * validated.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.exception.UnifiedApiBusinessException;

/**
 * 可编辑用户档案姓名字段校验。
 */
public final class EditableUserProfileNameValidator {

    /** 名/姓 trim 后允许的最大长度 */
    public static final int MAX_LENGTH = 50;

    /**
     * The private constructor blocks instances, because every member is static.
     */
    private EditableUserProfileNameValidator() {
    }

    /**
     * Profile 入参校验：trim 后名/姓必填，且长度不超过 {@link #MAX_LENGTH}。
     */
    public static void validateOrThrow(String firstName, String lastName) {
        String trimmedFirstName = firstName == null ? "" : firstName.trim();
        String trimmedLastName = lastName == null ? "" : lastName.trim();
        // The first name is checked fully before the last name, so validateOrThrow(null, null)
        // reports only PROFILE_FIRST_NAME_REQUIRED. Length counts Java chars after trimming, so 50
        // passes and 51 fails.
        if (trimmedFirstName.isEmpty()) {
            throw profileNameException(ErrorCode.PROFILE_FIRST_NAME_REQUIRED);
        }
        if (trimmedFirstName.length() > MAX_LENGTH) {
            throw profileNameException(ErrorCode.PROFILE_FIRST_NAME_LENGTH);
        }
        if (trimmedLastName.isEmpty()) {
            throw profileNameException(ErrorCode.PROFILE_LAST_NAME_REQUIRED);
        }
        if (trimmedLastName.length() > MAX_LENGTH) {
            throw profileNameException(ErrorCode.PROFILE_LAST_NAME_LENGTH);
        }
    }

    private static UnifiedApiBusinessException profileNameException(ErrorCode errorCode) {
        // The message is the enum constant's name, for example "PROFILE_LAST_NAME_LENGTH", so
        // clients receive a stable code rather than prose.
        return new UnifiedApiBusinessException(errorCode, errorCode.name());
    }

    public static String trimFirstName(String firstName) {
        return firstName == null ? "" : firstName.trim();
    }

    public static String trimLastName(String lastName) {
        return lastName == null ? "" : lastName.trim();
    }
}
