/*
 * Passes when the whole Spring Boot application context starts without error.
 */
package ai.jaltetro.admin.core;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class CoreApplicationTests {

    @Test
    void contextLoads() {
    }

}
