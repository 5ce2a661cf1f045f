/*
 * Robolectric tests of the Splash activity's ads and notification permission. The first test
 * forces ads to load through a static test switch, runs the splash via StartTest.runSplash, and
 * expects one MainActivity start. The second starts an interstitial load after navigation is
 * already marked done and checks the Splash log for any show message. The third walks both buttons
 * of the notification rationale dialog, then the case where the permission is already granted.
 * noAds clears the switch after every test.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @After
    public void noAds() {
        MobileAds.setTestAdsLoaded(false);
    }

    @Test
    public void loadedAppOpenAdIsShownThenMainActivityOpensOnce() {
        MobileAds.setTestAdsLoaded(true);
        // Only create runs here, so runSplash can attach its text watcher before start and resume.
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).create();
        List<String> texts = new ArrayList<>();
        List<Intent> started = StartTest.runSplash(controller, texts);
        // The loaded-ad text appears, yet only one intent goes to MainActivity, so showing the ad
        // did not cause a second navigation.
        assertTrue(texts.contains("Anúncio carregado"));
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
    }

    @Test
    public void anInterstitialLoadedAfterTheTimeoutIsNotShown() {
        MobileAds.setTestAdsLoaded(true);
        Splash splash = Robolectric.buildActivity(Splash.class).create().get();
        // With hasNavigatedToMain already true, the load that follows finishes after navigation,
        // which is the case under test.
        splash.hasNavigatedToMain = true;
        splash.loadInterstitialAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No log entry under Splash.TAG may carry the show message; the log is the only sign of a
        // shown ad checked here.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Splash.TAG)) {
            assertNotEquals("Exibindo anúncio intersticial", item.msg);
        }
    }

    @Test
    public void notificationRationaleAsksOnlyFromPermitir() {
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        // With a rationale due, create shows the explanation dialog instead of requesting the
        // permission directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(permission, true);
        Splash later = Robolectric.buildActivity(Splash.class).create().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissão de Notificação", shadowOf(dialog).getTitle().toString());
        // The negative button dismisses the dialog and requests nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal and any follow-up posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(later).getLastRequestedPermission());

        Splash allow = Robolectric.buildActivity(Splash.class).create().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button requests the permission with REQUEST_NOTIFICATION_CODE.
        assertEquals(Splash.REQUEST_NOTIFICATION_CODE, shadowOf(allow).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Clears the record of earlier dialogs, so a null latest dialog proves no rationale
        // appeared once the permission was granted.
        ShadowAlertDialog.reset();
        Splash granted = Robolectric.buildActivity(Splash.class).create().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
