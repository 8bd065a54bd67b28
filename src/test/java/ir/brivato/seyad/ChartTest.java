/*
 * Robolectric tests of the chart helpers: how CandleChartManager places candles on the x axis and
 * fills its marker, the two epoch formatters, and where DaySeparatorXAxisRenderer draws lines. The
 * expected values show that a candle's x is its seconds since local midnight of the first candle's
 * day in the Asia/Tehran zone.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import ir.brivato.seyad.tools.CandleChartManager;
import ir.brivato.seyad.tools.CandleChartManager.RawCandle;
import ir.brivato.seyad.tools.CandleMarkerView;
import ir.brivato.seyad.tools.DaySeparatorXAxisRenderer;
import ir.brivato.seyad.tools.EpochDateFormatter;
import ir.brivato.seyad.tools.EpochRelativeFormatter;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    /**
     * Epoch seconds of a moment on the given day, in a fixed month and year, in the Asia/Tehran
     * zone.
     */
    private static long tehran(int day, int hour, int minute) {
        return ZonedDateTime.of(2024, 3, day, hour, minute, 0, 0, ZoneId.of("Asia/Tehran")).toEpochSecond();
    }

    @Test
    public void setRawDataPlacesCandlesFromTehranMidnightForAxisAndMarker() {
        CandleStickChart chart = new CandleStickChart(RuntimeEnvironment.getApplication());
        CandleChartManager m = new CandleChartManager(RuntimeEnvironment.getApplication(), chart);
        // 02:00 in Tehran is still the day before in UTC
        m.setRawData(List.of(new RawCandle(tehran(10, 2, 0), 1, 3, 0.5f, 2),
                new RawCandle(tehran(11, 9, 30), 2, 4, 1.5f, 1.75f)));
        List<CandleEntry> e = chart.getData().getDataSetByIndex(0).getValues();
        // 02:00 local is 2 × 3600 = 7200 s after that day's local midnight, which is x = 0.
        assertEquals(7200, e.get(0).getX(), 0);
        // One day plus 9.5 hours later: 86,400 + 34,200 = 120,600, the value the axis label below
        // is asked for.
        assertEquals(86_400 + 34_200, e.get(1).getX(), 0);
        // Only the first three characters of each label are compared, the day of the month and a
        // space, after Tools.fixText.
        assertEquals("10 ", Tools.fixText(chart.getXAxis().getValueFormatter().getFormattedValue(7200)).substring(0, 3));
        assertEquals("11 ", Tools.fixText(chart.getXAxis().getValueFormatter().getFormattedValue(120_600)).substring(0, 3));

        CandleMarkerView marker = (CandleMarkerView) chart.getMarker();
        // The marker maps the entry's x back to local time and lists open, high, low and close in
        // that order.
        marker.refreshContent(e.get(1), null);
        assertEquals("زمان: 2024-03-11 09:30\nباز: 2.0\nبالا: 4.0\nپایین: 1.5\nبسته: 1.75",
                Tools.fixText(((TextView) marker.findViewById(R.id.tvMarker)).getText().toString()));

        // An empty list clears the chart data and shows the no-data text.
        m.setRawData(new ArrayList<>());
        assertNull(chart.getData());
        assertEquals("📉 داده‌ای برای نمایش وجود ندارد", chart.getNoDataText());
    }

    @Test
    public void formattersShowTehranDates() {
        assertEquals("2024-03-10", new EpochDateFormatter("yyyy-MM-dd", Locale.US).getFormattedValue(tehran(10, 2, 0)));
        // The relative formatter adds x seconds to its base: midnight plus 3600.7 s shows
        // 01:00:00, so the fraction is dropped.
        assertEquals("2024-03-10 01:00:00", new EpochRelativeFormatter(tehran(10, 0, 0), "yyyy-MM-dd HH:mm:ss", Locale.US)
                .getFormattedValue(3600.7f));
    }

    @Test
    public void daySeparatorsAreDrawnOnlyInsideTheContentArea() {
        ViewPortHandler vph = new ViewPortHandler();
        vph.setChartDimens(200, 100);
        vph.restrainViewPort(10, 5, 10, 15);                             // content x 10..190, y 5..85
        Transformer t = new Transformer(vph);
        t.prepareMatrixValuePx(0, 100, 1, 0);                            // x value 0..100 -> 10..190 px
        List<String> lines = new ArrayList<>();
        Canvas c = new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                lines.add(x0 + "," + y0 + "," + x1 + "," + y1 + "/" + p.getStrokeWidth());
            }
        };
        // The first list is drawn at stroke 1.2 and the second at 0.8, at 1.8 px per x unit from
        // 10 px. So 0 maps to 10 px and 50 to 100 px, while 150 would be 280 px, past the right
        // edge of 190. In the second list, 25 maps to 55 px, and -10 would be -8 px, left of 10.
        // Only lines inside the content area appear.
        new DaySeparatorXAxisRenderer(vph, new XAxis(), t, List.of(0f, 50f, 150f), List.of(25f, -10f)).renderGridLines(c);
        assertEquals(List.of("10.0,5.0,10.0,85.0/1.2", "100.0,5.0,100.0,85.0/1.2", "55.0,5.0,55.0,85.0/0.8"), lines);
    }
}
