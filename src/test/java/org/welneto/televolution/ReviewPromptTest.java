/*
 * Robolectric tests of the in-app review prompt on MainActivity, together with the static helpers
 * that PromoDialogTest imports. launch counts as one app start, and the tests expect the star
 * dialog only on the third start. rate imitates a touch so the listener sees fromUser true.
 * Ratings of 1 and 3 lead to feedback, 4 and 5 to the store dialog, and 0 to neither. The cache
 * file Telemensagens/nunca marks that the app must not ask again. started and storeLinks empty the
 * started-intent queue, so each call consumes what it returns.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    /** One app start: MainActivity built, then 4 s of app time. */
    static MainActivity launch() {
        // Each call builds a new activity in the same application, so launch counts and files kept
        // by the app carry over between calls.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four seconds lets a delayed prompt appear before the caller looks for it.
        idle(4);
        return main;
    }

    static void idle(int seconds) {
        // Runs every main-looper task due within the given time; the clock advances, so
        // postDelayed work falling inside that window also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The dialog on screen that holds the given view, or null. */
    static Dialog showing(int viewId) {
        // The shown-dialogs list keeps dialogs that were already dismissed, so isShowing narrows
        // it to those still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    static void tap(int viewId) {
        // If no open dialog holds the view this throws NullPointerException, which fails the test
        // at the tap itself.
        showing(viewId).findViewById(viewId).performClick();
    }

    /** Rates as a user touching the stars does, then taps "Continuar". */
    static void rate(Dialog stars, int value) {
        RatingBar bar = stars.findViewById(R.id.rating_bar);
        // setRating reports fromUser as false, so the listener is called by hand the way a touch
        // would call it.
        bar.setRating(value);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, value, true);
        stars.findViewById(R.id.btn_continue).performClick();
    }

    static List<Intent> started(MainActivity main) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes the intent it returns, so the loop empties the queue;
        // callers use this to discard intents from earlier steps.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            intents.add(next);
        }
        return intents;
    }

    static List<String> storeLinks(MainActivity main) {
        List<String> links = new ArrayList<>();
        for (Intent intent : started(main)) {
            // Keeps only market-scheme data. For example, a queue holding a mailto intent and one
            // store link yields a single entry.
            if (intent.getData() != null && "market".equals(intent.getData().getScheme())) {
                links.add(intent.getDataString());
            }
        }
        return links;
    }

    static boolean neverAsk(MainActivity main) {
        // The marker lives in the cache directory, so deleting the file resets the never-ask state
        // between cases.
        return new File(main.getCacheDir(), "Telemensagens/nunca").exists();
    }

    @Test
    public void thirdLaunchAsksForStarsAndFiveStarsLeadToTheStoreReview() {
        // The first two launches must not ask, which shows the app keeps its launch count across
        // activity instances.
        launch();
        assertNull(showing(R.id.rating_bar));
        launch();
        assertNull(showing(R.id.rating_bar));
        MainActivity main = launch();
        Dialog stars = showing(R.id.rating_bar);
        assertNotNull(stars);

        rate(stars, 5);
        assertEquals("Excelente!", ((TextView) stars.findViewById(R.id.rating_text)).getText().toString());
        // Five stars close the star dialog and open a second dialog that holds btn_rate_store.
        assertFalse(stars.isShowing());
        Dialog store = showing(R.id.btn_rate_store);
        // Under Robolectric no Play Store is installed: the review request fails and the store
        // listing opens, once (the 3 s timeout is cancelled).
        store.findViewById(R.id.btn_rate_store).performClick();
        // Four seconds is past the 3 s timeout. Exactly one store link shows the failure path and
        // the timeout did not both open the store.
        idle(4);
        assertEquals(List.of("market://details?id=org.welneto.televolution"), storeLinks(main));
        assertTrue(neverAsk(main));

        // After a store visit the marker blocks the prompt on later launches.
        launch();
        assertNull(showing(R.id.rating_bar));
    }

    @Test
    public void starsRouteToFeedbackOrStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showStarRatingDialog();
        // A rating of zero leads to neither follow-up dialog.
        rate(showing(R.id.rating_bar), 0);
        assertNull(showing(R.id.btn_contact_support));
        assertNull(showing(R.id.btn_rate_store));

        main.showStarRatingDialog();
        rate(showing(R.id.rating_bar), 1);
        // Cancelling feedback still writes the marker, so the file is deleted before the next
        // case.
        tap(R.id.btn_cancel_feedback);
        assertTrue(neverAsk(main));
        new File(main.getCacheDir(), "Telemensagens/nunca").delete();

        main.showStarRatingDialog();
        rate(showing(R.id.rating_bar), 3);
        started(main);
        tap(R.id.btn_contact_support);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(neverAsk(main));

        main.showStarRatingDialog();
        rate(showing(R.id.rating_bar), 4);
        assertNotNull(showing(R.id.btn_rate_store));
    }

    @Test
    public void laterAsksAgainNoThanksStopsAsking() {
        launch();
        launch();
        MainActivity main = launch();
        // Later closes the prompt without writing the marker, so the prompt returns on the next
        // launch.
        tap(R.id.btn_later);
        assertNull(showing(R.id.rating_bar));
        assertFalse(neverAsk(main));

        launch();
        // The fourth launch asks again. A rating of 4 reaches the store dialog, and no-thanks
        // closes it and writes the marker.
        rate(showing(R.id.rating_bar), 4);
        tap(R.id.btn_no_thanks);
        assertTrue(neverAsk(main));
        assertNull(showing(R.id.btn_rate_store));

        launch();
        assertNull(showing(R.id.rating_bar));
    }

    @Test
    public void launchedReviewFlowCancelsTheTimeoutAndOpensTheStoreOnlyOnFailure() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test does the activity's part itself: it posts the store-opening runnable and passes
        // the same handler and runnable to ReviewInfoListener, which must remove the runnable once
        // the flow completes.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeout = main::openPlayStoreListing;
        // On the first pass the info comes from the same fake manager, so the launch succeeds and
        // no store link may appear. On the second pass the launch fails and exactly one link
        // appears.
        for (boolean fails : new boolean[] {false, true}) {
            new File(main.getCacheDir(), "Telemensagens/nunca").delete();
            started(main);
            ReviewManager manager = new FakeReviewManager(main);
            // The fake's launch fails for a ReviewInfo that another manager gave.
            Task<ReviewInfo> info = (fails ? new FakeReviewManager(main) : manager).requestReviewFlow();
            handler.postDelayed(timeout, 3000);
            // A fresh one-element boolean array is passed on each pass, so no listener state
            // carries from the first pass into the second.
            info.addOnCompleteListener(new ReviewInfoListener(main, manager, handler, timeout, new boolean[1]));
            idle(4);
            assertEquals(fails ? 1 : 0, storeLinks(main).size());
            // The marker is written whether the flow succeeds or fails.
            assertTrue(neverAsk(main));
        }
    }
}
