// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A candle chart. It keeps the data and settings given to it and, in onDraw, draws each candle as
 * a shadow line from low to high and a body rectangle from open to close, plus the x axis' limit
 * lines, over the view minus its padding. With no data it draws its no-data text instead.
 * Touch, zoom, highlight, grid and border settings are accepted and dropped: the chart has no touch handling and draws no grid.
 */
public class CandleStickChart extends View {
    /**
     * The description, legend and both y axes are kept but never drawn, since onDraw reads only
     * the x axis; MPAndroidChart draws the description text, the legend and axis labels.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Transformer transformer = new Transformer(viewPortHandler);
    private final Paint candlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint limitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CandleData data;
    /**
     * The marker is only stored, never drawn, whereas MPAndroidChart shows it over a highlighted
     * value.
     */
    private MarkerView marker;
    private String noDataText = "No chart data available.";

    public CandleStickChart(Context context) {
        super(context);
        init();
    }

    public CandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        limitLinePaint.setStyle(Paint.Style.STROKE);
        noDataPaint.setColor(Color.rgb(247, 189, 51));
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    public CandleData getData() {
        return data;
    }

    public void setData(CandleData data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data, so the no-data text is drawn next time. */
    public void clear() {
        this.data = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        noDataPaint.setTypeface(typeface);
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            if (noDataText != null && !noDataText.isEmpty()) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, noDataPaint);
            }
            return;
        }

        viewPortHandler.setChartDimens(getWidth(), getHeight());
        viewPortHandler.restrainViewPort(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom());
        // Half an x unit of room on each side, so the first and last bodies fit.
        float xMin = data.getXMin() - 0.5f;
        float xMax = data.getXMax() + 0.5f;
        // The y range runs exactly from the lowest low to the highest high, with none of the extra
        // top and bottom space that MPAndroidChart's y axis adds by default.
        float yMin = data.getYMin();
        float yMax = data.getYMax();
        transformer.prepareMatrixValuePx(xMin, xMax - xMin, yMax - yMin, yMin);

        boolean drawLimitLines = xAxis.isEnabled();
        if (drawLimitLines && xAxis.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        // Every data set shares the one transform built from all sets' bounds, and no value labels
        // are drawn.
        for (CandleDataSet set : data.getDataSets()) {
            drawCandles(canvas, set);
        }
        if (drawLimitLines && !xAxis.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
    }

    private void drawCandles(Canvas canvas, CandleDataSet set) {
        float halfBody = Math.max(0f, 0.5f - set.getBarSpace());
        for (CandleEntry e : set.getValues()) {
            float open = e.getOpen();
            float close = e.getClose();
            int color;
            Paint.Style style;
            if (close > open) {
                color = set.getIncreasingColor();
                style = set.getIncreasingPaintStyle();
            } else if (close < open) {
                color = set.getDecreasingColor();
                style = set.getDecreasingPaintStyle();
            } else {
                color = set.getNeutralColor();
                style = Paint.Style.STROKE;
            }

            // Shadow: a vertical line from high to low.
            float[] shadow = new float[]{e.getX(), e.getHigh(), e.getX(), e.getLow()};
            transformer.pointValuesToPixel(shadow);
            candlePaint.setStyle(Paint.Style.STROKE);
            candlePaint.setStrokeWidth(set.getShadowWidth());
            candlePaint.setColor(set.getShadowColorSameAsCandle() ? color : set.getShadowColor());
            canvas.drawLine(shadow[0], shadow[1], shadow[2], shadow[3], candlePaint);

            // Body: a rectangle from open to close, or a flat line when they are equal.
            float[] body = new float[]{e.getX() - halfBody, Math.max(open, close),
                    e.getX() + halfBody, Math.min(open, close)};
            transformer.pointValuesToPixel(body);
            candlePaint.setColor(color);
            candlePaint.setStyle(style);
            if (open == close) {
                canvas.drawLine(body[0], body[1], body[2], body[1], candlePaint);
            } else {
                canvas.drawRect(body[0], body[1], body[2], body[3], candlePaint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas) {
        float top = viewPortHandler.contentTop();
        float bottom = viewPortHandler.contentBottom();
        for (LimitLine line : xAxis.getLimitLines()) {
            float[] pts = new float[]{line.getLimit(), 0f};
            transformer.pointValuesToPixel(pts);
            if (!viewPortHandler.isInBoundsX(pts[0])) {
                continue;
            }
            limitLinePaint.setColor(line.getLineColor());
            limitLinePaint.setStrokeWidth(line.getLineWidth());
            limitLinePaint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(pts[0], top, pts[0], bottom, limitLinePaint);
        }
    }
}
