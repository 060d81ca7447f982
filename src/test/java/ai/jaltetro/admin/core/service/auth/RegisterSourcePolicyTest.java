/*
 * Unit tests for RegisterSourcePolicy, built directly without Spring. They check that LOCAL and
 * ADMIN_PROVISIONED users reach the login page only when their flag is true, that an SSO source is
 * refused whatever the flag, and that a blank source counts as non-SSO.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.auth.User;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class RegisterSourcePolicyTest {

    private final RegisterSourcePolicy policy = new RegisterSourcePolicy();

    @Test
    void canUseLoginPage_shouldRejectLocalWhenFlagFalse() {
        User user = new User();
        user.setRegisterSource("LOCAL");
        user.setLoginPageAllowed(false);
        Assertions.assertFalse(policy.canUseLoginPage(user));
    }

    @Test
    void canUseLoginPage_shouldAllowLocalWhenFlagTrue() {
        User user = new User();
        user.setRegisterSource("LOCAL");
        user.setLoginPageAllowed(true);
        Assertions.assertTrue(policy.canUseLoginPage(user));
    }

    @Test
    void canUseLoginPage_shouldRejectAdminProvisionedWhenFlagFalse() {
        User user = new User();
        user.setRegisterSource("ADMIN_PROVISIONED");
        user.setLoginPageAllowed(false);
        Assertions.assertFalse(policy.canUseLoginPage(user));
    }

    @Test
    void canUseLoginPage_shouldAllowAdminProvisionedWhenFlagTrue() {
        User user = new User();
        user.setRegisterSource("ADMIN_PROVISIONED");
        user.setLoginPageAllowed(true);
        Assertions.assertTrue(policy.canUseLoginPage(user));
    }

    /**
     * Both flag values are checked, showing that the SSO check runs before the flag is read.
     */
    @Test
    void canUseLoginPage_shouldRejectBankSsoRegardlessOfFlag() {
        User allowedFlag = new User();
        allowedFlag.setRegisterSource("BANK_SSO");
        allowedFlag.setLoginPageAllowed(true);
        User deniedFlag = new User();
        deniedFlag.setRegisterSource("BANK_SSO");
        deniedFlag.setLoginPageAllowed(false);
        Assertions.assertFalse(policy.canUseLoginPage(allowedFlag));
        Assertions.assertFalse(policy.canUseLoginPage(deniedFlag));
    }

    /**
     * A whitespace-only source counts as non-SSO, so only the flag decides.
     */
    @Test
    void canUseLoginPage_shouldAllowWhenRegisterSourceBlankAndFlagTrue() {
        User user = new User();
        user.setRegisterSource("  ");
        user.setLoginPageAllowed(true);
        Assertions.assertTrue(policy.canUseLoginPage(user));
    }

    /**
     * Covers the string overload directly, with one SSO source and both non-SSO sources.
     */
    @Test
    void isSsoRegistered_shouldTreatBankSsoAsSso() {
        Assertions.assertTrue(policy.isSsoRegistered("BANK_SSO"));
        Assertions.assertFalse(policy.isSsoRegistered("LOCAL"));
        Assertions.assertFalse(policy.isSsoRegistered("ADMIN_PROVISIONED"));
    }
}
