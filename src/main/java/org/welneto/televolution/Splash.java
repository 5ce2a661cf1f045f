/*
 * Shows a loading screen that steps a progress bar through timed stages, tries to show one
 * full-screen ad, and then opens MainActivity. onCreate sets up views and animations, starts
 * Firebase and font work in the background, asks for notification permission and calls
 * startLoadingSequence. That sequence chains delayed steps into pollUntilReady, which starts the
 * App Open ad path. If that ad fails or times out, loadInterstitialAd takes over, and each ad
 * branch ends in navigation once the ad is dismissed, fails or times out. The shared
 * hasNavigatedToMain flag makes later callbacks and timers skip navigation once it is set, and
 * most delayed steps are posted to mainHandler.
 */
package org.welneto.televolution;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import androidx.core.app.ActivityCompat;

import org.welneto.televolution.app.AppController;
import org.welneto.televolution.util.AppOpenAdManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;

public class Splash extends Activity {
    public static final String TAG = Splash.class.getSimpleName();

    public Handler handler;
    public Runnable pendingRunnable;
    public Thread loadingThread;

    public InterstitialAd interstitialAd;
    public int attemptCount = 0;
    public int failureCount = 0;
    public String downloadState = "sim";
    public AlertDialog.Builder dialogBuilder;

    // Controle de navegação
    public boolean hasNavigatedToMain = false;
    /**
     * Set by showOpenAd before it tries to show anything, so a second call (for example a late
     * timer) logs and returns instead of showing the ad twice.
     */
    public boolean hasShownOpenAd = false;

    // UI Components
    public ProgressBar progressBar;
    /**
     * View fields are looked up in initViews and stay null if the layout lacks the id, which is
     * why updateProgress and the animations check each one for null.
     */
    public TextView statusText;
    public TextView loadingDetail;
    public TextView subtitleText;
    public TextView taglineText;
    public ImageView logoImage;
    public LinearLayout progressContainer;
    /**
     * The value the last updateProgress call animated to. The next animation starts from it, so
     * the bar always moves forward from the previous stage rather than jumping back to zero.
     */
    public int currentProgress = 0;

    /**
     * Created during field initialisation with the no-argument constructor, so it is bound to the
     * looper of the thread that builds the activity. Each delayed UI step in the loading, ad and
     * navigation flows is posted here.
     */
    public Handler mainHandler = new Handler();

    // Flags de controle
    public boolean adsInitFinished = false;
    public int pollCount = 0;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts when the
     * same code comes back.
     */
    public static final int REQUEST_NOTIFICATION_CODE = 1001;

    // URLs e valores
    public static int adTimeoutMs = 25000;
    public String downloadUrl = "https://onedrive.live.com/download?cid=YOUR_CID&resid=YOUR_RESID&authkey=YOUR_AUTHKEY";
    public String activatedValue = "ativado";

    /**
     * Inicializa as views principais do layout
     */
    public final void initViews() {
        // Every lookup and animation is wrapped so that a missing resource or an animation error
        // is only logged, and onCreate carries on with the loading sequence.
        try {
            progressBar = findViewById(R.id.progressBarHorizontal);
            loadingDetail = findViewById(R.id.tvLoadingDetail);
            statusText = findViewById(R.id.textView3);
            logoImage = findViewById(R.id.imageView1);
            taglineText = findViewById(R.id.textView2);
            TextView versionText = findViewById(R.id.tvVersion);
            // This local, not the field of the same name, is what gets passed to
            // startEntryAnimations for the slide-up effect.
            LinearLayout progressContainer = findViewById(R.id.progressContainer);

            // Configura estado inicial
            if (progressBar != null) {
                // Starts at 0 to match currentProgress, the starting point of the first
                // updateProgress animation.
                progressBar.setProgress(0);
            }
            if (statusText != null) {
                statusText.setText("Ufa, está quase!");
            }
            if (loadingDetail != null) {
                loadingDetail.setText(""); // Vazio inicialmente
            }

            // Inicia animações
            startEntryAnimations(versionText, progressContainer);

            // Reached only if every lookup and startEntryAnimations returned without throwing.
            Log.d(TAG, "Views inicializadas com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao inicializar views", e);
        }
    }

    /**
     * Carrega o App Open Ad com fallback para Intersticial
     */
    public final void loadAppOpenAd() {
        Log.d(TAG, "Carregando App Open Ad (com fallback para Intersticial)");
        loadAppOpenAdWithFallback();
    }

    /**
     * Carrega o App Open Ad e faz fallback para Intersticial se falhar
     */
    public final void loadAppOpenAdWithFallback() {
        // Stops a late retry from loading an ad after MainActivity has already been opened.
        if (hasNavigatedToMain) {
            return;
        }

        // When the manager is missing, the interstitial path is the only ad attempt left.
        AppOpenAdManager appOpenAdManager = AppController.getInstance().getAppOpenAdManager();

        if (appOpenAdManager == null) {
            // Se o gerenciador não está disponível, carregar Intersticial diretamente
            loadInterstitialAd();
            return;
        }

        // Stage 60 follows the 50 set by startLoadingSequence; the spinner shown next stays
        // visible until one outcome of this load is handled.
        updateProgress(60, "Carregando anúncio", "Aguarde...");
        final ProgressBar progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setVisibility(View.VISIBLE);

        // A one-element array, so the two listener callbacks and the timeout lambda can share a
        // mutable flag. Whichever of the three runs first sets it and the other two do nothing, so
        // at most one of showOpenAd or loadInterstitialAd is triggered from here.
        final boolean[] outcomeHandled = {false};

        // Configurar listener para detectar quando o anúncio carrega ou falha
        appOpenAdManager.setLoadListener(new AppOpenAdManager.AppOpenAdLoadListener() {
            @Override
            public void onAdLoaded() {
                // Besides the shared flag, this also refuses to act after navigation or while the
                // activity is finishing, so a late load does not show an ad over MainActivity.
                if (!outcomeHandled[0] && !hasNavigatedToMain && !isFinishing()) {
                    outcomeHandled[0] = true;
                    // Detaching the listener keeps later load events from calling back into this
                    // activity.
                    appOpenAdManager.setLoadListener(null);
                    updateProgress(90, "Anúncio carregado", "Quase lá!");
                    progressBar2.setVisibility(View.GONE);

                    // Aguardar um pouco e depois mostrar o anúncio
                    mainHandler.postDelayed(() -> {
                        // Timeline after a load: 500 ms to the 90% stage, then the 100% stage,
                        // then 300 ms more before showOpenAd. Each delayed step checks the
                        // navigation flag again, because a timeout or another path may have
                        // navigated in between.
                        if (!hasNavigatedToMain && !isFinishing()) {
                            updateProgress(100, "Pronto! Abrindo...", "");
                            mainHandler.postDelayed(() -> {
                                if (!hasNavigatedToMain && !isFinishing()) {
                                    showOpenAd();
                                }
                            }, 300);
                        }
                    }, 500);
                }
            }

            @Override
            public void onAdFailedToLoad() {
                // A load failure goes to the interstitial path, and only if the timeout or a
                // success has not already handled the outcome.
                if (!outcomeHandled[0] && !hasNavigatedToMain && !isFinishing()) {
                    outcomeHandled[0] = true;
                    appOpenAdManager.setLoadListener(null);
                    // Fallback para Intersticial
                    Log.d(TAG, "OpenAd falhou ao carregar - usando intersticial");
                    progressBar2.setVisibility(View.GONE);
                    loadInterstitialAd();
                }
            }
        });

        // Timeout: se após 10 segundos não carregou, usar Intersticial
        new Handler().postDelayed(() -> {
            // Fires 10000 ms after the listener is set. It also checks isAdAvailable, so an ad
            // that loaded but whose listener has not yet run is not replaced by an interstitial.
            if (!hasNavigatedToMain && !isFinishing() && !appOpenAdManager.isAdAvailable() && !outcomeHandled[0]) {
                outcomeHandled[0] = true;
                appOpenAdManager.setLoadListener(null);
                Log.d(TAG, "OpenAd timeout - usando intersticial");
                progressBar2.setVisibility(View.GONE);
                loadInterstitialAd();
            }
        }, 10000);

        // Iniciar o carregamento
        Log.d(TAG, "Iniciando carregamento do OpenAd...");
        // Started only after the listener and the timeout are in place, so even an immediate
        // callback from the manager finds the listener set.
        appOpenAdManager.loadAd(this);
    }

    /**
     * Navega para a MainActivity com tratamento robusto de erros
     */
    public final void navigateToMain() {
        // The flag is set here at once, before the 150 ms delay, so any other callback arriving
        // during that delay sees it and skips its own navigation.
        if (!hasNavigatedToMain && !isFinishing()) {
            hasNavigatedToMain = true;

            // Aguardar um pequeno tempo antes de navegar
            mainHandler.postDelayed(() -> {
                // After 150 ms MainActivity is started, and Splash finishes 300 ms later if it is
                // not already finishing. Exceptions go to the catch blocks, which retry with a
                // fresh intent.
                try {
                    // Verificar novamente se a activity ainda é válida
                    if (!isFinishing()) {
                        Log.d(TAG, "Navegando para MainActivity...");

                        // Criar Intent para MainActivity
                        Intent intent = new Intent(Splash.this, MainActivity.class);

                        // Iniciar MainActivity primeiro
                        startActivity(intent);

                        // Aguardar um pouco antes de finalizar
                        mainHandler.postDelayed(() -> {
                            try {
                                // Re-checked because the activity may have started finishing in
                                // the 300 ms since MainActivity was launched.
                                if (!isFinishing()) {
                                    finish();
                                }
                            } catch (IllegalStateException e) {
                                Log.w(TAG, "Activity já foi destruída ao tentar finalizar", e);
                            } catch (Exception e) {
                                Log.w(TAG, "Erro ao finalizar Splash", e);
                            }
                        }, 300);

                    } else {
                        Log.w(TAG, "Activity já está finalizando, não é possível navegar");
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException is handled separately from other failures, but both
                    // paths make the same single retry with CLEAR_TOP and NEW_TASK.
                    Log.e(TAG, "Activity já foi destruída", e);
                    // Tentar criar uma nova Intent se possível
                    try {
                        Intent intent = new Intent(Splash.this, MainActivity.class);
                        // NEW_TASK lets the start go ahead even when this activity can no longer
                        // serve as the launching context; CLEAR_TOP reuses an existing
                        // MainActivity in the task instead of adding another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(TAG, "Erro crítico ao navegar", ex);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao navegar para MainActivity", e);
                    // Tentar criar uma nova Intent se possível
                    try {
                        Intent intent = new Intent(Splash.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(TAG, "Erro crítico ao navegar", ex);
                    }
                }
            }, 150);
        }
    }

    /**
     * Solicita permissão de notificação (para Android 13+)
     * Para Android 12 ou inferior, não precisa pedir explicitamente
     */
    public final void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, the
        // branch only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Nothing is asked if the permission is already granted, so repeated launches do not
            // prompt again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // True when the user has declined once before. In that case a dialog explains the
                // request first, and only "Permitir" leads to the system prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    new AlertDialog.Builder(this)
                            .setTitle("Permissão de Notificação")
                            .setMessage("Para receber notificações importantes sobre novos conteúdos, por favor, permita as notificações.")
                            .setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(Splash.this,
                                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            REQUEST_NOTIFICATION_CODE);
                                }
                            })
                            .setNegativeButton("Agora não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // First-time request; the answer arrives asynchronously in
                    // onRequestPermissionsResult with REQUEST_NOTIFICATION_CODE.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_NOTIFICATION_CODE);
                }
            } else {
                Log.d(TAG, "Permissão de notificação já concedida");
            }
        } else {
            Log.d(TAG, "Android 12 ou inferior - permissão de notificação não necessária");
        }
    }

    /**
     * Builds a dialog whose only action shows the stored interstitial. showInterstitialAd falls
     * back to navigateToMain when no ad is held.
     */
    public final void showAdLoadedDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
        builder.setTitle("Carregando");
        builder.setMessage("Anúncio carregado, quando você clicar em 'Continuar' ele será exibido.");
        // Without a cancel option the user can only leave this dialog through "Continuar", so the
        // flow always goes on to the ad or to navigation.
        builder.setCancelable(false);
        builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showInterstitialAd();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Mostra o App Open Ad e navega para MainActivity quando fechado
     */
    public final void showOpenAd() {
        // Both guards run before the flag is set. The first call sets hasShownOpenAd, so it is the
        // only one that reaches any of the three branches below.
        if (!hasNavigatedToMain && !hasShownOpenAd) {
            hasShownOpenAd = true;
            AppOpenAdManager appOpenAdManager = AppController.getInstance().getAppOpenAdManager();

            // Each branch that cannot show an ad ends in navigateToMain, so the splash never stays
            // on screen waiting for an ad that cannot appear.
            if (appOpenAdManager == null) {
                Log.e(TAG, "showOpenAd: AppOpenAdManager é null");
                navigateToMain();
                return;
            }

            // Verificar se o anúncio está disponível
            if (!appOpenAdManager.isAdAvailable()) {
                Log.w(TAG, "showOpenAd: Anúncio não disponível, navegando para MainActivity");
                navigateToMain();
                return;
            }

            // From here, navigation depends entirely on the dismiss callback passed below.
            Log.d(TAG, "showOpenAd: Mostrando OpenAd");

            // Mostrar o anúncio e configurar callback para navegar quando fechado
            appOpenAdManager.showAdIfAvailable(this, new AppOpenAdManager.AppOpenAdShowListener() {
                @Override
                public void onAdDismissed() {
                    Log.d(TAG, "showOpenAd: Anúncio completo, navegando para MainActivity");
                    navigateToMain();
                }
            });
        } else {
            Log.d(TAG, "showOpenAd: Já navegou ou já mostrou anúncio, ignorando");
        }
    }

    /**
     * Three 500 ms steps, each nested in the previous one. At 500 ms the bar goes to 10% and
     * MobileAds starts, at 1000 ms it goes to 30% and the day is saved, and at 1500 ms it goes to
     * 50% and polling begins. The nesting keeps them in order, so polling never starts before
     * initMobileAds has been called.
     */
    public final void startLoadingSequence() {
        // Progresso: 0% → 10% (inicializa MobileAds)
        mainHandler.postDelayed(() -> {
            updateProgress(10, "Ufa, está quase!", "Preparando tudo...");

            // Returns before initialisation completes; completion only sets adsInitFinished, which
            // pollUntilReady reads later.
            initMobileAds();

            // Progresso: 10% → 30% (saveCurrentDay)
            mainHandler.postDelayed(() -> {
                updateProgress(30, "Calma aí que já abre!", "Quase lá...");

                saveCurrentDay();

                // Progresso: 30% → 50% (aguarda a inicialização do MobileAds)
                mainHandler.postDelayed(() -> {
                    updateProgress(50, "Carregando anúncios", "Só um instante...");

                    pollUntilReady();

                }, 500);
            }, 500);
        }, 500);
    }

    /**
     * Pulses the logo from 1 to 1.1 and back over 2000 ms on both axes, repeating until the view
     * or activity goes away. The two animators are started one after the other rather than as a
     * set.
     */
    public final void animateLogo() {
        if (logoImage != null) {
            // With three values the animation goes out to 1.1 and returns to 1 within one cycle,
            // so each repeat starts from the original size with no jump.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoImage, "scaleX", 1f, 1.1f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoImage, "scaleY", 1f, 1.1f, 1f);

            scaleX.setDuration(2000);
            scaleY.setDuration(2000);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);

            scaleX.start();
            scaleY.start();
        }
    }

    /**
     * Can be called from any thread. Worked case: with currentProgress 50, updateProgress(60, ...)
     * animates the bar from 50 to 60 over 300 ms and stores 60 at once.
     */
    public final void updateProgress(final int progress, final String statusMessage, final String detailMessage) {
        // Posted to the UI thread because ad SDK callbacks and timers can call this, and views may
        // only be touched from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    ObjectAnimator progressAnimator = ObjectAnimator.ofInt(
                            progressBar, "progress", currentProgress, progress
                    );
                    progressAnimator.setDuration(300);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.start();

                    // Stored as soon as the animation starts. A call made within the 300 ms starts
                    // a new animation from this target, not from the bar's current on-screen
                    // value.
                    currentProgress = progress;
                }

                if (statusText != null) {
                    statusText.setText(statusMessage);
                }

                // Atualiza o detalhe (subtexto)
                if (loadingDetail != null && detailMessage != null && !detailMessage.isEmpty()) {
                    loadingDetail.setText(detailMessage);
                    loadingDetail.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * This polls every 100 ms. The counter grows by 100 per tick, so it measures milliseconds
     * waited. After at most 50 ticks (5000 ms) loadAppOpenAd runs even if MobileAds never reported
     * completion.
     */
    public final void pollUntilReady() {
        // Held in a one-element array so the anonymous Runnable can update it between runs.
        final int[] waitedMs = {0};
        final int maxWaitTime = 5000;
        final Handler pollHandler = new Handler();

        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace: the first run happens 100 ms after the call and sees 0. Each run that is
                // not ready adds 100, so after 50 such runs the counter reads 5000, and the next
                // run, about 5100 ms after the call, calls loadAppOpenAd. If adsInitFinished is
                // set earlier, the next run calls it straight away.
                if (adsInitFinished || waitedMs[0] >= maxWaitTime) {
                    loadAppOpenAd();
                } else {
                    waitedMs[0] += 100;
                    // The Runnable reposts itself, and only the branch above ends the chain, so
                    // loadAppOpenAd is called exactly once per pollUntilReady call.
                    pollHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    public void loadInterstitialAd() {
        // Looked up again here so the status text is bound even if initViews failed earlier.
        statusText = findViewById(R.id.textView3);
        // Sets 60 and then 70 within a few lines. Both run on the UI thread in order, so the bar
        // animates toward 70 from 60.
        updateProgress(60, "Carregando anúncios", "Só um instante...");

        final ProgressBar progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setVisibility(View.VISIBLE);

        // Timeout de 10 segundos - se o anúncio não carregar, prossegue para MainActivity
        final Handler timeoutHandler = new Handler();
        // Checks interstitialAd rather than a separate flag: a stored ad means a load already
        // succeeded and that path will navigate, so the timeout stays quiet.
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (interstitialAd == null && !hasNavigatedToMain && !isFinishing()) {
                    Log.d(TAG, "Ad loading timeout - proceeding to MainActivity");
                    updateProgress(100, "Inicialização concluída", "Abrindo aplicativo...");
                    progressBar2.setVisibility(View.GONE);
                    // The timeout also posts its navigation 500 ms later, which gives the 100%
                    // stage time to show.
                    mainHandler.postDelayed(() -> navigateToMain(), 500);
                }
            }
        };
        // Both load callbacks remove this runnable, so after any load result it only fires if the
        // SDK has not answered within 10000 ms.
        timeoutHandler.postDelayed(timeoutRunnable, 10000); // 10 segundos de timeout

        updateProgress(70, "Carregando anúncios", "Quase pronto...");

        // Loads asynchronously; exactly one of the two callbacks below is expected to run.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // Cancelar timeout já que o anúncio carregou
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        // Too late: the timeout has already opened MainActivity.
                        if (hasNavigatedToMain || isFinishing()) return;

                        // Stored so that showInterstitialAd can reach it after the two delays
                        // below, and so that a pending timeout sees a non-null ad and skips
                        // navigating.
                        interstitialAd = ad;
                        updateProgress(90, "Carregando anúncios", "Quase lá!");
                        progressBar2.setVisibility(View.GONE);

                        // The try only covers scheduling the posts. An error inside the delayed
                        // lambdas is not caught here, but showInterstitialAd has its own catch
                        // that navigates.
                        try {
                            mainHandler.postDelayed(() -> {
                                updateProgress(100, "Pronto! Abrindo...", "");
                                mainHandler.postDelayed(() -> showInterstitialAd(), 300);
                            }, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Erro ao exibir anúncio", e);
                            // Em caso de erro, navega para MainActivity
                            navigateToMain();
                        }
                        Log.i(TAG, "onAdLoaded");

                        // Attached in the same run that starts the 800 ms delay before showing, so
                        // the callback is in place before show is ever called.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                Log.d(TAG, "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "Ad dismissed fullscreen content.");
                                // Cleared on dismiss and on failure, so the ad object is not
                                // reused, and navigation follows in both cases.
                                interstitialAd = null;
                                navigateToMain(); // Navega quando o anúncio é fechado
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.e(TAG, "Ad failed to show fullscreen content: " + adError.getMessage());
                                interstitialAd = null;
                                navigateToMain(); // Navega em caso de falha ao mostrar
                            }

                            @Override
                            public void onAdImpression() {
                                Log.d(TAG, "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "Ad showed fullscreen content.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Cancelar timeout já que o anúncio falhou
                        timeoutHandler.removeCallbacks(timeoutRunnable);

                        Log.w(TAG, "Anúncio intersticial falhou ao carregar: " + adError.getMessage());
                        Log.w(TAG, "Código do erro: " + adError.getCode());

                        // Cleared so that showInterstitialAd, if anything still calls it, takes
                        // the direct navigation path.
                        interstitialAd = null;

                        // Prosseguir para MainActivity mesmo se o anúncio falhar
                        if (!hasNavigatedToMain && !isFinishing()) {
                            Log.d(TAG, "Navegando para MainActivity devido à falha no carregamento do anúncio");

                            // Atualizar progresso para mostrar que está completo
                            try {
                                // An empty detail leaves the previous detail text on screen,
                                // because updateProgress only replaces it when the string is
                                // non-empty.
                                updateProgress(100, "Pronto! Abrindo...", "");
                                if (progressBar2 != null) {
                                    progressBar2.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Erro ao atualizar progresso", e);
                            }

                            // Navigates on its own here instead of calling navigateToMain. The
                            // flag is set just before startActivity, which blocks any other
                            // navigation path that checks it.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 100 ms the flag and isFinishing are checked again,
                                    // because a timer or another callback may have navigated
                                    // during the delay.
                                    try {
                                        // Verificar novamente se ainda não navegou
                                        if (!hasNavigatedToMain && !isFinishing()) {
                                            // Marcar como navegado antes de iniciar
                                            hasNavigatedToMain = true;

                                            // Unlike navigateToMain, this path finishes Splash
                                            // right after starting MainActivity, with no extra
                                            // delay.
                                            Log.d(TAG, "Iniciando MainActivity...");
                                            Intent intent = new Intent(Splash.this, MainActivity.class);
                                            startActivity(intent);

                                            // Finalizar a Splash
                                            try {
                                                finish();
                                            } catch (Exception e) {
                                                Log.w(TAG, "Erro ao finalizar Splash", e);
                                            }
                                        } else {
                                            Log.w(TAG, "Não foi possível navegar: hasNavigatedToMain=" + hasNavigatedToMain + ", isFinishing=" + isFinishing());
                                        }
                                    } catch (IllegalStateException e) {
                                        Log.e(TAG, "Activity já foi destruída", e);
                                        // Tentar navegar mesmo assim se possível
                                        if (!hasNavigatedToMain) {
                                            try {
                                                hasNavigatedToMain = true;
                                                Intent intent = new Intent(Splash.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Erro crítico ao navegar", ex);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Erro ao navegar para MainActivity", e);
                                        // Tentar navegar mesmo assim se possível
                                        if (!hasNavigatedToMain) {
                                            try {
                                                hasNavigatedToMain = true;
                                                Intent intent = new Intent(Splash.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Erro crítico ao navegar", ex);
                                            }
                                        }
                                    }
                                }
                            }, 100);
                        } else {
                            Log.d(TAG, "Já navegou ou está finalizando, ignorando falha do anúncio");
                        }
                    }
                });
    }

    /**
     * Any exception escaping the setup below is caught at the end of the method, which starts
     * MainActivity and finishes this activity, so a setup failure skips the splash entirely.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must be called before setContentView, so these two calls stay
            // ahead of the layout inflation.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.telesplash);
            initViews();

            // Inicializar tarefas pesadas em background
            AppController appController = AppController.getInstance();
            // If the application singleton is not ready yet, it is checked once more after 200 ms.
            // If it is still null, the fallback starts plain threads, so Firebase and the font are
            // loaded either way.
            if (appController == null) {
                // Se AppController não estiver disponível ainda, agendar para depois
                Log.w(TAG, "AppController não está inicializado, aguardando...");
                new Handler().postDelayed(() -> {
                    AppController retryController = AppController.getInstance();
                    if (retryController != null) {
                        initBackgroundServices(retryController);
                    } else {
                        Log.w(TAG, "AppController ainda não disponível, usando fallback");
                        // Fallback: inicializar com threads próprias
                        initFallbackServices();
                    }
                }, 200);
            } else {
                initBackgroundServices(appController);
            }

            // Started after initViews so logoImage has been looked up. If the lookup failed,
            // animateLogo does nothing.
            animateLogo();

            requestNotificationPermission();

            try {
                // Wrapped in its own try so a messaging failure only logs and does not reach the
                // outer catch, which would skip the splash.
                FirebaseMessaging.getInstance().subscribeToTopic("news");
                Log.d(TAG, "Subscribed to Firebase topic: news");
            } catch (Exception e) {
                Log.e(TAG, "Erro ao subscrever no tópico do Firebase", e);
            }

            // Logs every launch extra. getString gives null for values that are not strings, so
            // those show as null in the log.
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    String value = getIntent().getExtras().getString(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                }
            }

            // Started last, after the views, permission request and background work, so the timed
            // stages begin with the screen already laid out.
            startLoadingSequence();
        } catch (Exception e) {
            Log.e(TAG, "Erro crítico no onCreate", e);
            // Tentar navegar para MainActivity como fallback
            try {
                // Emergency exit used when setup fails. NEW_TASK and CLEAR_TOP let MainActivity
                // start even from a half-built activity.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } catch (Exception ex) {
                Log.e(TAG, "Erro crítico ao navegar", ex);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes are passed to the superclass only; no app logic runs for them.
        if (requestCode == REQUEST_NOTIFICATION_CODE) {
            // An empty grantResults array, for example when the request was interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permissão de notificação concedida");
                Toast.makeText(this, "Notificações permitidas", Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "Permissão de notificação negada");
                Toast.makeText(this, "Você pode ativar as notificações nas configurações do app",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inicia animações de entrada na tela
     */
    public final void startEntryAnimations(TextView versionText, LinearLayout progressContainer) {
        // Offsets of 0, 200, 400 and 600 ms make the logo, tagline, version and progress area
        // appear in that order rather than all at once.
        try {
            // Animação do logo (scale in)
            if (logoImage != null) {
                Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_in);
                logoImage.startAnimation(logoAnimation);
            }

            // Animação do tagline (fade in com delay)
            if (taglineText != null) {
                Animation taglineAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                taglineAnimation.setStartOffset(200); // Delay de 200ms
                taglineText.startAnimation(taglineAnimation);
            }

            // Animação do versionText (fade in com delay)
            if (versionText != null) {
                Animation versionAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                versionAnimation.setStartOffset(400); // Delay de 400ms
                versionText.startAnimation(versionAnimation);
            }

            // Animação do progressContainer (slide up com delay)
            if (progressContainer != null) {
                Animation progressAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
                progressAnimation.setStartOffset(600); // Delay de 600ms
                progressContainer.startAnimation(progressAnimation);
            }

            Log.d(TAG, "Animações aplicadas com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao aplicar animações", e);
        }
    }

    /**
     * Stores the current day of the month, in UTC, as a string under the key "dia" in the "dia"
     * preferences file, writing only when it differs from the stored value.
     */
    public final void saveCurrentDay() {
        SharedPreferences prefs = getSharedPreferences("dia", MODE_PRIVATE);
        // The default "000" never equals the string form of a day from 1 to 31, so the first run
        // always writes.
        String savedDay = prefs.getString("dia", "000");

        // Only DAY_OF_MONTH is compared, so the 5th of one month matches the 5th of the next and
        // triggers no write; UTC keeps the value the same for all device time zones.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

        // Example: stored "4" and today 5 in UTC gives "5", which differs, so "5" is saved with
        // apply, asynchronously.
        if (!savedDay.equals(currentDay)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dia", currentDay);
            editor.apply();
        }
    }

    /**
     * Reached from the loaded-ad delay chain or the dialog. Every outcome leads to navigation:
     * showing the ad relies on the content callback, and a missing ad or a show error navigates
     * directly.
     */
    public void showInterstitialAd() {
        try {
            // Null after a load failure or after the ad was dismissed, because both callbacks
            // clear the field.
            if (interstitialAd != null) {
                Log.d(TAG, "Exibindo anúncio intersticial");
                interstitialAd.show(Splash.this);
            } else {
                Log.w(TAG, "Anúncio intersticial não disponível, navegando para MainActivity");
                // Se o anúncio não estiver disponível, navega diretamente
                navigateToMain();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao exibir anúncio intersticial", e);
            // Em caso de erro, navega diretamente
            navigateToMain();
        }
    }

    /**
     * Inicializa serviços pesados em background para não bloquear a UI
     */
    public final void initBackgroundServices(AppController appController) {
        // Runs two tasks on different executors from AppController, so Firebase initialisation and
        // font loading do not wait for each other.
        try {
            // Inicializar Firebase usando o executor do AppController
            appController.getSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseApp.initializeApp(Splash.this);
                        Log.d(TAG, "Firebase inicializado com sucesso");
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao inicializar Firebase", e);
                    }
                }
            });

            // Carregar fonte customizada usando o executor do AppController
            taglineText = findViewById(R.id.textView2);
            // The font is decoded off the UI thread, and only the setTypeface call is posted back
            // to it.
            appController.getFixedThreadPool2().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/tele.ttf");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped when the activity is finishing, because the font may
                                // finish loading after navigation has closed the splash.
                                if (taglineText != null && !isFinishing()) {
                                    taglineText.setTypeface(typeface);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao carregar fonte customizada", e);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while handing work to the executors, for example a null executor, reruns
            // both tasks on plain threads.
            Log.e(TAG, "Erro ao inicializar tarefas em background", e);
            // Fallback: inicializar com threads próprias
            initFallbackServices();
        }
    }

    /**
     * Fallback para inicializar serviços quando AppController não está disponível ou falha
     * (usa threads próprias em vez dos executores do AppController)
     */
    public final void initFallbackServices() {
        // Same two tasks as initBackgroundServices, each on a new thread. Nothing waits for them;
        // the loading sequence goes on regardless.
        try {
            // Inicializar Firebase em thread separada para não bloquear UI
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseApp.initializeApp(Splash.this);
                        Log.d(TAG, "Firebase inicializado com sucesso (fallback)");
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao inicializar Firebase (fallback)", e);
                    }
                }
            }).start();

            // Carregar fonte customizada em thread separada
            taglineText = findViewById(R.id.textView2);
            // If creating the typeface fails, the tagline simply keeps its default font.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/tele.ttf");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (taglineText != null && !isFinishing()) {
                                    taglineText.setTypeface(typeface);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao carregar fonte customizada (fallback)", e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "Erro no fallback de inicialização", e);
        }
    }

    /**
     * Every path, success, error while reading the statuses, or error starting initialisation,
     * sets adsInitFinished. That lets pollUntilReady stop early instead of waiting out its 5000 ms
     * limit.
     */
    public final void initMobileAds() {
        try {
            // Returns at once; the listener runs later, once the SDK has finished initialising.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    try {
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            try {
                                AdapterStatus status = statusMap.get(adapterClass);
                                Log.d("MyApp", String.format(
                                        "Adapter name: %s, Description: %s, Latency: %d",
                                        adapterClass, status.getDescription(), status.getLatency()));
                            } catch (Exception e) {
                                Log.w(TAG, "Erro ao processar status do adapter: " + adapterClass, e);
                            }
                        }

                        // Set only after logging each adapter's status, so the poller sees
                        // completion after the status loop.
                        adsInitFinished = true;
                        Log.d(TAG, "MobileAds inicializado com sucesso");
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar inicialização do MobileAds", e);
                        adsInitFinished = true; // Continua mesmo com erro
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Erro ao inicializar MobileAds", e);
            // Reached when initialize itself throws. Setting the flag lets the next poll run go
            // straight on to the ad loading step.
            adsInitFinished = true; // Continua mesmo com erro
        }
    }

}
