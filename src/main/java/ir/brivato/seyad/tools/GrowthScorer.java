/*
 * Combines five growth signals, each clamped to 0–1, into a weighted score whose weights sum to
 * 1.0, so the result lies between 0 and 1.
 */
package ir.brivato.seyad.tools;

import ir.brivato.seyad.model.GrowthInput;

public class GrowthScorer {

    public static double compute(GrowthInput g) {
        double trend = g.trendPositive ? 1.0 : 0.0;
        double buy   = clamp(g.buyRatio, 0.0, 1.0);
        // growthPercent is scaled by 10, so 0.05 maps to 0.5, and 0.1 or more saturates at 1.
        double gp    = clamp(g.growthPercent * 10.0, 0.0, 1.0);
        double pos   = clamp(g.positionNearLow, 0.0, 1.0);
        double ob    = mapObImbalance(g.orderBookImbalance);

        return 0.30*trend + 0.20*buy + 0.20*gp + 0.15*pos + 0.15*ob;
    }

    private static double mapObImbalance(double i) {
        // 0.5 → خنثی (0), >2 → مثبت قوی (1.0)
        return clamp((i - 0.5) / 1.5, 0.0, 1.0);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
