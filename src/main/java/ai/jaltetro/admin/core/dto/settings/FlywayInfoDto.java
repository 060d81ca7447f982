/*
 * Reports the most recent Flyway schema migration: its version, whether it succeeded and when it
 * ran. Fields are set through setters and read back unchanged.
 */
package ai.jaltetro.admin.core.dto.settings;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Flyway migration info")
public class FlywayInfoDto {

    /**
     * The version is a String, so values like 1.5.10 compare as text, not numerically.
     */
    @Schema(description = "Latest Flyway migration version", example = "1.5.10")
    private String version;

    /**
     * A Boolean rather than a boolean, so it stays null until set and readers must handle that
     * before unboxing.
     */
    @Schema(description = "Whether the latest migration was successful", example = "true")
    private Boolean success;

    @Schema(description = "Execution timestamp of the latest migration", example = "2026-05-13 10:30:00")
    private String installedOn;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getInstalledOn() {
        return installedOn;
    }

    public void setInstalledOn(String installedOn) {
        this.installedOn = installedOn;
    }
}
