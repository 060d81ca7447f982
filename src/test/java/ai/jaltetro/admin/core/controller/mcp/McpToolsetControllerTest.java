/*
 * Registers a public GitHub toolset repository and a collection that ties it to project rocket. It
 * then queries a toolset by slash command and unpacks the zip answer to check its entries. An
 * unknown slash command must give 500, with the error text in the message field.
 */
package ai.jaltetro.admin.core.controller.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.controller.repo.AssetApiTestSupport;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class McpToolsetControllerTest extends AssetApiTestSupport {

    @Test
    void queryReturnsTheToolsetFilesAsZip() throws Exception {
        clearAssetTables();
        jdbc.update("INSERT INTO asset_repository (asset_level, config_type, repository_source_type, base_url,"
                + " repository_auth_method, repository_name, status)"
                + " VALUES ('project', 'toolset_repo', 'github', 'https://github.com', 'public', 'acme/assets', 'Active')");
        // The collection is linked to the repository just inserted by taking the highest
        // repository ID.
        jdbc.update("INSERT INTO asset_collection (repository_id, collection_uid, project_uid, status)"
                + " VALUES ((SELECT MAX(id) FROM asset_repository), 'acme-org', 'rocket', 'active')");

        byte[] zip = mvc.perform(post("/api/mcp/toolsets/query").header("Authorization", bearer(1))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"slashCommand\": \"/acme-build\", \"projectUid\": \"rocket\"}"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // A TreeMap keeps the entry names sorted, so the key set can be compared as one string
        // whatever order the zip holds the entries in.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream reads only the current entry. The bytes are
                // then decoded with the platform default charset.
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        // Exactly two entries are expected: the command's markdown file under action/ and a
        // manifest.
        assertEquals("[action/acme-build.md, manifest.json]", entries.keySet().toString());
        assertEquals("# acme-build", entries.get("action/acme-build.md"));

        mvc.perform(post("/api/mcp/toolsets/query").header("Authorization", bearer(1))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"slashCommand\": \"/unknown\", \"projectUid\": \"rocket\"}"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value(
                        "Failed to process request: Toolset not found for slash command: /unknown"));
    }
}
