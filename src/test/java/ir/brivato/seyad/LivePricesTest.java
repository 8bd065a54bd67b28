/*
 * Exercises the live price screens, PriceService's floating overlay, the DualPriceActivity grid
 * and BubbleActivity, with trades fed in through StandIn.addTrade. Each test drives the service or
 * activity through Robolectric controllers, then reads results back from three places: StandIn's
 * subscribe and unsubscribe records, the grid cells rendered as "symbol price change" strings, and
 * private fields read through field. Asynchronous work is awaited with waitUntil or runLooper, so
 * each assertion about a push or a socket comes after such a wait. Several tests check that a
 * closed socket is not reopened after the service's reconnect delay.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.activity.DualPriceActivity;
import ir.brivato.seyad.database.SymbolRepository;
import ir.brivato.seyad.service.PriceService;
import ir.brivato.seyad.tools.BubbleActivity;
import ir.brivato.seyad.view.PulseCircleView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import okhttp3.WebSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandIn;

public class LivePricesTest extends AppTest {

    /** Each cell of a grid as "symbol price change". */
    private static List<String> cells(RecyclerView grid) {
        // Reads only the children the RecyclerView has attached, in layout order, so a cell
        // scrolled out of view is missing from the list.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            out.add(((TextView) c.findViewById(R.id.tvSymbol)).getText() + " " + ((TextView) c.findViewById(R.id.tvPrice)).getText()
                    + " " + ((TextView) c.findViewById(R.id.tvUpDown)).getText());
        }
        return out;
    }

    private List<View> windows(PriceService service) {
        // Robolectric's shadow of the service's WindowManager lists the views added to it, so
        // index 0 is the overlay or, after a collapse, the bubble, and an empty list means every
        // window was removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    private ServiceController<PriceService> startPriceService(String symbol) {
        // The symbol travels as an intent extra; create then startCommand runs onCreate and
        // onStartCommand in that order.
        return Robolectric.buildService(PriceService.class, new Intent().putExtra("symbol", symbol)).create().startCommand(0, 1);
    }

    @Test
    public void aSymbolStartedWhileTheSocketConnectsSharesItAndCloseReopensNone() throws Exception {
        // Built without an intent so both starts below can be called by hand, the second before
        // the socket has opened.
        PriceService service = Robolectric.buildService(PriceService.class).create().get();
        service.onStartCommand(new Intent().putExtra("symbol", "btcirt"), 0, 1);
        WebSocket socket = (WebSocket) field(service, "webSocket");
        service.onStartCommand(new Intent().putExtra("symbol", "ethirt"), 0, 2); // right after: not open yet
        // The same WebSocket object shows the second symbol joined the connecting socket instead
        // of opening another one.
        assertSame(socket, field(service, "webSocket"));
        waitUntil("both subscribed", () -> StandIn.subscriptions().containsAll(List.of("public:orderbook-BTCIRT", "public:orderbook-ETHIRT")));

        windows(service).get(0).findViewById(R.id.CloseService).performClick();
        // OkHttp's send returns false once the socket is closing or closed, so this polls until
        // the close button has shut it.
        waitUntil("the socket closed", () -> !socket.send("{}"));
        service.onDestroy(); // what stopSelf leads to
        runLooper(10, 200, 500);                                         // past the 3 s reconnect delay
        // A null field after the reconnect window means the destroyed service started no new
        // socket.
        assertNull("no socket opened since", field(service, "webSocket"));
    }

    @Test
    public void aDestroyedServiceClosesItsSocketAndReopensNone() throws Exception {
        ServiceController<PriceService> service = startPriceService("btcirt");
        WebSocket socket = (WebSocket) field(service.get(), "webSocket");
        waitUntil("the subscription", () -> StandIn.subscriptions().contains("public:orderbook-BTCIRT"));
        service.destroy();
        // Checked right after destroy with no wait, so the socket must be closed inside onDestroy
        // itself.
        assertFalse("the socket is closed", socket.send("{}"));
        runLooper(10, 200, 500);                                         // past the 3 s reconnect delay
        assertNull("no socket opened since", field(service.get(), "webSocket"));
    }

    @Test
    public void theOverlayShowsACellPerSymbolWithLivePricesALongPressUnsubscribesAndCloseEndsIt() throws Exception {
        StandIn.addTrade("BTCIRT", 1000000, 1, "buy");
        StandIn.addTrade("ETHIRT", 50000, 1, "buy");
        ServiceController<PriceService> service = startPriceService("btcirt");
        View overlay = windows(service.get()).get(0);
        TextView status = overlay.findViewById(R.id.isConnectedWebSocket);
        // LIVE in the status view marks the socket as open; unlike the first test, the second
        // symbol is started only after that.
        waitUntil("the socket", () -> status.getText().toString().equals("LIVE"));
        service.withIntent(new Intent().putExtra("symbol", "ethirt")).startCommand(0, 2);
        waitUntil("ETHIRT subscribed", () -> StandIn.subscriptions().contains("public:orderbook-ETHIRT"));
        StandIn.addTrade("BTCIRT", 1000000, 1, "buy");
        StandIn.addTrade("BTCIRT", 1100000, 1, "buy");
        StandIn.addTrade("ETHIRT", 50000, 1, "buy");
        StandIn.addTrade("ETHIRT", 45000, 1, "buy");
        RecyclerView grid = overlay.findViewById(R.id.symbolContainer);
        // Prices show a tenth of the trade price, and the change fits a move between the pushed
        // trades: 1,000,000 to 1,100,000 is +10.00% shown as 110,000; 50,000 to 45,000 is -10.00%
        // shown as 4,500.
        List<String> want = List.of("BTCIRT 110,000 T 10.00%", "ETHIRT 4,500 T -10.00%");
        waitUntil("the pushed prices", () -> cells(grid).equals(want));

        // Long-pressing the second cell drops ETHIRT: StandIn records an unsubscribe for its
        // channel and the grid shrinks to the BTCIRT cell alone.
        grid.getChildAt(1).performLongClick();
        waitUntil("the unsubscribe", () -> StandIn.unsubscriptions().contains("public:orderbook-ETHIRT"));
        waitUntil("one cell left", () -> cells(grid).equals(want.subList(0, 1)));

        View close = overlay.findViewById(R.id.CloseService);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        // The close button must have a width and lie horizontally inside the overlay; performClick
        // alone would pass even for a button the user could not reach.
        assertTrue(close.getWidth() > 0 && at[0] >= 0 && at[0] + close.getWidth() <= overlay.getWidth());
        close.performClick();
        // Closing removes the overlay window and stops the service through stopSelf, both checked
        // without any wait.
        assertEquals(List.of(), windows(service.get()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aLongPressCollapsesTheOverlayToACountingBubbleAndATapExpandsItWhereItWas() throws Exception {
        ServiceController<PriceService> service = startPriceService("btcirt");
        // Runs the main looper's pending tasks so the overlay and its layout params are in place.
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = windows(service.get()).get(0);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) field(service.get(), "floatParams");
        // The overlay starts at x 0, y 100; the same params object is checked again after
        // expanding.
        assertEquals("0,100", at.x + "," + at.y);
        overlay.findViewById(R.id.setAlpha).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Collapsing swaps the overlay for one bubble window, whose private itemCount is 1 for the
        // single symbol btcirt.
        assertEquals(1, windows(service.get()).size());
        View bubble = windows(service.get()).get(0);
        Field count = PulseCircleView.class.getDeclaredField("itemCount");
        count.setAccessible(true);
        assertEquals(1, count.get(bubble));

        bubble.performClick();
        // A tap brings back the very same overlay view, not a new one, at the unchanged position.
        assertEquals(List.of(overlay), windows(service.get()));
        assertEquals("0,100", at.x + "," + at.y);
    }

    @Test
    public void theGridShowsTheStoredMarketsPushedPricesAndTetherSwitchesToUsdt() throws Exception {
        // Stores three markets on another thread and joins, so they are saved before the grid
        // starts; BTCUSDT is the one tether market.
        CompletableFuture.runAsync(() -> new SymbolRepository(app).saveSymbols(List.of("BTCIRT", "ETHIRT", "BTCUSDT"))).join();
        StandIn.addTrade("BTCIRT", 1000000, 1, "buy");
        StandIn.addTrade("ETHIRT", 50000, 1, "buy");
        StandIn.addTrade("BTCUSDT", 60000, 1, "buy");
        DualPriceActivity activity = Robolectric.buildActivity(DualPriceActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerPrices);
        waitUntil("the IRT subscriptions", () -> StandIn.subscriptions().contains("public:orderbook-ETHIRT"));
        StandIn.addTrade("BTCIRT", 1100000, 1, "buy");
        StandIn.addTrade("ETHIRT", 50000, 1, "buy");
        // Only the IRT markets are shown at first, and in this grid the change column reads 0.00%
        // for these pushes.
        waitUntil("the IRT prices", () -> cells(grid).equals(List.of("BTCIRT 110,000 T 0.00%", "ETHIRT 5,000 T 0.00%")));

        // The tether button switches the grid to USDT markets: a BTCUSDT subscription appears, and
        // the cell keeps 61,000 with a $ unit instead of a tenth of the price.
        activity.findViewById(R.id.btnTether).performClick();
        waitUntil("the USDT subscription", () -> StandIn.subscriptions().contains("public:orderbook-BTCUSDT"));
        StandIn.addTrade("BTCUSDT", 61000, 1, "buy");
        waitUntil("the USDT price", () -> cells(grid).equals(List.of("BTCUSDT 61,000 $ 0.00%")));
    }

    /** Subscribe frames the stand-in has received for a symbol, one per socket that subscribed it. */
    private static long subscribes(String symbol) {
        // Matching the closing quote after the symbol keeps ADAUSDT from also counting frames of a
        // longer symbol that starts with it.
        return StandIn.wsFrames().stream()
                .filter(f -> f.contains("\"subscribe\"") && f.contains("public:orderbook-" + symbol + "\"")).count();
    }

    /** Opens the grid on stored symbols of its own, so sockets of the other tests' screens don't count. */
    private ActivityController<DualPriceActivity> openGrid(String... symbols) throws Exception {
        CompletableFuture.runAsync(() -> new SymbolRepository(app).saveSymbols(List.of(symbols))).join();
        for (String symbol : symbols) StandIn.addTrade(symbol, 1000000, 1, "buy");
        ActivityController<DualPriceActivity> grid = Robolectric.buildActivity(DualPriceActivity.class).setup();
        // Waits only on the first symbol's subscription, so callers pass an IRT market first.
        waitUntil("the IRT subscription", () -> StandIn.subscriptions().contains("public:orderbook-" + symbols[0]));
        return grid;
    }

    @Test
    public void aMarketSwitchDropsPushesStillQueuedAndOpensOneSocket() throws Exception {
        ActivityController<DualPriceActivity> grid = openGrid("ADAIRT", "DOTIRT", "ADAUSDT");
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.addTrade("ADAIRT", 1100000, 1, "buy");
        long end = System.currentTimeMillis() + 10_000;
        // In Robolectric's paused looper a push posted to the main thread runs only when the
        // looper is idled, so a looper that is not idle means the push is queued; the switch below
        // happens while it still waits.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {                 // the push waits on the main thread
            assertTrue("timed out waiting for the push", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        grid.get().findViewById(R.id.btnTether).performClick();
        waitUntil("the USDT subscription", () -> StandIn.subscriptions().contains("public:orderbook-ADAUSDT"));
        runLooper(100, 20, 40);
        // A single subscribe frame for ADAUSDT means the switch opened exactly one socket for it.
        assertEquals(1, subscribes("ADAUSDT"));
        // Only the symbol of each cell is compared: the queued ADAIRT push must not bring an IRT
        // cell back.
        assertEquals(List.of("ADAUSDT"), cells(grid.get().findViewById(R.id.recyclerPrices)).stream().map(c -> c.split(" ")[0]).toList());
        // Destroys the screen so its socket does not outlive the test.
        grid.pause().stop().destroy();
    }

    @Test
    public void aClosedGridDoesNotReconnect() throws Exception {
        ActivityController<DualPriceActivity> grid = openGrid("XRPIRT");
        grid.pause().stop().destroy();
        // Frames are counted after destroy; a reconnect during runLooper would add a subscribe
        // frame.
        long before = subscribes("XRPIRT");
        runLooper(100, 20, 40);
        assertEquals(before, subscribes("XRPIRT"));
        // StandIn no longer lists the channel as subscribed once the grid is closed.
        assertTrue(!StandIn.subscriptions().contains("public:orderbook-XRPIRT"));
    }

    @Test
    public void aBubbleActivityShowsTheSymbolItIsStartedWith() {
        BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class,
                new Intent(app, BubbleActivity.class).putExtra("symbol", "BTCIRT")).setup().get();
        // With no price received yet, a cell shows --- for both price and change.
        assertEquals(List.of("BTCIRT --- ---"), cells(activity.findViewById(R.id.symbolContainer)));
    }
}
