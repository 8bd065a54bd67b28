/*
 * Checks MainActivity's start-up reports, its tabs, its header buttons and the account sheet.
 * launch seeds a BTCIRT trade and builds the activity, keeping its controller so close can stop it
 * after each test. The tests then inspect what StandIn received (a first-launch device report or
 * last-seen pings), the fragments ViewPager2 created, the intents the activity started, and what
 * the sheet wrote to SharedPref. openSheet and listIn reach views that live inside a bottom sheet
 * fragment and a dialog.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import ir.brivato.seyad.activity.DualPriceActivity;
import ir.brivato.seyad.activity.LoginActivity;
import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.fragment.FragmentCurrency;
import ir.brivato.seyad.fragment.FragmentFavorites;
import ir.brivato.seyad.fragment.FragmentInfoCoin;
import ir.brivato.seyad.fragment.FragmentVIP;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

public class MainActivityTest extends AppTest {
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        StandIn.addTrade("BTCIRT", 6.0e10, 0.01, "buy");
        return (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** Leaves nothing running (the last-seen ping stops in onStop) for the tests after. */
    @After
    public void close() {
        // Null when a test never launched, leaving nothing to stop.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the account sheet from the header button and returns its view. */
    private View openSheet(MainActivity a) throws Exception {
        a.findViewById(R.id.btnLogout).performClick();
        Supplier<View> sheet = () -> {
            // The sheet is a fragment under the tag AccountBottomSheet whose view exists only
            // after its transaction runs, hence the wait.
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("AccountBottomSheet");
            return f == null ? null : f.getView();
        };
        waitUntil("the sheet", () -> sheet.get() != null);
        return sheet.get();
    }

    @Test
    public void firstLaunchSendsOneDeviceReport() throws Exception {
        // A fixed ANDROID_ID lets the report's android_id be checked exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        launch();
        // Both conditions must hold: the report reached StandIn and first is stored as true.
        waitUntil("the device report", () -> !StandIn.deviceReports().isEmpty() && SharedPref.read(SharedPref.first, false));
        assertEquals(1, StandIn.deviceReports().size());
        JSONObject report = new JSONObject(StandIn.deviceReports().get(0));
        // The generated unique_id is 36 characters long and equals the one kept in SharedPref.
        assertEquals(36, report.getString("unique_id").length());
        assertEquals(SharedPref.read(SharedPref.unique_id, ""), report.getString("unique_id"));
        assertEquals("a1b2c3", report.getString("android_id"));
        assertTrue(report.getJSONObject("display").length() > 0);
        // A first launch sends the report and no last-seen ping.
        assertTrue(StandIn.lastSeenPings().isEmpty());
    }

    @Test
    public void laterLaunchPingsLastSeenWithTheStoredIds() throws Exception {
        // first already true marks a later launch, so a ping with the stored ids is expected
        // instead of a report.
        SharedPref.write(SharedPref.first, true);
        SharedPref.write(SharedPref.unique_id, "u-42");
        SharedPref.write(SharedPref.phone, "09120000000");
        launch();
        waitUntil("the ping", () -> !StandIn.lastSeenPings().isEmpty());
        assertEquals(Map.of("unique_id", "u-42", "phone", "09120000000"), StandIn.lastSeenPings().get(0));
        assertTrue(StandIn.deviceReports().isEmpty());
    }

    @Test
    public void theLastSeenPingStartsAgainWhenTheScreenReturns() throws Exception {
        SharedPref.write(SharedPref.first, true);
        launch();
        waitUntil("the ping", () -> StandIn.lastSeenPings().size() == 1);
        // The ping stops in onStop, so going back through restart and resume must send a second
        // one.
        controller.pause().stop().restart().resume();
        waitUntil("the ping after the return", () -> StandIn.lastSeenPings().size() == 2);
    }

    @Test
    public void tabsAndPages() throws Exception {
        MainActivity a = launch();
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        // The first two tabs have titles and the last two have none, so a missing text is read as
        // empty.
        String[] titles = {"ارزها", "پسند", "", ""};
        List<Class<?>> pages = List.of(FragmentVIP.class, FragmentFavorites.class, FragmentCurrency.class, FragmentInfoCoin.class);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], Objects.toString(tabs.getTabAt(i).getText(), ""));
            tabs.getTabAt(i).select();
            // ViewPager2's fragment adapter tags each page f plus its item id, which here is its
            // position.
            String tag = "f" + i;
            waitUntil("page " + i, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                    && a.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            assertEquals(pages.get(i), f.getClass());
        }
    }

    @Test
    public void headerButtonsOpenTheLiveScreenAndNobitex() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.liveAll).performClick();
        // Each getNextStartedActivity call takes the oldest start off the queue, so the two checks
        // see the two clicks in order.
        assertEquals(DualPriceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.nobitex).performClick();
        assertEquals("bazaar://details?id=market.nobitex", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void sheetListsSavedAlertsAndDeleteRemovesOne() throws Exception {
        // Alerts are stored as price|direction; the sheet shows a tenth of the price, so 1000
        // reads 100 T and 500 reads 50 T.
        SharedPref.addToMap(SharedPref.priceAlertMap, "BTCIRT", "1000|UP");
        SharedPref.addToMap(SharedPref.priceAlertMap, "ETHIRT", "500|DOWN");
        View sheet = openSheet(launch());
        RecyclerView rv = sheet.findViewById(R.id.rvAlerts);
        // With no phone stored in this test the sheet's logout button is GONE; the logout test
        // stores a phone and sees it VISIBLE.
        assertEquals(View.GONE, sheet.findViewById(R.id.btnLogout).getVisibility());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(text(row, R.id.tvSymbol) + " " + text(row, R.id.tvPrice) + " " + text(row, R.id.tvUpDown));
        }
        // Rows are sorted because the order of map entries, and so of rows, is not fixed.
        rows.sort(null);
        assertEquals(List.of("BTCIRT 100 T ▲ بالاتر از", "ETHIRT 50 T ▼ پایین‌تر از"), rows);
        String deleted = text(rv.getChildAt(0), R.id.tvSymbol);
        rv.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        // Whichever alert sat in the first row is deleted, and the map keeps only the other one.
        assertEquals(Set.of(deleted.equals("BTCIRT") ? "ETHIRT" : "BTCIRT"), SharedPref.readMap(SharedPref.priceAlertMap).keySet());
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedSoundIsStoredUnderItsKey() throws Exception {
        View sheet = openSheet(launch());
        // The app's bundled ring as an android.resource URI, which choosing the first list entry
        // must store.
        String ring = "android.resource://" + app.getPackageName() + "/" + R.raw.ring;
        for (String key : new String[]{"serviceSound", "alertSound"}) {
            // serviceSound is set through btnSettingsAP and alertSound through btnSettingsAR, each
            // in its own dialog.
            sheet.findViewById(key.equals("serviceSound") ? R.id.btnSettingsAP : R.id.btnSettingsAR).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog's ListView is found by walking its decor view, since no id for it is
            // used.
            ListView list = listIn(d.getWindow().getDecorView());
            waitUntil("the sounds", () -> list.getChildCount() > 0);
            TextView first = list.getChildAt(0).findViewById(R.id.soundName);
            assertEquals("صدای پیش‌فرض برنامه", first.getText().toString());
            first.performClick();
            assertEquals(ring, SharedPref.read(key, ""));
            // Picking a sound also dismisses the dialog.
            assertTrue(!d.isShowing());
        }
    }

    private static ListView listIn(View v) {
        // Depth-first search returning the first ListView found under v, or null when there is
        // none.
        if (v instanceof ListView l) return l;
        if (v instanceof android.view.ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = listIn(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void logoutAsksThenClearsTheLoginAndOpensLogin() throws Exception {
        SharedPref.write(SharedPref.phone, "09120000000");
        app.getSharedPreferences("auth_prefs", 0).edit().putString("auth_token", "t").commit();
        MainActivity a = launch();
        View sheet = openSheet(a);
        View logout = sheet.findViewById(R.id.btnLogout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // The negative button leaves the token in place and starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        assertEquals("t", app.getSharedPreferences("auth_prefs", 0).getString("auth_token", null));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        logout.performClick();
        // The positive button clears the token and the stored phone, opens LoginActivity and
        // finishes MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(null, app.getSharedPreferences("auth_prefs", 0).getString("auth_token", null));
        assertEquals("", SharedPref.read(SharedPref.phone, ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
