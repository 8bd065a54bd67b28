// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels: the value range set by prepareMatrixValuePx is stretched linearly
 * over the ViewPortHandler's content rectangle, x growing to the right and y growing upwards. The
 * content rectangle is read at mapping time, so it may change after the range is set.
 */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xChartMin;
    private float deltaX = 1f;
    private float yChartMin;
    private float deltaY = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** Sets the value range: x from xChartMin to xChartMin + deltaX, y likewise. A zero delta counts as 1. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        this.xChartMin = xChartMin;
        this.deltaX = deltaX == 0f ? 1f : deltaX;
        this.yChartMin = yChartMin;
        this.deltaY = deltaY == 0f ? 1f : deltaY;
    }

    /** Replaces each (x, y) pair in pts, in place, with its pixel position. */
    public void pointValuesToPixel(float[] pts) {
        float left = viewPortHandler.contentLeft();
        float bottom = viewPortHandler.contentBottom();
        float scaleX = viewPortHandler.contentWidth() / deltaX;
        float scaleY = viewPortHandler.contentHeight() / deltaY;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = left + (pts[i] - xChartMin) * scaleX;
            pts[i + 1] = bottom - (pts[i + 1] - yChartMin) * scaleY;
        }
    }
}
