/*
 * Tests FragmentVIP, the market list, hosted alone in an AppCompatActivity. market() registers two
 * trades for each of three symbols with StandIn. showList() then waits for the cards to show the
 * expected price and change figures. The texts() and cards() helpers read each card's TextViews by
 * adapter position. GrowthDetectionServiceTest reuses host() and texts(). The tests cover sorting
 * and its restore after restart, the IRT filter, search and favourites, the trades and alert
 * dialogs, the settings overlay, and the refresh loop. The last test checks that the fragment's
 * executor survives destruction without uncaught exceptions.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.fragment.FragmentVIP;
import ir.brivato.seyad.service.PriceAlertService;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@Config(qualifiers = "h900dp") // room for the three cards
public class FragmentVipTest extends AppTest {
    /**
     * Derived from market(): BTC 4,400,000 rials shows as 440,000 T, and (4,400,000 − 4,000,000) /
     * 4,000,000 gives 10.0%. ETH 1,960,000 against 2,000,000 gives −2.0%. XRP is a USDT symbol, so
     * it shows as 2.1 $ without division, and 2.1 against 2.0 gives 5.0%.
     */
    private static final String BTC = "BTC 440,000 T 10.0%", ETH = "ETH 196,000 T -2.0%", XRP = "XRP 2.1 $ 5.0%";
    private ActivityController<AppCompatActivity> host;
    private RecyclerView list;

    /**
     * Two IRT symbols and one USDT symbol, each with an opening and a latest trade of the day. By
     * latest trade the newest is XRP, then BTC, then ETH; by opening trade the reverse.
     */
    private void market() {
        // Offsets fix both orders: latest trades at 30 s (XRP), 60 s (BTC) and 90 s (ETH) ago;
        // opening trades at 3,700 s (XRP), 3,600 s (BTC) and 3,500 s (ETH) ago.
        long now = System.currentTimeMillis();
        StandIn.addTrade("BTCIRT", now - 3_600_000, 4_000_000, 1, "buy");
        StandIn.addTrade("BTCIRT", now - 60_000, 4_400_000, 2, "sell");
        StandIn.addTrade("ETHIRT", now - 3_500_000, 2_000_000, 1, "buy");
        StandIn.addTrade("ETHIRT", now - 90_000, 1_960_000, 2, "sell");
        StandIn.addTrade("XRPUSDT", now - 3_700_000, 2.0, 1, "buy");
        StandIn.addTrade("XRPUSDT", now - 30_000, 2.1, 2, "sell");
    }

    /** FragmentVIP alone in an activity with the app's theme. */
    static ActivityController<AppCompatActivity> host() {
        // setup() takes the activity through create, start and resume before the fragment is
        // added.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FragmentVIP()).commitNow();
        return host;
    }

    /** The text of view `id` on each card, in list order. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Loops over the adapter's item count rather than the laid-out children, so index i is
        // always adapter position i; a position with no view gives null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = list.getLayoutManager().findViewByPosition(i);
            out.add(card == null ? null : ((TextView) card.findViewById(id)).getText().toString());
        }
        return out;
    }

    private List<String> cards() {
        // Joins symbol, latest price and day change per card into the same shape as the BTC, ETH
        // and XRP constants.
        List<String> out = new ArrayList<>(), symbol = texts(list, R.id.symbol), latest = texts(list, R.id.latestText),
                change = texts(list, R.id.dayChange);
        for (int i = 0; i < symbol.size(); i++) out.add(symbol.get(i) + " " + latest.get(i) + " " + change.get(i));
        return out;
    }

    private List<String> sortedCards() {
        List<String> out = cards();
        // Natural string order puts BTC, ETH and XRP in that order whatever the list's sort, so
        // the wait checks content only.
        out.sort(null);
        return out;
    }

    /** Starts the list and waits until the stand-in's figures show on all three cards. */
    private void showList() throws Exception {
        host = host();
        list = host.get().findViewById(R.id.recycler);
        waitUntil("the day figures", () -> sortedCards().equals(List.of(BTC, ETH, XRP)));
    }

    private View card(String symbol) {
        // The index in the symbol texts is the adapter position, because texts() walks positions
        // in order.
        return list.getLayoutManager().findViewByPosition(texts(list, R.id.symbol).indexOf(symbol));
    }

    private String cardText(String symbol, int id) {
        View card = card(symbol);
        return card == null ? null : ((TextView) card.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) host.get().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheStandInFiguresNewestTradeFirstAndTheIrtFilterLeavesTwo() throws Exception {
        market();
        showList();
        // All three symbols in market() are counted before any filter.
        assertEquals("ALL: 3", text(R.id.symbolCountText));
        // XRP's latest trade is 30 s old, BTC's 60 s and ETH's 90 s, so newest first gives XRP,
        // BTC, ETH.
        waitUntil("the default order, newest latest trade first", () -> cards().equals(List.of(XRP, BTC, ETH)));
        // The newest candle holds each latest trade, in the unit of the latest price.
        waitUntil("BTC's candle high", () -> "440,000 T".equals(cardText("BTC", R.id.candelHighText)));
        waitUntil("ETH's candle low", () -> "196,000 T".equals(cardText("ETH", R.id.candelLowText)));
        // The IRT filter drops XRPUSDT, leaving BTC and ETH and a count of 2.
        host.get().findViewById(R.id.btnFilterIRT).performClick();
        waitUntil("the IRT filter", () -> sortedCards().equals(List.of(BTC, ETH)));
        assertEquals("IRT: 2", text(R.id.symbolCountText));
    }

    @Test
    public void sortByDayChangeIsRestoredAfterARestart() throws Exception {
        market();
        showList();
        host.get().findViewById(R.id.btnSortDayChange).performClick();
        // Day changes are 10.0%, 5.0% and −2.0%, so largest first gives BTC, XRP, ETH.
        waitUntil("largest change first", () -> cards().equals(List.of(BTC, XRP, ETH)));
        assertEquals("تغییر روزانه ↑", text(R.id.btnSortDayChange));
        host.get().findViewById(R.id.btnSortDayChange).performClick();
        waitUntil("smallest change first", () -> cards().equals(List.of(ETH, XRP, BTC)));
        // The first host is fully destroyed, so the second host can only get the sort from what
        // was stored.
        host.pause().stop().destroy();

        showList();
        assertEquals("تغییر روزانه ↓", text(R.id.btnSortDayChange));
        waitUntil("the restored order", () -> cards().equals(List.of(ETH, XRP, BTC)));
    }

    @Test
    public void aSearchLeavesTheMatchAndItsStarMakesItAFavourite() throws Exception {
        market();
        showList();
        host.get().findViewById(R.id.searchViewBut).performClick();
        ((SearchView) host.get().findViewById(R.id.searchText)).setQuery("th", false);
        waitUntil("the match", () -> cards().equals(List.of(ETH)));
        card("ETH").findViewById(R.id.btnFavorite).performClick();
        // The star stores the full market symbol, not the card's short label.
        assertEquals(List.of("ETHIRT"), SharedPref.readList(SharedPref.favorites));
    }

    @Test
    public void theTradesDialogListsTheStandInTrades() throws Exception {
        market();
        showList();
        card("BTC").findViewById(R.id.tradeView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("BTC", ((TextView) dialog.findViewById(R.id.dialogSymbol)).getText().toString());
        RecyclerView trades = dialog.findViewById(R.id.tradesRecycler);
        // market() gave BTCIRT two trades, so two rows are expected.
        waitUntil("the trade rows", () -> trades.getChildCount() == 2);
        // Rows run newest first: the 4,400,000 sell and then the 4,000,000 buy, each divided by
        // ten; the type labels follow the same order.
        assertEquals(List.of("440,000 T", "400,000 T"), texts(trades, R.id.tradePrice));
        assertEquals(List.of("فروش", "خرید"), texts(trades, R.id.tradeType));
    }

    @Test
    public void anAlertAboveTheLatestPriceIsStoredAsUpAndStartsTheAlertService() throws Exception {
        market();
        showList();
        card("ETH").findViewById(R.id.btnAlert).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText price = dialog.findViewById(R.id.etAlertPrice);
        // The field starts with ETH's latest price of 1,960,000 rials, shown as toman with
        // grouping.
        assertEquals("196,000", price.getText().toString());
        // A lone dot is no number, so OK must set an error and store nothing.
        price.setText(".");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("قیمت را وارد کنید", String.valueOf(price.getError()));
        assertTrue(SharedPref.readMap(SharedPref.priceAlertMap).isEmpty());
        price.setText("200000"); // toman; the alert keeps rials
        dialog.findViewById(R.id.btnOk).performClick();
        // 200,000 toman times ten is 2,000,000 rials, above the latest 1,960,000, so the alert is
        // stored with direction UP.
        assertEquals("2000000.0|UP", SharedPref.readMap(SharedPref.priceAlertMap).get("ETHIRT"));
        assertEquals(PriceAlertService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theSettingsOverlaySavesTheTypedWeights() throws Exception {
        // Granting overlay permission makes the settings button show the overlay instead of the
        // permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        host = host();
        host.get().findViewById(R.id.testRosht).performClick();
        // The overlay is added through the window manager, not the activity's view tree, so it is
        // found among all window views by its save button.
        View overlay = WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(v -> v.findViewById(R.id.btnSave) != null).findFirst().get();
        int[] ids = {R.id.etTrend, R.id.etMA, R.id.etVolume, R.id.etOB, R.id.etBreak, R.id.etThreshold};
        String[] typed = {"0.3", "0.15", "0.25", "0.05", "0.2", "0.6"};
        for (int i = 0; i < ids.length; i++) ((EditText) overlay.findViewById(ids[i])).setText(typed[i]);
        overlay.findViewById(R.id.btnSave).performClick();
        String[] keys = {"W_TREND", "W_MA", "W_VOLUME", "W_OB", "W_BREAK", "ALERT_THRESHOLD"};
        // Each stored float must equal the parsed typed value exactly, with a delta of 0.
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], Float.parseFloat(typed[i]), SharedPref.read(keys[i], 0f), 0);
        ((EditText) overlay.findViewById(R.id.etTrend)).setText(""); // a cleared field keeps the stored weight
        overlay.findViewById(R.id.btnSave).performClick();
        assertEquals("مقدار نامعتبر!", ShadowToast.getTextOfLatestToast());
        // After the rejected save W_TREND still holds 0.3 from the first save.
        assertEquals(0.3f, SharedPref.read("W_TREND", 0f), 0);
    }

    @Test
    public void withoutTheOverlayPermissionTheSettingsButtonOpensThePermissionScreen() throws Exception {
        host = host();
        host.get().findViewById(R.id.testRosht).performClick();
        // Without permission no window holds the overlay's save button.
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(v -> v.findViewById(R.id.btnSave) != null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void aViewBackFromTheBackStackLeavesOneRefreshLoop() throws Exception {
        market();
        showList();
        FragmentManager fm = host.get().getSupportFragmentManager();
        Fragment vip = fm.findFragmentById(android.R.id.content);
        // Captures the refresh runnable of the first view, to compare with the one after the view
        // is recreated.
        Runnable first = (Runnable) field(vip, "refreshRunnable");
        // Replacing the fragment with a back-stack entry destroys its view but keeps the fragment,
        // and popping recreates the view on the same instance.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        Handler ui = (Handler) field(vip, "ui");
        // The handler must hold the current runnable and not the first one, so recreating the view
        // leaves exactly one loop.
        assertTrue(ui.hasCallbacks((Runnable) field(vip, "refreshRunnable")));
        assertFalse(ui.hasCallbacks(first));
    }

    @Test
    public void leavingWhileTheSymbolListIsSavedDoesNotCrashItsThread() throws Exception {
        market();
        // Collects any exception that escapes a thread during the test instead of letting the
        // default handler act on it.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            host = host();
            // Both pool threads wait, so the save of the symbol list waits in the queue. The main
            // looper stays still until then, so the list's answer is not taken before.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field(host.get().getSupportFragmentManager()
                    .findFragmentById(android.R.id.content), "executor");
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) Thread.sleep(5); // the first refresh
            CountDownLatch slow = new CountDownLatch(1);
            // Two tasks block on the latch and occupy the pool's threads.
            for (int i = 0; i < 2; i++) pool.execute(() -> { try { slow.await(); } catch (InterruptedException e) { } });
            while (pool.getActiveCount() < 2) Thread.sleep(5);
            // One queued task is the list save, held back behind the blocked tasks.
            waitUntil("the save queued", () -> pool.getQueue().size() == 1);
            // The host is destroyed while the save is still queued.
            host.pause().stop().destroy();
            slow.countDown();
            // awaitTermination returns true only after shutdown and the run of every queued task,
            // so destroy must have shut the pool down and the save must have finished.
            assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
            // Runs anything the save posted back to the main thread, so an error there is caught
            // as uncaught.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(List.of(), uncaught);
        } finally {
            // Restores the previous handler even when an assertion fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
