/*
 * Checks SharedPref's list and map helpers, ConfigReader's double storage and the favourites
 * handling of MarketViewModel and FavoritesViewModel by writing through each one and reading the
 * stored result back. Each test relies on its keys starting unset, as the opening empty checks
 * show. The view-model tests also read SharedPref.favorites directly, so what a view model holds
 * is compared with what it persisted.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.brivato.seyad.tools.ConfigReader;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.viewModel.FavoritesViewModel;
import ir.brivato.seyad.viewModel.MarketViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrefsTest extends AppTest {

    @Test
    public void sharedPrefListsKeepOrderWithoutDuplicates() {
        assertTrue(SharedPref.isListEmpty("L"));
        SharedPref.addToListEnd("L", "a");
        SharedPref.addToListEnd("L", "b");
        SharedPref.addToListStart("L", "c");
        // Adding an item that is already present changes nothing at either end: a is not moved to
        // the end here, and b is not moved to the front on the next line, which is why the list
        // reads c, a, b.
        SharedPref.addToListEnd("L", "a");
        SharedPref.addToListStart("L", "b");
        assertEquals(List.of("c", "a", "b"), SharedPref.readList("L"));
        assertTrue(SharedPref.containsInList("L", "a"));
        SharedPref.removeFromList("L", "a");
        assertEquals(List.of("c", "b"), SharedPref.readList("L", String[].class));
        assertFalse(SharedPref.containsInList("L", "a"));
        // Writing an empty list counts as empty, the same as a key that was never written.
        SharedPref.writeList("L", new ArrayList<String>());
        assertTrue(SharedPref.isListEmpty("L"));
    }

    @Test
    public void sharedPrefMapsAddUpdateOrderAndRemove() {
        assertTrue(SharedPref.isMapEmpty("M"));
        assertNull(SharedPref.readFromMap("M", "k"));
        SharedPref.addToMap("M", "k", "1");
        // addOrUpdateInMap replaces k's value 1 with 2 and adds j, so two entries exist until k is
        // removed, which leaves the size of 1 checked below.
        SharedPref.addOrUpdateInMap("M", "k", "2");
        SharedPref.addOrUpdateInMap("M", "j", "3");
        assertEquals("2", SharedPref.readFromMap("M", "k"));
        assertTrue(SharedPref.containsKeyInMap("M", "j"));
        SharedPref.removeFromMap("M", "k");
        assertFalse(SharedPref.containsKeyInMap("M", "k"));
        assertEquals(1, SharedPref.readMap("M").size());
        SharedPref.removeMap("M");
        assertTrue(SharedPref.isMapEmpty("M"));

        SharedPref.addToMapStart("O", "a", "1");
        SharedPref.addToMapStart("O", "b", "2");
        // Re-adding a through addToMapStart moves it to the front with its new value: {a=1}, then
        // {b=2, a=1}, then {a=3, b=2}.
        SharedPref.addToMapStart("O", "a", "3");
        assertEquals("{a=3, b=2}", SharedPref.readMap("O").toString());
    }

    @Test
    public void configReaderKeepsDoublesExactly() {
        assertEquals(1.5, ConfigReader.getDouble(app, "x", 1.5), 0);
        ConfigReader.setDouble(app, "x", 0.1 + 0.2);
        // A delta of 0 demands the exact double 0.1 + 0.2, which a round trip through float would
        // not give back, so the value is stored at full double precision.
        assertEquals(0.1 + 0.2, ConfigReader.getDouble(app, "x", 1.5), 0);
    }

    @Test
    public void marketViewModelPutsNewFavouritesFirstAndPersistsThem() {
        SharedPref.writeList(SharedPref.favorites, List.of("BTCIRT"));
        MarketViewModel vm = new MarketViewModel();
        vm.loadFavoritesFromPref();
        vm.addFavorite("ETHIRT");
        // The new symbol goes in front of the stored one, and re-adding BTCIRT leaves the order as
        // it is; the list in SharedPref matches after each change.
        vm.addFavorite("BTCIRT");
        assertEquals(List.of("ETHIRT", "BTCIRT"), vm.getFavorites().getValue());
        assertEquals(List.of("ETHIRT", "BTCIRT"), SharedPref.readList(SharedPref.favorites));
        vm.removeFavorite("BTCIRT");
        assertEquals(List.of("ETHIRT"), vm.getFavorites().getValue());
        assertEquals(List.of("ETHIRT"), SharedPref.readList(SharedPref.favorites));
    }

    @Test
    public void favoritesViewModelLoadsAppendsAndPersists() {
        SharedPref.writeList(SharedPref.favorites, List.of("BTCIRT"));
        FavoritesViewModel vm = new FavoritesViewModel();
        vm.addFavorite("ETHIRT");
        // FavoritesViewModel reads BTCIRT from preferences when it is built and appends new
        // symbols after it, giving BTCIRT, ETHIRT; the duplicate is ignored.
        vm.addFavorite("BTCIRT");
        assertEquals(List.of("BTCIRT", "ETHIRT"), vm.getFavorites().getValue());
        vm.removeFavorite("BTCIRT");
        vm.removeFavorite("XRPIRT");
        assertEquals(List.of("ETHIRT"), vm.getFavorites().getValue());
        // A fresh instance that reads only ETHIRT shows that the removal was persisted, and that
        // removing the absent XRPIRT changed nothing.
        assertEquals(List.of("ETHIRT"), new FavoritesViewModel().getFavorites().getValue());
    }
}
