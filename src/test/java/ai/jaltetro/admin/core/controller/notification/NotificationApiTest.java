/*
 * Exercises the notification HTTP API for one user end to end. Notifications are seeded through
 * NotificationService, then listed, filtered, counted, read, marked read and deleted over MockMvc
 * with that user's bearer token. The steps share state and must run in this order, since each
 * unread count and total depends on the reads and deletes before it. One notification addressed to
 * the other user checks that access stays with the recipient throughout.
 */
package ai.jaltetro.admin.core.controller.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.enums.NotificationType;
import ai.jaltetro.admin.core.service.notification.NotificationService;
import ai.jaltetro.admin.core.support.ApiTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class NotificationApiTest extends ApiTestSupport {

    @Autowired
    private NotificationService notificationService;

    @Test
    void listFilterReadAndDelete() throws Exception {
        Long me = newUser("reader");
        Long other = newUser("other");
        String auth = bearer(me);
        // The first argument is the recipient and the second the sender: three notifications go to
        // me (two GENERAL, one INVITATION) and the fourth goes to other, so my unread count starts
        // at 3.
        Long first = notificationService.createNotification(me, other, NotificationType.GENERAL, "Hello", "first 50% done",
                null, null).getId();
        notificationService.createNotification(me, null, NotificationType.GENERAL, "Second", "more", null, null);
        notificationService.createNotification(me, other, NotificationType.INVITATION, "Invite", "join us", null, null);
        Long foreign = notificationService.createNotification(other, me, NotificationType.GENERAL, "Not yours", "x",
                null, null).getId();

        // Type filter: two of my three are GENERAL, and the GENERAL one addressed to other does
        // not count.
        assertThat(call(get("/api/notifications").header("Authorization", auth).param("type", "GENERAL"))
                .at("/data/total").asInt()).isEqualTo(2);
        // % in the keyword matches literally, not as a LIKE wildcard.
        assertThat(call(get("/api/notifications").header("Authorization", auth).param("keyword", "%"))
                .at("/data/total").asInt()).isEqualTo(1);
        assertThat(call(get("/api/notifications/unread-count").header("Authorization", auth)).get("data").asInt())
                .isEqualTo(3);
        assertThat(call(get("/api/notifications/" + first).header("Authorization", auth)).at("/data/senderName").asText())
                .isEqualTo("Test other");
        // An unknown id gives code 40400 in the body, while another user's notification is
        // rejected with HTTP status 403 instead.
        assertThat(call(get("/api/notifications/999999999").header("Authorization", auth)).get("code").asInt())
                .isEqualTo(40400);
        mvc.perform(get("/api/notifications/" + foreign).header("Authorization", auth)).andExpect(status().isForbidden());

        // Reading first drops unread from 3 to 2; read-all then clears the remaining two.
        call(put("/api/notifications/" + first + "/read").header("Authorization", auth));
        assertThat(call(get("/api/notifications/unread-count").header("Authorization", auth)).get("data").asInt())
                .isEqualTo(2);
        call(put("/api/notifications/read-all").header("Authorization", auth));
        assertThat(call(get("/api/notifications/unread-count").header("Authorization", auth)).get("data").asInt())
                .isZero();
        // Deleting first leaves 2 of my 3.
        call(delete("/api/notifications/" + first).header("Authorization", auth));
        assertThat(call(get("/api/notifications").header("Authorization", auth)).at("/data/total").asInt()).isEqualTo(2);
        // The bulk delete removes only my notifications, so other still sees their single one.
        call(delete("/api/notifications").header("Authorization", auth));
        assertThat(call(get("/api/notifications").header("Authorization", auth)).at("/data/total").asInt()).isZero();
        assertThat(call(get("/api/notifications").header("Authorization", bearer(other))).at("/data/total").asInt())
                .isEqualTo(1);
    }
}
