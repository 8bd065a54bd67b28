/*
 * Draws a number centred inside two concentric filled circles and makes both circles pulse once
 * each time the view is attached to a window. init prepares the three paints. The animators write
 * the radius fields and call invalidate, so onDraw repaints with the current radii. setItemCount
 * changes the number shown and requests a redraw.
 */
package ir.brivato.seyad.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PulseCircleView extends View {
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float outerRadius = 40f;
    private float innerRadius = 25f;

    private int itemCount = 0;

    public PulseCircleView(Context context) {
        super(context);
        init();
    }

    public PulseCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A plain View may skip onDraw unless this flag is cleared, so without it nothing would be
        // painted.
        setWillNotDraw(false);

        // رنگ‌ها
        outerPaint.setColor(Color.parseColor("#1A4B82")); // آبی تیره
        outerPaint.setStyle(Paint.Style.FILL);

        innerPaint.setColor(Color.parseColor("#41638c")); // آبی اصلی
        innerPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so removing and re-adding the view replays the pulse.
        startPulseOnce();
    }

    private void startPulseOnce() {
        // تغییر سایز دایره بیرونی
        ValueAnimator outerAnim = ValueAnimator.ofFloat(30f, 40f);
        // The outer radius grows from 30 to 40 px over 250 ms. The inner radius grows from 18 to
        // 30 px over 200 ms. Both start together, so the inner circle settles first and ends at
        // 30, not at its initial field value of 25.
        outerAnim.setDuration(250);
        outerAnim.addUpdateListener(animation -> {
            outerRadius = (float) animation.getAnimatedValue();
            invalidate();
        });

        // تغییر سایز دایره درونی
        ValueAnimator innerAnim = ValueAnimator.ofFloat(18f, 30f);
        innerAnim.setDuration(200);
        innerAnim.addUpdateListener(animation -> {
            innerRadius = (float) animation.getAnimatedValue();
            invalidate();
        });

        outerAnim.start();
        innerAnim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Radii and text size are raw pixels, so the circles stay the same size on every screen
        // density; only the centre follows the view size.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // دایره بیرونی
        canvas.drawCircle(cx, cy, outerRadius, outerPaint);

        // دایره درونی
        canvas.drawCircle(cx, cy, innerRadius, innerPaint);

        // متن داخل دایره
        String text = String.valueOf(itemCount);
        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // box on cy. For example, ascent -30 and descent 10 put the baseline 10 px below cy.
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, textY, textPaint);
    }

    // تنظیم تعداد آیتم‌ها
    public void setItemCount(int count) {
        // Any int is drawn as is, with no clamping; a negative count shows its minus sign.
        this.itemCount = count;
        invalidate();
    }
}
