/*
 * Lists the user's sent items from the local favorites database and lets them open one, delete
 * one, or delete all. onCreate starts a background migration thread, and loadSentList joins that
 * thread on its own worker thread before reading the rows, then builds the adapter on the UI
 * thread. onResume calls loadSentList again, so the list is re-read each time the screen returns
 * to the front. Opening an item stores its fields in the "msgs" shared preferences and then starts
 * Play_Tele after a short delay. Single deletes reload the list, while deleting everything closes
 * the screen.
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

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.welneto.televolution.adapter.Adapter_fav;
import org.welneto.televolution.adapter.DatabaseAdapter;

import java.util.List;

import app.images.BannerAdLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import storage.DataMigration;
import storage.FavoritesDatabase;
import storage.SentItem;

/**
 * Implements Runnable so that run() can serve as the body of the worker thread that drives
 * progressDialog; run() needs worker, handler and progressDialog to be set first.
 */
public class Enviados extends AppCompatActivity implements Runnable {

    public ListView listView;
    public FavoritesDatabase database;
    public Thread worker;
    /**
     * Must be started before any loadSentList call, because each load joins it. If it is still
     * null, join throws, and the load's catch block shows the error toast instead of the list.
     */
    public Thread migration;
    public ProgressDialog progressDialog;
    /**
     * Step counter advanced by run() and scaled by 50 for the progress dialog.
     */
    public int progress = 0;
    public Handler handler;
    public AdView adView;
    public String[] adUnitIds = {
            "ads/AD_UNIT_ID_1", "ads/AD_UNIT_ID_2", "ads/AD_UNIT_ID_3",
            "ads/AD_UNIT_ID_4", "ads/AD_UNIT_ID_5"
    };


    public String backgroundImageUrl =
            "https://storage.googleapis.com/YOUR_BUCKET/Telemensagens%202017/imagens%20das%20categorias/paisagem2.jpg";

    public String lastLink;
    public String lastImage;
    public Adapter_fav favoritesAdapter;
    public RelativeLayout contentLayout;

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar's up arrow to the same path as the back key, so both simply finish
        // this activity.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Fecha a atividade
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favoritos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is enabled only when the layout actually supplies a toolbar.
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        database = new FavoritesDatabase(this);
        
        // Migrar dados em segundo plano; loadSentList waits for it, so the first load sees the
        // migrated entries.
        migration = new Thread(new Runnable() {
            @Override
            public void run() {
                DataMigration.migrateSent(Enviados.this);
            }
        });
        // Started before the first loadSentList below, so that load's join waits for the migrated
        // entries to be written.
        migration.start();

        contentLayout = findViewById(R.id.content_favoritos);

        // Animação do conteúdo
        YoYo.AnimationComposer composer = YoYo.with(Techniques.FadeOut);
        // Fades the content container out over 700 ms when the screen opens.
        composer.duration(700);
        composer.playOn(contentLayout);

        listView = findViewById(R.id.listfav);

        // Inicializar anúncios
        adView = new AdView(this);

        // Banner de rodapé
        BannerAdLoader.loadSmartBanner(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                findViewById(R.id.lretangle));

        // Rastrear visualização da tela Enviados no Firebase
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Enviados");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Enviados");
            // Logs a screen_view event. Any failure is caught and logged, so analytics problems
            // cannot abort onCreate.
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
                    bundle);
        } catch (Exception e) {
            Log.e("Enviados", "Error tracking screen view with Firebase Analytics", e);
        }

        // Carregar lista de enviados
        loadSentList();

        // Configurar listener de clique
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // adapter stays null until a background load finishes with rows, so taps before
                // then, or on positions beyond the current count, are ignored.
                if (adapter != null && position < adapter.getCount()) {
                    Object item = adapter.getItem(position);
                    if (item instanceof SentItem) {
                        SentItem sent = (SentItem) item;
                        openSent(sent);
                    }
                }
            }
        });


        // Configurar listener de clique longo para deletar
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press so the normal click does not also fire; false
            // lets it through when no valid item is under the finger.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null && position < adapter.getCount()) {
                    Object item = adapter.getItem(position);
                    if (item instanceof SentItem) {
                        SentItem sent = (SentItem) item;
                        showDeleteDialog(sent.getId(), position);
                        return true;
                    }
                }
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.enviados, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Limpa a lista primeiro
        try {
            // Detaches the adapter so the list no longer holds views built from the old data.
            if (listView != null) listView.setAdapter(null);
        } catch (Exception ignored) {
        }

        // Limpa referências para evitar memory leaks
        favoritesAdapter = null;
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Deletes every sent row after confirmation and then finishes instead of reloading, since
        // the list would only be empty.
        if (id == R.id.action_delete) {
            String deleteTitle = getResources().getString(R.string.apagarf);
            String yesText = getResources().getString(R.string.sim);
            String noText = getResources().getString(R.string.nao);
            
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(deleteTitle)
                    .setMessage("Tem certeza que deseja remover todos os enviados?")
                    .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            database.deleteAllSent();
                            Toast.makeText(Enviados.this, "Todos os enviados foram removidos", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    })
                    .setNegativeButton(noText, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recarrega a lista ao voltar (para atualizar se algo mudou)
        loadSentList();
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
            return bitmap; // fallback
        }
    }

    @Override
    public void run() {
        try {
            // Holding worker's monitor is required for worker.wait. Each pass sleeps up to 850 ms,
            // so progress goes 0→1 … 4→5 over five passes, posting 50, 100 … 250 to the dialog.
            synchronized (worker) {
                while (progress <= 4) {
                    worker.wait(850);
                    progress++;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads progress when the posted task runs, not when it was posted, so
                            // it shows whatever value the loop has reached by then.
                            progressDialog.setProgress(progress*50);
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (worker) {
            // Interrupts the worker thread once the loop ends, whether normally or after an
            // interruption.
            worker.interrupt();
        }
    }

    /**
     * Returns true when the package manager finds the package and false when it throws
     * NameNotFoundException.
     */
    public final boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Replaced on the UI thread by each successful non-empty load and read by the click listeners
     * and showDeleteDialog. It is null before the first such load and after onDestroy.
     */
    public DatabaseAdapter adapter;

    /**
     * The database read runs off the main thread, and all view work is posted back with
     * runOnUiThread. Any exception on the worker thread, including an interrupted join, ends in
     * the error toast.
     */
    public final void loadSentList() {
        final String emptyMessage = getResources().getString(R.string.voceapag);
        
        // Executar em thread separada para não bloquear a UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the migration thread has ended; after the first time, join
                    // returns at once.
                    migration.join();
                    final List<SentItem> sentItems = database.getAllSent();
                    // Atualizar UI na thread principal
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have started closing while the read ran, so stale
                            // results are dropped.
                            if (isFinishing()) return;

                            if (sentItems == null || sentItems.isEmpty()) {
                                Toast.makeText(Enviados.this, emptyMessage, Toast.LENGTH_SHORT).show();
                                // An empty or null result shows the message and closes the screen
                                // 1.5 s later, giving the toast time to appear.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!isFinishing() && listView != null) finish();
                                        } catch (Exception ignored) {}
                                    }
                                }, 1500);
                            } else {
                                if (isFinishing() || listView == null) return;
                                // Criar adapter
                                adapter = new DatabaseAdapter(Enviados.this, sentItems, false);
                                // Delete buttons inside rows use the same confirmation path as a
                                // long press.
                                adapter.setOnDeleteClickListener(new DatabaseAdapter.OnDeleteClickListener() {
                                    @Override
                                    public void onDeleteClick(int position, long id) {
                                        if (!isFinishing()) showDeleteDialog(id, position);
                                    }
                                });
                                adapter.setOnItemClickListener(new DatabaseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(int position, Object item) {
                                        if (!isFinishing()) openSent((SentItem) item);
                                    }
                                });

                                try {
                                    // The list is disabled while the adapter is swapped, and
                                    // re-enabled on the next message-queue turn, so taps landing
                                    // mid-swap are ignored.
                                    listView.setEnabled(false);
                                    listView.setAdapter(null);
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    listView.post(() -> listView.setEnabled(true));
                                } catch (Exception ignored) {}
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Mostrar erro na UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Enviados.this, "Erro ao carregar enviados", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * position is used only to look up the item for the dialog text, while sentId picks the row to
     * delete. A stale position, one beyond the current count, returns without showing anything.
     */
    public final void showDeleteDialog(final long sentId, int position) {
        // Verificar se o adapter e posição são válidos
        if (adapter == null || position >= adapter.getCount()) return;
        
        final Object item = adapter.getItem(position);
        if (!(item instanceof SentItem)) return;
        final SentItem sentItem = (SentItem) item;

        String deleteTitle = getResources().getString(R.string.apagarf);
        String messagePrefix = getResources().getString(R.string.apagarr);
        String messageSuffix = getResources().getString(R.string.dosf);
        String sim = getResources().getString(R.string.sim);
        String nao = getResources().getString(R.string.nao);
        new AlertDialog.Builder(Enviados.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(deleteTitle)
                .setMessage(messagePrefix + " " + sentItem.getTitle() + " " + messageSuffix)
                .setPositiveButton(sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // deleteSent reports success as a boolean. On success the list is re-read,
                        // which builds a fresh adapter, so positions from the old one are no
                        // longer used.
                        if (database.deleteSent(sentId)) {
                            Toast.makeText(Enviados.this, "Enviado removido com sucesso", Toast.LENGTH_SHORT).show();
                            // Recarregar a lista
                            loadSentList();
                        } else {
                            Toast.makeText(Enviados.this, "Erro ao remover enviado", Toast.LENGTH_SHORT).show();
                        }
                    }
                })

                .setNegativeButton(nao, null)
                .show();
    }

    public void showBackgroundError() {
        Toast.makeText(this, "Erro ao carregar a imagem de fundo", Toast.LENGTH_SHORT).show();
    }

    /**
     * A null item only shows a toast. Otherwise its title, image and link are handed to Play_Tele
     * through shared preferences instead of intent extras.
     */
    public final void openSent(SentItem sent) {
        if (sent == null) {
            Toast.makeText(this, "Erro ao carregar enviado", Toast.LENGTH_SHORT).show();
            return;
        }

        String titulo = sent.getTitle();
        String imagem = sent.getImage();
        String link = sent.getLink();

        // Define os extras via SharedPreferences
        SharedPreferences.Editor editor = getApplicationContext()
            .getSharedPreferences("msgs", Context.MODE_PRIVATE).edit();
        editor.putString("link", link);
        editor.putString("imagem", imagem);
        // The same image value is written under both imagem and imagem2.
        editor.putString("imagem2", imagem);
        editor.putString("titulo", titulo);
        // apply updates the in-memory preferences immediately and writes to disk later, so the
        // next activity reading "msgs" sees the new values.
        editor.apply();

        // Inicia a Play_Tele após um delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Enviados.this, Play_Tele.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Enviados.this, "Erro ao abrir enviado", Toast.LENGTH_SHORT).show();
                }
            }
        }, 300);
    }
}
