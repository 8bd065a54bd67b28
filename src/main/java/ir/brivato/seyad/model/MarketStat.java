/*
 * Holds one market's statistics as raw strings (best prices, daily range, change and two volumes)
 * plus a closed flag.
 */
package ir.brivato.seyad.model;

public class MarketStat {
    public String bestSell;
    public String bestBuy;
    public String latest;
    public String mark;
    public String dayLow;
    public String dayHigh;
    public String dayOpen;
    public String dayClose;
    public String dayChange;
    public String volumeSrc; // به تومن
    public String volumeDst; // به ارز
    public boolean isClosed;
}
