/*
 * Reduces an order-book JSON object to total bid volume, total ask volume, last trade price and
 * update time. From the two totals it derives a clamped bids-to-asks ratio. fromJson fills the
 * public fields; imbalance only reads them.
 */
package ir.brivato.seyad.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderBookState {

    public double sumBids;

    public double sumAsks;

    public double lastTradePrice;

    public long lastUpdate;

    public static OrderBookState fromJson(JSONObject json) throws JSONException {
        OrderBookState s = new OrderBookState();

        // Uses the parse time when the payload has no usable lastUpdate.
        s.lastUpdate = json.optLong("lastUpdate", System.currentTimeMillis());

        s.lastTradePrice = parseMonetary(json, "lastTradePrice");

        s.sumBids = sumVolume(json.optJSONArray("bids"));

        s.sumAsks = sumVolume(json.optJSONArray("asks"));

        return s;
    }

    private static double parseMonetary(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) return 0.0;

        String raw = o.getString(key);

        try {
            return Double.parseDouble(raw);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Each entry must itself be an array with the volume at index 1. An entry that is not an array
     * throws, while a volume that does not parse is skipped.
     */
    private static double sumVolume(JSONArray book) throws JSONException {
        if (book == null) return 0.0;

        double sum = 0.0;

        for (int i = 0; i < book.length(); i++) {
            JSONArray offer = book.getJSONArray(i);

            String volRaw = offer.getString(1);

            try {
                sum += Double.parseDouble(volRaw);
            } catch (Exception ignored) {}
        }

        return sum;
    }

    /**
     * The result lies between 0.5 and 2.0. An empty book gives 1.0 and bids with no asks give 2.0.
     * Bids of 30 against asks of 10 give 3.0, which is clamped to 2.0.
     */
    public double imbalance() {

        if (sumAsks <= 0 && sumBids <= 0) return 1.0;

        if (sumAsks <= 0) return 2.0;

        double ratio = sumBids / sumAsks;

        if (ratio > 2.0) ratio = 2.0;
        if (ratio < 0.5) ratio = 0.5;

        return ratio;
    }
}
