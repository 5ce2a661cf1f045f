/*
 * Robolectric tests of the partner promo dialog, driven through helpers from ReviewPromptTest.
 * idle advances the main looper, showing finds an open dialog that holds a view, tap clicks that
 * view, and started empties the activity's queue of started intents. The first test checks the
 * two-second delay on MainActivity and the persisted never-show flag. The second checks the
 * buttons when the partner launcher resolves, and the third checks the promo card on the player
 * screen. Calling started before a tap matters, because getNextStartedActivity hands back queued
 * intents in order, so older ones would be read first.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welneto.televolution.ReviewPromptTest.idle;
import static org.welneto.televolution.ReviewPromptTest.showing;
import static org.welneto.televolution.ReviewPromptTest.started;
import static org.welneto.televolution.ReviewPromptTest.tap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class PromoDialogTest {
    /**
     * Partner package, used both for the store link expected when the app is absent and for the
     * launcher intent registered when it is present.
     */
    private static final String PARTNER = "com.dialindo.telemensagens";

    @Test
    public void mainScreenShowsPromoAfterTwoSecondsUntilNeverShowIsChosen() {
        // setup() runs create, start, post-create and resume, so a delayed dialog is already
        // scheduled even though the looper has not advanced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing shows before looper time passes, so the promo is posted with a delay rather than
        // shown at once.
        assertNull(showing(R.id.btn_acessar));
        // Two seconds of looper time runs the delayed show, and started then drops intents queued
        // during launch, so the next intent read comes from the tap.
        idle(2);
        started(main);
        tap(R.id.btn_acessar);
        assertNull(showing(R.id.btn_acessar));
        // The partner app is not installed: its store page opens.
        assertEquals("market://details?id=" + PARTNER, shadowOf(main).getNextStartedActivity().getDataString());

        // A new activity in the same application acts as another app start; its dialog is found
        // through ShadowDialog, not through main.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(2);
        // Never-show closes the dialog and writes never_show_promo to the telemensagens_promo
        // preferences. The check reads them through main because preferences belong to the
        // application.
        tap(R.id.btn_nao_ver_nunca);
        assertNull(showing(R.id.btn_nao_ver_nunca));
        assertTrue(main.getSharedPreferences("telemensagens_promo", Context.MODE_PRIVATE)
                .getBoolean("never_show_promo", false));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds, one more than the delay, shows that the flag suppresses the dialog rather
        // than postponing it.
        idle(3);
        assertNull(showing(R.id.btn_nao_ver_nunca));
    }

    @Test
    public void promoButtonsOpenTheInstalledPartnerAppOrClose() {
        // Registering a resolve entry for this exact launcher intent makes the package manager
        // report the partner as installed, so the button launches it instead of its store page.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PARTNER);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = PARTNER;
        info.activityInfo.name = PARTNER + ".Splash";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2);
        started(main);
        tap(R.id.tv_ver_modelos);
        assertEquals(PARTNER, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // Each dismiss button is tried on a dialog opened directly. Neither may start an activity
        // or set the never-show flag, which the check after the loop confirms.
        for (int button : new int[] {R.id.btn_close, R.id.btn_ver_depois}) {
            main.showPromoDialog();
            tap(button);
            assertNull(showing(button));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        assertFalse(main.getSharedPreferences("telemensagens_promo", Context.MODE_PRIVATE)
                .getBoolean("never_show_promo", false));
    }

    @Test
    public void playerPromoCardOpensThePromoSite() {
        // Every media source reports a 125000 ms duration and a 1000 ms preparation delay, so the
        // player can prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 1000));
        // Play_Tele reads its track from the msgs preferences, so they are committed before the
        // activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("msgs", 0).edit()
                .putString("link", "https://files.example/cloud/Telemensagens%202017/Audios/Natal_em_Familia.mp3")
                .putString("titulo", "Natal em Familia").putString("imagem", "").commit();
        Play_Tele player = Robolectric.buildActivity(Play_Tele.class).setup().get();
        // The card opens a dialog holding btn_acessar; in this screen the button leads to the
        // promo site instead of a store link.
        player.findViewById(R.id.card_enviar_telefone).performClick();
        tap(R.id.btn_acessar);
        assertNull(showing(R.id.btn_acessar));
        Intent site = shadowOf(player).getNextStartedActivity();
        assertEquals("http://promo.example/telemensagens", site.getDataString());
    }
}
