/*
 * Supplies the Swagger OpenAPI model as a Spring bean with only its info block filled in: title,
 * version, description, a contact and an Apache 2.0 license; no servers, paths or security schemes
 * are defined here.
 */
package ai.jaltetro.admin.core.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig {

    @Bean
    public OpenAPI customOpenAPI() {
        return new OpenAPI()
            .info(new Info()
                .title("ASDM Admin Core API")
                .version("1.0.0")
                .description("ASDM Admin Core Service API Documentation")
                .contact(new Contact()
                    .name("Platform Team")
                    .email("support@portal.example"))
                .license(new License()
                    .name("Apache 2.0")));
    }
}
