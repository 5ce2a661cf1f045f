/*
 * Plays one audio message whose link, image and title are read from the "msgs" preferences,
 * showing a seek bar and the remaining time while it streams. Playback is prepared on a pool
 * thread, a 30-second timeout closes the screen if it never becomes ready, and progressUpdater
 * refreshes the UI every 100 ms while playing. Sharing downloads the audio to a fixed cache file
 * and acts on a share type held in a hidden TextView; a started share arms an interstitial shown
 * on the next back press. A favorites toggle and two bottom-sheet lists use one FavoritesDatabase,
 * and picking a list entry stores it in the preferences and relaunches the screen.
 */
package org.welneto.televolution;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.images.BannerAdLoader;
import app.images.FileDownloader;

import androidx.annotation.NonNull;

import org.apache.commons.text.WordUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.core.app.ShareCompat;

import storage.FavoriteItem;
import storage.FavoritesDatabase;
import storage.SentItem;

import org.welneto.televolution.app.AppController;


import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Play_Tele extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    public static final int REQUEST_CODE_PERMISSION = 1;
    public static final int REQUEST_CODE_STORAGE = 112;
    public MediaPlayer mediaPlayer;
    public AlertDialog.Builder dialogBuilder;
    /**
     * Playback position and total length in milliseconds, kept as doubles. duration stays 0 until
     * onPrepared, so the seek bar max set in onCreate is 0 until then. currentPosition is
     * refreshed by progressUpdater, onPrepared and play, and moved by forward and rewind.
     */
    public double currentPosition = 0.0;
    public double duration = 0.0;
    public TextView durationText;
    public SeekBar seekBar;
    /**
     * Seek step sizes in milliseconds used by forward and rewind.
     */
    public int forwardTime = 2000, backwardTime = 2000;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * its runnables run on the main looper; onDestroy clears everything queued on it.
     */
    public Handler progressHandler = new Handler();
    public TextView songNameText;
    /**
     * Set first in onDestroy; progressUpdater, the timeout runnable, the completion listener and
     * onAudioFocusChange return early once it is true.
     */
    public boolean destroyed = false;
    
    /**
     * Self-rescheduling loop: each run reads the position, moves the seek bar, shows the remaining
     * time and posts itself again 100 ms later. It reposts only while the player reports playing,
     * so a pause, completion or null player ends the loop, and play() or a focus gain must post it
     * again.
     */
    public Runnable progressUpdater = new Runnable() {
        public void run() {
            // Verificar se a Activity foi destruída
            if (destroyed || isFinishing()) {
                return;
            }
            
            try {
                MediaPlayer mp = mediaPlayer;
                if (mp != null) {
                    try {
                        // Verificar se está tocando antes de acessar posição
                        if (mp.isPlaying()) {
                            currentPosition = mp.getCurrentPosition();
                            // Verificação dupla antes de atualizar UI
                            if (!destroyed && !isFinishing() && seekBar != null && durationText != null) {
                                seekBar.setProgress((int) currentPosition);
                                // Example: duration 95000 and position 20000 give remaining 75000
                                // ms; that is 1 whole minute, and 75 seconds minus 60 leaves 15,
                                // shown as "1 min, 15 seg".
                                double remaining = duration - currentPosition;
                                durationText.setText(String.format(Locale.getDefault(), "%d min, %d seg",
                                        TimeUnit.MILLISECONDS.toMinutes((long) remaining),
                                        TimeUnit.MILLISECONDS.toSeconds((long) remaining) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remaining))));
                                
                                progressHandler.postDelayed(this, 100);
                            }
                        }
                    } catch (IllegalStateException e) {
                        // MediaPlayer em estado inválido - parar updates
                        Log.w("SeekBarUpdate", "MediaPlayer em estado inválido, parando atualizações", e);
                        // removeCallbacks only drops copies already queued; the loop also ends
                        // because this run does not repost.
                        progressHandler.removeCallbacks(this);
                    }
                } else {
                    // MediaPlayer é null - parar updates
                    progressHandler.removeCallbacks(this);
                }
            } catch (IllegalStateException e) {
                // Activity destruída ou mediaPlayer null - parar updates
                Log.w("SeekBarUpdate", "Activity ou MediaPlayer destruído, parando atualizações", e);
                // The outer catches stop the loop the same way for failures outside the player
                // block, such as a view call throwing.
                progressHandler.removeCallbacks(this);
            } catch (Exception e) {
                // Qualquer outro erro - parar updates para evitar crashes
                Log.e("SeekBarUpdate", "Error updating seekbar", e);
                progressHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * Base context taken in onCreate; the share methods use it for the FileProvider lookup and the
     * app-name string.
     */
    public Context context;
    /**
     * Values read from the "msgs" preferences in onCreate. messageTitle becomes a new favorite's
     * title, while audioUrl is both the stream source and the key that identifies favorites and
     * sent records.
     */
    public String messageTitle;
    public String imageUrl;
    public String audioUrl;
    /**
     * Points at the single download target in the cache's Telemensagens folder, which is deleted
     * when the screen opens and again when it is left or destroyed.
     */
    public File cacheFile;
    /**
     * Hidden TextView that holds the pending share type ("all" or one of three app types) between
     * a button click and the asynchronous download completion that reads it back.
     */
    public TextView shareTypeText;
    public Button shareButton, messengerButton;
    public Button whatsappButton, telegramButton;
    public InterstitialAd interstitialAd;
    public AdView adView;
    public AudioManager audioManager;
    public Menu menu;
    /**
     * Set only by a successful interstitial load and cleared when a load or a show fails;
     * onBackPressed needs it together with shareInProgress to show the ad.
     */
    public boolean adReady = false; // Flag para verificar se o anúncio está pronto
    public String logTag = "LogAPP";
    /**
     * Created by the first startDownload and released and dropped in onDestroy.
     */
    public FileDownloader fileDownloader;
    public BottomNavigationView bottomNavigation;
    /**
     * Static, so it outlives this instance and carries over to the instance created by
     * saveAndRestartWith. It is set when any download starts and cleared only when the
     * interstitial is dismissed.
     */
    public static boolean shareInProgress;
    /**
     * pb1 shows download progress, pb2 shows the streaming buffer as its secondary value, and prog
     * is the loader hidden once playback is prepared or a download finishes.
     */
    public ProgressBar pb1, pb2, prog;
    public boolean isPaused;
    /**
     * One FavoritesDatabase for this screen, holding the favorite and sent records used by the
     * menu toggle, the share flow and the bottom sheets.
     */
    public FavoritesDatabase messageStore;
    public Bundle savedState;
    /**
     * Holds the most recent sheet so MessageClickHandler can dismiss it after a row is chosen;
     * each showMessagesSheet call replaces it.
     */
    public BottomSheetDialog bottomSheetDialog;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through the same path as the back key, including the
        // interstitial and the player release.
        onBackPressed();
        return true;
    }

    /**
     * Reports installation by asking PackageManager for the package's info; NameNotFoundException
     * means it is absent. onCreate uses it to decide which app-specific share buttons start
     * visible.
     */
    public final boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compartilha arquivo com o link da Play Store do pacote
     */
    public final void shareFileToPackage(File file, String packageName) {
        // The second argument is the FileProvider authority, so a provider must be registered
        // under that name. Every caller in this class passes this app's own package name, which
        // also fills the store link in the shared text.
        Uri uri = FileProvider.getUriForFile(context, packageName, file);
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(Play_Tele.this);
        builder.setType("audio/*");
        startActivity(builder.setSubject(context.getString(R.string.app_name))
                .setText("https://play.google.com/store/apps/details?id=" + packageName)
                .setStream(uri)
                .setChooserTitle("Compartilhar usando...").createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Compartilha arquivo com link customizado
     */
    public final void shareFileWithLink(File file, String link) {
        // Same as shareFileToPackage, except the authority is always this app's package name and
        // the text is the given link.
        String packageName = getPackageName();
        Uri uri = FileProvider.getUriForFile(context, packageName, file);
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(Play_Tele.this);
        builder.setType("audio/*");
        startActivity(builder.setSubject(context.getString(R.string.app_name))
                .setText(link)
                .setStream(uri)
                .setChooserTitle("Compartilhar usando...").createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Compartilha via Messenger
     */
    public final void shareViaMessenger() {
        ((TextView) findViewById(R.id.tshare)).setText("messenger");
        // The type written to the hidden TextView is what onComplete reads later to pick the
        // branch that shows this button again and records the message as sent.
        startDownload(audioUrl);
    }

    /**
     * Abre a Play Store para o pacote especificado
     */
    public final void openPlayStore(String packageName) {
        // Tries the store app's market: scheme first; when no activity handles it,
        // ActivityNotFoundException falls back to the same details page over HTTPS.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Salva informações da mensagem e reinicia a tela
     */
    public final void saveAndRestartWith(MessageItem message) {
        // The three keys written here are exactly the ones onCreate reads for image, link and
        // title, so the relaunched screen plays the chosen message. apply updates the in-memory
        // preferences at once, so the new instance sees the values even before they reach disk.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("msgs", Context.MODE_PRIVATE).edit();
        editor.putString("titulo", message.getTitle());
        editor.putString("imagem", message.getImage());
        editor.putString("link", message.getLink());
        editor.apply();
        
        // Finalizar e reiniciar a tela de reprodução
        finish();
        // finish followed by startActivity with the same intent replaces this instance with a
        // fresh one whose onCreate reloads from the preferences; this instance's onDestroy
        // releases its player.
        startActivity(getIntent());
    }

    public final void startDownload(String url) {
        // Downloads audioUrl to the fixed cache file and, on success, shares it according to the
        // type held in shareTypeText. Setting shareInProgress here makes the next back press show
        // the interstitial when one is loaded.
        shareInProgress = true;
        pb1 = findViewById(R.id.pb1);
        prog = findViewById(R.id.prog);

        // The target name is fixed, so each download overwrites the previous one, and onComplete
        // rebuilds the same path rather than using the reported filePath.
        File downloadTarget = new File(getCacheDir().getPath() + "/Telemensagens/Telemensagem_Para_Voce.mp3");
        
        // Inicializar FileDownloader
        if (fileDownloader == null) {
            fileDownloader = new FileDownloader();
        }
        
        // Usar FileDownloader para fazer o download
        fileDownloader.download(url, downloadTarget, new FileDownloader.DownloadCallback() {
            @Override
            public void onStart() {
                prog.setVisibility(View.VISIBLE);
                Toast.makeText(Play_Tele.this, "Preparando para compartilhar", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress) {
                // pb1 becomes visible on the first progress report and then follows each reported
                // value.
                pb1.setVisibility(View.VISIBLE);
                pb1.setProgress(progress);
            }

            @Override
            public void onComplete(boolean success, String filePath) {
                prog.setVisibility(View.GONE);
                
                // A failed download stops here, before any sharing or sent record; prog is already
                // hidden above.
                if (!success) {
                    Toast.makeText(Play_Tele.this, "Erro ao baixar arquivo: " + filePath, Toast.LENGTH_SHORT).show();
                    return;
                }

                File audioFile = new File(getCacheDir().getPath(), "/Telemensagens/Telemensagem_Para_Voce.mp3");

                // A success report with no file at the expected path shows the incompatibility
                // message instead of sharing.
                if (audioFile.exists()) {
                    File share = new File(getCacheDir().getPath(), "/Telemensagens/share");
                    if (!share.exists()) {
                        share.mkdir();
                    }

                    Toast.makeText(Play_Tele.this, "Obrigado por usar nosso aplicativo", Toast.LENGTH_SHORT).show();
                    Button fabshare = findViewById(R.id.fabshare);
                    // The general share button is shown again after every completed download,
                    // since its own click hides it.
                    fabshare.setVisibility(View.VISIBLE);
                    TextView shareTypeView = findViewById(R.id.tshare);
                    String type = shareTypeView.getText().toString();
                    String packageName = getPackageName();

                    // Branches on the type set by the clicked button. "all" shares with the store
                    // link and records nothing; each of the three app types shares, shows its
                    // button again and records the message through saveSentMessage with the
                    // capitalized songTitle as both title and subtitle. Any other text shares
                    // nothing.
                    if (type.equals("messenger")) {
                        shareFileToPackage(audioFile, packageName);
                        messengerButton.setVisibility(View.VISIBLE);
                        saveSentMessage(
                                WordUtils.capitalize(songTitle, null),
                                WordUtils.capitalize(songTitle, null),
                                imageUrl,
                                audioUrl
                        );
                    } else if (type.equals("all")) {
                        shareFileWithLink(audioFile, "https://play.google.com/store/apps/details?id=" + packageName);
                    } else if (type.equals("whatsapp")) {
                        Button whatsapp = findViewById(R.id.bt1);
                        whatsapp.setVisibility(View.VISIBLE);
                        shareFileToPackage(audioFile, packageName);
                        saveSentMessage(
                                WordUtils.capitalize(songTitle, null),
                                WordUtils.capitalize(songTitle, null),
                                imageUrl,
                                audioUrl
                        );
                        whatsappButton.setVisibility(View.VISIBLE);
                    } else if (type.equals("telegram")) {
                        Button telegram = findViewById(R.id.bt3);
                        telegram.setVisibility(View.VISIBLE);
                        shareFileToPackage(audioFile, packageName);
                        saveSentMessage(
                                WordUtils.capitalize(songTitle, null),
                                WordUtils.capitalize(songTitle, null),
                                imageUrl,
                                audioUrl
                        );
                        telegramButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(Play_Tele.this, "Seu aparelho ainda não é compatível, por favor nos desculpe.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showInterstitialAd() {
        // Both checks are needed: adReady says a load succeeded, and interstitialAd becomes null
        // once the ad is dismissed or fails to show.
        if (interstitialAd != null && adReady) {
            interstitialAd.show(Play_Tele.this);
        }
    }

    /**
     * Strips file-name noise such as extensions, digits and punctuation from a lowercased track
     * name and restores accents on a few words. Example: "parabens_mae.mp3" loses "mp3", its dot
     * and underscore become spaces and "mae" becomes "mãe", leaving "parabens mãe " with a
     * trailing space.
     */
    public static String cleanSongTitle(String title) {
        // Keys are regular expressions for replaceAll, which is why ".", "(" and ")" are escaped.
        // They apply in insertion order, so overlapping rules such as "mae"/"maes" or
        // "aniv"/"aniv ersario" run in the order written.
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("mp3", "");
        replacements.put("ff", "");
        replacements.put("mm", "");
        replacements.put("wmv", "");
        replacements.put("\\.", " ");
        replacements.put("1", "");
        replacements.put("2", "");
        replacements.put("3", "");
        replacements.put("4", "");
        replacements.put("5", "");
        replacements.put("6", "");
        replacements.put("7", "");
        replacements.put("8", "");
        replacements.put("9", "");
        replacements.put("0", "");
        replacements.put("Mp", " ");
        replacements.put("&", "");
        replacements.put("_", " ");
        replacements.put("%", " ");
        replacements.put("Wmv", " ");
        replacements.put("\\(", "");
        replacements.put("\\)", "");
        replacements.put("-f ", "- F ");
        replacements.put("-m ", "- M ");
        replacements.put("- -", " - ");
        // A single pass: three spaces become two and longer runs are only partly collapsed, and
        // callers strip leftover double spaces after capitalizing.
        replacements.put("  ", " ");
        replacements.put("anos", "");
        replacements.put(" S ", "");
        replacements.put("mae", "mãe");
        replacements.put("--", " - ");
        replacements.put("maes", "mães");
        replacements.put("aniv", "aniv ");
        replacements.put("artista", "");
        replacements.put("trilha", "");
        // Example: "aniversario" first becomes "aniv ersario" through the "aniv" rule and only
        // then matches here, becoming "aniversário " with a trailing space.
        replacements.put("aniv ersario", "aniversário ");
        replacements.put("aniv ersário", "aniversário ");

        // Realizar as substituições
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // replaceAll replaces every occurrence of each key; a null title throws
            // NullPointerException here.
            title = title.replaceAll(entry.getKey(), entry.getValue());
        }

        return title;
    }

    /**
     * Requests an interstitial for the given unit, passing the activity as the load context. On
     * success the ad is stored and adReady set, arming onBackPressed; on failure both are reset so
     * back exits normally.
     */
    public final void loadInterstitialAd(Context context, String adUnitId) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(Play_Tele.this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // Guardar a referência do InterstitialAd
                        interstitialAd = ad;
                        adReady = true;
                        Log.i(logTag, "onAdLoaded");

                        // Registered on each loaded ad before it can be shown, so dismissal and
                        // show failures reach the handlers below.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(logTag, "Ad dismissed fullscreen content.");
                                interstitialAd = null;

                                // Clearing shareInProgress before calling onBackPressed makes that
                                // call take the exit branch (delete the cache file, release the
                                // player, close) instead of trying the ad again.
                                shareInProgress = false;

                                onBackPressed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.e(logTag, "Ad failed to show fullscreen content.");
                                // A failed show drops the ad and clears adReady, so the next
                                // back press takes the exit path.
                                interstitialAd = null;
                                adReady = false;
                            }

                            @Override
                            public void onAdImpression() {
                                // Chamado quando o anúncio registra uma impressão
                                Log.d(logTag, "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Chamado quando o anúncio está sendo exibido em tela cheia
                                Log.d(logTag, "Ad showed fullscreen content.");
                            }

                            @Override
                            public void onAdClicked() {
                                // Chamado quando o usuário clica no anúncio
                                Log.d(logTag, "Ad was clicked.");
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // A failed load leaves this screen without an ad; no further load is
                        // requested, so back presses exit directly.
                        Log.d(logTag, adError.toString());
                        interstitialAd = null;
                        adReady = false; // Marcar que o anúncio falhou ao carregar
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only after a share has started and an ad is loaded; closing it calls
        // back into this method, which then exits.
        if (shareInProgress && adReady) {
            showInterstitialAd();
        } else {
            try {
                // The downloaded MP3 is removed before leaving so it does not stay in the cache.
                cacheFile = new File(getCacheDir().getPath() + "/Telemensagens/Telemensagem_Para_Voce.mp3");
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                // release leaves the field pointing at a released player; onDestroy later calls
                // pause and stop on it inside their own catches, which absorb the
                // IllegalStateException such a player raises.
                MediaPlayer mp = mediaPlayer;
                if (mp != null) {
                    mp.pause();
                    mp.stop();
                    mp.release();
                    // The screen closes only when a player exists; otherwise the user is told to
                    // wait and stays.
                    super.onBackPressed();
                } else {
                    Toast.makeText(this, "Aguarde a Mensagem carregar para sair", Toast.LENGTH_SHORT).show();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the player is printed and super.onBackPressed is
                // skipped, so the activity stays open.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in order: views and banners, the interstitial, audio focus, a new
        // MediaPlayer, the message values from the preferences, the share buttons, the loading
        // title, then background preparation with a 30-second timeout and the player listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play__tele);
        
        // Inicializar FavoritesDatabase
        messageStore = new FavoritesDatabase(this);
        
        // Evitar scroll indesejado ao abrir a tela
        try {
            // Smooth scrolling is off until the posted runnable runs on the main thread after this
            // method returns, so the first layout does not animate a scroll.
            ScrollView scrollView = findViewById(R.id.scrollViewMain);
            if (scrollView != null) {
                // Desabilitar rolagem suave temporariamente
                scrollView.setSmoothScrollingEnabled(false);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reabilitar rolagem suave
                        scrollView.setSmoothScrollingEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(logTag, "Erro ao configurar ScrollView", e);
        }
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Up navigation shown here is handled by onSupportNavigateUp.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        // Adicionar banner no topo
        LinearLayout adContainerTop = findViewById(R.id.banner_container_top);
        if (adContainerTop != null) {
            // The top adaptive banner is added only when the layout has its container.
            BannerAdLoader.loadAdaptiveBanner(
                    this,
                    "YOUR_TOP_BANNER_AD_UNIT_ID", // ID do banner
                    adContainerTop
            );
        }
        
        // Configurar card de promoção
        setupPromoCard();
        
        context = getBaseContext();
        // Starts loading the interstitial that onBackPressed shows after a share.
        loadInterstitialAd(context, "YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests full focus for music; later gains and losses arrive in onAudioFocusChange, and
        // onDestroy abandons it.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        prog = findViewById(R.id.prog);
        // A fresh player per screen; its data source is set on a pool thread below, and it is
        // released in onBackPressed or onDestroy.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        shareTypeText = findViewById(R.id.tshare);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("msgs", Context.MODE_PRIVATE);
        // Kept invisible: it only carries the share type between a button click and onComplete.
        shareTypeText.setVisibility(View.INVISIBLE);
        // The preferences must already hold "link": a missing one leaves audioUrl null and the
        // contains call below throws NullPointerException. A missing image is tolerated because
        // its rewrite sits in a catch.
        imageUrl = prefs.getString("imagem", null);
        audioUrl = prefs.getString("link", null);

        // Rewrites the old host name in the stored link to the current one; the dot is escaped
        // because replaceAll takes a regex.
        if (audioUrl.contains("mobile.tk")) {
            audioUrl = audioUrl.replaceAll("mobile\\.tk", "mobile.xyz");
        }

        try {
            if (imageUrl.contains("mobile.tk")) {
                imageUrl = imageUrl.replaceAll("mobile\\.tk", "mobile.xyz");
            }
        } catch (Exception ignored) {
        }
        messageTitle = prefs.getString("titulo", null);

        // Any MP3 left from an earlier session is removed so the next share downloads afresh.
        cacheFile = new File(getCacheDir().getPath() + "/Telemensagens/Telemensagem_Para_Voce.mp3");
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        shareButton = findViewById(R.id.fabshare);
        // The general share uses type "all", hides this button until the download completes and
        // downloads the current audio.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTypeText.setText("all");
                shareButton.setVisibility(View.INVISIBLE);

                startDownload(audioUrl);
            }
        });

        whatsappButton = findViewById(R.id.bt1);
        // Each app-specific button hides itself, records its type and downloads; onComplete shows
        // it again. It is visible at start only when that app's package is installed.
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whatsappButton.setVisibility(View.GONE);
                shareTypeText.setText("whatsapp");
                startDownload(audioUrl);
            }
        });
        if (isPackageInstalled("com.whatsapp")) {
            whatsappButton.setVisibility(View.VISIBLE);
        } else {
            whatsappButton.setVisibility(View.GONE);
        }

        telegramButton = findViewById(R.id.bt3);
        telegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telegramButton.setVisibility(View.GONE);
                shareTypeText.setText("telegram");
                startDownload(audioUrl);
            }
        });
        if (isPackageInstalled("org.telegram.messenger")) {
            telegramButton.setVisibility(View.VISIBLE);
        } else {
            telegramButton.setVisibility(View.GONE);
        }

        // Adicionar banner médio nos anúncios (ads)
        BannerAdLoader.loadMediumBannerIfAllowed(
                Play_Tele.this,
                "YOUR_MEDIUM_BANNER_AD_UNIT_ID", // ID do banner
                findViewById(R.id.ads),
                "YOUR_MEDIUM_BANNER_AD_UNIT_ID"
        );

        Toast.makeText(this, "Preparando reprodução, por favor aguarde", Toast.LENGTH_SHORT).show();
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        seekBar = findViewById(R.id.seekBar);
        messengerButton = findViewById(R.id.btmess);

        // The general share button is shown only when the cache folder already exists or was just
        // created, since downloads are written inside it.
        File downloadDir = new File(getCacheDir().getPath() + "/Telemensagens/");
        if (!downloadDir.exists()) {
            if (downloadDir.mkdir()) { //directory is created;
                shareButton.setVisibility(View.VISIBLE);
            }
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }

        // duration is still 0 here, so the bar has max 0 and stays non-clickable until onPrepared
        // sets the real length.
        seekBar.setMax((int) duration);
        seekBar.setClickable(false);
        pb1 = findViewById(R.id.pb1);

        // Shows a loading title derived from the link while the stream prepares; onPrepared
        // replaces it with the plain title.
        showLoadingTitle();
        
        messengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaMessenger();
            }
        });

        if (isPackageInstalled("com.facebook.orca")) {
            messengerButton.setVisibility(View.VISIBLE);
        } else {
            messengerButton.setVisibility(View.GONE);
        }

        // Executar operações de rede em background
        AppController.getInstance().getFixedThreadPool3().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // setDataSource with the URL and prepareAsync run on a pool thread; readiness
                    // is reported later to the OnPreparedListener set below. Each failure posts a
                    // toast and finish back to the main thread, since views may only be touched
                    // there.
                    mediaPlayer.setDataSource(audioUrl);
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    // Atualizar UI na thread principal
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Play_Tele.this, "Não foi possível se conectar com o Servidor!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Play_Tele.this, "Erro ao conectar ao servidor", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } catch (IllegalStateException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Play_Tele.this, "Não foi possível se conectar com o Servidor!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        });

        // Listener de buffering
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // percent is the share of the stream buffered so far; it is drawn as pb2's
                // secondary progress.
                Log.e("TAG", "percent is :" + percent);
                try {
                    pb2 = findViewById(R.id.pb2);
                    pb2.setSecondaryProgress(percent);
                } catch (ArithmeticException e) {
                    e.printStackTrace();
                }
            }

        });

        // Timeout handler para detectar falhas de conexão (30 segundos)
        final Handler timeoutHandler = new Handler();
        // If 30 seconds pass and the player is still not playing, the screen shows a connection
        // message and finishes. onPrepared removes this runnable, and it checks destroyed itself
        // because onDestroy clears only progressHandler, not this handler.
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!destroyed && !isFinishing()) {
                    try {
                        MediaPlayer mp = mediaPlayer;
                        if (mp != null && !mp.isPlaying()) {
                            // Verificar se ainda está válido antes de mostrar Toast
                            if (!destroyed && !isFinishing()) {
                                Toast.makeText(Play_Tele.this, "Tempo limite excedido. Verifique sua conexão.", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    } catch (IllegalStateException e) {
                        Log.w(logTag, "MediaPlayer em estado inválido no timeout", e);
                    } catch (Exception e) {
                        Log.e(logTag, "Erro no timeout handler", e);
                    }
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 30000); // 30 segundos
        
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Cancelar timeout pois o player foi preparado com sucesso
                timeoutHandler.removeCallbacks(timeoutRunnable);
                
                // Playback starts as soon as preparation ends; duration is read after start and
                // becomes the seek bar's max below.
                mediaPlayer.start();
                duration = mediaPlayer.getDuration();

                durationText = findViewById(R.id.songDuration);
                durationText.setVisibility(View.VISIBLE);

                seekBar = findViewById(R.id.seekBar);
                songNameText = findViewById(R.id.songName);

                seekBar.setVisibility(View.VISIBLE);

                try {
                    // Builds the display title from the link's last path segment. Example:
                    // "Feliz-Aniversario_2.mp3" becomes "feliz aniversario_2.mp3" after the dash
                    // handling and lowercasing, cleanSongTitle turns that into "feliz aniversário
                    // ", and capitalizing and dropping double spaces shows "Feliz Aniversário".
                    String trackName = URLDecoder.decode(audioUrl.substring(audioUrl.lastIndexOf('/') + 1), "UTF-8")
                            .replaceAll("-", "- ");
                    // songTitle keeps the uncapitalized form; favorites, sent records and the
                    // removal dialog capitalize it where they use it.
                    songTitle = cleanSongTitle(trackName.toLowerCase().replaceFirst("-", ""));
                    // A trailing dash is dropped from songTitle itself; both branches then show
                    // the same transformation of it.
                    if (songTitle.endsWith("-")) {
                        songTitle = songTitle.substring(0, songTitle.length() - 1);
                        songNameText.setText(WordUtils.capitalize(songTitle, null).replaceAll("-", " ").replaceAll("  ", "").replaceAll(" s ", ""));
                    } else {
                        songNameText.setText(WordUtils.capitalize(songTitle, null).replaceAll("-", " ").replaceAll("  ", "").replaceAll(" s ", ""));
                    }

                    // Track screen view in Firebase Analytics
                    try {
                        // Logs a screen_view event naming the message inside its own catch, so an
                        // analytics failure cannot stop the rest of onPrepared.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Mensagem " + songTitle);
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Play_Tele");
                        FirebaseAnalytics.getInstance(Play_Tele.this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
                    } catch (Exception e) {
                        Log.e("Play_Tele", "Error tracking screen view with Firebase Analytics", e);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                
                // With duration known the bar gets the real length and becomes clickable; it is
                // then set to the starting position and the refresh loop begins 100 ms later.
                seekBar.setMax((int) duration);
                seekBar.setClickable(true);

                try {
                    // If the position cannot be read the activity is finished, but the lines below
                    // still run with the previous currentPosition.
                    currentPosition = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Play_Tele.this.finish();
                }

                seekBar.setProgress((int) currentPosition);

                // Iniciar atualização do seekbar com verificações seguras
                progressHandler.postDelayed(progressUpdater, 100);
                
                // Ocultar progress de carregamento
                prog.setVisibility(View.GONE);
            }
        });

        // After completion isPlaying is false, so progressUpdater stops reposting on its next run.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Verificar se a Activity ainda está válida antes de pausar
                if (!destroyed && !isFinishing() && mp != null) {
                    try {
                        if (mp.isPlaying()) {
                            mp.pause();
                        }
                    } catch (IllegalStateException e) {
                        Log.w(logTag, "MediaPlayer em estado inválido ao pausar no completion", e);
                    } catch (Exception e) {
                        Log.e(logTag, "Erro no onCompletion", e);
                    }
                }
            }
        });

        // Configurar Bottom Navigation
        setupBottomNavigation();
    }

    /**
     * Configura a bottom navigation bar
     */
    public final void setupBottomNavigation() {
        // Two items open the bottom sheet; the second argument is the list key that loadMessages
        // and the empty-state text compare exactly ("Fav" or "Send"). Other items return false and
        // stay unselected.
        bottomNavigation = findViewById(R.id.bottomNavigation);
        if (bottomNavigation != null) {
            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.nav_favoritos) {
                        showMessagesSheet("Favoritos", "Fav");
                        return true;
                    } else if (itemId == R.id.nav_enviados) {
                        showMessagesSheet("Enviados", "Send");
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Configura o card de promoção
     */
    public final void setupPromoCard() {
        CardView cardPromo = findViewById(R.id.card_enviar_telefone);
        if (cardPromo != null) {
            // The card is optional in the layout; without it no listener is set.
            cardPromo.setOnClickListener(v -> showPromoDialog());
        }
    }

    /**
     * Mostra o diálogo promocional
     */
    public final void showPromoDialog() {
        // Builds a dialog without a title bar and removes the window's default background.
        Dialog dialog = new Dialog(Play_Tele.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_telemensagens_promo);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Sized from the screen: on a 1080 × 2400 pixel display the dialog is 1026 × 2040
            // pixels.
            int width = (int) (displayMetrics.widthPixels * 0.95); // 95% da largura da tela
            int height = (int) (displayMetrics.heightPixels * 0.85); // 85% da altura da tela
            window.setLayout(width, height);
        }

        // Elementos do layout
        ImageButton btnClose = dialog.findViewById(R.id.btn_close);
        ImageView ivIllustration = dialog.findViewById(R.id.iv_illustration);
        Button btnAcessar = dialog.findViewById(R.id.btn_acessar);
        TextView tvVerModelos = dialog.findViewById(R.id.tv_ver_modelos);
        Button btnVerDepois = dialog.findViewById(R.id.btn_ver_depois);
        Button btnNaoVerNunca = dialog.findViewById(R.id.btn_nao_ver_nunca);

        // Carregar imagem se existir
        if (ivIllustration != null) {
            // Glide shows the launcher icon while loading and on error, and caches both the
            // original and resized images on disk.
            Glide.with(this)
                    .load("https://promo.example/img/msg_6910a5913d3420.81481374.webp")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(ivIllustration);
        }

        // Listeners
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // The access button and the models link both close the dialog first and then open the same
        // site.
        if (btnAcessar != null) {
            btnAcessar.setOnClickListener(v -> onPromoAccessClicked(dialog, v));
        }

        if (tvVerModelos != null) {
            tvVerModelos.setOnClickListener(v -> onPromoModelsClicked(dialog, v));
        }

        // The later and never buttons only dismiss; neither stores a choice, so the card opens the
        // dialog again next time.
        if (btnVerDepois != null) {
            btnVerDepois.setOnClickListener(v -> dialog.dismiss());
        }

        if (btnNaoVerNunca != null) {
            btnNaoVerNunca.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    /**
     * Listener para o botão Acessar
     */
    private void onPromoAccessClicked(Dialog dialog, View v) {
        // Fechar o diálogo primeiro
        dialog.dismiss();
        // Abrir o site
        openPromoSite();
    }

    /**
     * Listener para o botão Ver Modelos
     */
    private void onPromoModelsClicked(Dialog dialog, View v) {
        // Fechar o diálogo primeiro
        dialog.dismiss();
        // Abrir o site
        openPromoSite();
    }

    /**
     * Abre o site de telemensagens
     */
    public final void openPromoSite() {
        try {
            // Any failure to launch a viewer, including no app able to open the address, is logged
            // and shown as a toast instead of crashing.
            String url = "http://promo.example/telemensagens";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            Log.d(logTag, "Abrindo site: " + url);
        } catch (Exception e) {
            Log.e(logTag, "Error opening promo website", e);
            Toast.makeText(this, "Erro ao abrir o site", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mostra o bottom sheet com mensagens (favoritos ou enviados)
     */
    public final void showMessagesSheet(String title, String type) {
        // Each call inflates a new sheet and a new dialog; the field keeps the newest so a row
        // click can dismiss it.
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_messages, null);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(sheetView);

        // Configurar título
        TextView titleView = sheetView.findViewById(R.id.bottomSheetTitle);
        titleView.setText(title);

        // Configurar botão fechar
        ImageButton btnClose = sheetView.findViewById(R.id.btnCloseBottomSheet);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        // Configurar RecyclerView
        RecyclerView recyclerView = sheetView.findViewById(R.id.messagesRecyclerView);
        LinearLayout emptyState = sheetView.findViewById(R.id.emptyStateLayout);
        TextView emptyText = sheetView.findViewById(R.id.emptyStateText);
        ProgressBar progressBar = sheetView.findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Mostrar progress bar
        if (progressBar != null) {
            // Until the background load finishes only the progress bar is visible;
            // ShowMessagesRunnable then switches to the list or the empty state.
            progressBar.setVisibility(View.VISIBLE);
        }
        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        // Carregar dados em background thread
        AppController.getInstance().getFixedThreadPool2().execute(new LoadMessagesTask(Play_Tele.this, type, progressBar, recyclerView, emptyState, emptyText));

        // The sheet is shown at once, before the load completes, so the progress bar is what
        // appears first.
        bottomSheetDialog.show();
    }

    /**
     * Carrega mensagens em background thread
     */
    public final List<MessageItem> loadMessages(String type) {
        // Runs on a pool thread from LoadMessagesTask. Favorites and sent records are both copied
        // into MessageItem with the same four fields, so the adapter treats them alike; any other
        // type returns an empty list.
        List<MessageItem> items = new ArrayList<>();

        // type is compared with equals, so it must be non-null and exactly "Fav" or "Send".
        if (type.equals("Fav")) {
            List<FavoriteItem> favorites = messageStore.getAllFavorites();
            Log.d("Play_Tele", "Loaded " + favorites.size() + " favorites from database");
            for (FavoriteItem item : favorites) {
                items.add(new MessageItem(
                        item.getTitle(),
                        item.getSubtitle(),
                        item.getImage(),
                        item.getLink()
                ));
            }
        } else if (type.equals("Send")) {
            List<SentItem> sentItems = messageStore.getAllSent();
            Log.d("Play_Tele", "Loaded " + sentItems.size() + " sent items from database");
            for (SentItem item : sentItems) {
                items.add(new MessageItem(
                        item.getTitle(),
                        item.getSubtitle(),
                        item.getImage(),
                        item.getLink()
                ));
            }
        }

        Log.d("Play_Tele", "Total messages loaded: " + items.size());
        return items;
    }

    public void forward(View view) {
        try {
            // Moves 2000 ms ahead only if that stays within duration. Example: at 94000 of 95000
            // ms the step would reach 96000, so the press is ignored. Errors, such as the player
            // not being ready, are swallowed.
            if ((currentPosition + forwardTime) <= duration) {
                currentPosition = currentPosition + forwardTime;
                mediaPlayer.seekTo((int) currentPosition);
            }
        } catch (Exception ignored) {

        }
    }

    public void rewind(View view) {
        try {
            // Moves back only if the result stays above 0: at 1500 ms a rewind would give -500 and
            // is ignored, and at exactly 2000 ms the result 0 is refused as well.
            if ((currentPosition - backwardTime) > 0) {
                currentPosition = currentPosition - backwardTime;
                mediaPlayer.seekTo((int) currentPosition);
            }
        } catch (Exception ignored) {

        }
    }

    public void pause(View view) {
        try {
            mediaPlayer.pause();
        } catch (Exception ignored) {

        }
    }

    public void play(View view) {
        try {
            // Starts or resumes playback, resyncs currentPosition and the bar, then restarts
            // progressUpdater, which stopped itself when playback paused. Each step has its own
            // catch so one failure does not skip the rest.
            mediaPlayer.start();
        } catch (Exception ignored) {

        }
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            seekBar.setProgress((int) currentPosition);
        } catch (Exception ignored) {

        }
        try {
            progressHandler.postDelayed(progressUpdater, 100);
        } catch (Exception ignored) {

        }

    }

    /**
     * Cleaned lowercase title derived from audioUrl; set by showLoadingTitle and again in
     * onPrepared, and read by sharing, favorites and the removal dialog.
     */
    public String songTitle;

    public void showLoadingTitle() {
        TextView bugText = findViewById(R.id.tvbug);
        songNameText = findViewById(R.id.songName);
        songNameText.setVisibility(View.VISIBLE);

        // Same title derivation as onPrepared, with a loading prefix; any exception falls back to
        // the plain label "Mensagem".
        try {
            String trackName = URLDecoder.decode(audioUrl.substring(audioUrl.lastIndexOf('/') + 1), "UTF-8")
                    .replaceAll("-", "- ");
            songTitle = cleanSongTitle(trackName.toLowerCase().replaceFirst("-", ""));
            if (songTitle.endsWith("-")) {
                songTitle = songTitle.substring(0, songTitle.length() - 1);
                songNameText.setText(String.format("Carregando Mensagem %s", WordUtils.capitalize(songTitle, null).replaceAll("-", " ").replaceAll("  ", "").replaceAll(" s ", "")));
            } else {
                songNameText.setText(String.format("Carregando Mensagem %s", WordUtils.capitalize(songTitle, null).replaceAll("-", " ").replaceAll("  ", "").replaceAll(" s ", "")));
            }
        } catch (Exception e) {
            songNameText.setText("Mensagem");
            e.printStackTrace();
        }

    }

    public void initPlayerFromFile() {
        // Builds a player from the already downloaded cache file; MediaPlayer.create returns it
        // prepared, so duration can be read at once. The bar gets that length but stays
        // non-clickable.
        File file = new File(this.getCacheDir().getPath() + "/Telemensagens/Telemensagem_Para_Voce.mp3");
        songNameText = findViewById(R.id.songName);

        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(file));
        duration = mediaPlayer.getDuration();

        durationText = findViewById(R.id.songDuration);

        seekBar = findViewById(R.id.seekBar);

        try {
            String trackName = URLDecoder.decode(audioUrl.substring(audioUrl.lastIndexOf('/') + 1), "UTF-8")
                    .replaceAll("-", "- ");
            songTitle = cleanSongTitle(trackName.toLowerCase().replaceFirst("-", ""));
            if (songTitle.endsWith("-")) {
                songTitle = songTitle.substring(0, songTitle.length() - 1);
                songNameText.setText(WordUtils.capitalize(songTitle, null).replaceAll("-", " ").replaceAll("  ", "").replaceAll(" s ", ""));
            } else {
                songTitle.replaceAll(" ", "").substring(0, 1);
                songNameText.setText(WordUtils.capitalize(songTitle, null).replaceAll("-", " ").replaceAll("  ", "").replaceAll(" s ", ""));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // prog is hidden directly, so this method expects onCreate to have assigned it.
        prog.setVisibility(View.GONE);

        seekBar.setMax((int) duration);
        seekBar.setClickable(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Whenever the screen leaves the foreground the general share button is shown again, even
        // if a download had hidden it.
        Button fabshare = findViewById(R.id.fabshare);
        fabshare.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so later favorite changes from dialogs and callbacks can swap the icon
        // of item 0, which must be the favorite action.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_fav, menu);
        
        // Verificar se já está nos favoritos
        if (messageStore.isFavorite(audioUrl)) {
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_favorite_white_24dp));
        } else {
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_favorite_border_white_24dp));
        }

        return true;
    }

    public void addToFavorites(String title, String subtitle, String image, String link) {

        // Checks for an existing favorite with this link before inserting, so a second tap never
        // stores a duplicate; when one exists nothing happens and no message is shown. On success
        // the toast shows the subtitle followed by the adfavo text and the menu icon becomes
        // filled.
        String adfavo = getResources().getString(R.string.adfavo);

        // Verificar se já existe usando método assíncrono
        messageStore.checkFavoriteExistsAsync(link, new FavoritesDatabase.FavoriteExistsCallback() {
            @Override
            public void onError(Exception exception) {
                Toast.makeText(Play_Tele.this, "Erro ao verificar favorito", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean exists) {
                if (!exists) {
                    // Adicionar favorito usando método assíncrono
                    messageStore.addFavoriteAsync(title, subtitle, image, link, new FavoritesDatabase.FavoriteInsertCallback() {
                        @Override
                        public void onError(Exception exception) {
                            Toast.makeText(Play_Tele.this, "Erro ao adicionar favorito", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(long id) {
                            Toast.makeText(Play_Tele.this, subtitle + adfavo, Toast.LENGTH_SHORT).show();
                            if (menu != null) {
                                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_favorite_white_24dp));
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Salva uma mensagem enviada no banco de dados
     */
    public void saveSentMessage(String title, String subtitle, String image, String link) {
        // Verificar se já existe usando método assíncrono
        messageStore.checkSentExistsAsync(link, new FavoritesDatabase.SentExistsCallback() {
            @Override
            public void onError(Exception exception) {
                Toast.makeText(Play_Tele.this, "Erro ao verificar enviado", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean exists) {
                // The link is the duplicate key: a message already in the sent list is not stored
                // again, so repeated shares of the same audio keep one record.
                if (!exists) {
                    // Adicionar à lista de enviados usando método assíncrono
                    messageStore.addSentAsync(title, subtitle, image, link, new FavoritesDatabase.SentInsertCallback() {
                        @Override
                        public void onError(Exception exception) {
                            Toast.makeText(Play_Tele.this, "Erro ao salvar enviado", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(long id) {
                            Log.d("Play_Tele", "Mensagem enviada salva com ID: " + id);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the favorite for the current audio: an existing one is removed after a
        // confirmation dialog, otherwise it is added with messageTitle as title and the
        // capitalized songTitle as subtitle.
        if (item.getItemId() == R.id.action_fav) {
            String permi = getResources().getString(R.string.permi);
            String no = getResources().getString(R.string.nao);
            String preciso = getResources().getString(R.string.preciso);
            String vprec = getResources().getString(R.string.vprec);

            // Verificar se já está nos favoritos
            if (messageStore.isFavorite(audioUrl)) {
                String apagarf = getResources().getString(R.string.apagarf);
                String apagarr = getResources().getString(R.string.apagarr);
                String dosf = getResources().getString(R.string.dosf);

                // The message joins the apagarr string, the capitalized title and the dosf string
                // with spaces; "sim" runs the removal and the negative button only closes.
                new AlertDialog.Builder(Play_Tele.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(apagarf)
                        .setMessage(new StringBuilder().append(apagarr).append(" ").append(WordUtils.capitalize(songTitle, null)).append(" ").append(dosf).toString())
                        .setPositiveButton("sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Encontrar e remover o favorito
                                List<FavoriteItem> favorites = messageStore.getAllFavorites();
                                // Removal scans every favorite for the same link and deletes only
                                // the first match, by its id.
                                for (FavoriteItem fav : favorites) {
                                    if (fav.getLink().equals(audioUrl)) {
                                        messageStore.deleteFavorite(fav.getId());
                                        break;
                                    }
                                }
                                // menu was stored by onCreateOptionsMenu, which has run for this
                                // item to be selectable.
                                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_favorite_border_white_24dp));
                                Toast.makeText(Play_Tele.this, "Mensagem apagada dos Favoritos", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(no, null)
                        .show();
            } else {
                addToFavorites(messageTitle, WordUtils.capitalize(songTitle, null), imageUrl, audioUrl);
            }
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Marcar como destruído primeiro para bloquear novas atualizações
        destroyed = true;
        
        // Parar updates imediatamente
        if (progressHandler != null) {
            // removeCallbacksAndMessages(null) also drops any other runnable or message still
            // queued on this handler.
            progressHandler.removeCallbacks(progressUpdater);
            // Remover todos os callbacks pendentes
            progressHandler.removeCallbacksAndMessages(null);
        }
        
        // Liberar FileDownloader
        if (fileDownloader != null) {
            fileDownloader.release();
            fileDownloader = null;
        }
        
        try {
            // Limpar arquivos temporários
            cacheFile = new File(getCacheDir().getPath() + "/Telemensagens/Telemensagem_Para_Voce.mp3");
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            
            // Liberar MediaPlayer de forma segura
            MediaPlayer mp = mediaPlayer;
            // The player may already have been released by onBackPressed, so pause and stop each
            // sit in their own catch and release still runs; the finally nulls the field so later
            // callbacks find no player.
            if (mp != null) {
                try {
                    try {
                        if (mp.isPlaying()) {
                            mp.pause();
                        }
                    } catch (IllegalStateException e) {
                        Log.w(logTag, "MediaPlayer já em estado inválido ao pausar", e);
                    }
                    try {
                        mp.stop();
                    } catch (IllegalStateException e) {
                        Log.w(logTag, "MediaPlayer já em estado inválido ao parar", e);
                    }
                    mp.release();
                } catch (Exception e) {
                    Log.e(logTag, "Erro ao liberar MediaPlayer", e);
                } finally {
                    // Garantir que mediaPlayer é null
                    mediaPlayer = null;
                }
            }
        } catch (IllegalStateException e) {
            Log.e(logTag, "Erro ao limpar recursos", e);
        } catch (Exception e) {
            Log.e(logTag, "Erro inesperado ao limpar recursos", e);
        }
        
        // Liberar audio focus
        try {
            AudioManager am = audioManager;
            if (am != null) {
                // Abandons the focus requested in onCreate, using this activity as the same
                // listener.
                am.abandonAudioFocus(this);
            }
        } catch (Exception e) {
            Log.e(logTag, "Erro ao abandonar audio focus", e);
        }

        // Sempre chamar super.onDestroy()
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Verificar se a Activity ainda está válida
        if (destroyed || isFinishing()) {
            return;
        }
        
        MediaPlayer mp = mediaPlayer;
        if (mp == null) {
            return;
        }
        
        try {
            // Every audio-focus loss constant is negative and every gain positive, so any loss,
            // transient or duckable included, pauses, and any gain resumes.
            if (focusChange <= 0) {
                // LOSS -> PAUSE
                try {
                    if (mp != null && mp.isPlaying()) {
                        mp.pause();
                    }
                } catch (IllegalStateException e) {
                    Log.w(logTag, "MediaPlayer em estado inválido ao pausar por audio focus", e);
                }
            } else {
                // GAIN -> PLAY
                try {
                    // Resuming depends only on isPlaying, so a player the user had paused also
                    // starts again on a gain.
                    if (mp != null && !mp.isPlaying()) {
                        mp.start();
                        // The refresh loop stopped itself on the pause, so it is posted again.
                        progressHandler.postDelayed(progressUpdater, 100);
                    }
                } catch (IllegalStateException e) {
                    Log.w(logTag, "MediaPlayer em estado inválido ao iniciar por audio focus", e);
                }
            }
        } catch (IllegalStateException e) {
            Log.w(logTag, "Erro ao alterar audio focus", e);
        } catch (Exception e) {
            Log.e(logTag, "Erro inesperado ao alterar audio focus", e);
        }
    }

    // Classe para item de mensagem
    public static class MessageItem {
        /**
         * Plain holder for one list row; link is the audio address that saveAndRestartWith stores
         * under "link".
         */
        public String title;
        public String subtitle;
        public String image;
        public String link;

        public MessageItem(String title, String subtitle, String image, String link) {
            this.title = title;
            this.subtitle = subtitle;
            this.image = image;
            this.link = link;
        }

        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public String getImage() { return image; }
        public String getLink() { return link; }
    }

    /**
     * Adapter for the bottom-sheet list; it shows the given list as is and forwards row clicks to
     * the listener, which may be null.
     */
    public static class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        public List<MessageItem> items;
        public OnMessageClickListener listener;

        public interface OnMessageClickListener {
            void onMessageClick(MessageItem item);
        }

        public MessageAdapter(List<MessageItem> items, OnMessageClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated with attachToRoot false, since RecyclerView attaches them itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_bottom_sheet, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            MessageItem item = items.get(position);
            holder.bind(item, listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class MessageViewHolder extends RecyclerView.ViewHolder {
            private TextView messageTitle;
            private TextView messageSubtitle;

            public MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                messageTitle = itemView.findViewById(R.id.messageTitle);
                messageSubtitle = itemView.findViewById(R.id.messageSubtitle);
            }

            public void bind(MessageItem item, OnMessageClickListener listener) {
                messageTitle.setText(item.getTitle());
                messageSubtitle.setText(item.getSubtitle());

                // The click listener is set on every bind, so a recycled row always reports the
                // item it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMessageClick(item);
                        }
                    }
                });
            }
        }
    }

}
