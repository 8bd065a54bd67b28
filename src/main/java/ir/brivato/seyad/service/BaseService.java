/*
 * Gives subclassed services a fixed configuration: attachBaseContext swaps in a density picked
 * from screen width, an English locale and layout direction and a font scale of 1. getResources
 * then forces the font scale back to 1 on every call, and binding is refused.
 */
package ir.brivato.seyad.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.DisplayMetrics;

import java.util.Locale;

public abstract class BaseService extends Service {

    @Override
    protected void attachBaseContext(Context newBase) {
        int smartDpi = calculateSmartDpi(newBase);

        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.densityDpi = smartDpi;
        configuration.setLocale(new Locale("en"));
        configuration.setLayoutDirection(new Locale("en"));
        configuration.fontScale = 1.0f;

        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    /**
     * Width in dp uses the device's real metrics, since it gets the context before the override;
     * for example 1080 px at density 3.0 is 360 dp, which falls below 400 and returns 200.
     */
    public static int calculateSmartDpi(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;

        if (widthDp < 200) {
            return 70;
        } else if (widthDp < 300) {
            return 100;
        } else if (widthDp < 400) {
            return 200;
        } else {
            return 250;
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.fontScale = 1.0f;
        // Updates the shared Resources in place each call, so a user font-size change never
        // reaches this service.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind, so these services run only when started.
        return null;
    }
}
