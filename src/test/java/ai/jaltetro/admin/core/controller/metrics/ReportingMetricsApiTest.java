/*
 * Posts client event batches, checks that a bad event is refused, and reads the stored batch back
 * by ID and by event name. A second test seeds an organization, a project, a workspace and a
 * toolset with a command scenario, reports an install and two calls, and then checks project,
 * organization and server metrics and the scope lists. Seeded names and the batch ID carry the
 * random suffix sfx.
 */
package ai.jaltetro.admin.core.controller.metrics;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Client event batches posted through /api/reporting/events and read back by the metrics
 * endpoints (the project metrics SQL expands the stored JSON with JSON_TABLE).
 */
class ReportingMetricsApiTest extends ApiTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Under JUnit's default lifecycle each test gets a new instance and so a new suffix, which
     * makes the batch ID b-<sfx> belong to a single test.
     */
    private final String sfx = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void reportingBatchesStoredAndListed() throws Exception {
        String auth = bearer(newUser("client"));
        // A session_end event is accepted and counted once. A res_install whose success is the
        // string yes rather than a boolean is refused with 400, and the error names the field.
        report(auth, "{\"type\":\"session_end\",\"timestamp\":\"t\",\"sessionId\":\"s\",\"data\":{\"toolCallCount\":2}}", null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.receivedCount").value(1));
        report(auth, "{\"type\":\"res_install\",\"timestamp\":\"t\",\"sessionId\":\"s\",\"configType\":\"toolset\","
                + "\"version\":\"1\",\"registry_id\":\"r\",\"success\":\"yes\"}", null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("events[0].success is required for res_install"));

        // Both posts used the same batch ID, but only the accepted one was stored, so the batch
        // holds a single entry whose events text contains the session_end data.
        JsonNode batch = call(get("/api/reporting/events/batch/b-" + sfx).header("Authorization", auth));
        assertThat(batch.get("data")).hasSize(1);
        assertThat(batch.at("/data/0/events").asText()).contains("\"toolCallCount\":2");
        assertThat(call(get("/api/reporting/events/event/REPORT_DATA").header("Authorization", auth))
                .get("data").findValuesAsText("batchId")).contains("b-" + sfx);
        // Without a token, the events list must answer 401.
        mvc.perform(get("/api/reporting/events")).andExpect(status().isUnauthorized());
    }

    @Test
    void metricsAcrossScopes() throws Exception {
        Long root = newSuperAdmin();
        String auth = bearer(root);
        // The organization, project and workspace are linked by IDs read back by guid. The
        // workspace ID is later sent as activeWorkspaceId so the events are counted for that
        // workspace.
        jdbc.update("INSERT INTO project_collections (guid, collection_uid, name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, 'Active', NOW(), NOW())", "cg-" + sfx, "org-" + sfx, "Org " + sfx);
        String org = jdbc.queryForObject("SELECT id FROM project_collections WHERE guid = ?", String.class, "cg-" + sfx);
        jdbc.update("INSERT INTO projects (guid, project_uid, collection_id, name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, 'Prj', 'Active', NOW(), NOW())", "pg-" + sfx, "prj-" + sfx, org);
        String prj = jdbc.queryForObject("SELECT id FROM projects WHERE guid = ?", String.class, "pg-" + sfx);
        jdbc.update("INSERT INTO workspaces (guid, collection_id, project_id, status, type, created_at, updated_at)"
                + " VALUES (?, ?, ?, 'Active', 'NORMAL', NOW(), NOW())", "wg-" + sfx, org, prj);
        String ws = jdbc.queryForObject("SELECT id FROM workspaces WHERE guid = ?", String.class, "wg-" + sfx);
        // The registry entry refers to the organization and project by guid. Its command /go-<sfx>
        // is tied to scenario scen-<sfx> through the entry's numeric ID.
        jdbc.update("INSERT INTO asset_registry_info (registry_level, registry_id, config_type, affiliated_organization,"
                + " affiliated_project, name, version, commands) VALUES ('project', ?, 'toolset', ?, ?, 'Kit', '1.0', ?)",
                "reg-" + sfx, "cg-" + sfx, "pg-" + sfx, "/go-" + sfx);
        Long entry = jdbc.queryForObject("SELECT id FROM asset_registry_info WHERE registry_id = ?", Long.class, "reg-" + sfx);
        jdbc.update("INSERT INTO asset_command_scenario (config_type, registry_id, command, scenario) VALUES ('toolset', ?, ?, ?)",
                entry, "/go-" + sfx, "scen-" + sfx);
        // The tool_call names the registered command in commandName and is sent twice, so usages
        // must be 2. The single res_install must count as one download.
        String call = "{\"type\":\"tool_call\",\"timestamp\":\"t\",\"sessionId\":\"s\",\"data\":{\"toolName\":\"slash\","
                + "\"toolArgs\":{\"commandName\":\"/go-" + sfx + "\",\"sessionContent\":\"c\"},\"command\":\"/go\","
                + "\"success\":true,\"duration\":40}}";
        report(auth, "{\"type\":\"res_install\",\"timestamp\":\"t\",\"sessionId\":\"s\",\"configType\":\"toolset\","
                + "\"version\":\"1.0\",\"registry_id\":\"reg-" + sfx + "\",\"success\":true}," + call + "," + call, ws)
                .andExpect(status().isOk());

        // The keyword kit is lower case while the entry is named Kit, and the test expects the
        // entry to be found.
        JsonNode project = call(get("/api/metrics/project").header("Authorization", auth).param("projectId", prj)
                .param("keyword", "kit"));
        assertThat(project.at("/data/total").asInt()).isEqualTo(1);
        assertThat(project.at("/data/items/0/downloads").asInt()).isEqualTo(1);
        assertThat(project.at("/data/items/0/usages").asInt()).isEqualTo(2);
        assertThat(project.at("/data/summary/totalWorkspaces").asInt()).isEqualTo(1);
        assertThat(project.at("/data/charts/scenarioDistribution").findValuesAsText("name")).contains("scen-" + sfx);

        JsonNode organization = call(get("/api/metrics/organization").header("Authorization", auth).param("collectionId", org));
        assertThat(organization.at("/data/items/0/workspaceCount").asInt()).isEqualTo(1);
        assertThat(organization.at("/data/summary/totalToolsets").asInt()).isGreaterThanOrEqualTo(1);
        // Server metrics must answer the super admin with a trend series of seven points, while a
        // plain user gets 403.
        assertThat(call(get("/api/metrics/server").header("Authorization", auth)).at("/data/charts/trendSeries"))
                .hasSize(7);
        mvc.perform(get("/api/metrics/server").header("Authorization", bearer(newUser("plain"))))
                .andExpect(status().isForbidden());
        // The organization's project list must be exactly the inserted project, while the
        // collection list only has to contain the inserted organization.
        assertThat(call(get("/api/metrics/scope/projects").header("Authorization", auth).param("collectionId", org))
                .get("data").findValuesAsText("id")).containsExactly(prj);
        assertThat(call(get("/api/metrics/scope/collections").header("Authorization", auth))
                .get("data").findValuesAsText("id")).contains(org);
        assertThat(call(get("/api/metrics/stats/collection/" + org).header("Authorization", auth)).at("/data/workspaces")
                .asInt()).isEqualTo(1);
    }

    /**
     * Wraps the events in a REPORT_DATA batch with ID b-<sfx> and omits activeWorkspaceId when
     * workspace is null. eventCount counts every occurrence of "type" in the text, including
     * nested ones. For example, three events give four split parts and a count of 3.
     */
    private org.springframework.test.web.servlet.ResultActions report(String auth, String events, String workspace)
            throws Exception {
        int count = events.split("\"type\"").length - 1;
        return mvc.perform(post("/api/reporting/events").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"event\":\"REPORT_DATA\",\"batchId\":\"b-" + sfx + "\",\"eventCount\":" + count
                        + (workspace == null ? "" : ",\"activeWorkspaceId\":\"" + workspace + "\"")
                        + ",\"events\":[" + events + "]}"));
    }
}
