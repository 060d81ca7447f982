package ai.jaltetro.admin.core.entity.settings;

/**
 * One feature flag as the admin API shows it: flagValue is the tri-state 0 (open), 1 (partial,
 * allowlist only) or 2 (closed).
 */
public class FeatureFlag {

    /**
     * Matches the unique flag_key of FeatureFlagEntity.
     */
    private String flagKey;

    /**
     * A primitive int, so an unset flag reads as 0, which is open.
     */
    private int flagValue;

    private String description;

    public String getFlagKey() {
        return flagKey;
    }

    public void setFlagKey(String flagKey) {
        this.flagKey = flagKey;
    }

    public int getFlagValue() {
        return flagValue;
    }

    public void setFlagValue(int flagValue) {
        this.flagValue = flagValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
