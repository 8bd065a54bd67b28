/*
 * Process-wide singleton that holds one TextView and forwards text to it; setText does nothing
 * until attachTextView has supplied a view, and a later attach replaces the earlier view.
 */
package ir.brivato.seyad.tools;

import android.widget.TextView;

public class FloatingOverlayManager {

    private static FloatingOverlayManager instance;
    private TextView priceText;

    private FloatingOverlayManager() {}

    public static synchronized FloatingOverlayManager getInstance() {
        if (instance == null) {
            instance = new FloatingOverlayManager();
        }
        return instance;
    }

    public void attachTextView(TextView textView) {
        this.priceText = textView;
    }

    public void setText(String text) {
        if (priceText != null) {
            priceText.setText(text);
        }
    }
}
