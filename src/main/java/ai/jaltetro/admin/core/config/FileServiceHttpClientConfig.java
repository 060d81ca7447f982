package ai.jaltetro.admin.core.config;

import java.net.http.HttpClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the HttpClient that FileManagementHelper asks for by the name fileServiceHttpClient.
 */
@Configuration
public class FileServiceHttpClientConfig {

    @Bean(name = "fileServiceHttpClient")
    public HttpClient fileServiceHttpClient() {
        // Pinned to HTTP/1.1, so the client never tries an HTTP/2 upgrade; this builder sets no
        // connect timeout.
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }
}
