/*
 * Carries a response status and the last trade price as text.
 */
package ir.brivato.seyad.model;

public class OrderbookResponse {
    public String status;
    public String lastTradePrice;

}
