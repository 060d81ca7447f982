/*
 * Reads the /_ai registry endpoints. One test reads the typed registries, which come from the test
 * core-assets repository, through an async dispatch. The other seeds spec entries at server and
 * project level and checks which entries each user's rules let them see.
 */
package ai.jaltetro.admin.core.controller.library;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.controller.repo.AssetApiTestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

class PublicRegistryControllersTest extends AssetApiTestSupport {

    @Test
    void typedRegistriesComeFromCoreAssets() throws Exception {
        typed("toolsets").andExpect(jsonPath("$.toolsets[0].commands[0]").value("/acme-build"));
        typed("specs").andExpect(jsonPath("$.specs[0].id").value("acme-spec"));
        // The test's core-assets repository has no skills registry.
        typed("skills").andExpect(status().isNotFound());
    }

    @Test
    void registryIsFilteredByTheUsersRules() throws Exception {
        clearAssetTables();
        // userWith creates IDs from 1,000,000 upward, so this delete removes rule rows left by
        // earlier runs before new users are added.
        jdbc.update("DELETE FROM user_rule_mappings WHERE user_id >= 1000000");
        String[] a = createOrgAndProject();
        String[] b = createOrgAndProject();
        insertSpec("server-spec", "server", null, null);
        insertSpec("a-spec", "project", a[2], a[2]);
        insertSpec("b-spec", "project", b[2], b[2]);

        // A super-admin scoped to * sees all three specs. A user rule in organization a and
        // project a sees the server spec and a's spec. An org-admin of b for every project sees
        // b's spec and the server spec.
        expectSpecs(userWith("super-admin", "*", "*"), "server-spec", "a-spec", "b-spec");
        expectSpecs(userWith("user", a[0], a[1]), "server-spec", "a-spec");
        expectSpecs(userWith("org-admin", b[0], "*"), "b-spec", "server-spec");
        // A token that cannot be parsed must be refused with 401.
        mvc.perform(get("/_ai/specs/registry").header("Authorization", "Bearer bad"))
                .andExpect(status().isUnauthorized());
    }

    private ResultActions typed(String kind) throws Exception {
        // The registry request is handled asynchronously, so the inner perform only starts it;
        // asyncDispatch then replays the finished result before the expectations run.
        return mvc.perform(asyncDispatch(mvc.perform(get("/_ai/" + kind + "/registry/typed")
                .header("Authorization", bearer(1))).andReturn()));
    }

    /**
     * A null suffix leaves the affiliated organization or project NULL, as in the server-level
     * entry. Any other suffix becomes a guid of the form org-guid-<suffix> or prj-guid-<suffix>.
     */
    private void insertSpec(String registryId, String level, String orgSuffix, String projectSuffix) {
        jdbc.update("INSERT INTO asset_registry_info (registry_level, registry_id, config_type,"
                + " affiliated_organization, affiliated_project, name) VALUES (?, ?, 'spec', ?, ?, ?)", level,
                registryId, orgSuffix == null ? null : "org-guid-" + orgSuffix,
                projectSuffix == null ? null : "prj-guid-" + projectSuffix, registryId);
    }

    private long userWith(String rule, String collectionId, String projectId) {
        // The ID is random in the range 1,000,000 to 1,999,999. The rule_id is looked up from
        // rules by the same name that is stored in rule_name.
        long userId = ThreadLocalRandom.current().nextLong(1_000_000, 2_000_000);
        jdbc.update("INSERT INTO user_rule_mappings (user_id, rule_id, rule_name, collection_id, project_id)"
                + " VALUES (?, (SELECT id FROM rules WHERE name = ?), ?, ?, ?)", userId, rule, rule, collectionId,
                projectId);
        return userId;
    }

    private void expectSpecs(long userId, String... registryIds) throws Exception {
        // The returned spec IDs must match the expected ones in any order, and the match fails on
        // an extra or a missing ID.
        mvc.perform(get("/_ai/specs/registry").header("Authorization", bearer(userId)))
                .andExpect(jsonPath("$.specs[*].id", containsInAnyOrder((Object[]) registryIds)));
    }
}
