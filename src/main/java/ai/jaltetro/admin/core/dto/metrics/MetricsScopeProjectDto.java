package ai.jaltetro.admin.core.dto.metrics;

/**
 * A project the user may pick as metrics scope, with the collection it belongs to.
 */
public class MetricsScopeProjectDto {
    private String id;
    private String name;
    /**
     * collectionId holds the id of the owning collection, so clients can group projects under
     * their MetricsScopeCollectionDto.
     */
    private String collectionId;

    public MetricsScopeProjectDto() {}

    public MetricsScopeProjectDto(String id, String name, String collectionId) {
        this.id = id;
        this.name = name;
        this.collectionId = collectionId;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
}
