package ai.jaltetro.admin.core.controller.repo;

import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class RepoControllerTest extends AssetApiTestSupport {

    @Test
    void gitHubFileListsRegistriesAndCache() throws Exception {
        // The listing of asdm-core-assets/toolsets includes acme-build.md, which sits two folders
        // deeper, together with a download URL.
        async(get("/api/repo/core-assets").param("path", "asdm-core-assets/toolsets"))
                .andExpect(jsonPath("$.data.length()").value(3))
                .andExpect(jsonPath("$.data[?(@.name == 'acme-build.md')].downloadUrl").exists());
        // In acme/assets the top asset folder holds only folders (toolsets and specs).
        async(get("/api/repo/acme/assets").param("path", "asdm-core-assets"))
                .andExpect(jsonPath("$.data[*].type").value(everyItem(is("dir"))));
        async(get("/api/repo/acme/none")).andExpect(status().isNotFound());

        async(get("/api/repo/specs-registry")).andExpect(jsonPath("$.data.specs[0].version").value("1.0.0"));
        // A changed file is served from the cache until the repository's cache is cleared.
        Files.writeString(ROOT.resolve("github/a-sdm/asdm-core-assets/asdm-core-assets/specs/specs-registry.json"),
                "{\"specs\": [{\"id\": \"acme-spec\", \"version\": \"2.0.0\"}]}");
        // Still 1.0.0 although the served file now says 2.0.0, because the first read filled the
        // cache.
        async(get("/api/repo/specs-registry")).andExpect(jsonPath("$.data.specs[0].version").value("1.0.0"));
        // Clearing by repo name covers that repository, and the reply names it.
        mvc.perform(delete("/api/repo/cache").param("repo", "a-sdm/asdm-core-assets").header("Authorization", bearer(1)))
                .andExpect(jsonPath("$.data").value("Cache cleared for: a-sdm/asdm-core-assets"));
        async(get("/api/repo/specs-registry")).andExpect(jsonPath("$.data.specs[0].version").value("2.0.0"));
        // The served file is rewritten to 1.0.0 and all caches are cleared, so later tests see the
        // baseline rather than a cached 2.0.0.
        writeAssets(ROOT.resolve("github/a-sdm/asdm-core-assets"), "1.0.0");
        mvc.perform(delete("/api/repo/cache").header("Authorization", bearer(1)));
    }

    @Test
    void uploadedPackagesShowInTypedRegistries() throws Exception {
        clearAssetTables();
        // The suffix from createOrgAndProject rebuilds the inserted project_uid, so the uploads
        // attach to a real project.
        String projectUid = "prj-" + createOrgAndProject()[2];
        String manifest = """
                {"registry_id": "rocket-tools", "configType": "toolset", "entryPoint": "README.md",
                 "version": "1.0", "commands": {"rocket-deploy": "deploy", "rocket-check": "test"}}""";
        // The response echoes the uploaded file name.
        mvc.perform(upload("toolsets", zip("rocket-tools.zip", manifest), projectUid))
                .andExpect(jsonPath("$.data.fileName").value("rocket-tools.zip"));
        // The zip name must equal registry_id.
        mvc.perform(upload("toolsets", zip("other.zip", manifest), projectUid)).andExpect(status().isBadRequest());
        // Versions compare part by part, so 2.0 follows 1.10.
        for (String version : new String[] {"1.10", "2.0"}) {
            // replace touches only the version field, since "1.0" appears nowhere else in the
            // manifest.
            mvc.perform(upload("toolsets", zip("rocket-tools.zip", manifest.replace("1.0", version)), projectUid))
                    .andExpect(status().isOk());
        }
        // This MCP manifest spells its type key config_type, unlike the toolset's configType.
        mvc.perform(upload("mcps", zip("rocket-mcp.zip", "{\"registry_id\": \"rocket-mcp\", \"config_type\": \"mcp\"}"),
                projectUid)).andExpect(status().isOk());

        // Commands keep manifest order, rocket-deploy then rocket-check, so index 1 is
        // rocket-check; the toolset is tagged as a project-level entry.
        async(get("/api/repo/toolsets-registry/typed").param("projectUid", projectUid))
                .andExpect(jsonPath("$.data.toolsets[0].commands[1]").value("rocket-check"))
                .andExpect(jsonPath("$.data.toolsets[0].registryLevel").value("project"));
        async(get("/api/repo/mcps-registry/typed").param("projectUid", projectUid))
                .andExpect(jsonPath("$.data.mcps[0].id").value("rocket-mcp"));
        // Another project uid sees no toolsets, so uploads are scoped to their project.
        async(get("/api/repo/toolsets-registry/typed").param("projectUid", "other-project"))
                .andExpect(jsonPath("$.data.toolsets.length()").value(0));
    }

    /**
     * Runs the request with user 1's token, then dispatches its async result to obtain the final
     * response for the expectations.
     */
    private ResultActions async(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(asyncDispatch(mvc.perform(request.header("Authorization", bearer(1))).andReturn()));
    }

    /**
     * Multipart upload to the registry of the given kind: for example, kind "toolsets" posts to
     * /api/repo/toolsets-registry/add.
     */
    private MockHttpServletRequestBuilder upload(String kind, MockMultipartFile file, String projectUid) {
        return multipart("/api/repo/" + kind + "-registry/add").file(file).param("projectUid", projectUid)
                .header("Authorization", bearer(1));
    }

    /**
     * Builds an in-memory zip holding manifest.json and README.md, the entry point named in the
     * toolset manifest; the multipart field is "file".
     */
    private static MockMultipartFile zip(String name, String manifest) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("README.md"));
            zip.write("# Read me".getBytes(StandardCharsets.UTF_8));
        }
        return new MockMultipartFile("file", name, "application/zip", bytes.toByteArray());
    }
}
