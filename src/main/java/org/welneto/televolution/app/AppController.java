package org.welneto.televolution.app;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.images.BitmapMemoryCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welneto.televolution.util.AppOpenAdManager;

/**
 * Application subclass holding the shared Volley queue, the image loader, the executor pools and
 * the app-open ad manager.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();

    public RequestQueue requestQueue;
    public ImageLoader imageLoader;

    /**
     * Set in onCreate, so it is null before the application is created.
     */
    public static AppController instance;

    // ExecutorServices para tarefas em background
    public ExecutorService singleThreadExecutor;
    public ExecutorService fixedThreadPool3;
    public ExecutorService fixedThreadPool2;

    // AppOpenAdManager para gerenciar anúncios ao abrir o app
    public AppOpenAdManager appOpenAdManager;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the initialisers below can already reach getInstance.
        instance = this;


        // Inicializar ExecutorServices
        initExecutors();

        // Inicializar gerenciador de anúncios
        try {
            // If construction throws, appOpenAdManager stays null and getAppOpenAdManager returns
            // null.
            appOpenAdManager = new AppOpenAdManager(this);
            Log.d(TAG, "AppOpenAdManager inicializado com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao inicializar AppOpenAdManager", e);
        }
        // Inicializar WorkManager
        try {
            // A failure here is only logged, and startup continues.
            WorkManager.initialize(this, new Configuration.Builder().build());
            Log.d(TAG, "WorkManager inicializado com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao inicializar WorkManager", e);
        }
    }

    public final void initExecutors() {
        // ExecutorService com uma única thread
        singleThreadExecutor = Executors.newSingleThreadExecutor();

        // ExecutorService com 3 threads
        fixedThreadPool3 = Executors.newFixedThreadPool(3);

        // ExecutorService com 2 threads
        fixedThreadPool2 = Executors.newFixedThreadPool(2);

        Log.d(TAG, "ExecutorServices inicializados com sucesso");
    }



    /**
     * The queue is created on first use and kept, with its cache, for every later call.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), null);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called so that requestQueue exists before it is read below.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.requestQueue,
                    new BitmapMemoryCache());
        }
        return this.imageLoader;


    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no queue exists yet, and it never creates one.
     */
    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }


    /**
     * Retorna o gerenciador de anúncios App Open
     *
     * @return Gerenciador de anúncios App Open
     */
    public AppOpenAdManager getAppOpenAdManager() {
        return appOpenAdManager;
    }

    /**
     * Retorna o ExecutorService com uma única thread
     *
     * @return SingleThreadExecutor
     */
    public ExecutorService getSingleThreadExecutor() {
        // Verificar se o executor está em um estado válido
        if (singleThreadExecutor == null || singleThreadExecutor.isShutdown()) {
            // A null or shut-down pool is replaced by a new one of the same size. The other two
            // getters do the same.
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        return singleThreadExecutor;
    }

    /**
     * Retorna o ExecutorService com 3 threads
     *
     * @return FixedThreadPool3
     */
    public ExecutorService getFixedThreadPool3() {
        // Verificar se o executor está em um estado válido
        if (fixedThreadPool3 == null || fixedThreadPool3.isShutdown()) {
            fixedThreadPool3 = Executors.newFixedThreadPool(3);
        }
        return fixedThreadPool3;
    }

    /**
     * Retorna o ExecutorService com 2 threads
     *
     * @return FixedThreadPool2
     */
    public ExecutorService getFixedThreadPool2() {
        // Verificar se o executor está em um estado válido
        if (fixedThreadPool2 == null || fixedThreadPool2.isShutdown()) {
            fixedThreadPool2 = Executors.newFixedThreadPool(2);
        }
        return fixedThreadPool2;
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices these pools are not
        // shut down here.
        super.onTerminate();

        // Desligar todos os executors ao encerrar o app
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
        }

        if (fixedThreadPool3 != null) {
            fixedThreadPool3.shutdown();
        }

        if (fixedThreadPool2 != null) {
            fixedThreadPool2.shutdown();
        }
    }
}
