/*
 * Gathers display metrics and the system brightness setting into a JSON object; any exception
 * stops collection, prints its stack trace and returns whatever fields were already set.
 */
package ir.brivato.seyad.tools;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.json.JSONObject;

public class DisplayInfoCollector {

    public static JSONObject collect(Context context) {
        JSONObject json = new JSONObject();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            json.put("screen_width_px", metrics.widthPixels);
            json.put("screen_height_px", metrics.heightPixels);
            json.put("density_dpi", metrics.densityDpi);
            json.put("density", metrics.density);

            // Physical size is pixels divided by each axis's dpi, and the diagonal is their
            // Pythagorean length; 1080 and 2400 px at 400 dpi give 2.7 and 6.0 inches, so about
            // 6.58 inches.
            double xInches = (double) metrics.widthPixels / metrics.xdpi;
            double yInches = (double) metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
            json.put("screen_size_inch", String.format("%.2f", diagonalInches));

            int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
            json.put("brightness_level", brightness);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
