/*
 * Polls the exchange for every listed symbol, keeps a running trend for each one, and plays alert
 * sounds when a price moves past a percentage threshold or reaches a user-set price. A fixed-rate
 * scheduler starts one order-book request per symbol every 10 seconds. Each response arrives on
 * the main thread and does three things: it starts a trades request, runs a price-alert check, and
 * hands storage and trend math to a single database thread. That thread updates the shared
 * trendMap and then posts a rebuild of the growth and drop lists to the UI thread. Candle history
 * and saved price alerts are separate helpers that use the same Volley queue and preferences.
 */
package ir.brivato.seyad;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.data.CandleEntry;

import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.adaptor.TrendAdapter;
import ir.brivato.seyad.model.MarketTrend;
import ir.brivato.seyad.model.OrderbookResponse;
import ir.brivato.seyad.model.Trade;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Owns the network clients, the Room database, the sound players and the per-symbol state. Its
 * views may be null, and then only polling and sounds run.
 */
public class MarketMonitorManager {

    private Context context;
    private ViewPager2 viewPager2;
    private AppDatabase db;
    private PriceDao priceDao;
    private NobitexApi api;
    /**
     * Created with 20 threads in the constructor, and each symbol gets its own repeating task on
     * it.
     */
    private ScheduledExecutorService scheduler;
    /** Runs the Room work of every poll, one poll after another. */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by symbol and filled by startCandleRefresh from Volley callbacks.
     */
    Map<String, CandleResponse> candleMap = new HashMap<>();
    /**
     * Rebuilt from trendMap on the UI thread by updateLists. The adapters hold these same list
     * objects, so the lists are cleared and refilled rather than replaced.
     */
    private final List<MarketTrend> growthData = new ArrayList<>();
    private final List<MarketTrend> dropData = new ArrayList<>();
    private RecyclerView growthList;
    private RecyclerView dropList;
    private TrendAdapter growthAdapter;
    private TrendAdapter dropAdapter;

    FragmentActivity fragmentActivity;
    private MediaPlayer risePlayer;
    /**
     * A positive percent used in both directions: a change of at least this counts as growth, and
     * one of at most its negative counts as a drop.
     */
    private double thresholdPercent = 2.0;
    private MediaPlayer fallPlayer;
    private boolean soundEnabled = true;
    private MediaPlayer specialPlayer;          // sound for the special symbol
    /**
     * Written from the database executor and read on the main thread, hence a concurrent map.
     */
    private final Map<String, MarketTrend> trendMap = new ConcurrentHashMap<>(); // latest state of each symbol
    private final Handler uiHandler = new Handler(Looper.getMainLooper());         // main (UI) thread handler
    /**
     * Holds one alert per symbol, and a new alert replaces the old one. savePriceAlerts persists
     * each alert without its sound.
     */
    private final Map<String, PriceAlert> priceAlertMap = new ConcurrentHashMap<>();
    /**
     * Polls for this symbol play specialPlayer instead of the other sounds. A row tap in either
     * list replaces it.
     */
    private String specialSymbol = "BTCIRT";
    private RequestQueue requestQueue;
    /**
     * Holds per-symbol target prices. A symbol with no entry reads as 0, which turns the target
     * sound off for it.
     */
    private final Map<String, Double> targetPriceMap = new ConcurrentHashMap<>();
    private double targetPrice = 0.0;
    private MediaPlayer customPlayer;
    SymbolSelector symbolSelector;
    private final Handler candleHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between candle refreshes, so 120000 is 2 minutes.
     */
    private final int candleInterval = 120000;

    /**
     * Views, activity and selector may all be null, as the service passes them. Then no adapters
     * or view model are made, and list updates only touch the data lists.
     */
    public MarketMonitorManager(Context context,
                                ViewPager2 viewPager2,
                                FragmentActivity fragmentActivity,
                                RecyclerView growthList,
                                RecyclerView dropList,
                                SymbolSelector symbolSelector) {

        // Must run before the threshold read below and before any poll reads the chosen symbol.
        SharedPref.init(context);
        this.fragmentActivity = fragmentActivity;
        this.viewPager2 = viewPager2;
        this.symbolSelector = symbolSelector;
        this.context = context;

        this.growthList = growthList;
        this.dropList = dropList;

        requestQueue = Volley.newRequestQueue(context);
        // The stored value, default 2.0, replaces the field's initial value. setThresholdPercent
        // later changes only this instance and writes nothing back.
        thresholdPercent = SharedPref.read("thresholdPercent", 2.0f);
        risePlayer = MediaPlayer.create(context, R.raw.ring);
        fallPlayer = MediaPlayer.create(context, R.raw.ring);
        specialPlayer = MediaPlayer.create(context, R.raw.ring);
        customPlayer = MediaPlayer.create(context, R.raw.ring);
        db = Room.databaseBuilder(context, AppDatabase.class, "market-db").build();
        priceDao = db.priceDao();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://apiv2.nobitex.ir/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(NobitexApi.class);
        scheduler = Executors.newScheduledThreadPool(20);

        // Passed to the adapters so a row tap can reach other screens. It is null when there is no
        // activity.
        SharedViewModel sharedViewModel =
                fragmentActivity != null
                        ? new ViewModelProvider(fragmentActivity).get(SharedViewModel.class)
                        : null;

        if (growthList != null) {
            // A tap makes the row's symbol the special one. It also saves the symbol as the chosen
            // one, so later polls run the price-alert check for it, and moves the spinner when the
            // host is MainActivity.
            growthAdapter = new TrendAdapter(growthData, this, sharedViewModel, viewPager2, trend -> {
                setSpecialSymbol(trend.symbol);
                Toast.makeText(context, "\u0647\u0634\u062f\u0627\u0631 \u062e\u0627\u0635 \u0628\u0631\u0627\u06cc " + trend.symbol + " \u062a\u0646\u0638\u06cc\u0645 \u0634\u062f", Toast.LENGTH_SHORT).show();
                SharedPref.write("symbol", trend.symbol);

                if (context instanceof MainActivity) {
                    // update the symbol spinner
                    symbolSelector.selectSymbolInSpinner(trend.symbol);
                }
            });
            growthList.setAdapter(growthAdapter);
        } else {
            growthAdapter = null;
        }

        if (dropList != null) {
            // Uses the same tap handling as the growth list.
            dropAdapter = new TrendAdapter(dropData, this, sharedViewModel, viewPager2, trend -> {
                setSpecialSymbol(trend.symbol);
                Toast.makeText(context, "\u0647\u0634\u062f\u0627\u0631 \u062e\u0627\u0635 \u0628\u0631\u0627\u06cc " + trend.symbol + " \u062a\u0646\u0638\u06cc\u0645 \u0634\u062f", Toast.LENGTH_SHORT).show();
                SharedPref.write("symbol", trend.symbol);

                if (context instanceof MainActivity) {
                    // update the symbol spinner
                    symbolSelector.selectSymbolInSpinner(trend.symbol);
                }
            });
            dropList.setAdapter(dropAdapter);
        } else {
            dropAdapter = null;
        }
    }

    // polls every symbol every 10 seconds
    public void startMonitoring() {
        for (String symbol : AllNameCoine.SYMBOLS) {
            // The initial delay of 0 fires the first poll at once. The task only enqueues an
            // asynchronous call, so a slow response does not hold up the next tick. Calling this
            // method twice doubles the polls.
            scheduler.scheduleAtFixedRate(() -> fetchAndAnalyze(symbol), 0, 10, TimeUnit.SECONDS);
        }
    }

    /** Ends the polling started by startMonitoring. */
    public void stopMonitoring() {
        // shutdownNow cancels every repeating task. The executor cannot be reused, so a later
        // startMonitoring would be rejected by it.
        scheduler.shutdownNow();
    }

    /**
     * Runs one poll for a symbol. The Retrofit callback runs on the main thread, the Room work
     * goes to dbExecutor, and the lists refresh through the UI handler.
     */
    private void fetchAndAnalyze(String symbol) {
        api.getOrderbook(symbol).enqueue(new Callback<OrderbookResponse>() {
            @Override
            public void onResponse(Call<OrderbookResponse> call, Response<OrderbookResponse> response) {
                // A failed HTTP status or an empty last price skips this tick silently, and the
                // next poll comes 10 seconds later.
                if (!response.isSuccessful())
                    return;
                String priceStr = response.body().lastTradePrice;
                if (priceStr == null || priceStr.isEmpty())
                    return;

                // Starts before the trend is stored, so on a symbol's first poll there may be no
                // trend yet and the trades result is not recorded.
                fetchRecentTrades(symbol);

                double finalPrice = Double.parseDouble(priceStr);
                long now = System.currentTimeMillis();

                PriceEntity entity = new PriceEntity();
                entity.symbol = symbol;
                entity.price = finalPrice;
                entity.timestamp = now;

                // Only the symbol last saved as chosen gets the price-alert check, and the check
                // runs here on the main thread on every poll.
                String keySymbol = SharedPref.read("symbol", "");
                if (symbol.equals(keySymbol)) {
                    checkSpecialPriceAlert(keySymbol, finalPrice);
                }

                // Room queries must run off the main thread, so the database work goes to the
                // manager's one database executor.
                dbExecutor.execute(() -> {
                    priceDao.insert(entity);
                    priceDao.trimOldPrices(symbol);

                    List<PriceEntity> priceList = priceDao.getLast10Prices(symbol);
                    // The insert ran first, so the new price can be among the prices averaged. An
                    // empty result falls back to the new price and gives a 0% change. For example,
                    // nine stored prices of 100 plus the new 110 average 101, so the change is
                    // (110−101)/101×100 ≈ 8.91%.
                    double oldPrice = priceList.stream().mapToDouble(p -> p.price).average().orElse(finalPrice);
                    double changePercent = ((finalPrice - oldPrice) / oldPrice) * 100;
                    boolean isGrowing = finalPrice > oldPrice;

                    // The same object is reused across polls, so its counters and the trade fields
                    // set by fetchRecentTrades carry over.
                    MarketTrend trend = trendMap.get(symbol);
                    if (trend == null) {
                        trend = new MarketTrend();
                        trend.symbol = symbol;
                        trend.lastResetTime = System.currentTimeMillis();
                    }

                    trend.currentPrice = finalPrice;
                    trend.changePercent = changePercent;
                    trend.isGrowing = finalPrice > oldPrice;

                    long nowTime = System.currentTimeMillis();
                    long hourMillis = 60 * 60 * 1000;

                    // counters are reset every hour
                    if (nowTime - trend.lastResetTime >= hourMillis) {
                        trend.growthCount = 0;
                        trend.dropCount = 0;
                        trend.lastResetTime = nowTime;
                    }

                    // With a threshold of 2.0, a change of exactly 2.0 counts as growth and −2.0
                    // as a drop. Anything in between changes no counter.
                    if (changePercent >= thresholdPercent) {
                        trend.growthCount++;
                    } else if (changePercent <= -thresholdPercent) {
                        trend.dropCount++;
                    }

                    double target = getTargetPriceForSymbol(symbol);

                    // The order of the branches decides the sound: the special symbol first, then
                    // a reached target, then direction. The outer test admits a change equal to
                    // the threshold, but the rise and fall branches need it to be strictly
                    // exceeded. So at exactly ±threshold neither the rise nor the fall sound
                    // plays.
                    if (soundEnabled && Math.abs(changePercent) >= thresholdPercent) {
                        uiHandler.post(() -> {
                            if (symbol.equals(specialSymbol)) {
                                // alert for the special symbol
                                if (specialPlayer != null) specialPlayer.start();
                            } else if (finalPrice >= target && target > 0) {
                                // user target price reached
                                if (customPlayer != null) customPlayer.start();
                            } else if (changePercent > thresholdPercent) {
                                if (risePlayer != null) risePlayer.start();
                            } else if (changePercent < -thresholdPercent) {
                                if (fallPlayer != null) fallPlayer.start();
                            }
                        });
                    }

                    trend.symbol = symbol;
                    trend.currentPrice = finalPrice;
                    trend.changePercent = changePercent;
                    trend.isGrowing = isGrowing;

                    // Storing the trend makes the symbol visible to updateLists and to later
                    // fetchRecentTrades results.
                    trendMap.put(symbol, trend);

                    updateLists();
                });
            }

            @Override
            public void onFailure(Call<OrderbookResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Posted to the UI thread so the adapter lists change only there. A trend whose price did not
     * rise, including an unchanged one, goes to the drop list. Growth is sorted by percent,
     * highest first. Drops are sorted by the size of the move, largest first, so −4 comes before
     * −1.
     */
    private void updateLists() {
        // split all trends into growth and drop lists
        uiHandler.post(() -> {
            growthData.clear();
            dropData.clear();

            // Takes a snapshot of the concurrent map, since the database thread may still be
            // writing to it.
            List<MarketTrend> trendList = new ArrayList<>(trendMap.values());
            for (MarketTrend t : trendList) {
                if (t.isGrowing) {
                    growthData.add(t);
                } else {
                    dropData.add(t);
                }
            }

            Collections.sort(growthData, (a, b) -> Double.compare(b.changePercent, a.changePercent));
            Collections.sort(dropData, (a, b) -> Double.compare(Math.abs(b.changePercent), Math.abs(a.changePercent)));

            if (growthAdapter != null) growthAdapter.notifyDataSetChanged();
            if (dropAdapter != null) dropAdapter.notifyDataSetChanged();

        });
    }

    /**
     * Sets each released player to null so the null checks in the sound code skip it afterwards.
     */
    public void releasePlayers() {
        if (risePlayer != null) {
            risePlayer.release();
            risePlayer = null;
        }
        if (fallPlayer != null) {
            fallPlayer.release();
            fallPlayer = null;
        }
        if (specialPlayer != null) {
            specialPlayer.release();
            specialPlayer = null;
        }
    }

    public void enableSound() {
        soundEnabled = true;
    }

    public void disableSound() {
        soundEnabled = false;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSpecialSymbol(String symbol) {
        this.specialSymbol = symbol;
    }

    public void setThresholdPercent(double percent) {
        this.thresholdPercent = percent;
    }

    public double getThresholdPercent() {
        return thresholdPercent;
    }

    /**
     * Returns true when the first and last trades in list order are within 180 seconds of each
     * other and the last one is at most 180 seconds old. Trade times are treated as milliseconds.
     * For example, a first trade at now−200000 and a last at now−100000 give a 100 s span and a
     * 100 s age, so the result is true. Fewer than two trades count as not fast.
     */
    public boolean isFastTrading(List<Trade> trades) {
        if (trades.size() < 2) return false;
        long now = System.currentTimeMillis();
        long firstTime = trades.get(0).time;
        long lastTime = trades.get(trades.size() - 1).time;
        long diffSeconds = Math.abs(lastTime - firstTime) / 1000;
        return diffSeconds <= 180 && now - lastTime <= 180_000;
    }

    /**
     * The Volley response arrives on the main thread and only updates a trend already in trendMap.
     * It sets the fast-trading flag and the first and last trade times, and each update is
     * followed by a list rebuild. Network errors are ignored.
     */
    public void fetchRecentTrades(String symbol) {
        String url = "https://apiv2.nobitex.ir/v2/trades/" + symbol;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // A response lacking the trades array or a trade field is dropped whole.
                    JSONArray tradesArray = null;
                    try {
                        tradesArray = response.getJSONArray("trades");
                    } catch (JSONException e) {
                        return;
                    }
                    List<Trade> trades = new ArrayList<>();
                    for (int i = 0; i < tradesArray.length(); i++) {
                        JSONObject tObj = null;
                        try {
                            tObj = tradesArray.getJSONObject(i);
                        } catch (JSONException e) {
                            return;
                        }
                        Trade trade = new Trade();
                        try {
                            trade.time = tObj.getLong("time");
                        } catch (JSONException e) {
                            return;
                        }
                        try {
                            trade.price = Double.parseDouble(tObj.getString("price"));
                        } catch (JSONException e) {
                            return;
                        }
                        try {
                            trade.volume = Double.parseDouble(tObj.getString("volume"));
                        } catch (JSONException e) {
                            return;
                        }
                        try {
                            trade.type = tObj.getString("type");
                        } catch (JSONException e) {
                            return;
                        }
                        trades.add(trade);
                    }

                    boolean isFast = isFastTrading(trades);
                    MarketTrend trend = trendMap.get(symbol);
                    if (trend != null) {
                        trend.isFastTrading = isFast;
                        updateLists();
                    }
                    if (trades.size() > 0) {
                        if (trend != null) {
                            trend.firstTradeTime = trades.get(0).time;
                            trend.lastTradeTime = trades.get(trades.size() - 1).time;
                            updateLists();
                        }
                    }
                }, error -> {
        });

        requestQueue.add(request);
    }

    // sets the target price of a single symbol
    public void setTargetPriceForSymbol(String symbol, double targetPrice) {
        targetPriceMap.put(symbol, targetPrice);
    }

    // returns the target price of a symbol, 0 if none is set
    public double getTargetPriceForSymbol(String symbol) {
        // A value of 0.0 means no target, and the poll code then skips the target sound.
        return targetPriceMap.getOrDefault(symbol, 0.0);
    }

    public void setTargetPrice(double targetPrice) {
        this.targetPrice = targetPrice;
    }

    public enum AlertDirection {ABOVE, BELOW}

    /**
     * An alert fires at or above targetPrice (ABOVE) or at or below it (BELOW) and plays its own
     * sound.
     */
    public static class PriceAlert {
        public double targetPrice;
        public AlertDirection direction;
        public MediaPlayer sound;
    }

    /**
     * Stores each alert's price and direction as a JSON object keyed by symbol, but not its
     * player. An entry that fails is logged and left out, and the others are kept.
     */
    public void savePriceAlerts(Context context) {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, PriceAlert> entry : priceAlertMap.entrySet()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("price", entry.getValue().targetPrice);
                obj.put("direction", entry.getValue().direction.name());
                root.put(entry.getKey(), obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPref.write(SharedPref.priceAlertMap, root.toString());
    }

    /**
     * Reads the saved JSON back into the map, and existing alerts for other symbols remain. Loaded
     * alerts have no sound, so checkSpecialPriceAlert does not play them until setPriceAlert
     * supplies one. A JSON error stops the loop but keeps the alerts read before it.
     */
    public void loadPriceAlerts(Context context) {
        String json = SharedPref.read(SharedPref.priceAlertMap, "{}");
        try {
            JSONObject root = new JSONObject(json);
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String symbol = it.next();
                JSONObject obj = root.getJSONObject(symbol);
                PriceAlert alert = new PriceAlert();
                alert.targetPrice = obj.getDouble("price");
                alert.direction = AlertDirection.valueOf(obj.getString("direction"));
                priceAlertMap.put(symbol, alert);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any alert already set for the symbol.
     */
    public void setPriceAlert(String symbol, double price, AlertDirection direction, MediaPlayer sound) {
        PriceAlert alert = new PriceAlert();
        alert.targetPrice = price;
        alert.direction = direction;
        alert.sound = sound;
        priceAlertMap.put(symbol, alert);
    }

    /**
     * Plays on every poll while the condition holds, so every 10 seconds. For example, ABOVE at
     * 100 with a price of 105 plays, while BELOW at 100 with 105 does not. A target of 0 or less
     * never triggers.
     */
    public void checkSpecialPriceAlert(String symbol, double currentPrice) {
        PriceAlert alert = priceAlertMap.get(symbol);
        if (alert != null && alert.targetPrice > 0) {
            boolean shouldTrigger = (alert.direction == AlertDirection.ABOVE && currentPrice >= alert.targetPrice) || (alert.direction == AlertDirection.BELOW && currentPrice <= alert.targetPrice);

            if (soundEnabled && shouldTrigger) {
                if (alert.sound != null) alert.sound.start();
            }
        }
    }

    /**
     * Requests the last 24 hours at resolution 60 and hands a filled CandleResponse to the
     * callback on the main thread. For example, to = 100000 gives from = 13600. Each array is read
     * at the indexes of t, so a shorter array throws an exception that is logged, and the callback
     * is never called.
     */
    public void fetchCandles24h(String symbol, Consumer<CandleResponse> callback) {
        long to = System.currentTimeMillis() / 1000; // now, in seconds
        long from = to - (24 * 60 * 60); // 24 hours earlier
        int resolution = 60; // hourly candles

        String url = "https://apiv2.nobitex.ir/market/udf/history?symbol=" + symbol + "&resolution=" + resolution + "&from=" + from + "&to=" + to;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            try {
                CandleResponse candleResponse = new CandleResponse();
                candleResponse.s = response.getString("s");

                candleResponse.t = new ArrayList<>();
                candleResponse.o = new ArrayList<>();
                candleResponse.h = new ArrayList<>();
                candleResponse.l = new ArrayList<>();
                candleResponse.c = new ArrayList<>();
                candleResponse.v = new ArrayList<>();

                JSONArray tArr = response.getJSONArray("t");
                JSONArray oArr = response.getJSONArray("o");
                JSONArray hArr = response.getJSONArray("h");
                JSONArray lArr = response.getJSONArray("l");
                JSONArray cArr = response.getJSONArray("c");
                JSONArray vArr = response.getJSONArray("v");

                for (int i = 0; i < tArr.length(); i++) {
                    candleResponse.t.add(tArr.getLong(i));
                    candleResponse.o.add(oArr.getDouble(i));
                    candleResponse.h.add(hArr.getDouble(i));
                    candleResponse.l.add(lArr.getDouble(i));
                    candleResponse.c.add(cArr.getDouble(i));
                    candleResponse.v.add(vArr.getDouble(i));
                }

                callback.accept(candleResponse); // hand the data to the caller

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
        });

        requestQueue.add(request);
    }


    /**
     * Uses the index rather than the timestamp as x, so candles are evenly spaced. CandleEntry
     * takes the values in the order high, low, open, close.
     */
    public List<CandleEntry> convertToEntries(CandleResponse data) {
        List<CandleEntry> entries = new ArrayList<>();
        for (int i = 0; i < data.t.size(); i++) {
            entries.add(new CandleEntry(i, data.h.get(i).floatValue(), data.l.get(i).floatValue(), data.o.get(i).floatValue(), data.c.get(i).floatValue()));
        }
        return entries;
    }

    /**
     * Fetches candles for every symbol at once, then again every candleInterval on the main
     * looper. The runnable reposts itself, so it keeps running until it is removed from
     * candleHandler.
     */
    private void startCandleRefresh() {
        for (String sym : AllNameCoine.SYMBOLS) {
            fetchCandles24h(sym, data -> candleMap.put(sym, data));
        }

        candleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (String sym : AllNameCoine.SYMBOLS) {
                    fetchCandles24h(sym, data -> candleMap.put(sym, data));
                }
                candleHandler.postDelayed(this, candleInterval);
            }
        }, candleInterval);
    }
}
