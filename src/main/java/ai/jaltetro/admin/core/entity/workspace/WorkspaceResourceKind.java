/*
 * The three resource kinds a workspace link records, stored by name.
 */
package ai.jaltetro.admin.core.entity.workspace;

public enum WorkspaceResourceKind {
    CONTEXT,
    TOOLSET,
    SPEC
}
