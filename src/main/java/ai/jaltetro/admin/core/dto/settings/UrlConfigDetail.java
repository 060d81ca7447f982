/*
 * Pairs a domain with an API path as one URL setting, filled through either the two-argument
 * constructor or the setters. The class does no joining or checking of the two parts, so how they
 * combine into a full URL is left to the reader.
 */
package ai.jaltetro.admin.core.dto.settings;

public class UrlConfigDetail {

    private String domain;
    private String apiPath;

    public UrlConfigDetail() {
    }

    public UrlConfigDetail(String domain, String apiPath) {
        this.domain = domain;
        this.apiPath = apiPath;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }
}
