/*
 * Turns one market snapshot into an upward-move score, a signal and a Persian text explanation. It
 * gets a base score from ScoreCalculator, then a first signal from SignalCalculator, fed with that
 * score plus a volume ratio and breakout percentage derived here. Three pattern checks (EarlyPump,
 * MicroBreakout, SlowUptrend) and an order-book bonus can then raise the score and upgrade the
 * signal. The explanation text is built only after all adjustments, so it reports the final score
 * and signal.
 */
package ir.brivato.seyad.ai;

import ir.brivato.seyad.tools.ScoreCalculator;
import ir.brivato.seyad.tools.SignalCalculator;

public class TrendAIEngine {

    public static class Input {

        public double p0, p1, p2, p3, p4;
        public double maShort, maLong;

        public double dayLow, dayHigh;
        public double dayVolume, recentVolume;

        public double orderBookImbalance;
        public int recentTradeCount;
        public long fastWindowMs;
    }

    public static class Output {

        public double score;
        public SignalCalculator.SignalType signal;
        public String explanation;
    }

    public static Output analyze(Input in) {

        // =====================================================
        // ۱️⃣ محاسبه نمره اصلی
        // =====================================================

        ScoreCalculator.Input si = new ScoreCalculator.Input();

        si.p0 = in.p0;
        si.p1 = in.p1;
        si.p2 = in.p2;
        si.p3 = in.p3;
        si.p4 = in.p4;

        si.maShort = in.maShort;
        si.maLong = in.maLong;

        si.dayLow = in.dayLow;
        si.dayHigh = in.dayHigh;
        si.dayVolume = in.dayVolume;

        si.recentVolume = in.recentVolume;
        si.orderBookImbalance = in.orderBookImbalance;
        si.recentTradeCount = in.recentTradeCount;
        si.fastWindowMs = in.fastWindowMs;

        double score = ScoreCalculator.compute(si);

        // =====================================================
        // ۲️⃣ محاسبه سیگنال اولیه
        // =====================================================

        SignalCalculator.Input sigIn = new SignalCalculator.Input();

        sigIn.finalScore = score;
        sigIn.p0 = in.p0;
        sigIn.p1 = in.p1;
        sigIn.p2 = in.p2;
        sigIn.maShort = in.maShort;
        sigIn.maLong = in.maLong;

        // Share of the day's volume traded recently, for example 50 over 10000 gives 0.005; it is
        // 0 when the day volume is zero or negative, which fails every later volume threshold.
        double volumeRatio =
                in.dayVolume > 0
                        ? in.recentVolume / in.dayVolume
                        : 0;

        sigIn.volumeRatio = volumeRatio;
        sigIn.orderBookImbalance = in.orderBookImbalance;

        // Breakout is measured against the highest of the three previous prices and stays 0 unless
        // p0 is above it; for example p0 101 over a past maximum of 100 gives 0.01.
        double maxPast = Math.max(in.p1, Math.max(in.p2, in.p3));
        sigIn.breakoutPct =
                (maxPast > 0 && in.p0 > maxPast)
                        ? (in.p0 - maxPast) / maxPast
                        : 0;

        SignalCalculator.SignalType sig =
                SignalCalculator.compute(sigIn);

        // =====================================================
        // ۳️⃣ الگوهای هوشمند تکمیلی
        // =====================================================

        // ✅ EarlyPump
        boolean earlyPump =
                in.p0 > in.p1 &&
                        in.p1 > in.p2 &&
                        (in.maShort - in.maLong) / in.maLong > 0.003 &&
                        volumeRatio > 0.002 &&
                        sigIn.breakoutPct > 0.001 &&
                        sigIn.orderBookImbalance > 1.3;
        // EarlyPump sets BUY whatever the first signal was, but only when the score is already at
        // least 0.50, and it lifts the score to a floor of 0.70.
        if (earlyPump && score >= 0.50) {
            sig = SignalCalculator.SignalType.BUY;
            score = Math.max(score, 0.70);
        }

        // ✅ MicroBreakout
        boolean microBreakout =
                sigIn.breakoutPct > 0.0007 &&
                        sigIn.breakoutPct < 0.003;
        // MicroBreakout only raises the score floor to 0.60 and never changes the signal; the flag
        // alone still adds its explanation line, even when the MA or volume condition here fails.
        if (microBreakout && in.maShort > in.maLong && volumeRatio > 0.002)
            score = Math.max(score, 0.60);

        boolean slowUptrend =
                in.maShort > in.maLong &&
                        (in.maShort - in.maLong) / in.maLong > 0.0005 &&
                        (in.p0 + in.p1) / 2 > (in.p2 + in.p3) / 2 &&
                        Math.abs(in.p0 - in.p1) / in.p1 < 0.01 &&
                        volumeRatio > 0.001 &&
                        sigIn.orderBookImbalance > 1.05;
        // SlowUptrend upgrades only a HOLD signal to BUY and leaves any other signal as it is,
        // while setting a score floor of 0.58.
        if (slowUptrend && score >= 0.40) {
            if (sig == SignalCalculator.SignalType.HOLD)
                sig = SignalCalculator.SignalType.BUY;

            score = Math.max(score, 0.58);
        }

        // تأثیر قدرت خریداران روی امتیاز
        if (sigIn.orderBookImbalance > 1.5 && score > 0.55)
            score = Math.min(1.0, score + 0.05);

        // =====================================================
        // ۴️⃣ تولید توضیح هوشمند فارسی
        // =====================================================

        StringBuilder expl = new StringBuilder();
        expl.append("امتیاز نهایی صعود: ").append(String.format("%.3f", score)).append("\n");
        expl.append("روند قیمت: ").append((in.p0 > in.p1 && in.p1 > in.p2) ? "صعودی" : "غیر صعودی").append("\n");
        expl.append("MA: ").append(in.maShort > in.maLong ? "مثبت" : "ضعیف/منفی").append("\n");
        expl.append("نسبت حجم اخیر: ").append(String.format("%.4f", volumeRatio)).append("\n");
        expl.append("قدرت خریداران (imbalance): ").append(String.format("%.3f", in.orderBookImbalance)).append("\n");
        expl.append("درصد Breakout: ").append(String.format("%.4f", sigIn.breakoutPct)).append("\n");

        if (earlyPump) expl.append("✅ EarlyPump: شروع پامپ\n");
        if (microBreakout) expl.append("✅ MicroBreakout: شکست کوچک\n");
        if (slowUptrend) expl.append("✅ SlowUptrend: رشد آرام\n");
        // This line depends only on imbalance above 1.5, so it can appear even when the score
        // bonus above was skipped for a score of 0.55 or less.
        if (in.orderBookImbalance > 1.5) expl.append("✅ OrderBook: قدرت خریداران بالا\n");

        expl.append("سیگنال نهایی: ").append(sig);

        // =====================================================
        // خروجی نهایی
        // =====================================================

        Output out = new Output();

        out.score = score;
        out.signal = sig;
        out.explanation = expl.toString();

        return out;
    }
}
