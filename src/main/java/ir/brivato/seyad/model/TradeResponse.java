/*
 * Holds one symbol's trade list: each trade has an epoch-millisecond time, a numeric price and
 * volume, and a side string. The list starts empty rather than null, so getTrades on a fresh
 * instance returns an empty list. setTrades replaces the list with whatever is passed, including
 * null.
 */
package ir.brivato.seyad.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Trades of one symbol as the trades endpoint returns them, newest first.
 */
public class TradeResponse {
    private List<Trade> trades = new ArrayList<>();

    public List<Trade> getTrades() {
        return trades;
    }

    public void setTrades(List<Trade> trades) {
        this.trades = trades;
    }

    public static class Trade {
        private long time;      // ms
        private double price;
        private double volume;
        private String type;    // "buy" or "sell"

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getVolume() {
            return volume;
        }

        public void setVolume(double volume) {
            this.volume = volume;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
