/*
 * Checks the numeric rules of the scoring classes on hand-worked inputs: ScoreCalculator's
 * weighted score, SignalCalculator's point counts, TrendAIEngine's pattern lifts, RiskCalculator's
 * levels, GrowthScorer's clamping, AdaptiveTuner's weight updates and SignalUiMapper's resources.
 * ScoreCalculator reads its weights from SharedPref under the keys in WEIGHTS, and AdaptiveTuner
 * writes those same keys, so both tests rely on the keys starting unset.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.brivato.seyad.ai.AdaptiveTuner;
import ir.brivato.seyad.ai.RiskCalculator;
import ir.brivato.seyad.ai.TrendAIEngine;
import ir.brivato.seyad.model.GrowthInput;
import ir.brivato.seyad.tools.GrowthScorer;
import ir.brivato.seyad.tools.ScoreCalculator;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.SignalCalculator;
import ir.brivato.seyad.tools.SignalCalculator.SignalType;
import ir.brivato.seyad.tools.SignalUiMapper;

import org.junit.Test;

public class ScoringTest extends AppTest {
    /**
     * The order matches the part order of the expected arrays and of the default weights worked
     * out below: trend, MA, volume, order book, breakout, fast.
     */
    private static final String[] WEIGHTS = {"W_TREND", "W_MA", "W_VOLUME", "W_OB", "W_BREAK", "W_FAST"};

    @Test
    public void scoreCalculatorWeighsItsPartsWithTheStoredWeights() {
        ScoreCalculator.Input in = new ScoreCalculator.Input();
        in.p0 = 105; in.p1 = 104; in.p2 = 103; in.p3 = 102; in.p4 = 101;   // trend 1, breakout 1
        in.maShort = 100.3; in.maLong = 100;                            // 0.6
        in.recentVolume = 8; in.dayVolume = 1000;                       // 0.5
        in.orderBookImbalance = 1.4;                                    // 0.5
        in.recentTradeCount = 20; in.fastWindowMs = 60_000;             // 1
        // With nothing stored, the weights are 0.10, 0.20, 0.15, 0.10, 0.15 and 0.30, which the
        // tuner test also implies: 0.10·1 + 0.20·0.6 + 0.15·0.5 + 0.10·0.5 + 0.15·1 + 0.30·1 =
        // 0.795.
        assertEquals(0.795, ScoreCalculator.compute(in), 1e-6);
        in.recentTradeCount = 19;                                       // fast 0.5
        // Halving the fast part lowers the score by 0.30·0.5 = 0.15, to 0.645.
        assertEquals(0.645, ScoreCalculator.compute(in), 1e-6);
        for (String w : WEIGHTS) SharedPref.write(w, 1f);
        // The raw weighted sum would be 4.1, so expecting 4.1 / 6 shows the sum is divided by the
        // total weight, which is 1 for the defaults.
        assertEquals((1 + 0.6 + 0.5 + 0.5 + 1 + 0.5) / 6, ScoreCalculator.compute(in), 1e-6);
    }

    @Test
    public void signalCalculatorCountsBuyAndSellPoints() {
        SignalCalculator.Input in = new SignalCalculator.Input();
        in.finalScore = 0.7; in.maShort = 2; in.maLong = 1; in.p0 = 3; in.p1 = 2; in.p2 = 1;
        in.volumeRatio = 0.01; in.orderBookImbalance = 1.05;
        assertEquals(SignalType.BUY, SignalCalculator.compute(in));        // 2 + 1 + 1
        in.p0 = 2;
        assertEquals(SignalType.HOLD, SignalCalculator.compute(in));       // 3 buy points
        in = new SignalCalculator.Input();
        in.finalScore = 0.3; in.p0 = 1; in.p1 = 2; in.p2 = 3; in.volumeRatio = 0.005; in.orderBookImbalance = 1.0;
        assertEquals(SignalType.HOLD, SignalCalculator.compute(in));       // 4 sell points
        in.breakoutPct = -0.001;
        // A negative breakout adds the sell point that the four could not reach, so SELL needs
        // more points than the four that BUY needs.
        assertEquals(SignalType.SELL, SignalCalculator.compute(in));
    }

    @Test
    public void trendAIEngineLiftsScoreAndSignalOnItsPatterns() {
        // EarlyPump: base score 0.625 and HOLD become 0.70 and BUY
        TrendAIEngine.Output o = analyze(100.2, 100, 99.9, 99.8, 99.7, 100.4, 1.35, 0);
        // The lifts differ across the three cases, +0.075, +0.28 and +0.134, so each pattern
        // raises the score to a set value here rather than adding a fixed amount.
        assertEquals(0.70, o.score, 1e-9);
        assertEquals(SignalType.BUY, o.signal);
        assertTrue(o.explanation, o.explanation.contains("EarlyPump") && o.explanation.endsWith("BUY"));
        // MicroBreakout (0.1 %): 0.32 lifted to 0.60, the signal stays HOLD
        o = analyze(100.1, 100, 100, 100, 100, 100.05, 1.0, 0);
        assertEquals(0.60, o.score, 1e-9);
        assertEquals(SignalType.HOLD, o.signal);
        // SlowUptrend without a breakout: 0.446 lifted to 0.58, HOLD becomes BUY
        o = analyze(100.1, 100.2, 99.9, 99.9, 99.8, 100.1, 1.2, 20);
        assertEquals(0.58, o.score, 1e-9);
        assertEquals(SignalType.BUY, o.signal);
        assertTrue(o.explanation.contains("SlowUptrend") && !o.explanation.contains("MicroBreakout"));
    }

    private static TrendAIEngine.Output analyze(double p0, double p1, double p2, double p3, double p4,
                                                double maShort, double imbalance, int trades) {
        TrendAIEngine.Input in = new TrendAIEngine.Input();
        in.p0 = p0; in.p1 = p1; in.p2 = p2; in.p3 = p3; in.p4 = p4;
        // Every case shares a long average of 100, a day volume of 1000 with 3 of it recent, and a
        // 60 s trade window, so only the prices, short average, imbalance and trade count vary.
        in.maShort = maShort; in.maLong = 100;
        in.dayVolume = 1000; in.recentVolume = 3;
        in.orderBookImbalance = imbalance;
        in.recentTradeCount = trades; in.fastWindowMs = 60_000;
        return TrendAIEngine.analyze(in);
    }

    @Test
    public void riskCalculatorLevels() {
        RiskCalculator.Input in = new RiskCalculator.Input();
        in.p0 = 100; in.p1 = 100; in.volumeRatio = 0.001; in.imbalance = 1.2;
        in.dayLow = 90; in.dayHigh = 110; in.breakoutPct = 0.01;
        RiskCalculator.Output o = RiskCalculator.compute(in);
        assertEquals("LOW", o.riskLevel);
        // The first case scores 0.25. The next two factors add 0.15 and 0.1 for 0.5 and MEDIUM,
        // and the last two raise the score to the full 1.0, so the five factors' amounts sum to 1.
        assertEquals(0.25, o.riskScore, 1e-9);
        in.dayHigh = 101; in.breakoutPct = 0;                           // + 0.15 + 0.1
        o = RiskCalculator.compute(in);
        assertEquals("MEDIUM", o.riskLevel);
        in.p0 = 102; in.imbalance = 1;                                   // all five
        o = RiskCalculator.compute(in);
        assertEquals("HIGH", o.riskLevel);
        assertEquals(1.0, o.riskScore, 1e-9);
    }

    @Test
    public void growthScorerWeighsAndClampsItsParts() {
        GrowthInput g = new GrowthInput();
        g.trendPositive = true; g.buyRatio = 0.5; g.growthPercent = 0.05; g.positionNearLow = 0.8; g.orderBookImbalance = 1.25;
        assertEquals(0.3 + 0.1 + 0.1 + 0.12 + 0.075, GrowthScorer.compute(g), 1e-9);
        g.trendPositive = false; g.buyRatio = 3; g.growthPercent = 2; g.positionNearLow = -1; g.orderBookImbalance = 0;
        // With no trend bonus and every other input past its range, the clamped parts add up to
        // 0.4 instead of growing with the inputs.
        assertEquals(0.4, GrowthScorer.compute(g), 1e-9);
    }

    @Test
    public void adaptiveTunerNormalisesTheWeightsEveryThirtySamples() {
        // The first 10 samples are good and the rest bad, so the thirtieth sample below makes 10
        // good out of 30.
        for (int i = 0; i < 29; i++) AdaptiveTuner.recordSample(i < 10);
        // After 29 samples no weight has been written yet, as the -1 default shows.
        assertEquals(-1f, SharedPref.read("W_VOLUME", -1f), 0);
        AdaptiveTuner.recordSample(false);                               // 10 of 30: volume, breakout, fast + 0.02
        float[] expect = {0.10f, 0.20f, 0.17f, 0.10f, 0.17f, 0.32f};
        // The expected weights are the defaults with 0.02 added to volume, breakout and fast, each
        // divided by the new sum of 1.06.
        for (int i = 0; i < 6; i++) assertEquals(WEIGHTS[i], expect[i] / 1.06, SharedPref.read(WEIGHTS[i], 0f), 1e-6);
        assertEquals(0, SharedPref.read("AI_TOTAL", -1));
        for (int i = 0; i < 30; i++) AdaptiveTuner.recordSample(true);   // all good: trend, MA + 0.01
        float trend = SharedPref.read("W_TREND", 0f), ma = SharedPref.read("W_MA", 0f);
        // Thirty good samples add 0.01 to trend and MA only, so the sum becomes 1.02 and every
        // weight is divided by it.
        assertEquals((0.10 / 1.06 + 0.01) / 1.02, trend, 1e-6);
        assertEquals((0.20 / 1.06 + 0.01) / 1.02, ma, 1e-6);
        assertEquals(1f, SharedPref.read("AI_LAST_SUCCESS_RATE", 0f), 0);
    }

    @Test
    public void signalUiMapperGivesColourIconAndLabel() {
        SignalUiMapper.UiState buy = SignalUiMapper.map(SignalType.BUY);
        assertEquals(R.color.signal_buy_green, buy.colorRes);
        assertEquals(R.drawable.ic_signal_buy, buy.iconRes);
        assertEquals("مناسب خرید", buy.label);
        SignalUiMapper.UiState sell = SignalUiMapper.map(SignalType.SELL);
        assertEquals(R.drawable.ic_signal_sell, sell.iconRes);
        assertEquals("مناسب فروش", sell.label);
        assertEquals(R.color.signal_neutral_gray, SignalUiMapper.map(SignalType.HOLD).colorRes);
    }
}
