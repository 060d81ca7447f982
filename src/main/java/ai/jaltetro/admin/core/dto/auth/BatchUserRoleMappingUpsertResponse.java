/*
 * Reports the result of a batch save of user role mappings. The top level echoes the request id
 * and gives one overall success flag. Below it is a list of ItemResult entries, one for each
 * operation. Each entry carries its index, action, success flag, and either the resulting mapping
 * or a message.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量用户角色映射保存结果
 */
@Schema(description = "Batch upsert result for user role mappings")
public class BatchUserRoleMappingUpsertResponse {

    /**
     * Echo of the request's requestId, for tracing.
     */
    @Schema(description = "Request id echoed from the request", example = "req-20260415-001")
    private String requestId;

    /**
     * The batch is applied all-or-nothing, so this is true only when every operation succeeded.
     */
    @Schema(description = "Whether the whole batch was applied")
    private boolean success;

    /**
     * One entry per request operation, in request order; duplicates each get their own entry.
     */
    @Schema(description = "Per-operation results in request order")
    private List<ItemResult> results = new ArrayList<>();

    /**
     * Holds whatever the request sent; the service does not set it here.
     */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Set apart from the per-item flags; the code does not derive it from them.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns the live list, so results can be added to it directly instead of being built up and
     * passed to setResults.
     */
    public List<ItemResult> getResults() {
        return results;
    }

    /**
     * Replaces the default empty list; passing null leaves callers of getResults with null instead
     * of an empty list.
     */
    public void setResults(List<ItemResult> results) {
        this.results = results;
    }

    /**
     * Result of a single operation.
     */
    @Schema(description = "Result of one batch operation")
    public static class ItemResult {

        /**
         * Zero-based position of the operation in the request.
         */
        @Schema(description = "Zero-based operation index", example = "0")
        private int index;

        /**
         * The allowed values are only documented; the field itself accepts any string.
         */
        @Schema(description = "Operation type", allowableValues = {"add", "update", "remove"}, example = "add")
        private String action;

        @Schema(description = "Whether this operation succeeded")
        private boolean success;

        /**
         * Null for a remove, or when the persisted row could not be matched.
         */
        @Schema(description = "Resulting mapping; null for remove")
        private UserRuleMappingDetailResponse mapping;

        /**
         * Free-form text; the code can put either an error code or a readable message here.
         */
        @Schema(description = "Error code or message when the operation failed")
        private String message;

        /**
         * Leaves index at 0, action, mapping and message null, and success false.
         */
        public ItemResult() {
        }

        /**
         * Sets the three fields known before the operation is applied. mapping and message stay
         * null until the setters fill them.
         */
        public ItemResult(int index, String action, boolean success) {
            this.index = index;
            this.action = action;
            this.success = success;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public UserRuleMappingDetailResponse getMapping() {
            return mapping;
        }

        /**
         * For example, for a failed update, leave this null and set message instead.
         */
        public void setMapping(UserRuleMappingDetailResponse mapping) {
            this.mapping = mapping;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
