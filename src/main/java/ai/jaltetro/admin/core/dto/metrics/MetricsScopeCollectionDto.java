/*
 * Pairs a collection's string id with its name; the no-argument constructor serves JSON mapping
 * and the two-argument one serves building entries in code.
 */
package ai.jaltetro.admin.core.dto.metrics;

/**
 * A collection the user may pick as metrics scope.
 */
public class MetricsScopeCollectionDto {
    private String id;
    private String name;

    public MetricsScopeCollectionDto() {}

    public MetricsScopeCollectionDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
