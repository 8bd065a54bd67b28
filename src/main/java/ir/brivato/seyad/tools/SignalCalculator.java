package ir.brivato.seyad.tools;

public class SignalCalculator {

    public enum SignalType {
        BUY,
        SELL,
        HOLD
    }

    // Input data structure
    public static class Input {
        // p0 = current price, p1/p2 = prices about 1 and 2 minutes ago
        public double p0;

        public double p1;
        public double p2;

        public double maShort;
        public double maLong;

        public double volumeRatio;
        public double orderBookImbalance;
        public double breakoutPct;
        public double finalScore;

    }

    // Main computing function
    public static SignalType compute(Input in) {
        double buyPoints = 0;
        double sellPoints = 0;

        // === Final score (2 points) ===
        if (in.finalScore >= 0.7) {
            buyPoints += 2;
        }
        if (in.finalScore <= 0.3) {
            sellPoints += 2;
        }


        // مورب میانگین متحرک
        if (in.maShort > in.maLong) {
            buyPoints += 1;
        } else {
            sellPoints += 1;
        }

        // مورب روند قیمت های لحظه ای
        if (in.p0 > in.p1 && in.p1 > in.p2) {
            buyPoints += 1;
        }

        if (in.p0 < in.p1 && in.p1 < in.p2) {
            sellPoints += 1;
        }

        // حجم معاملات
        if (in.volumeRatio >= 0.02) { // threshold of 2%
            buyPoints += 1;
        }
        if (in.volumeRatio < 0.005) {
            sellPoints += 1;
        }

        // عدم تعادل دفتر سفارش‌ها
        if (in.orderBookImbalance >= 1.1) { // 10% higher buy orders
            buyPoints += 1;
        }
        if (in.orderBookImbalance < 1.0) {
            sellPoints += 1;
        }

        // کفه برای شناسایی پامپ یا دامپ
        if (in.breakoutPct >= 0.005) { // breakout 0.5%
            buyPoints += 1;
        }
        if (in.breakoutPct < 0.0) { // breakdown
            sellPoints += 1;
        }

        // === Final decision ===
        if (sellPoints >= 5) return SignalType.SELL;
        if (buyPoints >= 4) return SignalType.BUY;

        return SignalType.HOLD;
    }
}
