package ir.brivato.seyad.model;

/**
 * One live price cell. Prices are kept as the strings received; "..." marks a price not yet
 * received.
 */
public class SymbolData {
    public String symbol;
    public String price;
    public String initialPrice;

    public SymbolData(String symbol, String price, String initialPrice) {
        this.symbol = symbol;
        this.price = price;
        this.initialPrice = initialPrice;
    }
}
