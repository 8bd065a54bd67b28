/*
 * Turns a signal decision from SignalCalculator into what the screen shows: a color resource, an
 * icon resource and a Persian label, bundled in one UiState.
 */
package ir.brivato.seyad.tools;

import ir.brivato.seyad.R;

public class SignalUiMapper {

    // Small model for UI state
    public static class UiState {
        public int colorRes;     // color resource ID
        public int iconRes;      // icon resource ID
        public String label;     // Persian label text

        public UiState(int c, int i, String l) {
            colorRes = c;
            iconRes = i;
            label = l;
        }
    }

    /**
     * HOLD and the default branch share the gray state with an empty label; a null type throws
     * NullPointerException at the switch.
     */
    public static UiState map(SignalCalculator.SignalType type) {
        switch (type) {
            case BUY:
                return new UiState(R.color.signal_buy_green, R.drawable.ic_signal_buy, "مناسب خرید");
            case SELL:
                return new UiState(R.color.signal_sell_red, R.drawable.ic_signal_sell, "مناسب فروش");
            case HOLD:
            default:
                return new UiState(R.color.signal_neutral_gray, R.drawable.ic_signal_hold, "");
        }
    }
}
