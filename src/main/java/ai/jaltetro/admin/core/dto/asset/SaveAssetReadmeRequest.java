package ai.jaltetro.admin.core.dto.asset;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * Save asset readme request
 */
@Schema(description = "Request to save asset readme information")
public class SaveAssetReadmeRequest {

/**
 * The constructors differ in language handling. The empty and two-argument ones leave language
 * null, while the three-argument one replaces null with "en-US".
 */
public SaveAssetReadmeRequest() {
}

public SaveAssetReadmeRequest(String guid, String readme) {
    this.guid = guid;
    this.readme = readme;
}

/**
 * Only this constructor applies the default. An explicit null becomes "en-US", and any other value
 * is kept as given.
 */
public SaveAssetReadmeRequest(String guid, String readme, String language) {
    this.guid = guid;
    this.readme = readme;
    this.language = language != null ? language : "en-US";
}

/**
 * Asset GUID
 */
@Schema(description = "Asset GUID", example = "asset-123456")
@NotBlank(message = "GUID cannot be blank")
private String guid;

    /**
     * Not validated. JSON without a language leaves this null, because binding goes through the
     * no-argument constructor and setters, not the defaulting constructor.
     */
    @Schema(
            description = "Language code for the readme",
            example = "zh-CN"
    )
private String language;

    /**
     * Readme content
     */
    @Schema(
            description = "Readme content",
            example = "# Asset Readme\nThis is the readme content."
    )
    private String readme;

    /**
     * Get the asset GUID
     * @return asset GUID
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Set the asset GUID
     * @param guid asset GUID
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Get the readme content
     * @return readme content
     */
    public String getReadme() {
        return readme;
    }

    public String getLanguage() {
            return language;
        }

        /**
         * The setter stores null as given and does not apply the "en-US" default.
         */
        public void setLanguage(String language) {
            this.language = language;
        }

        /**
         * Set the readme content
         * @param readme readme content
         */
        public void setReadme(String readme) {
            this.readme = readme;
        }
}
