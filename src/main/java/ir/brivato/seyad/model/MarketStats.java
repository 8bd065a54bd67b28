/*
 * Turns a market-statistics JSON object into doubles and works out where the latest price sits
 * within the day's range. fromJson fills only the latest price, day low, day high, day change,
 * closed flag, day volume and recent volume. Each numeric value goes through parseMonetary. Every
 * other numeric field stays 0 until a setter or a direct field write changes it. positionNearLow
 * then reads the latest, dayLow and dayHigh values that fromJson filled.
 */
package ir.brivato.seyad.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketStats {

    public String symbol;
    public boolean isClosed;

    // قیمت‌های زنده
    public double bestSell;
    public double bestBuy;
    public double latest;
    public double mark;

    // اطلاعات روزانه
    public double dayLow;
    public double dayHigh;
    public double dayOpen;
    public double dayClose;
    public double dayChange;

    // حجم معاملات
    public double volumeSrc;   // معامله شده با تومان
    public double volumeDst;   // معامله شده با ارز

    // قیمت‌های فعلی
    public double startPrice;
    public double currentPrice;
    public double recentVolume;
    public double dayVolume;

    // شاخص ریسک
    private double riskScore;
    private String riskLevel;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    public double getBestSell() {
        return bestSell;
    }

    public void setBestSell(double bestSell) {
        this.bestSell = bestSell;
    }

    public double getBestBuy() {
        return bestBuy;
    }

    public void setBestBuy(double bestBuy) {
        this.bestBuy = bestBuy;
    }

    public double getLatest() {
        return latest;
    }

    public void setLatest(double latest) {
        this.latest = latest;
    }

    public double getMark() {
        return mark;
    }

    public void setMark(double mark) {
        this.mark = mark;
    }

    public double getDayLow() {
        return dayLow;
    }

    public void setDayLow(double dayLow) {
        this.dayLow = dayLow;
    }

    public double getDayHigh() {
        return dayHigh;
    }

    public void setDayHigh(double dayHigh) {
        this.dayHigh = dayHigh;
    }

    public double getDayOpen() {
        return dayOpen;
    }

    public void setDayOpen(double dayOpen) {
        this.dayOpen = dayOpen;
    }

    public double getDayClose() {
        return dayClose;
    }

    public void setDayClose(double dayClose) {
        this.dayClose = dayClose;
    }

    public double getDayChange() {
        return dayChange;
    }

    public void setDayChange(double dayChange) {
        this.dayChange = dayChange;
    }

    public double getVolumeSrc() {
        return volumeSrc;
    }

    public void setVolumeSrc(double volumeSrc) {
        this.volumeSrc = volumeSrc;
    }

    public double getVolumeDst() {
        return volumeDst;
    }

    public void setVolumeDst(double volumeDst) {
        this.volumeDst = volumeDst;
    }

    public double getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(double riskScore) {
        this.riskScore = riskScore;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }


    /**
     * Builds a fresh instance from j. symbol is not read from the JSON, so it stays null until
     * setSymbol or a field write sets it.
     */
    public static MarketStats fromJson(JSONObject j) throws JSONException {
        MarketStats stats = new MarketStats();

        stats.latest = parseMonetary(j, "latest");
        stats.dayLow = parseMonetary(j, "dayLow");
        stats.dayHigh = parseMonetary(j, "dayHigh");
        stats.dayChange = parseMonetary(j, "dayChange");
        // Falls back to false when the key is absent or not a boolean.
        stats.isClosed = j.optBoolean("isClosed", false);
        stats.dayVolume = parseMonetary(j, "dayVolume");
        stats.recentVolume = parseMonetary(j, "recentVolume");

        return stats;
    }

    /**
     * Returns 1 minus the latest price's fraction of the day's range, with the fraction clamped to
     * 0..1. With dayLow 100, dayHigh 200 and latest 125, the fraction is 0.25 and the result is
     * 0.75. A latest at or below the low gives 1; a latest at or above the high gives 0.
     */
    public double positionNearLow() {
        // A flat or inverted range, including both bounds at 0 after a failed parse, would divide
        // by zero or by a negative span, so it returns 0 instead.
        if (dayHigh <= dayLow) return 0;
        return 1.0 - clamp((latest - dayLow) / (dayHigh - dayLow), 0, 1);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Reads key as a string and parses it to a double. An absent key, or text that
     * Double.parseDouble rejects, yields 0, so a bad value looks the same as a real zero. Only the
     * parse is inside the try, so a JSONException from getString propagates to fromJson's caller.
     */
    private static double parseMonetary(JSONObject j, String key) throws JSONException {
        if (!j.has(key)) return 0;
        String s = j.getString(key);
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Lists the live prices, daily values, two trade volumes and risk fields; startPrice,
     * currentPrice, recentVolume and dayVolume are not included.
     */
    @Override
    public String toString() {
        return "MarketStats{" +
                "symbol='" + symbol + '\'' +
                ", isClosed=" + isClosed +
                ", bestSell=" + bestSell +
                ", bestBuy=" + bestBuy +
                ", latest=" + latest +
                ", mark=" + mark +
                ", dayLow=" + dayLow +
                ", dayHigh=" + dayHigh +
                ", dayOpen=" + dayOpen +
                ", dayClose=" + dayClose +
                ", dayChange=" + dayChange +
                ", volumeSrc=" + volumeSrc +
                ", volumeDst=" + volumeDst +
                ", riskScore=" + riskScore +
                ", riskLevel='" + riskLevel + '\'' +
                '}';
    }

}
