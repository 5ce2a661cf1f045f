/*
 * Runs the app's single main screen, which passes through three stages on one layout: a grid of
 * categories from a remote JSON feed, subcategory grids fetched from a category's link, and a
 * paged list or grid of audio messages for a chosen voice. Category JSON is cached in preferences
 * for an hour. A fresh cache is drawn at once and then refreshed from the network; otherwise the
 * network, and after it a fallback address, supplies the list. Shared fields such as viewState,
 * inSubcategories and the scroll bookmarks record where the user is, and onBackPressed walks back
 * through them. Ads, a launch-counted rating prompt, a promo dialog and an exit dialog sit around
 * this flow.
 */
package org.welneto.televolution;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.images.AppRotationManager;
import app.images.BannerAdLoader;
import app.images.HolidayEvents;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.welneto.televolution.adapter.Adapter_tele_1;
import org.welneto.televolution.adapter.Adapter_tele_2;
import org.welneto.televolution.adapter.CategoryRecyclerAdapter;
import org.welneto.televolution.adapter.MessageListViewAdapter;
import org.welneto.televolution.adapter.MessageRecyclerAdapter;
import org.welneto.televolution.app.AppController;
import org.welneto.televolution.model.Movie;
import org.welneto.televolution.model.Playtelemensagens;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

/**
 * The activity is also the drawer's item listener, which is why setupDrawer passes this to
 * setNavigationItemSelectedListener.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Every log call in this class uses this tag, and getLogTag hands it to the review listener
     * classes.
     */
    public static final String TAG  = "MainActivity";

    /**
     * Primary category feed. fetchCategories draws from it, while loadCategoriesFromServer only
     * refreshes the cache from it.
     */
    public static final String CATEGORIES_URL          =
            "https://files.example/cloud/Telemensagens%202017/imagens%20das%20categorias/Json/Categorias.json";
    /**
     * Requested only after a request to CATEGORIES_URL has failed, either to draw the list
     * (tryFallbackCategories) or only to refill the cache (fetchFallbackCategoriesForCache).
     */
    public static final String FALLBACK_CATEGORIES_URL =
            "https://onedrive.live.com/download?cid=YOUR_CID&resid=YOUR_RESID&authkey=YOUR_AUTHKEY";

    /**
     * Both keys live in the "categories_cache" preferences file, and saveCategoriesCache writes
     * them in one edit, so the timestamp always describes the stored JSON.
     */
    public static final String CACHED_CATEGORIES_KEY = "cached_categories_json";
    public static final String CACHE_TIMESTAMP_KEY   = "cached_categories_timestamp";

    /**
     * One hour. loadCachedCategories ignores a cache this old or older; for example, a cache saved
     * 90 minutes ago is 5,400,000 ms old, which is not below 3,600,000, so the network is used
     * instead.
     */
    public static final long CACHE_MAX_AGE_MS = 3600000L;

    /**
     * Request code passed with the storage permission request in requestStoragePermission.
     */
    public static final int STORAGE_PERMISSION_REQUEST = 112;

    /**
     * One RecyclerView serves both root categories and subcategories; resetRecycler and
     * setupCategoryRecycler swap its adapter when the level changes.
     */
    public RecyclerView categoryRecycler;
    /**
     * messageGrid and messageList are alternative hosts for the same MessageListViewAdapter;
     * gridMode decides which is visible, and the other is set to GONE.
     */
    public GridView     messageGrid;
    public ListView     messageList;

    /**
     * Both managers are created in initViews and the linear one is installed first;
     * setupCategoryRecycler later installs a new two-column GridLayoutManager of its own rather
     * than this field.
     */
    public GridLayoutManager   gridLayoutManager;
    public LinearLayoutManager linearLayoutManager;

    public CategoryRecyclerAdapter subcategoryAdapter;
    /**
     * Replaced on each setupCategoryRecycler call; search, back navigation and scroll restoring
     * all read whichever adapter is current.
     */
    public CategoryRecyclerAdapter categoryAdapter;
    public MessageRecyclerAdapter  messageRecyclerAdapter;
    /**
     * Built by setupMessageViews. Together with viewState 1 its presence makes the view-toggle
     * menu item visible.
     */
    public MessageListViewAdapter  messageListAdapter;

    public Adapter_tele_1 featuredAdapter;
    public Adapter_tele_2 secondaryAdapter;

    /**
     * Shown from onCreate onward; a tap either opens the exit dialog or runs onBackPressed,
     * depending on viewState and inSubcategories.
     */
    public FloatingActionButton backFab;
    /**
     * Holds the two voice buttons. showMessagesView makes it visible and hideVoiceButtons sets it
     * GONE after its exit animations.
     */
    public RelativeLayout       buttonsLayout;
    public RelativeLayout       mainLayout;

    public Button femaleVoiceButton;
    public Button maleVoiceButton;

    public DrawerLayout      drawerLayout;
    public NavigationView    navigationView;
    public AppRotationManager nativeAdHelper;
    public AdView            adView;
    public InterstitialAd    interstitialAd;

    /**
     * Rows for the current category or subcategory screen. buildCategoryList and
     * parseSubcategories clear and refill it, and that same list instance is passed to
     * CategoryRecyclerAdapter.
     */
    public List<Movie>               movies   = new ArrayList<>();
    /**
     * Filled and shuffled by parseMessages and cleared by loadMessagesByVoice before each request;
     * setupMessageViews gives the adapter a separate ArrayList built from it.
     */
    public ArrayList<Playtelemensagens> messages = new ArrayList<>();
    /**
     * parseMessages overwrites this for each JSON object, so after parsing it holds only the links
     * from the last object in the response.
     */
    public String[]                  messageLinks;

    /**
     * 0 while a category or subcategory grid is shown, 1 while messages for a voice are shown; the
     * options menu, search dispatch and back handling all branch on it.
     */
    public int      viewState = 0;
    /**
     * false shows messages in messageList, true in messageGrid with two columns; only
     * toggleListGrid flips it, and it survives moving between categories.
     */
    public boolean  gridMode = false;
    /**
     * parseMessages reads the "mensFem" array when this equals "feminino" and "mensMasc" for any
     * other value, including the empty default.
     */
    public String   voiceGender = "";
    /**
     * Set by openMovie from the tapped item. The voice buttons load messages from currentLink, and
     * openMessage stores the image and title fields for the player.
     */
    public String   currentLink   = "";
    public String   currentStream = "";
    public String   currentTitle  = "";
    public String   currentImage  = "";
    public String   alternateImage = "";

    /**
     * inSubcategories is set by loadSubcategories and cleared on the way back to the root;
     * subcategoryLink lets onBackPressed refetch the subcategory list, and previousTitle restores
     * its toolbar title.
     */
    public boolean inSubcategories = false;
    public String  subcategoryLink = null;
    public String  previousTitle    = null;

    /**
     * Bookmarks saved by openMovie before the grid is replaced, then read and reset to 0/null by
     * restoreCategoryScroll; the title is looked up first and the position is used only if the
     * title is not found.
     */
    public int    categoryScrollPosition  = 0;
    public String categoryScrollTitle = null;
    /**
     * Same scheme as the category bookmark, saved only when a "play" item is tapped inside a
     * subcategory grid and consumed by restoreSubcategoryScroll.
     */
    public int    subcategoryScrollPosition = 0;
    public String subcategoryScrollTitle = null;

    public Context    context;

    public boolean    adsSectionExpanded = false;
    public int        categoryOrder = 0;

    /**
     * Stays null until loadCustomFont's background load finishes; buildFeaturedHeader applies it
     * only if it is already set when the header is built.
     */
    public Typeface customTypeface = null;

    /**
     * The adaptive banner API takes a width in dp, so the pixel width is divided by density; for
     * example 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    public static AdSize getAdaptiveBannerSize(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, (int) (metrics.widthPixels / metrics.density));
    }

    /**
     * Called 300 ms after openMessage has saved its preferences. Any exception from the launch
     * becomes a toast instead of crashing the activity.
     */
    private void startPlayActivity(final Intent intent) {
        try {
            this.startActivity(intent);
        } catch (final Exception e) {
            Log.e(TAG, "Error starting Play_Tele", e);
            Toast.makeText(this, "Houve um Erro, tente outra mensagem", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Visibility is set before the animations start so the bounce is seen; the two buttons enter
     * from opposite sides over 1000 ms each.
     */
    private void animateVoiceButtonsIn() {
        this.femaleVoiceButton.setVisibility(View.VISIBLE);
        this.maleVoiceButton.setVisibility(View.VISIBLE);

        final YoYo.AnimationComposer femaleAnimation = YoYo.with(Techniques.BounceInLeft);
        femaleAnimation.duration(1000);
        femaleAnimation.playOn(this.femaleVoiceButton);

        final YoYo.AnimationComposer maleAnimation = YoYo.with(Techniques.BounceInRight);
        maleAnimation.duration(1000);
        maleAnimation.playOn(this.maleVoiceButton);
    }

    /**
     * Posted by hideVoiceButtons to run after the 700 ms fade-out has finished.
     */
    private void hideButtonsLayout() {
        this.buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Network-first path, used when loadCachedCategories finds no fresh cache or cannot parse it.
     * Success caches the array and then draws it; failure moves on to the fallback address.
     */
    public final void fetchCategories() {
        final JsonArrayRequest request =
                new JsonArrayRequest(
                        CATEGORIES_URL,
                        array -> onCategoriesLoaded(array),
                        error -> onCategoriesError(error));

        // The request joins the shared AppController queue and this method returns immediately;
        // the grid appears only when a callback runs.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * The cache is written before drawing, so the raw array is stored even if buildCategoryList
     * then stops on a JSONException.
     */
    private void onCategoriesLoaded(final JSONArray array) {
        this.saveCategoriesCache(array);
        this.buildCategoryList(array);
    }

    /**
     * Only one fallback is tried. If it also fails, onFallbackFailed shows a toast and the grid
     * stays empty.
     */
    private void onCategoriesError(final VolleyError error) {
        Log.e(TAG, "Error loading categories: " + error.getMessage());
        this.tryFallbackCategories();
    }

    /**
     * Background refresh, run after a fresh cache has already been drawn. Success only rewrites
     * the cache and does not redraw, so the newer list appears on a later resetToCategories.
     */
    public final void loadCategoriesFromServer() {
        final JsonArrayRequest request =
                new JsonArrayRequest(
                        CATEGORIES_URL,
                        array -> updateCacheInBackground(array),
                        error -> fetchFallbackCategoriesForCache(error));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * The error argument is not used. The fallback array is only saved to the cache, and a failure
     * is only logged, so the user sees nothing either way.
     */
    private void fetchFallbackCategoriesForCache(final VolleyError error) {
        final JsonArrayRequest request =
                new JsonArrayRequest(
                        FALLBACK_CATEGORIES_URL,
                        array -> saveCategoriesCache(array),
                        cacheError -> logCacheUpdateError(cacheError));

        AppController.getInstance().addToRequestQueue(request);
    }

    public static void logCacheUpdateError(final VolleyError error) {
        Log.e(TAG, "Erro ao atualizar cache: " + error.getMessage());
    }

    /**
     * Returns at once when the font is already loaded. Reading the asset happens on
     * AppController's thread pool, and the field is assigned via runOnUiThread so only the main
     * thread writes it. If the asset fails to load, the error is logged and the field stays null.
     */
    public final void loadCustomFont() {

        if (this.customTypeface != null) {
            return;
        }

        AppController.getInstance().getFixedThreadPool2().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Carregar fonte em background
                    final Typeface typeface =
                            Typeface.createFromAsset(getAssets(), "fonts/tele.ttf");

                    // Posting back keeps the write on the UI thread, where buildFeaturedHeader
                    // reads the field.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Atualizar na thread principal
                            customTypeface = typeface;

                            Log.d(TAG, "Fonte customizada carregada em background");
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "Erro ao carregar fonte customizada", e);
                }
            }
        });
    }

    /**
     * Records the "never ask" choice as a directory under the cache dir; showReviewPromptIfNeeded
     * checks for it before any other launch counting. Because it lives in the cache dir, clearing
     * the app's cache lets the prompt cycle start again. Failures are printed and ignored.
     */
    public final void markNeverAskReview() {
        try {
            final File neverAskDir =
                    new File(getCacheDir().getPath(), "/Telemensagens/nunca");

            final File parentDir = neverAskDir.getParentFile();
            if (parentDir != null) {
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
            }

            if (!neverAskDir.exists()) {
                neverAskDir.mkdirs();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the store app's market: scheme first and opens the web page when no activity handles
     * it. The second startActivity is not guarded, so a further ActivityNotFoundException reaches
     * the caller; openPartnerApp catches it.
     */
    public final void openPlayStoreFor(final String packageName) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            this.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            this.startActivity(intent);
        }
    }

    /**
     * Cancelling the feedback dialog also stops the rating prompt for good, because it marks
     * "never ask".
     */
    private void onFeedbackCancelled(final Dialog dialog, final View v) {
                dialog.dismiss();
                markNeverAskReview();
    }

    /**
     * The order of the setup calls matters. initViews must run first because later steps touch
     * categoryRecycler and backFab. setupToolbar installs the action bar that setTitleText in
     * resetToCategories relies on. loadCustomFont only starts the font load, so the first header
     * may be built without the font.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.context = this;

        this.initViews();
        this.setupToolbar();
        this.setupDrawer();
        this.loadBannerAd();
        this.setupNativeAd();
        this.setupPlaceholder();
        this.setupBackButton();
        this.attachRecyclerScrollListener();
        this.loadCustomFont();
        // Starts the first category load, from the cache if it is under an hour old and from the
        // network otherwise.
        this.resetToCategories();
        // The rating dialog is posted 3 s after onCreate from the third launch on, and the promo
        // dialog 2 s after onCreate unless it has been turned off, so both can appear in one
        // session.
        this.showReviewPromptIfNeeded();
        // The system dialog appears only when the permission has not yet been granted.
        this.requestStoragePermission();
        this.schedulePromo();
    }

    /**
     * Runs again on every invalidateOptionsMenu, which toggleListGrid, setupMessageViews and
     * onBackPressed call, so the toggle item follows viewState.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main2, menu);

        // The icon shows the mode a tap would switch to: with gridMode true it shows the list icon
        // and the title "Lista".
        final MenuItem toggleItem = menu.findItem(R.id.action_toggle_view);
        if (toggleItem != null) {
            // The toggle shows only in the message view, and only when messageListAdapter is set.
            if (this.viewState == 1 && this.messageListAdapter != null) {
                toggleItem.setVisible(true);
                toggleItem.setIcon(
                        this.gridMode ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
                toggleItem.setTitle(this.gridMode ? "Lista" : "Grid");
            } else {
                toggleItem.setVisible(false);
            }
        }

        // Assumes the menu resource contains action_search with a SearchView action view; a
        // missing item would throw a NullPointerException here.
        final SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setIconified(true);
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(final String query) {
                        // Lowercased with the device locale before any adapter sees it, so the
                        // adapters receive a lowercase query.
                        final String lowerQuery = query.toLowerCase(Locale.getDefault());

                        // Only the first non-null adapter for the current view state is filtered.
                        // At the root, categoryAdapter is normally set, so featuredAdapter is
                        // reached only when it is null.
                        if (MainActivity.this.viewState == 0) {
                            if (MainActivity.this.categoryAdapter != null) {
                                MainActivity.this.categoryAdapter.filter(lowerQuery);
                            } else if (MainActivity.this.featuredAdapter != null) {
                                MainActivity.this.featuredAdapter.filter(lowerQuery);
                            }
                        } else if (MainActivity.this.viewState == 1) {
                            if (MainActivity.this.messageListAdapter != null) {
                                MainActivity.this.messageListAdapter.filter(lowerQuery);
                            } else if (MainActivity.this.messageRecyclerAdapter != null) {
                                MainActivity.this.messageRecyclerAdapter.filter(lowerQuery);
                            } else if (MainActivity.this.secondaryAdapter != null) {
                                MainActivity.this.secondaryAdapter.filter(lowerQuery);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(final String newText) {
                        // Runs the text through the same filtering as onQueryTextSubmit, so the list
                        // narrows on every change rather than only on submit.
                        return this.onQueryTextSubmit(newText);
                    }
                });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Sends the same text as shareApp, the exit dialog's share action.
        if (id == R.id.nav_share2) {
            final String packageName = this.getApplication().getPackageName();
            final String shareBody =
                    "Telemensagens: áudio mensagens,\n"
                            + "Baixe agora o melhor aplicativo de Telemensagens, ouça e envie as melhores mensagens em áudio para quem você ama, baixe no Google Play https://play.google.com/store/apps/details?id="
                            + packageName
                            + "\n\nApple Store\nhttps://apps.apple.com/us/app/idYOUR_APP_ID";

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            this.startActivity(Intent.createChooser(intent, "Compartilhar usando..."));
            return true;
        }

        if (id == R.id.action_toggle_view) {
            if (this.viewState == 1 && this.messageListAdapter != null) {
                this.toggleListGrid();
            } else {
                Toast.makeText(
                                this,
                                "Alternar visualização disponível apenas na lista de mensagens",
                                Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        }

        if (id == R.id.nav_problem2) {
            final String packageName = this.getApplication().getPackageName();
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Relatar Problema com o App " + packageName);
            // Typing the intent as message/rfc822 points the chooser at email apps; the body is a
            // blank form with fields for the user to fill in.
            intent.setType("message/rfc822");
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Nome:\nCidade:\nTelefone para contato, ou Whatsapp:\nDigite seu problema:");
            this.startActivity(Intent.createChooser(intent, "Escolha um App de Email"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unknown ids fall through to the drawer close, and true is returned for every item. The
     * external link is started without a guard, so a device with no browser would throw here.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.nav_curtir) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example")));
        } else if (id == R.id.nav_fav) {
            this.startActivity(new Intent(this, Favoritos.class));
        } else if (id == R.id.nav_env) {
            this.startActivity(new Intent(this, Enviados.class));
        } else if (id == R.id.nav_apps) {
            this.startActivity(new Intent(this, MaisApps.class));
        }

        this.drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The same adapter instance is moved between the ListView and the GridView, so the loaded
     * pages and filter state carry over. The menu is invalidated even when no adapter exists,
     * which keeps the icon in step with gridMode.
     */
    public final void toggleListGrid() {
        this.gridMode = !this.gridMode;

        if (this.messageListAdapter != null) {
            // Tells the adapter which layout it is serving before either view binds it.
            this.messageListAdapter.setGridView(this.gridMode);

            if (this.gridMode) {
                this.messageGrid.setVisibility(View.VISIBLE);
                this.messageList.setVisibility(View.GONE);
                this.messageGrid.setAdapter(this.messageListAdapter);
                this.messageGrid.setNumColumns(2);
            } else {
                this.messageList.setVisibility(View.VISIBLE);
                this.messageGrid.setVisibility(View.GONE);
                this.messageList.setAdapter(this.messageListAdapter);
            }

            // Needed after every switch because attachMessageScrollListener only installs the
            // paging listener on the view that is visible now.
            this.attachMessageScrollListener();
        }

        this.invalidateOptionsMenu();
    }

    /**
     * Returns true as soon as a fresh cache is found and its parse has been scheduled, before the
     * parse finishes; so true means the cache will be used, not that it succeeded. A parse error
     * then falls back to fetchCategories. Example: a cache saved 20 minutes ago is 1,200,000 ms
     * old, under 3,600,000, so it is used; a missing cache or a timestamp of 0 returns false.
     */
    public final boolean loadCachedCategories() {
        try {
            final SharedPreferences prefs = this.getSharedPreferences("categories_cache", Context.MODE_PRIVATE);
            final String cachedJson = prefs.getString(CACHED_CATEGORIES_KEY, null);
            final long cacheTimestamp = prefs.getLong(CACHE_TIMESTAMP_KEY, 0);

            // Verificar se o cache existe e não expirou
            if (cachedJson != null && cacheTimestamp > 0) {
                final long cacheAge = System.currentTimeMillis() - cacheTimestamp;
                // Only an age strictly below one hour counts; an age of exactly 3,600,000 ms is
                // treated as expired.
                if (cacheAge < CACHE_MAX_AGE_MS) { // 1 hora
                    // Processar JSON em background
                    AppController.getInstance().getFixedThreadPool2().execute(new Runnable() {
                        // JSON parsing runs on the pool thread and only the drawing is posted to
                        // the UI thread; the static helpers applyCategories and
                        // fetchServerCategories are called from these inner runnables.
                        @Override
                        public void run() {
                            try {
                                final JSONArray cachedJsonArray = new JSONArray(cachedJson);

                                // Atualizar UI na thread principal
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyCategories(MainActivity.this, cachedJsonArray);
                                    }
                                });
                            } catch (final JSONException e) {
                                Log.e(TAG, "Erro ao parsear cache JSON", e);
                                // Se houver erro, carregar do servidor
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchServerCategories(MainActivity.this);
                                    }
                                });
                            }
                        }
                    });
                    // The caller then starts loadCategoriesFromServer, which refreshes the cache
                    // while the cached list is being drawn.
                    return true;
                } else {
                    // The age is logged in whole minutes; for example 5,400,000 ms gives 5,400,000
                    // / 1000 / 60 = 90.
                    Log.d(TAG, "Cache expirado, idade: " + (cacheAge / 1000 / 60) + " minutos");
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, "Erro ao carregar cache", e);
        }

        return false;
    }

    /**
     * Detaching the adapter and clearing the pool stops views built for the previous level from
     * being reused by the next adapter. clearOnScrollListeners also removes the listener added in
     * attachRecyclerScrollListener.
     */
    public final void resetRecycler() {
        if (categoryRecycler != null) {
            categoryRecycler.setAdapter(null);
            categoryRecycler.clearOnScrollListeners();
            categoryRecycler.getRecycledViewPool().clear();
        }
    }

    /**
     * Clears the subcategory state and its bookmark but keeps categoryScrollPosition and
     * categoryScrollTitle, so buildCategoryList can scroll back to the category the user left.
     */
    public final void resetToCategories() {
        this.viewState = 0;
        this.inSubcategories = false;
        this.subcategoryLink = null;
        this.previousTitle = null;
        this.subcategoryScrollPosition = 0;
        this.subcategoryScrollTitle = null;

        // Empties the list before any reload; the adapter has already been detached by
        // resetRecycler on the next line.
        this.movies.clear();

        this.resetRecycler();

        this.setTitleText("Selecionar");

        // Cache path: draw from the cache and refresh it from the server in the background.
        // Network path: fetchCategories draws from the response.
        if(this.loadCachedCategories()){

            Log.d(TAG, "Categorias carregadas do cache");

            loadCategoriesFromServer();

        }else{

            Log.d(TAG, "Carregando categorias do servidor");

            fetchCategories();

        }

    }

    /**
     * Tries three targets in turn: the market: scheme, then the https store page, then the http
     * store page. The final launch is not caught. Whichever launch succeeds, "never ask" is marked
     * afterwards, so the rating prompt does not come back.
     */
    public final void openPlayStoreListing() {
        final String packageName = this.getApplicationContext().getPackageName();

        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // These flags open the store in its own task and document, outside this activity's back
        // stack, and NO_HISTORY keeps that store screen from staying in history once the user
        // leaves it.
        marketIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            this.startActivity(marketIntent);
        } catch (final ActivityNotFoundException e) {
            final Intent intent =
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                this.startActivity(intent);
            } catch (final ActivityNotFoundException e2) {
                final Intent httpIntent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(httpIntent);
            }
        }

        // Reached only when no launch threw; an exception from the last attempt skips this mark.
        this.markNeverAskReview();
    }

    /**
     * Handles every tap on a category, a subcategory or a featured header card. The special image
     * entry goes to an external site before any state changes. Otherwise it saves the scroll
     * bookmark, rewrites the old host in the link and image, records the selection, updates the
     * title and analytics, and then branches on the stream value.
     */
    public final void openMovie(final Movie movie) {
        final String stream = movie.getStream();

        // Either check routes the item away, so a feed item titled "Imagens" also opens the site
        // instead of loading content.
        if ("dialindo".equals(stream) || "Imagens".equals(movie.getTitle())) {
            this.openPartnerSite();
            return;
        }

        // Only a tap in the root list saves its scroll position, taken before the list is replaced.
        // The cast holds for both layout managers this class installs, since GridLayoutManager
        // extends LinearLayoutManager.
        if (!this.inSubcategories && this.categoryRecycler != null && this.categoryRecycler.getLayoutManager() != null) {
            final LinearLayoutManager layoutManager =
                    (LinearLayoutManager) this.categoryRecycler.getLayoutManager();
            if (layoutManager != null) {
                // The bookmark is taken while the root grid is still attached; after the grid is
                // replaced this position would describe the wrong list.
                // findFirstVisibleItemPosition returns -1 for an empty grid, which
                // scrollToSavedCategory then skips.
                this.categoryScrollPosition =
                        layoutManager.findFirstVisibleItemPosition();
                this.categoryScrollTitle = movie.getTitle();
                Log.d(
                        TAG,
                        "Posição de scroll salva: "
                                + this.categoryScrollPosition
                                + " para categoria: "
                                + this.categoryScrollTitle);
            }
        }

        // Substituir domínio antigo pelo atual
        this.currentLink = movie.getLink1();
        // contains matches the literal host text, while replaceAll needs the dot escaped because
        // its first argument is a regex.
        if (this.currentLink != null && this.currentLink.contains("files-old.example")) {
            this.currentLink = this.currentLink.replaceAll("files-old\\.example", "files.example");
        }

        this.currentStream = movie.getStream();
        this.currentImage = movie.getImagem();
        if (this.currentImage != null && this.currentImage.contains("files-old.example")) {
            this.currentImage = this.currentImage.replaceAll("files-old\\.example", "files.example");
        }
        // Read from the same getImagem value as currentImage, so after the rewrite both fields
        // hold the same URL here.
        this.alternateImage = movie.getImagem();
        if (this.alternateImage != null && this.alternateImage.contains("files-old.example")) {
            this.alternateImage = this.alternateImage.replaceAll("files-old\\.example", "files.example");
        }
        this.currentTitle = movie.getTitle();

        this.setTitleText(this.currentTitle);

        // Track screen view with Firebase Analytics
        this.trackScreenView(this.currentTitle);

        // Only the image is written when it is non-null; apply() updates the in-memory preferences
        // at once and writes to disk asynchronously.
        final SharedPreferences.Editor generoEditor =
                this.getSharedPreferences("genero", Context.MODE_PRIVATE).edit();
        if (this.currentImage != null) {
            generoEditor.putString("imagem", this.currentImage);
        }
        generoEditor.apply();

        // "play" leads to the voice buttons and "menu" to a subcategory fetch; any other stream
        // value only updates the selection and the title.
        if ("play".equals(this.currentStream)) {

            // The subcategory bookmark is saved only when the tap came from a subcategory grid,
            // because only then will onBackPressed return to that grid.
            if (this.inSubcategories && this.categoryRecycler != null) {
                final LinearLayoutManager layoutManager =
                        (LinearLayoutManager) this.categoryRecycler.getLayoutManager();
                if (layoutManager != null) {
                    this.subcategoryScrollPosition = layoutManager.findFirstVisibleItemPosition();
                    this.subcategoryScrollTitle = movie.getTitle();
                    Log.d(
                            TAG,
                            "Posição de scroll das subcategorias salva: "
                                    + this.subcategoryScrollPosition
                                    + " para: "
                                    + this.subcategoryScrollTitle);
                }
            }

            // Only shows the voice choice; messages are requested once a voice button is tapped,
            // using currentLink.
            this.showMessagesView();

        } else if ("menu".equals(this.currentStream)) {
            // Carregar subcategorias
            this.loadSubcategories(this.currentLink);
        }
    }

    /**
     * Switches the state to the subcategory level before the request is sent, so back navigation
     * already treats the user as inside subcategories while the data loads. previousTitle keeps
     * the tapped category's title for the toolbar on the way back from messages.
     */
    public final void loadSubcategories(String link) {

        // viewState stays 0 because subcategories reuse the category grid; inSubcategories is what
        // tells the two levels apart.
        this.viewState = 0;
        this.inSubcategories = true;
        this.subcategoryLink = link;
        this.previousTitle = this.currentTitle;

        this.movies.clear();

        this.resetRecycler();
        this.backFab.setVisibility(View.VISIBLE);

        // Substituir domínio antigo pelo atual na URL
        if (link != null && link.contains("files-old.example")) {
            // Rewrites the host again, because onBackPressed can pass a stored link back in, and
            // keeps the rewritten link so a later reload uses it.
            link = link.replaceAll("files-old\\.example", "files.example");
            this.subcategoryLink = link; // Atualizar também o link salvo
        }

        // parseSubcategories fills the grid on success and onSubcategoriesError only shows a
        // toast, leaving the emptied grid in place.
        final JsonArrayRequest request =
                new JsonArrayRequest(link, array -> parseSubcategories(array), error -> onSubcategoriesError(error));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds the exit dialog at 90% of the screen width, for example 972 px on a 1080 px screen.
     * Exit finishes the activity, cancel only dismisses, more apps opens MaisApps, and share sends
     * the store text. The ad load starts here, but dialog.show() does not wait for it.
     */
    public final void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit_app);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Configurar tamanho do dialog (90% da largura da tela)
        final Window window = dialog.getWindow();
        if (window != null) {
            final int width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Container para anúncio
        final android.widget.LinearLayout adContainer = dialog.findViewById(R.id.llad);
        final ProgressBar adProgress = dialog.findViewById(R.id.pbret);
        final Button btnExit = dialog.findViewById(R.id.btn_exit_yes);
        final Button btnCancel = dialog.findViewById(R.id.btn_exit_no);
        final Button btnMoreApps = dialog.findViewById(R.id.btn_exit_more_apps);
        final TextView btnShare = dialog.findViewById(R.id.btn_exit_share);

        btnExit.setOnClickListener(v -> onExitConfirmed(dialog, v));
        btnCancel.setOnClickListener(v -> closeDialog(dialog, v));
        btnMoreApps.setOnClickListener(v -> onExitMoreAppsClicked(dialog, v));
        btnShare.setOnClickListener(v -> shareApp(v));

        // Carregar e exibir banner antes de mostrar o diálogo
        if (adContainer != null) {
            // A 300x250 ad view is created for each dialog and replaces anything left in the
            // container.
            final AdView adView = new AdView(this);
            adView.setAdUnitId("YOUR_EXIT_AD_UNIT_ID");
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE); // 300x250

            // Limpar container e adicionar o AdView
            adContainer.removeAllViews();
            adContainer.addView(adView);

            // Carregar anúncio
            adView.loadAd(new AdRequest.Builder().build());

            // Callback quando o anúncio carregar
            adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (adProgress != null) adProgress.setVisibility(View.GONE);
                            if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(final LoadAdError errorCode) {
                            // On failure the container gets a banner from BannerAdLoader instead,
                            // and the progress bar is hidden both when the ad loads and when it
                            // fails.
                            super.onAdFailedToLoad(errorCode);
                            // Fallback para smart banner
                            BannerAdLoader.loadSmartBanner(
                                    MainActivity.this,
                                    "YOUR_EXIT_AD_UNIT_ID",
                                    adContainer);
                            if (adProgress != null) adProgress.setVisibility(View.GONE);
                        }
                    });
        }

        // Mostrar diálogo
        dialog.show();
    }

    /**
     * finish() ends only this activity and runs no cleanup of its own.
     */
    private void onExitConfirmed(final Dialog dialog, final View v) {
                dialog.dismiss();
                finish();
    }

    private void onExitMoreAppsClicked(final Dialog dialog, final View v) {
                dialog.dismiss();
                final Intent intent = new Intent(MainActivity.this, MaisApps.class);
                startActivity(intent);
    }

    /**
     * The View parameter is not read; it exists so the method fits the click-listener lambda.
     */
    public static void closeDialog(final Dialog dialog, final View v) {
        dialog.dismiss();
    }


    /**
     * When the layout has no banner container, no banner is requested.
     */
    public final void loadBannerAd() {

        final LinearLayout adContainer = this.findViewById(R.id.ads_banner_container);
        if (adContainer != null) {
            BannerAdLoader.loadAdaptiveBanner(
                    this, "YOUR_BANNER_AD_UNIT_ID", adContainer);
        }
    }

    public final void setupPlaceholder() {

    }

    /**
     * nativeAdHelper stays null when the layout has no ads container, so other code must not
     * assume it is set.
     */
    public final void setupNativeAd() {
        final LinearLayout adsContainer = this.findViewById(R.id.ads_container);
        final ImageView iconView = this.findViewById(R.id.app_icon);
        final TextView headlineView = this.findViewById(R.id.ad_headline);
        final TextView bodyView = this.findViewById(R.id.ad_body);
        final Button ctaView = this.findViewById(R.id.ad_call_to_action);

        if (adsContainer != null) {
            this.nativeAdHelper = new AppRotationManager(this);
            this.nativeAdHelper.bind(adsContainer, iconView, headlineView, bodyView, ctaView);
        }
    }

    /**
     * Turns the feed array into rows. Every key is read with getString, so a missing key throws
     * JSONException, the catch logs it, and neither the grid nor the header is rebuilt, although
     * movies may already be partly filled. Titles that match today's holiday go to the header
     * instead of the grid, and one extra image entry is inserted in alphabetical position.
     */
    public final void buildCategoryList(final JSONArray array) {
        try {

            this.movies.clear();

            final ArrayList<Movie> featuredCategories = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);

                final Movie m = new Movie();
                m.setTitle(obj.getString("titulo"));
                m.setImagem(obj.getString("imagem3000"));
                m.setLink1(obj.getString("link"));
                m.setAdid(obj.getString("interad"));
                m.setGenero(obj.getString("gênero"));
                m.setStream(obj.getString("stream"));

                // Verificar se é uma categoria em destaque
                if (HolidayEvents.matchesDayEvent(m.getTitle())) {
                    // A featured category is kept out of movies, so it appears only as a header
                    // card and not in the grid below.
                    featuredCategories.add(m);
                    Log.d(TAG, "Categoria em destaque encontrada: " + m.getTitle());
                } else {
                    this.movies.add(m);
                }
            }

            // Added locally on every build, so it appears even though the feed does not contain
            // it; openMovie sends its stream value to the external site.
            final Movie imagens = new Movie();
            imagens.setTitle("Imagens");
            imagens.setImagem("https://partner.example/img/msg_6910a5913d3420.81481374.webp");
            imagens.setLink1("https://partner.example");
            imagens.setAdid("");
            imagens.setGenero("Imagens");
            imagens.setStream("dialindo");

            // Inserir antes da primeira categoria cuja inicial vem depois de 'I'
            int insertPosition = 0;
            // Finds the first title whose uppercased first character has a code above 'I'. For
            // example, with "Amor", "Boa noite", "Mãe", index 2 ('M') stops the loop and the entry
            // goes in at 2. Characters are compared by code, so an uppercase accented letter such
            // as 'Á' also counts as after 'I'.
            for (int i = 0; i < this.movies.size(); i++) {
                final Movie existingMovie = this.movies.get(i);
                final String existingTitle = existingMovie.getTitle();

                if (existingTitle != null && !existingTitle.isEmpty()) {
                    final char firstChar = Character.toUpperCase(existingTitle.charAt(0));
                    if (firstChar > 'I') {
                        insertPosition = i;
                        break;
                    }
                }
                // Set on every pass that does not break, so when no title passes 'I' the entry
                // goes at the end, and an empty list gives position 0. Null or empty titles are
                // passed over.
                insertPosition = i + 1;
            }

            // Inserir a categoria "Imagens" na posição calculada
            this.movies.add(insertPosition, imagens);
            Log.d(TAG, "Categoria 'Imagens' inserida na posição: " + insertPosition);

            // The order is required: setupFeaturedHeader needs the new categoryAdapter, and the
            // scroll restore must come after the header so its +1 offset applies.
            this.setupCategoryRecycler(this.movies);
            this.setupFeaturedHeader(featuredCategories);
            this.scrollToSavedCategory();

        } catch (final JSONException e) {
            Log.e(TAG, "Error parsing categories", e);
        }
    }

    /**
     * Must run after setupCategoryRecycler. An empty or null list removes any header, otherwise a
     * newly built header replaces it; if the adapter is null the header is only logged as lost.
     */
    public final void setupFeaturedHeader(final List<Movie> featuredItems) {
        Log.d(TAG, "setupFeaturedCategories chamado com " + (featuredItems != null ? featuredItems.size() : 0) + " itens");

        if (featuredItems == null || featuredItems.isEmpty()) {
            Log.d(TAG, "Nenhuma categoria em destaque encontrada");
            // Remover header se existir
            if (this.categoryAdapter != null) {
                this.categoryAdapter.setHeaderView(null);
            }
            return;
        }

        // Criar o header view
        final View headerView = this.buildFeaturedHeader(featuredItems);

        // Adicionar o header ao adapter
        if (this.categoryAdapter != null) {
            this.categoryAdapter.setHeaderView(headerView);
            Log.d(TAG, "Header adicionado ao adapter");
        } else {
            Log.e(TAG, "categoryRecyclerAdapter é null! Não foi possível adicionar header.");
        }
    }

    /**
     * Builds the header in code: a bold title, then a horizontal row 180 dp tall of cards with a
     * fixed width of 280 dp and 6 dp margins on both sides. At density 3 each card is 840 px wide
     * with 18 px margins, so a 1080 px screen fits one card fully. Each card opens its category
     * through openMovie.
     */
    public final View buildFeaturedHeader(final List<Movie> featuredItems) {
        // Criar container para o header
        final LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dp values in this method are converted to pixels by multiplying by density; 12 dp at
        // density 2 gives 24 px of bottom padding.
        headerContainer.setPadding(0, 0, 0, (int) (12 * this.getResources().getDisplayMetrics().density));

        // Título "Em Destaque" ou nome do feriado
        final TextView titleView = new TextView(this);
        titleView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setTextSize(18);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setTextColor(0xFF212121);
        titleView.setPadding(
                (int) (8 * this.getResources().getDisplayMetrics().density),
                0,
                (int) (8 * this.getResources().getDisplayMetrics().density),
                (int) (8 * this.getResources().getDisplayMetrics().density));

        // Obter evento do dia
        final List<String> dayEvents = HolidayEvents.getDayEvents();
        // Uses only the first event of the day. Its first character is uppercased, which assumes
        // that event string is not empty, since substring(0, 1) throws on an empty string.
        if (!dayEvents.isEmpty()) {
            final String dayEvent = dayEvents.get(0);
            final String formattedEvent =
                    dayEvent.substring(0, 1).toUpperCase() + dayEvent.substring(1);
            titleView.setText("🎉 " + formattedEvent);
        } else {
            titleView.setText("🎉 Em Destaque");
        }

        headerContainer.addView(titleView);

        // Container horizontal para os cards
        final LinearLayout cardsContainer = new LinearLayout(this);
        cardsContainer.setOrientation(LinearLayout.HORIZONTAL);
        cardsContainer.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (180 * this.getResources().getDisplayMetrics().density)));
        cardsContainer.setGravity(android.view.Gravity.CENTER);
        cardsContainer.setPadding(
                (int) (8 * this.getResources().getDisplayMetrics().density),
                0,
                (int) (8 * this.getResources().getDisplayMetrics().density),
                0);

        // Adicionar cards de cada categoria em destaque
        final LayoutInflater inflater = LayoutInflater.from(this);

        // Largura fixa de 280dp por card
        final int baseCardWidth = (int) (280 * this.getResources().getDisplayMetrics().density);
        // The margin goes on both sides of each card, so each card takes 292 dp of row width in
        // total.
        final int cardMargin = (int) (6 * this.getResources().getDisplayMetrics().density);

        for (int i = 0; i < featuredItems.size(); i++) {
            final Movie item = featuredItems.get(i);
            final View cardView =
                    inflater.inflate(R.layout.row_categ_featured, cardsContainer, false);

            final LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(
                            baseCardWidth,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            cardParams.setMargins(cardMargin, 0, cardMargin, 0);
            cardView.setLayoutParams(cardParams);

            final ImageView imageView = cardView.findViewById(R.id.thumb);
            final TextView titleTextView = cardView.findViewById(R.id.title);

            // Definir título
            if (titleTextView != null) {
                titleTextView.setText(item.getTitle());
                // Aplicar fonte customizada se estiver disponível
                if (this.customTypeface != null) {
                    // Applied only if the background font load has already finished; headers built
                    // earlier keep the default font.
                    titleTextView.setTypeface(this.customTypeface);
                }
            }

            // Carregar imagem
            if (imageView != null) {
                String imageUrl = item.getImagem();

                // Substituir domínio antigo pelo atual (se houver)
                try {
                    // The same old-to-new host rewrite as in openMovie, because header items skip
                    // openMovie until they are tapped.
                    if (imageUrl != null && imageUrl.contains("files-old.example")) {
                        imageUrl = imageUrl.replaceAll("files-old\\.example", "files.example");
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                final DrawableCrossFadeFactory crossFadeFactory =
                        new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

                // Se imageUrl é válida, carregar diretamente
                if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.trim().isEmpty()) {
                    // A blank or whitespace-only URL goes straight to the default image; otherwise
                    // the trimmed URL is loaded with a 30% thumbnail first, and the nested request
                    // loads the default image if it fails. DiskCacheStrategy.ALL keeps both the
                    // source and the resized image on disk.
                    Glide.with(this)
                            .load(imageUrl.trim())
                            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .thumbnail(0.3f)
                            .error(
                                    Glide.with(this)
                                            .load("https://files.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg")
                                            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .centerCrop())
                            .into(imageView);
                } else {
                    // Fallback direto se imageUrl não é válida
                    Glide.with(this)
                            .load(
                                    "https://files.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg")
                            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .into(imageView);
                }
            }

            // Click listener para abrir a categoria
            cardView.setOnClickListener(v -> openMovie(item));

            // The card must be added to the row; inflating with attachToRoot false does not attach
            // it.
            cardsContainer.addView(cardView);
        }

        headerContainer.addView(cardsContainer);

        return headerContainer;
    }

    /**
     * Each call makes a new adapter, so any header attached earlier is dropped until
     * setupFeaturedHeader adds one again. The span lookup gives view type 0 both columns and every
     * other type one, and every failure path falls back to one column so layout cannot crash
     * there.
     */
    public final void setupCategoryRecycler(final List<Movie> movies) {
        Log.d(
                TAG,
                "setupCategoryRecyclerView - Configurando categorias. Total: " + movies.size());

        // Showing the grid and hiding both message views here is what lets onBackPressed and the
        // subcategory load switch back from the message screen.
        this.categoryRecycler.setVisibility(View.VISIBLE);

        if (this.messageGrid != null) {
            this.messageGrid.setVisibility(View.GONE);
            Log.d(TAG, "GridView ocultado");
        }
        if (this.messageList != null) {
            this.messageList.setVisibility(View.GONE);
            Log.d(TAG, "ListView ocultado");
        }

        // The adapter receives the caller's list, which is the shared movies field, so a later
        // movies.clear() affects the list this adapter was given.
        this.categoryAdapter = new CategoryRecyclerAdapter(this, movies);

        // Criar GridLayoutManager com 2 colunas
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

        // Configurar SpanSizeLookup para que itens full-width ocupem 2 colunas
        gridLayoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    // Reads the categoryAdapter field rather than a captured local, so the lookup
                    // always consults the newest adapter, even one created by a later call.
                    @Override
                    public int getSpanSize(final int position) {
                        try {
                            // Verificar se o adapter está inicializado
                            if (MainActivity.this.categoryAdapter == null) {
                                // RecyclerView can ask for spans while the adapter is being
                                // replaced, so each guard answers 1 instead of throwing.
                                return 1;
                            }

                            // Verificar se a posição é válida
                            if (position < 0) {
                                return 1;
                            }

                            // Verificar se o adapter não está vazio
                            int itemCount;
                            try {
                                itemCount = MainActivity.this.categoryAdapter.getItemCount();
                            } catch (final Exception e) {
                                Log.e(TAG, "Erro ao obter itemCount em getSpanSize", e);
                                return 1;
                            }

                            // Verificar se a posição está dentro do range válido
                            if (position >= itemCount) {
                                // Positions at or beyond the item count are logged and get one
                                // column; for example position 12 with 12 items takes this branch.
                                Log.w(
                                        TAG,
                                        "getSpanSize: posição "
                                                + position
                                                + " >= itemCount "
                                                + itemCount);
                                return 1;
                            }

                            // Tentar obter o viewType com tratamento de exceção
                            try {
                                // Only the type the adapter reports as 0 is stretched across both
                                // columns; every other type gets a single column.
                                final int viewType =
                                        MainActivity.this.categoryAdapter.getItemViewType(position);
                                // viewType 0 ocupa toda a largura (2 colunas), senão 1 coluna
                                return viewType == 0 ? 2 : 1;
                            } catch (final Exception e) {
                                Log.e(
                                        TAG,
                                        "Erro ao obter viewType em getSpanSize para posição: " + position,
                                        e);
                                return 1;
                            }
                        } catch (final Exception e) {
                            // Fallback: retornar 1 coluna em caso de qualquer erro
                            Log.e(TAG, "Erro geral em getSpanSize para posição: " + position, e);
                            return 1;
                        }
                    }
                });

        this.categoryRecycler.setLayoutManager(gridLayoutManager);
        this.categoryRecycler.setAdapter(this.categoryAdapter);

        // The click listener is set after setAdapter, so there is no item click handling in
        // between.
        this.categoryAdapter.setOnItemClickListener((movie, position) -> openMovie(movie));
    }

    public final void setupBackButton() {
        this.backFab.setOnClickListener(v -> onBackClicked(v));
        this.backFab.setVisibility(View.VISIBLE);
    }

    /**
     * At the root grid with no subcategory open, the button opens the exit dialog directly.
     * Anywhere else it delegates to onBackPressed, which also closes an open drawer before doing
     * anything else.
     */
    private void onBackClicked(final View v) {
        // Se estiver na tela principal sem subcategorias, mostra o dialog de saída
        if (this.viewState == 0 && !this.inSubcategories) {
            this.showExitDialog();
        } else {
            // Caso contrário, volta normalmente (onBackPressed)
            this.onBackPressed();
        }
    }

    /**
     * Called once parseMessages has filled messages. The adapter gets a separate ArrayList, so the
     * later messages.clear() in loadMessagesByVoice does not empty the list on screen. The adapter
     * is bound to whichever view gridMode selects, the paging listener goes on that view, and the
     * menu is rebuilt so the toggle appears.
     */
    private void setupMessageViews() {
        Log.d(TAG, "=== INICIANDO CONFIGURAÇÃO DE MENSAGENS ===");
        Log.d(TAG, "Total de mensagens: " + this.messages.size());
        Log.d(TAG, "Modo grid: " + this.gridMode);
        Log.d(TAG, "RecyclerView existe: " + (this.categoryRecycler != null));
        Log.d(TAG, "GridView existe: " + (this.messageGrid != null));
        Log.d(TAG, "ListView existe: " + (this.messageList != null));

        final ArrayList<Playtelemensagens> allMessages = new ArrayList<>(this.messages);
        this.messageListAdapter = new MessageListViewAdapter(this, allMessages);
        this.messageListAdapter.setOnItemClickListener(
                (message, position) -> MainActivity.this.openMessage(message));
        // Paging is turned on before the adapter is bound, so the first bind shows only the first
        // page; the scroll listener then asks for more.
        this.messageListAdapter.enablePagination();
        this.messageListAdapter.setGridView(this.gridMode);

        Log.d(TAG, "Adapter criado com " + this.messageListAdapter.getCount() + " itens");

        // This block mirrors toggleListGrid: the chosen view gets the adapter, and the grid always
        // uses two columns.
        if (this.gridMode) {
            Log.d(TAG, "Configurando GridView");
            this.messageGrid.setVisibility(View.VISIBLE);
            this.messageList.setVisibility(View.GONE);
            this.messageGrid.setAdapter(this.messageListAdapter);
            this.messageGrid.setNumColumns(2);
            Log.d(TAG, "GridView VISÍVEL com " + this.messageGrid.getAdapter().getCount() + " itens");
        } else {
            Log.d(TAG, "Configurando ListView");
            this.messageList.setVisibility(View.VISIBLE);
            this.messageGrid.setVisibility(View.GONE);
            this.messageList.setAdapter(this.messageListAdapter);
            Log.d(TAG, "ListView VISÍVEL com " + this.messageList.getAdapter().getCount() + " itens");
        }

        this.attachMessageScrollListener();

        this.backFab.setVisibility(View.VISIBLE);
        // With viewState 1 and messageListAdapter now set, the rebuilt menu shows the list/grid
        // toggle.
        this.invalidateOptionsMenu();

        Log.d(TAG, "=== CONFIGURAÇÃO DE MENSAGENS CONCLUÍDA ===");
    }

    public final void setupMessageListView() {
        Log.d(TAG, "setupMessageListView - GridView e ListView já existem no XML");
    }

    /**
     * Only the visible view gets a listener, which is why toggleListGrid calls this again after
     * each switch. The next page is requested when the last visible row is within 10 of the end,
     * for example first 42 + visible 8 = 50 ≥ 60 − 10. onScroll also fires on layout, so a short
     * list, for example 12 rows with 8 visible, asks for another page at once.
     */
    public final void attachMessageScrollListener() {
        if (this.gridMode && this.messageGrid != null) {
            this.messageGrid.setOnScrollListener(
                    new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(
                                final AbsListView view,
                                final int firstVisibleItem,
                                final int visibleItemCount,
                                final int totalItemCount) {
                            if (MainActivity.this.messageListAdapter != null
                                    && MainActivity.this.messageListAdapter.hasMorePages()) {

                                // This can fire on many scroll callbacks in a row; hasMorePages is
                                // the only stop once the last page has been loaded.
                                if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
                                    MainActivity.this.messageListAdapter.loadNextPage();
                                }
                            }
                        }

                        @Override
                        public void onScrollStateChanged(final AbsListView view, final int scrollState) {}
                    });
        } else if (!this.gridMode && this.messageList != null) {
            this.messageList.setOnScrollListener(
                    new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(
                                final AbsListView view,
                                final int firstVisibleItem,
                                final int visibleItemCount,
                                final int totalItemCount) {
                            if (MainActivity.this.messageListAdapter != null
                                    && MainActivity.this.messageListAdapter.hasMorePages()) {

                                if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
                                    MainActivity.this.messageListAdapter.loadNextPage();
                                }
                            }
                        }

                        @Override
                        public void onScrollStateChanged(final AbsListView view, final int scrollState) {}
                    });
        }
    }

    /**
     * Switches to the message state before the request goes out and hides the grid at once, so the
     * screen is empty until the response arrives. Messages come from the tapped category's link,
     * filtered by voice in parseMessages.
     */
    public final void loadMessagesByVoice(final String link, final String voice) {
        this.viewState = 1;
        this.voiceGender = voice;

        this.categoryRecycler.setVisibility(View.GONE);
        this.setTitleText(this.currentTitle + " - " + this.voiceGender);

        final SharedPreferences prefs = this.getSharedPreferences("genero", Context.MODE_PRIVATE);

        // Stores a display label: "feminino" gives "Voz Feminina" and any other value gives "Voz
        // Masculina".
        prefs.edit()
                .putString("genero", "Voz " + (voice.equals("feminino") ? "Feminina" : "Masculina"))
                .apply();

        // Cleared before the request so that a slow response cannot be mixed with messages from
        // the previous voice or category.
        this.messages.clear();

        final JsonArrayRequest request =
                new JsonArrayRequest(link, array -> parseMessages(array), error -> onMessagesError(error));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Each object in the response adds the entries of its voice array; a missing array throws, so
     * the catch drops the whole response and setupMessageViews never runs. Entries are skipped
     * when the raw link or its decoded name contains U+FFFD or the name cannot be decoded. All
     * kept messages are then shuffled.
     */
    private void parseMessages(final JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);

                // Escolher array baseado na voz selecionada
                final JSONArray msgArr;
                if (this.voiceGender.equals("feminino")) {
                    msgArr = obj.getJSONArray("mensFem");
                } else {
                    msgArr = obj.getJSONArray("mensMasc");
                }

                // Filtrar mensagens corrompidas
                final ArrayList<String> validMessages = new ArrayList<>();

                for (int j = 0; j < msgArr.length(); j++) {
                    final String rawMessage = msgArr.getString(j);

                    // Pular mensagens com caracteres corrompidos
                    if (this.isCorruptText(rawMessage)) {
                        // The raw link is checked before decoding because extractMessageName
                        // checks only the decoded name.
                        continue;
                    }

                    // Extrair nome da mensagem
                    final String extractedName = this.extractMessageName(rawMessage);

                    // Pular mensagens corrompidas ou inválidas
                    if (extractedName == null || this.isCorruptText(extractedName)) {
                        // extractMessageName returns null for empty links, bad percent escapes and
                        // corrupt names; such entries are dropped and the link is not kept.
                        continue;
                    }

                    // Adicionar apenas mensagens válidas
                    validMessages.add(rawMessage);
                }

                // Converter de volta para array
                this.messageLinks = validMessages.toArray(new String[validMessages.size()]);

                // Only the links kept from the current object are appended here, so messages
                // gathers entries from every object.
                for (final String msg : this.messageLinks) {
                    this.messages.add(new Playtelemensagens(msg));
                }
            }

            // Shuffles the combined list, so each load of the same category shows the messages in
            // a new order.
            Collections.shuffle(this.messages);

            // runOnUiThread runs the call immediately when already on the UI thread and posts it
            // otherwise.
            this.runOnUiThread(() -> MainActivity.this.setupMessageViews());

        } catch (final JSONException e) {
            Log.e(TAG, "Error parsing messages", e);
        }
    }

    private void onMessagesError(final VolleyError error) {
        Log.e(TAG, "Error loading messages: " + error.getMessage());
        Toast.makeText(this, "Erro ao carregar mensagens", Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the chosen link, images and title to the "msgs" preferences and starts Play_Tele 300
     * ms later. imagem2 falls back to currentImage when alternateImage is null. Any exception
     * while preparing becomes a toast.
     */
    public final void openMessage(final Playtelemensagens message) {
        try {
            final String messageLink = message.getLink();

            final SharedPreferences prefs =
                    this.getApplicationContext().getSharedPreferences("msgs", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = prefs.edit();

            // A Handler made with no arguments uses the current thread's looper, here the main
            // thread, so the launch runs on the UI thread.
            final Handler handler = new Handler();

            editor.putString("link", messageLink);
            editor.putString("imagem", this.currentImage);
            editor.putString("imagem2", this.alternateImage != null ? this.alternateImage : this.currentImage);
            editor.putString("titulo", this.currentTitle);
            editor.apply();

            final Intent playIntent = new Intent(this, Play_Tele.class);

            // apply() has already updated the in-memory preferences, so the launched screen can
            // read these values right away even if the disk write is still pending.
            handler.postDelayed(
                    () -> MainActivity.this.startPlayActivity(playIntent),
                    300);

        } catch (final Exception e) {
            Log.e(TAG, "Error opening message", e);
            Toast.makeText(this, "Houve um Erro, tente outra mensagem", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The buttons slide out in opposite directions while the layout fades for 700 ms; the layout
     * is set to GONE at 750 ms, just after those animations end.
     */
    public final void hideVoiceButtons() {
        final YoYo.AnimationComposer femaleAnimation = YoYo.with(Techniques.SlideOutRight);
        femaleAnimation.duration(700);
        femaleAnimation.playOn(this.femaleVoiceButton);

        final YoYo.AnimationComposer maleAnimation = YoYo.with(Techniques.SlideOutLeft);
        maleAnimation.duration(700);
        maleAnimation.playOn(this.maleVoiceButton);

        final YoYo.AnimationComposer layoutAnimation = YoYo.with(Techniques.FadeOut);
        layoutAnimation.duration(700);
        layoutAnimation.playOn(this.buttonsLayout);

        new Handler().postDelayed(() -> hideButtonsLayout(), 750);
    }

    /**
     * Only a toast is shown. inSubcategories is already true with an empty grid, so back returns
     * to the root through onBackPressed's subcategory branch.
     */
    private void onSubcategoriesError(final VolleyError error) {
        Log.e(TAG, "Error loading subcategories: " + error.getMessage());
        this.runOnUiThread(() -> showSubcategoryRetryError());
    }

    private void showSubcategoryRetryError() {
         Toast.makeText(this, "Erro ao carregar subcategorias", Toast.LENGTH_SHORT).show();
    }

    /**
     * titulo, link, gênero and stream are required, and a missing one stops parsing after some
     * rows have been added. The image comes from imagem3000 first, then imagem, and is left unset
     * if neither exists; interad is optional. The new adapter gets no header.
     */
    private void parseSubcategories(final JSONArray array) {
        try {
            this.movies.clear();

            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);

                final Movie m = new Movie();
                m.setTitle(obj.getString("titulo"));
                m.setLink1(obj.getString("link"));
                m.setGenero(obj.getString("gênero"));
                m.setStream(obj.getString("stream"));

                // Priorizar imagem3000, fallback para imagem
                if (obj.has("imagem3000")) {
                    // has() is checked first because getString would throw on a missing key and
                    // end parsing for every row.
                    m.setImagem(obj.getString("imagem3000"));
                } else if (obj.has("imagem")) {
                    m.setImagem(obj.getString("imagem"));
                }

                // Adicionar campo adid se presente
                if (obj.has("interad")) {
                    m.setAdid(obj.getString("interad"));
                }

                this.movies.add(m);
            }

            // The grid is rebuilt from movies and then the subcategory bookmark, if any, is
            // restored after its 500 ms delay.
            this.runOnUiThread(() -> {
                this.setupCategoryRecycler(this.movies);
                this.scrollToSavedSubcategory();
            });

            Log.d(TAG, "Subcategorias carregadas: " + this.movies.size());

        } catch (final JSONException e) {
            Log.e(TAG, "Error parsing subcategories", e);
            this.runOnUiThread(() ->
                    Toast.makeText(this, "Erro ao carregar subcategorias", Toast.LENGTH_SHORT)
                            .show());
        }
    }

    // ==================== VOZ ====================

    private void onFemaleVoiceClicked(final View v) {
        // Uses currentLink from openMovie, which already has the old host rewritten;
        // loadMessagesByVoice sets voiceGender again from its argument.
        this.voiceGender = "feminino";
        this.loadMessagesByVoice(this.currentLink, "feminino");
        this.hideVoiceButtons();
    }

    private void onMaleVoiceClicked(final View v) {
        this.voiceGender = "masculino";
        this.loadMessagesByVoice(this.currentLink, "masculino");
        this.hideVoiceButtons();
    }

    public final void showMessagesView() {
        // The layout must be visible before its fade-in starts; the voice buttons bounce in 500 ms
        // later, near the end of the 700 ms fade.
        this.buttonsLayout.setVisibility(View.VISIBLE);

        final YoYo.AnimationComposer fadeInAnimation = YoYo.with(Techniques.FadeIn);
        fadeInAnimation.duration(700);
        fadeInAnimation.playOn(this.buttonsLayout);

        new Handler()
                .postDelayed(
                        () -> animateVoiceButtonsIn(),
                        500);

        // Listeners are set again on each call, each replacing the previous one on the same
        // button.
        this.femaleVoiceButton.setOnClickListener(v -> onFemaleVoiceClicked(v));
        this.maleVoiceButton.setOnClickListener(v -> onMaleVoiceClicked(v));
    }

    // ==================== FALLBACK E CACHE ====================

    public final void tryFallbackCategories() {
        // Reached only after fetchCategories has failed. Success is handled like the primary
        // source, saved and then drawn; failure shows a toast.
        final JsonArrayRequest request =
                new JsonArrayRequest(
                        FALLBACK_CATEGORIES_URL,
                        array -> onFallbackCategories(array),
                        error -> onFallbackFailed(error));

        AppController.getInstance().addToRequestQueue(request);
    }

    private void onFallbackCategories(final JSONArray array) {
        this.saveCategoriesCache(array);
        this.buildCategoryList(array);
    }

    private void onFallbackFailed(final VolleyError error) {
       Log.e(TAG, "Error loading fallback categories: " + error.getMessage());
       Toast.makeText(this, "Erro ao carregar categorias", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the whole array as one JSON string with the current time. apply() writes
     * asynchronously, and any exception is logged, leaving the previous cache unchanged.
     */
    public final void saveCategoriesCache(final JSONArray array) {
        try {
            final SharedPreferences prefs =
                    this.getSharedPreferences("categories_cache", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = prefs.edit();

            editor.putString(CACHED_CATEGORIES_KEY, array.toString());

            editor.putLong(CACHE_TIMESTAMP_KEY, System.currentTimeMillis());

            editor.apply();

            Log.d(TAG, "Categorias salvas no cache");

        } catch (final Exception e) {
            Log.e(TAG, "Erro ao salvar cache", e);
        }
    }

    /**
     * Saves the refreshed array without redrawing, so the grid on screen keeps its cached data
     * until the next resetToCategories.
     */
    private void updateCacheInBackground(final JSONArray array) {
        this.saveCategoriesCache(array);
        Log.d(TAG, "Cache atualizado em background");
    }

    /**
     * The toggle ties the toolbar's drawer button to the drawer, and syncState sets the indicator
     * to match the drawer's current state.
     */
    public final void setupDrawer() {
        this.drawerLayout = this.findViewById(R.id.drawer_layout);

        final Toolbar toolbar = this.findViewById(R.id.toolbar);

        final androidx.appcompat.app.ActionBarDrawerToggle toggle =
                new androidx.appcompat.app.ActionBarDrawerToggle(
                        this,
                        this.drawerLayout,
                        toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

        this.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        this.navigationView = this.findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);
    }

    public final void setupToolbar() {
        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        // Must run before setTitleText is first used, because setTitleText does nothing while
        // getSupportActionBar() returns null.
        this.setSupportActionBar(toolbar);
    }

    /**
     * Looks up every view the other methods touch, so it must run before them. The grid starts
     * with the linear manager until setupCategoryRecycler installs a grid manager.
     */
    public final void initViews() {
        this.categoryRecycler = this.findViewById(R.id.recycler_view);
        this.messageGrid = this.findViewById(R.id.grid_view_messages);
        this.messageList = this.findViewById(R.id.list_view_messages);
        this.buttonsLayout = this.findViewById(R.id.relbt);
        this.mainLayout = this.findViewById(R.id.relgeral);
        this.backFab = this.findViewById(R.id.fabback);
        this.femaleVoiceButton = this.findViewById(R.id.btvf);
        this.maleVoiceButton = this.findViewById(R.id.btvm);

        this.linearLayoutManager = new LinearLayoutManager(this);
        this.gridLayoutManager = new GridLayoutManager(this, 2);

        this.categoryRecycler.setLayoutManager(this.linearLayoutManager);
        this.categoryRecycler.setHasFixedSize(true);

        Log.d(TAG, "Views inicializadas: RecyclerView, GridView, ListView");
    }

    /**
     * Asks only when the permission is not yet granted, using request code 112.
     */
    public final void requestStoragePermission() {
        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    public final void attachRecyclerScrollListener() {
        this.categoryRecycler.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {}
                });
    }

    /**
     * Opens the site over plain http; a failure to launch is logged and shown as a toast.
     */
    public final void openTelemensagensSite() {
        try {
            final Intent openWeb =
                    new Intent(
                            Intent.ACTION_VIEW, Uri.parse("http://partner.example/telemensagens"));
            this.startActivity(openWeb);
            Log.d(TAG, "Abrindo site Telemensagens: http://partner.example/telemensagens");
        } catch (final Exception e) {
            Log.e(TAG, "Error opening Telemensagens website", e);
            Toast.makeText(this, "Erro ao abrir o site", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // currentTitle starts as "" and becomes null only when a tapped item has no title; this
        // default keeps a name in the analytics event.
        if (this.currentTitle == null) {
            this.currentTitle = "MainActivity";
        }
        this.trackScreenView(this.currentTitle);
    }

    /**
     * Logs a "screen_view" event with the given name and this class's simple name. Any exception
     * is logged and swallowed, so analytics never stops navigation.
     */
    public final void trackScreenView(final String screenName) {
        try {
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            final Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            bundle.putString("screen_class", this.getClass().getSimpleName());
            firebaseAnalytics.logEvent("screen_view", bundle);
            Log.d(TAG, "Firebase Analytics: Screen view tracked - " + screenName);
        } catch (final Exception e) {
            Log.e(TAG, "Error tracking screen view with Firebase Analytics", e);
        }
    }

    /**
     * Nothing happens when getSupportActionBar() returns null; any exception is logged.
     */
    public final void setTitleText(final String text) {
        try {
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(text);
            }
        } catch (final Exception e) {
            Log.e(TAG, "Error updating title", e);
        }
    }

    /**
     * Same share text as the menu's share item, sent through a chooser as plain text.
     */
    private void shareApp(final View v) {
        final String packageName = this.getApplication().getPackageName();
        final String shareBody =
                "Telemensagens: áudio mensagens,\n"
                        + "Baixe agora o melhor aplicativo de Telemensagens, ouça e envie as melhores mensagens em áudio para quem você ama, baixe no Google Play https://play.google.com/store/apps/details?id="
                        + packageName
                        + "\n\nApple Store\nhttps://apps.apple.com/us/app/idYOUR_APP_ID";

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        this.startActivity(Intent.createChooser(intent, "Compartilhar usando..."));
    }

    public final void openPartnerSite() {
        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example")));
            Log.d(TAG, "Abrindo site Parceiro: https://partner.example");
        } catch (final Exception e) {
            Log.e(TAG, "Error opening Parceiro website", e);
            Toast.makeText(this, "Erro ao abrir o site", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the app's launch activity when it is installed and its store page otherwise; any
     * exception, including one from openPlayStoreFor's web fallback, becomes a toast.
     */
    public final void openPartnerApp() {
        try {
            final String partnerPackage = "com.dialindo.telemensagens";

            final android.content.pm.PackageManager pm = getPackageManager();
            final Intent launchIntent = pm.getLaunchIntentForPackage(partnerPackage);

            if (launchIntent != null) {
                // App instalado, abrir normalmente
                startActivity(launchIntent);
                Log.d(TAG, "Abrindo app Parceiro Telemensagens");
            } else {
                // App não está instalado, abrir na Play Store
                openPlayStoreFor(partnerPackage);
                Log.d(TAG, "App não instalado, abrindo Play Store");
            }
        } catch (final Exception e) {
            Log.e(TAG, "Error opening Parceiro app", e);
            Toast.makeText(this, "Erro ao abrir o app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts launches with marker directories unless the "never ask" marker exists. The first
     * launch creates aval, the second creates aval2, and the third and every later launch posts
     * the star dialog 3 s after onCreate. Only a decline, a store visit or a feedback action stops
     * it.
     */
    public final void showReviewPromptIfNeeded() {
        final File neverDir = new File(this.getCacheDir().getPath(), "/Telemensagens/nunca");
        if (!neverDir.exists()) {
            final File avalDir = new File(this.getCacheDir().getPath(), "/Telemensagens/aval");
            if (!avalDir.exists()) {
                avalDir.mkdirs();
            } else {
                final File aval2Dir = new File(this.getCacheDir().getPath(), "/Telemensagens/aval2");
                if (!aval2Dir.exists()) {
                    aval2Dir.mkdirs();
                } else {
                    // Agendar diálogo de avaliação
                    new Handler()
                            .postDelayed(
                                    () -> MainActivity.this.showStarRatingDialog(),
                                    3000);
                }
            }
        }
    }

    /**
     * Static bridge that lets ReviewFlowListener mark "never ask" once a review flow completes.
     */
    public static void completeReviewFlow(MainActivity activity) {
        activity.markNeverAskReview();
    }

    /**
     * The label and the continue button change only through the rating listener. "Later" just
     * dismisses, so the dialog returns on the next launch.
     */
    public final void showStarRatingDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_stars);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Configurar tamanho do dialog
        final Window window = dialog.getWindow();
        if (window != null) {
            final int width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final RatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        final TextView ratingText = dialog.findViewById(R.id.rating_text);
        final AppCompatButton btnContinue = dialog.findViewById(R.id.btn_continue);
        final AppCompatButton btnLater = dialog.findViewById(R.id.btn_later);

        ratingBar.setOnRatingBarChangeListener(
                (changedBar, rating, fromUser) ->
                        updateRatingLabel(ratingText, btnContinue, changedBar, rating, fromUser));

        btnContinue.setOnClickListener(v -> onRatingSubmitted(ratingBar, dialog, v));
        btnLater.setOnClickListener(v -> closeDialogSimple(dialog, v));

        dialog.show();
    }

    /**
     * Contacting support or cancelling both stop the rating prompt; the contact path marks it only
     * if the email chooser opens.
     */
    public final void showFeedbackDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_feedback);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Configurar tamanho do dialog
        final Window window = dialog.getWindow();
        if (window != null) {
            final int width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final AppCompatButton btnSendFeedback =
                dialog.findViewById(R.id.btn_contact_support);
        final AppCompatButton btnCancelFeedback =
                dialog.findViewById(R.id.btn_cancel_feedback);

        btnSendFeedback.setOnClickListener(v -> onContactSupportClicked(dialog, v));
        btnCancelFeedback.setOnClickListener(v -> onFeedbackCancelled(dialog, v));

        dialog.show();
    }

    /**
     * The rating is truncated to an int: 4.5 becomes 4 and goes to the store dialog, 3.5 becomes 3
     * and goes to feedback, and 0 only closes the dialog, so the prompt comes back next launch.
     */
    private void onRatingSubmitted(
            final RatingBar ratingBar, final Dialog dialog, final View v) {

        final int rating = (int) ratingBar.getRating();

        dialog.dismiss();

        if (rating >= 4) {
            this.showRateStoreDialog();
        } else if (rating >= 1) {
                this.showFeedbackDialog();
        }
    }

    /**
     * Rating leads to the in-app review and declining marks "never ask"; closing the dialog
     * without a button leaves the prompt active.
     */
    public final void showRateStoreDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_store);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Configurar tamanho do dialog
        final Window window = dialog.getWindow();
        if (window != null) {
            final int width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final AppCompatButton btnRate = dialog.findViewById(R.id.btn_rate_store);
        final AppCompatButton btnNoThanks = dialog.findViewById(R.id.btn_no_thanks);

        btnRate.setOnClickListener(v -> onRateStoreClicked(dialog, v));
        btnNoThanks.setOnClickListener(v -> onRateStoreDeclined(dialog, v));

        dialog.show();
    }

    private void onRateStoreClicked(final Dialog dialog, final View v) {
        dialog.dismiss();
        Log.d(TAG, "Botão 'Avaliar na Play Store' clicado");

        // No "never ask" mark here; the review path sets it once it finishes or falls back.
        this.requestInAppReview();
    }

    /**
     * Solicita in-app review. Se não houver resposta em 3s, ou em caso de falha, usa
     * openPlayStoreListing como fallback.
     */
    public final void requestInAppReview() {
        // The one-element array is a mutable flag shared by the timeout runnable and both listener
        // classes. Whichever of the timeout and the failure paths sets it first opens the store,
        // so the store page opens at most once.
        Log.d(TAG, "Iniciando In-App Review...");

        // Controle de estado
        final boolean[] reviewCompleted = {false};

        // Handler para timeout (3 segundos)
        final Handler timeoutHandler = new Handler();
        // If neither listener has cleared this after 3 s, the store listing opens in place of the
        // in-app review.
        final Runnable timeoutRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        if (!reviewCompleted[0]) {
                            Log.w(TAG, "Timeout do In-App Review - usando fallback");
                            reviewCompleted[0] = true;
                            MainActivity.this.openPlayStoreListing();
                        }
                    }
                };

        // Iniciar timeout de 3 segundos
        timeoutHandler.postDelayed(timeoutRunnable, 3000);

        // ReviewInfoListener gets the handler and runnable so it can cancel the timeout, and the
        // flag so it can claim the fallback.
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager
                .requestReviewFlow()
                .addOnCompleteListener(new ReviewInfoListener(this, reviewManager, timeoutHandler, timeoutRunnable, reviewCompleted));
    }

    /**
     * Declining the store rating ends the prompt cycle.
     */
    private void onRateStoreDeclined(final Dialog dialog, final View v) {
        dialog.dismiss();

        this.markNeverAskReview();
    }

    /**
     * Sized to 95% × 85% of the screen, for example 1026 × 2040 px on a 1080 × 2400 display. Each
     * view is null-checked so a layout without it still works. Close and "later" only dismiss, so
     * the dialog returns next launch; the never button stores a flag that schedulePromo checks.
     */
    public final void showPromoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_telemensagens_promo);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Configurar tamanho do dialog
        final Window window = dialog.getWindow();
        if (window != null) {
            final android.util.DisplayMetrics metrics =
                    this.getResources().getDisplayMetrics();
            final int width = (int) (metrics.widthPixels * 0.95);
            final int height = (int) (metrics.heightPixels * 0.85);
            window.setLayout(width, height);
        }

        final ImageButton btnClose = dialog.findViewById(R.id.btn_close);
        final ImageView ivIllustration = dialog.findViewById(R.id.iv_illustration);
        final Button btnAcessar = dialog.findViewById(R.id.btn_acessar);
        final TextView tvVerModelos = dialog.findViewById(R.id.tv_ver_modelos);
        final Button btnVerDepois = dialog.findViewById(R.id.btn_ver_depois);
        final Button btnNaoVerNunca = dialog.findViewById(R.id.btn_nao_ver_nunca);

        // Carregar imagem da ilustração
        if (ivIllustration != null) {
            // The launcher icon shows while the illustration loads and stays if the load fails.
            Glide.with(this)
                    .load("https://partner.example/img/msg_6910a5913d3420.81481374.webp")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(ivIllustration);
        }

        // Configurar listeners
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> closeDialogOnly(dialog, v));
        }
        if (btnAcessar != null) {
            // Both this button and the "view models" text open the partner app or its store page
            // after dismissing.
            btnAcessar.setOnClickListener(v -> onOpenPartnerApp(dialog, v));
        }
        if (tvVerModelos != null) {
            tvVerModelos.setOnClickListener(v -> onViewModelsClicked(dialog, v));
        }
        if (btnVerDepois != null) {
            btnVerDepois.setOnClickListener(v -> closeDialogOnly(dialog, v));
        }
        if (btnNaoVerNunca != null) {
            btnNaoVerNunca.setOnClickListener(v -> onNeverShowPromoClicked(dialog, v));
        }

        dialog.show();
    }

    private void onContactSupportClicked(final Dialog dialog, final View v) {
        dialog.dismiss();

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the address and
        // subject are passed as extras.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback sobre o App Telemensagens");

        final String emailBody =
                "Olá,\n\nGostaria de compartilhar meu feedback sobre o app:\n\n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        try {
            // "Never ask" is marked only when the chooser started without throwing.
            this.startActivity(Intent.createChooser(emailIntent, "Enviar email usando..."));
            this.markNeverAskReview();
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(this, "Nenhum aplicativo de email encontrado", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void closeDialogSimple(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Only changes made by the user update the label. The value is truncated, so 3.5 shows
     * "Regular", and any value outside 1 to 5 clears the label while still enabling the continue
     * button.
     */
    public static void updateRatingLabel(TextView ratingText, AppCompatButton btnContinue, RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            final int stars = (int) rating;
            switch (stars) {
                case 1:
                    ratingText.setText("Muito ruim");
                    break;
                case 2:
                    ratingText.setText("Ruim");
                    break;
                case 3:
                    ratingText.setText("Regular");
                    break;
                case 4:
                    ratingText.setText("Bom");
                    break;
                case 5:
                    ratingText.setText("Excelente!");
                    break;
                default:
                    ratingText.setText("");
            }

            btnContinue.setEnabled(true);
        }
    }

    /**
     * Static bridge called from the background runnable in loadCachedCategories; it must run on
     * the UI thread, which is why that runnable posts it.
     */
    public static void applyCategories(MainActivity activity, JSONArray array) {
        activity.buildCategoryList(array);
    }

    public static String getLogTag() {
        return TAG;
    }

    public static void openPlayStore(MainActivity activity) {
        activity.openPlayStoreListing();
    }

    public static void closeDialogOnly(Dialog dialog, View v) {
        dialog.dismiss();
    }

    public static void fetchServerCategories(MainActivity activity) {
        activity.fetchCategories();
    }

    public static CategoryRecyclerAdapter getCategoryAdapter(MainActivity activity) {
        return activity.categoryAdapter;
    }

    public static MessageListViewAdapter getMessageListAdapter(MainActivity activity) {
        return activity.messageListAdapter;
    }

    public static Adapter_tele_1 getFeaturedAdapter(MainActivity activity) {
        return activity.featuredAdapter;
    }

    /**
     * Returns the value just assigned, so the caller gets back the typeface it passed in.
     */
    public static Typeface setCustomTypeface(MainActivity activity, Typeface typeface) {
        return activity.customTypeface = typeface;
    }

    public static MessageRecyclerAdapter getMessageRecyclerAdapter(MainActivity activity) {
        return activity.messageRecyclerAdapter;
    }

    public static Adapter_tele_2 getSecondaryAdapter(MainActivity activity) {
        return activity.secondaryAdapter;
    }

    private void onOpenPartnerApp(Dialog dialog, View v) {
        dialog.dismiss();
        this.openPartnerApp();
    }

    private void onViewModelsClicked(Dialog dialog, View v) {
        dialog.dismiss();
        this.openPartnerApp();
    }

    private void onNeverShowPromoClicked(Dialog dialog, View v) {
        final SharedPreferences prefs = getSharedPreferences("telemensagens_promo", MODE_PRIVATE);
        // Stores the flag before dismissing; apply() updates the in-memory preferences at once, so
        // a later schedulePromo in this process already sees it.
        prefs.edit().putBoolean("never_show_promo", true).apply();
        dialog.dismiss();
        Log.d(TAG, "Usuário escolheu não ver o popup promocional novamente");
    }

    /**
     * Runs from onCreate, so unless the flag is set the promo shows 2 s after every launch of this
     * activity, including one after a configuration-driven recreate.
     */
    public final void schedulePromo() {
        final SharedPreferences prefs = getSharedPreferences("telemensagens_promo", MODE_PRIVATE);
        boolean neverShowPromo = prefs.getBoolean("never_show_promo", false);

        if (!neverShowPromo) {
            new Handler().postDelayed(
                    () -> showPromoDialog(),
                    2000
            );
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public final void scrollToSavedCategory() {
        // findFirstVisibleItemPosition returns -1 for an empty grid, and that value skips the
        // restore; the 500 ms delay gives the new adapter time to lay out before the scroll.
        if (this.categoryScrollPosition >= 0
                && this.categoryScrollTitle != null
                && this.categoryRecycler != null) {

            // Usar postDelayed para aguardar o layout ser criado completamente
            this.categoryRecycler.postDelayed(
                    () -> MainActivity.this.restoreCategoryScroll(), 500); // Delay de 500ms
        }
    }

    /**
     * Same guard and delay as scrollToSavedCategory, for the subcategory bookmark.
     */
    public final void scrollToSavedSubcategory() {
        if (this.subcategoryScrollPosition >= 0
                && this.subcategoryScrollTitle != null
                && this.categoryRecycler != null) {

            // Usar postDelayed para aguardar o layout ser criado completamente
            this.categoryRecycler.postDelayed(
                    () -> MainActivity.this.restoreSubcategoryScroll(), 500); // Delay de 500ms
        }
    }

    /**
     * The saved title is looked up in the adapter's list first, and the saved position is used
     * only if the title is missing and the position is above 0. When a header exists, 1 is added.
     * Example: a title at list index 5 with a header scrolls to adapter position 6. The bookmark
     * is cleared after a single use.
     */
    private void restoreCategoryScroll() {
        try {
            int targetPosition = -1;

            // Tentar encontrar por título primeiro (mais preciso)
            if (this.categoryAdapter != null && this.categoryAdapter.getMovieList() != null) {
                final List<Movie> movies = this.categoryAdapter.getMovieList();
                for (int i = 0; i < movies.size(); i++) {
                    if (this.categoryScrollTitle.equals(movies.get(i).getTitle())) {
                        targetPosition = i;
                        break;
                    }
                }
            }

            // Se não encontrou por título, usar a posição salva
            if (targetPosition < 0 && this.categoryScrollPosition > 0) {
                // Position 0 is not used as a fallback here because it is also the reset value,
                // and scrolling to 0 would not change anything.
                targetPosition = this.categoryScrollPosition;
            }

            // Se temos header, ajustar posição (header ocupa posição 0)
            if (this.categoryAdapter != null && this.categoryAdapter.hasHeader() && targetPosition >= 0) {
                // The header takes adapter position 0, so every list index moves down by one.
                targetPosition += 1; // Adicionar 1 para compensar o header
            }

            // Aplicar o scroll
            if (this.categoryRecycler.getLayoutManager() != null && targetPosition >= 0) {
                this.categoryRecycler.getLayoutManager().scrollToPosition(targetPosition);
                Log.d(TAG, "Posição de scroll restaurada: " + targetPosition + " para categoria: " + this.categoryScrollTitle);
            }

            // Reset depois de usar
            this.categoryScrollPosition = 0;
            // Cleared whether or not a scroll happened, so a later rebuild does not jump back to
            // this category.
            this.categoryScrollTitle = null;

        } catch (final Exception e) {
            Log.e(TAG, "Erro ao restaurar posição de scroll", e);
        }
    }

    /**
     * Same lookup as restoreCategoryScroll, but with no header offset, because parseSubcategories
     * builds a new adapter and never attaches a header to it.
     */
    private void restoreSubcategoryScroll() {
        try {
            int targetPosition = -1;

            // Tentar encontrar por título primeiro (mais preciso)
            if (this.categoryAdapter != null && this.categoryAdapter.getMovieList() != null) {
                final List<Movie> movies = this.categoryAdapter.getMovieList();
                for (int i = 0; i < movies.size(); i++) {
                    if (this.subcategoryScrollTitle.equals(movies.get(i).getTitle())) {
                        targetPosition = i;
                        break;
                    }
                }
            }

            // Se não encontrou por título, usar a posição salva
            if (targetPosition < 0 && this.subcategoryScrollPosition > 0) {
                targetPosition = this.subcategoryScrollPosition;
            }

            // Aplicar o scroll
            if (this.categoryRecycler.getLayoutManager() != null && targetPosition >= 0) {
                this.categoryRecycler.getLayoutManager().scrollToPosition(targetPosition);
                Log.d(TAG, "Posição de scroll das subcategorias restaurada: " + targetPosition + " para: " + this.subcategoryScrollTitle);
            }

            // Reset depois de usar
            this.subcategoryScrollPosition = 0;
            this.subcategoryScrollTitle = null;

        } catch (final Exception e) {
            Log.e(TAG, "Erro ao restaurar posição de scroll das subcategorias", e);
        }
    }

    // ==================== LIFECYCLE ====================

    @Override
    public void onBackPressed() {
        // Fechar drawer se estiver aberto
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            // An open drawer takes the first back press and nothing else changes, which is the one
            // case where the back button and the back FAB differ.
            this.drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // Se estiver visualizando mensagens, voltar para subcategorias ou categorias
        if (this.viewState == 1) {
            // Leaving the messages returns to whichever grid was last used. The grid's adapter was
            // only hidden, so its data is normally still there and is shown again without a
            // request.
            this.viewState = 0;
            if (this.messageGrid != null) {
                this.messageGrid.setVisibility(View.GONE);
            }
            if (this.messageList != null) {
                this.messageList.setVisibility(View.GONE);
            }

            // Garantir que o RecyclerView está visível
            this.categoryRecycler.setVisibility(View.VISIBLE);

            // Verificar se estava em subcategorias
            if (this.inSubcategories && this.subcategoryLink != null) {
                // Voltar para subcategorias (SEM recarregar)
                Log.d(TAG, "Voltando para subcategorias: " + this.previousTitle);

                // Verificar se já temos os dados carregados no adapter
                if (this.categoryAdapter != null && this.categoryAdapter.getItemCount() > 0) {
                    // Já temos os dados, apenas atualizar a UI
                    Log.d(TAG, "Restaurando subcategorias sem recarregar");
                    // The adapter still holds the subcategory rows here, since the message screen
                    // only hid the grid.
                    this.setTitleText(this.previousTitle != null ? this.previousTitle : "Selecionar");

                    // Restaurar scroll position
                    this.scrollToSavedSubcategory();
                } else {
                    // Não temos dados, precisa recarregar
                    this.loadSubcategories(this.subcategoryLink);
                }
            } else {
                // Voltar para categorias principais (SEM recarregar)
                // Verificar se já temos os dados carregados
                if (this.categoryAdapter != null && this.categoryAdapter.getItemCount() > 0 && !this.movies.isEmpty()) {
                    // Já temos os dados, apenas atualizar a UI
                    Log.d(TAG, "Restaurando categorias sem recarregar");
                    // The root grid is restored only when both the adapter and movies still hold
                    // rows; otherwise the state is cleared and the categories are reloaded.
                    this.setTitleText("Selecionar");

                    // Restaurar scroll position
                    this.scrollToSavedCategory();
                } else {
                    // Não temos dados, precisa recarregar
                    this.inSubcategories = false;
                    this.subcategoryLink = null;
                    this.previousTitle = null;
                    // A reload still keeps categoryScrollPosition and categoryScrollTitle, so
                    // buildCategoryList scrolls back to the tapped category.
                    this.resetToCategories();
                }
            }

            // Atualizar menu de opções
            this.invalidateOptionsMenu();
            return;
        }

        // Se estiver em subcategorias (mas não visualizando voz)
        if (this.inSubcategories) {
            // Voltar para categorias principais
            this.inSubcategories = false;
            // Leaving a subcategory grid clears its state and bookmark and reloads the root
            // through the cache or the network; the category bookmark survives for the scroll
            // back.
            this.subcategoryLink = null;
            this.previousTitle = null;
            // Resetar posição de scroll das subcategorias
            this.subcategoryScrollPosition = 0;
            this.subcategoryScrollTitle = null;
            // At the root with the drawer closed, back never finishes the activity directly; the
            // final branch opens the exit dialog instead.
            this.resetToCategories();
            return;
        }

        // Comportamento padrão: mostrar dialog de saída
        this.showExitDialog();
    }

    /**
     * Centers a row of 292 dp items when they fit the screen width. At density 3 one item is 876
     * px, so on a 1080 px screen each side gets (1080 − 876) / 2 = 102 px; two items need 1752 px
     * and get no padding. A count of 0 also resets the padding to zero.
     */
    public final void applyCenteredPadding(final RecyclerView recyclerView, final int itemCount) {
        // Centraliza os itens (292dp cada) quando cabem na largura da tela
        final int contentWidth =
                (int) (this.getResources().getDisplayMetrics().density * 292) * itemCount;
        final int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        if (contentWidth < screenWidth && itemCount > 0) {
            final int sidePadding = (screenWidth - contentWidth) / 2;
            recyclerView.setPadding(sidePadding, 0, sidePadding, 0);
        } else {
            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    // Método auxiliar para detectar texto corrompido (caractere de substituição Unicode)
    public final boolean isCorruptText(final String text) {
        // Null or empty text counts as not corrupt, and only the presence of U+FFFD makes the
        // result true; an empty link is dropped later anyway, because extractMessageName returns
        // null for it.
        if (text == null || text.isEmpty()) {
            return false;
        }

        if (text.contains("\uFFFD")) {
            return true; // Caractere Unicode de substituição
        }

        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);

            if (c == '\uFFFD') {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns a link into its display name: the last path segment, URL-decoded as UTF-8, with one
     * trailing .mp3, .mp4, .wmv or .wav removed. For example "a/b/Bom%20dia.mp3" becomes "Bom
     * dia". The extension match is case-sensitive, so ".MP3" stays.
     */
    public final String extractMessageName(final String rawMessage) {
        if (rawMessage == null || rawMessage.isEmpty()) {
            return null;
        }

        try {
            // Remover prefixo de URL
            final int lastSlash = rawMessage.lastIndexOf('/');
            // Without a '/' the whole string is used as the name.
            String messageName =
                    lastSlash >= 0 ? rawMessage.substring(lastSlash + 1) : rawMessage;

            // Decodificar URL
            messageName = URLDecoder.decode(messageName, "UTF-8");

            // Verificar caracteres corrompidos após decodificação
            if (this.isCorruptText(messageName)) {
                // Decoding can turn valid percent escapes into U+FFFD, for example bytes that are
                // not valid UTF-8, so the check is repeated after decoding.
                return null;
            }

            // Remover extensão do arquivo
            messageName = messageName.replaceAll("\\.(mp3|mp4|wmv|wav)$", "");

            // Verificar novamente após remover extensão
            if (this.isCorruptText(messageName)) {
                return null;
            }

            // The name is only used here to decide whether to keep the link; parseMessages stores
            // the raw link, not this name.
            return messageName;
        } catch (final Exception e) {
            // Se houver erro ao decodificar, retornar null para pular esta mensagem
            return null;
        }
    }

    public final String stripComments(final String text) {
        if (text == null) return null;
        final StringBuilder result = new StringBuilder();
        // split drops trailing empty strings, so blank lines at the end of the input do not appear
        // in the result.
        final String[] lines = text.split("\n");
        boolean inBlockComment = false;

        for (String line : lines) {
            StringBuilder processedLine =
                    new StringBuilder();
            int i = 0;
            while (i < line.length()) {
                // Inside a block only the closing pair is looked for; every other character is
                // skipped, because only the outside branch appends.
                if (inBlockComment) {
                    if (i < line.length() - 1
                            && line.charAt(i) == '*'
                            && line.charAt(i + 1) == '/') {
                        inBlockComment = false;
                        i += 2;
                        continue;
                    }
                } else {
                    if (i < line.length() - 1
                            && line.charAt(i) == '/'
                            && line.charAt(i + 1) == '*') {
                        inBlockComment = true;
                        i += 2;
                        continue;
                    }
                    // A line comment ends processing of the line, but only outside a block, so
                    // "//" inside a block comment is ignored.
                    if (i < line.length() - 1
                            && line.charAt(i) == '/'
                            && line.charAt(i + 1) == '/') {
                        break;
                    }
                    processedLine.append(line.charAt(i));
                }
                i++;
            }

            // A line is dropped only when it kept nothing and ends inside an open block; a blank
            // line outside any comment is kept as an empty line.
            if (processedLine.length() > 0 || !inBlockComment) {
                result.append(processedLine).append("\n");
            }
        }

        return result.toString();
    }
}
