package ai.jaltetro.admin.core.dto.asset;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Asset readme information response
 */
@Schema(description = "Asset readme information response")
public class AssetReadmeResponse {

/**
 * The empty constructor leaves guid and readme null and fromCache false until they are set.
 */
public AssetReadmeResponse() {
}

/**
 * fromCache is reported to the caller as given. This class does not check it against any cache.
 */
public AssetReadmeResponse(String guid, String readme, boolean fromCache) {
    this.guid = guid;
    this.readme = readme;
    this.fromCache = fromCache;
}

/**
 * Asset GUID
 */
@Schema(description = "Asset GUID", example = "asset-123456")
private String guid;

/**
 * Readme content
 */
@Schema(description = "Readme content", example = "# Asset Readme\nThis is the readme content.")
private String readme;

/**
 * Whether the readme was found in cache
 */
@Schema(description = "Whether the readme was found in cache", example = "true")
private boolean fromCache;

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

/**
 * Set the readme content
 * @param readme readme content
 */
public void setReadme(String readme) {
    this.readme = readme;
}

/**
 * Get whether the readme was found in cache
 * @return true if the readme was loaded from cache
 */
public boolean isFromCache() {
    // The "is" prefix follows the JavaBean rule for a primitive boolean, so the JSON property name
    // stays "fromCache".
    return fromCache;
}

/**
 * Set whether the readme was found in cache
 * @param fromCache true if the readme was loaded from cache
 */
public void setFromCache(boolean fromCache) {
    this.fromCache = fromCache;
}
}
