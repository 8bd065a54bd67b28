/*
 * Formats exchange price strings for display and handles small UI chores: elapsed-time labels,
 * Persian digit conversion, symbol suffixes, and launching the market.nobitex app or a store page
 * for it. The convert methods route a price by its symbol's suffix, IRT or USDT, to formatToToman,
 * formatToDollar or formatToNumber. Those parse with BigDecimal, truncate past MAX_SCALE decimals,
 * and use INTEGER_PATTERN for whole values and DECIMAL_PATTERN otherwise.
 */
package ir.brivato.seyad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Tools {
    /**
     * A future time clamps to 00:00 S, and the letter names the larger field: 125 s gives 02:05 M,
     * 3725 s gives 01:02 H and 90000 s gives 01:01 D.
     */
    public static String relTime(long past) {
        long delta = Math.max(0L, System.currentTimeMillis() - past) / 1000L;
        if (delta < 60L) return String.format("00:%02d S", delta);
        if (delta < 3600L) {
            long m = delta / 60L, s = delta % 60L;
            return String.format("%02d:%02d M", m, s);
        }
        if (delta < 86400L) {
            long h = delta / 3600L, m = (delta % 3600L) / 60L;
            return String.format("%02d:%02d H", h, m);
        }
        long d = delta / 86400L, h = (delta % 86400L) / 3600L;
        return String.format("%02d:%02d D", d, h);
    }

    private static final int    MAX_SCALE         = 10;
    /**
     * Prints up to ten fraction digits and drops trailing zeros; grouping and decimal symbols
     * follow the default locale.
     */
    private static final String DECIMAL_PATTERN   = "#,##0.##########";
    private static final String INTEGER_PATTERN   = "#,###";

    public static String formatToDollar(String m) {
        try {
            // DOWN truncates instead of rounding, so 0.123456789019 keeps 0.1234567890. Only
            // NumberFormatException is caught, so m must not be null.
            BigDecimal bd = new BigDecimal(m)
                    .setScale(MAX_SCALE, RoundingMode.DOWN);

            DecimalFormat df;
            // Whole values strip to scale zero or less, e.g. 2000 becomes 2E+3 and prints 2,000 $,
            // while 1234.50 keeps scale 1 and prints 1,234.5 $.
            if (bd.stripTrailingZeros().scale() <= 0) {
                df = new DecimalFormat(INTEGER_PATTERN);
            } else {
                df = new DecimalFormat(DECIMAL_PATTERN);
            }

            return df.format(bd) + " $";
        } catch (NumberFormatException e) {
            return "نامعتبر $";
        }
    }

    /**
     * تبدیل عدد ریالی به تومان
     */
    public static String formatToToman(String m) {
        try {
            BigDecimal rial  = new BigDecimal(m);
            // The division by ten truncates: 123455 gives 12,345.5 T and 1230 gives 123 T. Any
            // exception, a null argument included, gives the fallback text.
            BigDecimal toman = rial.divide(
                    BigDecimal.TEN,
                    MAX_SCALE,
                    RoundingMode.DOWN
            );
            DecimalFormat df;
            if (toman.stripTrailingZeros().scale() <= 0) {
                // اگر اعشار بعد از حذف صفرها صفر شد، فقط عدد صحیح
                df = new DecimalFormat(INTEGER_PATTERN);
            } else {
                df = new DecimalFormat(DECIMAL_PATTERN);
            }
            return df.format(toman) + " T";
        } catch (Exception e) {
            return "نامعتبر T";
        }
    }
    public static String formatToTomanX(String m) {
        try {
            BigDecimal rial  = new BigDecimal(m);
            BigDecimal toman = rial.divide(
                    BigDecimal.TEN,
                    MAX_SCALE,
                    RoundingMode.DOWN
            );
            DecimalFormat df;
            if (toman.stripTrailingZeros().scale() <= 0) {
                // اگر اعشار بعد از حذف صفرها صفر شد، فقط عدد صحیح
                df = new DecimalFormat(INTEGER_PATTERN);
            } else {
                df = new DecimalFormat(DECIMAL_PATTERN);
            }
            // Unlike formatToToman, a valid result carries no suffix.
            return df.format(toman);
        } catch (Exception e) {
            return "نامعتبر T";
        }
    }
    /** فقط عدد ساده */
    public static String formatToNumber(String m) {
        try {
            BigDecimal bd = new BigDecimal(m)
                    .setScale(MAX_SCALE, RoundingMode.DOWN);

            DecimalFormat df;
            if (bd.stripTrailingZeros().scale() <= 0) {
                df = new DecimalFormat(INTEGER_PATTERN);
            } else {
                df = new DecimalFormat(DECIMAL_PATTERN);
            }

            return df.format(bd);
        } catch (Exception e) {
            return "نامعتبر";
        }
    }
    /**
     * BTCIRT with 1000000 gives 100,000 T; a USDT symbol gets the dollar suffix, and any other
     * symbol gets a bare number.
     */
    public static String convertBuy(String s,String buy) {
        if (s.endsWith("IRT")) {
            return Tools.formatToToman(buy);
        } else {
            if (s.endsWith("USDT")) {
                return Tools.formatToDollar(buy);
            } else {
                return Tools.formatToNumber(buy);
            }
        }
    }
    public static String convertBuyCandle(String s,String buy) {
        if (s.endsWith("IRT")) {
            // There is no division by ten here, so 1000000 gives 1,000,000 T where convertBuy
            // gives 100,000 T.
            return Tools.formatToNumber(buy) + " T";
        } else {
            if (s.endsWith("USDT")) {
                return Tools.formatToDollar(buy);
            } else {
                return Tools.formatToNumber(buy);
            }
        }
    }
    public static String convertBuyRemove(String s,String buy) {
        String x;
        if (s.endsWith("IRT")) {
            // Drops the suffix the chosen formatter appended, leaving for example 100,000.
            x = Tools.formatToToman(buy).replace(" T", "");
        } else {
            if (s.endsWith("USDT")) {
                x = Tools.formatToDollar(buy).replace(" $", "");
            } else {
                x = Tools.formatToNumber(buy);
            }
        }
        Log.d("convertBuyRemove",x);
        return x;

    }
    public static boolean checkSymbol(String s) {
        if (s.endsWith("IRT")) {
            return true;
        } else {
            if (s.endsWith("USDT")) {
                return false;
            } else {
                return false;
            }
        }
    }
    /**
     * btc-irt gives BTCIRT and eth-usdt gives ETHUSDT; any other ending loses every dash, so a-b-c
     * gives ABC.
     */
    private String toUpperNoDash(String lowerDash) {
        String lower = lowerDash.toLowerCase();

        if (lower.endsWith("-irt")) {
            String base = lower.replace("-irt", "").toUpperCase();
            return base + "IRT";
        } else if (lower.endsWith("-usdt")) {
            String base = lower.replace("-usdt", "").toUpperCase();
            return base + "USDT";
        } else {
            // fallback if neither IRT nor USDT
            return lower.replace("-", "").toUpperCase();
        }
    }
    /**
     * BTCIRT gives BTC, ETHUSDT gives ETH, null gives an empty string, and any other text comes
     * back unchanged.
     */
    public static String removeSymbolEnd(String s) {
        if (s == null) return "";
        if (s.endsWith("IRT")) {
            return s.substring(0, s.length() - 3);
        } else if (s.endsWith("USDT")) {
            return s.substring(0, s.length() - 4);
        } else {
            return s;
        }
    }

    public static String fixText(String s) {
        // Turns each of the ten Persian digits into its ASCII digit, e.g. ۱۲۳ into 123, so
        // BigDecimal can parse the result; s must not be null.
        return s.replace("۰", "0")
                .replace("۱", "1")
                .replace("۲", "2")
                .replace("۳", "3")
                .replace("۴", "4")
                .replace("۵", "5")
                .replace("۶", "6")
                .replace("۷", "7")
                .replace("۸", "8")
                .replace("۹", "9");
    }

    /**
     * Tries in order: launch the installed app, then open its bazaar: page in com.farsitel.bazaar,
     * then in ir.mservices.market, and finally show a toast. A disabled app stops with a toast,
     * while a missing one shows a toast and then falls through to the stores.
     */
    public static void openNobitex(Context ctx) {

        PackageManager pm = ctx.getPackageManager();

        // --- ۱) بررسی فعال بودن برنامه ---
        try {
            // Throws NameNotFoundException when the package is absent.
            ApplicationInfo info = pm.getApplicationInfo("market.nobitex", 0);
            if (!info.enabled) {
                Toast.makeText(ctx, "Nobitex غیر فعال است.", Toast.LENGTH_SHORT).show();
                return;
            }

            // --- ۲) فقط اگر فعال بود، Intent بساز ---
            Intent openApp = pm.getLaunchIntentForPackage("market.nobitex");
            if (openApp != null) {
                // NEW_TASK lets ctx be a non-activity context.
                openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(openApp);
                return;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(ctx, "برنامه Nobitex نصب نیست.", Toast.LENGTH_SHORT).show();
        }

        // --- ۳) اگر برنامه نصب نیست، از کافه‌بازار باز کن ---
        Intent cafebazaar = new Intent(Intent.ACTION_VIEW,
                Uri.parse("bazaar://details?id=market.nobitex"));
        // With a fixed package, startActivity throws when that store is absent, and the empty
        // catch moves on to the next store.
        cafebazaar.setPackage("com.farsitel.bazaar");
        cafebazaar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.d("openNobitex","1111");
        try {
            ctx.startActivity(cafebazaar);
            return;
        } catch (Exception ignored) {}

        // --- ۴) بازار مایکت ---
        cafebazaar.setPackage("ir.mservices.market");
        try {
            ctx.startActivity(cafebazaar);
            return;
        } catch (Exception ignored) {}

        // --- ۵) هیچ بازاری نیست → پیام نمایش ---
        Toast.makeText(ctx, "هیچ راهی برای باز کردن Nobitex پیدا نشد.", Toast.LENGTH_SHORT).show();
    }
}
