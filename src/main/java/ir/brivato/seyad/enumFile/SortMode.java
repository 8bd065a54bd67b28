/*
 * Two constants naming orders for sorting symbols: by trade time or by day change.
 */
package ir.brivato.seyad.enumFile;

public enum SortMode {
    BY_TRADE_TIME,
    BY_DAY_CHANGE
}
