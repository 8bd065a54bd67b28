/*
 * Tests the monitor page of MainActivity, the order book page and MarketMonitorService, all
 * polling prices from StandIn. Prices are written straight into the app's Room database through
 * dao, and the monitor compares each polled price with the average of the stored ones plus the new
 * one. Rows are read back as text, while sound players and alert maps are read from private
 * fields. Because polling runs on a 10 s timer, nextPoll sleeps before waiting, and the last two
 * tests count Volley and executor threads to check that queues and pools are reused or stopped.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.lifecycle.ViewModelProvider;
import androidx.room.Room;
import androidx.viewpager2.widget.ViewPager2;

import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.fragment.FragmentInfoCoin;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@Config(qualifiers = "h1500dp")
public class MarketMonitorTest extends AppTest {
    private MainActivity activity;

    @Before
    public void playableRing() {
        // ShadowMediaPlayer needs media info for a data source before it can prepare; giving each
        // source a 400 ms duration lets the players reach PREPARED and STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    private PriceDao dao() {
        // Opens the database named market-db, the one whose prices the monitor reads, as a new
        // Room instance on each call.
        return Room.databaseBuilder(app, AppDatabase.class, "market-db").build().priceDao();
    }

    /** Nine stored prices of the symbol, older than any poll. */
    private void stored(String symbol, double price) {
        PriceDao dao = dao();
        CompletableFuture.runAsync(() -> { // Room refuses the main thread
            for (int i = 1; i <= 9; i++) {
                PriceEntity e = new PriceEntity();
                e.symbol = symbol;
                e.price = price;
                // Timestamps 1 to 9 sort before any real time, so these are the oldest rows.
                e.timestamp = i;
                dao.insert(e);
            }
        }).join();
    }

    private Fragment page(int position) throws Exception {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // false turns off smooth scrolling so the page switch happens at once.
        pager.setCurrentItem(position, false);
        // A fragment exists before its view, so the wait needs both.
        waitUntil("page " + position, () -> activity.getSupportFragmentManager().findFragmentByTag("f" + position) != null
                && activity.getSupportFragmentManager().findFragmentByTag("f" + position).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            out.add(text(r, R.id.symbol) + " " + text(r, R.id.priceText) + " " + text(r, R.id.change) + " "
                    + text(r, R.id.growthCountText) + " " + text(r, R.id.dropCountText));
        }
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** MainActivity turned to page 2, the monitor, whose first poll starts now. */
    private View openMonitor() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return page(2).getView();
    }

    /** The monitor polls every 10 s: lets the poll after the current one come. */
    private static void nextPoll(String what, BooleanSupplier condition) throws Exception {
        // Sleeping first keeps the condition from being checked before a later poll has had time
        // to come.
        Thread.sleep(5000);
        waitUntil(what, condition);
    }

    @Test
    public void aPollPutsARisingSymbolInTheGrowthListAndAFallingOneInTheDropListWithTheirSounds() throws Exception {
        stored("BTCIRT", 1000000);
        stored("ETHIRT", 50000);
        StandIn.addTrade("BTCIRT", 1050000, 1, "buy");
        StandIn.addTrade("ETHIRT", 47500, 1, "sell");
        View monitor = openMonitor();
        // For ETHIRT, nine 50,000 and one 47,500 average 49,750, and (47,500 - 49,750) / 49,750 =
        // -4.52%; the ▲ and ▼ counts show one rise and one drop.
        RecyclerView growth = monitor.findViewById(R.id.growthList), drop = monitor.findViewById(R.id.dropList);
        // (1050000 - 1005000) / 1005000: the new price is averaged with the nine stored ones
        waitUntil("the lists", () -> rows(growth).equals(List.of("BTCIRT 105,000 T 4.48% ▲ 1 ▼ 0"))
                && rows(drop).equals(List.of("ETHIRT 4,750 T -4.52% ▲ 0 ▼ 1")));
        // The players are read from the page's private monitorManager; after these two moves both
        // specialPlayer and fallPlayer must have started.
        Object manager = field(page(2), "monitorManager");
        MediaPlayer special = (MediaPlayer) field(manager, "specialPlayer"), fall = (MediaPlayer) field(manager, "fallPlayer");
        waitUntil("the sounds", () -> shadowOf(special).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(fall).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void theThresholdIsSavedAndUsedAndABadOneChangesNothing() throws Exception {
        View monitor = openMonitor();
        EditText input = monitor.findViewById(R.id.thresholdInput);
        input.setText("3.5");
        monitor.findViewById(R.id.setThresholdButton).performClick();
        // The invalid text abc gets a toast and leaves the saved 3.5 in place.
        input.setText("abc");
        monitor.findViewById(R.id.setThresholdButton).performClick();
        assertEquals("مقدار نامعتبر!", ShadowToast.getTextOfLatestToast());
        // The threshold is stored as a float under thresholdPercent.
        assertEquals(3.5f, SharedPref.read("thresholdPercent", 0f), 0);

        stored("BTCIRT", 1000000);
        StandIn.addTrade("BTCIRT", 1030000, 1, "buy");
        // Nine 1,000,000 and one 1,030,000 average 1,003,000, and 27,000 / 1,003,000 = 2.69%.
        RecyclerView growth = monitor.findViewById(R.id.growthList);
        // a rise of 2.69 % counts under the default 2 %, not under 3.5 %
        nextPoll("the row", () -> rows(growth).equals(List.of("BTCIRT 103,000 T 2.69% ▲ 0 ▼ 0")));
    }

    @Test
    public void aSpecialAlertAboveAPriceBelowTheLatestStartsItsPlayer() throws Exception {
        View monitor = openMonitor();
        ((EditText) monitor.findViewById(R.id.idcustomBoy)).setText("1000000");
        monitor.findViewById(R.id.radioAbove).performClick();
        monitor.findViewById(R.id.run).performClick();
        // The alert price is saved as text under priceAlertBayKhas.
        assertEquals("1000000", SharedPref.read(SharedPref.priceAlertBayKhas, ""));
        Object manager = field(page(2), "monitorManager");
        // The alert lives in the manager's priceAlertMap under BTCIRT, and its player is already
        // PREPARED when the alert is set, before anything fires.
        MediaPlayer player = ((Map<String, MarketMonitorManager.PriceAlert>) field(manager, "priceAlertMap")).get("BTCIRT").sound;
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());

        StandIn.addTrade("BTCIRT", 1050000, 1, "buy");
        // 1,050,000 is above the alert price 1,000,000, so a later poll starts the player.
        nextPoll("the alert", () -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void aTapOnATrendRowShowsItsOrderBookOnPageThree() throws Exception {
        StandIn.addTrade("DOGEUSDT", 0.41235, 2, "buy");
        StandIn.addTrade("DOGEUSDT", 0.41235, 1, "sell");
        RecyclerView drop = openMonitor().findViewById(R.id.dropList); // unchanged price: a drop row
        waitUntil("the row", () -> drop.getChildCount() == 1);
        drop.getChildAt(0).performClick();
        // Tapping a row stores its symbol in the activity's SharedViewModel and turns the pager to
        // page 3.
        assertEquals("DOGEUSDT", new ViewModelProvider(activity).get(SharedViewModel.class).getSelectedSymbol().getValue());
        assertEquals(3, ((ViewPager2) activity.findViewById(R.id.viewPager)).getCurrentItem());
        View info = page(3).getView();
        RecyclerView asks = info.findViewById(R.id.asksRecycler), bids = info.findViewById(R.id.bidsRecycler);
        // Ten levels are shown on each side of the book.
        waitUntil("the book", () -> asks.getChildCount() == 10 && bids.getChildCount() == 10);
        assertEquals("قیمت آخرین معامله: 0.41235 $", text(info, R.id.lastPriceText)); // a USDT price, not toman
        assertEquals("0.41256", text(asks.getChildAt(0), R.id.price)); // levels 0.00021 apart around the last price
        assertEquals("0.41214", text(bids.getChildAt(0), R.id.price));
    }

    /** Live Volley network threads, of every queue of the JVM. */
    private static long volleyThreads() {
        // Counts NetworkDispatcher threads of every live Volley queue, so a new queue would raise
        // the count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void theOrderBookKeepsOneQueueAndAnAnswerAfterLeavingIsDropped() throws Exception {
        StandIn.addTrade("BTCIRT", 1050000, 1, "buy");
        StandIn.addTrade("ETHIRT", 47500, 1, "sell");
        // FragmentInfoCoin is hosted alone in a bare AppCompatActivity, so nothing else reacts to
        // the SharedViewModel.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentInfoCoin()).commitNow();
        SharedViewModel symbol = new ViewModelProvider(host.get()).get(SharedViewModel.class);
        TextView price = host.get().findViewById(R.id.lastPriceText);
        symbol.selectSymbol("BTCIRT");
        // BTCIRT's 1,050,000 trade shows as 105,000 T.
        waitUntil("BTC's book", () -> price.getText().toString().equals("قیمت آخرین معامله: 105,000 T"));
        long threads = volleyThreads();
        symbol.selectSymbol("ETHIRT");
        waitUntil("ETH's book", () -> price.getText().toString().equals("قیمت آخرین معامله: 4,750 T"));
        assertEquals(threads, volleyThreads()); // the second symbol takes the same queue

        symbol.selectSymbol("BTCIRT");
        // The BTCIRT request is in flight when the host is destroyed; after the wait and an idle
        // main looper, the text must still be ETHIRT's.
        host.pause().stop().destroy(); // left before the answer
        Thread.sleep(2000); // the stand-in's answer has come by now
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("قیمت آخرین معامله: 4,750 T", price.getText().toString());
    }

    /** Pools of Executors' default thread factory numbered above the given one that have a live thread. */
    private static Set<Integer> poolsAbove(int pool) {
        Set<Integer> pools = new TreeSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Executors' default factory names threads pool-N-thread-M, which splits on - into
            // four parts with N at index 1.
            String[] name = t.getName().split("-");
            if (name.length == 4 && name[0].equals("pool") && Integer.parseInt(name[1]) > pool) pools.add(Integer.parseInt(name[1]));
        }
        return pools;
    }

    @Test
    public void theServiceAloneStoresThePolledPricesOnItsOwnThreadsAndStopsPollingWhenDestroyed() throws Exception {
        // A throwaway factory takes the next pool number, so any pool numbered above it was
        // created after this line.
        int before = Integer.parseInt(Executors.defaultThreadFactory().newThread(() -> {}).getName().split("-")[1]);
        StandIn.addTrade("BTCIRT", 1050000, 1, "buy");
        ServiceController<MarketMonitorService> service = Robolectric.buildService(MarketMonitorService.class).create().startCommand(0, 1);
        PriceDao dao = dao();
        // Room queries run off the main thread through supplyAsync and are joined for the result.
        waitUntil("a stored price", () -> CompletableFuture.supplyAsync(() -> dao.getLast10Prices("BTCIRT")).join().stream().anyMatch(p -> p.price == 1050000));
        nextPoll("two more polls", () -> CompletableFuture.supplyAsync(() -> dao.getLast10Prices("BTCIRT")).join().size() >= 2);
        nextPoll("two more polls", () -> CompletableFuture.supplyAsync(() -> dao.getLast10Prices("BTCIRT")).join().size() >= 3);
        assertEquals("the polls' and the database work's pools", 2, poolsAbove(before).size());

        service.destroy();
        long stopped = System.currentTimeMillis();
        // 12 s covers more than one 10 s poll period after destroy.
        waitUntil("a poll's time", () -> System.currentTimeMillis() > stopped + 12_000);
        long last = CompletableFuture.supplyAsync(() -> dao.getLast10Prices("BTCIRT")).join().get(0).timestamp;
        // The first row of getLast10Prices must predate stopped + 2000, which allows a poll
        // already under way but none started by the timer afterwards.
        assertTrue("no poll since the service stopped", last < stopped + 2000);
    }
}
