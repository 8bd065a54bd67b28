/*
 * One trade with its side, numeric price and volume, and time.
 */
package ir.brivato.seyad.model;

public class Trade {
    public String type; // "buy" یا "sell"
    public double price;
    public double volume;
    public long time;
}
