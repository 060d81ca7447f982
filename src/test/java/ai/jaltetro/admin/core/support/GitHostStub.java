/*
 * Seeds a one-commit repository in a temporary directory, bare-clones it to acme/tools.git under a
 * second temporary root, then starts the Python git host on that root. The constructor does all
 * setup and fixes the port; baseUrl gives tests the address to clone from.
 */
package ai.jaltetro.admin.core.support;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the git host stand-in (stubs/git-host/serve.py) on a free port, serving one bare
 * repository {@code acme/tools.git} with a README on branch main.
 */
public final class GitHostStub {

    private final int port;

    public GitHostStub() throws Exception {
        Path root = Files.createTempDirectory("git-host");
        Path seed = Files.createTempDirectory("git-seed");
        Files.writeString(seed.resolve("README.md"), "tools\n");
        run(seed, "git", "init", "-q", "-b", "main");
        run(seed, "git", "add", ".");
        // The committer identity is passed with -c, so the commit does not depend on a configured
        // git user.
        run(seed, "git", "-c", "user.email=ci@example.com", "-c", "user.name=ci", "commit", "-q", "-m", "init");
        run(seed, "git", "clone", "-q", "--bare", seed.toString(), root.resolve("acme/tools.git").toString());
        port = StandIns.start("git-host/serve.py", "--root", root.toString());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private static void run(Path dir, String... command) throws Exception {
        // inheritIO sends git's output to the test log. Any nonzero exit aborts construction, with
        // the failed command as the message.
        if (new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command));
        }
    }
}
