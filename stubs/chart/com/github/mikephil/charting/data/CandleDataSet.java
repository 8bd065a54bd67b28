// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

/**
 * A labelled list of candles and the colours they are drawn in. The list is kept by reference.
 * A candle whose close is above its open is increasing, below is decreasing, equal is neutral.
 */
public class CandleDataSet {
    private final List<CandleEntry> values;
    private final String label;
    private int increasingColor = Color.GREEN;
    private int decreasingColor = Color.RED;
    private int neutralColor = Color.GRAY;
    private int shadowColor = Color.DKGRAY;
    private boolean shadowColorSameAsCandle;
    private float shadowWidth = 1f;
    private Paint.Style increasingPaintStyle = Paint.Style.FILL;
    private Paint.Style decreasingPaintStyle = Paint.Style.FILL;
    private float barSpace = 0.1f;

    public CandleDataSet(List<CandleEntry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<CandleEntry> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public String getLabel() {
        return label;
    }

    public int getIncreasingColor() {
        return increasingColor;
    }

    public void setIncreasingColor(int color) {
        this.increasingColor = color;
    }

    public int getDecreasingColor() {
        return decreasingColor;
    }

    public void setDecreasingColor(int color) {
        this.decreasingColor = color;
    }

    public int getNeutralColor() {
        return neutralColor;
    }

    public void setNeutralColor(int color) {
        this.neutralColor = color;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    public boolean getShadowColorSameAsCandle() {
        return shadowColorSameAsCandle;
    }

    public void setShadowColorSameAsCandle(boolean sameAsCandle) {
        this.shadowColorSameAsCandle = sameAsCandle;
    }

    /** The shadow line's width in pixels. */
    public float getShadowWidth() {
        return shadowWidth;
    }

    public void setShadowWidth(float width) {
        this.shadowWidth = width;
    }

    public Paint.Style getIncreasingPaintStyle() {
        return increasingPaintStyle;
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
        this.increasingPaintStyle = style;
    }

    public Paint.Style getDecreasingPaintStyle() {
        return decreasingPaintStyle;
    }

    public void setDecreasingPaintStyle(Paint.Style style) {
        this.decreasingPaintStyle = style;
    }

    /** The gap, in x units, left on each side of a candle body that is one x unit wide in all. */
    public float getBarSpace() {
        return barSpace;
    }

    public void setBarSpace(float space) {
        this.barSpace = space;
    }

    public void setDrawValues(boolean enabled) {
    }
}
