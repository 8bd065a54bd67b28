// Stand-in for the app's servers (apiv2.nobitex.ir, ws.nobitex.ir, app-backend.example, auth-portal.example):
// one HTTPS/WSS server on 127.0.0.1:443 that tells the hosts apart by the Host header and computes every answer
// from its state (trades, issued codes, received reports). Spec: STANDIN.md. Tests drive it through the static
// methods below; main() runs it alone with a seeded random walk of trades.
//
// Certificates (stubs/standin.p12 = server key + chain, stubs/truststore.p12 = CA only; password "standin"),
// made in a scratch directory with K=/usr/lib/jvm/temurin-25-jdk-amd64/bin/keytool, then both .p12 copied to stubs/:
//   $K -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=Stand-in CA" -ext bc:c -startdate -1d -validity 7300 -storetype PKCS12 -keystore ca.p12 -storepass standin
//   $K -exportcert -rfc -alias ca -keystore ca.p12 -storepass standin -file ca.pem
//   $K -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=standin" -validity 7300 -storetype PKCS12 -keystore standin.p12 -storepass standin
//   $K -certreq -alias server -keystore standin.p12 -storepass standin -file server.csr
//   $K -gencert -rfc -alias ca -keystore ca.p12 -storepass standin -infile server.csr -outfile server.pem -startdate -1d -validity 7300 -ext san=dns:apiv2.nobitex.ir,dns:ws.nobitex.ir,dns:app-backend.example,dns:auth-portal.example,dns:localhost,ip:127.0.0.1 -ext eku=serverAuth
//   cat server.pem ca.pem > chain.pem
//   $K -importcert -noprompt -alias server -keystore standin.p12 -storepass standin -file chain.pem
//   $K -importcert -noprompt -alias ca -storetype PKCS12 -keystore truststore.p12 -storepass standin -file ca.pem
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import ir.brivato.seyad.model.RemoteConfig;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandIn {
    private record Trade(long time, double price, double volume, String type) {}

    private static final String SECRET = "YOUR_HMAC_SECRET"; // copied from ir.brivato.seyad.sing.SignatureUtils
    private static final String INVALID_CODE = "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a"; // "invalid code"
    private static final String CHANNEL = "public:orderbook-";
    private static final int LEVELS = 10, RECENT = 50;
    private static final long DAY = 24 * 3600_000L;
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());

    private static final Map<String, List<Trade>> trades = new TreeMap<>();
    private static final Map<String, String> otps = new HashMap<>();
    private static final List<Map<String, String>> pings = new ArrayList<>();
    private static final List<String> devices = new ArrayList<>(), requests = new ArrayList<>(), frames = new ArrayList<>(), unsubscribed = new ArrayList<>();
    private static final Map<WebSocket, Set<String>> sockets = new LinkedHashMap<>();
    private static RemoteConfig config = defaultConfig();
    private static boolean signWrong;
    private static MockWebServer server;
    private static ScheduledExecutorService timer;
    private static boolean ticking;

    private StandIn() {}

    // ---- API for tests (same JVM). Only java.* types cross it, so it also works when a Robolectric
    // sandbox is told not to acquire the package `standin` (then one copy serves every sandbox). ----

    /** Starts the one server of this JVM on port 443 of the servers' address; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            MWS_LOG.setLevel(Level.WARNING);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = "standin".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            MockWebServer s = new MockWebServer();
            s.setDispatcher(new Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest r) { return handle(r); }
            });
            s.useHttps(ssl.getSocketFactory(), false);
            s.setProtocolNegotiationEnabled(false); // plain HTTP/1.1, no ALPN
            s.setProtocols(List.of(Protocol.HTTP_1_1));
            // The address the JVM's hosts file gives the servers' names (127.0.0.1 in stubs/hosts).
            InetAddress address = InetAddress.getByName("apiv2.nobitex.ir");
            s.start(address.isLoopbackAddress() ? address : InetAddress.getByName("127.0.0.1"), 443);
            server = s;
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-timer");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleAtFixedRate(StandIn::keepAlive, 25, 25, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in could not start on 127.0.0.1:443 (root? port free? stubs/standin.p12?)", e);
        }
    }

    /** Clears all state: trades, codes, reports, logs, WebSocket connections; config back to default. */
    public static synchronized void reset() {
        trades.clear(); otps.clear(); devices.clear(); pings.clear();
        requests.clear(); frames.clear(); unsubscribed.clear();
        for (WebSocket ws : sockets.keySet()) ws.close(1001, "reset");
        sockets.clear();
        config = defaultConfig();
        signWrong = false;
    }

    /** Adds a trade made now; pushes the new orderbook to the symbol's subscribers. type is "buy" or "sell". */
    public static void addTrade(String symbol, double price, double volume, String type) {
        addTrade(symbol, System.currentTimeMillis(), price, volume, type);
    }

    public static synchronized void addTrade(String symbol, long timeMs, double price, double volume, String type) {
        insert(symbol, new Trade(timeMs, price, volume, type));
        String channel = CHANNEL + symbol;
        JsonObject push = obj("channel", channel);
        push.add("pub", obj("data", book(symbol)));
        String frame = obj("push", push).toString();
        sockets.forEach((ws, subs) -> { if (subs.contains(channel)) ws.send(frame); });
    }

    public static synchronized List<String> symbols() { return List.copyOf(trades.keySet()); }
    /** The last code issued to this phone and not yet used, or null. */
    public static synchronized String lastOtp(String phone) { return otps.get(phone); }
    /** Bodies (JSON text) posted to collect_device.php, in order. */
    public static synchronized List<String> deviceReports() { return List.copyOf(devices); }
    public static synchronized List<Map<String, String>> lastSeenPings() { return pings.stream().map(Map::copyOf).toList(); }
    /** Requests seen, as host + path (with query), e.g. "apiv2.nobitex.ir/v2/trades/BTCIRT". */
    public static synchronized List<String> requests() { return List.copyOf(requests); }
    /** WebSocket text frames received from clients, in order (connect, subscribe, unsubscribe, "{}"). */
    public static synchronized List<String> wsFrames() { return List.copyOf(frames); }
    /** Channels currently subscribed on any open socket. */
    public static synchronized Set<String> subscriptions() {
        Set<String> all = new TreeSet<>();
        sockets.values().forEach(all::addAll);
        return all;
    }
    /** Channels unsubscribed so far, in order. */
    public static synchronized List<String> unsubscriptions() { return List.copyOf(unsubscribed); }

    /** Sets the served config: a RemoteConfig, a JSON string, a Map or a JsonElement of the same shape. */
    public static synchronized void setConfig(Object cfg) {
        JsonElement tree = cfg instanceof String s ? JsonParser.parseString(s) : GSON.toJsonTree(cfg);
        config = GSON.fromJson(tree, RemoteConfig.class);
    }

    /** true: app-config.php answers with a signature that does not match its data. */
    public static synchronized void signWrong(boolean wrong) { signWrong = wrong; }

    // ---- request handling ----

    private static synchronized MockResponse handle(RecordedRequest r) {
        String host = Objects.toString(r.getHeader("Host"), "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String target = Objects.toString(r.getPath(), "/");
        requests.add(host + target);
        try {
            HttpUrl url = HttpUrl.get("https://" + (host.isEmpty() ? "localhost" : host) + target);
            String path = url.encodedPath();
            return switch (host) {
                case "apiv2.nobitex.ir" -> market(path, url);
                case "ws.nobitex.ir" -> !path.equals("/connection/websocket") ? notFound()
                        : "websocket".equalsIgnoreCase(r.getHeader("Upgrade"))
                        ? new MockResponse().withWebSocketUpgrade(new Listener()) : json(400, obj("status", "failed"));
                case "auth-portal.example" -> auth(path, r);
                case "app-backend.example" -> backend(path, r);
                default -> notFound();
            };
        } catch (Exception e) {
            e.printStackTrace();
            return json(500, obj("status", "failed"));
        }
    }

    private static MockResponse market(String path, HttpUrl url) {
        if (path.equals("/v3/orderbook/all")) {
            JsonObject o = obj("status", "ok");
            for (String sym : trades.keySet()) o.add(sym, book(sym));
            return json(200, o);
        }
        if (path.startsWith("/v3/orderbook/") || path.startsWith("/v2/trades/")) {
            String sym = path.substring(path.lastIndexOf('/') + 1);
            if (!trades.containsKey(sym)) return json(404, obj("status", "failed"));
            JsonObject o = obj("status", "ok");
            if (path.startsWith("/v2/trades/")) {
                JsonArray list = new JsonArray();
                List<Trade> ts = trades.get(sym);
                for (int i = ts.size() - 1; i >= Math.max(0, ts.size() - 100); i--) {
                    Trade t = ts.get(i);
                    JsonObject j = new JsonObject();
                    j.addProperty("time", t.time());
                    j.addProperty("price", price(t.price()));
                    j.addProperty("volume", dec(t.volume(), 8).toPlainString());
                    j.addProperty("type", t.type());
                    list.add(j);
                }
                o.add("trades", list);
            } else {
                book(sym).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            }
            return json(200, o);
        }
        if (path.equals("/market/stats")) return json(200, stats());
        if (path.equals("/market/udf/history")) return json(200, history(url));
        return notFound();
    }

    /** lastUpdate, lastTradePrice, and LEVELS levels a side around the last price, both sides nearest first. */
    private static JsonObject book(String sym) {
        List<Trade> ts = trades.get(sym);
        Trade last = ts.get(ts.size() - 1);
        double step = step(last.price()), buys = 0, sells = 0;
        for (Trade t : ts.subList(Math.max(0, ts.size() - RECENT), ts.size())) {
            if (t.type().equals("buy")) buys += t.volume(); else sells += t.volume();
        }
        JsonObject o = new JsonObject();
        o.addProperty("lastUpdate", last.time());
        o.addProperty("lastTradePrice", price(last.price()));
        o.add("bids", levels(last.price(), -step, buys));
        o.add("asks", levels(last.price(), step, sells));
        return o;
    }

    private static JsonArray levels(double last, double step, double volume) {
        JsonArray a = new JsonArray();
        if (volume <= 0) return a;
        for (int i = 0; i < LEVELS; i++) { // volume shared out LEVELS : LEVELS-1 : ... : 1
            JsonArray level = new JsonArray();
            level.add(dec(last + step * (i + 1), decimals(last)).toPlainString());
            level.add(dec(volume * (LEVELS - i) * 2 / (LEVELS * (LEVELS + 1)), 8).toPlainString());
            a.add(level);
        }
        return a;
    }

    private static JsonObject stats() {
        long since = System.currentTimeMillis() - DAY;
        JsonObject all = new JsonObject();
        for (Map.Entry<String, List<Trade>> e : trades.entrySet()) {
            String sym = e.getKey();
            List<Trade> day = e.getValue().stream().filter(t -> t.time() >= since).toList();
            double last = e.getValue().get(e.getValue().size() - 1).price(), step = step(last);
            double open = day.isEmpty() ? last : day.get(0).price(), low = last, high = last, src = 0, dst = 0;
            for (Trade t : day) {
                low = Math.min(low, t.price());
                high = Math.max(high, t.price());
                src += t.volume();
                dst += t.volume() * t.price();
            }
            JsonObject s = new JsonObject();
            s.addProperty("isClosed", false);
            s.add("bestSell", new JsonPrimitive(dec(last + step, decimals(last))));
            s.add("bestBuy", new JsonPrimitive(dec(last - step, decimals(last))));
            s.add("latest", num(last));
            s.add("mark", num(last));
            s.add("dayLow", num(low));
            s.add("dayHigh", num(high));
            s.add("dayOpen", num(open));
            s.add("dayClose", num(last));
            s.add("dayChange", new JsonPrimitive(dec(open == 0 ? 0 : (last - open) / open * 100, 2)));
            s.add("volumeSrc", new JsonPrimitive(dec(src, 8)));
            s.add("volumeDst", new JsonPrimitive(dec(dst, 2)));
            all.add(statsKey(sym), s);
        }
        JsonObject o = obj("status", "ok");
        o.add("stats", all);
        return o;
    }

    /** BTCIRT becomes btc-rls, ETHUSDT becomes eth-usdt, as FragmentVIP.formatKey does. */
    private static String statsKey(String sym) {
        if (sym.endsWith("IRT")) return sym.replace("IRT", "-rls").toLowerCase(Locale.ROOT);
        if (sym.endsWith("USDT")) return sym.replace("USDT", "-usdt").toLowerCase(Locale.ROOT);
        return sym.toLowerCase(Locale.ROOT);
    }

    /**
     * UDF candles: buckets of `resolution` minutes over [from, to], or the last `countback` buckets up to `to`.
     * IRT symbols' candles are in toman (the rial price / 10), the unit the app reads them in
     * (Tools.convertBuyCandle); every other IRT price is in rial.
     */
    private static JsonObject history(HttpUrl url) {
        String symbol = Objects.toString(url.queryParameter("symbol"), "");
        double unit = symbol.endsWith("IRT") ? 10 : 1;
        List<Trade> ts = trades.get(symbol);
        String res = Objects.toString(url.queryParameter("resolution"), "60").toUpperCase(Locale.ROOT);
        long bucket = 60L * switch (res) {
            case "D", "1D" -> 1440;
            case "W", "1W" -> 10080;
            default -> Math.max(1, Long.parseLong(res));
        };
        long to = lng(url.queryParameter("to"), System.currentTimeMillis() / 1000);
        long countback = lng(url.queryParameter("countback"), 0);
        long from = countback > 0 ? Long.MIN_VALUE : lng(url.queryParameter("from"), 0);
        TreeMap<Long, double[]> bars = new TreeMap<>(); // start sec -> o h l c v
        for (Trade t : ts == null ? List.<Trade>of() : ts) {
            long sec = t.time() / 1000;
            if (sec < from || sec > to) continue;
            double[] b = bars.computeIfAbsent(sec / bucket * bucket, k -> new double[]{t.price(), t.price(), t.price(), 0, 0});
            b[1] = Math.max(b[1], t.price());
            b[2] = Math.min(b[2], t.price());
            b[3] = t.price();
            b[4] += t.volume();
        }
        while (countback > 0 && bars.size() > countback) bars.pollFirstEntry();
        if (bars.isEmpty()) return obj("s", "no_data");
        JsonObject o = obj("s", "ok");
        String[] keys = {"t", "o", "h", "l", "c", "v"};
        for (String k : keys) o.add(k, new JsonArray());
        bars.forEach((start, b) -> {
            o.getAsJsonArray("t").add(start);
            for (int i = 0; i < 4; i++) o.getAsJsonArray(keys[i + 1]).add(num(b[i] / unit));
            o.getAsJsonArray("v").add(dec(b[4], 8));
        });
        return o;
    }

    private static MockResponse auth(String path, RecordedRequest r) {
        if (!r.getMethod().equals("POST")) return json(405, obj("success", false));
        Map<String, String> form = form(r);
        String phone = form.getOrDefault("phone", "");
        if (path.equals("/api/request_otp.php")) {
            if (!phone.matches("09\\d{9}")) return json(400, obj("success", false));
            String code = String.valueOf(10000 + RANDOM.nextInt(90000));
            otps.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return json(200, obj("success", true));
        }
        if (path.equals("/api/verify_otp.php")) {
            String code = otps.get(phone);
            if (code == null || !code.equals(form.get("otp"))) {
                JsonObject o = obj("success", false);
                o.addProperty("error", INVALID_CODE);
                return json(200, o);
            }
            otps.remove(phone); // a code works once
            JsonObject o = obj("success", true);
            o.add("data", obj("token", HexFormat.of().formatHex(bytes(24))));
            return json(200, o);
        }
        return notFound();
    }

    private static MockResponse backend(String path, RecordedRequest r) {
        switch (path) {
            case "/api/app-config.json": return json(200, GSON.toJsonTree(config));
            case "/api/app-config.php": {
                JsonObject data = GSON.toJsonTree(config).getAsJsonObject();
                JsonObject o = new JsonObject();
                o.add("data", data);
                o.addProperty("signature", hmac(canonicalize(data).toString() + (signWrong ? " wrong" : "")));
                return json(200, o);
            }
            case "/api/collect_device.php":
                if (!r.getMethod().equals("POST")) return json(405, obj("success", false));
                String body = r.getBody().readUtf8();
                try {
                    JsonParser.parseString(body).getAsJsonObject();
                } catch (RuntimeException e) {
                    return json(400, obj("success", false));
                }
                devices.add(body);
                return json(200, obj("success", true));
            case "/api/update_last_seen.php":
                if (!r.getMethod().equals("POST")) return json(405, obj("success", false));
                pings.add(form(r));
                return json(200, obj("success", true));
            default: return notFound();
        }
    }

    // ---- WebSocket (centrifugo-like protocol of ws.nobitex.ir) ----

    private static final class Listener extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response response) { opened(ws); }
        @Override public void onMessage(WebSocket ws, String text) { frame(ws, text); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); closed(ws); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { closed(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { closed(ws); }
    }

    private static synchronized void opened(WebSocket ws) { sockets.putIfAbsent(ws, new LinkedHashSet<>()); }
    private static synchronized void closed(WebSocket ws) { sockets.remove(ws); }

    private static synchronized void frame(WebSocket ws, String text) {
        frames.add(text);
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            ws.send("{\"error\":{\"code\":107,\"message\":\"bad request\"}}");
            return;
        }
        if (m.size() == 0) return; // the client's answer to our "{}"
        String method = m.has("method") ? m.get("method").getAsString()
                : m.has("connect") ? "connect" : m.has("subscribe") ? "subscribe" : m.has("unsubscribe") ? "unsubscribe" : "";
        JsonObject params = m.has("params") && m.get("params").isJsonObject() ? m.getAsJsonObject("params")
                : m.has(method) && m.get(method).isJsonObject() ? m.getAsJsonObject(method) : new JsonObject();
        String channel = params.has("channel") ? params.get("channel").getAsString() : null;
        JsonObject reply = new JsonObject();
        if (m.has("id")) reply.add("id", m.get("id"));
        Set<String> subs = sockets.computeIfAbsent(ws, k -> new LinkedHashSet<>());
        if (method.equals("connect")) {
            reply.add("connect", new JsonObject());
        } else if ((method.equals("subscribe") || method.equals("unsubscribe")) && channel != null) {
            if (method.equals("subscribe")) subs.add(channel);
            else if (subs.remove(channel)) unsubscribed.add(channel);
            reply.add(method, new JsonObject());
        } else {
            JsonObject err = obj("code", 107);
            err.addProperty("message", "bad request");
            reply.add("error", err);
        }
        ws.send(reply.toString());
    }

    private static synchronized void keepAlive() { sockets.keySet().forEach(ws -> ws.send("{}")); }

    // ---- standalone run: seeded random walk ----

    /** Seeds ~24 h of history (a trade every 30 s) for five symbols, then adds one trade per symbol per second. */
    public static synchronized void startTicking(long seed) {
        start();
        if (ticking) return;
        ticking = true;
        Random rnd = new Random(seed);
        String[] syms = {"BTCIRT", "ETHIRT", "USDTIRT", "BTCUSDT", "ETHUSDT"};
        double[] price = {6.0e10, 2.2e9, 1.0e6, 60000, 2200}, lot = {0.01, 0.2, 300, 0.01, 0.2};
        long now = System.currentTimeMillis();
        for (long t = now - DAY; t < now; t += 30_000) {
            for (int i = 0; i < syms.length; i++) walk(rnd, syms[i], t, price, lot, i, 30, false);
        }
        timer.scheduleAtFixedRate(() -> {
            synchronized (StandIn.class) {
                for (int i = 0; i < syms.length; i++) walk(rnd, syms[i], System.currentTimeMillis(), price, lot, i, 1, true);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private static void walk(Random rnd, String sym, long t, double[] price, double[] lot, int i, int seconds, boolean push) {
        price[i] = dec(price[i] * Math.exp(0.0001 * Math.sqrt(seconds) * rnd.nextGaussian()), sym.endsWith("IRT") ? 0 : 2).doubleValue();
        double volume = dec(lot[i] * (0.1 + 2 * rnd.nextDouble()), 6).doubleValue();
        String type = rnd.nextBoolean() ? "buy" : "sell";
        if (push) addTrade(sym, t, price[i], volume, type); else insert(sym, new Trade(t, price[i], volume, type));
    }

    public static void main(String[] args) throws InterruptedException {
        startTicking(args.length > 0 ? Long.parseLong(args[0]) : 42);
        System.out.println("stand-in listening on https://127.0.0.1:443 (wss too), symbols " + symbols());
        Thread.currentThread().join();
    }

    // ---- helpers ----

    private static void insert(String sym, Trade t) {
        if (!t.type().equals("buy") && !t.type().equals("sell")) throw new IllegalArgumentException("type must be buy or sell");
        List<Trade> ts = trades.computeIfAbsent(sym, k -> new ArrayList<>());
        int at = ts.size();
        while (at > 0 && ts.get(at - 1).time() > t.time()) at--; // kept in time order
        ts.add(at, t);
    }

    /** Decimals of a price as given (0 for rial prices), used for the book's levels around it. */
    private static int decimals(double p) { return Math.min(8, Math.max(0, BigDecimal.valueOf(p).stripTrailingZeros().scale())); }
    private static double step(double last) { return Math.max(dec(last * 0.0005, decimals(last)).doubleValue(), Math.pow(10, -decimals(last))); }
    private static String price(double p) { return BigDecimal.valueOf(p).stripTrailingZeros().toPlainString(); }
    private static JsonPrimitive num(double p) { return new JsonPrimitive(new BigDecimal(price(p))); }

    /** Rounded, trailing zeros dropped, never in E notation when written out. */
    private static BigDecimal dec(double v, int scale) {
        return new BigDecimal(BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
    }

    private static long lng(String s, long dflt) { return s == null || s.isBlank() ? dflt : Long.parseLong(s.trim()); }
    private static byte[] bytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse notFound() { return json(404, obj("status", "failed")); }

    private static Map<String, String> form(RecordedRequest r) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : r.getBody().readUtf8().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Keys sorted, nested objects too, arrays as they are: what SignatureUtils.canonicalize does. */
    private static JsonObject canonicalize(JsonObject o) {
        JsonObject sorted = new JsonObject();
        new TreeMap<>(o.asMap()).forEach((k, v) -> sorted.add(k, v.isJsonObject() ? canonicalize(v.getAsJsonObject()) : v));
        return sorted;
    }

    /** HMAC-SHA256, standard Base64 (= android Base64.DEFAULT trimmed, for 32 bytes). */
    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static RemoteConfig defaultConfig() {
        RemoteConfig c = new RemoteConfig();
        c.latestVersion = 2;
        c.blockedVersions = new ArrayList<>();
        c.message = new RemoteConfig.Message();
        c.message.enabled = false;
        c.message.title = "Stand-in";
        c.message.text = "Config served by the local stand-in.";
        c.download = new RemoteConfig.Download();
        c.download.direct = "https://app-backend.example/download/seyad.apk";
        c.download.bazaar = "https://cafebazaar.ir/app/ir.brivato.seyad";
        c.download.myket = "https://myket.ir/app/ir.brivato.seyad";
        return c;
    }
}
