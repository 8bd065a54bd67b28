/*
 * Marker for the candle chart that, when a point is highlighted, turns the entry's X value back
 * into a Tehran-time date and shows it with the open, high, low and close values. X is read as
 * seconds after baseEpochSec, so the chart code must pass the same base it subtracted when
 * building the entries. Until setBaseEpochSec is called, the base is 0 and X is read as absolute
 * epoch seconds.
 */
package ir.brivato.seyad.tools;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import ir.brivato.seyad.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * مارکر نمایش اطلاعات کندل در نقطه انتخاب‌شده
 * X از نوع epoch-relative تبدیل می‌شود به تاریخ و ساعت (fa-IR)
 */
public class CandleMarkerView extends MarkerView {
    private final TextView tv;
    private final SimpleDateFormat sdf;
    private long baseEpochSec = 0L;

    public CandleMarkerView(Context ctx) {
        super(ctx, R.layout.marker_candle);
        tv = findViewById(R.id.tvMarker);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("fa", "IR"));
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    }

    /** تنظیم مبنای زمانی برای تبدیل مقدار X به epoch */
    public void setBaseEpochSec(long baseEpochSec) {
        this.baseEpochSec = baseEpochSec;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // Example: with a base of 1,700,000,000 and an X of 3600, epoch is 1,700,003,600, one
            // hour after the base; a fractional X is truncated toward zero.
            long epoch = baseEpochSec + (long) ce.getX();
            String date = sdf.format(new Date(epoch * 1000L));
            String text = "زمان: " + date
                    + "\nباز: " + ce.getOpen()
                    + "\nبالا: " + ce.getHigh()
                    + "\nپایین: " + ce.getLow()
                    + "\nبسته: " + ce.getClose();
            tv.setText(text);
        }
        // The super call runs for every entry, so an entry that is not a CandleEntry keeps the
        // previous text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // مارکر بالای نقطه کلیک‌شده قرار گیرد
        return new MPPointF(-(getWidth() / 2f), -getHeight() - 20f);
    }
}
