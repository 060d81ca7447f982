/*
 * Builds the named HttpClient for pipeline servers. It uses a TLS SSLContext whose only trust
 * manager is TrustAllManager, which accepts any certificate chain, and it sets a 10-second connect
 * timeout. The context is initialised once, when the bean is created, and is shared by every
 * request the client sends.
 */
package ai.jaltetro.admin.core.config;

import java.net.Socket;
import java.net.http.HttpClient;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the HttpClient that PipelineServerService asks for by the name trustAllHttpClient: as
 * its name says, it accepts any server certificate (self-signed pipeline servers).
 */
@Configuration
public class PipelineHttpClientConfig {

    @Bean(name = "trustAllHttpClient")
    public HttpClient trustAllHttpClient() throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key-manager argument leaves key managers to the installed security providers.
        // The trust-manager array holds a single TrustAllManager.
        sslContext.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
        return HttpClient.newBuilder()
                .sslContext(sslContext)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Every check overload, including the Socket and SSLEngine forms, returns without throwing, so
     * no chain or auth type is ever rejected.
     */
    private static final class TrustAllManager extends X509ExtendedTrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The empty array names no certificate authorities to a peer that asks which issuers
            // are accepted.
            return new X509Certificate[0];
        }
    }
}
