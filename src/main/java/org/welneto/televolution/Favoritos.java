/*
 * Activity that lists the saved favorites from a local database and lets the user open, delete
 * one, or delete all of them. Database reads run on a single-thread executor, and the results are
 * posted back to the UI thread, where a fresh DatabaseAdapter is attached to the list. The
 * favorites migration is queued on that same executor before the first load, so it finishes before
 * the load reads the database. Opening a favorite writes its fields to the "msgs" preferences and
 * then starts Play_Tele. An empty list shows a message and closes the screen after 1.5 seconds.
 */
package org.welneto.televolution;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.images.BannerAdLoader;

import storage.DataMigration;
import storage.FavoriteItem;
import storage.FavoritesDatabase;

import org.welneto.televolution.adapter.Adapter_fav;
import org.welneto.televolution.adapter.DatabaseAdapter;

/**
 * Implements Runnable so that run() can drive the progressStep counter on progressThread and push
 * the progress to progressDialog through uiHandler.
 */
public class Favoritos extends AppCompatActivity implements Runnable {

    public ListView listView;
    public String backgroundUrl = "https://files.example/categorias/paisagem.jpg";

    public ProgressDialog progressDialog;
    public AdView adView;
    /**
     * Counter read and advanced by run(), and also read by the UI runnables it posts.
     */
    public int progressStep = 0;
    public Thread progressThread;
    public Handler uiHandler;

    /**
     * Used from the loader thread in FavoritesLoader and from dialog callbacks on the main thread.
     */
    public FavoritesDatabase database;
    /**
     * Stays null until the first non-empty load and is replaced on every later successful load.
     * The click handlers read it to turn a list position into a FavoriteItem.
     */
    public DatabaseAdapter adapter;
    public Adapter_fav favAdapter;
    public ExecutorService executor;
    public RelativeLayout contentLayout;

    public String lastTitle, lastLink;

    public String[] adUnitIds = {
            "ads/YOUR_AD_UNIT_ID_1",
            "ads/YOUR_AD_UNIT_ID_2",
            "ads/YOUR_AD_UNIT_ID_3",
            "ads/YOUR_AD_UNIT_ID_4",
            "ads/YOUR_AD_UNIT_ID_5"
    };

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through onBackPressed, which only finishes this activity;
        // returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is only configured when the layout provides a toolbar; otherwise there is
        // no action bar to configure.
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // A single thread runs the tasks one at a time in submission order, so the migration
        // queued next always completes before any favorites load.
        executor = Executors.newSingleThreadExecutor();

        database = new FavoritesDatabase(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DataMigration.migrateFavorites(Favoritos.this);
            }
        });

        contentLayout = findViewById(R.id.content_favoritos);
        // Plays a 700 ms fade-out on the content container once the activity is created.
        YoYo.AnimationComposer composer = YoYo.with(Techniques.FadeOut);
        composer.duration(700);
        composer.playOn(contentLayout);

        listView = findViewById(R.id.listfav);
        adView = new AdView(Favoritos.this);
        BannerAdLoader.loadSmartBanner(this, "YOUR_FAVORITOS_AD_UNIT_ID", findViewById(R.id.lretangle));

        // Analytics failures are only logged, so screen setup continues even if they occur.
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Favoritos");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Favoritos");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        } catch (Exception e) {
            Log.e("Favoritos", "Error tracking screen view with Firebase Analytics", e);
        }

        // The load finishes later on another thread, so the listeners below must tolerate adapter
        // still being null.
        loadFavorites();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards clicks that arrive before the first load or after a reload shrank the
                // list; for example, position 3 with only 2 items returns without acting.
                if (adapter == null || position >= adapter.getCount()) return;
                
                Object item = adapter.getItem(position);
                if (item instanceof FavoriteItem) {
                    openFavorite((FavoriteItem) item);
                }
            }
        });
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed when there is nothing to
                // delete.
                if (adapter == null || position >= adapter.getCount()) return false;
                
                Object item = adapter.getItem(position);
                if (item instanceof FavoriteItem) {
                    FavoriteItem favorite = (FavoriteItem) item;
                    showDeleteDialog(favorite.getId(), position);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads the empty-list message on the calling thread before handing work to the executor.
     * onCreate followed by onResume queues two loads; they run in order, and the second one
     * replaces the adapter again.
     */
    public final void loadFavorites() {
        String emptyMessage = getResources().getString(R.string.voceapag);
        // Recreates the executor if it is missing, so a load can still be queued.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        
        executor.execute(new FavoritesLoader(this, emptyMessage));
    }

    /**
     * Static helper that keeps an explicit reference to the activity; runs on the executor thread
     * and must not touch views directly.
     */
    private static class FavoritesLoader implements Runnable {
        private final Favoritos screen;
        private final String emptyMessage;

        FavoritesLoader(Favoritos screen, String emptyMessage) {
            this.screen = screen;
            this.emptyMessage = emptyMessage;
        }

        @Override
        public void run() {
            try {
                List<FavoriteItem> favorites = screen.database.getAllFavorites();
                // Views may only be changed on the main thread, so the list is handed over through
                // runOnUiThread.
                screen.runOnUiThread(new ApplyListTask(this, favorites));
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the read is reported with a toast on the main thread instead
                // of crashing the worker.
                screen.runOnUiThread(new LoadErrorToast(this));
            }
        }
    }

    /**
     * Runs on the main thread and either shows the loaded favorites or starts the empty-list exit
     * path.
     */
    private static class ApplyListTask implements Runnable {
        final FavoritesLoader loader;
        final List favorites;

        ApplyListTask(FavoritesLoader loader, List favorites) {
            this.loader = loader;
            this.favorites = favorites;
        }

        @Override
        public void run() {
            // The user may have left while the database was being read, so nothing is applied to a
            // finishing activity.
            if (loader.screen.isFinishing()) return;
            
            if (favorites != null && !favorites.isEmpty()) {
                if (!loader.screen.isFinishing() && loader.screen.listView != null) {
                    loader.screen.adapter = new DatabaseAdapter(loader.screen, favorites);
                    // Both adapter callbacks are routed back through the activity, so they reach
                    // the same dialog and open logic as the list listeners.
                    loader.screen.adapter.setOnDeleteClickListener(new DeleteClickHandler(this));
                    loader.screen.adapter.setOnItemClickListener(new ItemClickHandler(this));
                    
                    try {
                        if (loader.screen.listView != null) {
                            // Disables the list and detaches the old adapter before attaching the
                            // new one, so taps during the swap are ignored. post re-enables it
                            // only after the queued UI work has run.
                            loader.screen.listView.setEnabled(false);
                            loader.screen.listView.setAdapter(null);
                            loader.screen.listView.setAdapter(loader.screen.adapter);
                            loader.screen.adapter.notifyDataSetChanged();
                            loader.screen.listView.post(() -> enableListView());
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Reached when the list is null or empty. The Handler is created on the main
                // thread, so CloseAfterDelay also runs there 1500 ms later.
                Toast.makeText(loader.screen, loader.emptyMessage, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new CloseAfterDelay(this), 1500);
            }
        }

        private void enableListView() {
            loader.screen.listView.setEnabled(true);
        }
    }

    private static class DeleteClickHandler implements DatabaseAdapter.OnDeleteClickListener {
        private final ApplyListTask applyTask;

        DeleteClickHandler(ApplyListTask applyTask) {
            this.applyTask = applyTask;
        }

        @Override
        public void onDeleteClick(int position, long itemId) {
            // Ignores delete taps that arrive while the activity is finishing.
            if (!applyTask.loader.screen.isFinishing()) {
                applyTask.loader.screen.onDeleteRequested(itemId, position);
            }
        }
    }

    private static class ItemClickHandler implements DatabaseAdapter.OnItemClickListener {
        private final ApplyListTask applyTask;

        ItemClickHandler(ApplyListTask applyTask) {
            this.applyTask = applyTask;
        }

        @Override
        public void onItemClick(int position, Object item) {
            if (!applyTask.loader.screen.isFinishing()) {
                // Assumes the adapter passes a FavoriteItem; any other type would throw
                // ClassCastException here.
                applyTask.loader.screen.onFavoriteClicked((FavoriteItem) item);
            }
        }
    }

    private static class CloseAfterDelay implements Runnable {
        private final ApplyListTask applyTask;

        CloseAfterDelay(ApplyListTask applyTask) {
            this.applyTask = applyTask;
        }

        @Override
        public void run() {
            try {
                // The user may have left during the 1.5 s delay, so the finishing state is checked
                // again before calling finish.
                if (!applyTask.loader.screen.isFinishing() && applyTask.loader.screen.listView != null) {
                    applyTask.loader.screen.finish();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static class LoadErrorToast implements Runnable {
        private final FavoritesLoader loader;

        LoadErrorToast(FavoritesLoader loader) {
            this.loader = loader;
        }

        @Override
        public void run() {
            Toast.makeText(loader.screen, "Erro ao carregar favoritos", Toast.LENGTH_SHORT).show();
        }
    }

    private void onFavoriteClicked(FavoriteItem favorite) {
        openFavorite(favorite);
    }

    private void onDeleteRequested(long id, int position) {
        showDeleteDialog(id, position);
    }

    /**
     * The title comes from the item at position, but the row is deleted by itemId. If position is
     * stale or the item is not a FavoriteItem, no dialog is shown.
     */
    public final void showDeleteDialog(final long itemId, final int position) {
        if (adapter == null || position >= adapter.getCount()) return;
        
        Object item = adapter.getItem(position);
        if (!(item instanceof FavoriteItem)) return;
        
        final String title = ((FavoriteItem) item).getTitle();
        
        String apagarf = getResources().getString(R.string.apagarf);
        String apagarr = getResources().getString(R.string.apagarr);
        String dosf = getResources().getString(R.string.dosf);
        String sim = getResources().getString(R.string.sim);
        String nao = getResources().getString(R.string.nao);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(apagarf)
                .setMessage(apagarr + " " + title + " " + dosf)
                .setPositiveButton(sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs synchronously on the main thread inside the click
                        // callback. After success the list is reloaded; if that was the last
                        // favorite, the reload shows the empty message and closes the screen.
                        if (database.deleteFavorite(itemId)) {
                            Toast.makeText(Favoritos.this, "Favorito removido com sucesso", Toast.LENGTH_SHORT).show();
                            loadFavorites();
                        } else {
                            Toast.makeText(Favoritos.this, "Erro ao remover favorito", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(nao, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favoritos, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown still lets queued loads finish. Their UI tasks check isFinishing before
        // touching views.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        try {
            if (listView != null) {
                // Detaching the adapter drops the list's reference to the old row views and data.
                listView.setAdapter(null);
            }
        } catch (Exception ignored) {
        }
        favAdapter = null;
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing everything closes the screen right away instead of reloading an empty list.
        if (id == R.id.action_delete) {
            String apagarf = getResources().getString(R.string.apagarf);
            String sim = getResources().getString(R.string.sim);
            String nao = getResources().getString(R.string.nao);

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(apagarf)
                    .setMessage("Tem certeza que deseja remover todos os favoritos?")
                    .setPositiveButton(sim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete all favorites
                            database.deleteAllFavorites();
                            Toast.makeText(Favoritos.this, "Todos os favoritos foram removidos", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    })
                    .setNegativeButton(nao, null)
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the foreground, for example after coming back
        // from Play_Tele, so changes made elsewhere appear.
        loadFavorites();
    }

    @SuppressLint("NewApi")
    public Bitmap blurBitmap(Bitmap bitmap) {
        try {
            RenderScript rs = RenderScript.create(getApplicationContext());
            Allocation input = Allocation.createFromBitmap(rs, bitmap);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(21f);
            script.setInput(input);
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation output = Allocation.createFromBitmap(rs, result);
            script.forEach(output);
            output.copyTo(result);
            rs.destroy();
            return result;
        } catch (Exception e) {
            return bitmap;
        }
    }

    @Override
    public void run() {
        try {
            // Waits 850 ms per step while progressStep is 0 through 4, so the loop runs five times
            // and ends at step 5. Each posted runnable reads progressStep when it runs, so the
            // shown value of 50 × step (50, 100, … 250) may already reflect a later step.
            synchronized (progressThread) {
                while (progressStep <= 4) {
                    progressThread.wait(850);
                    progressStep++;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress(50 * progressStep);
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (progressThread) {
            // After the loop ends or is interrupted, interrupts progressThread itself while
            // holding its lock.
            progressThread.interrupt();
        }
    }

    /**
     * Reports whether the package can be looked up; a NameNotFoundException means not installed.
     */
    public final boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public final void openFavorite(FavoriteItem favorite) {
        // A null item only shows a toast, so callers can pass the adapter result without checking
        // it first.
        if (favorite == null) {
            Toast.makeText(this, "Erro ao carregar favorito", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String title = favorite.getTitle();
        String image = favorite.getImage();
        String link = favorite.getLink();
        
        // Play_Tele gets its data from these preferences, not from Intent extras. The same image
        // is stored under both "imagem" and "imagem2". apply updates the in-memory values at once,
        // before the write to disk finishes.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("msgs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("link", link);
        editor.putString("imagem", image);
        editor.putString("imagem2", image);
        editor.putString("titulo", title);
        editor.apply();
        
        // Starts Play_Tele after a 300 ms delay; a launch failure shows a toast instead of
        // crashing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent it = new Intent(Favoritos.this, Play_Tele.class);
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Favoritos.this, "Erro ao abrir favorito", Toast.LENGTH_SHORT).show();
                }
            }
        }, 300);
    }

    public void showBackgroundError() {
        // Shows a short toast saying the background image failed to load.
        Toast.makeText(this, "Erro ao carregar a imagem de fundo", Toast.LENGTH_SHORT).show();
    }
}
