/*
 * Shows favorite symbols in a CandleAdapter fed by the activity-scoped MarketViewModel. The
 * favorites LiveData decides which symbols the adapter holds. The stats, candles and trades
 * LiveData are merged in only for symbols already present, so data for other symbols is skipped. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, pushes a per-symbol
 * signal, score and risk from UPDATE_SCORE intents. A menu tied to the view's lifetime re-sorts
 * the held symbols by one of four criteria, each flipping its own direction, and row buttons open
 * a trades dialog or start PriceService once overlay permission is granted.
 */
package ir.brivato.seyad.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.R;
import ir.brivato.seyad.adaptor.CandleAdapter;
import ir.brivato.seyad.adaptor.TradesAdapter;
import ir.brivato.seyad.model.MarketStats;
import ir.brivato.seyad.model.SymbolModel;
import ir.brivato.seyad.model.TradeResponse;
import ir.brivato.seyad.service.PriceService;
import ir.brivato.seyad.tools.SignalCalculator;
import ir.brivato.seyad.viewModel.MarketViewModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FragmentFavorites extends Fragment {


    private CandleAdapter adapter;
    private MarketViewModel viewModel;
    /**
     * Each flag is flipped before its sort runs, so the first tap sorts latest, day change and
     * volume descending, and last trade time ascending.
     */
    private boolean latestAsc = true;
    private boolean dayChangeAsc = true;
    private boolean volumeAsc = true;
    private boolean lastTradeAsc = false;
    /**
     * Name of the criterion last chosen from the menu, starting at lastTradeTime.
     */
    private String sort = "lastTradeTime";
    RecyclerView recycler;
    /**
     * Main-thread handler used to hand the sorted list to the adapter.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Lives as long as the fragment, not its view, matching the onCreate and onDestroy
     * registration pair.
     */
    private final BroadcastReceiver scoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String symbol = intent.getStringExtra("symbol");
            // A missing score reads as 0.
            double score = intent.getDoubleExtra("score", 0);
            String signalName = intent.getStringExtra("signal");
            String riskLevel = intent.getStringExtra("riskLevel");
            // The signal extra must name a SignalType constant; valueOf throws otherwise,
            // including when the extra is absent.
            SignalCalculator.SignalType signal = SignalCalculator.SignalType.valueOf(signalName);

            // به‌روزرسانی آداپتور
            adapter.updateSignal(symbol, signal);
            adapter.updateScore(symbol, score);
            adapter.updateRisk(symbol, riskLevel);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        recycler = view.findViewById(R.id.recyclerr);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // ایجاد آداپتور خالی در ابتدا
        adapter = new CandleAdapter(new HashMap<>());
        recycler.setAdapter(adapter);

        // ViewModel
        viewModel = new ViewModelProvider(requireActivity()).get(MarketViewModel.class);
        // Reloads the saved favorites before the observers below attach.
        viewModel.loadFavoritesFromPref();

        // observe کردن لیست نمادها
        viewModel.getFavorites().observe(getViewLifecycleOwner(), symbols -> {
            // وقتی لیست آماده شد → فقط آداپتور رو ست کن
            adapter.setSymbols(symbols);
        });

        // observe کردن داده‌ها
        viewModel.getAllSymbols().observe(getViewLifecycleOwner(), stats -> {
            // Each emission walks the full stats list; entries for symbols not in the adapter,
            // including any that arrive before favorites are set, are ignored.
            for (MarketStats s : stats) {
                if (adapter.getSymbols().contains(s.getSymbol())) {
                    adapter.updateMarketStats(s.getSymbol(), s);
                }
            }
        });


        viewModel.getAllCandles().observe(getViewLifecycleOwner(), candles -> {
            // Iterates the adapter's symbols and takes only those with a key in the candle map;
            // symbols missing from the map are not touched by this pass.
            for (String symbol : adapter.getSymbols()) {
                if (candles.containsKey(symbol)) {
                    adapter.updateCandle(symbol, candles.get(symbol));
                }
            }
        });


        // Same pattern as for candles, keyed by symbol.
        viewModel.getAllTrades().observe(getViewLifecycleOwner(), trades -> {
            for (String symbol : adapter.getSymbols()) {
                if (trades.containsKey(symbol)) {
                    adapter.updateTrades(symbol, trades.get(symbol));
                }
            }
        });

        adapter.setOnTradeClickListener((symbol, position) -> {
            // The trade response is read back from the adapter; nothing opens when none is stored
            // for that symbol yet.
            TradeResponse tradeResponse = adapter.getTradeResponse(symbol);
            if (tradeResponse != null) {
                showTradesDialog(tradeResponse.getTrades(), symbol);
            }
        });

        adapter.setOnItemButtonClickListener(symbol -> {
            // Without overlay permission the service is not started; the user is sent to a
            // settings screen instead and must tap again after granting it.
            if (Settings.canDrawOverlays(requireContext())) {
                startPriceService(symbol);
            } else {
                openOverlaySettings(requireContext());
            }
        });

        return view;
    }

    /**
     * Guards against a detached fragment twice: a null context returns early, and isAdded must
     * still be true before starting. The symbol travels as the "symbol" extra.
     */
    private void startPriceService(String symbol) {
        Context context = getContext();
        if (context == null) return;
        Intent intent = new Intent(context, PriceService.class);
        intent.putExtra("symbol", symbol);

        if (isAdded()) {
            ContextCompat.startForegroundService(context, intent);
        }
    }


    /**
     * Builds a one-off dialog listing the given trades for one symbol in a TradesAdapter.
     */
    private void showTradesDialog(List<TradeResponse.Trade> trades, String symbol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_trades, null);

        TextView title = dialogView.findViewById(R.id.dialogSymbol);
        // Drops the last three characters, so BTCIRT becomes BTC; the symbol needs at least three
        // characters.
        title.setText(symbol.substring(0, symbol.length() - 3));

        RecyclerView rv = dialogView.findViewById(R.id.tradesRecycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(new TradesAdapter(trades, symbol));

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // A transparent window lets the layout's own background show instead of the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering with the view lifecycle owner removes the menu when the view is destroyed,
        // so it is not added twice after the view is recreated.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.sort_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_sort_latest) {
                    // Each branch flips its flag, sorts, then records the criterion; returning
                    // true marks the item handled, and false leaves it to other providers.
                    latestAsc = !latestAsc;
                    sortSymbols("latest", latestAsc);
                    sort = "latest";
                    return true;
                } else if (itemId == R.id.action_sort_dayChange) {
                    dayChangeAsc = !dayChangeAsc;
                    sortSymbols("dayChange", dayChangeAsc);
                    sort = "dayChange";
                    return true;
                } else if (itemId == R.id.action_sort_volume) {
                    volumeAsc = !volumeAsc;
                    sortSymbols("volumeDst", volumeAsc);
                    sort = "volumeDst";
                    return true;
                } else if (itemId == R.id.action_sort_lastTrade) {
                    lastTradeAsc = !lastTradeAsc;
                    sortSymbols("lastTradeTime", lastTradeAsc);
                    sort = "lastTradeTime";
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner());
    }

    private void sortSymbols(String criteria, boolean ascending) {
        // Sorted on a copy so the adapter's own list is not reordered in place before setSymbols.
        List<String> symbols = new ArrayList<>(adapter.getSymbols());
        Comparator<String> comparator;

        switch (criteria) {
            case "latest":
                // Symbols without stats score 0.0, so they sort first when ascending and last when
                // descending, and they tie with any real value of 0.
                comparator = Comparator.comparingDouble(symbol -> {
                    MarketStats stats = adapter.getMarketStats(symbol);
                    return stats != null ? stats.getLatest() : 0.0;
                });
                break;

            case "dayChange":
                comparator = Comparator.comparingDouble(symbol -> {
                    MarketStats stats = adapter.getMarketStats(symbol);
                    return stats != null ? stats.getDayChange() : 0.0;
                });
                break;

            case "volumeDst":
                comparator = Comparator.comparingDouble(symbol -> {
                    MarketStats stats = adapter.getMarketStats(symbol);
                    return stats != null ? stats.getVolumeDst() : 0.0;
                });

                break;

            case "lastTradeTime":
                // Sorts on lastTrade.getTime(), using 0 when the model or its last trade is
                // missing, which places such symbols among the oldest.
                comparator = Comparator.comparingLong(symbol -> {
                    SymbolModel model = adapter.getSymbolModel(symbol);
                    return (model != null && model.lastTrade != null)
                            ? model.lastTrade.getTime()
                            : 0L;
                });
                break;

            // Any unknown criterion sorts like latest.
            default:
                comparator = Comparator.comparingDouble(symbol -> {
                    MarketStats stats = adapter.getMarketStats(symbol);
                    return stats != null ? stats.getLatest() : 0.0;
                });
                break;
        }

        // Ties still compare equal after reversal, and List.sort is stable, so tied symbols keep
        // their current relative order in both directions.
        if (!ascending) comparator = comparator.reversed();
        symbols.sort(comparator);

        // Posted to the main looper so the adapter changes on the UI thread after the current menu
        // callback returns.
        ui.post(() -> adapter.setSymbols(symbols));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the receiver stops getting updates once the
        // fragment is gone.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(scoreReceiver);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens only for the UPDATE_SCORE action on the app-local broadcast manager, not for
        // system broadcasts.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(scoreReceiver, new IntentFilter("UPDATE_SCORE"));
    }


    /**
     * Tries a series of settings screens in order, and the first one that starts without throwing
     * ends the method. startActivity throws when no activity handles an intent, which moves on to
     * the next candidate. If all of them fail, only stack traces are printed and the user sees
     * nothing.
     */
    private void openOverlaySettings(Context context) {
        String packageName = context.getPackageName();
        try {
            // The platform's overlay-permission screen, scoped to this package by the package:
            // URI.
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + packageName));
            // NEW_TASK lets the start succeed from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Device-specific permission screens follow, each an explicit component that exists
            // only on some devices.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ۳. هواوی (Huawei)
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ۴. سامسونگ (Samsung)
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.samsung.android.permissioncontroller",
                    "com.samsung.android.permissioncontroller.app.ui.SpecialAppAccessActivity"));
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ۵. ColorOS
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"));
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ۶. در نهایت fallback عمومی
        try {
            // The last resort is this app's details page, from which the user can reach its
            // permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
