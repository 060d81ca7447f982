/*
 * Runs invitations end to end against the database. It inserts an organization and a project with
 * JDBC, searches users, then sends an organization invite and a project invite and accepts or
 * rejects them. A third invite is expired through the scheduled job. API steps are checked through
 * the code in the response body, and database side effects through direct queries.
 */
package ai.jaltetro.admin.core.controller.invitation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ai.jaltetro.admin.core.service.invitation.InvitationExpirationJob;
import ai.jaltetro.admin.core.support.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class InvitationApiTest extends ApiTestSupport {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private InvitationExpirationJob expirationJob;
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @Test
    void searchInviteAcceptRejectAndExpire() throws Exception {
        Long root = newSuperAdmin();
        Long ann = newUser("ann");
        Long ben = newUser("ben");
        // Eight characters of a random UUID make the guid, uid and name of the inserted rows
        // unique for each run.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        jdbc.update("INSERT INTO project_collections (guid, collection_uid, name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, 'Active', NOW(), NOW())", "g-" + suffix, "org-" + suffix, "Org " + suffix);
        // The generated IDs are read back by guid and then used as strings, both in API parameters
        // and in later queries.
        String org = jdbc.queryForObject("SELECT id FROM project_collections WHERE guid = ?", String.class, "g-" + suffix);
        jdbc.update("INSERT INTO projects (guid, project_uid, collection_id, name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, 'Prj', 'Active', NOW(), NOW())", "p-" + suffix, "prj-" + suffix, org);
        String prj = jdbc.queryForObject("SELECT id FROM projects WHERE guid = ?", String.class, "p-" + suffix);

        // The super admin must find ann by keyword within the organization, while ann asking the
        // same search is refused with 403.
        JsonNode found = call(get("/api/invitations/search-users").header("Authorization", bearer(root))
                .param("collectionId", org).param("keyword", "ann").param("size", "100"));
        assertThat(found.at("/data/items").findValuesAsText("userId")).contains(String.valueOf(ann));
        assertThat(call(get("/api/invitations/search-users").header("Authorization", bearer(ann))
                .param("collectionId", org)).get("code").asInt()).isEqualTo(403);

        // A project value of * makes this an organization-wide invite. Only the invitee may accept
        // it, so ben gets 40303 and ann gets 200.
        long orgInvite = invite(root, ann, org, "*", "user").at("/data/id").asLong();
        assertThat(call(post("/api/invitations/" + orgInvite + "/accept").header("Authorization", bearer(ben)))
                .get("code").asInt()).isEqualTo(40303);
        assertThat(call(post("/api/invitations/" + orgInvite + "/accept").header("Authorization", bearer(ann)))
                .get("code").asInt()).isEqualTo(200);
        // Accepting must write exactly one user_rule_mappings row that gives ann the user rule in
        // this organization.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM user_rule_mappings WHERE user_id = ? AND collection_id = ?"
                + " AND rule_name = 'user'", Integer.class, ann, org)).isEqualTo(1);

        // The project invite is rejected once with 200, and rejecting the same invite again must
        // give 40902.
        long projectInvite = invite(root, ann, org, prj, "project-admin").at("/data/id").asLong();
        assertThat(call(post("/api/invitations/" + projectInvite + "/reject").header("Authorization", bearer(ann)))
                .get("code").asInt()).isEqualTo(200);
        assertThat(call(post("/api/invitations/" + projectInvite + "/reject").header("Authorization", bearer(ann)))
                .get("code").asInt()).isEqualTo(40902);

        long late = invite(root, ben, org, "*", "user").at("/data/id").asLong();
        // The expiry is moved one minute into the past in UTC, so the job treats the invite as
        // overdue without any wait.
        jdbc.update("UPDATE invitations SET expires_at = UTC_TIMESTAMP() - INTERVAL 1 MINUTE WHERE id = ?", late);
        // This checks that the job method is registered as a scheduled task, then calls it
        // directly instead of waiting for the schedule.
        assertThat(scheduledTasks.getScheduledTasks()).anyMatch(t -> t.toString()
                .endsWith("InvitationExpirationJob.expirePendingInvitations"));
        expirationJob.expirePendingInvitations();
        assertThat(jdbc.queryForObject("SELECT status FROM invitations WHERE id = ?", String.class, late))
                .isEqualTo("EXPIRED");
        // The expired invite must produce exactly two notifications titled Invitation Expired.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM notifications WHERE related_invitation_id = ?"
                + " AND title = 'Invitation Expired'", Integer.class, late)).isEqualTo(2);
    }

    /**
     * Posts an invitation and asserts that it starts as pending. A project of * makes it an ORG
     * invitation and any other value a PROJECT one, and the project value is sent in both cases.
     */
    private JsonNode invite(Long inviter, Long invitee, String org, String project, String role) throws Exception {
        JsonNode body = call(post("/api/invitations").header("Authorization", bearer(inviter))
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"inviteeUserId\":" + invitee + ",\"invitationType\":\"" + ("*".equals(project) ? "ORG" : "PROJECT")
                        + "\",\"collectionId\":\"" + org + "\",\"projectId\":\"" + project + "\",\"roleName\":\"" + role + "\"}"));
        assertThat(body.at("/data/status").asText()).isEqualTo("pending");
        return body;
    }
}
