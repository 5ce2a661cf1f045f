/*
 * Checks the screen_view events each screen logs, read back through
 * FirebaseAnalytics.getLoggedEvents as name and bundle pairs. The content stub is started once for
 * the class so that MainActivity's grid loads real category titles, and each test begins with an
 * empty event list. Each event is flattened to a "name/class" string, so a whole sequence of views
 * can be compared in one assertEquals. Work that finishes on other threads reaches the main looper
 * through ContentStub.waitFor.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    @Before
    public void clear() {
        // Clearing before each test keeps events from earlier tests and activities out of the
        // comparison.
        FirebaseAnalytics.getLoggedEvents().clear();
    }

    /** The logged screen views as "screen_name/screen_class". */
    static List<String> screenViews() {
        List<String> views = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getLoggedEvents()) {
            // Any event other than screen_view fails here, so a screen that starts logging a new
            // event type breaks these tests instead of being skipped.
            assertEquals("screen_view", event.first);
            views.add(event.second.getString("screen_name") + "/" + event.second.getString("screen_class"));
        }
        return views;
    }

    /**
     * Scans only the children the RecyclerView has laid out, so an item that is not on screen
     * gives null. Children without an R.id.title view are passed over, and the first title equal
     * to the text is returned.
     */
    static View gridItem(MainActivity main, String title) {
        for (int i = 0; i < main.categoryRecycler.getChildCount(); i++) {
            View item = main.categoryRecycler.getChildAt(i);
            TextView text = item.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void mainScreenLogsItsViewAndEachOpenedCategory() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid fills only after the category request comes back from another thread, so the
        // test polls for the item instead of clicking at once.
        ContentStub.waitFor(() -> gridItem(main, "Bom Dia") != null);
        gridItem(main, "Bom Dia").performClick();
        // Resuming logs the current title, still empty on the category grid.
        assertEquals(List.of("/MainActivity", "Bom Dia/MainActivity"), screenViews());
    }

    @Test
    public void otherScreensLogTheirOwnNames() throws Exception {
        Robolectric.buildActivity(MaisApps.class).setup();
        Robolectric.buildActivity(Favoritos.class).setup();
        Robolectric.buildActivity(Enviados.class).setup();
        assertEquals(List.of("Mais Apps/MaisApps", "Favoritos/Favoritos", "Enviados/Enviados"), screenViews());

        FirebaseAnalytics.getLoggedEvents().clear();
        // Every media source reports a duration of 125000 ms, so Play_Tele's player can prepare
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 0));
        // Play_Tele takes the message to play from the "msgs" preferences, and commit writes them
        // synchronously, before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("msgs", 0).edit()
                .putString("link", "https://files.example/cloud/Telemensagens%202017/Audios/Natal_em_Familia.mp3")
                .putString("titulo", "Natal em Familia").putString("imagem", "").commit();
        Robolectric.buildActivity(Play_Tele.class).setup();
        // The player logs its view asynchronously, so the test waits for the first event before
        // comparing the exact screen name, trailing space included.
        ContentStub.waitFor(() -> !FirebaseAnalytics.getLoggedEvents().isEmpty());
        assertEquals(List.of("Mensagem natal em familia /Play_Tele"), screenViews());
    }
}
