package ir.brivato.seyad;

import android.app.Application;
import android.view.View;

/**
 * Application class named in the manifest. Every activity hands it its content view on resume.
 */
public class MyApp extends Application {
    private static View globalRootView;

    /**
     * Keeps the root view of the activity resumed last.
     */
    public static void setGlobalRootView(View view) {
        globalRootView = view;
    }
}
