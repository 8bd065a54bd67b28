/*
 * Adds fixed risk increments from five independent checks on the latest price, volume ratio,
 * order-book imbalance, day range and breakout size, then buckets the total into LOW, MEDIUM or
 * HIGH. The increments add up to 1.0 at most, for example volatility 0.02 plus imbalance 1.0 gives
 * 0.5, which is MEDIUM.
 */
package ir.brivato.seyad.ai;

public class RiskCalculator {

    public static class Input {
        public double p0, p1, p2, p3;
        public double volumeRatio;
        public double breakoutPct;
        public double imbalance;
        public double dayHigh, dayLow;
    }

    public static class Output {
        public double riskScore;
        public String riskLevel; // LOW / MEDIUM / HIGH
    }

    public static Output compute(Input in) {

        double risk = 0.0;

        // نوسان بالا
        double volatility = Math.abs(in.p0 - in.p1) / in.p1;
        if (volatility > 0.01) risk += 0.25;

        // حجم ضعیف
        if (in.volumeRatio < 0.01) risk += 0.25;

        // فشار خریدار ضعیف
        if (in.imbalance < 1.05) risk += 0.25;

        // قیمت نزدیک سقف روزانه
        double pos = (in.p0 - in.dayLow) / (in.dayHigh - in.dayLow);
        if (pos > 0.85) risk += 0.15;

        // درصد breakout کم
        if (in.breakoutPct < 0.003) risk += 0.1;

        Output out = new Output();
        out.riskScore = Math.min(1.0, risk);

        if (risk < 0.3) out.riskLevel = "LOW";
        else if (risk < 0.6) out.riskLevel = "MEDIUM";
        else out.riskLevel = "HIGH";

        return out;
    }
}
