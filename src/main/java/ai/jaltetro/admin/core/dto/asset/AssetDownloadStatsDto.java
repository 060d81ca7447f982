/*
 * Holds a download tally for one asset as a mutable bean that pairs the asset GUID with a count.
 */
package ai.jaltetro.admin.core.dto.asset;

/**
 * DTO representing download statistics for an asset.
 */
public class AssetDownloadStatsDto {
    private String guid;
    /**
     * This is a primitive long, so an instance built with the no-arg constructor reports 0
     * downloads rather than null.
     */
    private long downloadCount;

public AssetDownloadStatsDto() {
}

public AssetDownloadStatsDto(String guid, long downloadCount) {
    this.guid = guid;
    this.downloadCount = downloadCount;
}

public String getGuid() {
    return guid;
}

public void setGuid(String guid) {
    this.guid = guid;
}

public long getDownloadCount() {
    return downloadCount;
}

public void setDownloadCount(long downloadCount) {
    this.downloadCount = downloadCount;
}
}
