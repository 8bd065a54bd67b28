/*
 * Stores a symbol's live price and selected price; they are set only by the constructor and
 * exposed through no accessor.
 */
package ir.brivato.seyad.model;

public class PriceInfo {
    private String symbol;
    private double livePrice;
    private double selectedPrice; // قیمت انتخاب‌شده

    public PriceInfo(String symbol, double livePrice, double selectedPrice) {
        this.symbol = symbol;
        this.livePrice = livePrice;
        this.selectedPrice = selectedPrice;
    }

}
