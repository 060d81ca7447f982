/*
 * Unit tests for ConfigSettingService using Mockito mocks of the repository and
 * AuthorizationFacade. The service is built through its constructor, so init never runs and the
 * in-memory cache stays empty. The first test checks that a server-level update of
 * "auth-register-switch" reduces a nested policy value to {"registerEnabled": true}. The second
 * checks that values of other settings keep their content.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.entity.settings.ConfigSetting;
import ai.jaltetro.admin.core.entity.settings.ConfigSettingEntity;
import ai.jaltetro.admin.core.repository.settings.ConfigSettingRepository;
import ai.jaltetro.admin.core.service.auth.AuthorizationFacade;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ConfigSettingServiceTest {

    @Test
    void updateServerSetting_normalizes_registration_policy_value() {
        ConfigSettingRepository repository = mock(ConfigSettingRepository.class);
        AuthorizationFacade authorizationFacade = mock(AuthorizationFacade.class);
        // Needed because the row has whitelist-admin scope; the operator id "1" parses to 1L.
        when(authorizationFacade.isProtectedWhitelistUser(1L)).thenReturn(true);

        ConfigSettingEntity existing = new ConfigSettingEntity();
        existing.setId(2L);
        existing.setName("Registration policy");
        existing.setUname("auth-register-switch");
        existing.setLevel("server");
        existing.setOperatorScope(ConfigSettingService.OPERATOR_SCOPE_WHITELIST_ADMIN);
        // This stored value is replaced entirely, so its "false" has no effect on the result.
        existing.setValue(Map.of("registration", Map.of("enabled", "false")));

        when(repository.findById(2L)).thenReturn(Optional.of(existing));
        // Save returns its argument, so the saved entity is the same object as existing.
        when(repository.save(any(ConfigSettingEntity.class))).thenAnswer(invocation -> Objects.requireNonNull(invocation.getArgument(0, ConfigSettingEntity.class)));

        ConfigSettingService service = new ConfigSettingService(repository, authorizationFacade);

        ConfigSetting updated = service.updateServerSetting(
            "2",
            "Registration policy",
            Map.of("policy", Map.of("register_enabled", "true")),
            "1"
        );

        // Holds because the service sets the normalized value on the loaded entity itself.
        assertEquals(Map.of("registerEnabled", true), existing.getValue());
        assertEquals(Map.of("registerEnabled", true), updated.getValue());
    }

    @Test
    void normalizeServerSettingValue_keeps_non_registration_settings_unchanged() {
        Map<String, Object> raw = Map.of("sampleKey", "sampleValue");

        Map<String, Object> normalized = ConfigSettingService.normalizeServerSettingValue("other-setting", raw);

        // Equality, not identity, is asserted, since the service returns a copy of the map.
        assertEquals(raw, normalized);
    }
}
