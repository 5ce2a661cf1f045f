package work;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Inicializa o WorkManager com a configuração padrão. Called once, from AppController.onCreate;
 * WorkManager.initialize throws IllegalStateException if WorkManager is already initialized.
 */
public final class WorkInitializer {

    private WorkInitializer() {
    }

    public static void initialize(Context context) {
        WorkManager.initialize(context, new Configuration.Builder().build());
    }
}
