/*
 * Loads a typeface from the app's assets, turns the app's night mode off, and uses reflection to
 * write the typeface into framework fields so that it acts as the default font.
 */
package ir.brivato.seyad.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.TypefaceSpan;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;

public class FontOverride {
    public static void applyFont(Context context, String fontPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);

        // اجبار حالت روشن
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        try {
            Field field = Typeface.class.getDeclaredField("sDefaultTypeface");
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception ignored) {}

        // Each reflective write has its own catch, so a failure in one still lets the other be
        // attempted.
        try {
            Field field = TypefaceSpan.class.getDeclaredField("mTypeface");
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception ignored) {}
    }

}
