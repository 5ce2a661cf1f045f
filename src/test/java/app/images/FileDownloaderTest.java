/*
 * Tests FileDownloader's callbacks and what it leaves at the target path, against local HTTP
 * servers. ContentStub serves the first two downloads: the first compares the result with the file
 * under stubs/content at the URL's host and decoded path. The cancel test runs its own paced
 * server. Recorder lists onStart and each onProgress in order and keeps onComplete's result. Each
 * test waits until that result is set, then checks the order of calls, the error text and whether
 * the file exists.
 */
package app.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welneto.televolution.ContentStub;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * %20 is the encoded space that shows up as "Telemensagens 2017" in the stub folder the first
     * test reads.
     */
    private static final String AUDIOS = "https://files.example/cloud/Telemensagens%202017/Audios/";

    /** Records the callbacks in the order the main looper delivers them. */
    private static class Recorder implements FileDownloader.DownloadCallback {
        final List<String> calls = new ArrayList<>();
        /**
         * Stays null until onComplete runs; the tests poll it to learn that the download has
         * ended.
         */
        Boolean success;
        String error;

        public void onStart() {
            calls.add("start");
        }

        public void onProgress(int progress) {
            calls.add(String.valueOf(progress));
        }

        public void onComplete(boolean ok, String errorMessage) {
            success = ok;
            error = errorMessage;
        }
    }

    /**
     * Starts the shared content server once for the whole class.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    /**
     * Every test uses the same cache-dir path; the missing-file test creates it in advance to show
     * that a failure removes it.
     */
    private static File target() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "Telemensagens/Telemensagem_Para_Voce.mp3");
    }

    @Test
    public void downloadReportsProgressToHundredAndWritesTheServedAudio() throws Exception {
        Recorder r = new Recorder();
        new FileDownloader().download(AUDIOS + "Bom_dia_Flor_do_Dia.mp3", target(), r);
        // Blocks until onComplete has set success, whatever the outcome.
        ContentStub.waitFor(() -> r.success != null);
        assertTrue(r.success);
        assertNull(r.error);
        assertEquals("start", r.calls.get(0));
        assertEquals("100", r.calls.get(r.calls.size() - 1));
        // Starts at 2 because calls.get(0) is "start" and not a number; each progress value must
        // exceed the one before, so 25, 50, 100 passes while 50, 50, 100 fails.
        for (int i = 2; i < r.calls.size(); i++) {
            assertTrue(Integer.parseInt(r.calls.get(i)) > Integer.parseInt(r.calls.get(i - 1)));
        }
        assertArrayEquals(Files.readAllBytes(new File(
                "stubs/content/files.example/cloud/Telemensagens 2017/Audios/Bom_dia_Flor_do_Dia.mp3").toPath()),
                Files.readAllBytes(target().toPath()));
    }

    @Test
    public void missingFileReportsFailureAndRemovesTheOldFile() throws Exception {
        // Leaves three bytes at the target first, so the asserts can show that the failed download
        // deletes the old file.
        target().getParentFile().mkdirs();
        Files.write(target().toPath(), new byte[] {1, 2, 3});
        Recorder r = new Recorder();
        new FileDownloader().download(AUDIOS + "Nao_Existe.mp3", target(), r);
        ContentStub.waitFor(() -> r.success != null);
        assertFalse(r.success);
        // The error message for a missing file is the URL itself, and no progress was reported
        // after start.
        assertEquals(AUDIOS + "Nao_Existe.mp3", r.error);
        assertEquals(List.of("start"), r.calls);
        assertFalse(target().exists());
    }

    @Test
    public void cancelMidDownloadReportsCancelledAndDeletesThePartialFile() throws Exception {
        // The stub's small files arrive in one read; this server sends half, then waits for the cancel.
        CountDownLatch cancelled = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when the URL is built.
        HttpServer paced = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        paced.setExecutor(Executors.newCachedThreadPool());
        paced.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Announces 2000 bytes but sends only 1000 at first, so the downloader reports 50
            // (1000 of 2000) and then blocks reading.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // Holds the second half for up to 20 seconds, until the test has cancelled;
                // writing it afterwards lets the handler end.
                cancelled.await(20, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        paced.start();
        try {
            Recorder r = new Recorder();
            FileDownloader downloader = new FileDownloader();
            downloader.download("http://127.0.0.1:" + paced.getAddress().getPort() + "/a.mp3", target(), r);
            // The test cancels only after 50 has been seen, so the cancel lands in the middle of
            // the body.
            ContentStub.waitFor(() -> r.calls.contains("50"));
            downloader.cancel();
            // The latch opens only after cancel(), so the rest of the body cannot arrive first and
            // complete the download.
            cancelled.countDown();
            ContentStub.waitFor(() -> r.success != null);
            assertFalse(r.success);
            assertEquals("Download cancelado", r.error);
            assertFalse(r.calls.contains("100"));
            // The partial file must not be left at the target path.
            assertFalse(target().exists());
            // One connection gives the length and the body, under the same timeouts.
            assertEquals(1, requests.get());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            paced.stop(0);
        }
    }
}
