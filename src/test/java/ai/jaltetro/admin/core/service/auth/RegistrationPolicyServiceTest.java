/*
 * Tests how RegistrationPolicyService.isRegistrationEnabled reads the setting named
 * "auth-register-switch" from a mocked ConfigSettingRepository. The tests cover a missing row,
 * which is expected to give true, and three value shapes that are each expected to give false.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.settings.ConfigSettingEntity;
import ai.jaltetro.admin.core.repository.settings.ConfigSettingRepository;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class RegistrationPolicyServiceTest {

  @Test
  void isRegistrationEnabled_defaults_true_when_missing() {
    ConfigSettingRepository repo = Mockito.mock(ConfigSettingRepository.class);
    // An empty Optional stands for a missing setting row, and the flag is expected to fall back to
    // enabled.
    Mockito.when(repo.findByUname("auth-register-switch")).thenReturn(Optional.empty());
    RegistrationPolicyService service = new RegistrationPolicyService(repo);
    Assertions.assertTrue(service.isRegistrationEnabled());
  }

  @Test
  void isRegistrationEnabled_reads_false_from_value() {
    ConfigSettingRepository repo = Mockito.mock(ConfigSettingRepository.class);
    ConfigSettingEntity entity = new ConfigSettingEntity();
    // Flat camelCase key holding a Boolean false.
    entity.setValue(Map.of("registerEnabled", false));
    Mockito.when(repo.findByUname("auth-register-switch")).thenReturn(Optional.of(entity));
    RegistrationPolicyService service = new RegistrationPolicyService(repo);
    Assertions.assertFalse(service.isRegistrationEnabled());
  }

  @Test
  void isRegistrationEnabled_reads_false_from_string_value() {
    ConfigSettingRepository repo = Mockito.mock(ConfigSettingRepository.class);
    ConfigSettingEntity entity = new ConfigSettingEntity();
    // Snake_case key holding the string "false", expected to be read as disabled.
    entity.setValue(Map.of("register_enabled", "false"));
    Mockito.when(repo.findByUname("auth-register-switch")).thenReturn(Optional.of(entity));
    RegistrationPolicyService service = new RegistrationPolicyService(repo);
    Assertions.assertFalse(service.isRegistrationEnabled());
  }

  @Test
  void isRegistrationEnabled_reads_false_from_nested_structure() {
    ConfigSettingRepository repo = Mockito.mock(ConfigSettingRepository.class);
    ConfigSettingEntity entity = new ConfigSettingEntity();
    // Nested "registration" map whose "enabled" is the number 0, also expected to mean disabled.
    entity.setValue(Map.of("registration", Map.of("enabled", 0)));
    Mockito.when(repo.findByUname("auth-register-switch")).thenReturn(Optional.of(entity));
    RegistrationPolicyService service = new RegistrationPolicyService(repo);
    Assertions.assertFalse(service.isRegistrationEnabled());
  }
}
