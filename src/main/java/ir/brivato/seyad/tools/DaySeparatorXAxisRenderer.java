/*
 * Custom X-axis renderer for an MPAndroidChart chart that draws its own vertical separator lines
 * in place of the axis's default grid lines. The caller supplies two lists of X values in the
 * chart's data units. On each grid pass, every value is mapped to a pixel through the chart's
 * transformer. If that pixel falls inside the content area, a full-height line is drawn, with a
 * wider, lighter stroke for the first list than for the second.
 */
package ir.brivato.seyad.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * رنده‌ی محور افقی که:
 *  - خطوط عمودی تیره به ابتدای هر روز رسم می‌کند
 *  - خطوط عمودی ریز به نیمه‌روز رسم می‌کند
 */
public class DaySeparatorXAxisRenderer extends XAxisRenderer {
    /**
     * The lists are held by reference, so values the caller adds later appear on the next redraw.
     */
    private final List<Float> daySeps;
    private final List<Float> halfDaySeps;
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DaySeparatorXAxisRenderer(ViewPortHandler vph, XAxis xAxis, Transformer trans,
                                     List<Float> daySeps, List<Float> halfDaySeps) {
        super(vph, xAxis, trans);
        this.daySeps = daySeps;
        this.halfDaySeps = halfDaySeps;

        dayPaint.setColor(Color.parseColor("#374151"));
        dayPaint.setStrokeWidth(1.2f);

        halfPaint.setColor(Color.parseColor("#1F2937"));
        halfPaint.setStrokeWidth(0.8f);
    }

    @Override
    public void renderGridLines(Canvas c) {
        // عبور از مقادیر X (ثانیه از شروع روز) → به پیکسل
        float top = mViewPortHandler.contentTop();
        float bottom = mViewPortHandler.contentBottom();

        // خطوط پررنگ ابتدای روز
        for (float xVal : daySeps) {
            // Only the X coordinate is used; the Y value 0 is filler that the transformer converts
            // but the line ignores.
            float[] pts = new float[]{xVal, 0f};
            mTrans.pointValuesToPixel(pts);
            float px = pts[0];
            if (mViewPortHandler.isInBoundsX(px)) {
                c.drawLine(px, top, px, bottom, dayPaint);
            }
        }
        // خطوط ظریف نیمه‌روز
        for (float xVal : halfDaySeps) {
            float[] pts = new float[]{xVal, 0f};
            mTrans.pointValuesToPixel(pts);
            float px = pts[0];
            if (mViewPortHandler.isInBoundsX(px)) {
                c.drawLine(px, top, px, bottom, halfPaint);
            }
        }
    }
}
