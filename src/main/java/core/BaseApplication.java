package core;

import android.app.Application;

/**
 * Superclasse da Application do app (AppController). AppController calls only Application's own
 * onCreate and onTerminate through it.
 */
public class BaseApplication extends Application {
}
