package ai.jaltetro.admin.core.support;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a stand-in of stubs/ (a Python program taking --port) on a free port of 127.0.0.1 and
 * waits until it listens; the process ends with the JVM.
 */
public final class StandIns {

    private StandIns() {
    }

    /** Starts {@code python3 stubs/<script> --port <free port> <args>}; returns the port. */
    public static int start(String script, String... args) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port. Closing the socket releases it for the script to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The script path is relative, so it resolves against the working directory of the test
        // JVM.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, "--port", String.valueOf(port)));
        command.addAll(List.of(args));
        // Output is discarded so the child never blocks on a full, unread pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // 100 tries of 100 ms give the script about 10 seconds to start listening.
        for (int i = 0; i < 100; i++) {
            // A successful connect proves the script is listening.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " did not start on port " + port);
    }
}
