/*
 * Carries one admin request that bundles a batch of role-mapping operations with optional first
 * and last name changes for the same user. Each entry in operations is an Operation bean naming an
 * action, an optional mapping id and a role, collection and project scope. The class is a plain
 * mutable bean: it only stores what a deserializer or caller sets, and nothing here validates
 * actions, checks scope rules or links the name fields to the operations.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量用户角色映射保存请求（add/update/remove + 可选用户姓名更新）
 */
@Schema(description = "Batch upsert request for user role mappings")
public class BatchUserRoleMappingUpsertRequest {

    /**
     * Plain string; nothing in this class checks it for presence or uniqueness.
     */
    @Schema(description = "Idempotency key for request tracing", example = "req-20260415-001")
    private String requestId;

    /**
     * Both name fields stay null when absent, which lets a null mean no name change.
     */
    @Schema(description = "Optional first name update in the same transaction", example = "John")
    private String firstName;

    @Schema(description = "Optional last name update in the same transaction", example = "Doe")
    private String lastName;

    /**
     * Starts as an empty mutable list, so a request with no operations key gives an empty batch
     * rather than null.
     */
    @Schema(description = "Batch role mapping operations")
    private List<Operation> operations = new ArrayList<>();

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    /**
     * Stores the given reference as is, so passing null replaces the default empty list with null.
     */
    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    /**
     * One entry of the batch; its fields are independent strings and a boxed id, with no
     * cross-field checks.
     */
    public static class Operation {
        /**
         * The allowableValues list is OpenAPI documentation only; any string, in any case, is
         * accepted here.
         */
        @Schema(description = "Operation type", allowableValues = {"add", "update", "remove"}, example = "add")
        private String action;

        /**
         * Boxed Long so an add with no existing mapping keeps null instead of 0.
         */
        @Schema(description = "Existing mapping id required for update/remove", example = "100")
        private Long mappingId;

        @Schema(description = "Role name", allowableValues = {"org-admin", "project-admin", "user"}, example = "user")
        private String ruleName;

        @Schema(description = "Collection id", example = "1")
        private String collectionId;

        /**
         * The '*' is a literal string value; no wildcard matching happens in this class.
         */
        @Schema(description = "Project id, '*' allowed by role semantics", example = "*")
        private String projectId;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public Long getMappingId() {
            return mappingId;
        }

        public void setMappingId(Long mappingId) {
            this.mappingId = mappingId;
        }

        public String getRuleName() {
            return ruleName;
        }

        public void setRuleName(String ruleName) {
            this.ruleName = ruleName;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }
    }
}
