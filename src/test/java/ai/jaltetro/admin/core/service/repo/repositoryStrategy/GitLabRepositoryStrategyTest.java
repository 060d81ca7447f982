/*
 * Tests GitLabRepositoryStrategy against a mocked HttpClient and a mocked repository lookup that
 * returns one GitLab repository for id 7. Each test stubs httpClient.send to answer by request
 * URI. One test checks that a tree listing spread over two pages is followed to its second page
 * before the registry file is read. The other checks that an IOException surfaces as a
 * RuntimeException without leaving the interrupt flag set.
 */
package ai.jaltetro.admin.core.service.repo.repositoryStrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.entity.repo.AssetRepository;
import ai.jaltetro.admin.core.enums.AssetConfigTypeEnum;
import ai.jaltetro.admin.core.repository.repo.AssetRepositoryRepository;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * GitLabRepositoryStrategy with its HttpClient mocked, as gitlab.com is not reached from here.
 */
@ExtendWith(MockitoExtension.class)
class GitLabRepositoryStrategyTest {

    @Mock
    private AssetRepositoryRepository repositoryRepository;
    @Mock
    private HttpClient httpClient;

    private GitLabRepositoryStrategy strategy;

    @BeforeEach
    void setUp() {
        strategy = new GitLabRepositoryStrategy();
        // The strategy is built with new, so its collaborators are set by field name through
        // reflection; renaming those private fields breaks this setup.
        ReflectionTestUtils.setField(strategy, "repositoryRepository", repositoryRepository);
        ReflectionTestUtils.setField(strategy, "httpClient", httpClient);
        AssetRepository repository = new AssetRepository();
        repository.setBaseUrl("https://gitlab.com");
        repository.setRepositoryName("acme/assets");
        repository.setDefaultBranch("main");
        when(repositoryRepository.findById(7L)).thenReturn(Optional.of(repository));
    }

    @Test
    void registryOnTheTreesSecondPageIsRead() throws Exception {
        // Requests whose path does not end in /tree are answered as the registry file download,
        // with a body holding one spec entry.
        when(httpClient.send(any(), any())).thenAnswer(call -> {
            HttpRequest request = call.getArgument(0);
            if (!request.uri().getPath().endsWith("/tree")) {
                return response("{\"specs\": [{\"id\": \"acme-spec\", \"version\": \"1.0\"}]}", "");
            }
            // Only a query containing "&page=2" gets the page listing specs-registry.json. Any
            // other tree request gets a page with just a.md and a next page of 2, so "acme-spec"
            // appears only if the second page is requested.
            return request.uri().getQuery().contains("&page=2")
                    ? response("[{\"name\": \"specs-registry.json\", \"path\": \"asdm-core-assets/specs/specs-registry.json\"}]", "")
                    : response("[{\"name\": \"a.md\", \"path\": \"asdm-core-assets/specs/a.md\"}]", "2");
        });
        assertEquals(List.of("acme-spec"), strategy.getRegistryContents(7L, AssetConfigTypeEnum.SPECS, null).stream()
                .map(AssetRegistryInfoEntity::getRegistryId).toList());
    }

    @Test
    void anIoErrorLeavesTheThreadUninterrupted() throws Exception {
        when(httpClient.send(any(), any())).thenThrow(new IOException("connection reset"));
        assertThrows(RuntimeException.class, () -> strategy.getDirectoryContents(7L, AssetConfigTypeEnum.SPECS, "main"));
        // Thread.interrupted() also clears the flag, so a failing strategy cannot leave the test
        // thread interrupted for later tests.
        assertFalse(Thread.interrupted());
    }

    @SuppressWarnings("unchecked")
    private static HttpResponse<String> response(String body, String nextPage) {
        HttpResponse<String> response = mock(HttpResponse.class);
        when(response.statusCode()).thenReturn(200);
        when(response.body()).thenReturn(body);
        // The stub is lenient because some responses, such as the file download, may never have
        // their headers read, and strict stubbing would fail on an unused stub.
        lenient().when(response.headers()).thenReturn(HttpHeaders.of(Map.of("X-Next-Page", List.of(nextPage)), (k, v) -> true));
        return response;
    }
}
