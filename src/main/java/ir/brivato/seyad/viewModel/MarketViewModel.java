/*
 * Shared state for market screens: symbol stats, per-symbol candle and trade maps, and favourite
 * symbols, each exposed read-only as LiveData. Every update builds a fresh map or list and calls
 * setValue, so updates must run on the main thread and observers get a new object each time.
 * Favourites start empty and are filled from SharedPref only when loadFavoritesFromPref is called.
 * Add and remove mirror each change into SharedPref.
 */
package ir.brivato.seyad.viewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ir.brivato.seyad.CandleResponse;
import ir.brivato.seyad.model.MarketStats;
import ir.brivato.seyad.model.TradeResponse;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketViewModel extends ViewModel {
    private final MutableLiveData<List<MarketStats>> allSymbols = new MutableLiveData<>();
    private final MutableLiveData<Map<String, CandleResponse>> allCandles = new MutableLiveData<>(new HashMap<>());
    private final MutableLiveData<Map<String, TradeResponse>> allTrades = new MutableLiveData<>(new HashMap<>());
    private final MutableLiveData<List<String>> favorites = new MutableLiveData<>(new ArrayList<>());

    public LiveData<List<MarketStats>> getAllSymbols() { return allSymbols; }
    public LiveData<Map<String, CandleResponse>> getAllCandles() { return allCandles; }
    public LiveData<Map<String, TradeResponse>> getAllTrades() { return allTrades; }
    public LiveData<List<String>> getFavorites() { return favorites; }


    /**
     * Returns null both when no trade is stored for the symbol and when the stored value itself is
     * null.
     */
    public TradeResponse getTradeResponse(final String symbol) {
        final Map<String, TradeResponse> currentTrades = allTrades.getValue();
        if (currentTrades != null && currentTrades.containsKey(symbol)) {
            return currentTrades.get(symbol);
        }
        return null;
    }

    public void updateSymbols(List<MarketStats> symbols) {
        allSymbols.setValue(symbols);
    }

    public void updateCandle(String symbol, CandleResponse candle) {
        // The copy constructor relies on the map being initialised non-null in its field. put
        // replaces any earlier candle for the same symbol.
        Map<String, CandleResponse> currentCandles = new HashMap<>(allCandles.getValue());
        currentCandles.put(symbol, candle);
        allCandles.setValue(currentCandles);
    }

    public void updateTrades(String symbol, TradeResponse trade) {
        Map<String, TradeResponse> currentTrades = new HashMap<>(allTrades.getValue());
        currentTrades.put(symbol, trade);
        allTrades.setValue(currentTrades);
    }

    public void addFavorite(String symbol) {
        List<String> currentList = new ArrayList<>(favorites.getValue() == null ? new ArrayList<>() : favorites.getValue());
        if (!currentList.contains(symbol)) {
            // Unlike FavoritesViewModel, new favourites go to the front here, and into the start
            // of the stored list, so the newest appears first.
            currentList.add(0, symbol);
            favorites.setValue(currentList);
            SharedPref.addToListStart(SharedPref.favorites, symbol);
        }
    }

    public void removeFavorite(String symbol) {
        List<String> currentList = new ArrayList<>(favorites.getValue() == null ? new ArrayList<>() : favorites.getValue());
        if (currentList.remove(symbol)) {
            favorites.setValue(currentList);
            SharedPref.removeFromList(SharedPref.favorites, symbol);
        }
    }

    /**
     * Replaces the in-memory list wholesale, discarding unsaved order. A missing stored list
     * becomes empty rather than null.
     */
    public void loadFavoritesFromPref() {
        List<String> loadedFavorites = SharedPref.readList(SharedPref.favorites);
        if (loadedFavorites == null) {
            loadedFavorites = new ArrayList<>();
        }
        favorites.setValue(loadedFavorites);
    }
}
