/*
 * Binds the Jenkins settings under asdm.pipeline.pipeline-server.jenkins. There are two job
 * descriptions, one for context sync and one for workspace execution, plus two base URLs and an
 * environment string that fall back to fixed defaults when unset. Callers read the nested
 * JobConfig objects through the getters, and Spring Boot fills their fields from the nested keys.
 */
package ai.jaltetro.admin.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "asdm.pipeline.pipeline-server.jenkins")
public class JenkinsPipelineProperties {

    /**
     * Created eagerly so the getter returns an object rather than null when no contextSync keys
     * are configured; its job name and path then stay null.
     */
    private JobConfig contextSync = new JobConfig();

    private JobConfig workspaceExecution = new JobConfig();

    private String asdmApiBaseUrl = "https://staging.portal.example";

    private String asdmArtifactBaseUrl = "https://staging.portal.example/_artifacts";

    private String codebuddyInternetEnvironment = "internal";

    public JobConfig getContextSync() {
        return contextSync;
    }

    public void setContextSync(JobConfig contextSync) {
        this.contextSync = contextSync;
    }

    public JobConfig getWorkspaceExecution() {
        return workspaceExecution;
    }

    public void setWorkspaceExecution(JobConfig workspaceExecution) {
        this.workspaceExecution = workspaceExecution;
    }

    public String getAsdmApiBaseUrl() {
        return asdmApiBaseUrl;
    }

    public void setAsdmApiBaseUrl(String asdmApiBaseUrl) {
        this.asdmApiBaseUrl = asdmApiBaseUrl;
    }

    public String getAsdmArtifactBaseUrl() {
        return asdmArtifactBaseUrl;
    }

    public void setAsdmArtifactBaseUrl(String asdmArtifactBaseUrl) {
        this.asdmArtifactBaseUrl = asdmArtifactBaseUrl;
    }

    public String getCodebuddyInternetEnvironment() {
        return codebuddyInternetEnvironment;
    }

    public void setCodebuddyInternetEnvironment(String codebuddyInternetEnvironment) {
        this.codebuddyInternetEnvironment = codebuddyInternetEnvironment;
    }

    /**
     * One Jenkins job: its name and the path to its Jenkinsfile, both null until bound, with no
     * defaults or validation.
     */
    public static class JobConfig {

        private String jobName;

        private String jenkinsfilePath;

        public String getJobName() {
            return jobName;
        }

        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        public String getJenkinsfilePath() {
            return jenkinsfilePath;
        }

        public void setJenkinsfilePath(String jenkinsfilePath) {
            this.jenkinsfilePath = jenkinsfilePath;
        }
    }

}
