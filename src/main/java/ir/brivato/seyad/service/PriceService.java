/*
 * Runs a foreground service that keeps a WebSocket open to a price feed and shows last-trade
 * prices for chosen symbols in a draggable overlay that can shrink to a bubble. Each start command
 * adds one symbol. Before a connection exists, the command builds the overlay and opens the
 * socket. Once connected, it sends a subscribe message. Socket callbacks run on the client's
 * threads and post row and status changes to the main thread. There, subscribedSymbols, symbolList
 * and the "symbolHistory" preference map are kept in step. After a drop, a reconnect follows 3
 * seconds later, and onOpen subscribes every stored symbol again.
 */
package ir.brivato.seyad.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.brivato.seyad.R;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.adaptor.SymbolAdapter;
import ir.brivato.seyad.model.SymbolData;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.WsJson;
import ir.brivato.seyad.view.PulseCircleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class PriceService extends BaseService {

    private static final String TAG = "PriceService";
    /**
     * Both handlers post to the main looper's queue, so tasks posted through either run in posting
     * order on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocket webSocket;
    private OkHttpClient client;
    private WindowManager windowManager;
    private WindowManager.LayoutParams floatParams;
    Map<String, String> intPrice = new HashMap<>();
    Map<String, String> initialPrices = new HashMap<>(); // قیمت اولیه هر نماد
    private View floatView;
    TextView connectionStatus;
    private boolean isConnected = false;
    private int retryCount = 0;
    private WebSocket tradesSocket;
    /**
     * Message ids for subscribe and unsubscribe requests start at 5000 and rise by one per
     * message, so they never collide with id 1 of the connect request.
     */
    private int msgId = 5000;
    ImageView appCoin;
    private View collapsedView;
    private WindowManager.LayoutParams collapsedParams;
    private Map<String, TextView> symbolViews = new HashMap<>();
    /**
     * Upper-cased symbols that decide which push messages update a row and which channels onOpen
     * subscribes again.
     */
    private List<String> subscribedSymbols = new ArrayList<>();
    ImageView closeService;
    ImageView setAlpha;
    private OkHttpClient wsClient = new OkHttpClient();
    /**
     * Set while a delayed reconnect is pending, so a second close or failure callback schedules no
     * second one.
     */
    private boolean isReconnecting = false;
    /**
     * Backing list of the adapter. It is changed only in tasks that run on the main thread.
     */
    private List<SymbolData> symbolList = new ArrayList<>();
    RecyclerView recyclerView;
    private SymbolAdapter adapter;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Size of the expanded overlay, saved at collapse and used by expandFloatingView to place the
     * overlay back around the bubble.
     */
    private int expandedWidth = 0;
    private int expandedHeight = 0;
    /**
     * Symbol from a start command that came before the socket connected. onOpen subscribes it and
     * then clears it.
     */
    private String symbolFirst;
    private GridLayoutManager symbolContainer;
    boolean isCollapsed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A ping every 45 seconds keeps an idle connection alive, and the client fails the socket
        // when pongs stop coming back.
        client = new OkHttpClient.Builder()
                .pingInterval(45, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // On API 26 and up the channel must exist before startForeground posts a notification on
        // it.
        createNotificationChannel();
        SharedPref.init(this);
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts this sticky service, and then nothing is
        // added.
        if (intent == null) return START_STICKY;

        String symbol = intent.getStringExtra("symbol");
        // Blank symbols are ignored. Others are trimmed and upper-cased, for example " abc "
        // becomes "ABC", to match the channel names and the stored keys.
        if (symbol == null || symbol.trim().isEmpty()) return START_STICKY;
        else symbol = symbol.toUpperCase().trim();
        // The row for a new symbol is added by a posted task, so this count can be one short.
        // addPlaceholderRow updates the bubble again after adding the row.
        if (isCollapsed && collapsedView instanceof PulseCircleView)
            ((PulseCircleView) collapsedView).setItemCount(symbolList.size());
        // A symbol is recorded, saved in history with the placeholder "..." and given a
        // placeholder row only once. Repeated start commands for it skip all three.
        if (!subscribedSymbols.contains(symbol)) {
            subscribedSymbols.add(symbol);
            SharedPref.addToMap("symbolHistory", symbol, "...");
            addPlaceholderRow(symbol);
        }
        // The overlay is built only on the first start. connectWebSocket returns early while a
        // socket is already pending.
        if (!isConnected) {
            symbolFirst = symbol;
            if (floatView == null) createFloatingView();
            connectWebSocket();
            // Both branches use notification id 1, so each start command replaces the text of the
            // same notification.
            startForeground(
                    1,
                    buildNotification("در حال اتصال...")
            );
            return START_STICKY;
        } else {
            // The symbol is already in subscribedSymbols, so sendSubscribe only sends the message
            // and does not record the symbol twice.
            sendSubscribe(symbol);
            startForeground(1, buildNotification("در حال نمایش نرخ ارزها"));
        }

        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs through start commands.
        return null;
    }

    private void connectWebSocket() {
        // A socket still connecting is kept, so a second start command opens no second one.
        if (webSocket != null) return;
        Request request = new Request.Builder()
                .url("wss://ws.nobitex.ir/connection/websocket")
                .build();

        // Listener callbacks run on the client's threads, so UI changes are posted to the main
        // handler.
        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket ws, Response response) {
                // The status stays yellow until the first message arrives and onMessage switches
                // it to green.
                isConnected = true;
                retryCount = 0;
                updateConnectionStatus("CONN...", Color.YELLOW);
                // The connect request, with id 1, goes out synchronously before any of the posted
                // subscribe requests.
                ws.send("{\"connect\":{},\"id\":1}");
                if (symbolFirst != null) {
                    // A first symbol already stored is subscribed by the loop below.
                    if (!subscribedSymbols.contains(symbolFirst)) sendSubscribe(symbolFirst);
                    symbolFirst = null;
                }
                // Every stored symbol is subscribed again. This restores all channels after a
                // reconnect, which opens a brand-new socket. A copy is iterated, since the main
                // thread may add or remove symbols meanwhile.
                for (String symbol : new ArrayList<>(subscribedSymbols)) {
                    // Each subscribe runs on the main thread, where subscribedSymbols is otherwise
                    // changed.
                    mainHandler.postDelayed(() -> sendSubscribe(symbol), 0);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // Any incoming message, including a keep-alive, marks the link as live.
                updateConnectionStatus("LIVE", Color.GREEN);
                try {
                    Gson gson = new Gson();
                    // Malformed text, or text that is not a JSON object, throws. The catch below
                    // then drops the message.
                    JsonObject root = gson.fromJson(text, JsonObject.class);
                    if (root.has("connect")) {
                        // The connect reply is passed on as a local "WS_CONNECTED" broadcast, and
                        // no further parsing is done.
                        LocalBroadcastManager.getInstance(PriceService.this).sendBroadcast(new Intent("WS_CONNECTED"));
                        return;
                    }
                    if (root.has("push")) {
                        JsonObject push = root.getAsJsonObject("push");
                        // A push carries its channel name and, under pub.data, the lastTradePrice
                        // field. A push without these throws and is dropped.
                        JsonObject data = push.getAsJsonObject("pub")
                                .getAsJsonObject("data");
                        String price = data.get("lastTradePrice").getAsString();
                        String channel = push.get("channel").getAsString();
                        // The symbol is the channel name minus its prefix, so
                        // "public:orderbook-ABC" gives "ABC".
                        String symbol = channel.replace("public:orderbook-", "");
                        // Pushes for symbols removed locally but still streaming from the server
                        // are ignored here.
                        if (subscribedSymbols.contains(symbol)) {
                            updateFloatingPrice(symbol, price);
                        }
                    }
                    if (text.trim().equals("{}")) {
                        // An empty object from the server is answered with an empty object.
                        ws.send("{}");
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                isConnected = false;
                updateConnectionStatus("DISCON...", Color.RED);
                // Only the current socket is reopened: the close button and onDestroy clear webSocket.
                if (ws == webSocket) reconnect();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // A socket cancelled by the close button or by reconnect also lands here. Only the
                // socket still held in webSocket goes on to reconnect.
                isConnected = false;
                updateConnectionStatus("DISCONF...", Color.RED);
                if (ws == webSocket) reconnect();
            }
        });
    }

    private void sendSubscribe(String symbol) {
        // Symbols are trimmed and upper-cased here as in onStartCommand, so a symbol never appears
        // under two spellings.
        if (symbol == null || symbol.trim().isEmpty()) return;
        else symbol = symbol.trim().toUpperCase();

        // Checked before the send, so history gets one entry per symbol even when this runs again
        // after a reconnect.
        boolean alreadySubscribed = subscribedSymbols.contains(symbol);

        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("channel", "public:orderbook-" + symbol);
        params.addProperty("method", "subscribe");
        params.add("params", data);


        // With no socket, no message is sent. The symbol is still recorded below, so the next
        // onOpen subscribes it.
        if (webSocket != null)
            webSocket.send(WsJson.subscribe("public:orderbook-" + symbol, msgId++));

        if (!alreadySubscribed) {

            subscribedSymbols.add(symbol);
            SharedPref.addToMap("symbolHistory", symbol, "...");
        }

    }

    private void reconnect() {
        // onClosing and onFailure can both fire for one socket, and this flag lets only the first
        // schedule a reconnect.
        if (isReconnecting) return;
        isReconnecting = true;
        isConnected = false;
        try {
            if (webSocket != null) {

                // Cancelling the socket fires its onFailure, but webSocket is null by then, so no
                // second reconnect is scheduled. The null also lets connectWebSocket open a new
                // socket.
                webSocket.cancel();
                webSocket = null;
            }
        } catch (Exception ignored) {
        }
        // The flag is cleared only after the new socket is requested, so its later failures can
        // schedule their own retry 3000 ms later.
        main.postDelayed(() -> {
            connectWebSocket();
            isReconnecting = false;
        }, 3000);
    }

    private void sendUnsubscribe(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) return;
        else symbol = symbol.trim().toUpperCase();
        // Local state is dropped at once, so pushes that arrive before the unsubscribe is sent are
        // already ignored. A reconnect in between also no longer subscribes the symbol.
        subscribedSymbols.remove(symbol);
        SharedPref.removeFromMap("symbolHistory", symbol);
        initialPrices.remove(symbol);
        intPrice.remove(symbol);
        String finalSymbol = symbol;
        // The message is sent 300 ms later on the main thread. It is skipped if the socket is gone
        // by then.
        mainHandler.postDelayed(() -> {
            if (webSocket == null) return;
            JsonObject unsubscribe = new JsonObject();
            JsonObject params = new JsonObject();
            params.addProperty("channel", "public:orderbook-" + finalSymbol);
            unsubscribe.addProperty("method", "unsubscribe");
            unsubscribe.add("params", params);
            unsubscribe.addProperty("id", msgId++);
            webSocket.send(unsubscribe.toString());
        }, 300);
    }

    private void sendUnsubscribeIfSubscribed(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) return;

        String s = symbol.trim().toUpperCase();
        // Unlike sendUnsubscribe, the symbol stays subscribed locally until the delayed task runs.
        // Pushes keep updating its row for that second.
        if (subscribedSymbols.contains(s)) {
            mainHandler.postDelayed(() -> {
                JsonObject unsubscribe = new JsonObject();
                JsonObject params = new JsonObject();

                params.addProperty("channel", "public:orderbook-" + s);
                unsubscribe.addProperty("method", "unsubscribe");
                unsubscribe.add("params", params);
                unsubscribe.addProperty("id", msgId++);

                if (webSocket != null) {
                    try {
                        webSocket.send(unsubscribe.toString());
                    } catch (Exception ignored) {
                    }
                }
                subscribedSymbols.remove(s);
                SharedPref.removeFromMap("symbolHistory", s);
                initialPrices.remove(s);
                intPrice.remove(s);
            }, 1000);
        }
    }

    private void createFloatingView() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // On API 26 and up, overlays from apps must use TYPE_APPLICATION_OVERLAY. Older versions
        // use TYPE_PHONE.
        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable, so key input goes to the app below. The window sizes itself to the
        // inflated layout.
        floatParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        floatParams.x = 0;
        floatParams.y = 100;

        floatView = LayoutInflater.from(this).inflate(R.layout.floating_price, null);

        // The bubble is built once and reused across collapses.
        if (collapsedView == null) {
            collapsedView = new PulseCircleView(this);
            collapsedView.setOnClickListener(v -> expandFloatingView());
        }
        windowManager.addView(floatView, floatParams);
        closeService = floatView.findViewById(R.id.CloseService);
        setAlpha = floatView.findViewById(R.id.setAlpha);
        connectionStatus = floatView.findViewById(R.id.isConnectedWebSocket);

        // A long press clears every symbol, the history and the start flag, but the overlay and
        // the socket stay open. Server pushes for old channels are then dropped because
        // subscribedSymbols is empty.
        closeService.setOnLongClickListener(v -> {

            SharedPref.removeMap("symbolHistory");
            SharedPref.write(SharedPref.startService, false);
            symbolList.clear();
            subscribedSymbols.clear();
            initialPrices.clear();
            intPrice.clear();
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "فهرست نمادها پاک شد", Toast.LENGTH_SHORT).show();
            return true;
        });

        // A tap removes the overlay, drops the socket and stops the service, which then runs
        // onDestroy.
        closeService.setOnClickListener(v -> {

            SharedPref.write(SharedPref.startService, false);
            if (windowManager != null && floatView != null) {
                windowManager.removeView(floatView);
            }
            // The field is cleared before the cancel, so the socket's failure does not reconnect.
            WebSocket socket = webSocket;
            webSocket = null;
            if (socket != null) socket.cancel();

            stopSelf();
        });
        appCoin = floatView.findViewById(R.id.appCoin);

        // A long press on the coin icon hands off to Tools.openNobitex with this service as
        // context.
        appCoin.setOnLongClickListener(v -> {
            Tools.openNobitex(PriceService.this);
            return true;
        });
        // When this app's own process is already in the foreground, only a toast is shown.
        // Otherwise its launch activity is started.
        appCoin.setOnClickListener(v -> {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process.processName.equals("ir.brivato.seyad") &&
                                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            Toast.makeText(getApplicationContext(), "باز است", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }

            try {
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage("ir.brivato.seyad");

                if (launchIntent != null) {
                    // A start from a service context has no task of its own, so a new task is
                    // required.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    return;
                }

                Toast.makeText(getApplicationContext(), "برنامه نصب نیست", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "خطا در باز کردن برنامه", Toast.LENGTH_SHORT).show();
            }
        });

        setAlpha.setOnLongClickListener(v -> {

            collapseFloatingView();

            return true;
        });

        // A tap toggles the whole overlay between full opacity and half opacity.
        setAlpha.setOnClickListener(v -> {
            if (floatView != null) {
                if (floatView.getAlpha() == 1.0f) {
                    floatView.setAlpha(0.5f); // 50% شفاف
                    Toast.makeText(getApplicationContext(), "شفافیت کم", Toast.LENGTH_SHORT).show();
                } else {
                    floatView.setAlpha(1.0f); // کاملاً نمایان
                    Toast.makeText(getApplicationContext(), "شفافیت عادی", Toast.LENGTH_SHORT).show();
                }
            }
        });

        recyclerView = floatView.findViewById(R.id.symbolContainer);
        // In a horizontal grid the span count is the number of rows, and updateSpanCount changes
        // it as items come and go.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false));

        adapter = new SymbolAdapter(symbolList, new SymbolAdapter.OnSymbolClickListener() {
            @Override
            public void onLongClick(SymbolData existing, int position) {
                // State removal is posted to the main thread, where the lists and maps are changed
                // elsewhere. The list and adapter changes are posted after it.
                main.post(() -> {
                    String symbol = existing.symbol;

                    subscribedSymbols.remove(symbol);
                    SharedPref.removeFromMap("symbolHistory", symbol);
                    initialPrices.remove(symbol);
                    intPrice.remove(symbol);

                    // sendUnsubscribe repeats the local removals, which are harmless twice, and
                    // sends the unsubscribe message 300 ms later.
                    sendUnsubscribe(symbol);

                    // حذف از لیست در main thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        int idx = -1;
                        for (int i = 0; i < symbolList.size(); i++) {
                            if (symbolList.get(i).symbol.equals(symbol)) {
                                idx = i;
                                break;
                            }
                        }
                        if (idx != -1) {
                            symbolList.remove(idx);
                            adapter.notifyItemRemoved(idx);
                        }
                        Toast.makeText(getApplicationContext(), symbol + " حذف شد", Toast.LENGTH_SHORT).show();
                    });
                });
            }

            @Override
            public void onClick(SymbolData item, int position) {
                // The tapped row's reference price becomes its current price, and then the row is
                // redrawn.
                item.initialPrice = item.price;
                adapter.notifyItemChanged(position);
            }
        });
        recyclerView.setAdapter(adapter);
        updateSpanCount();
        // Every insert, removal or full change recomputes the row count of the grid.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateSpanCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateSpanCount();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateSpanCount();
            }
        });


        View dragHandle = floatView.findViewById(R.id.headerDragArea);

        // The overlay moves by the finger's offset from where the touch began. Example: overlay at
        // (0,100) and a finger moved 30 right and 50 down gives (30,150).
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            private boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = floatParams.x;
                        initialY = floatParams.y;
                        initialTouchX = e.getRawX();
                        initialTouchY = e.getRawY();
                        Log.d("onTouch", initialX + " -- " + initialY);
                        Log.d("onTouch", initialTouchX + " --- " + initialTouchY);
                        isDragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (e.getRawX() - initialTouchX);
                        int dy = (int) (e.getRawY() - initialTouchY);

                        floatParams.x = initialX + dx;
                        floatParams.y = initialY + dy;

                        isDragging = true;
                        windowManager.updateViewLayout(floatView, floatParams);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // The touch is consumed here, and a press without movement does nothing.
                        return true;
                }
                return true;
            }
        });
        updateSpanCount();
    }

    private void collapseFloatingView() {
        if (floatView == null) return;

        try {
            // The removal below runs first, in this same call, and the bubble is added later by
            // this posted task.
            floatView.post(() -> {
                int width = floatView.getWidth();
                int height = floatView.getHeight();

                // حلقه گرد
                if (collapsedView == null) {
                    collapsedView = new PulseCircleView(this);
                    collapsedView.setOnClickListener(v -> expandFloatingView());
                }
                isCollapsed = true;
                if (collapsedView instanceof PulseCircleView) {
                    ((PulseCircleView) collapsedView).setItemCount(symbolList.size());
                }
                collapsedParams = new WindowManager.LayoutParams(
                        100,
                        100,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
                // Example: overlay at (0,100), 400 wide and 200 high, puts the bubble at (0 + 200
                // - 40, 100 - 100 - 180) = (160,-180).
                collapsedParams.x = floatParams.x + (width / 2) - 40;
                collapsedParams.y = floatParams.y - (height / 2) - 180;

                windowManager.addView(collapsedView, collapsedParams);
                expandedWidth = width;
                expandedHeight = height;
                // This touch listener consumes every down and up, so the click listener set on the
                // bubble does not fire, and a tap is detected here instead.
                collapsedView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX, initialY;
                    private float initialTouchX, initialTouchY;
                    private boolean isDragging = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = collapsedParams.x;
                                initialY = collapsedParams.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                isDragging = false;
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                int dx = (int) (event.getRawX() - initialTouchX);
                                int dy = (int) (event.getRawY() - initialTouchY);
                                collapsedParams.x = initialX + dx;
                                collapsedParams.y = initialY + dy;
                                windowManager.updateViewLayout(collapsedView, collapsedParams);
                                isDragging = true;
                                lastX = collapsedParams.x;
                                lastY = collapsedParams.y;
                                return true;

                            case MotionEvent.ACTION_UP:
                                // Any move event, even a tiny one, counts as a drag, so only a
                                // press with no movement expands the overlay.
                                if (!isDragging) {
                                    expandFloatingView();
                                }
                                return true;
                        }
                        return false;
                    }
                });
            });

            windowManager.removeView(floatView);

        } catch (Exception ignored) {
        }
    }

    private void expandFloatingView() {
        // Nothing happens until a collapse has created the bubble and its layout params.
        if (collapsedView == null || collapsedParams == null) return;
        isCollapsed = false;
        try {
            // Each removal may fail when the view is not attached. The floating view is normally
            // detached already after a collapse.
            windowManager.removeView(collapsedView);
        } catch (Exception ignored) {
        }
        try {
            windowManager.removeView(floatView);
        } catch (Exception ignored) {
        }
        // Fallback params anchor the overlay to the top start corner, used only if no params were
        // ever built.
        if (floatParams == null) {
            floatParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            floatParams.gravity = Gravity.TOP | Gravity.START;
        }
        // Reverses the collapse offsets: half the saved size and the fixed -40 and -180. Example:
        // bubble (160,-180) with expandedWidth 400 and expandedHeight 200 gives
        // (160 - 200 + 40, -180 + 100 + 180) = (0,100).
        floatParams.x = collapsedParams.x - (expandedWidth / 2) + 40;
        floatParams.y = collapsedParams.y + (expandedHeight / 2) + 180;

        windowManager.addView(floatView, floatParams);
        // The overlay's size is read again after layout, since new rows may have changed it while
        // it was collapsed.
        floatView.post(() -> {
            expandedWidth = floatView.getWidth();
            expandedHeight = floatView.getHeight();
        });
    }

    private void updateSpanCount() {
        int count = symbolList.size();
        // One row per item up to five, and never fewer than one. Example: 0 items gives 1, 3 gives
        // 3, 8 gives 5.
        int desiredSpan = count > 5 ? 5 : Math.max(symbolList.size(), 1);

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) lm;
            if (glm.getSpanCount() != desiredSpan) {
                glm.setSpanCount(desiredSpan);
                recyclerView.requestLayout();
            }
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, desiredSpan, RecyclerView.HORIZONTAL, false));
        }
    }

    private void updateFloatingPrice(String symbol, String price) {

        // Pushes that arrive before the overlay and adapter exist are dropped.
        if (adapter == null || recyclerView == null) return;

        // The channel suffix already has the upper-case form used at subscribe time, so the
        // membership test matches before normalising.
        if (!subscribedSymbols.contains(symbol)) return;

        symbol = symbol.trim().toUpperCase();
        String finalSymbol = symbol;

        // Called from a socket thread, so the list and adapter are changed in a task on the main
        // thread.
        main.post(() -> {
            for (int i = 0; i < symbolList.size(); i++) {
                SymbolData item = symbolList.get(i);
                if (item.symbol.equals(finalSymbol)) {
                    // The first real price replaces a missing or "..." reference, so later prices
                    // are compared with it.
                    if (item.initialPrice == null || item.initialPrice.equals("...")) {
                        item.initialPrice = price;
                    }
                    item.price = price;
                    adapter.notifyItemChanged(i);
                    return;
                }
            }

            // A symbol with no row yet gets one, using the price as both current and reference,
            // and history stores that price.
            symbolList.add(new SymbolData(finalSymbol, price, price));
            SharedPref.addToMap("symbolHistory", finalSymbol, price);
            adapter.notifyItemInserted(symbolList.size() - 1);
        });
    }

    private void addPlaceholderRow(String symbol) {
        main.post(() -> {
            // On the first start this task runs after onStartCommand returns, by then
            // createFloatingView has built the adapter.
            if (adapter == null) return;

            // A symbol that already has a row gets no second one.
            for (SymbolData item : symbolList) {
                if (item.symbol.equals(symbol)) {
                    return;
                }
            }

            // "..." is the same placeholder that updateFloatingPrice treats as not yet priced.
            symbolList.add(new SymbolData(symbol, "...", "..."));
            adapter.notifyItemInserted(symbolList.size() - 1);
            // The collapsed bubble counts the row just added.
            if (isCollapsed && collapsedView instanceof PulseCircleView)
                ((PulseCircleView) collapsedView).setItemCount(symbolList.size());
        });
    }

    @Override
    public void onDestroy() {

        // 1000 is the normal-closure code of the WebSocket protocol. A pending reconnect is
        // dropped, and the closed socket is no longer webSocket, so its close schedules none.
        main.removeCallbacksAndMessages(null);
        WebSocket socket = webSocket;
        webSocket = null;
        if (socket != null) socket.close(1000, "Service destroyed");

        // The base class runs its cleanup after the socket is closed.
        super.onDestroy();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance keeps the ongoing notification silent. The channel is only needed on
            // API 26 and up.
            NotificationChannel channel = new NotificationChannel(
                    "price_channel",
                    "Price Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        // Uses the channel id registered in createNotificationChannel.
        return new NotificationCompat.Builder(this, "price_channel")
                .setContentTitle("Price WS Service")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();
    }

    private void updateConnectionStatus(String status, int color) {
        // Called from socket threads, so the text view is changed on the main thread. Updates are
        // skipped until the overlay has created the view.
        main.post(() -> {
            if (connectionStatus != null) {
                connectionStatus.setText(status);
                connectionStatus.setTextColor(color);
            }
        });
    }

}
