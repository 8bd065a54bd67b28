// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets a candle chart shows, and the range they span. */
public class CandleData {
    private final List<CandleDataSet> dataSets;

    public CandleData(CandleDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<CandleDataSet> getDataSets() {
        return dataSets;
    }

    public CandleDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The number of entries over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (CandleDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** The smallest x of all entries, or 0 when there are none (likewise for the other bounds). */
    public float getXMin() {
        return bound(true, false);
    }

    public float getXMax() {
        return bound(true, true);
    }

    /** The lowest low. */
    public float getYMin() {
        return bound(false, false);
    }

    /** The highest high. */
    public float getYMax() {
        return bound(false, true);
    }

    private float bound(boolean onX, boolean max) {
        boolean found = false;
        float result = 0f;
        for (CandleDataSet set : dataSets) {
            for (CandleEntry e : set.getValues()) {
                float v = onX ? e.getX() : (max ? e.getHigh() : e.getLow());
                if (!found || (max ? v > result : v < result)) {
                    result = v;
                    found = true;
                }
            }
        }
        return result;
    }
}
