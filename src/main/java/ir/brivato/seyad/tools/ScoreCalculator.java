/*
 * Rates how strongly a price is rising, on a 0 to 1 scale, from one Input snapshot. compute gets
 * six sub-scores, each mapped onto 0..1 by thresholds or fixed steps. It then divides their
 * weighted sum by the sum of the weights read from SharedPref. The caller fills every Input field
 * first, and nothing is kept between calls.
 */
package ir.brivato.seyad.tools;

public class ScoreCalculator {

    public static class Input {

        // قیمت‌های اخیر (p0 جدیدترین)
        public double p0, p1, p2, p3, p4;

        // میانگین‌های متحرک
        public double maShort, maLong;

        // حجم اخیر
        public double recentVolume;

        // تعداد معاملات اخیر
        public int recentTradeCount;

        // بازه‌ی زمانی رشد سریع (ms)
        public long fastWindowMs;

        // نسبت خرید/فروش
        public double orderBookImbalance;

        // اطلاعات روزانه
        public double dayVolume;
        public double dayHigh;
        public double dayLow;
    }

    // --------------------------
    //  محاسبه نمره نهایی (0..1)
    // --------------------------
    public static double compute(Input in) {

        double trend = computeTrendLevel(in);

        double maFilter = computeMAFilter(in);

        double vol = computeVolumeScore(in);

        double ob = computeOrderBookScore(in);

        double breakout = computeBreakoutScore(in);

        double fast = computeFastGrowthScore(in);

        // The default weights add up to 1.00, with fast growth weighted most at 0.30. Stored
        // weights need not add up to 1, because the sum below divides them out.
        float wTrend = SharedPref.read("W_TREND", 0.10f);
        float wMA = SharedPref.read("W_MA", 0.20f);
        float wVol = SharedPref.read("W_VOLUME", 0.15f);
        float wOB = SharedPref.read("W_OB", 0.10f);
        float wBreak = SharedPref.read("W_BREAK", 0.15f);
        float wFast = SharedPref.read("W_FAST", 0.30f);

        double sum = wTrend + wMA + wVol + wOB + wBreak + wFast;
        // A zero or negative total would divide by zero or flip the sign, so the raw weighted sum
        // is used instead.
        if (sum <= 0) sum = 1.0;

        return (wTrend * trend +
                        wMA * maFilter +
                        wVol * vol +
                        wOB * ob +
                        wBreak * breakout +
                        wFast * fast) / sum;
    }


    // --------------------------
    //  الف) Trend Level
    // --------------------------
    private static double computeTrendLevel(Input in) {

        int matches = 0;

        // Counts the step-to-step rises from p4 to p0; for example, three rises and one fall give
        // 0.85.
        if (in.p0 > in.p1) matches++;
        if (in.p1 > in.p2) matches++;
        if (in.p2 > in.p3) matches++;
        if (in.p3 > in.p4) matches++;

        switch (matches) {
            case 4: return 1.0;
            case 3: return 0.85;
            case 2: return 0.60;
            case 1: return 0.30;
            default: return 0.0;
        }
    }


    // --------------------------
    //  ب) فیلتر MA
    // --------------------------
    private static double computeMAFilter(Input in) {

        if (in.maShort > in.maLong) {

            // The gap is taken relative to the long average and ramps to full score at 0.5%: a
            // maShort of 100.3 over a maLong of 100 gives 0.003 / 0.005 = 0.6.
            double diff = (in.maShort - in.maLong) / in.maLong;

            if (diff >= 0.005) return 1.0;
            if (diff <= 0) return 0.0;

            return diff / 0.005;

        } else {
            return 0.0;
        }
    }


    // --------------------------
    //  ج) حجم اخیر نسبت به حجم روزانه
    // --------------------------
    private static double computeVolumeScore(Input in) {

        if (in.dayVolume <= 0) return 0;

        // Linear between 0.1% and 1.5% of the day's volume: a ratio of 0.008 gives (0.008 - 0.001)
        // / 0.014 = 0.5.
        double ratio = in.recentVolume / in.dayVolume;

        if (ratio >= 0.015) return 1.0;
        if (ratio <= 0.001) return 0.0;

        return (ratio - 0.001) / (0.015 - 0.001);
    }


    // --------------------------
    //  د) نسبت بیلینس
    // --------------------------
    private static double computeOrderBookScore(Input in) {

        double imb = in.orderBookImbalance;

        // Only ratios above 1.0 score, and they reach full score at 1.8; for example, 1.4 gives
        // 0.5.
        if (imb <= 1.0) return 0.0;
        if (imb >= 1.8) return 1.0;

        return (imb - 1.0) / (1.8 - 1.0);
    }


    // --------------------------
    //  هـ) Breakout
    // --------------------------
    private static double computeBreakoutScore(Input in) {

        double localHigh = Math.max(
                in.p1,
                Math.max(in.p2, in.p3)
        );

        if (localHigh <= 0) return 0;

        if (in.p0 > localHigh) {

            // The high comes from p1 to p3 only, and full score starts 0.15% above it: 100.075
            // over a high of 100 gives 0.00075 / 0.0015 = 0.5.
            double breakPct = (in.p0 - localHigh) / localHigh;

            if (breakPct >= 0.0015) return 1.0;
            if (breakPct <= 0.0) return 0.0;

            return breakPct / 0.0015;
        }

        return 0.0;
    }


    // --------------------------
    //  و) رشد سریع
    // --------------------------
    private static double computeFastGrowthScore(Input in) {

        // True when the latest step rose, or when the mean of the two newest prices beats the mean
        // of p2 and p3.
        boolean microTrend = in.p0 > in.p1 ||
                ((in.p0 + in.p1) / 2 > (in.p2 + in.p3) / 2);

        // Needs at least 20 trades inside a window of two minutes or less. A fast burst without
        // the micro trend still scores 0.
        boolean recentFast = in.recentTradeCount >= 20 && in.fastWindowMs <= 120_000;

        if (microTrend && recentFast) return 1.0;
        if (microTrend) return 0.5;

        return 0.0;
    }
}
