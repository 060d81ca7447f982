/*
 * Holds two counts for a project, users and workspaces, set either through the two-argument
 * constructor or through the setters.
 */
package ai.jaltetro.admin.core.dto.project;

/**
 * 项目统计信息 DTO。
 */
public class ProjectStats {

    /**
     * These are primitive ints, so an object built with the no-argument constructor reports zero
     * for both counts, never null.
     */
    private int userCount;
    private int workspaceCount;

    public ProjectStats() {}

    public ProjectStats(int userCount, int workspaceCount) {
        this.userCount = userCount;
        this.workspaceCount = workspaceCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getWorkspaceCount() {
        return workspaceCount;
    }

    public void setWorkspaceCount(int workspaceCount) {
        this.workspaceCount = workspaceCount;
    }
}
