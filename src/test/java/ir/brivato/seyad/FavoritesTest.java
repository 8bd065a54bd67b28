/*
 * Tests the favourites page of MainActivity with Robolectric. open() registers trades with
 * StandIn, stars two symbols, builds the activity, switches the pager and waits until both cards
 * show prices. The card(), text() and shown() helpers read the RecyclerView children by their
 * symbol label. The tests check the prices and the trades dialog, the volume sort toggle, score
 * broadcasts, and the overlay permission check on the live button.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.service.PriceService;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import standin.StandIn;

public class FavoritesTest extends AppTest {
    private MainActivity a;
    private RecyclerView list;

    /** MainActivity on the favourites page, with BTCIRT and ETHIRT starred, once their prices show. */
    private void open() throws Exception {
        // Prices go in as rials and the cards show them divided by ten as toman, so 6.0e10 is
        // expected as 6,000,000,000 T.
        StandIn.addTrade("BTCIRT", 6.0e10, 0.01, "buy");   // day volume 6e8
        StandIn.addTrade("ETHIRT", 2.0e9, 5, "sell");      // day volume 1e10
        // USDTIRT has a trade but is not starred, so it must stay off the favourites list.
        StandIn.addTrade("USDTIRT", 1.0e6, 100, "buy");
        // The favourites are written before the activity is built, so it finds them during setup.
        SharedPref.writeList(SharedPref.favorites, List.of("BTCIRT", "ETHIRT"));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager2) a.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // The recycler exists only once the page's fragment has created its view, so list is read
        // only after this wait.
        waitUntil("the favourites page", () -> a.findViewById(R.id.recyclerr) != null);
        list = a.findViewById(R.id.recyclerr);
        // FragmentVIP refreshes every 5 s (looper time) and publishes the stats of its previous pass.
        waitUntil("the prices", 500, () -> !text("BTC", R.id.latestText).equals("قیمت")
                && !text("ETH", R.id.latestText).equals("قیمت"));
    }

    /**
     * Only children that are laid out are searched; null means no visible card has that label.
     */
    private View card(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (((TextView) c.findViewById(R.id.symbol)).getText().toString().equals(name)) return c;
        }
        return null;
    }

    private String text(String name, int id) {
        View c = card(name);
        // Returns an empty string instead of failing, so waitUntil conditions can poll before the
        // card exists.
        return c == null ? "" : ((TextView) c.findViewById(id)).getText().toString();
    }

    private List<String> shown() {
        // Idling the main looper first lets pending adapter updates reach the child views before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.symbol)).getText().toString());
        }
        return names;
    }

    @Test
    public void starredSymbolsShowTheirStandInPricesAndTrades() throws Exception {
        open();
        assertEquals(List.of("BTC", "ETH"), shown());
        assertEquals("6,000,000,000 T", text("BTC", R.id.latestText));
        // 2.0e9 rials divided by ten gives 200,000,000 T.
        assertEquals("200,000,000 T", text("ETH", R.id.latestText));
        card("BTC").findViewById(R.id.tradeView).performClick();
        Dialog trades = ShadowDialog.getLatestDialog();
        assertEquals("BTC", ((TextView) trades.findViewById(R.id.dialogSymbol)).getText().toString());
        // Exactly one BTCIRT trade was added, so the dialog's list has one row.
        assertEquals(1, ((RecyclerView) trades.findViewById(R.id.tradesRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void volumeSortOrdersByVolumeAndASecondTapReverses() throws Exception {
        open();
        Menu menu = shadowOf(a).getOptionsMenu();
        assertEquals("حجم", menu.findItem(R.id.action_sort_volume).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.action_sort_volume, 0));
        // Day volumes are ETH 1e10 and BTC 6e8, so the first tap puts the largest first and the
        // second tap puts the smallest first.
        assertEquals(List.of("ETH", "BTC"), shown());
        menu.performIdentifierAction(R.id.action_sort_volume, 0);
        assertEquals(List.of("BTC", "ETH"), shown());
    }

    @Test
    public void scoreBroadcastShowsOnItsCard() throws Exception {
        open();
        // The broadcast names only ETHIRT, so the BTC card must keep its initial score text.
        Intent i = new Intent("UPDATE_SCORE").putExtra("symbol", "ETHIRT").putExtra("score", 0.85)
                .putExtra("signal", "BUY").putExtra("riskScore", 0.4f).putExtra("riskLevel", "HIGH");
        LocalBroadcastManager.getInstance(app).sendBroadcast(i);
        shown();
        assertEquals("امتیاز: 0.85", text("ETH", R.id.scoreText));
        assertEquals("مناسب خرید", text("ETH", R.id.signalText));
        assertEquals("ریسک: HIGH", text("ETH", R.id.tvRisk));
        assertEquals("در حال پایش", text("BTC", R.id.scoreText));
    }

    @Test
    public void liveButtonStartsPriceServiceOnlyWithOverlayPermission() throws Exception {
        open();
        // Services started during setup are cleared, so the null check below sees only what the
        // click started.
        shadowOf(app).clearStartedServices();
        ShadowSettings.setCanDrawOverlays(false);
        card("ETH").findViewById(R.id.live).performClick();
        // Without overlay permission the click opens the system overlay settings for this package
        // and starts no service.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(null, shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        card("ETH").findViewById(R.id.live).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // With permission the click starts PriceService and passes the full market symbol, not the
        // card label.
        assertEquals(PriceService.class.getName(), started.getComponent().getClassName());
        assertEquals("ETHIRT", started.getStringExtra("symbol"));
    }
}
