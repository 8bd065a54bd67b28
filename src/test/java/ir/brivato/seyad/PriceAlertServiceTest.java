/*
 * Runs PriceAlertService against StandIn, which feeds trades over the socket and records
 * subscriptions, then checks the posted notifications and the entries of SharedPref.priceAlertMap.
 * An entry holds a target and a direction, such as 1000|UP. A trade that reaches the target in
 * that direction posts one notification and rewrites the entry with the opposite direction and the
 * target as a double, 1000.0|DOWN, so the next alert needs the price to cross back. The service
 * handles trades off the test thread, so the checks poll with waitUntil.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import ir.brivato.seyad.service.PriceAlertService;
import ir.brivato.seyad.tools.SharedPref;

import java.util.List;

import okhttp3.WebSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIn;

public class PriceAlertServiceTest extends AppTest {

    private List<Notification> alerts() {
        // Only notifications whose text names BTCIRT are counted, so ETHIRT alerts never change
        // these counts; a notification with no text becomes the string null and is dropped.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("BTCIRT")).toList();
    }

    private Uri channelSound() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Reads the channel of the first BTCIRT alert, so it is only called after an alert has
        // been waited for.
        return nm.getNotificationChannel(alerts().get(0).getChannelId()).getSound();
    }

    /** The service subscribes the alerted symbols; returns it once the stand-in sees BTCIRT's channel. */
    private PriceAlertService startWithAlerts() throws Exception {
        // BTCIRT starts just under its target of 1000 with direction UP, and ETHIRT's entry 5
        // carries no direction.
        StandIn.addTrade("BTCIRT", 990, 1, "buy");
        StandIn.addTrade("ETHIRT", 10, 1, "buy");
        SharedPref.addToMap(SharedPref.priceAlertMap, "BTCIRT", "1000|UP");
        SharedPref.addToMap(SharedPref.priceAlertMap, "ETHIRT", "5");
        PriceAlertService service = Robolectric.buildService(PriceAlertService.class).create().get();
        // Both symbols get subscribed, including ETHIRT even though its entry has no direction.
        waitUntil("the subscriptions", () -> StandIn.subscriptions().containsAll(
                List.of("public:orderbook-BTCIRT", "public:orderbook-ETHIRT")));
        return service;
    }

    /** The alert is posted before the socket's thread stores the flipped direction: waits for both. */
    private void waitForTheAlert() throws InterruptedException {
        waitUntil("the alert", () -> !alerts().isEmpty()
                && "1000.0|DOWN".equals(SharedPref.readMap(SharedPref.priceAlertMap).get("BTCIRT")));
    }

    @Test
    public void aPriceStayingAtTheTargetAlertsOnceAndAgainOnlyBelowIt() throws Exception {
        startWithAlerts();
        SharedPref.addToMap(SharedPref.priceAlertMap, "ETHIRT", "100|UP"); // its alert marks the pushes before it handled
        StandIn.addTrade("BTCIRT", 1000, 1, "buy");
        waitForTheAlert();
        // The trade at 1000 fired the UP alert, so reaching the target is enough. A second trade
        // at the same price must not fire the flipped DOWN alert, and the unchanged entry checked
        // after ETHIRT's flip confirms this.
        StandIn.addTrade("BTCIRT", 1000, 1, "buy");
        StandIn.addTrade("ETHIRT", 200, 1, "buy");
        waitUntil("the ETHIRT alert", () -> "100.0|DOWN".equals(SharedPref.readMap(SharedPref.priceAlertMap).get("ETHIRT")));
        assertEquals("1000.0|DOWN", SharedPref.readMap(SharedPref.priceAlertMap).get("BTCIRT"));
        // Only a price below the target fires the DOWN alert, which flips the entry back to UP.
        StandIn.addTrade("BTCIRT", 999, 1, "buy");
        waitUntil("the alert below the target", () -> "1000.0|UP".equals(SharedPref.readMap(SharedPref.priceAlertMap).get("BTCIRT")));
        assertTrue(alerts().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("999"));
    }

    @Test
    public void aDestroyedServiceClosesItsSocketAndOpensNoOther() throws Exception {
        PriceAlertService service = startWithAlerts();
        WebSocket socket = (WebSocket) field(service, "ws");
        service.onDestroy();
        assertFalse("its socket is closed", socket.send("{}"));
        runLooper(10, 200, 500); // past the 3 s reconnect delay, in real and looper time
        // onDestroy leaves the ws field empty, and no reconnect sets it again.
        assertNull("no socket opened since", field(service, "ws"));
    }

    @Test
    public void aTradeAboveTheTargetPostsOneAlertAndFlipsItsDirection() throws Exception {
        startWithAlerts();
        StandIn.addTrade("ETHIRT", 20, 1, "buy"); // "5" has no direction: ignored, the service goes on
        // 999 is below the UP target and fires nothing; 1001 crosses it and fires the single
        // alert, whose text must show 1001 and not 999.
        StandIn.addTrade("BTCIRT", 999, 1, "buy");
        StandIn.addTrade("BTCIRT", 1001, 1, "buy");
        waitForTheAlert();
        assertEquals(1, alerts().size());
        String text = alerts().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("BTCIRT") && text.contains("1001") && !text.contains("999"));
        assertEquals("1000.0|DOWN", SharedPref.readMap(SharedPref.priceAlertMap).get("BTCIRT"));
        assertEquals("5", SharedPref.readMap(SharedPref.priceAlertMap).get("ETHIRT"));
        // With no sound picked, the channel plays the app's raw ring resource.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring), channelSound());
    }

    @Test
    public void aSoundPickedAfterARunIsTheChannelsAndTheRemoveActionDeletesTheAlertAndItsNotification() throws Exception {
        // This first run has an empty map and only connects; waiting for its first frame lets its
        // start-up happen before the sound is picked on the next line.
        Robolectric.buildService(PriceAlertService.class).create(); // no alert yet: it subscribes nothing
        waitUntil("its connect", () -> !StandIn.wsFrames().isEmpty());
        SharedPref.write("alertSound", "content://media/internal/audio/media/7");
        PriceAlertService service = startWithAlerts();
        StandIn.addTrade("BTCIRT", 1001, 1, "buy");
        waitForTheAlert();
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), channelSound());
        // After both runs only one channel is named Price Alerts, yet it carries the sound picked
        // between them.
        assertEquals(1, app.getSystemService(NotificationManager.class).getNotificationChannels().stream()
                .filter(c -> "Price Alerts".contentEquals(c.getName())).count());
        Notification.Action remove = alerts().get(0).actions[1];
        // The alert's second action holds the remove intent; passing it to onStartCommand deletes
        // the BTCIRT entry and cancels its notification.
        service.onStartCommand(shadowOf(remove.actionIntent).getSavedIntent(), 0, 2);
        assertFalse(SharedPref.readMap(SharedPref.priceAlertMap).containsKey("BTCIRT"));
        assertTrue(alerts().isEmpty());
    }
}
