/*
 * Tests GrowthDetectionService against trades registered with StandIn. A LocalBroadcastManager
 * receiver collects every UPDATE_SCORE intent. trend() builds a steady 25-trade run, and start()
 * stores one symbol for the IRT market and starts the service until its first score arrives.
 * alerts() selects the posted BTCIRT notifications. The tests check the score and its display on
 * FragmentVIP cards, the alert threshold and channel sound, the ONLY_GROWTH setting, and that
 * destroy stops polling.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.database.SymbolRepository;
import ir.brivato.seyad.service.GrowthDetectionService;
import ir.brivato.seyad.tools.SharedPref;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

public class GrowthDetectionServiceTest extends AppTest {
    /**
     * The receiver appends and the wait conditions and assertions read; a CopyOnWriteArrayList
     * lets those reads iterate while an intent is appended.
     */
    private final List<Intent> scores = new CopyOnWriteArrayList<>();
    private ServiceController<GrowthDetectionService> service;

    @Before
    public void listen() {
        // Registered before each test, so the service's first broadcast is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scores.add(intent);
            }
        }, new IntentFilter("UPDATE_SCORE"));
    }

    /** 25 trades 10 s apart over the last 4 minutes, each 0.1 % above (step 1) or below (-1) the one before. */
    private static void trend(String symbol, int step, String type) {
        long now = System.currentTimeMillis();
        // i runs from 0 at 240 s ago to 24 now; with step 1 the price climbs from 1,000,000 to
        // 1,024,000, with step −1 it falls to 976,000.
        for (int i = 0; i <= 24; i++) StandIn.addTrade(symbol, now - (24 - i) * 10_000L, 1_000_000 + step * i * 1000, 1, type);
    }

    /** The service of the IRT market, the symbol stored as its only one. */
    private ServiceController<GrowthDetectionService> start(String symbol) throws Exception {
        SymbolRepository repo = new SymbolRepository(app);
        // The save runs on a separate thread and get() blocks until it ends, so the symbol is
        // stored before the service starts.
        Executors.newSingleThreadExecutor().submit(() -> repo.saveSymbols(List.of(symbol))).get();
        SharedPref.write(SharedPref.coinType, "IRT");
        // Starts with flags 0 and start id 1.
        service = Robolectric.buildService(GrowthDetectionService.class).create().startCommand(0, 1);
        waitUntil("a score", () -> !scores.isEmpty());
        return service;
    }

    @After
    public void stop() {
        // Only a test that called start() has a service to destroy.
        if (service != null) service.destroy();
    }

    private List<Notification> alerts() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "رشد BTCIRT".equals(n.extras.getString(Notification.EXTRA_TITLE))).toList();
    }

    @Test
    public void aSteadyBuyHeavyRiseScoresBuyAndTheListShowsIt() throws Exception {
        trend("BTCIRT", 1, "buy");
        // The coin type is written before the fragment is hosted, so its list shows the IRT
        // market, here only the BTC card.
        SharedPref.write(SharedPref.coinType, "IRT");
        RecyclerView list = FragmentVipTest.host().get().findViewById(R.id.recycler);
        waitUntil("the card", () -> FragmentVipTest.texts(list, R.id.symbol).equals(List.of("BTC")));
        start("BTCIRT");
        Intent score = scores.get(0);
        assertEquals("BTCIRT", score.getStringExtra("symbol"));
        assertTrue(score.getDoubleExtra("score", 0) >= 0.58);
        assertEquals("BUY", score.getStringExtra("signal"));
        String risk = score.getStringExtra("riskLevel");
        assertTrue(List.of("LOW", "MEDIUM", "HIGH").contains(risk));
        // The card shows the score with two decimals, so 0.6234 would show as 0.62.
        String shown = String.format("امتیاز: %.2f", score.getDoubleExtra("score", 0));
        waitUntil("the score on the card", () -> FragmentVipTest.texts(list, R.id.scoreText).equals(List.of(shown)));
        assertEquals(List.of("مناسب خرید"), FragmentVipTest.texts(list, R.id.signalText));
        assertEquals(List.of("ریسک: " + risk), FragmentVipTest.texts(list, R.id.tvRisk));
    }

    @Test
    public void anAlertIsPostedOnceTheScoreReachesTheThresholdOnTheChannelOfASoundPickedAfterARun() throws Exception {
        // A run created and destroyed before a sound is picked, so the later run must post on a
        // channel with the new sound and leave a single channel named Growth Detection.
        Robolectric.buildService(GrowthDetectionService.class).create().destroy();
        SharedPref.write("serviceSound", "content://media/internal/audio/media/9");
        trend("BTCIRT", 1, "buy");
        // A threshold of 0.9 keeps the first score from posting an alert.
        SharedPref.write("ALERT_THRESHOLD", 0.9f);
        start("BTCIRT");
        assertTrue(scores.get(0).getDoubleExtra("score", 1) < 0.9);
        assertEquals(List.of(), alerts());
        // The lower threshold must take effect on the next poll, without restarting the service.
        SharedPref.write("ALERT_THRESHOLD", 0.2f);
        waitUntil("the alert of the next poll", () -> !alerts().isEmpty());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(Uri.parse("content://media/internal/audio/media/9"),
                nm.getNotificationChannel(alerts().get(0).getChannelId()).getSound());
        assertEquals(1, nm.getNotificationChannels().stream().filter(c -> "Growth Detection".contentEquals(c.getName())).count());
    }

    @Test
    public void onlyGrowthPostsNoAlertForAFallingSymbol() throws Exception {
        trend("BTCIRT", -1, "sell");
        // The score reaches the 0.1 threshold, so only ONLY_GROWTH with a non-BUY signal can hold
        // back the alert.
        SharedPref.write("ONLY_GROWTH", true);
        SharedPref.write("ALERT_THRESHOLD", 0.1f);
        start("BTCIRT");
        assertNotEquals("BUY", scores.get(0).getStringExtra("signal"));
        assertTrue(scores.get(0).getDoubleExtra("score", 0) >= 0.1);
        assertEquals(List.of(), alerts());
    }

    @Test
    public void destroyStopsThePolling() throws Exception {
        // A symbol of this test alone: what earlier tests left running polls others.
        trend("SHIBIRT", 1, "buy");
        // The service is destroyed right after its first score.
        start("SHIBIRT").destroy();
        // Lets a request still in flight finish before the count is taken.
        Thread.sleep(500);
        long seen = StandIn.requests().stream().filter(r -> r.contains("SHIBIRT")).count();
        // Advancing the main looper 20 s runs any poll posted there, and the sleep gives
        // background requests time to land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Thread.sleep(1000);
        // An unchanged count shows that no SHIBIRT request was made after destroy.
        assertEquals(seen, StandIn.requests().stream().filter(r -> r.contains("SHIBIRT")).count());
    }
}
