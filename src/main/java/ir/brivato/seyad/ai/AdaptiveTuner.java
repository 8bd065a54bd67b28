package ir.brivato.seyad.ai;

import ir.brivato.seyad.tools.SharedPref;

/**
 * Counts sample outcomes and, every 30 samples, nudges the six weights and rescales them so they
 * sum to 1.
 */
public class AdaptiveTuner {

    public static void recordSample(boolean success) {

        // These defaults apply only until the first tuning writes weights. They already sum to 1.0
        // (0.1+0.2+0.15+0.1+0.15+0.3).
        float wTrend = SharedPref.read("W_TREND", 0.1f);
        float wMA = SharedPref.read("W_MA", 0.2f);
        float wVolume = SharedPref.read("W_VOLUME", 0.15f);
        float wOB = SharedPref.read("W_OB", 0.1f);
        float wBreak = SharedPref.read("W_BREAK", 0.15f);
        float wFast = SharedPref.read("W_FAST", 0.3f);

        // ensure these counters are read as int safely
        int total = readIntSafe("AI_TOTAL", 0);
        int good = readIntSafe("AI_GOOD", 0);
        int bad = readIntSafe("AI_BAD", 0);

        total++;

        if (success) good++;
        else bad++;

        // write as int
        SharedPref.write("AI_TOTAL", total);
        SharedPref.write("AI_GOOD", good);
        SharedPref.write("AI_BAD", bad);

        // Counters restart at zero after each tuning, so each batch's success rate reflects only
        // its own 30 samples.
        if (total >= 30) {
            tuneWeights(good, bad, wTrend, wMA, wVolume, wOB, wBreak, wFast);

            // reset counters as float; readIntSafe handles both types
            SharedPref.write("AI_TOTAL", 0f);
            SharedPref.write("AI_GOOD", 0f);
            SharedPref.write("AI_BAD", 0f);
        }
    }

    /**
     * Safe read helper:
     *  - First read as int.
     *  - If that throws ClassCastException, read as float and cast to int.
     *  - If both fail, return defaultValue.
     */
    private static int readIntSafe(String key, int defaultValue) {
        // A counter may be stored as int or as float, since the reset writes floats. Int is tried
        // first, then float, truncated toward zero.
        try {
            return SharedPref.read(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                return (int) SharedPref.read(key, (float) defaultValue);
            } catch (Exception ex) {
                return defaultValue;
            }
        }
    }

    private static void tuneWeights(
            int good,
            int bad,

            float wTrend,
            float wMA,
            float wVolume,
            float wOB,
            float wBreak,
            float wFast
    ) {

        int total = good + bad;
        if (total == 0) return;

        // Example: 10 good of 30 gives 0.333, below 0.4. Volume, breakout and fast weights each
        // gain 0.02 before rescaling.
        double successRate = (double) good / total;

        // اگر ضعیف است → حساسیت بالاتر
        if (successRate < 0.4) {

            wVolume += 0.02f;
            wBreak += 0.02f;
        }

        // اگر خوب است → کمی سنگین‌تر
        if (successRate > 0.7) {

            wTrend += 0.01f;
            wMA += 0.01f;
        }

        // سیگنال سریع بد بود
        if (successRate < 0.4) {
            wFast += 0.02f;
        }

        // نرمال‌سازی
        double sum = wTrend + wMA + wVolume + wOB + wBreak + wFast;
        // Keeps the division defined when every stored weight is zero or negative.
        if (sum <= 0) sum = 1.0;

        wTrend /= sum;
        wMA /= sum;
        wVolume /= sum;
        wOB /= sum;
        wBreak /= sum;
        wFast /= sum;

        SharedPref.write("W_TREND", wTrend);
        SharedPref.write("W_MA", wMA);
        SharedPref.write("W_VOLUME", wVolume);
        SharedPref.write("W_OB", wOB);
        SharedPref.write("W_BREAK", wBreak);
        SharedPref.write("W_FAST", wFast);

        // ثبت وضعیت آخرین تنظیم
        SharedPref.write("AI_LAST_SUCCESS_RATE", (float) successRate);
        SharedPref.write("AI_WEIGHTS_UPDATED", true);
    }
}
