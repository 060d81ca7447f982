/*
 * Seeds two project-level registry entries, a skill and a toolset, for a newly created project. It
 * then reads them back through the library detail endpoint and the project resources endpoint. The
 * asset tables are cleared first, so only these two entries exist.
 */
package ai.jaltetro.admin.core.controller.library;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.jaltetro.admin.core.controller.repo.AssetApiTestSupport;

import org.junit.jupiter.api.Test;

class LibraryDetailControllerTest extends AssetApiTestSupport {

    @Test
    void detailByGuidAndProjectResources() throws Exception {
        clearAssetTables();
        // The third element of the returned array builds both the project guid prj-guid-<value>
        // that the rows point to and the project uid prj-<value> queried below.
        String[] org = createOrgAndProject();
        jdbc.update("INSERT INTO asset_registry_info (registry_level, registry_id, config_type, affiliated_project,"
                + " guid, name, commands, readme_md_content) VALUES ('project', 'notes-skill', 'skill', ?,"
                + " 'guid-notes-skill', 'Notes', NULL, '# Notes'), ('project', 'deploy-tools', 'toolset', ?,"
                + " 'guid-deploy-tools', 'Deploy', 'deploy, check', NULL)", "prj-guid-" + org[2], "prj-guid-" + org[2]);

        // The skill's detail must report an install command built from its registry_id, its readme
        // text, and an empty version list.
        mvc.perform(get("/api/v1/library/skills/guid-notes-skill/detail").header("Authorization", bearer(1)))
                .andExpect(jsonPath("$.data.cliInstallCommand").value("asdm skill install notes-skill"))
                .andExpect(jsonPath("$.data.readmeContent").value("# Notes"))
                .andExpect(jsonPath("$.data.versions").isEmpty());
        // A guid of another type is not found.
        mvc.perform(get("/api/v1/library/toolsets/guid-notes-skill/detail").header("Authorization", bearer(1)))
                .andExpect(jsonPath("$.code").value(404));

        // The toolset's stored commands text "deploy, check" must come back as a list whose
        // element 1 is check without the space. An unknown project uid must answer 404.
        mvc.perform(get("/api/project/projects/uid/prj-" + org[2] + "/resources").header("Authorization", bearer(1)))
                .andExpect(jsonPath("$.data.libraryContextToolsets[0].id").value("deploy-tools"))
                .andExpect(jsonPath("$.data.libraryContextToolsets[0].commands[1]").value("check"));
        mvc.perform(get("/api/project/projects/uid/no-such-project/resources").header("Authorization", bearer(1)))
                .andExpect(status().isNotFound());
    }
}
