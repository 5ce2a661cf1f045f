package org.welneto.televolution;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/server/ContentServer.java (in its own JVM) on ports 80 and 443 once per test JVM,
 * so the app's own URLs reach the content in stubs/content; and waits on the paused main looper
 * for work that real threads (Volley, executors) hand back to it.
 */
public final class ContentStub {
    /** Robolectric loads this class once per sandbox; the server is one per JVM, so its state is kept here. */
    private static final java.util.Properties JVM = System.getProperties();

    private ContentStub() {
    }

    public static synchronized void start() throws Exception {
        start("stubs/content");
    }

    /** Serves another content folder, restarting the server if one runs. */
    public static synchronized void start(String contentDir) throws Exception {
        if (JVM.get("content.stub") != null && contentDir.equals(JVM.get("content.stub.served"))) {
            return;
        }
        stop();
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/server/ContentServer.java", contentDir, "80", "443",
                "target/stub-cert.p12", System.getProperty("stub.password"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("READY")) {
            System.out.println("content stub: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("content stub did not start");
        }
        JVM.put("content.stub", server);
        JVM.put("content.stub.served", contentDir);
        Runtime.getRuntime().addShutdownHook(new Thread(ContentStub::stop));
    }

    public static synchronized void stop() {
        Process server = (Process) JVM.remove("content.stub");
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
