/*
 * Tracks one symbol's price trend with growth and drop counters; lastResetTime starts at
 * construction time, the other timestamps at zero.
 */
package ir.brivato.seyad.model;

public class MarketTrend {
    public String symbol;
    public double currentPrice, changePercent;
    public boolean isGrowing;
    public int growthCount = 0, dropCount = 0;
    public long lastResetTime = System.currentTimeMillis();
    public boolean isFastTrading = false;                    // برای تشخیص ارزهای فوق سریع
    public long firstTradeTime = 0;
    public long lastTradeTime = 0;
}
