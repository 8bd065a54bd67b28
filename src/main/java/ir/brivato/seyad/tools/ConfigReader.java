/*
 * Static helpers that read and write typed values in one private SharedPreferences file, which all
 * four methods share; each write is applied asynchronously with apply().
 */
package ir.brivato.seyad.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigReader {

    private static final String PREF_NAME = "score_config";

    public static double getDouble(Context ctx, String key, double defaultValue) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Doubles are stored as the long holding their raw bits, because SharedPreferences has no
        // double type; the default is encoded the same way, so a missing key returns it exactly.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    public static void setDouble(Context ctx, String key, double value) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }

    public static int getInt(Context ctx, String key, int defaultValue) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static void setInt(Context ctx, String key, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).apply();
    }
}
