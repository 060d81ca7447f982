package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity for one row of roles. The built-in roles share their name and id with the rule of
 * the same name, because some callers store a role id as the rule id of a mapping.
 */
@Entity
@Table(name = "roles")
public class RoleEntity {

    /**
     * For the built-in roles this id must equal the id of the rule with the same name. IDENTITY
     * generation does not ensure that, so the rows must be seeded to match.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, looked up by exact name such as "super-admin" or "org-admin".
     */
    @Column(name = "name", nullable = false, length = 64, unique = true)
    private String name;

    /**
     * Label shown to users; callers fall back to the name when the role is missing.
     */
    @Column(name = "display_name", length = 128)
    private String displayName;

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

    /**
     * The column is nullable, so this may be null even for an existing role.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
