package ai.jaltetro.admin.core.support;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the git host stand-in (stubs/git-host/serve.py) on a free port, serving one bare
 * repository {@code acme/tools.git} with a README on branch main.
 */
public final class GitHostStub implements AutoCloseable {

    private final Process process;
    private final int port;

    public GitHostStub() throws Exception {
        Path root = Files.createTempDirectory("git-host");
        Path seed = Files.createTempDirectory("git-seed");
        Files.writeString(seed.resolve("README.md"), "tools\n");
        run(seed, "git", "init", "-q", "-b", "main");
        run(seed, "git", "add", ".");
        run(seed, "git", "-c", "user.email=ci@example.com", "-c", "user.name=ci", "commit", "-q", "-m", "init");
        run(seed, "git", "clone", "-q", "--bare", seed.toString(), root.resolve("acme/tools.git").toString());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/git-host/serve.py", "--root", root.toString(), "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("git host stand-in did not start");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private static void run(Path dir, String... command) throws Exception {
        if (new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command));
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
