/*
 * Starts the test server in the same process on a free port, over a temporary copy of its data
 * files, and points the JVM's HTTP proxy at it. The helpers then pump the main looper until a
 * handler answers.
 */
package cn.seltelor.ggstudioweb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubs.server.BackendServer;

/** Test helper: the backend stand-in in-process, on a copy of its data, reached through the proxy settings. */
public final class Backend {
    public final BackendServer server;
    public final Path dir;

    public Backend() throws Exception {
        dir = Files.createTempDirectory("backend");
        // Tests that change accounts or config work on this copy and leave the checked-in files as
        // they were.
        for (String f : new String[]{"accounts.txt", "config.json"}) Files.copy(Paths.get("stubs/server", f), dir.resolve(f));
        int port;
        // Port 0 gets a free port from the system; the socket is closed so the server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = BackendServer.start(port, dir);
        // These proxy properties are JVM-wide and stay set after the test; BrowserTest clears the
        // host in setUp.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each round checks the condition, fails once the deadline has passed, advances the main
        // looper by 100 ms so posted and delayed messages run, and sleeps 10 ms so background
        // threads can move on.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The message an API call answers through its handler. */
    public static Message call(Consumer<Handler> api) throws Exception {
        final Message[] answer = new Message[1];
        api.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the original message is recycled after handleMessage.
                answer[0] = Message.obtain(msg);
            }
        });
        await(() -> answer[0] != null);
        return answer[0];
    }
}
