/*
 * These tests pin down the text formats that Tools produces: relative times, dollar, toman and
 * plain numbers with thousands grouping, and the fixed invalid-input text. They also check how the
 * converters choose a format from a symbol's suffix (IRT, USDT or neither). Finally, they follow
 * openNobitex through its fallbacks under Robolectric. Package-manager entries are added step by
 * step, so each call of openNobitex sees one more way to open the exchange than the last.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ToolsTest extends AppTest {

    @Test
    public void relTimeCountsSecondsMinutesHoursAndDays() {
        long now = System.currentTimeMillis();
        // 187,000 ms is 187 s, which is 3 min 7 s and gives 03:07 M; 3,725,000 ms is 1 h 2 min 5 s
        // and gives 01:02 H, dropping the seconds.
        assertEquals("00:05 S", Tools.relTime(now - 5_000));
        assertEquals("03:07 M", Tools.relTime(now - 187_000));
        assertEquals("01:02 H", Tools.relTime(now - 3_725_000));
        assertEquals("02:05 D", Tools.relTime(now - (2 * 86_400 + 5 * 3600) * 1000L));
        // A time in the future gives zero seconds instead of a negative count.
        assertEquals("00:00 S", Tools.relTime(now + 60_000));
    }

    @Test
    public void formattersTruncateGroupAndReportInvalidInput() {
        assertEquals("1,234.56789 $", Tools.formatToDollar("1234.56789"));
        // At most nine decimals are kept, and trailing zeros such as the .00 in the next case are
        // dropped.
        assertEquals("0.123456789 $", Tools.formatToDollar("0.12345678909"));
        assertEquals("1,234,567 $", Tools.formatToDollar("1234567.00"));
        assertEquals("نامعتبر $", Tools.formatToDollar("abc"));
        // Toman text is the value divided by ten: 12345 gives 1,234.5 and 120 gives 12.
        assertEquals("1,234.5 T", Tools.formatToToman("12345"));
        assertEquals("12 T", Tools.formatToToman("120"));
        assertEquals("نامعتبر T", Tools.formatToToman(null));
        assertEquals("1,234.5", Tools.formatToTomanX("12345"));
        // Valid input gets no unit here, but invalid input still gets the " T" suffix.
        assertEquals("نامعتبر T", Tools.formatToTomanX("x"));
        assertEquals("-9,876.5", Tools.formatToNumber("-9876.50"));
        // Input that already contains a grouping comma is reported as invalid.
        assertEquals("نامعتبر", Tools.formatToNumber("1,2"));
    }

    @Test
    public void convertersPickTheFormatBySuffix() {
        assertEquals("1,234.5 T", Tools.convertBuy("BTCIRT", "12345"));
        assertEquals("1,234.5 $", Tools.convertBuy("BTCUSDT", "1234.5"));
        assertEquals("1,234.5", Tools.convertBuy("BTC", "1234.5"));
        // Unlike convertBuy, the candle form of an IRT price is not divided by ten: 12345 stays
        // 12,345 T.
        assertEquals("12,345 T", Tools.convertBuyCandle("BTCIRT", "12345"));
        assertEquals("12.5 $", Tools.convertBuyCandle("ETHUSDT", "12.5"));
        // The unit is dropped, but IRT prices are still divided by ten.
        assertEquals("1,234.5", Tools.convertBuyRemove("BTCIRT", "12345"));
        assertEquals("1,234.5", Tools.convertBuyRemove("BTCUSDT", "1234.5"));
        assertEquals("نامعتبر", Tools.convertBuyRemove("BTCIRT", "x"));
        assertEquals("BTC", Tools.removeSymbolEnd("BTCIRT"));
        assertEquals("ETH", Tools.removeSymbolEnd("ETHUSDT"));
        assertEquals("XAU", Tools.removeSymbolEnd("XAU"));
        assertEquals("", Tools.removeSymbolEnd(null));
        // Persian digits become ASCII digits, and the dot is kept.
        assertEquals("0123456789.5", Tools.fixText("۰۱۲۳۴۵۶۷۸۹.۵"));
    }

    @Test
    public void openNobitexLaunchesTheAppElseTheStoreElseToasts() {
        // With activity checking on, starting an intent that nothing resolves throws, so with
        // nothing registered no activity is started and only the failure toast appears.
        shadowOf(app).checkActivities(true);
        Tools.openNobitex(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("هیچ راهی برای باز کردن Nobitex پیدا نشد.", ShadowToast.getTextOfLatestToast());

        // Only the store is reachable at this point, so the store page opens and a toast reports
        // that the app is not installed.
        register(new ComponentName("com.farsitel.bazaar", "com.farsitel.bazaar.Main"), Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "bazaar");
        Tools.openNobitex(app);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", store.getPackage());
        assertEquals("bazaar://details?id=market.nobitex", store.getDataString());
        assertEquals("برنامه Nobitex نصب نیست.", ShadowToast.getTextOfLatestToast());

        register(new ComponentName("market.nobitex", "market.nobitex.Main"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        Tools.openNobitex(app);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("market.nobitex.Main", launch.getComponent().getClassName());
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Registers an activity and an intent filter with the shadow package manager so that intents
     * matching the filter resolve to it; a null scheme leaves the filter without data, as a
     * launcher entry needs.
     */
    private void register(ComponentName c, String action, String category, String scheme) {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        if (scheme != null) f.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(c, f);
    }
}
