package ir.brivato.seyad.tools;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** فرمت‌کردن مقادیر X (epoch ثانیه) برای محور X/Marker با فرمت دلخواه */
public class EpochDateFormatter extends ValueFormatter {
    private final SimpleDateFormat sdf;

    public EpochDateFormatter(String pattern, Locale locale) {
        sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    }

    /**
     * The value is absolute epoch seconds cast to long. A float near current epochs resolves only
     * 128-second steps.
     */
    @Override
    public String getFormattedValue(float value) {
        // value = epoch sec
        return sdf.format(new Date((long) value * 1000L));
    }
}
