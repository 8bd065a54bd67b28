/*
 * Wraps a response status with per-key MarketStat entries in a map.
 */
package ir.brivato.seyad.model;

import java.util.Map;

public class MarketStatsResponse {
    public String status;
    public Map<String, MarketStat> stats;
}
