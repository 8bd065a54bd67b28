/*
 * Plain public-field holder for one symbol's price candle and 24-hour change.
 */
package ir.brivato.seyad.model;

public class CandleData {
    public String symbol;
    public double open, high, low, close, lastPrice;
    public double changePercent24h;

}
