/*
 * Robolectric tests of the AppController application object, using ContentStub as the server. They
 * cover singleton access, the app-open ad manager's reference back to the application, the three
 * executor getters, and the Volley request queue with its image loader. The executor checks show
 * that each pool runs work and that a pool which was shut down is replaced on the next get. The
 * queue checks show that a cached response and an in-memory bitmap survive later getter calls, and
 * that those calls return the same queue and loader.
 */
package org.welneto.televolution.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.work.WorkManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.welneto.televolution.ContentStub;
import org.welneto.televolution.MaisApps;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    @Test
    public void theStartedApplicationRunsWorkRequestsAndTheAppOpenAd() throws Exception {
        // The test application is an AppController, so getInstance must return that same object.
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        assertSame(app, AppController.getInstance());
        assertSame(app, app.getAppOpenAdManager().application);
        assertNotNull(WorkManager.getInstance(app));

        // One count per pool; await fails after 10 s if any pool never runs its task.
        CountDownLatch ran = new CountDownLatch(3);
        for (ExecutorService pool : new ExecutorService[]{app.getSingleThreadExecutor(),
                app.getFixedThreadPool2(), app.getFixedThreadPool3()}) {
            pool.execute(ran::countDown);
        }
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // A pool shut down is replaced by a working one.
        ExecutorService old = app.getSingleThreadExecutor();
        // After shutdown the getter must build a new executor, and the submit proves the new one
        // accepts work.
        old.shutdown();
        assertNotSame(old, app.getSingleThreadExecutor());
        assertTrue(app.getSingleThreadExecutor().submit(() -> true).get(10, TimeUnit.SECONDS));

        JSONArray[] partners = {null};
        // The error listener is empty, so a failed request shows up only as the wait running out;
        // the stub answers with four entries.
        app.addToRequestQueue(new JsonArrayRequest(MaisApps.PARTNERS_API_URL, r -> partners[0] = r, e -> { }));
        ContentStub.waitFor(() -> partners[0] != null);
        assertEquals(4, partners[0].length());
    }

    @Test
    public void laterQueueCallsKeepItsCacheAndTheImageLoaderKeepsBitmapsInMemory() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        String url = "https://cdn.example/cloud/categorias/bomdia.jpg";
        Bitmap[] loaded = {null};
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                loaded[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        };
        ImageLoader loader = app.getImageLoader();
        // The request runs on Volley's threads while delivery goes through the main looper, so the
        // loop both advances the looper and sleeps.
        loader.get(url, listener);
        // ImageLoader hands responses over in batches, 100 ms later.
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            // At most 200 rounds: 20 s of looper time and about 4 s of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Volley's cache key for a GET is the URL, so a StringRequest built for the same URL gives
        // the key of the image response.
        String key = new StringRequest(url, null, null).getCacheKey();
        assertNotNull(app.requestQueue.getCache().get(key));

        // Calling the getter once the field is set must not replace the queue or lose its cache
        // entry.
        assertSame(app.requestQueue, app.getRequestQueue());
        assertNotNull(app.requestQueue.getCache().get(key));
        // The bitmap now comes from BitmapMemoryCache at once, with no request.
        assertSame(loader, app.getImageLoader());
        // get returns a container whose bitmap is already set when the memory cache holds it, so
        // the same Bitmap object comes back.
        assertSame(loaded[0], loader.get(url, listener).getBitmap());
    }
}
