package ir.brivato.seyad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.brivato.seyad.R;
import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.tools.SharedPref;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class PriceAlertService extends BaseService {

    private static final String CHANNEL_ID = "price_alert_channel";
    private String channelId;
    private OkHttpClient client;
    private WebSocket ws;
    private Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPref.init(this);
        // A channel's sound cannot be changed once it exists, and a deleted id comes back with its
        // old settings. So a stored "alertSound" gets a channel id of its own, and the channels of
        // this kind made for another sound are deleted.
        String sound = SharedPref.read("alertSound", "");
        channelId = sound.isEmpty() ? CHANNEL_ID : CHANNEL_ID + "_" + Integer.toHexString(sound.hashCode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            for (NotificationChannel old : manager.getNotificationChannels()) {
                if (old.getId().startsWith(CHANNEL_ID) && !old.getId().equals(channelId)) {
                    manager.deleteNotificationChannel(old.getId());
                }
            }
        }
        createNotificationChannel();
        // This is called in onCreate, so the foreground requirement is met before any network work
        // starts.
        startForeground(1, buildForegroundNotification());

        client = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        connectWebSocket();
    }

    /**
     * The "remove alert" action of an alert notification deletes that alert and its notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "REMOVE_ALERT".equals(intent.getAction())) {
            String symbol = intent.getStringExtra("symbol");
            if (symbol != null) {
                SharedPref.removeFromMap(SharedPref.priceAlertMap, symbol);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(symbol.hashCode());
            }
        }
        return START_STICKY;
    }

    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("Price Alert Service")
                .setContentText("در حال پایش هشدارهای قیمتی...")
                .setSmallIcon(R.drawable.ic_alert_bell)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Price Alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // The channel's sound is the one played: the stored "alertSound", or the bundled ring.
            channel.setSound(Uri.parse(SharedPref.read("alertSound", "android.resource://" + getPackageName() + "/" + R.raw.ring)),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void connectWebSocket() {
        Request request = new Request.Builder().url("wss://ws.nobitex.ir/connection/websocket").build();
        ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The connect command (id 1) goes first. Subscriptions follow with ids counting up
                // from 9000, one per stored symbol.
                webSocket.send("{\"connect\":{},\"id\":1}");
                // Keys are read when the socket opens, so symbols stored later are only subscribed
                // on the next connection.
                Set<String> keys = SharedPref.readMap(SharedPref.priceAlertMap).keySet();
                int id = 9000;
                for (String k : keys) {
                    webSocket.send("{\"subscribe\":{\"channel\":\"public:orderbook-" + k + "\"},\"id\":" + (id++) + "}"
                    );
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handlePrice(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Both failure and close of the current socket schedule a new connection 3 s later
                // on the main thread, using the same client. onDestroy clears ws first, so a socket
                // it closes is not reopened.
                if (webSocket == ws) reconnect();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (webSocket == ws) reconnect();
            }
        });
    }

    private void reconnect() {
        main.postDelayed(this::connectWebSocket, 3000);
    }

    private void handlePrice(String text) {
        try {
            JsonObject obj = new Gson().fromJson(text, JsonObject.class);
            // Messages without "push", from other channels, or missing the price path are dropped.
            // Any parse error is swallowed.
            if (obj.has("push")) {
                JsonObject push = obj.getAsJsonObject("push");
                String channel = push.get("channel").getAsString();
                if (!channel.startsWith("public:orderbook-")) return;
                double price = push.getAsJsonObject("pub").getAsJsonObject("data").get("lastTradePrice").getAsDouble();
                // For example, channel "public:orderbook-BTCIRT" yields symbol "BTCIRT", which
                // matches the stored key.
                String symbol = channel.replace("public:orderbook-", "");
                checkAlert(symbol, price);
            }
        } catch (Exception ignored) {
        }
    }

    private void checkAlert(String symbol, double price) {
        Map<String, String> map = SharedPref.readMap(SharedPref.priceAlertMap);
        if (map == null || !map.containsKey(symbol)) return;
        // The stored value is "target|direction". A value without "|" or with a non-numeric target
        // throws, and handlePrice swallows the exception.
        String[] parts = map.get(symbol).split("\\|");
        double target = Double.parseDouble(parts[0]);
        String direction = parts[1];

        boolean trigger = false;
        // Reaching the target exactly counts as a rise; a drop must go below it, so a price that
        // stays at the target alerts once, not on every update.
        if (direction.equals("UP") && price >= target) trigger = true;
        if (direction.equals("DOWN") && price < target) trigger = true;

        if (trigger) {
            showNotification(symbol, price, target, direction);
            // Flip the direction so the alert fires again when the price crosses back
            String newDir = direction.equals("UP") ? "DOWN" : "UP";
            // For example, "12.5|UP" triggers at 12.6 and is rewritten as "12.5|DOWN", so the next
            // alert needs a drop below 12.5.
            SharedPref.addToMap(SharedPref.priceAlertMap, symbol, target + "|" + newDir);
        }
    }

    private void showNotification(String symbol, double price, double target, String direction) {
        String text = direction.equals("UP") ?
                symbol + " به قیمت " + price + " رسید (بالاتر از " + target + ")" :
                symbol + " به قیمت " + price + " رسید (پایین\u200cتر از " + target + ")";

        Intent marketIntent = new Intent(this, MainActivity.class);
        marketIntent.putExtra("symbol", symbol);
        // symbol.hashCode() keys both pending intents and the notification. A new alert for the
        // same symbol replaces the earlier one and updates its extras.
        PendingIntent marketPI = PendingIntent.getActivity(
                this,
                symbol.hashCode(),
                marketIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A stored "alertSound" URI overrides the bundled ring tone.
        Uri soundUri = Uri.parse(SharedPref.read("alertSound"
                , "android.resource://" + getPackageName() + "/" + R.raw.ring));

        Intent removeIntent = new Intent(this, PriceAlertService.class);
        removeIntent.setAction("REMOVE_ALERT");
        removeIntent.putExtra("symbol", symbol);
        PendingIntent removePI = PendingIntent.getService(
                this,
                symbol.hashCode(),
                removeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_alert_bell)
                .setContentTitle("هشدار قیمتی")
                .setContentText(text)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_coin_onix_por, "مشاهده بازار", marketPI)
                .addAction(R.drawable.baseline_close_24, "حذف هشدار", removePI);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(symbol.hashCode(), builder.build());
    }

    @Override
    public void onDestroy() {
        // A pending reconnect is dropped, and the socket closed here is no longer ws, so its close
        // schedules none.
        main.removeCallbacksAndMessages(null);
        WebSocket socket = ws;
        ws = null;
        if (socket != null) socket.close(1000, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
