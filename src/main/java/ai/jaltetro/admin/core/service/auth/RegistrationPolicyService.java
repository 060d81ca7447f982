/*
 * Reads whether self-registration is enabled from the config setting named by
 * RegistrationPolicyConstants. Parsing of the stored value is delegated to ConfigSettingService,
 * so both classes read it the same way.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.entity.settings.ConfigSettingEntity;
import ai.jaltetro.admin.core.repository.settings.ConfigSettingRepository;
import ai.jaltetro.admin.core.service.settings.ConfigSettingService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RegistrationPolicyService {

    private final ConfigSettingRepository configSettingRepository;

    public RegistrationPolicyService(ConfigSettingRepository configSettingRepository) {
        this.configSettingRepository = configSettingRepository;
    }

    @Transactional(readOnly = true)
    public boolean isRegistrationEnabled() {
        // When no setting row exists, registration defaults to enabled; only a stored value can
        // turn it off.
        return configSettingRepository.findByUname(RegistrationPolicyConstants.CONFIG_UNAME)
                .map(this::readRegisterEnabledFromValue)
                .orElse(true);
    }

    private boolean readRegisterEnabledFromValue(ConfigSettingEntity entity) {
        return ConfigSettingService.resolveRegistrationEnabled(entity.getValue());
    }
}
