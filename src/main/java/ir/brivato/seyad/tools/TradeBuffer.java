package ir.brivato.seyad.tools;

import java.util.LinkedList;

public class TradeBuffer {
    private final LinkedList<Trade> trades = new LinkedList<>();
    private final long windowMs;

    // Constructor with customizable window
    public TradeBuffer(long windowMs) {
        this.windowMs = windowMs;
    }

    // Add a trade and clean old ones
    public void add(Trade t) {
        trades.add(t);
        cleanup();
    }

    // Remove trades older than the window
    private void cleanup() {
        long now = System.currentTimeMillis();
        while (!trades.isEmpty() && now - trades.getFirst().timestamp > windowMs) {
            trades.removeFirst();
        }
    }

    public boolean isEmpty() {
        return trades.isEmpty();
    }

    // Return the last trade price (current price)
    public double p0() {
        return trades.isEmpty() ? 0 : trades.getLast().price;
    }

    // Get price closest to 1 minute ago
    public double p1() {
        return priceAtOffset(60 * 1000);
    }

    // Get price closest to 2 minutes ago
    public double p2() {
        return priceAtOffset(2 * 60 * 1000);
    }
    // Get price closest to 3 minutes ago
    public double p3() {
        return priceAtOffset(3 * 60 * 1000);
    }
    // Get price closest to 4 minutes ago
    public double p4() {
        return priceAtOffset(4 * 60 * 1000);
    }

    private double priceAtOffset(long msOffset) {
        if (trades.isEmpty()) return 0;

        long target = System.currentTimeMillis() - msOffset;
        Trade closest = trades.getFirst();
        long minDiff = Math.abs(closest.timestamp - target);

        for (Trade t : trades) {
            long diff = Math.abs(t.timestamp - target);
            if (diff < minDiff) {
                closest = t;
                minDiff = diff;
            }
        }
        return closest.price;
    }
    // Short-term moving average (last 3 trades)
    public double maShort() {
        return movingAverage(3);
    }

    // Long-term moving average (last 10 trades)
    public double maLong() {
        return movingAverage(10);
    }

    // Recent volume (sum of volumes in the current window)
    public double recentVolume() {
        double total = 0;
        for (Trade t : trades) total += t.volume;
        return total;
    }

    // Internal helper to compute moving average over last N trades
    private double movingAverage(int len) {
        if (trades.isEmpty()) return 0;
        int n = Math.min(len, trades.size());
        double sum = 0;
        int start = trades.size() - n;
        for (int i = start; i < trades.size(); i++) {
            sum += trades.get(i).price;
        }
        return sum / n;
    }


    public int size() {
        return trades.size();
    }

    public int recentTradeCount(long windowMs) {
        if (trades.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        int count = 0;
        for (Trade t : trades) {
            if (now - t.timestamp <= windowMs) count++;
        }
        return count;
    }

}
