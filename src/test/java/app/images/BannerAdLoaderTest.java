/*
 * Checks, under Robolectric, what the banner loading on the main screen, in the exit dialog and in
 * BannerAdLoader's static helpers leaves on screen when ads fill, when they don't, and when the
 * "noads" preference is set. Each test builds an activity and then drains the main looper with
 * idle(), so that queued load results and fallbacks land before the asserts. The asserts read the
 * container's child count and visibility. Going by the tests' own comments, each attempt leaves
 * one view in the container, so the count is the number of banners tried, and GONE means none of
 * them filled.
 */
package app.images;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.welneto.televolution.MainActivity;
import org.welneto.televolution.R;

@RunWith(RobolectricTestRunner.class)
public class BannerAdLoaderTest {

    /**
     * Runs after every test so that the fill switched on by loadedBannerIsShownAlone does not
     * carry into later tests.
     */
    @After
    public void noAds() {
        MobileAds.setTestAdsLoaded(false);
    }

    /**
     * Runs every task queued on the main looper, including ad results and fallbacks posted there;
     * asserting before this would see a container that is still loading.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unfilledBannersFallBackThenHideAndTheAppGoesOn() {
        // No ad fills here: the adaptive banner falls back to the standard one, then hides.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        LinearLayout banner = main.findViewById(R.id.ads_banner_container);
        // Two children are the adaptive attempt plus the standard fallback, and GONE shows that
        // neither filled.
        assertEquals(2, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());

        // The exit dialog's ad falls back to the smart banner, then the standard one.
        main.showExitDialog();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        LinearLayout llad = exit.findViewById(R.id.llad);
        // Three attempts are the dialog's first ad, the smart banner and the standard one; the
        // progress bar pbret must be hidden too, so nothing keeps spinning.
        assertEquals(3, llad.getChildCount());
        assertEquals(View.GONE, llad.getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.pbret).getVisibility());
        // With no ad shown, the "no" button must still close the dialog so the app goes on.
        exit.findViewById(R.id.btn_exit_no).performClick();
        assertEquals(false, exit.isShowing());
    }

    @Test
    public void loadedBannerIsShownAlone() {
        MobileAds.setTestAdsLoaded(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        LinearLayout banner = main.findViewById(R.id.ads_banner_container);
        // With fill, the first banner is kept and no fallback view is added: one child, visible.
        assertEquals(1, banner.getChildCount());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void mediumBannerFallsBackToStandardThenHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // With no fill, this makes one medium attempt and one standard fallback, then hides the
        // container.
        BannerAdLoader.loadMediumBannerIfAllowed(activity, "code1", container, "medium");
        idle();
        assertEquals(2, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void noadsStopsEveryBannerTheScreensLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the flag is stored before the loaders run; the checks
        // below show that both helpers and MainActivity honour "noads" in the "code" preferences.
        activity.getSharedPreferences("code", Context.MODE_PRIVATE).edit().putBoolean("noads", true).commit();
        LinearLayout container = new LinearLayout(activity);
        BannerAdLoader.loadSmartBanner(activity, "id", container);
        BannerAdLoader.loadMediumBannerIfAllowed(activity, "id", container, "id");
        idle();
        // Neither helper adds any view at all while the flag is set.
        assertEquals(0, container.getChildCount());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // MainActivity's own banner container stays empty too.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.ads_banner_container)).getChildCount());
    }
}
