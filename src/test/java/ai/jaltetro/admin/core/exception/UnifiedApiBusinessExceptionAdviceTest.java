/*
 * Checks how ApiExceptionHandler maps the two business exception types to responses. A MockMvc is
 * built without an application context, around a stub controller whose two endpoints each throw
 * one exception type. Each test then asserts the HTTP status and the code, and where checked the
 * message, in the JSON body.
 */
package ai.jaltetro.admin.core.exception;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

class UnifiedApiBusinessExceptionAdviceTest {

    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        // Only ApiExceptionHandler is registered as advice, so GlobalExceptionHandler's catch-all
        // takes no part in these requests.
        mockMvc = MockMvcBuilders.standaloneSetup(new ThrowingStubController())
                .setControllerAdvice(new ApiExceptionHandler())
                .build();
    }

    @Test
    void unifiedApiBusinessException_returnsHttp200_andBodyBusinessCode() throws Exception {
        // Expects 200 even though the body carries a not-found business code, which is the unified
        // handler's rule.
        mockMvc.perform(MockMvcRequestBuilders.get("/__test__/unified")
                        .accept(MediaType.APPLICATION_JSON))
                .andExpect(MockMvcResultMatchers.status().isOk())
                .andExpect(MockMvcResultMatchers.jsonPath("$.code").value(ErrorCode.NOTIFICATION_NOT_FOUND.getCode()))
                .andExpect(MockMvcResultMatchers.jsonPath("$.message").value("stub-unified-msg"));
    }

    @Test
    void plainApiBusinessException_unchangedHttpSemantics() throws Exception {
        // Status 400 is expected only because the handler uses ErrorCode.BAD_REQUEST's code as the
        // HTTP status, so this passes only while that code is 400.
        mockMvc.perform(MockMvcRequestBuilders.get("/__test__/legacy")
                        .accept(MediaType.APPLICATION_JSON))
                .andExpect(MockMvcResultMatchers.status().isBadRequest())
                .andExpect(MockMvcResultMatchers.jsonPath("$.code").value(ErrorCode.BAD_REQUEST.getCode()));
    }

    /**
     * Static nested class, so the standalone setup can instantiate it with no outer test instance.
     */
    @RestController
    static class ThrowingStubController {
        @GetMapping("/__test__/unified")
        void unified() {
            throw new UnifiedApiBusinessException(
                    ErrorCode.NOTIFICATION_NOT_FOUND,
                    "stub-unified-msg");
        }

        @GetMapping("/__test__/legacy")
        void legacy() {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "stub-legacy");
        }
    }
}
