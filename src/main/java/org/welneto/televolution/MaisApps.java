package org.welneto.televolution;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.welneto.televolution.adapter.ListAdapterMaisApps;
import org.welneto.televolution.app.AppController;
import org.welneto.televolution.model.Movie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.images.BannerAdLoader;

/**
 * Atividade que exibe uma lista de aplicativos parceiros, carregando informações a partir de uma API remota.
 * Os aplicativos são exibidos em uma lista e, se a fonte principal falhar, são carregados de uma fonte alternativa.
 */
public class MaisApps extends AppCompatActivity {
    
    public static final String TAG = "MaisApps";
    
    /**
     * The primary source is tried first, and the fallback URL is requested only after the primary
     * one fails.
     */
    public static final String PARTNERS_API_URL = "https://apps.example/parceiros/Parceiros.json";
    public static final String FALLBACK_API_URL = "https://onedrive.live.com/download?cid=YOUR_CID&resid=YOUR_RESID&authkey=YOUR_AUTHKEY";
    
    public RecyclerView recyclerView;
    public ListAdapterMaisApps adapter;
    public List<Movie> movies = new ArrayList<>();
    public ProgressBar progressBar;
    
    /**
     * Inicializa a atividade, configura a interface e inicia o carregamento dos aplicativos parceiros.
     * 
     * @param savedInstanceState Estado salvo da atividade, se houver
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        
        configureSystemBars();
        setupToolbar();
        trackScreenView();
        setupUI();
        loadPartners();
    }
    
    /**
     * Configura a aparência das barras do sistema (status bar e navigation bar)
     * para ficarem brancas.
     */
    public final void configureSystemBars() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // Status bar branca
        window.setStatusBarColor(Color.WHITE);
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(window, decorView);
        controller.setAppearanceLightStatusBars(true);
        
        // Navigation bar branca no fundo
        window.setNavigationBarColor(Color.WHITE);
        controller.setAppearanceLightNavigationBars(true);
    }
    
    /**
     * Configura a toolbar da atividade com título e botão de navegação.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Mais Apps");
        }
        // The toolbar's navigation button behaves the same as the system back action.
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }
    
    /**
     * Registra a visualização da tela no Firebase Analytics.
     */
    private void trackScreenView() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Mais Apps");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MaisApps");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        } catch (Exception e) {
            Log.e(TAG, "Error tracking screen view", e);
        }
    }
    
    /**
     * Configura os elementos de interface do usuário.
     */
    private void setupUI() {
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_apps);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The item count changes on each load, but the RecyclerView's own size does not depend on
        // its contents.
        recyclerView.setHasFixedSize(true);
        
        // The adapter is created once with the movies list. populateList refills that same list in
        // place instead of replacing it.
        adapter = new ListAdapterMaisApps(this, movies);
        recyclerView.setAdapter(adapter);
        
        BannerAdLoader.loadSmartBanner(this,
                "YOUR_MAIS_APPS_AD_UNIT_ID",
                findViewById(R.id.comercial));
    }
    
    /**
     * Retorna à tela anterior quando o botão de navegação é clicado.
     */
    private void onNavigateBack(View view) {
        onBackPressed();
    }
    
    /**
     * Carrega a lista de aplicativos parceiros a partir da API principal.
     */
    public final void loadPartners() {
        // The spinner stays visible while the fallback is tried. It is hidden after either source
        // succeeds or the fallback fails.
        progressBar.setVisibility(View.VISIBLE);
        
        JsonArrayRequest partnersRequest = new JsonArrayRequest(
                PARTNERS_API_URL,
                this::onPartnersLoaded,
                this::onPartnersError
        );
        
        AppController.getInstance().addToRequestQueue(partnersRequest);
    }
    
    /**
     * Manipula a resposta bem-sucedida da API de parceiros.
     */
    private void onPartnersLoaded(JSONArray response) {
        populateList(response);
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Manipula a resposta bem-sucedida da API de fallback.
     */
    private void onFallbackLoaded(JSONArray response) {
        populateList(response);
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Manipula erros na resposta da API de fallback.
     */
    private void onFallbackError(VolleyError error) {
        Log.e(TAG, "Fallback error: " + error.getMessage());
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Manipula erros na resposta da API principal.
     * Tenta carregar da API de fallback.
     */
    private void onPartnersError(VolleyError error) {
        Log.e(TAG, "Error: " + error.getMessage());
        
        // There is only one fallback attempt. Its failure just hides the spinner and leaves the
        // list as it was, which is empty on the first load.
        JsonArrayRequest fallbackRequest = new JsonArrayRequest(
                FALLBACK_API_URL,
                this::onFallbackLoaded,
                this::onFallbackError
        );
        
        AppController.getInstance().addToRequestQueue(fallbackRequest);
    }
    
    /**
     * Processa os dados JSON e preenche a lista de filmes/aplicativos.
     */
    public final void populateList(JSONArray jsonArray) {
        // The list is cleared first so each response replaces the previous entries rather than
        // adding to them.
        movies.clear();
        String currentPackageName = getPackageName();
        
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Any entry missing "videoLink", "title", "image" or "subt" is logged and skipped,
                // and the remaining entries are still added.
                JSONObject app = jsonArray.getJSONObject(i);
                String videoLink = app.getString("videoLink");
                
                // Pula o aplicativo atual
                if (currentPackageName.equals(videoLink)) {
                    continue;
                }
                
                Movie movie = new Movie();
                movie.setTitle(app.getString("title"));
                movie.setLink1(videoLink);
                movie.setImagem(app.getString("image"));
                movie.setGenero(app.getString("subt"));
                
                movies.add(movie);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing app", e);
                // Continua para o próximo item mesmo se este falhar
            }
        }
        
        // Shuffling gives a different order on every load. The adapter is notified only after the
        // shuffle, so the list never shows the order received.
        Collections.shuffle(movies);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
