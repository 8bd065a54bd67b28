// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * A view shown over a chosen value. It inflates the given layout into itself, so findViewById
 * finds the layout's views. Subclasses fill it in refreshContent.
 */
public class MarkerView extends FrameLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Measures and lays the marker out at its wrapped size, so getWidth and getHeight hold it. */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker's top-left corner goes relative to the chosen point: (0, 0) here. */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }
}
