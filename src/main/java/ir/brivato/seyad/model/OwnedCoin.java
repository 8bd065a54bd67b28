package ir.brivato.seyad.model;

import java.util.List;

/**
 * lastTrade and latestTradeTime are set separately and are not derived from trades here.
 */
public class OwnedCoin {
    public String symbol; // نماد ارز (مثل BTCUSDT)
    public List<Trade> trades; // لیست معاملات
    public Trade lastTrade; // آخرین معامله
    public long latestTradeTime; // زمان آخرین معامله
}
