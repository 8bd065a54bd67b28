// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** Settings shared by the chart's parts; text colour and size are accepted and not used by the plain drawing. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
    }

    public void setTextSize(float size) {
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
