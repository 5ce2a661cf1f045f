/*
 * Keeps a rotating promotional banner of apps: one fixed featured entry plus partner entries read
 * as a JSON array from a primary URL, with a second URL as fallback. bind stores the views, starts
 * the background fetch and puts the featured entry at position 0. When the fetch ends on the main
 * thread, partner entries are shuffled behind it, entry 0 is shown and scheduleRotation is armed,
 * leading to timed steps through positions 1 onward. The movies list, index and running are shared
 * by these steps and by the Runnables posted on handler; each slide is drawn on the UI thread and
 * a tap opens its store page.
 */
package app.images;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Movie;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppRotationManager {

    /* logging & config */
    public static final String LOG_TAG = "AppRotationManager";

    /**
     * Wait between the first display after the fetch and the jump to index 1; used only by
     * scheduleRotation.
     */
    public static final long INITIAL_DELAY_MS  = 30_000;   // 30 s
    /**
     * Period between later slides; the startRotation Runnable reposts itself with this delay each
     * time it fires.
     */
    public static final long ROTATE_INTERVAL_MS = 60_000;  // 1 min
    /**
     * Primary source of the partner JSON array; the second URL is tried only when this one yields
     * no usable entries.
     */
    public static final String PARTNERS_URL =
            "https://partners.example/cloud/biblias/Parceiros%20json/Parceiros.json";
    /**
     * Fallback source, tried by doInBackground when the primary list is null or empty, and parsed
     * with the same entry rules.
     */
    public static final String ONEDRIVE_URL =
            "https://onedrive.live.com/download?cid=YOUR_CID&resid=YOUR_RESID&authkey=YOUR_AUTHKEY";

    /* UI + state */
    public Activity activity;
    /**
     * These views stay null until bind; MovieSlide uses bannerContainer, titleView and genreView
     * without null checks, so bind must run before any slide is shown. Only featuredView may be
     * null.
     */
    public LinearLayout  bannerContainer;
    public ImageView     iconView;
    public TextView      titleView, genreView;
    public View          featuredView;

    /**
     * Entry 0 is the featured item from addFeaturedEntry; once rotation is running, only positions
     * 1 onward are cycled.
     */
    public List<Movie> movies;
    /**
     * Position of the entry on screen; showCurrentMovie ignores values at or past the list size.
     */
    public int         index   = 0;
    /**
     * Set true only by the delayed Runnable of scheduleRotation and false by stop; the
     * startRotation loop exits on its next tick once it is false.
     */
    public boolean     running = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be created on a thread that has one, normally the main thread.
     */
    public Handler  handler;
    /**
     * Holds only the most recently created Runnable, from either scheduleRotation or
     * startRotation, and that is the one stop removes.
     */
    public Runnable rotateTask;

    public AppRotationManager(Activity activity) {
        this.activity = activity;
        this.movies   = new ArrayList<>();
        this.handler  = new Handler();
    }

    /**
     * fetchPartners only starts a background task, so addFeaturedEntry places the featured item at
     * position 0 before onPostExecute can read the list, as long as bind runs on the main thread.
     */
    public void bind(LinearLayout bannerContainer, ImageView iconView, TextView titleView, TextView genreView, View featuredView) {
        this.bannerContainer = bannerContainer;
        this.iconView        = iconView;
        this.titleView       = titleView;
        this.genreView       = genreView;
        this.featuredView    = featuredView;
        fetchPartners();
        addFeaturedEntry();
    }

    public final void startRotation() {
        rotateTask = new Runnable() {
            @Override public void run() {
                if (!running || movies == null || movies.isEmpty()) return;
                // Wraps to 1, not 0, so the featured entry is skipped once rotation runs; with 4
                // entries the index goes 1, 2, 3, 1, 2 and so on.
                if (++index >= movies.size()) index = 1;
                showCurrentMovie();
                // Reposting itself keeps the loop alive until running turns false or the list
                // empties.
                handler.postDelayed(this, ROTATE_INTERVAL_MS);
            }
        };
        handler.postDelayed(rotateTask, ROTATE_INTERVAL_MS);
    }

    /**
     * Removes the Runnable held in rotateTask: the running rotation, or the delayed start still
     * pending from scheduleRotation.
     */
    public void stop() {
        running = false;
        if (handler != null && rotateTask != null) {
            handler.removeCallbacks(rotateTask);
        }
    }

    /**
     * link1 holds a package name here, which openStore later turns into a store address.
     */
    public final void addFeaturedEntry() {
        Movie featured = new Movie();
        featured.setTitle("Criador de Telemensagens");
        featured.setGenero("Selecione a voz e coloque fundo musical - Grátis");
        featured.setLink1("com.messagecreator.br.criadormsg");
        featured.setImagem("https://play-lh.googleusercontent.com/G_GFZklHRbBeV_JQVn3y0OaJu-A3WDN0JtFJamWMKiUKnR_AyX81kpoaQq6XucW-QcWT=w480-h960-rw");
        movies.add(0, featured);
        // Shows the entry at once only when it is the sole item; otherwise the fetch result
        // triggers the first display.
        if (movies.size() == 1) showCurrentMovie();
    }

    /**
     * Reads movies and index on the calling thread, then hands the chosen entry to the UI thread
     * so the views are touched only there.
     */
    public final void showCurrentMovie() {
        if (movies == null || movies.isEmpty() || index >= movies.size()) return;
        final Movie m = movies.get(index);
        activity.runOnUiThread(new MovieSlide(this, m));
    }
    
    /**
     * Holding the Movie itself, not an index, keeps the slide stable if index changes before the
     * UI thread runs it.
     */
    public static class MovieSlide implements Runnable {

        public final AppRotationManager manager;
        public final Movie movie;

        public MovieSlide(final AppRotationManager manager, final Movie movie) {
            this.manager = manager;
            this.movie = movie;
        }

        @Override
        public void run() {
            manager.titleView .setText(movie.getTitle());
            manager.genreView .setText(movie.getGenero());
            // Selecting the TextViews lets them scroll when their layout uses marquee ellipsizing,
            // which runs only on selected views.
            manager.titleView .setSelected(true);
            manager.genreView .setSelected(true);
            manager.loadIcon( movie.getImagem() );
            // A new listener per slide replaces the previous one, so a tap always opens the entry
            // now on screen; the featured view, when present, shares it.
            final OpenStoreListener openStoreListener = new OpenStoreListener( this );
            manager.bannerContainer.setOnClickListener( openStoreListener );
            if (manager.featuredView != null) manager.featuredView.setOnClickListener( openStoreListener );
        }

    }

    public static class OpenStoreListener implements View.OnClickListener {

        public final MovieSlide slide;

        public OpenStoreListener(final MovieSlide slide) {
            this.slide = slide;
        }

        @Override
        public void onClick(View v) {
            slide.manager.openStore( slide.movie.getLink1() );
        }

    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, 56 dp gives 112 px, and at density 1.5
     * it gives 84.
     */
    public final int dpToPx(int dp){
        float d = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    /**
     * Sends a HEAD request for the store page of the package and treats only status 200 as
     * available; any other status, a timeout or an exception gives false. It can block for about 5
     * s to connect plus 5 s to read, and is called from the background fetch.
     */
    public final boolean isAppAvailable(String packageName) {
        // Check if app is available in Google Play Store
        try {
            URL url = new URL("https://play.google.com/store/apps/details?id=" + packageName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            return responseCode == 200;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error checking app availability: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Returns early while the activity is finishing, so no image load starts for a screen that is
     * going away.
     */
    public final void loadIcon(String url) {
        if (activity == null || activity.isFinishing() || iconView == null) return;
        // Default icon
        iconView.setImageResource(R.mipmap.ic_launcher);
        if (url != null && !url.trim().isEmpty()) {
            // Requests a 56 dp square, center-cropped, to match the icon slot;
            // DiskCacheStrategy.ALL keeps source and resized data on disk for repeat slides.
            int sz = dpToPx(56);
            RequestOptions opts = new RequestOptions()
                    .override(sz, sz)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(activity)
                .load(url.trim())                    .apply(opts)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(iconView);
        }
    }

    /**
     * Network work runs on an AsyncTask worker; the result is applied to movies on the main thread
     * in onPostExecute.
     */
    public final void fetchPartners(){
        new AsyncTask<Void, Void, List<Movie>>() {
            @Override public List<Movie> doInBackground(Void... voids) {
                // Primeiro, tentar carregar do URL original
                List<Movie> lista = loadMovies(PARTNERS_URL);
                // Se falhar ou retornar vazio, tentar fallback do OneDrive
                if (lista == null || lista.isEmpty()) {
                    Log.d(LOG_TAG, "Tentando fallback do OneDrive");
                    lista = loadMovies(ONEDRIVE_URL);
                }
                // Never returns null, so onPostExecute only has to tell empty from non-empty.
                return lista != null ? lista : new ArrayList<Movie>();
            }
            
            // Reads the whole body as a JSON array of objects with keys videoLink, title, subt and
            // image, keeping entries that are not this app and pass isAppAvailable. Any exception
            // stops parsing but keeps entries already added: a missing key in entry 3 returns the
            // passing entries among 0 to 2.
            public final List<Movie> loadMovies(String url) {
                List<Movie> lista = new ArrayList<Movie>();
                try {
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection)u.openConnection();
                    c.setRequestMethod("GET");
                    c.setConnectTimeout(10_000);
                    c.setReadTimeout(10_000);
                    c.connect();
                    InputStream in = c.getInputStream();
                    @SuppressWarnings("resource")
                    Scanner s = new Scanner(in).useDelimiter("\\A");
                    String raw = s.hasNext() ? s.next() : "";
                    JSONArray arr = new JSONArray(raw);
                    String currentAppPackage = activity.getPackageName();
                    for(int i=0;i<arr.length();i++){
                        JSONObject obj = arr.getJSONObject(i);
                        String packageName = obj.getString("videoLink");
                        String title       = obj.getString("title");
                        String subtitle    = obj.getString("subt");
                        String imageUrl    = obj.getString("image");
                        
                        // Verificar se:
                        // 1. Não é o próprio app
                        // 2. App está disponível
                        boolean isCurrentApp = packageName.equals(currentAppPackage);
                        // Short-circuit skips the network check for this app's own package; every
                        // other entry costs one sequential HEAD request.
                        boolean isAvailable = !isCurrentApp && isAppAvailable(packageName);
                        
                        if (isAvailable) {
                            Movie m = new Movie();
                            m.setTitle(title);
                            m.setGenero(subtitle);
                            m.setLink1(packageName);
                            m.setImagem(imageUrl);
                            lista.add(m);
                        }
                    }
                }catch(Exception e){ 
                    Log.e(LOG_TAG,"Error loading apps from URL: " + url + " - " + e.getMessage());
                }
                return lista;
            }
            // Runs on the main thread, so movies is changed only there, never from the worker.
            @Override public void onPostExecute(List<Movie> result){
                if(result!=null && !result.isEmpty()){
                    // Preservar o "Criador de Telemensagens" original se existir
                    Movie criador = movies.isEmpty() ? null : movies.get(0);
                    movies.addAll(result);

                    /* shuffle mantém criador no topo */
                    if (movies.size() > 1 && criador != null) {
                        // Example: [F] plus [A, B, C] gives [F, A, B, C]; F is removed, the rest
                        // shuffled to, say, [C, A, B], and F reinserted for [F, C, A, B].
                        movies.remove(0);
                        Collections.shuffle(movies);
                        movies.add(0, criador);
                    }
                    // Restarts from the featured entry so it shows before the delayed jump to
                    // index 1.
                    index = 0;
                    showCurrentMovie();
                    scheduleRotation();
                } else {
                    // Se a lista de parceiros estiver vazia, apenas mostrar "Criador de Telemensagens"
                    if (!movies.isEmpty()) {
                        // With only the featured entry, scheduleRotation still posts, but its
                        // Runnable returns at once because the list has one item.
                        index = 0;
                        showCurrentMovie();
                        scheduleRotation();
                    }
                }
            }
        }.execute();
    }

    /**
     * Tries the market: scheme first; startActivity throws when no app handles it, and the catch
     * retries with the web store page, where a second failure propagates to the caller.
     */
    public final void openStore(String pkg){
        try{
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id="+pkg));
            activity.startActivity(i);
        }catch(Exception e){
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id="+pkg));
            activity.startActivity(i);
        }
    }

    /**
     * Arms the one-time delayed start, which sets running, jumps to index 1 and hands over to
     * startRotation.
     */
    public final void scheduleRotation() {
        rotateTask = new Runnable() {
            @Override public void run() {
                if (movies == null || movies.size() <= 1) return;
                running = true;
                // With 3 entries the sequence is index 0 at fetch, 1 after 30 s, 2 after 90 s,
                // then 1 again after 150 s.
                index = 1;                 // primeira exibição após o atraso
                showCurrentMovie();
                startRotation();
            }
        };
        handler.postDelayed(rotateTask, INITIAL_DELAY_MS);
    }
}
