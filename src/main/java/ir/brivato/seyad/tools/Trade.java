/*
 * Holds one trade's price, volume, side label and time, and builds a trade from a JSON object.
 */
package ir.brivato.seyad.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class Trade {
    public double price;
    public double volume;
    public String type;
    public long timestamp;

    public Trade(double price, double volume, String type, long timestamp) {
        this.price = price;
        this.volume = volume;
        this.type = type;
        this.timestamp = timestamp;
    }

    /**
     * A missing price or volume becomes 0 and a missing type becomes unknown; without a timestamp
     * the current time in milliseconds is used, so the trade counts as happening now.
     */
    public static Trade fromJson(JSONObject json) throws JSONException {
        double price = json.optDouble("price", 0);
        double volume = json.optDouble("volume", 0);
        String type = json.optString("type", "unknown");
        long timestamp = json.has("timestamp") ? json.getLong("timestamp") : System.currentTimeMillis();
        return new Trade(price, volume, type, timestamp);
    }
}
