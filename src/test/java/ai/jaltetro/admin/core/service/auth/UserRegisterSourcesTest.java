/*
 * Checks UserRegisterSources.allowsAdminEditableDisplayName across its branches: inputs that
 * normalize to LOCAL or ADMIN_PROVISIONED, null or blank input, and BANK_SSO.
 */
package ai.jaltetro.admin.core.service.auth;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserRegisterSourcesTest {

    @Test
    void allowsAdminEditableDisplayName_localAndAdminProvisioned_ignoreCase() {
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName(UserRegisterSources.LOCAL));
        // Lower-case and padded inputs pass because the method trims and upper-cases with
        // Locale.ROOT before comparing.
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName("local"));
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName(" ADMIN_PROVISIONED "));
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName("admin_provisioned"));
    }

    @Test
    void allowsAdminEditableDisplayName_blank_trueForLegacy() {
        // Null, empty and whitespace-only sources all stop at the null-or-blank guard and return
        // true.
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName(null));
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName(""));
        assertTrue(UserRegisterSources.allowsAdminEditableDisplayName("   "));
    }

    @Test
    void allowsAdminEditableDisplayName_sso_false() {
        // BANK_SSO normalizes to neither allowed constant, so the method returns false.
        assertFalse(UserRegisterSources.allowsAdminEditableDisplayName(UserRegisterSources.BANK_SSO));
    }
}
