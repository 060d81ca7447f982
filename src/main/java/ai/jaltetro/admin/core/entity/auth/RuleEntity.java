package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity for one row of rules. A rule is looked up by its exact name and its id is stored on
 * each user_rule_mappings row.
 */
@Entity
@Table(name = "rules")
public class RuleEntity {

    /**
     * Stored on each user_rule_mappings row. Changing it leaves those rows pointing at a different
     * rule or none.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique; one of "super-admin", "org-admin", "project-admin" or "user".
     */
    @Column(name = "name", nullable = false, length = 64, unique = true)
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
