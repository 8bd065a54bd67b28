/*
 * Shows live last-trade prices for IRT or USDT symbols in a five-column grid. loadSymbolsAsync
 * reads the symbols on a background thread. On the UI thread it then builds placeholder rows and
 * indexMap and calls connectWebSocket, which subscribes one orderbook channel per symbol.
 * onMessage hands each push to updatePrice, which edits one row on the UI thread. A closing or
 * failing current socket reconnects after three seconds, and onDestroy cancels the socket and the
 * client's calls.
 */
package ir.brivato.seyad.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.brivato.seyad.MyApp;
import ir.brivato.seyad.R;
import ir.brivato.seyad.adaptor.SymbolAdapter;
import ir.brivato.seyad.database.SymbolEntity;
import ir.brivato.seyad.database.SymbolRepository;
import ir.brivato.seyad.model.SymbolData;
import ir.brivato.seyad.tools.WsJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class DualPriceActivity extends BaseActivity  {
    private RecyclerView recyclerView;
    private SymbolAdapter adapter;
    private List<SymbolData> priceList = new ArrayList<>();
    private OkHttpClient client;
    /**
     * Written on the UI thread and read on OkHttp's threads in the listener's ws == webSocket
     * checks, hence volatile.
     */
    private volatile WebSocket webSocket;
    private Button btnToman, btnTether;
    /**
     * Subscription ids; the counter is never reset, so ids keep rising across reconnects and
     * market switches.
     */
    private int msgId = 1;
    private String currentMarket = "IRT";
    private List<SymbolEntity> coinSymbols = new ArrayList<>();

    private final Gson gson = new Gson();
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps each symbol to its row position in priceList and is rebuilt along with it; a duplicated
     * symbol keeps only its later index.
     */
    private Map<String, Integer> indexMap = new HashMap<>();
    private SymbolRepository repo;
    /**
     * A handler separate from BaseActivity's, so its onPause removeCallbacksAndMessages does not
     * drop a pending reconnect.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_price);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0xFF2A5298); // رنگ دلخواه

        repo = new SymbolRepository(this);

        recyclerView = findViewById(R.id.recyclerPrices);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        adapter = new SymbolAdapter(priceList,null);
        recyclerView.setAdapter(adapter);

        btnToman = findViewById(R.id.btnToman);
        btnTether = findViewById(R.id.btnTether);

        // With a 20 s ping, an unanswered ping fails the socket, which reaches onFailure and so
        // reconnect.
        client = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        btnToman.setOnClickListener(v -> switchMarket("IRT"));
        btnTether.setOnClickListener(v -> switchMarket("USDT"));

        loadSymbolsAsync(); // شروع اصلی
    }

    private void switchMarket(String market) {
        currentMarket = market;
        // Clearing at once empties the grid, and late messages for the old market's symbols then
        // miss indexMap and are dropped.
        priceList.clear();
        indexMap.clear();
        adapter.notifyDataSetChanged();

        // The field is cleared before the cancel, so the old socket's failure does not reconnect.
        WebSocket old = webSocket;
        webSocket = null;
        if (old != null) old.cancel();
        loadSymbolsAsync();
    }

    /**
     * بارگذاری سریع نمادها در بک‌گراند و اتصال WebSocket
     */
    private void loadSymbolsAsync() {
        dbExecutor.execute(() -> {
            if (currentMarket.equals("IRT")) {
                // The repository query runs off the UI thread; the single-thread executor keeps
                // loads in call order.
                coinSymbols = repo.getIRT();
            } else {
                coinSymbols = repo.getUSDT();
            }

            runOnUiThread(() -> {
                priceList.clear();
                indexMap.clear();

                int idx = 0;
                for (SymbolEntity s : coinSymbols) {
                    // Rows start with ... as both price and initial price; BTCIRT and ETHIRT give
                    // indexMap {BTCIRT=0, ETHIRT=1}.
                    priceList.add(new SymbolData(s.symbol, "...", "..."));
                    indexMap.put(s.symbol, idx++);
                }




                adapter.notifyDataSetChanged();

                // Connecting only after the rows exist lets the first pushes find their index.
                connectWebSocket();
            });
        });
    }

    private void connectWebSocket() {
        // A destroyed screen neither connects after its symbols load nor reconnects.
        if (isDestroyed()) return;
        Request request = new Request.Builder()
                .url("wss://ws.nobitex.ir/connection/websocket")
                .build();

        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket ws, Response response) {
                // The connect command goes first, then one subscribe per symbol on channel
                // public:orderbook-<symbol>.
                ws.send("{\"connect\":{},\"id\":1}");

                for (SymbolEntity s : coinSymbols) {
                    String channel = "public:orderbook-" + s.symbol;
                    ws.send(WsJson.subscribe(channel, msgId++));
                }

            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    JsonObject main = gson.fromJson(text, JsonObject.class);
                    // An empty JSON object from the server is answered with another; it has no
                    // push key and skips the branch below.
                    if(text.trim().equals("{}")){
                        ws.send("{}");
                    }

                    if (main.has("push")) {
                        JsonObject push = main.getAsJsonObject("push");
                        JsonObject pub = push.getAsJsonObject("pub");
                        JsonObject data = pub.getAsJsonObject("data");

                        // A missing field throws, and the empty catch drops that message. A
                        // channel of public:orderbook-BTCIRT yields symbol BTCIRT.
                        String tp = data.get("lastTradePrice").getAsString();
                        String symbol = push.get("channel").getAsString()
                                .replace("public:orderbook-", "");

                        updatePrice(symbol, tp);
                    }

                } catch (Exception ignored) {}
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Both closing and failure of the current socket lead to a reconnect 3000 ms later
                // on the main thread. A socket that was replaced or cancelled is not reconnected.
                if (ws == webSocket) reconnect();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response resp) {
                if (ws == webSocket) reconnect();
            }
        });
    }

    /**
     * Called on an OkHttp thread. Nulling the field makes the cancelled socket's later callbacks
     * fail the ws == webSocket check, and cancelAll plus evictAll keep the next attempt from
     * reusing old calls or idle connections.
     */
    private void reconnect() {
        try {
            if (webSocket != null) {
                webSocket.cancel();
                webSocket = null;
            }
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        } catch (Exception ignored) {}

        main.postDelayed(this::connectWebSocket, 3000);
    }

    /**
     * آپدیت فقط همان ردیف
     */
    private void updatePrice(String symbol, String price) {
        // Called from OkHttp's thread, so the lookup and the edit are posted to the UI thread,
        // where priceList and indexMap are handled.
        runOnUiThread(() -> {
            Integer index = indexMap.get(symbol);
            if (index == null) return;

            SymbolData d = priceList.get(index);

            // initialPrice is set once from the first real price: pushes of 100 then 105 leave
            // initialPrice 100 and price 105.
            if (d.initialPrice == null || d.initialPrice.equals("..."))
                d.initialPrice = price;

            d.price = price;

            adapter.notifyItemChanged(index);
        });
    }

    @Override
    protected void onDestroy() {
        // Nulling the field stops this socket's callbacks from reconnecting; a reconnect already
        // posted on main is stopped by the isDestroyed check in connectWebSocket.
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.setGlobalRootView(findViewById(android.R.id.content));
    }
}
