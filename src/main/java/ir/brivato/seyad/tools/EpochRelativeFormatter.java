/*
 * Formats chart X values as Tehran-time dates by adding them, as seconds, to the base epoch given
 * at construction and applying the supplied pattern and locale.
 */
package ir.brivato.seyad.tools;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EpochRelativeFormatter extends ValueFormatter {
    private final long baseEpochSec;
    private final SimpleDateFormat sdf;

    public EpochRelativeFormatter(long baseEpochSec, String pattern, Locale locale) {
        this.baseEpochSec = baseEpochSec;
        this.sdf = new SimpleDateFormat(pattern, locale);
        this.sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    }

    @Override
    public String getFormattedValue(float value) {
        // The float value is truncated to whole seconds before it is added.
        long epoch = baseEpochSec + (long) value;
        return sdf.format(new Date(epoch * 1000L));
    }
}
