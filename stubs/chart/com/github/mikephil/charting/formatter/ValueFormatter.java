// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.formatter;

/** Turns an axis value into the text shown for it. */
public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
