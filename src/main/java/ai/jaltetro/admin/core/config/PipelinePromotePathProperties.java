/*
 * Maps pipeline types to promote paths taken from the asdm.pipeline.promote.paths list. resolve
 * normalizes the requested type, scans the list for the first item whose normalized type matches,
 * and returns that item's trimmed path. It throws IllegalArgumentException when the type is blank
 * or no usable path exists.
 */
package ai.jaltetro.admin.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "asdm.pipeline.promote")
public class PipelinePromotePathProperties {

    private List<Item> paths = new ArrayList<>();

    public List<Item> getPaths() {
        return paths;
    }

    public void setPaths(List<Item> paths) {
        this.paths = paths;
    }

    /**
     * Example: resolve(" Release ") normalizes to "release"; an item with type "RELEASE" and path
     * " /promote " matches and returns "/promote". A matching item with a blank path fails just as
     * a missing one does.
     */
    public String resolve(String pipelineType) {
        String key = normalize(pipelineType);
        if (key.isBlank()) {
            throw new IllegalArgumentException("pipelineType is required");
        }

        String path = findByType(key);
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("No promote path configured for pipelineType: " + pipelineType);
        }
        return path.trim();
    }

    private String findByType(String type) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        // Null items are skipped and the first match wins, so types that are equal after trimming
        // and lower-casing hide any later entries.
        for (Item item : paths) {
            if (item == null) {
                continue;
            }
            if (normalize(item.getType()).equals(type)) {
                return item.getPath();
            }
        }
        return null;
    }

    private String normalize(String type) {
        if (type == null || type.isBlank()) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT);
    }

    public static class Item {

        private String type;

        private String path;

        public Item() {
        }

        public Item(String type, String path) {
            this.type = type;
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
