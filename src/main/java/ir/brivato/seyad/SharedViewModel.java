/*
 * Holds the selected symbol as observable state; selectSymbol stores it and getSelectedSymbol
 * hands observers a read-only view.
 */
package ir.brivato.seyad;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {
    private final MutableLiveData<String> selectedSymbol = new MutableLiveData<>();

    public void selectSymbol(String symbol) {
        // LiveData.setValue must run on the main thread.
        selectedSymbol.setValue(symbol); // مقدار جدید
    }

    public LiveData<String> getSelectedSymbol() {
        return selectedSymbol;
    }
}
