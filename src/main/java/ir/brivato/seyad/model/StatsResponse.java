/*
 * Holds a status and a map of per-key market statistics, using its own nested MarketStat with
 * numeric fields rather than the string-based model class of the same name.
 */
package ir.brivato.seyad.model;

import java.util.Map;

public class StatsResponse {
    public String status;
    public Map<String, MarketStat> stats;

    @Override
    public String toString() {
        return "StatsResponse{status='" + status + '\'' +
                ", stats=" + stats +
                "}";
    }

    /**
     * Unlike the top-level MarketStat, values are doubles, and a single volume takes the place of
     * the two volume fields.
     */
    public static class MarketStat {
        public double latest;
        public double dayLow;
        public double dayHigh;
        public double dayOpen;
        public double dayClose;
        public double dayChange;
        public double volume;

        @Override
        public String toString() {
            return "MarketStat{latest=" + latest +
                    ", dayLow=" + dayLow +
                    ", dayHigh=" + dayHigh +
                    ", dayOpen=" + dayOpen +
                    ", dayClose=" + dayClose +
                    ", dayChange=" + dayChange +
                    ", volume=" + volume +
                    "}";
        }
    }
}
