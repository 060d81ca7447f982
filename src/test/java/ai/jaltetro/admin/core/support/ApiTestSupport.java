package ai.jaltetro.admin.core.support;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.entity.auth.UserRuleMappingEntity;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.auth.UserRuleMappingRepository;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Base of the endpoint tests: the whole application against the configured database, with users
 * made directly in the repository and JWTs signed by the application's own token service.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper objectMapper;
    @Autowired
    protected UserRepository userRepository;
    @Autowired
    protected UserRuleMappingRepository userRuleMappingRepository;
    @Autowired
    protected JwtTokenService jwtTokenService;

    /** A new local user; returns its id. */
    protected Long newUser(String prefix) {
        UserEntity user = new UserEntity();
        // A random UUID keeps the e-mail distinct from users left by other tests or earlier runs
        // in the same database.
        user.setEmail(prefix + "-" + UUID.randomUUID() + "@example.com");
        user.setFirstName("Test");
        user.setLastName(prefix);
        user.setRegisterSource("LOCAL");
        user.setLoginPageAllowed(true);
        user.setStatus(1);
        return userRepository.save(user).getId();
    }

    /** A new user holding the global super-admin mapping; returns its id. */
    protected Long newSuperAdmin() {
        Long id = newUser("root");
        UserRuleMappingEntity mapping = new UserRuleMappingEntity();
        mapping.setUserId(id);
        mapping.setRuleId(1L);
        mapping.setRuleName("super-admin");
        // Both "*" values give the mapping its global scope.
        mapping.setCollectionId("*");
        mapping.setProjectId("*");
        userRuleMappingRepository.save(mapping);
        return id;
    }

    /**
     * Builds an Authorization header value. For example, id 42 passes "42" and "user-42" to the
     * token service and returns "Bearer " followed by the token.
     */
    protected String bearer(long userId) {
        return "Bearer " + jwtTokenService.generateToken(String.valueOf(userId), "user-" + userId);
    }

    /** Performs the request, expects HTTP 200 and returns the parsed body. */
    protected JsonNode call(RequestBuilder request) throws Exception {
        // andExpect fails the test before the body is parsed, so readTree only sees bodies of 200
        // responses.
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(body);
    }
}
