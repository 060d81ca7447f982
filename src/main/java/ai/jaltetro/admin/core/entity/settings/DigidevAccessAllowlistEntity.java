package ai.jaltetro.admin.core.entity.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity for one row of digidev_access_allowlist: a user who sees features whose flag is
 * partial (1).
 */
@Entity
@Table(name = "digidev_access_allowlist")
public class DigidevAccessAllowlistEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so a user is on the allowlist at most once; a second insert for the same user fails.
     */
    @Column(name = "user_id", nullable = false, unique = true)
    private Long userId;
}
