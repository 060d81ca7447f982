package ai.jaltetro.admin.core.dto.library;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A workspace that uses a library resource. References are not tracked yet, so
 * ResourceDetailResponse always carries an empty list of these.
 */
@Schema(description = "Workspace that references a resource")
public class WorkspaceReference {
}
