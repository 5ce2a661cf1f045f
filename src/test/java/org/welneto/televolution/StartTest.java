/*
 * Runs the app's start path against ContentStub, the local content server started once for the
 * class. runSplash takes an already created Splash through the rest of its lifecycle and 30 s of
 * looper time in 100 ms steps. It records every status text and collects the component intents the
 * splash starts. The main test checks those texts, the progress, the saved day and the single
 * MainActivity start, then builds MainActivity from that intent and waits for its category list.
 * SplashTest also uses runSplash.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welneto.televolution.model.Movie;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Starts the app as a user does: Splash, then MainActivity with its categories. Prints what each
 * screen shows, so `mvn -q test -Dtest=StartTest` is the app's start command here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() throws Exception {
        // Started before any test, so the network requests from both activities reach content.
        ContentStub.start();
    }

    /** Runs the splash for 30 s of app time, past every ad timeout; returns what it started. */
    static List<Intent> runSplash(ActivityController<Splash> controller, List<String> texts) {
        Splash splash = controller.get();
        // The watcher is attached before start, so texts set in start, resume and later steps are
        // all recorded, repeats included.
        splash.statusText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        List<Intent> started = new ArrayList<>();
        // 300 steps of 100 ms make 30 s of app time. Intents are drained after every step, so each
        // one the splash starts is collected.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) { // not the permission request
                    started.add(next);
                }
            }
        }
        return started;
    }

    @Test
    public void splashShowsProgressAndOpensMainActivityWithCategories() throws Exception {
        // Clears the topic set, so the later contains check proves the splash subscribed during
        // this run.
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        String day = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH));
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).create();
        Splash splash = controller.get();
        String firstText = splash.statusText.getText().toString();
        assertEquals("Ufa, está quase!", firstText);
        // The logo animation is set in create, before any looper time passes.
        assertNotNull(splash.logoImage.getAnimation());
        // With no rationale configured here, create requests the notification permission directly.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("news"));

        List<String> texts = new ArrayList<>();
        List<Intent> started = runSplash(controller, texts);

        // No ad fills here: the app-open ad is tried ("Carregando anúncio"), then the interstitial.
        assertEquals(Arrays.asList("Ufa, está quase!", "Calma aí que já abre!", "Carregando anúncios",
                "Carregando anúncio", "Carregando anúncios", "Carregando anúncios", "Pronto! Abrindo..."), texts);
        // Progress ends at 100, and the second progress view is hidden once loading is done.
        assertEquals(100, splash.progressBar.getProgress());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar2).getVisibility());
        assertTrue(splash.adsInitFinished);
        String saved = splash.getSharedPreferences("dia", Context.MODE_PRIVATE).getString("dia", null);
        // The UTC day of the month; the day may turn while the splash runs.
        assertTrue(saved.equals(day) || saved.equals(String.valueOf(
                Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH))));
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds a one-line report that skips a text equal to the one before it. With the expected
        // list, the last two "Carregando anúncios" entries print once, giving five arrows.
        StringBuilder shown = new StringBuilder("Splash: " + ((TextView) splash.findViewById(R.id.textView2)).getText()
                + " | " + firstText);
        for (int i = 1; i < texts.size(); i++) {
            if (!texts.get(i).equals(texts.get(i - 1))) {
                shown.append(" -> ").append(texts.get(i));
            }
        }
        System.out.println(shown);

        // The intent the splash started is reused, so MainActivity receives whatever the splash
        // put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started.get(0)).setup().get();
        // Categories arrive asynchronously from the stub server, so the test waits until the
        // adapter exists and holds items.
        ContentStub.waitFor(() -> main.categoryAdapter != null && main.categoryAdapter.getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (Movie movie : main.categoryAdapter.getMovieList()) {
            titles.add(movie.getTitle());
        }
        assertEquals("Selecionar", main.getSupportActionBar().getTitle());
        assertTrue(titles.contains("Imagens"));
        System.out.println("MainActivity: " + main.getSupportActionBar().getTitle());
        System.out.println("Categorias: " + String.join(", ", titles));
    }
}
