/*
 * Starts the Spring Boot admin service with @ConfigurationProperties classes scanned and
 * @Scheduled tasks enabled; main passes its arguments straight to SpringApplication.run.
 */
package ai.jaltetro.admin.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 管理后台服务入口。
 */
@SpringBootApplication
@ConfigurationPropertiesScan
@EnableScheduling
public class CoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(CoreApplication.class, args);
    }
}
