package firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Inicializa o Firebase (the default FirebaseApp) from the app's resources. Splash calls it off
 * the main thread.
 */
public final class FirebaseInitializer {

    private FirebaseInitializer() {
    }

    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
