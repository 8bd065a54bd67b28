/*
 * These tests check the app's network tools against StandIn, a server double that holds trades and
 * channel subscriptions. Each test first seeds trades through StandIn.addTrade and then sends real
 * requests to the exchange's addresses: one through the app's shared Volley queue, one over an
 * OkHttp websocket. The tests expect those requests to be answered from the seeded trades. Replies
 * come back through callbacks into lists, and waitUntil polls those lists until the expected data
 * has arrived.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.brivato.seyad.tools.VolleySingleton;
import ir.brivato.seyad.tools.WsJson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request.Builder;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.StandIn;

public class StandInTest extends AppTest {

    @Test
    public void volleyReadsTheTradesTheStandInHoldsNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        StandIn.addTrade("BTCIRT", now - 2000, 100, 1, "buy");
        StandIn.addTrade("BTCIRT", now - 1000, 101, 2, "sell");
        // The response callback fills this list while waitUntil polls it, so a copy-on-write list
        // keeps each read consistent even when the two run on different threads.
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        // The error listener ignores failures, so a failed request just leaves got empty.
        VolleySingleton.getInstance(app).getRequestQueue().add(new JsonObjectRequest(Request.Method.GET,
                "https://apiv2.nobitex.ir/v2/trades/BTCIRT", null, got::add, error -> { }));
        waitUntil("the trades", () -> !got.isEmpty());
        JSONArray trades = got.get(0).getJSONArray("trades");
        // Newest first: the trade at now - 1000 (price 101, sell) is index 0, and the one at now -
        // 2000 is index 1.
        assertEquals(2, trades.length());
        assertEquals(101, trades.getJSONObject(0).getDouble("price"), 0);
        assertEquals("sell", trades.getJSONObject(0).getString("type"));
        assertEquals(now - 2000, trades.getJSONObject(1).getLong("time"));
    }

    @Test
    public void aWsJsonSubscriptionReceivesThePushOfANewTrade() throws Exception {
        // This trade is seeded before anyone subscribes, so it must not be the one pushed later.
        StandIn.addTrade("ETHIRT", 5000, 1, "buy");
        List<String> frames = new CopyOnWriteArrayList<>();
        WebSocket ws = new OkHttpClient().newWebSocket(new Builder().url("wss://ws.nobitex.ir/connection/websocket").build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        // The connect frame goes first, with id 1; the subscribe frame built by
                        // WsJson carries id 5, whose reply the last assertions look for.
                        webSocket.send("{\"connect\":{},\"id\":1}");
                        webSocket.send(WsJson.subscribe("public:orderbook-ETHIRT", 5));
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(text);
                    }
                });
        // The trade is added only after StandIn records the channel; otherwise the push could be
        // made before the subscription exists and never reach this socket.
        waitUntil("the subscription", () -> StandIn.subscriptions().contains("public:orderbook-ETHIRT"));
        StandIn.addTrade("ETHIRT", 5100, 1, "buy");
        waitUntil("the push", () -> frames.stream().anyMatch(f -> f.contains("\"push\"")));
        JSONObject push = new JSONObject(frames.stream().filter(f -> f.contains("\"push\"")).findFirst().get())
                .getJSONObject("push");
        assertEquals("public:orderbook-ETHIRT", push.getString("channel"));
        // 5100 comes from the trade added after subscribing, not the 5000 seeded earlier.
        assertEquals(5100, push.getJSONObject("pub").getJSONObject("data").getDouble("lastTradePrice"), 0);
        assertTrue(frames.stream().anyMatch(f -> f.contains("\"id\":5")));
        // Code 1000 is the websocket's normal closure.
        ws.close(1000, null);
    }
}
