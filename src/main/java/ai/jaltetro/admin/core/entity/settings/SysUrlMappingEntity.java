/*
 * Read-only mapping from a method name to the id of a sys_url_config row: only getters exist, so
 * this class cannot create or change rows, and configId is a plain Long with no JPA relationship.
 */
package ai.jaltetro.admin.core.entity.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity for one row of sys_url_mapping: binds a method name to a sys_url_config row.
 */
@Entity
@Table(name = "sys_url_mapping")
public class SysUrlMappingEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "method_name", nullable = false, length = 128)
    private String methodName;

    @Column(name = "config_id", nullable = false)
    private Long configId;

    public String getMethodName() {
        return methodName;
    }

    public Long getConfigId() {
        return configId;
    }
}
