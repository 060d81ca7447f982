/*
 * The two workspace types, CODE and NORMAL, with no data attached.
 */
package ai.jaltetro.admin.core.entity.workspace;

public enum WorkspaceType {
    CODE,
    NORMAL
}
