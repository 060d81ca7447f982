/*
 * Drives the super-admin endpoints end to end as one whitelisted operator. It checks the operator
 * flags, provisions a new account, promotes a local user, resets that user's password and demotes
 * them, asserting each answer's code or data. Each step reuses accounts made by earlier steps, so
 * the calls must stay in this order.
 */
package ai.jaltetro.admin.core.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ai.jaltetro.admin.core.entity.auth.SuperAdminOperatorWhitelistEntity;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperationAuditLogRepository;
import ai.jaltetro.admin.core.repository.auth.SuperAdminOperatorWhitelistRepository;
import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class SuperAdminControllerTest extends ApiTestSupport {

    private static final String BASE = "/api/admin/super-admins";

    @Autowired
    private SuperAdminOperatorWhitelistRepository whitelistRepository;
    @Autowired
    private SuperAdminOperationAuditLogRepository auditLogRepository;

    @Test
    void operatorProvisionsPromotesResetsAndDemotes() throws Exception {
        Long operator = newSuperAdmin();
        // The new super admin is saved as an active whitelist operator before any request is made,
        // and every later call authenticates as this operator.
        SuperAdminOperatorWhitelistEntity entry = new SuperAdminOperatorWhitelistEntity();
        entry.setOperatorUserId(operator);
        entry.setStatus("active");
        whitelistRepository.save(entry);
        String auth = bearer(operator);

        assertThat(call(get(BASE + "/operators").header("Authorization", auth)).at("/data/canCreateSuperAdmin").asBoolean()).isTrue();
        // The same operators endpoint, asked by a plain user, must report canManageSuperAdmin as
        // false.
        assertThat(call(get(BASE + "/operators").header("Authorization", bearer(newUser("plain"))))
                .at("/data/canManageSuperAdmin").asBoolean()).isFalse();

        // The random UUID in the email keeps repeated runs from colliding with an account left by
        // an earlier run.
        String email = "prov-" + UUID.randomUUID() + "@example.com";
        JsonNode provisioned = call(post(BASE).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"" + email + "\",\"password\":\"Passw0rd!1\",\"firstName\":\"P\",\"lastName\":\"Q\"}"));
        // An account made through this endpoint comes back as promotable. Its ID is kept to check
        // later that its password cannot be reset here.
        assertThat(provisioned.at("/data/membershipType").asText()).isEqualTo("promotable");
        long provisionedId = provisioned.at("/data/userId").asLong();

        Long local = newUser("promote");
        assertThat(call(post(BASE + "/" + local + "/promote").header("Authorization", auth)).get("code").asInt()).isEqualTo(200);
        // The list in super-admin mode, searched with the same text given to newUser, must now
        // contain the promoted user.
        JsonNode list = call(get(BASE).param("mode", "super-admin").param("search", "promote").header("Authorization", auth));
        assertThat(list.at("/data/items").findValuesAsText("userId")).contains(String.valueOf(local));
        // A refused promotion is still audited.
        assertThat(call(post(BASE + "/" + local + "/promote").header("Authorization", auth)).get("code").asInt()).isEqualTo(409);
        // This scans every audit row for one whose target is this user and whose result is
        // REJECTED, which the second promotion, answered with 409, must have written.
        assertThat(auditLogRepository.findAll())
                .anyMatch(row -> local.equals(row.getTargetUserId()) && "REJECTED".equals(row.getResultStatus()));

        String reset = "{\"password\":\"Another-pass1\"}";
        // The same reset body is sent twice: for the local user the data must be true, while for
        // the provisioned account the answer must be 403.
        assertThat(call(post(BASE + "/" + local + "/reset-password").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content(reset)).at("/data").asBoolean()).isTrue();
        // Password resets are for local accounts only.
        assertThat(call(post(BASE + "/" + provisionedId + "/reset-password").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content(reset)).get("code").asInt()).isEqualTo(403);

        // Demoting the promoted user succeeds, but the operator trying to demote itself is
        // expected to get 409.
        assertThat(call(post(BASE + "/" + local + "/demote").header("Authorization", auth)).get("code").asInt()).isEqualTo(200);
        assertThat(call(post(BASE + "/" + operator + "/demote").header("Authorization", auth)).get("code").asInt()).isEqualTo(409);
    }
}
