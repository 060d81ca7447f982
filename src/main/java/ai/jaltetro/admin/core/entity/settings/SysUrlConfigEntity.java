package ai.jaltetro.admin.core.entity.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * JPA entity for one row of sys_url_config: a domain and an API path that together make a URL.
 */
@Entity
@Table(name = "sys_url_config")
public class SysUrlConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both parts are nullable. There are no setters, so values come only from the table.
     */
    @Column(name = "domain", length = 512)
    private String domain;

    @Column(name = "api_path", length = 512)
    private String apiPath;

    public Long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public String getApiPath() {
        return apiPath;
    }
}
