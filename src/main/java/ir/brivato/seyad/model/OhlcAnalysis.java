/*
 * Bundles the result of an OHLC analysis for one symbol: summary figures such as the last close,
 * average high and low and a trend label, plus parallel lists of candle times, opens, highs, lows
 * and closes. Two constructors fill the same fields except for one pair each.
 */
package ir.brivato.seyad.model;

import java.util.List;

public class OhlcAnalysis {
    public String symbol;
    public double lastClose;
    public double avgHigh;
    public double avgLow;
    public String trend;
    public long lastTradeTime;
    public long twentiethTradeTime;
    public boolean entryPoint;
    public long timeMillis;
    public List<Long> times;
    public List<Double> opens;
    public List<Double> highs;
    public List<Double> lows;
    public List<Double> closes;

    /**
     * Fills the trade-time variant: lastTradeTime and twentiethTradeTime are set, while entryPoint
     * stays false and timeMillis stays 0.
     */
    public OhlcAnalysis(String symbol, double lastClose, double avgHigh, double avgLow,
                        String trend, long lastTradeTime, long twentiethTradeTime,
                        List<Long> times, List<Double> opens, List<Double> highs,
                        List<Double> lows, List<Double> closes) {
        this.symbol = symbol;
        this.lastClose = lastClose;
        this.avgHigh = avgHigh;
        this.avgLow = avgLow;
        this.trend = trend;
        this.lastTradeTime = lastTradeTime;
        this.twentiethTradeTime = twentiethTradeTime;
        // The list references are stored as given, so later changes the caller makes to those
        // lists show through this object.
        this.times = times;
        this.opens = opens;
        this.highs = highs;
        this.lows = lows;
        this.closes = closes;
    }

    /**
     * Fills the entry-point variant: entryPoint and timeMillis are set, while lastTradeTime and
     * twentiethTradeTime stay 0. The two constructors differ only at this position (long, long
     * versus boolean, long), which is how overload resolution tells them apart.
     */
    public OhlcAnalysis(String symbol, double lastClose, double avgHigh, double avgLow,
                        String trend, boolean entryPoint, long timeMillis,
                        List<Long> times, List<Double> opens, List<Double> highs,
                        List<Double> lows, List<Double> closes) {
        this.symbol = symbol;
        this.lastClose = lastClose;
        this.avgHigh = avgHigh;
        this.avgLow = avgLow;
        this.trend = trend;
        this.entryPoint = entryPoint;
        this.timeMillis = timeMillis;
        this.times = times;
        this.opens = opens;
        this.highs = highs;
        this.lows = lows;
        this.closes = closes;
    }
}
