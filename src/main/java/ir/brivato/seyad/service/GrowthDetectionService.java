/*
 * onCreate keeps the service in the foreground, reads the chosen market's symbols on a worker
 * thread, and then starts a polling loop on the main thread. Each poll queues one stats request,
 * plus one order-book and one trades request per symbol, on the shared Volley queue. Volley
 * delivers responses on the main thread, where they fill the per-symbol maps. Only a trades
 * response triggers analyze, and analyze needs trades, a book and day figures, so a symbol is
 * scored only once all three kinds of response have arrived at least once. The stopped flag and
 * the request tag let onDestroy drop late responses and pending requests.
 */
package ir.brivato.seyad.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.brivato.seyad.R;
import ir.brivato.seyad.ai.RiskCalculator;
import ir.brivato.seyad.ai.TrendAIEngine;
import ir.brivato.seyad.database.SymbolEntity;
import ir.brivato.seyad.database.SymbolRepository;
import ir.brivato.seyad.fragment.FragmentVIP;
import ir.brivato.seyad.model.MarketStats;
import ir.brivato.seyad.tools.NotificationHelperDialog;
import ir.brivato.seyad.tools.OrderBookState;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.SignalCalculator;
import ir.brivato.seyad.tools.Trade;
import ir.brivato.seyad.tools.TradeBuffer;
import ir.brivato.seyad.tools.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scores the symbols of the market chosen under SharedPref coinType ("ALL", "IRT", "USDT"). Every
 * poll it reads each symbol's trades and order book and the day figures of every market, runs
 * TrendAIEngine and RiskCalculator, broadcasts the result as "UPDATE_SCORE" and posts an alert when
 * the score reaches "ALERT_THRESHOLD" (only BUY signals when "ONLY_GROWTH" is set).
 */
public class GrowthDetectionService extends BaseService {
    private static final String TAG = "GrowthDetectionService";
    private static final String BASE_URL = "https://apiv2.nobitex.ir/";
    private static final int NOTIFICATION_ID = 3;
    /**
     * Polls do not wait for each other, so N symbols cost 1 + 2N requests every 5 s; for 20
     * symbols that is 41 requests.
     */
    private static final long POLL_MS = 5_000;
    /**
     * Span of every trade buffer: 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long WINDOW_MS = 5 * 60 * 1000;
    /**
     * Window for recentTradeCount, and also passed to the engine as fastWindowMs, so the count and
     * its window stay in step.
     */
    private static final long FAST_WINDOW_MS = 120_000;

    /**
     * The poll loop, the symbol hand-off and Volley's response delivery all run on the main
     * looper, so the maps below are only touched from that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first trades response for a symbol and kept for the life of the service.
     */
    private final Map<String, TradeBuffer> buffers = new HashMap<>();
    /**
     * Newest trade time already buffered per symbol; a later response adds only trades strictly
     * newer than this.
     */
    private final Map<String, Long> lastTradeTime = new HashMap<>();
    /**
     * Each successful order-book response replaces the symbol's previous book.
     */
    private final Map<String, OrderBookState> books = new HashMap<>();
    /**
     * Refreshed by every stats response; a symbol missing from a response keeps its old figures.
     */
    private final Map<String, MarketStats> dayStats = new HashMap<>();
    /**
     * Filled once, after the database read; the first poll is posted only after that.
     */
    private final List<String> symbols = new ArrayList<>();
    private RequestQueue requestQueue;
    /**
     * Set in onDestroy; the symbol hand-off and every response check it before doing any work.
     */
    private boolean stopped = false;

    /**
     * Queues all requests for one round and then reschedules itself. Responses can arrive in any
     * order, so a trades response may be analysed against the previous round's book or stats.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            fetchStats();
            for (String s : symbols) {
                fetchOrderBook(s);
                fetchTrades(s);
            }
            // The loop continues until onDestroy removes this pending callback.
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Both the coinType read below and the settings read in analyze need SharedPref to be
        // initialised first.
        SharedPref.init(this);
        NotificationHelperDialog.ensureChannel(this);
        // Puts the service in the foreground with a low-priority notice under id 3, on the same
        // channel the growth alerts use.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NotificationHelperDialog.getChannelId())
                .setContentTitle("پایش رشد ارزها فعال است")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // Any value other than IRT or USDT, including the default ALL, selects every stored
        // symbol.
        String coinType = SharedPref.read(SharedPref.coinType, "ALL");
        SymbolRepository repo = new SymbolRepository(this);
        // The repository blocks, so the symbols are read on their own thread and polling starts
        // back on the main thread.
        new Thread(() -> {
            List<SymbolEntity> entities = coinType.equals("IRT") ? repo.getIRT()
                    : coinType.equals("USDT") ? repo.getUSDT() : repo.getAll();
            handler.post(() -> {
                // If the service was destroyed during the database read, the list is dropped and
                // polling never starts.
                if (stopped) return;
                for (SymbolEntity e : entities) symbols.add(e.symbol);
                handler.post(poll);
            });
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reloads the symbols and starts polling again.
        return START_STICKY;
    }

    /**
     * Builds the URL from BASE_URL + path. Responses arriving after onDestroy are dropped, and
     * errors are ignored, so the next poll is the only retry. Caching is off so each poll reads
     * fresh data. The tag lets onDestroy cancel the request.
     */
    private void get(String path, com.android.volley.Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, BASE_URL + path, null, response -> {
            if (!stopped) listener.onResponse(response);
        }, error -> {
        });
        request.setTag(TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void fetchStats() {
        get("market/stats", response -> {
            JSONObject stats = response.optJSONObject("stats");
            // Without a stats object, every symbol keeps its previous day figures.
            if (stats == null) return;
            for (String s : symbols) {
                // Looks up each tracked symbol under the key FragmentVIP.formatKey gives for it;
                // untracked markets in the response are ignored.
                JSONObject o = stats.optJSONObject(FragmentVIP.formatKey(s));
                if (o == null) continue;
                // A parse failure skips only that symbol and leaves its old entry in place.
                try {
                    MarketStats m = MarketStats.fromJson(o);
                    // The day volume in the symbol's own units, like the trade volumes.
                    m.dayVolume = o.optDouble("volumeSrc", 0);
                    dayStats.put(s, m);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void fetchOrderBook(String symbol) {
        get("v3/orderbook/" + symbol, response -> {
            // A response that fails to parse leaves the previous book in place.
            try {
                books.put(symbol, OrderBookState.fromJson(response));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Adds the trades newer than the last one seen to the symbol's buffer, then analyses the
     * symbol even when nothing new arrived.
     */
    private void fetchTrades(String symbol) {
        get("v2/trades/" + symbol, response -> {
            JSONArray trades = response.optJSONArray("trades");
            if (trades == null) return;
            TradeBuffer buffer = buffers.get(symbol);
            if (buffer == null) {
                buffer = new TradeBuffer(WINDOW_MS);
                buffers.put(symbol, buffer);
            }
            // 0 on a symbol's first response, so every trade in it is taken.
            long last = lastTradeTime.containsKey(symbol) ? lastTradeTime.get(symbol) : 0L;
            // Trades come newest first; the buffer takes the new ones oldest first.
            for (int i = trades.length() - 1; i >= 0; i--) {
                JSONObject t = trades.optJSONObject(i);
                // The comparison is strictly greater, so a trade at exactly the last time counts
                // as already seen. An entry that is not an object is skipped.
                if (t == null || t.optLong("time") <= last) continue;
                buffer.add(new Trade(t.optDouble("price"), t.optDouble("volume"), t.optString("type"), t.optLong("time")));
                lastTradeTime.put(symbol, t.optLong("time"));
            }
            analyze(symbol);
        });
    }

    /**
     * Builds the engine input from the buffer's prices, averages and volumes, the day figures and
     * the book imbalance. It derives the risk input from that engine input, broadcasts both
     * results, and then applies the alert rule.
     */
    private void analyze(String symbol) {
        TradeBuffer buffer = buffers.get(symbol);
        OrderBookState book = books.get(symbol);
        MarketStats stats = dayStats.get(symbol);
        // Nothing is scored until the symbol has at least one buffered trade, an order book and
        // day figures.
        if (buffer == null || buffer.isEmpty() || book == null || stats == null) return;

        TrendAIEngine.Input in = new TrendAIEngine.Input();
        in.p0 = buffer.p0();
        in.p1 = buffer.p1();
        in.p2 = buffer.p2();
        in.p3 = buffer.p3();
        in.p4 = buffer.p4();
        in.maShort = buffer.maShort();
        in.maLong = buffer.maLong();
        in.recentVolume = buffer.recentVolume();
        in.recentTradeCount = buffer.recentTradeCount(FAST_WINDOW_MS);
        in.fastWindowMs = FAST_WINDOW_MS;
        in.dayLow = stats.dayLow;
        in.dayHigh = stats.dayHigh;
        in.dayVolume = stats.dayVolume;
        in.orderBookImbalance = book.imbalance();
        TrendAIEngine.Output out = TrendAIEngine.analyze(in);

        RiskCalculator.Input ri = new RiskCalculator.Input();
        ri.p0 = in.p0;
        ri.p1 = in.p1;
        ri.p2 = in.p2;
        ri.p3 = in.p3;
        // Recent volume as a share of the day's volume. For example, 5 over 200 gives 0.025. A day
        // volume of 0 gives 0 instead of a division by zero.
        ri.volumeRatio = in.dayVolume > 0 ? in.recentVolume / in.dayVolume : 0;
        double maxPast = Math.max(in.p1, Math.max(in.p2, in.p3));
        // How far p0 is above the highest of p1..p3, as a fraction. For example, p0 = 105 over a
        // maximum of 100 gives 0.05. The result is 0 when p0 does not exceed that maximum or the
        // maximum is not positive.
        ri.breakoutPct = (maxPast > 0 && in.p0 > maxPast) ? (in.p0 - maxPast) / maxPast : 0;
        ri.imbalance = in.orderBookImbalance;
        ri.dayHigh = in.dayHigh;
        ri.dayLow = in.dayLow;
        RiskCalculator.Output risk = RiskCalculator.compute(ri);

        // The broadcast stays inside the app; receivers read the symbol, score, signal name, risk
        // score (as a float) and risk level.
        Intent intent = new Intent("UPDATE_SCORE");
        intent.putExtra("symbol", symbol);
        intent.putExtra("score", out.score);
        intent.putExtra("signal", out.signal.name());
        intent.putExtra("riskScore", (float) risk.riskScore);
        intent.putExtra("riskLevel", risk.riskLevel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Both settings are read again on every analysis, so a change applies to the next trades
        // response without a restart.
        boolean onlyGrowth = SharedPref.read("ONLY_GROWTH", false);
        // With the default threshold of 0.2, a score of 0.25 alerts; when ONLY_GROWTH is set, it
        // alerts only if the signal is BUY.
        if (out.score >= SharedPref.read("ALERT_THRESHOLD", 0.2f)
                && (!onlyGrowth || out.signal == SignalCalculator.SignalType.BUY)) {
            notifyGrowth(symbol, out, risk);
        }
    }

    /**
     * Posts under the symbol's hash code, so a new alert for a symbol replaces its earlier one.
     * setOnlyAlertOnce keeps that replacement silent while the earlier alert is still shown.
     */
    private void notifyGrowth(String symbol, TrendAIEngine.Output out, RiskCalculator.Output risk) {
        // A stored serviceSound URI takes precedence over the ring sound bundled as a raw
        // resource.
        Uri sound = Uri.parse(SharedPref.read("serviceSound",
                "android.resource://" + getPackageName() + "/" + R.raw.ring));
        Notification notification = new NotificationCompat.Builder(this, NotificationHelperDialog.getChannelId())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle("رشد " + symbol)
                .setContentText(String.format(Locale.US, "امتیاز %.2f - %s - ریسک %s", out.score, out.signal, risk.riskLevel))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(out.explanation))
                .setSound(sound)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(symbol.hashCode(), notification);
    }

    @Override
    public void onDestroy() {
        // stopped is set first, so responses already queued for delivery are dropped. Then the
        // pending poll is removed and in-flight tagged requests are cancelled.
        stopped = true;
        handler.removeCallbacks(poll);
        requestQueue.cancelAll(TAG);
        super.onDestroy();
    }
}
