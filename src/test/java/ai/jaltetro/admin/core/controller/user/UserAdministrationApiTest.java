/*
 * Exercises two user-administration APIs over MockMvc: the admin endpoints under /api/admin/users,
 * called by a super admin, and the collection-scoped endpoints under /api/user-management, called
 * by a user holding the org-admin rule on one collection. Before each test a new super admin
 * creates a collection with a random name and one project inside it, and a target user is created.
 * The tests then add, change and remove role mappings that tie the target to that collection or
 * project. Outcomes are checked through the code field of the JSON response and through the user
 * and mapping repositories.
 */
package ai.jaltetro.admin.core.controller.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The admin user list and the org-scoped user management, on a collection with one project.
 */
class UserAdministrationApiTest extends ApiTestSupport {

    /**
     * Authorization header of the super admin created for each test; all setup calls and the
     * admin-side calls use it.
     */
    private String root;
    private String collectionId;
    private String projectId;
    /**
     * User id whose mappings, profile and access the tests change.
     */
    private Long target;

    /**
     * Sends a JSON body with the given Authorization header and returns the response parsed by the
     * inherited call helper.
     */
    private JsonNode send(MockHttpServletRequestBuilder request, String auth, String body) throws Exception {
        return call(request.header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Builds one batch operation as JSON by concatenation; the collection-wide grants in this
     * class pass * as the project.
     */
    private static String op(String action, String ruleName, String collection, String project) {
        return "{\"action\":\"" + action + "\",\"ruleName\":\"" + ruleName + "\",\"collectionId\":\"" + collection
                + "\",\"projectId\":\"" + project + "\"}";
    }

    /**
     * Runs before each test, so each test gets its own collection, project and target user; the
     * UUID keeps collection names distinct.
     */
    @BeforeEach
    void organization() throws Exception {
        root = bearer(newSuperAdmin());
        collectionId = send(post("/api/project/collections"), root, "{\"name\":\"Org " + UUID.randomUUID() + "\"}")
                .at("/data/id").asText();
        projectId = send(post("/api/project/projects"), root, "{\"name\":\"P\",\"collectionId\":\"" + collectionId + "\"}")
                .at("/data/id").asText();
        target = newUser("target");
    }

    @Test
    void adminListsDetailsEditsAndRemovesAccess() throws Exception {
        String base = "/api/admin/users/" + target;
        // Grants the target the user rule on the whole collection; the mapping id from the first
        // result is needed for the later update.
        JsonNode batch = send(post(base + "/mappings/batch"), root,
                "{\"operations\":[" + op("add", "user", collectionId, "*") + "]}");
        assertThat(batch.at("/data/success").asBoolean()).isTrue();
        long mappingId = batch.at("/data/results/0/mapping/id").asLong();

        // Filtering the admin list by the collection must include the target, since the mapping
        // above put it there.
        JsonNode rows = call(get("/api/admin/users").param("collectionId", collectionId).header("Authorization", root));
        assertThat(rows.at("/data/items").findValuesAsText("userId")).contains(String.valueOf(target));
        assertThat(call(get(base).header("Authorization", root)).at("/data/userId").asText()).isEqualTo(String.valueOf(target));
        // A freshly created user without any admin rule gets code 403 from the detail endpoint.
        assertThat(call(get(base).header("Authorization", bearer(newUser("plain")))).get("code").asInt()).isEqualTo(403);

        // Changes the rule of the existing mapping to org-admin while keeping project *.
        assertThat(send(put(base + "/mappings/" + mappingId), root, "{\"ruleName\":\"org-admin\",\"projectId\":\"*\"}")
                .at("/data/ruleName").asText()).isEqualTo("org-admin");
        assertThat(send(post(base + "/edit"), root, "{\"firstName\":\"Renamed\",\"lastName\":\"T\"}").get("code").asInt())
                .isEqualTo(200);
        assertThat(userRepository.findById(target).orElseThrow().getFirstName()).isEqualTo("Renamed");

        // Removing access with no collection is rejected with 400; with the collection given, the
        // answer is the number of mappings removed, one here, and the repository then finds none
        // for the target.
        assertThat(send(post(base + "/remove-access"), root, "{}").get("code").asInt()).isEqualTo(400);
        assertThat(send(post(base + "/remove-access"), root, "{\"collectionId\":\"" + collectionId + "\"}").at("/data").asInt())
                .isEqualTo(1);
        assertThat(userRuleMappingRepository.findByUserId(target)).isEmpty();
    }

    @Test
    void orgAdminManagesUsersOfItsCollectionOnly() throws Exception {
        // Second user who is granted org-admin on the collection and then acts as the caller of
        // the collection-scoped endpoints.
        Long orgAdmin = newUser("orgadmin");
        send(post("/api/admin/users/" + orgAdmin + "/mappings/batch"), root,
                "{\"operations\":[" + op("add", "org-admin", collectionId, "*") + "]}");
        String auth = bearer(orgAdmin);
        String base = "/api/user-management/collections/" + collectionId + "/users/" + target;

        // A collection-wide grant beside a project role in the same collection is refused as a whole.
        JsonNode mixed = send(post(base + "/mappings/batch"), auth, "{\"operations\":["
                + op("add", "user", collectionId, "*") + "," + op("add", "project-admin", collectionId, projectId) + "]}");
        // The whole batch is refused with 409 and ROLE_SCOPE_MISMATCH, so the project-admin grant
        // can still be added on its own next.
        assertThat(mixed.get("code").asInt()).isEqualTo(409);
        assertThat(mixed.get("message").asText()).isEqualTo("ROLE_SCOPE_MISMATCH");

        assertThat(send(post(base + "/mappings/batch"), auth,
                "{\"operations\":[" + op("add", "project-admin", collectionId, projectId) + "]}").at("/data/success").asBoolean())
                .isTrue();
        // After the project-admin grant the project's user list shows the target, and the
        // collection's list shows both the target and the org admin.
        assertThat(call(get("/api/user-management/projects/" + projectId + "/users").header("Authorization", auth))
                .get("data").findValuesAsText("userId")).contains(String.valueOf(target));
        assertThat(call(get("/api/user-management/collections/" + collectionId + "/users").header("Authorization", auth))
                .get("data").findValuesAsText("userId")).contains(String.valueOf(target), String.valueOf(orgAdmin));
        // A last name of only a space gives code 40030 instead of 200.
        assertThat(send(post(base + "/edit"), auth, "{\"firstName\":\"Ann\",\"lastName\":\" \"}").get("code").asInt())
                .isEqualTo(40030);

        // Second collection on which the org admin holds no rule; listing its users answers 403.
        String other = send(post("/api/project/collections"), root, "{\"name\":\"Other " + UUID.randomUUID() + "\"}")
                .at("/data/id").asText();
        assertThat(call(get("/api/user-management/collections/" + other + "/users").header("Authorization", auth))
                .get("code").asInt()).isEqualTo(403);
        // Removing access by project id removes the single project-admin mapping, so the count is
        // 1.
        assertThat(send(post(base + "/remove-access"), auth, "{\"projectId\":\"" + projectId + "\"}").at("/data").asInt())
                .isEqualTo(1);
    }
}
