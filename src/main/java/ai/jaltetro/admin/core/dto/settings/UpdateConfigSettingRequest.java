package ai.jaltetro.admin.core.dto.settings;

import java.util.Map;

/**
 * Body of a pipeline server update; same fields as the create. A secret sent back as "****" keeps
 * the stored one.
 */
public class UpdateConfigSettingRequest {

    private String name;

    private String uname;

    /**
     * A secret echoed back from the masked response arrives as "****", which keeps the stored
     * value.
     */
    private Map<String, Object> value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }
}
