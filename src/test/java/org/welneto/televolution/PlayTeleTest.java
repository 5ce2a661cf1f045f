/*
 * Exercises the player screen under Robolectric's media player shadow. It covers playback and
 * controls, the time-out and source errors, audio focus, sharing with a sent record, favourites
 * with confirmation, the bottom sheet and title cleaning. open() writes link, title and image into
 * the msgs preferences and starts Play_Tele. playing() also waits for preparation to begin and
 * idles past the one-second delay set in media(). Store callbacks come from another thread, so
 * tests wait with ContentStub.waitFor or drainStore before reading the store.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import storage.FavoritesDatabase;

@RunWith(RobolectricTestRunner.class)
public class PlayTeleTest {
    private static final String AUDIOS = "https://files.example/cloud/Telemensagens%202017/Audios/";
    private static final String NATAL = AUDIOS + "Natal_em_Familia.mp3";
    private static final String BOM_DIA = AUDIOS + "Bom_dia_Flor_do_Dia.mp3";

    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    @Before
    public void media() {
        // O aparelho descreve a mídia: 125 s, preparada 1 s depois de prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 1000));
        // Static: a share in an earlier test would otherwise leave it set.
        Play_Tele.shareInProgress = false;
    }

    static final String NATAL_IMAGE = "https://files.example/cloud/Telemensagens%202017/imagens%20das%20categorias/natal.jpg";

    @After
    public void noAds() {
        // Turns the ads SDK test flag off after each test, so a loaded ad does not carry into the
        // next.
        MobileAds.setTestAdsLoaded(false);
        Play_Tele.shareInProgress = false;
    }

    @Test
    public void backLeavesAfterTheInterstitialFailsToShow() throws Exception {
        // With an ad loaded and a share marked done, the interstitial's stored callback is fetched
        // by reflection and told the ad failed to show. Back must then still finish the activity.
        MobileAds.setTestAdsLoaded(true);
        Play_Tele p = playing(NATAL);
        Play_Tele.shareInProgress = true;
        Field callback = InterstitialAd.class.getDeclaredField("fullScreenContentCallback");
        callback.setAccessible(true);
        ((FullScreenContentCallback) callback.get(p.interstitialAd))
                .onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void tappedMessagePlaysWithTitleRemainingTimeAndControls() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reaches the player as a user would: open Natal, choose a voice, and tap the first
        // message.
        ContentStub.waitFor(() -> main.categoryAdapter != null && main.categoryAdapter.getItemCount() > 0);
        main.openMovie(main.movies.stream().filter(m -> "Natal".equals(m.getTitle())).findFirst().get());
        idle(1500);
        main.findViewById(R.id.btvm).performClick();
        await(() -> main.messageList.getChildCount() > 0);
        main.messageList.getChildAt(0).performClick();
        idle(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Started intents without a component are skipped until the explicit one for the player
        // turns up.
        while (next.getComponent() == null) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Play_Tele.class.getName(), next.getComponent().getClassName());

        Play_Tele p = Robolectric.buildActivity(Play_Tele.class, next).setup().get();
        assertEquals(NATAL, p.audioUrl);
        TextView name = p.findViewById(R.id.songName);
        // While preparing, the title carries a loading prefix before the cleaned name.
        assertEquals("Carregando Mensagem Natal Em Familia", name.getText().toString().trim());
        ContentStub.waitFor(() -> shadowOf(p.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
        idle(1000);
        assertTrue(p.mediaPlayer.isPlaying());
        assertEquals("Natal Em Familia", name.getText().toString().trim());
        // After 1 s of preparation and 5 s of play the label shows the remaining time: 125 s minus
        // 5 s is 120 s, shown as 2 min, 0 seg.
        idle(5000);
        assertEquals("2 min, 0 seg", ((TextView) p.findViewById(R.id.songDuration)).getText().toString());
        assertEquals(125000, p.seekBar.getMax());
        int at = p.seekBar.getProgress();
        // The seek bar's max is the full 125000 ms. Its progress trails the true position by less
        // than a second.
        assertTrue(at > 4000 && at <= 5000);

        // Forward adds 2000 ms and back removes the same 2000 ms, so the position returns to its
        // start.
        button(p, "Avançar").performClick();
        idle(0);
        assertEquals(at + 2000, p.mediaPlayer.getCurrentPosition());
        button(p, "Voltar").performClick();
        idle(0);
        assertEquals(at, p.mediaPlayer.getCurrentPosition());
        button(p, "Pausar").performClick();
        idle(0);
        assertFalse(p.mediaPlayer.isPlaying());
        button(p, "Tocar").performClick();
        idle(0);
        assertTrue(p.mediaPlayer.isPlaying());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void focusLossPausesAndBackReleasesThePlayer() throws Exception {
        Play_Tele p = playing(NATAL);
        // Drawn on a 360 dp phone, each control keeps its word on one line.
        for (String label : new String[] {"Voltar", "Pausar", "Tocar", "Avançar"}) {
            // Each control is matched by its visible word and must fit one line at this width.
            assertEquals(label, 1, ((TextView) button(p, label)).getLineCount());
        }
        // The listener given to the audio manager is read from the shadow and called directly. A
        // transient loss that allows ducking still pauses, and a gain resumes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) p.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertFalse(p.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(p.mediaPlayer.isPlaying());

        // Back without a share releases the player at once (state END) and finishes.
        p.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p.mediaPlayer).getState());
        assertTrue(p.isFinishing());
    }

    @Test
    public void playerClosesWhenNothingPlaysIn30sOrTheSourceFails() throws Exception {
        // A preparation delay of -1 makes the shadow never finish preparing. After 29 s the screen
        // is still open; at 30 s it closes with a time-out toast.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, -1));
        Play_Tele silent = open(NATAL);
        idle(29000);
        assertFalse(silent.isFinishing());
        idle(1000);
        assertTrue(silent.isFinishing());
        assertEquals("Tempo limite excedido. Verifique sua conexão.", ShadowToast.getTextOfLatestToast());

        // An exception registered for this source makes the shadow throw when the source is set,
        // and the screen closes with a connection error toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BOM_DIA), new IOException("sem rede"));
        Play_Tele failed = open(BOM_DIA);
        ContentStub.waitFor(failed::isFinishing);
        assertEquals("Erro ao conectar ao servidor", ShadowToast.getTextOfLatestToast());
    }

    // FileProvider keeps its paths in a static cache, per JVM, while each test has its own cache
    // folder: only this test shares a file.
    @Test
    public void shareDownloadsOpensChooserAndRecordsSentOnce() throws Exception {
        MobileAds.setTestAdsLoaded(true);
        install("com.whatsapp");
        install("org.telegram.messenger");
        Play_Tele p = playing(NATAL);
        // Only the two installed packages get visible share buttons; the third button stays
        // hidden.
        assertEquals(View.VISIBLE, p.whatsappButton.getVisibility());
        assertEquals(View.VISIBLE, p.telegramButton.getVisibility());
        assertEquals(View.GONE, p.messengerButton.getVisibility());

        // Share downloads the audio into the cache under a fixed name and offers it through the
        // FileProvider authority. A copy the same length as the stub file shows a full download. A
        // plain share records no sent message.
        p.shareButton.performClick();
        Intent send = chooserFrom(p);
        assertEquals(100, ((ProgressBar) p.findViewById(R.id.pb1)).getProgress());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.welneto.televolution/telemensagens/Telemensagem_Para_Voce.mp3", stream.toString());
        assertEquals("https://play.google.com/store/apps/details?id=org.welneto.televolution",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(new File("stubs/content/files.example/cloud/Telemensagens 2017/Audios/Natal_em_Familia.mp3").length(),
                new File(p.getCacheDir(), "Telemensagens/Telemensagem_Para_Voce.mp3").length());
        assertEquals(0, p.messageStore.getAllSent().size());

        // A direct button share records one sent entry. A second share of the same link keeps it
        // at one, checked after drainStore lets the second check and insert finish.
        p.whatsappButton.performClick();
        chooserFrom(p);
        ContentStub.waitFor(() -> p.messageStore.getAllSent().size() == 1);
        p.telegramButton.performClick();
        chooserFrom(p);
        drainStore(p.messageStore);
        assertEquals(1, p.messageStore.getAllSent().size());
        assertEquals(NATAL, p.messageStore.getAllSent().get(0).getLink());
        assertEquals("Natal Em Familia", p.messageStore.getAllSent().get(0).getTitle().trim());

        // After a share, back shows the loaded interstitial; its dismissal releases the player.
        p.onBackPressed();
        // The player keeps playing while the ad shows. Idling runs the dismissal, which ends the
        // player and finishes.
        assertTrue(p.mediaPlayer.isPlaying());
        idle(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p.mediaPlayer).getState());
        assertTrue(p.isFinishing());
    }

    @Test
    public void starAddsFavouriteAndRemovesItAfterConfirmation() throws Exception {
        Play_Tele p = playing(NATAL);
        // The star starts outlined. The saved favourite takes its link, title and image from the
        // msgs preferences.
        assertEquals(R.drawable.ic_favorite_border_white_24dp, starIcon(p));
        p.onOptionsItemSelected(p.menu.findItem(R.id.action_fav));
        ContentStub.waitFor(() -> starIcon(p) == R.drawable.ic_favorite_white_24dp);
        assertEquals(NATAL, p.messageStore.getAllFavorites().get(0).getLink());
        assertEquals("Natal", p.messageStore.getAllFavorites().get(0).getTitle());
        assertEquals(NATAL_IMAGE, p.messageStore.getAllFavorites().get(0).getImage());

        // A new player for the same link finds the favourite and shows a filled star. Removing it
        // needs the dialog's positive button.
        Play_Tele again = playing(NATAL);
        assertEquals(R.drawable.ic_favorite_white_24dp, starIcon(again));
        again.onOptionsItemSelected(again.menu.findItem(R.id.action_fav));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, again.messageStore.getAllFavorites().size());
        assertEquals(R.drawable.ic_favorite_border_white_24dp, starIcon(again));
    }

    @Test
    public void starTappedTwiceBeforeTheStoreAnswersKeepsOneFavourite() throws Exception {
        Play_Tele p = playing(NATAL);
        // Two taps before the first insert answers still leave a single favourite.
        p.onOptionsItemSelected(p.menu.findItem(R.id.action_fav));
        p.onOptionsItemSelected(p.menu.findItem(R.id.action_fav));
        ContentStub.waitFor(() -> starIcon(p) == R.drawable.ic_favorite_white_24dp);
        drainStore(p.messageStore);
        assertEquals(1, p.messageStore.getAllFavorites().size());
    }

    @Test
    public void bottomSheetShowsEmptyTextAndReplaysATappedFavourite() throws Exception {
        Play_Tele p = playing(NATAL);
        p.onOptionsItemSelected(p.menu.findItem(R.id.action_fav));
        ContentStub.waitFor(() -> starIcon(p) == R.drawable.ic_favorite_white_24dp);
        BottomNavigationView nav = p.findViewById(R.id.bottomNavigation);

        // Once loading hides the progress bar, the sent tab shows its title and its empty-state
        // text.
        nav.setSelectedItemId(R.id.nav_enviados);
        ContentStub.waitFor(() -> sheetView(p, R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Enviados", ((TextView) sheetView(p, R.id.bottomSheetTitle)).getText().toString());
        assertEquals("Nenhuma mensagem enviada", ((TextView) sheetView(p, R.id.emptyStateText)).getText().toString());

        nav.setSelectedItemId(R.id.nav_favoritos);
        ContentStub.waitFor(() -> sheetView(p, R.id.progressBar).getVisibility() == View.GONE);
        RecyclerView list = (RecyclerView) sheetView(p, R.id.messagesRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        idle(100);
        // Tapping a favourite closes the sheet, finishes this player and starts a new one. It also
        // writes the tapped link into msgs for the new player to read.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(p.bottomSheetDialog.isShowing());
        assertTrue(p.isFinishing());
        Intent replay = shadowOf(p).getNextStartedActivity();
        assertEquals(Play_Tele.class.getName(), replay.getComponent().getClassName());
        assertEquals(NATAL, p.getSharedPreferences("msgs", 0).getString("link", null));
    }

    @Test
    public void titleDropsDigitsExtensionUnderscoresAndFillerWords() {
        // The first two results are compared untrimmed, so the trailing space is part of what is
        // expected. The third is trimmed, so only the surviving word is checked.
        assertEquals("feliz ", Play_Tele.cleanSongTitle("feliz_2024"));
        assertEquals("obrigado mãe ", Play_Tele.cleanSongTitle("obrigado_mae.mp3"));
        assertEquals("natal", Play_Tele.cleanSongTitle("trilha_natal_(10_anos).mp3").trim());
    }

    // Grava "msgs" como MainActivity.openMessage e abre o player com a intenção que ele monta.
    private static Play_Tele open(String link) {
        Context app = RuntimeEnvironment.getApplication();
        // apply writes to disk later, but the in-memory value is visible at once to the activity
        // built next.
        app.getSharedPreferences("msgs", 0).edit().putString("link", link).putString("titulo", "Natal")
                .putString("imagem", NATAL_IMAGE)
                .apply();
        return Robolectric.buildActivity(Play_Tele.class, new Intent(app, Play_Tele.class)).setup().get();
    }

    private static Play_Tele playing(String link) throws Exception {
        Play_Tele p = open(link);
        // Waits until preparation has begun, then idles the 1 s delay, so playback is running when
        // this returns.
        ContentStub.waitFor(() -> shadowOf(p.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
        idle(1000);
        return p;
    }

    private static void install(String packageName) {
        // A minimal package entry is enough for the shadow package manager to report the package
        // as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent chooserFrom(Play_Tele p) throws Exception {
        // The chooser starts only after a background download. So it is polled with peek, which
        // leaves it queued, and then taken.
        ContentStub.waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // The store answers in order on one thread: two round trips let queued checks and inserts finish.
    private static void drainStore(FavoritesDatabase store) throws Exception {
        for (int i = 0; i < 2; i++) {
            // Each round trip queues one more check and waits for its callback. Either answer
            // counts, since only completion matters.
            boolean[] done = {false};
            store.checkSentExistsAsync("", new FavoritesDatabase.SentExistsCallback() {
                public void onResult(boolean exists) {
                    done[0] = true;
                }

                public void onError(Exception exception) {
                    done[0] = true;
                }
            });
            ContentStub.waitFor(() -> done[0]);
        }
    }

    private static int starIcon(Play_Tele p) {
        return shadowOf(p.menu.findItem(R.id.action_fav).getIcon()).getCreatedFromResId();
    }

    private static View sheetView(Play_Tele p, int id) {
        return p.bottomSheetDialog.findViewById(id);
    }

    private static View button(Play_Tele p, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the label, ignoring case, and the first match
        // is used.
        p.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertNotNull(found.get(0));
        return found.get(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 400 times. Each pass idles 50 ms of looper time, up to 20 s in all, and
        // sleeps 10 ms of real time for background threads before the final assertion.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
