package ai.jaltetro.admin.core.controller.repo;

import ai.jaltetro.admin.core.support.ApiTestSupport;
import ai.jaltetro.admin.core.support.StandIns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Shared setup of the asset API tests: the whole program against the test database, the GitHub
 * stand-in (stubs/github/serve.py, started once) serving repositories a-sdm/asdm-core-assets and
 * acme/assets from a temp folder, and helpers for Git asset repositories, users and projects.
 */
public abstract class AssetApiTestSupport extends ApiTestSupport {

    protected static final Path ROOT = tempRoot();
    private static int githubPort;

    @Autowired
    protected JdbcTemplate jdbc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        startGitHubStandIn();
        registry.add("app.github.api-base-url", () -> "http://127.0.0.1:" + githubPort);
        registry.add("app.asdm.artifacts.storage-path", () -> ROOT.resolve("artifacts").toString());
    }

    /**
     * Deletes every row of the four asset tables, so a test begins without repositories,
     * registries or scenarios left by others; the one-repository limit in the repository test
     * depends on this.
     */
    protected void clearAssetTables() {
        for (String table : new String[]{"asset_collection", "asset_repository", "asset_command_scenario",
                "asset_registry_info"}) {
            jdbc.update("DELETE FROM " + table);
        }
    }

    /** Inserts an organization and a project in it; returns {collectionId, projectId, uid suffix}. */
    protected String[] createOrgAndProject() {
        // The first eight characters of a random UUID keep the guid, uid and name distinct between
        // calls.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        jdbc.update("INSERT INTO project_collections (guid, collection_uid, name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, 'Active', NOW(), NOW())", "org-guid-" + suffix, "org-" + suffix, "Org " + suffix);
        // The new id is read back by its unique guid, since update returns only a row count.
        Long collectionId = jdbc.queryForObject("SELECT id FROM project_collections WHERE guid = ?", Long.class,
                "org-guid-" + suffix);
        jdbc.update("INSERT INTO projects (guid, project_uid, collection_id, name, status, date_created, date_updated)"
                + " VALUES (?, ?, ?, ?, 'Active', NOW(), NOW())", "prj-guid-" + suffix, "prj-" + suffix, collectionId,
                "Project " + suffix);
        Long projectId = jdbc.queryForObject("SELECT id FROM projects WHERE guid = ?", Long.class, "prj-guid-" + suffix);
        // Returned as strings; callers prefix the suffix with "prj-" to rebuild the project uid.
        return new String[]{String.valueOf(collectionId), String.valueOf(projectId), suffix};
    }

    /**
     * Writes the asset layout (one toolset with an action file, one spec) at the given version
     * under dir/asdm-core-assets.
     */
    protected static void writeAssets(Path dir, String version) throws IOException {
        // The registry file uses camelCase keys such as entryPoint, while the toolset manifest
        // uses snake_case ones such as registry_id, so both key styles reach the code that reads
        // them.
        write(dir, "toolsets/toolsets-registry.json", """
                {"createdBy": "ASDM Platform", "toolsets": [{"id": "acme-toolset", "name": "Acme tools",
                 "version": "%s", "entryPoint": "acme-toolset", "commands": ["/acme-build"]}]}""".formatted(version));
        write(dir, "toolsets/acme-toolset/manifest.json", """
                {"registry_id": "acme-toolset", "guid": "guid-acme-toolset", "name": "Acme tools",
                 "version": "%s", "entry_point": "acme-toolset", "commands": {"acme-build": "dev"}}""".formatted(version));
        write(dir, "toolsets/acme-toolset/action/acme-build.md", "# acme-build");
        write(dir, "specs/specs-registry.json", """
                {"specs": [{"id": "acme-spec", "name": "Acme spec", "version": "%s"}]}""".formatted(version));
        write(dir, "specs/acme-spec/manifest.json", """
                {"registryId": "acme-spec", "guid": "guid-acme-spec", "name": "Acme spec", "version": "%s"}"""
                .formatted(version));
    }

    /**
     * Commits the asset layout at the given version and pushes it to the bare repository
     * ROOT/git/acme/assets.git; returns the base URL (repository name acme/assets).
     */
    protected static String pushAssetRepository(String version) throws Exception {
        // work is a separate working repository whose commits are pushed to bare; both are created
        // only on the first call, so each later call adds one more commit carrying the new
        // version.
        Path work = ROOT.resolve("git-work");
        Path bare = ROOT.resolve("git/acme/assets.git");
        if (!Files.exists(bare)) {
            Git.init().setBare(true).setInitialBranch("main").setDirectory(bare.toFile()).call().close();
            Git.init().setInitialBranch("main").setDirectory(work.toFile()).call().close();
        }
        writeAssets(work, version);
        try (Git git = Git.open(work.toFile())) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage(version).setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            // Pushes local main to the bare repository by file URI; both repositories were created
            // with main as the first branch, so the ref names agree.
            git.push().setRemote(bare.toUri().toString()).add("main").call();
        }
        return ROOT.resolve("git").toUri().toString();
    }

    private static void write(Path dir, String path, String content) throws IOException {
        // Every file goes one level deeper under asdm-core-assets, so a layout written to
        // github/acme/assets ends up at github/acme/assets/asdm-core-assets/...
        Path file = dir.resolve("asdm-core-assets").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static synchronized void startGitHubStandIn() throws Exception {
        if (githubPort != 0) {
            return;
        }
        Path github = ROOT.resolve("github");
        // Both served repositories start at version 1.0.0; tests that change them restore this
        // baseline.
        writeAssets(github.resolve("a-sdm/asdm-core-assets"), "1.0.0");
        writeAssets(github.resolve("acme/assets"), "1.0.0");
        githubPort = StandIns.start("github/serve.py", "--root", github.toString());
    }

    private static Path tempRoot() {
        try {
            // Static initializers cannot throw checked exceptions, so an IOException becomes an
            // IllegalStateException and class loading fails.
            return Files.createTempDirectory("asset-api-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
