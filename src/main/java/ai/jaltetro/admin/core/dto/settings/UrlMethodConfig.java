/*
 * Groups the URL settings of one named method into a method name and a list of UrlConfigDetail
 * entries. The list reference is stored as given, so changes the caller makes to that list are
 * visible here, and it stays null until set.
 */
package ai.jaltetro.admin.core.dto.settings;

import java.util.List;

public class UrlMethodConfig {

    private String methodName;
    private List<UrlConfigDetail> configs;

    public UrlMethodConfig() {
    }

    public UrlMethodConfig(String methodName, List<UrlConfigDetail> configs) {
        this.methodName = methodName;
        this.configs = configs;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<UrlConfigDetail> getConfigs() {
        return configs;
    }

    public void setConfigs(List<UrlConfigDetail> configs) {
        this.configs = configs;
    }
}
