package ir.brivato.seyad;

import java.util.List;

/**
 * UDF history answer: status s, and per candle its time (seconds), open, high, low, close and
 * volume, all lists of the same length.
 */
public class CandleResponse {
    public String s;
    public List<Long> t;
    public List<Double> o, h, l, c, v;
}
