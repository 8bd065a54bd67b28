package ir.brivato.seyad.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * مدیر نمایش نمودار شمعی با MPAndroidChart
 * - خواندن داده‌ی خام (OHLC, epochSec)
 * - پایه‌گذاری مختصات X روی شروع روز تهران
 * - فرمت محور X: «روزِ ماه»
 * - تنظیمات زوم/پَن، رنگ‌ها، و مارکر اطلاعات
 */
public class CandleChartManager {

    /**
     * Holds one candle. epochSec is Unix seconds, and the prices are kept as given, with no check
     * that high is at least low.
     */
    public static class RawCandle {
        public final long epochSec;
        public final float open, high, low, close;

        public RawCandle(long epochSec, float open, float high, float low, float close) {
            this.epochSec = epochSec;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }
    }

    private final CandleStickChart chart;
    private long baseEpochSec = 0L; // ابتدای روز اولین کندل (tehran)

    public CandleChartManager(Context ctx, CandleStickChart chart) {
        this.chart = chart;
        setupChart(ctx);
    }

    private void setupChart(Context ctx) {
        // پس‌زمینه تیره + بدون خطوط اضافی
        chart.setBackgroundColor(Color.parseColor("#0B0E11"));
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);
        chart.getDescription().setEnabled(false);

        // فعال‌سازی زوم/پَن
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(true);
        chart.setHighlightPerDragEnabled(true);

        // YAxis تنظیمات
        YAxis left = chart.getAxisLeft();
        left.setTextColor(Color.parseColor("#EF4444")); // قرمز
        left.setGridColor(Color.parseColor("#1F2937"));
        left.setAxisLineColor(Color.parseColor("#1F2937"));
        left.setDrawGridLines(true);

        YAxis right = chart.getAxisRight();
        right.setEnabled(false);

        // XAxis تنظیمات
        XAxis x = chart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setTextColor(Color.parseColor("#9AA4AF"));
        x.setDrawGridLines(false);
        x.setAxisLineColor(Color.parseColor("#EF4444")); // قرمز
        x.setAvoidFirstLastClipping(true);

        // مارکر جزئیات کندل روی کلیک/تاچ
        chart.setMarker(new CandleMarkerView(ctx));
    }

    /** داده خام را تنظیم کن و نمودار را رسم کن */
    public void setRawData(List<RawCandle> data) {
        // Null or empty input clears the old candles instead of leaving them on screen.
        // baseEpochSec keeps its previous value.
        if (data == null || data.isEmpty()) {
            chart.clear();
            chart.setNoDataText("📉 داده‌ای برای نمایش وجود ندارد");
            return;
        }

        // شروع روز اولین کندل (تهران)
        baseEpochSec = baseDayStart(data.get(0).epochSec);

        // ساخت Entryها: X = (epochSec - baseEpochSec) → «ثانیه از شروع روز»
        List<CandleEntry> entries = new ArrayList<>();
        for (RawCandle rc : data) {
            // X is seconds since Tehran midnight of the first candle, which keeps it exact in a
            // float up to 16,777,216 (about 194 days). For example, 09:30 on day one gives 34200
            // and on day two gives 120600. A candle earlier than the first one gives a negative X.
            float x = (rc.epochSec - baseEpochSec);
            entries.add(new CandleEntry(x, rc.high, rc.low, rc.open, rc.close));
        }

        CandleDataSet set = new CandleDataSet(entries, "Candles");
        set.setDrawValues(false);
        set.setIncreasingColor(Color.parseColor("#22C55E")); // سبز مثبت
        set.setDecreasingColor(Color.parseColor("#EF4444")); // قرمز منفی
        set.setIncreasingPaintStyle(Paint.Style.FILL);
        set.setDecreasingPaintStyle(Paint.Style.FILL);
        set.setNeutralColor(Color.parseColor("#9CA3AF"));
        set.setShadowColorSameAsCandle(true);
        set.setBarSpace(0.2f);

        // داده نهایی
        // The formatter and marker below must get the same baseEpochSec as these entries, or their
        // dates shift.
        chart.setData(new CandleData(set));

        // فرمت محور X → «روز ماه»
        chart.getXAxis().setValueFormatter(
                new EpochRelativeFormatter(baseEpochSec, "dd MMM", new Locale("fa", "IR"))
        );

        // تاریخ شروع در مارکر
        if (chart.getMarker() instanceof CandleMarkerView) {
            ((CandleMarkerView) chart.getMarker()).setBaseEpochSec(baseEpochSec);
        }

        // A redraw is needed after setData and the formatter change.
        chart.invalidate();
    }

    /** ورودی epoch (ثانیه) → شروع روز تهران */
    private long baseDayStart(long epochSec) {
        // The Tehran zone makes the start of the day local midnight, whatever the device zone is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        cal.setTimeInMillis(epochSec * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The result is whole Unix seconds and is never later than the input.
        return cal.getTimeInMillis() / 1000L;
    }

    /** فرمت نسبی برای X: value = (epochSec - baseEpochSec) → نمایش تاریخ */
    public static class EpochRelativeFormatter extends ValueFormatter {
        private final long baseEpochSec;
        private final SimpleDateFormat sdf;

        public EpochRelativeFormatter(long baseEpochSec, String pattern, Locale locale) {
            this.baseEpochSec = baseEpochSec;
            // The zone is fixed to Tehran so the labels match the day start used to build X.
            this.sdf = new SimpleDateFormat(pattern, locale);
            this.sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        }

        @Override
        public String getFormattedValue(float value) {
            // The cast to long drops any fraction. For example, base 1000 and value 3600.7 give
            // 4600.
            long epoch = baseEpochSec + (long) value;
            return sdf.format(new Date(epoch * 1000L));
        }
    }
}
