/*
 * Runs SplashActivity through its start-up checks: connectivity, build tags, fetching the app
 * config through HttpClientProvider's client and verifying its signature, then acting on the
 * config's block, blocked-version, update and download fields. The before-step clears the static
 * client and Retrofit instance so that no test sees another test's instance. behindThePin puts in
 * a plain OkHttpClient so the request reaches StandIn, while the other tests meet the pinned
 * client. Each outcome is read from the title and message of the dialog shown, or from the
 * activity started next.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.brivato.seyad.activity.LoginActivity;
import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.activity.SplashActivity;
import ir.brivato.seyad.tools.ApiClient;
import ir.brivato.seyad.tools.HttpClientProvider;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

public class SplashActivityTest extends AppTest {
    private SplashActivity splash;

    @Before
    public void pinnedClient() throws Exception {
        // Resetting both statics keeps a client from another test, such as the plain one that
        // behindThePin sets, out of this one.
        setStatic(HttpClientProvider.class, "client", null);
        setStatic(ApiClient.class, "retrofit", null);
    }

    /** From test code only: a client that trusts the stand-in without the pin, serving this config. */
    private void behindThePin(String config) throws Exception {
        setStatic(HttpClientProvider.class, "client", new OkHttpClient());
        // A null config leaves StandIn serving its default signed config.
        if (config != null) StandIn.setConfig(config);
    }

    private SplashActivity start() {
        return splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Title and message of the IOSDialog shown, once one is showing. */
    private String[] dialog() throws InterruptedException {
        // The dialog may only appear after the config request completes, so the test polls for it.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return new String[] {text(d, R.id.tvTitle), text(d, R.id.tvMessage)};
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private boolean fetched() {
        // True once StandIn has recorded a request to the app-config endpoint.
        return StandIn.requests().contains("app-backend.example/api/app-config.php");
    }

    @Test
    public void withoutInternetItShowsTheNoConnectionDialogAndFetchesNothing() throws Exception {
        online(false);
        start();
        assertEquals("عدم اتصال", dialog()[0]);
        assertFalse(fetched());
    }

    @Test
    public void aCompromisedDeviceGetsTheSecurityDialog() throws Exception {
        // The test-keys tag among the build tags brings up the security dialog before any request
        // is made.
        ShadowBuild.setTags("release-keys,test-keys");
        start();
        assertEquals("خطای امنیتی", dialog()[0]);
        assertFalse(fetched());
    }

    @Test
    public void thePinRefusesTheStandInSoTheConnectionErrorShows() throws Exception {
        start();
        assertEquals("خطای اتصال", dialog()[0]);
        // The pinned client refuses StandIn's certificate, so no request is recorded and no next
        // screen starts.
        assertFalse(fetched());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aSignedDefaultConfigLeadsToTheLoginPhoneStepOrWithATokenToMainActivity() throws Exception {
        behindThePin(null);
        start();
        // The splash finishes once it has started the next screen, so waiting for that makes sure
        // the intent is there.
        waitUntil("the next screen", splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(StandIn.requests().contains("app-backend.example/api/app-config.php"));

        // The same intent opens LoginActivity; with no token stored, it stays open on the phone
        // step.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutPhone).getVisibility());

        // commit writes synchronously, so the token is in auth_prefs before the second
        // LoginActivity reads it and goes straight on to MainActivity.
        app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", "t0k").commit();
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockAppShowsTheConfiguredMessage() throws Exception {
        // blockApp takes precedence over the forced update, and the dialog shows the configured
        // title and text.
        behindThePin("{\"blockApp\":true,\"latestVersion\":3,\"forceUpdate\":true,"
                + "\"message\":{\"title\":\"Closed\",\"text\":\"Back on Monday\"}}");
        start();
        String[] shown = dialog();
        assertEquals("Closed", shown[0]);
        assertEquals("Back on Monday", shown[1]);
    }

    @Test
    public void aBlockedVersionIsBlockedEvenWhenANewerOneIsOptional() throws Exception {
        // Without forceUpdate, version 3 would only be an optional update, but the app's own
        // version is listed as blocked, so the blocking dialog shows and nothing starts.
        behindThePin("{\"latestVersion\":3,\"blockedVersions\":[1,2],\"message\":{\"title\":\"Old\",\"text\":\"Too old\"}}");
        start();
        assertEquals("Old", dialog()[0]);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateOffersOnlyTheConfiguredStores() throws Exception {
        // An empty link and a missing one both hide that store's button, which leaves only the
        // store whose link is set.
        behindThePin("{\"latestVersion\":3,\"forceUpdate\":true,"
                + "\"download\":{\"bazaar\":\"\",\"myket\":\"https://myket.ir/app/x\"}}");
        start();
        assertEquals("به‌روزرسانی ضروری", dialog()[0]);
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.btnPositive).performClick();
        Dialog stores = ShadowDialog.getLatestDialog();
        assertTrue(stores != update && stores.isShowing());
        assertEquals(View.GONE, stores.findViewById(R.id.btnBazaar).getVisibility());
        assertEquals(View.GONE, stores.findViewById(R.id.btnDirect).getVisibility());
        assertEquals(View.VISIBLE, stores.findViewById(R.id.btnMyket).getVisibility());
        stores.findViewById(R.id.btnMyket).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("https://myket.ir/app/x", market.getDataString());
        // The click starts a view intent with the configured link, aimed at that store's package.
        assertEquals("ir.mservices.market", market.getPackage());
    }

    @Test
    public void aConfigWithAWrongSignatureIsAConnectionError() throws Exception {
        behindThePin(null);
        // A config that is fetched but fails the signature check gives the same connection error
        // as a refused connection.
        StandIn.signWrong(true);
        start();
        assertEquals("خطای اتصال", dialog()[0]);
        assertTrue(fetched());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
