package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * JPA entity granting one rule to one user within a scope. Collection and project ids are kept as
 * strings so that "*" can stand for every collection or every project; super-admin uses "*" for
 * both.
 */
@Entity
@Table(name = "user_rule_mappings",
        uniqueConstraints = @UniqueConstraint(name = "uk_urm_user_collection_project_rule",
                columnNames = {"user_id", "collection_id", "project_id", "rule_id"}),
        indexes = {
                @Index(name = "idx_urm_collection", columnList = "collection_id"),
                @Index(name = "idx_urm_project", columnList = "project_id"),
                @Index(name = "idx_urm_rule_name", columnList = "rule_name")
        })
public class UserRuleMappingEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // This is a plain id column, not a JPA relation, so deleting a user removes nothing through
    // this mapping. The table's unique key on user, collection, project and rule makes a second
    // grant of the same rule in one scope fail on insert.
    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * Id of the rule (equal to the id of the role with the same name).
     */
    @Column(name = "rule_id", nullable = false)
    private Long ruleId;

    /**
     * Copy of the rule name; listing, filtering and demotion match on it rather than on ruleId.
     */
    @Column(name = "rule_name", nullable = false, length = 64)
    private String ruleName;

    // Not null. Global scopes store "*" rather than null, which also keeps the unique key working,
    // since SQL unique keys do not treat nulls as equal.
    @Column(name = "collection_id", nullable = false, length = 64)
    private String collectionId;

    @Column(name = "project_id", nullable = false, length = 64)
    private String projectId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    // ruleId and ruleName are kept in step by the caller; setting one does not change the other.
    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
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
