/*
 * Builds the currency screen that configures and drives a MarketMonitorManager. onCreateView
 * restores the saved threshold and special-alert price from SharedPref into their inputs and
 * starts MarketMonitorService as a foreground service. It then creates the manager over the two
 * RecyclerViews, the activity's ViewPager2 and this fragment, and starts monitoring. Buttons push
 * a new threshold, a special price alert with direction and sound, or a sound toggle to the
 * manager, and the first two are also persisted. The spinner shows AllNameCoine.SYMBOLS with a
 * trailing IRT removed but maps each position back to the full symbol, which is saved under
 * "symbol" and passed to setSpecialSymbol; selectSymbolInSpinner lets the manager move that
 * selection.
 */
package ir.brivato.seyad.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ir.brivato.seyad.AllNameCoine;
import ir.brivato.seyad.MarketMonitorManager;
import ir.brivato.seyad.MarketMonitorService;
import ir.brivato.seyad.R;
import ir.brivato.seyad.SymbolSelector;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Passed as the SymbolSelector when the manager is built, so the manager can call back into
 * selectSymbolInSpinner.
 */
public class FragmentCurrency extends Fragment implements SymbolSelector {

    Spinner symbolSelector;
    RecyclerView growthList, dropList;
    MarketMonitorManager monitorManager;
    /**
     * Full symbol, IRT suffix included, from the last spinner selection.
     */
    String selectedSymbol;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_currency, container, false);
        // Must run before the SharedPref reads that follow.
        SharedPref.init(getActivity());
        growthList = view.findViewById(R.id.growthList);
        dropList = view.findViewById(R.id.dropList);;
        growthList.setLayoutManager(new LinearLayoutManager(getActivity()));
        dropList.setLayoutManager(new LinearLayoutManager(getActivity()));


        EditText thresholdInput = view.findViewById(R.id.thresholdInput);
        EditText customBoyInput = view.findViewById(R.id.idcustomBoy);
        Button setThresholdButton = view.findViewById(R.id.setThresholdButton);
        // Falls back to 2.0f when nothing is saved, so the field first shows "2.0".
        thresholdInput.setText(String.valueOf(SharedPref.read("thresholdPercent", 2.0f)));

        Intent serviceIntent = new Intent(getActivity(), MarketMonitorService.class);
        ContextCompat.startForegroundService(getActivity(), serviceIntent);

        // Looked up in the hosting activity's layout, not this fragment's; requireActivity throws
        // if the fragment is detached.
        ViewPager2 viewPager = requireActivity().findViewById(R.id.viewPager);
        monitorManager = new MarketMonitorManager(getActivity(), viewPager, requireActivity(), growthList, dropList, this);


        EditText customBoyEdit = view.findViewById(R.id.idcustomBoy);
        Button buttonSetting = view.findViewById(R.id.run);
        RadioGroup alertDirectionGroup = view.findViewById(R.id.alertDirectionGroup);

        // Shows "0" when no special price has been saved.
        customBoyEdit.setText(SharedPref.read(SharedPref.priceAlertBayKhas, String.valueOf(0)));
        // Sets the special price alert of the symbol saved under "symbol", the one the monitor
        // checks against its alert.
        buttonSetting.setOnClickListener(v -> {
            try {
                // Empty or non-numeric text throws NumberFormatException, handled below with a
                // toast, and then nothing is set or saved.
                double price = Double.parseDouble(customBoyEdit.getText().toString());
                // Any checked id other than radioBelow, including none checked, selects ABOVE.
                MarketMonitorManager.AlertDirection direction = alertDirectionGroup.getCheckedRadioButtonId() == R.id.radioBelow
                        ? MarketMonitorManager.AlertDirection.BELOW : MarketMonitorManager.AlertDirection.ABOVE;
                monitorManager.setPriceAlert(SharedPref.read("symbol", "BTCIRT"), price, direction,
                        MediaPlayer.create(getActivity(), R.raw.ring));
                // Saved only after parsing succeeds, and saved as the typed text, so the field
                // reloads exactly what the user entered.
                SharedPref.write(SharedPref.priceAlertBayKhas, customBoyEdit.getText().toString());
                Toast.makeText(getActivity(), "هشدار خاص تنظیم شد: " + price, Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "مقدار نامعتبر!", Toast.LENGTH_SHORT).show();
            }
        });
        setThresholdButton.setOnClickListener(v -> {
            String input = thresholdInput.getText().toString();
            try {
                double value = Double.parseDouble(input);
                // Applied to the running manager first, then stored as a float to match the float
                // read earlier; invalid input reaches neither.
                monitorManager.setThresholdPercent(value);
                // ذخیره در SharedPref
                SharedPref.write("thresholdPercent", (float) value);

                Toast.makeText(getActivity(), "آستانه هشدار تنظیم شد: " + value + "%", Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "مقدار نامعتبر!", Toast.LENGTH_SHORT).show();
            }

        });
        // Started once per view creation, after the manager exists and before the sound and
        // spinner controls are wired.
        monitorManager.startMonitoring();
        Button toggleSound = view.findViewById(R.id.toggleSound);

        // The label reflects the state after the switch; its first text comes from the layout.
        toggleSound.setOnClickListener(v -> {
            if (monitorManager.isSoundEnabled()) {
                monitorManager.disableSound();
                toggleSound.setText("🔇 هشدار غیرفعال");
            } else {
                monitorManager.enableSound();
                toggleSound.setText("🔔 هشدار فعال");
            }
        });

        symbolSelector = view.findViewById(R.id.symbolSelector);

        // تنظیم Adapter برای Spinner
        List<String> symbolList = Arrays.asList(AllNameCoine.SYMBOLS);

// تبدیل symbol ها برای نمایش در Spinner
        List<String> displaySymbolList = new ArrayList<>();
        for (String symbol : symbolList) {
            // For example BTCIRT is shown as BTC; symbols without that suffix are shown unchanged.
            if (symbol.endsWith("IRT")) {
                displaySymbolList.add(symbol.substring(0, symbol.length() - 3));
            } else {
                displaySymbolList.add(symbol);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, displaySymbolList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        symbolSelector.setAdapter(adapter);

// انتخاب خودکار از SharedPref
        String savedSymbol = SharedPref.read("symbol", "BTCIRT");
        // Stripped the same way so the saved full symbol matches its display entry; when it is not
        // found, the spinner keeps its default position.
        String displaySavedSymbol = savedSymbol.endsWith("IRT") ? savedSymbol.substring(0, savedSymbol.length() - 3) : savedSymbol;
        int index = displaySymbolList.indexOf(displaySavedSymbol);
        if (index >= 0) symbolSelector.setSelection(index);

// Listener برای تغییر انتخاب
        symbolSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the full-name list, not the displayed one, so the stored and forwarded
                // symbol keeps its IRT suffix.
                selectedSymbol = symbolList.get(position);
                monitorManager.setSpecialSymbol(selectedSymbol);
                SharedPref.write("symbol", selectedSymbol);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // هیچ اقدامی نیاز نیست
            }
        });


        return view;
    }

    @Override
    public void selectSymbolInSpinner(String symbol) {
        // Expects the full symbol, such as BTCIRT; a stripped name finds no index and leaves the
        // selection unchanged. The index fits the spinner because both lists share the same order.
        int index = Arrays.asList(AllNameCoine.SYMBOLS).indexOf(symbol);
        if (index >= 0) {
            symbolSelector.setSelection(index);
        }
    }


}
