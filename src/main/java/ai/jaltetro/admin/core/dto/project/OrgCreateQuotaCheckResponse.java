/*
 * Result of checking whether the current user may create another organization. It combines the
 * configured limit, the number already created and the number remaining, plus a message for
 * display.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 当前用户创建组织的配额检查结果。
 */
@Schema(description = "Organization creation quota check for the current user")
public class OrgCreateQuotaCheckResponse {

    /**
     * Whether the user may create another organization. Callers can read this flag directly
     * instead of working it out from the counts.
     */
    @Schema(description = "Whether the user may create another organization")
    private boolean allowed;

    /**
     * Negative means unlimited; zero blocks every creation.
     */
    @Schema(description = "Quota limit; negative means unlimited", example = "1")
    private int quotaLimit;

    /**
     * Organizations the user has already created. With quotaLimit 3 and usedCount 5,
     * remainingCount stays at 0 rather than -2, because -1 is kept to mean unlimited.
     */
    @Schema(description = "Organizations already created", example = "0")
    private int usedCount;

    /**
     * Never negative; -1 only when the quota is unlimited.
     */
    @Schema(description = "Remaining count; -1 when unlimited", example = "1")
    private int remainingCount;

    /**
     * Text meant for display to the user, separate from the numeric fields that callers use to
     * decide.
     */
    @Schema(description = "Message for display")
    private String message;

    public boolean isAllowed() { return allowed; }
    public void setAllowed(boolean allowed) { this.allowed = allowed; }

    public int getQuotaLimit() { return quotaLimit; }
    public void setQuotaLimit(int quotaLimit) { this.quotaLimit = quotaLimit; }

    public int getUsedCount() { return usedCount; }
    public void setUsedCount(int usedCount) { this.usedCount = usedCount; }

    public int getRemainingCount() { return remainingCount; }
    public void setRemainingCount(int remainingCount) { this.remainingCount = remainingCount; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
