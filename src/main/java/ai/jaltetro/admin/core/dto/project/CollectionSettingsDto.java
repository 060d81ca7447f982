/*
 * Holds the structured settings for a collection scenario: a storage path, a backup flag and a
 * retention period, each required when Bean Validation runs. Boxed types let a missing JSON value
 * stay null, so @NotNull can reject it instead of it silently becoming false or 0.
 */
package ai.jaltetro.admin.core.dto.project;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * 采集场景结构化设置。
 */
public class CollectionSettingsDto {

    @NotBlank(message = "storagePath is required for collection settings")
    private String storagePath;

    @NotNull(message = "autoBackup is required for collection settings")
    private Boolean autoBackup;

    @NotNull(message = "retentionDays is required for collection settings")
    @Min(value = 1, message = "retentionDays must be at least 1")
    @Max(value = 3650, message = "retentionDays must be at most 3650")
    private Integer retentionDays;

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public Boolean getAutoBackup() {
        return autoBackup;
    }

    public void setAutoBackup(Boolean autoBackup) {
        this.autoBackup = autoBackup;
    }

    public Integer getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(Integer retentionDays) {
        this.retentionDays = retentionDays;
    }
}
