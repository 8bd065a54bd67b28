/*
 * Holds one order-book level's price and volume as unparsed strings.
 */
package ir.brivato.seyad.model;

public class OrderItem {
    public String price;
    public String volume;

    public OrderItem(String price, String volume) {
        this.price = price;
        this.volume = volume;
    }
}
