// Stand-in for MPAndroidChart (not served by any reachable Maven registry): only what this app calls.
package com.github.mikephil.charting.components;

/** The chart's legend; the stand-in only keeps whether it is enabled. */
public class Legend extends ComponentBase {
}
