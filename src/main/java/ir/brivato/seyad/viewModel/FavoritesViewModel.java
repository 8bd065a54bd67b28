/*
 * Holds the favourite symbols as LiveData, seeded from SharedPref when constructed, and mirrors
 * every add or remove into the stored list. Each edit copies the current list, changes the copy
 * and publishes it, so observers always receive a new list instance.
 */
package ir.brivato.seyad.viewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;

public class FavoritesViewModel extends ViewModel {
    private final MutableLiveData<List<String>> favorites = new MutableLiveData<>();

    public FavoritesViewModel() {
        List<String> loadedFavorites = SharedPref.readList(SharedPref.favorites);
        // A missing stored list becomes an empty one, so observers never see null.
        if (loadedFavorites == null) {
            loadedFavorites = new ArrayList<>();
        }
        favorites.setValue(loadedFavorites);
    }

    public LiveData<List<String>> getFavorites() {
        return favorites;
    }

    public void addFavorite(String symbol) {
        // Duplicates are ignored. A new symbol is appended at the end, matching addToListEnd, so
        // the memory and stored orders agree. setValue must run on the main thread.
        List<String> currentList = new ArrayList<>(favorites.getValue() == null ? new ArrayList<>() : favorites.getValue());
        if (!currentList.contains(symbol)) {
            currentList.add(symbol);
            favorites.setValue(currentList);
            SharedPref.addToListEnd(SharedPref.favorites, symbol);
        }
    }

    public void removeFavorite(String symbol) {
        List<String> currentList = new ArrayList<>(favorites.getValue() == null ? new ArrayList<>() : favorites.getValue());
        // The store is touched only when the symbol was actually present.
        if (currentList.remove(symbol)) {
            favorites.setValue(currentList);
            SharedPref.removeFromList(SharedPref.favorites, symbol);
        }
    }
}
