package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One earlier version of a library resource. Version history is not kept yet, so
 * ResourceDetailResponse always carries an empty list of these.
 */
@Schema(description = "Version history entry of a resource")
public class VersionInfo {
}
