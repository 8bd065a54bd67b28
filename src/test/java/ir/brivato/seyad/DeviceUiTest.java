/*
 * Robolectric tests, built on AppTest's per-test setup, of the device-facing helpers: network
 * status texts, device and display collectors, notification channels, snackbars, input fonts, the
 * floating overlay and the remote config fetch. Most UI tests build a BaseActivity, count the
 * children of its content view, and advance the paused main looper with idle so that timed shows
 * and dismissals run. Tests that rely on static flags or singletons reset them through setStatic
 * first.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import ir.brivato.seyad.activity.BaseActivity;
import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.model.RemoteConfig;
import ir.brivato.seyad.snackbar.BottomSnackbar;
import ir.brivato.seyad.snackbar.SnackbarBottom;
import ir.brivato.seyad.snackbar.SnackbarUtils;
import ir.brivato.seyad.text.EditTextInput;
import ir.brivato.seyad.tools.DeviceInfoCollector;
import ir.brivato.seyad.tools.DisplayInfoCollector;
import ir.brivato.seyad.tools.FloatingOverlayManager;
import ir.brivato.seyad.tools.FontOverride;
import ir.brivato.seyad.tools.M3;
import ir.brivato.seyad.tools.NetworkUtils;
import ir.brivato.seyad.tools.NotificationChannelManager;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.TextCodec;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandIn;

public class DeviceUiTest extends AppTest {

    /**
     * Moves the paused main looper's clock forward by ms and runs everything due, without waiting
     * in real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Validated Wi-Fi through a VPN. */
    private void onVpn() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Adding the VPN transport on top of validated Wi-Fi is what switches the status to the
        // VPN message.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void networkStatusTellsNoNetworkNoInternetVpnAndWifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An inactive default network gives the no-connection message, even though AppTest set
        // online capabilities.
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals("اتصال اینترنت برقرار نیست. لطفاً Wi\u2011Fi یا دیتای موبایل را روشن کنید.", NetworkUtils.getUserFriendlyStatus(app));
        shadowOf(cm).setDefaultNetworkActive(true);
        // An active network without the internet and validated capabilities gives the no-internet
        // message.
        online(false);
        assertEquals("اتصال شبکه برقرار است اما دسترسی به اینترنت قطع است.", NetworkUtils.getUserFriendlyStatus(app));
        online(true);
        assertEquals("اتصال از طریق Wi\u2011Fi برقرار است و اینترنت در دسترس است.", NetworkUtils.getUserFriendlyStatus(app));
        onVpn();
        assertEquals("اتصال VPN فعال است. برای عملکرد صحیح برنامه، لطفاً VPN را غیرفعال کنید.", NetworkUtils.getUserFriendlyStatus(app));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void collectorsReportDeviceAndDisplay() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4 << 30 bytes is 4 GiB, reported as 4096 MB.
        mi.totalMem = 4L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        // 2560 blocks × 4096 bytes / 1,048,576 = 10 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 0, 0);
        JSONObject d = DeviceInfoCollector.collect(app);
        assertEquals(35, d.getInt("sdk_int"));
        assertEquals(4096, d.getLong("ram_total_mb"));
        assertEquals(2560L * 4096 / 1048576, d.getLong("storage_total_mb"));
        assertEquals("2.0", d.getString("app_version"));

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        JSONObject s = DisplayInfoCollector.collect(app);
        assertEquals(800, s.getInt("screen_width_px"));
        assertEquals(1600, s.getInt("screen_height_px"));
        assertEquals(320, s.getInt("density_dpi"));
        // Diagonal: sqrt(400² + 800²) ≈ 894.4 dp, divided by 160 dp per inch, ≈ 5.59 inches.
        assertEquals("5.59", s.getString("screen_size_inch"));
        assertEquals(120, s.getInt("brightness_level"));
    }

    @Test
    public void notificationChannelsAreCreatedWithTheirImportance() {
        NotificationChannelManager.createAllChannels(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel growth = nm.getNotificationChannel(NotificationChannelManager.CHANNEL_GROWTH);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, growth.getImportance());
        assertTrue(growth.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("price_alert_channel").getImportance());
        NotificationChannel system = nm.getNotificationChannel("system_channel");
        assertEquals(NotificationManager.IMPORTANCE_LOW, system.getImportance());
        assertFalse(system.shouldVibrate());
    }

    @Test
    public void bottomSnackbarShowsWhileTheNetworkIsDown() {
        Activity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        // Runs 1.5 s of looper time so the baseline count is taken after the activity's startup
        // work.
        idle(1500);
        int before = root.getChildCount();
        // The network change has to show up within 2 s of looper time.
        online(false);
        idle(2000);
        assertEquals(before + 2, root.getChildCount());                  // blur overlay + snackbar
        assertEquals("اتصال اینترنت قطع شد!", ((TextView) root.findViewById(R.id.snackbar_text)).getText().toString());
        // The switch to VPN keeps the same two views but changes the text, which lastText reads
        // from the newest child.
        onVpn();
        idle(2500);
        assertEquals(before + 2, root.getChildCount());                  // blur overlay + snackbar
        assertEquals("اتصال VPN را خاموش کنید!", lastText(root));
        // Back online, both views are removed.
        online(true);
        idle(2000);
        assertEquals(before, root.getChildCount());
    }

    @Test
    public void snackbarBottomShowsTheMessageForItsDuration() throws Exception {
        // Clears a flag a previous test may have left set, so this test starts with no snackbar
        // showing.
        setStatic(SnackbarBottom.class, "staticIsShowing", false);
        Activity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        int before = root.getChildCount();
        SnackbarBottom.show(a, "رسید!", false, 3000);
        assertEquals("رسید!", ((TextView) root.findViewById(R.id.snackbar_text)).getText().toString());
        // The 3000 ms duration has passed by 3300 ms of looper time, so the view is gone.
        idle(3300);
        assertEquals(before, root.getChildCount());
    }

    /**
     * Text of the newest child of the content view, which is the most recently added snackbar.
     */
    private static String lastText(ViewGroup root) {
        return ((TextView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void aSnackbarShownRightAfterADismissIsTheOneThatStays() throws Exception {
        setStatic(SnackbarBottom.class, "staticIsShowing", false);
        setStatic(SnackbarBottom.class, "isShowing", false);
        Activity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        int before = root.getChildCount();
        // Show, dismiss and show again with no looper time in between; only the second snackbar
        // may remain.
        SnackbarBottom.show(a, "اول", true);
        SnackbarBottom.dismiss(a);
        SnackbarBottom.show(a, "دوم", false);
        idle(300);
        assertEquals(before + 1, root.getChildCount());
        assertEquals("دوم", lastText(root));

        // An instance shown alongside the static snackbar follows the same rule, leaving two views
        // on screen.
        SnackbarBottom bar = new SnackbarBottom();
        bar.showInstance(a, "سوم", true, 10000);
        bar.dismissInstance(a);
        bar.showInstance(a, "چهارم", true, 10000);
        idle(300);
        assertEquals(before + 2, root.getChildCount());
        assertEquals("چهارم", lastText(root));

        // Dismissing both brings the content view back to its starting count.
        SnackbarBottom.dismiss(a);
        bar.dismissInstance(a);
        idle(300);
        assertEquals(before, root.getChildCount());
    }

    @Test
    public void aSnackbarLeftOnAClosedScreenDoesNotBlockTheNextScreens() throws Exception {
        setStatic(SnackbarBottom.class, "staticIsShowing", false);
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        SnackbarBottom.show(first.get(), "اول", false);
        // The first snackbar is left showing when its activity is destroyed; a snackbar on the
        // next activity must still appear and expire.
        first.pause().stop().destroy();
        Activity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        int before = root.getChildCount();
        SnackbarBottom.show(a, "دوم", false, 3000);
        assertEquals(before + 1, root.getChildCount());
        assertEquals("دوم", lastText(root));
        idle(3300);
        assertEquals(before, root.getChildCount());
    }

    @Test
    public void snackbarUtilsShowsItsViewInsideASnackbar() {
        Activity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // With the flag set to true, the custom view is expected to get the 0xFFE53935 background.
        SnackbarUtils.showBeautifulSnackbar(a.findViewById(android.R.id.content), "خطا", true);
        idle(100);
        View custom = a.findViewById(R.id.snackbar_root);
        assertEquals(0xFFE53935, ((ColorDrawable) custom.getBackground()).getColor());
        assertEquals("خطا", ((TextView) custom.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(custom.isShown());
    }

    @Test
    public void editTextInputAndFontOverrideLoadTheFontAssets() throws Exception {
        // With isPersian unset the input uses brivato_en_fa; once it is written as false, it uses
        // Vazir-Thin.
        assertEquals("brivato_en_fa.ttf", family(new EditTextInput(app).getTypeface()));
        SharedPref.write(SharedPref.isPersian, false);
        assertEquals("Vazir-Thin.ttf", family(new EditTextInput(app).getTypeface()));
        // applyFont changes Typeface's process-wide default and the night mode. Both are saved
        // before the call and restored before any assert, so a failure cannot leave them changed
        // for later tests.
        Field f = Typeface.class.getDeclaredField("sDefaultTypeface");
        f.setAccessible(true);
        Object font = f.get(null);
        int night = AppCompatDelegate.getDefaultNightMode();
        FontOverride.applyFont(app, "brivato_en_fa.ttf");
        int nightSet = AppCompatDelegate.getDefaultNightMode();
        Typeface fontSet = (Typeface) f.get(null);
        f.set(null, font);                                               // process-wide: put both back
        AppCompatDelegate.setDefaultNightMode(night);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, nightSet);
        assertEquals("brivato_en_fa.ttf", family(fontSet));
    }

    private static String family(Typeface t) {
        return shadowOf(t).getFontDescription().getFamilyName();
    }

    @Test
    public void floatingOverlayManagerWritesToTheAttachedView() throws Exception {
        setStatic(FloatingOverlayManager.class, "instance", null);
        // Text set before any view is attached is not asserted; after attaching, setText writes
        // through to the view.
        FloatingOverlayManager.getInstance().setText("1");
        TextView tv = new TextView(app);
        FloatingOverlayManager.getInstance().attachTextView(tv);
        FloatingOverlayManager.getInstance().setText("123");
        assertEquals("123", tv.getText().toString());
    }

    @Test
    public void fetchRemoteConfigReadsTheServedConfig() throws Exception {
        // The served config fills every field asserted below: version, force flag, blocked
        // versions, message title and download entry.
        StandIn.setConfig("{latestVersion:7,forceUpdate:true,blockedVersions:[5],message:{enabled:true,title:'T'},download:{bazaar:'b'}}");
        AtomicReference<Object> got = new AtomicReference<>();
        // The activity is built but not created; the callback arrives asynchronously, so waitUntil
        // runs the main looper until one of its branches fires.
        Robolectric.buildActivity(MainActivity.class).get().fetchRemoteConfig(app, new MainActivity.ConfigCallback() {
            @Override public void onSuccess(RemoteConfig config) { got.set(config); }
            @Override public void onError(String message) { got.set("error " + message); }
        });
        waitUntil("the config", () -> got.get() != null);
        RemoteConfig c = (RemoteConfig) got.get();
        assertEquals(7, c.latestVersion);
        assertTrue(c.forceUpdate);
        assertEquals(5, (int) c.blockedVersions.get(0));
        assertEquals("T", c.message.title);
        assertEquals("b", c.download.bazaar);
        // The request log confirms that the config path was actually fetched.
        assertTrue(StandIn.requests().contains("app-backend.example/api/app-config.json"));
    }

    @Test
    public void m3VerifyAgreesWithTheAssembledText() {
        assertTrue(M3.verify(TextCodec.assembledText()));
        assertFalse(M3.verify(null));
        assertFalse(M3.verify(TextCodec.assembledText() + "x"));
    }
}
