/*
 * Holds five collection-level counts. The object can be built empty and filled through setters, or
 * built in one positional constructor call.
 */
package ai.jaltetro.admin.core.dto.metrics;

/**
 * @description Collection-level statistics DTO
 */
public class CollectionStatsDto {
    private long workspaces;
    private long toolsets;
    private long specs;
    private long contexts;
    private long artifacts;

    /**
     * Leaves every count at 0 until a setter is called.
     */
    public CollectionStatsDto() {}

    /**
     * The argument order is workspaces, toolsets, specs, contexts, artifacts. All five are long,
     * so swapping two compiles silently; for example, new CollectionStatsDto(2, 5, 0, 0, 0) yields
     * 2 workspaces and 5 toolsets.
     */
    public CollectionStatsDto(long workspaces, long toolsets, long specs, long contexts, long artifacts) {
        this.workspaces = workspaces;
        this.toolsets = toolsets;
        this.specs = specs;
        this.contexts = contexts;
        this.artifacts = artifacts;
    }

    public long getWorkspaces() {
        return workspaces;
    }

    public void setWorkspaces(long workspaces) {
        this.workspaces = workspaces;
    }

    public long getToolsets() {
        return toolsets;
    }

    public void setToolsets(long toolsets) {
        this.toolsets = toolsets;
    }

    public long getSpecs() {
        return specs;
    }

    public void setSpecs(long specs) {
        this.specs = specs;
    }

    public long getContexts() {
        return contexts;
    }

    public void setContexts(long contexts) {
        this.contexts = contexts;
    }

    public long getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(long artifacts) {
        this.artifacts = artifacts;
    }
}
