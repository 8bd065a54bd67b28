/*
 * Shows a live, sortable list of exchange trading pairs and keeps it current from the exchange's
 * public REST API. The symbol list comes from the order-book endpoint and is saved to
 * SymbolRepository. It is then read back, filtered by quote market (ALL, IRT or USDT), and for
 * each symbol the market stats, candles and recent trades are fetched through Volley into one
 * SymbolModel in a map the CandleAdapter was built with. Sorting copies the adapter's order,
 * compares by the chosen field and posts the result back on the main looper, with short debounce
 * delays so that a burst of responses leads to one re-sort. The sort column, its direction and the
 * market filter persist in SharedPref and are restored when the view is built. The fragment also
 * starts foreground services after notification and overlay permission checks, receives score
 * broadcasts for its rows, and can open a draggable overlay for editing score weights.
 */
package ir.brivato.seyad.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.button.MaterialButton;

import ir.brivato.seyad.CandleResponse;
import ir.brivato.seyad.R;
import ir.brivato.seyad.adaptor.CandleAdapter;
import ir.brivato.seyad.adaptor.TradesAdapter;
import ir.brivato.seyad.database.SymbolEntity;
import ir.brivato.seyad.database.SymbolRepository;
import ir.brivato.seyad.model.MarketStats;
import ir.brivato.seyad.model.SymbolModel;
import ir.brivato.seyad.model.TradeResponse;
import ir.brivato.seyad.service.GrowthDetectionService;
import ir.brivato.seyad.service.PriceAlertService;
import ir.brivato.seyad.service.PriceService;
import ir.brivato.seyad.tools.IOSDialog;
import ir.brivato.seyad.tools.NotificationHelperDialog;
import ir.brivato.seyad.tools.PermissionManager;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.SignalCalculator;
import ir.brivato.seyad.tools.VolleySingleton;
import ir.brivato.seyad.viewModel.MarketViewModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnables posted on ui, mainHandler and mainTimer all run on the main looper, so the sort and
 * refresh callbacks below never run at the same time as the click handlers.
 */
public class FragmentVIP extends Fragment {
    /**
     * Two worker threads: getServer issues its requests here, and fetchAllSymbols saves the symbol
     * list here before filtering. The pool is shut down in onDestroy, after which execute throws
     * RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String VOLLEY_TAG = "FragmentVIP";
    /**
     * One SymbolModel per symbol, filled in piece by piece (stats, candle, trades) by the fetchers
     * through getOrCreate. The adapter is constructed with this same map, and sortSymbols reads
     * the models back through the adapter.
     */
    private final Map<String, SymbolModel> data = new HashMap<>();
    private WebSocket tradesSocket;
    RecyclerView recycler;
    private MarketViewModel viewModel;
    private CandleAdapter adapter;
    /**
     * The repeating refresh built by startAutoRefresh. It is kept in a field so it can be removed
     * before a new loop starts and again in onDestroy.
     */
    private Runnable refreshRunnable;
    /**
     * The pending debounced sort. requestSortDebounced replaces it on every call, so only the
     * latest request survives the 200 ms wait.
     */
    private Runnable sortRunnable;
    ImageView liveAll;
    TextView symbolCountText;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Twenty seconds, the length of the countdown in startAutoFill.
     */
    private static final long DURATION_MS = 20_000;
    ImageView searchViewBut, searchViewClose;
    LinearLayout arzSearch;
    private final Handler mainTimer = new Handler(Looper.getMainLooper());
    TextView btnSortScore, btnSortPrice, btnSortDayChange, btnSortVolume, btnSortLastTrade, btnSortName;
    TextView   btnFilterAll, btnFilterIRT, btnFilterUSDT;
    /**
     * Offset from the finger's raw screen position to the overlay window's position. It is
     * captured on ACTION_DOWN and added back on each ACTION_MOVE.
     */
    private float dX, dY;
    private int lastAction;
    TextView testRosht;
    SearchView searchText;
    /**
     * Symbols split by quote suffix: names ending in IRT go to symbolsIRT, names ending in USDT go
     * to symbolsUSDT, and others go to neither. Both lists are rebuilt by startAutoRefresh and
     * fetchAllSymbols.
     */
    List<String> symbolsIRT = new ArrayList<>();
    List<String> symbolsUSDT = new ArrayList<>();
    /**
     * Each sort column has its own direction flag. A button toggles its flag and copies it into
     * sortAscending before sorting.
     */
    boolean sortAscPrice = true, sortAscDayChange = true, sortAscVolume = true, sortAscScore = true, sortAscLastTrade = true, sortAscName = true;

    /**
     * The list on screen. fetchAllSymbols and applyFilter refill it in place rather than replacing
     * it. Since startAutoRefresh holds this same object, each refresh snapshot sees the latest
     * refill.
     */
    List<String> symbols = new ArrayList<>();
    boolean sortAsc = true;
    /**
     * Delay of the refresh loop: 5000 ms until the first repeat runs, then raised to 20000 ms for
     * the rest of the fragment's life.
     */
    private int refreshInterval = 5000; // 5 ثانیه
    private RequestQueue requestQueue;
    /**
     * Receives UPDATE_SCORE local broadcasts, registered in onCreate, and pushes the symbol's
     * signal, score and risk level into the adapter.
     */
    private final BroadcastReceiver scoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String symbol = intent.getStringExtra("symbol");
            double score = intent.getDoubleExtra("score", 0);
            String signalStr = intent.getStringExtra("signal");
            float riskScore = intent.getFloatExtra("riskScore", 0);
            String riskLevel = intent.getStringExtra("riskLevel");
            // The signal extra must be the exact name of a SignalType constant. valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            adapter.updateSignal(symbol, SignalCalculator.SignalType.valueOf(signalStr));
            adapter.updateScore(symbol, score);
            adapter.updateRisk(symbol, riskLevel);
        }
    };
    /**
     * Active sort field: latest, dayChange, volumeDst, score, lastTradeTime or name. Any other
     * value makes sortSymbols fall back to last price.
     */
    private String sort = "lastTradeTime";
    /**
     * Active market filter: ALL, IRT or USDT.
     */
    private String coin = "ALL";
    /**
     * Direction used by the automatic re-sorts that responses trigger. The click handlers copy the
     * column's own flag into it.
     */
    private boolean sortAscending = false;
    /**
     * Number of requests begun through showLoading and not yet ended through hideLoading.
     */
    private int activeRequests = 0;
    /**
     * Set while getServer is issuing a round of requests, so an overlapping call returns at once.
     */
    private boolean isRefreshing = false;
    EditText etTrend, etMA, etVolume, etOB, etBreak, etThreshold;
    private View floatingConfigView;
    private OkHttpClient wsClient = new OkHttpClient();
    MaterialButton btnGrowthService;
    private Runnable mainLoop;
    private Runnable statsTask;
    private Runnable tradesTask;
    private Runnable candleTask;
    /**
     * Set by markSortDirty and cleared by the sort task it schedules, so a task that fires runs
     * the sort once.
     */
    private boolean sortDirty = false;
    private Runnable sortTask;
    /**
     * Returns the model for a symbol, creating and storing an empty SymbolModel on first use.
     * Stats, candles and trades that arrive at different times therefore end up in one object.
     */
    private SymbolModel getOrCreate(String symbol) {
        SymbolModel m = data.get(symbol);
        if (m == null) {
            m = new SymbolModel(symbol);
            data.put(symbol, m);
        }
        return m;
    }
    // Launcher برای نمایش Overlay
    private final ActivityResultLauncher<Intent> overlayPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The result code is not used. The overlay permission is checked again
                        // after the settings screen closes: if granted the growth service starts,
                        // and if refused a dialog explains how to enable it.
                        if (Settings.canDrawOverlays(requireContext())) {
                            startGrowthService(requireContext());
                        } else {
                            showPermissionSettingsDialog("برای نمایش پنجره شناور، باید دسترسی نمایش روی برنامه‌ها فعال باشد.");
                        }
                    }
            );
    /**
     * Registered, like the launcher above, during construction, which registerForActivityResult
     * requires before the fragment is created. A grant leads to checkOverlayAndStartService, which
     * may launch the overlay launcher, so the chain runs notification, then overlay, then service
     * start.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            checkOverlayAndStartService();
                        } else {
                            showPermissionSettingsDialog("برای نمایش هشدار رشد، باید دسترسی نوتیفیکیشن فعال باشد.");
                        }
                    }
            );

    /**
     * Builds the view and wires its state in this order: adapter on the shared map, refresh loop
     * over the still-empty symbols list, symbol fetch, restore of sort and filter from SharedPref,
     * click handlers, first sort. The restore switches come after every button is found, because
     * they and resetAllButtons write to all of them.
     */
    @SuppressLint({"CutPasteId", "ResourceAsColor", "UseSwitchCompatOrMaterialCode"})
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_vip, container, false);
        requestQueue = VolleySingleton.getInstance(requireActivity()).getRequestQueue();
        SharedPref.init(getActivity());
        recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CandleAdapter(data);
        recycler.setAdapter(adapter);

        // The loop keeps a reference to symbols, which is still empty on the first build. Its
        // first round queues the market-stats request but no per-symbol requests. Later rounds
        // pick up the symbols once fetchAllSymbols or applyFilter has filled the list.
        startAutoRefresh(symbols);
        Log.d("onCreateView", String.valueOf(symbols.size()));
        adapter.setSymbols(symbols);
        viewModel = new ViewModelProvider(requireActivity()).get(MarketViewModel.class);
        // Requests the full symbol list. When it arrives it is saved, then narrowed by
        // applyFilter(coin) to the stored market.
        fetchAllSymbols();
        startAutoFill();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        HorizontalScrollView horizontalScrollView = view.findViewById(R.id.HorizontalScrollView);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        autoStartPriceAlertService(requireContext());
        // Restores the saved sort field, direction and market. The defaults are lastTradeTime
        // descending over all markets.
        sort = SharedPref.read(SharedPref.sortField, "lastTradeTime");
        sortAscending = SharedPref.read(SharedPref.sortAsc, false);
        coin = SharedPref.read(SharedPref.coinType, "ALL");
        /*********************** ثبت مقدار id های دیالوگ ***********************/
        etTrend     = view.findViewById(R.id.etTrend);
        etMA        = view.findViewById(R.id.etMA);
        etVolume    = view.findViewById(R.id.etVolume);
        etOB        = view.findViewById(R.id.etOB);
        etBreak     = view.findViewById(R.id.etBreak);
        etThreshold = view.findViewById(R.id.etThreshold);
        /*********************** ثبت مقدار id های دیالوگ پایان ***********************/
        /*********************** ثبت مقدار id ها ***********************/
        searchText = view.findViewById(R.id.searchText);
        searchViewBut = view.findViewById(R.id.searchViewBut);
        searchViewClose = view.findViewById(R.id.searchViewClose);
        arzSearch = view.findViewById(R.id.arzSearch);
        btnSortPrice = view.findViewById(R.id.btnSortPrice);
        btnSortDayChange = view.findViewById(R.id.btnSortDayChange);
        btnSortVolume = view.findViewById(R.id.btnSortVolume);
        btnSortLastTrade = view.findViewById(R.id.btnSortLastTrade);
        btnSortName = view.findViewById(R.id.btnSortName);
        btnGrowthService = view.findViewById(R.id.btnGrowthService);
        testRosht = view.findViewById(R.id.testRosht);
        btnSortScore = view.findViewById(R.id.btnSortScore);
        // The text field inside the SearchView, found through the appcompat id so that its text
        // and hint colours can be set.
        EditText searchEditText = searchText.findViewById(androidx.appcompat.R.id.search_src_text);
        int yellow = Color.YELLOW;
        searchEditText.setTextColor(yellow);
        searchEditText.setHintTextColor(Color.GRAY);
        Typeface vazir = Typeface.createFromAsset(getContext().getAssets(), "brivato_en_fa.ttf");
        /*********************** ثبت مقدار id ها پایان ***********************/
        /*********************** تنظیم الگوریتم نرم افزار ***********************/
        ViewGroup.LayoutParams arzSearchParams = arzSearch.getLayoutParams();
        // The search bar is made exactly one screen wide, so inside the horizontal strip it takes
        // up a full screen of its own.
        arzSearchParams.width = screenWidth;
        arzSearch.setLayoutParams(arzSearchParams);
        // Posted so it runs after layout, when the child and the scroll view have their measured
        // widths; read earlier, both would be 0.
        horizontalScrollView.post(() -> {
            // محتوای داخل scrollview
            View child = horizontalScrollView.getChildAt(0);
            // Distance to the right end. Example: a 1800 px child in a 1080 px view gives 720, so
            // the strip scrolls from 0 to 720 over 3 seconds.
            int maxScroll = child.getWidth() - horizontalScrollView.getWidth();

            // انیمیشن از صفر تا انتها
            ValueAnimator animator = ValueAnimator.ofInt(0, maxScroll);
            animator.setDuration(3000); // مدت زمان اسکرول (ms)
            animator.addUpdateListener(animation -> {
                horizontalScrollView.scrollTo((int) animation.getAnimatedValue(), 0);
            });
            animator.start();
        });
        // Opens search: shows the bar, expands and focuses the SearchView, and asks the input
        // method to show the keyboard for the focused field.
        searchViewBut.setOnClickListener(v -> {
            arzSearch.setVisibility(View.VISIBLE);
            searchText.setIconified(false); // SearchView باز بشه
            searchText.requestFocus();       // Focus روی EditText داخل SearchView
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchText.findFocus(), InputMethodManager.SHOW_IMPLICIT);
            }

            // After the bar is shown, the strip scrolls to its right end and then consumes every
            // touch, so it cannot be dragged away from the search bar by hand.
            horizontalScrollView.post(() -> {
                horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                horizontalScrollView.setOnTouchListener((v2, event) -> true); // بلوکه کردن لمس
            });
        });
        searchViewClose.setOnClickListener(v -> {
            arzSearch.setVisibility(View.GONE);
            // بستن SearchView
            searchText.setQuery("", false);

            // The empty query set just above fires onQueryTextChange with "". Every string
            // contains "", so the full list comes back. Then focus is dropped and the view
            // collapses.
            searchText.clearFocus();
            searchText.setIconified(true);


            // مخفی کردن کیبورد
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });
        // Sort by last price. resetAllButtons leaves this column's flag alone, so repeated taps
        // alternate direction. Coming from another column, the flag was reset to true, so the
        // first tap flips it to false and sorts descending.
        btnSortPrice.setOnClickListener(v -> {
            resetAllButtons("latest");
            sortAscPrice = !sortAscPrice;
            sort = "latest";
            sortAscending = sortAscPrice;
            sortSymbols("latest", sortAscPrice);
            // Arrow convention: ascending shows ↓ and descending shows ↑. Example: after the first
            // tap the flag is false, so the label ends in ↑.
            btnSortPrice.setText("قیمت " + (sortAscending ? "↓" : "↑"));
            btnSortPrice.setTextColor(yellow);
            SharedPref.write("sortField", sort);
            SharedPref.write("sortAsc", sortAscending);
        });
        // Same pattern for the daily change column, key dayChange.
        btnSortDayChange.setOnClickListener(v -> {
            resetAllButtons("dayChange");
            sortAscDayChange = !sortAscDayChange;
            sort = "dayChange";
            sortAscending = sortAscDayChange;
            sortSymbols("dayChange", sortAscDayChange);
            btnSortDayChange.setText("تغییر روزانه " + (sortAscending ? "↓" : "↑"));
            btnSortDayChange.setTextColor(yellow);
            SharedPref.write("sortField", sort);
            SharedPref.write("sortAsc", sortAscending);
        });
        // Same pattern for the volume column, key volumeDst.
        btnSortVolume.setOnClickListener(v -> {
            resetAllButtons("volumeDst");
            sortAscVolume = !sortAscVolume;
            sort = "volumeDst";
            sortAscending = sortAscVolume;
            sortSymbols("volumeDst", sortAscVolume);
            btnSortVolume.setText("حجم " + (sortAscending ? "↓" : "↑"));
            btnSortVolume.setTextColor(yellow);
            SharedPref.write("sortField", sort);
            SharedPref.write("sortAsc", sortAscending);
        });
        // Same pattern for the score column, key score.
        btnSortScore.setOnClickListener(v -> {
            resetAllButtons("score");
            sortAscScore = !sortAscScore;
            sort = "score";
            sortAscending = sortAscScore;
            sortSymbols("score", sortAscScore);
            btnSortScore.setText("رشد " + (sortAscending ? "↓" : "↑"));
            btnSortScore.setTextColor(yellow);
            SharedPref.write("sortField", sort);
            SharedPref.write("sortAsc", sortAscending);
        });
        // Same pattern for the last-trade-time column, key lastTradeTime, which is also the
        // default when nothing is saved.
        btnSortLastTrade.setOnClickListener(v -> {
            resetAllButtons("lastTradeTime");
            sortAscLastTrade = !sortAscLastTrade;
            sort = "lastTradeTime";
            sortAscending = sortAscLastTrade;
            sortSymbols("lastTradeTime", sortAscLastTrade);
            btnSortLastTrade.setText("پر معامله " + (sortAscending ? "↓" : "↑"));
            btnSortLastTrade.setTextColor(yellow);
            SharedPref.write("sortField", sort);
            SharedPref.write("sortAsc", sortAscending);
        });
        // Name column. When another column is picked, resetAllButtons resets this flag to false,
        // not true. So the first tap here flips it to true and sorts A to Z, and the next tap
        // sorts Z to A.
        btnSortName.setOnClickListener(v -> {
            resetAllButtons("name");
            sortAscName = !sortAscName;
            sort = "name";
            sortAscending = sortAscName;
            sortSymbols("name", sortAscName);
            btnSortName.setText("نام " + (sortAscending ? "↓" : "↑"));
            btnSortName.setTextColor(yellow);
            SharedPref.write("sortField", sort);
            SharedPref.write("sortAsc", sortAscending);
        });

        /*********************** تنظیم الگوریتم نرم افزار پایان ***********************/
        /*********************** فیلتر ***********************/
        btnFilterAll = view.findViewById(R.id.btnFilterAll);
        btnFilterIRT = view.findViewById(R.id.btnFilterIRT);
        btnFilterUSDT = view.findViewById(R.id.btnFilterUSDT);
        // Filter buttons. applyFilter reloads the list from the repository on a background thread
        // and sorts again when it lands. The sortSymbols call in each handler only re-sorts the
        // rows shown right now.
        btnFilterAll.setOnClickListener(v -> {
            resetAllCoin();
            applyFilter("ALL");
            btnFilterAll.setTextColor(yellow);
            coin = "ALL";
            SharedPref.write(SharedPref.coinType, coin);
            sortSymbols(sort, sortAscending);
        });

        btnFilterIRT.setOnClickListener(v -> {
            resetAllCoin();
            applyFilter("IRT");
            btnFilterIRT.setTextColor(yellow);
            coin = "IRT";
            SharedPref.write(SharedPref.coinType, coin);
            sortSymbols(sort, sortAscending);
        });

        btnFilterUSDT.setOnClickListener(v -> {
            resetAllCoin();
            applyFilter("USDT");
            btnFilterUSDT.setTextColor(yellow);
            coin = "USDT";
            SharedPref.write(SharedPref.coinType, coin);
            sortSymbols(sort, sortAscending);
        });

        btnGrowthService.setChecked(
                SharedPref.read("growthServiceEnabled", false)
        );
        // If the saved flag says the growth service is on but no instance is running, it is
        // started again here.
        if (SharedPref.read("growthServiceEnabled", false)) {
            Log.d("onCreateView", "1");
            Intent intent = new Intent(getContext(), GrowthDetectionService.class);
            if (!isServiceRunning(GrowthDetectionService.class))
                ContextCompat.startForegroundService(getContext(), intent);
        }

        Log.d("onCreateView", String.valueOf(btnGrowthService.isChecked()));
        // The handler decides from the stored flag, not from the button's checked state, so the
        // flag alone says whether the service is on.
        btnGrowthService.setOnClickListener(buttonview-> {

            boolean isOn = SharedPref.read("growthServiceEnabled", false);
            Context ctx = requireContext();

            if (!isOn) {
                // POST_NOTIFICATIONS is a runtime permission only from API level 33 (TIRAMISU); on
                // older levels only the overlay permission is checked.
                boolean needNotifPermission =
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                                && ContextCompat.checkSelfPermission(
                                ctx, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED;

                boolean needOverlay = !Settings.canDrawOverlays(ctx);

                // With either permission missing, the helper dialog takes over and the service is
                // not started here. The launcher callbacks continue the flow after the user
                // answers.
                if (needNotifPermission || needOverlay) {
                    NotificationHelperDialog.showPermissionDialog(ctx, notificationPermissionLauncher);
                    return;
                }

                // اگر همه دسترسی‌ها داده شده:
                if (SharedPref.read(SharedPref.coinType, "ALL").equals("ALL")) {
                    new IOSDialog(ctx)
                            .setTitle("راهنما")
                            .setMessage("برای عملکرد بهتر برنامه توصیه می‌شود فقط یک بازار ارزی (تومان یا تتر) را انتخاب کنید.")
                            .setPositive("باشه", v -> {
                                startGrowthService(ctx);
                            })
                            .show();
                } else {
                    startGrowthService(ctx);
                }

            } else {
                stopGrowthService(ctx);
            }
        });
        /*********************** تنظیم الگوریتم نرم افزار ***********************/
        switch (sort) {
            case "latest":
                btnSortPrice.setText("قیمت " + (sortAscending ? "↓" : "↑"));
                sortAscPrice = sortAscending;
                btnSortPrice.setTextColor(yellow);
                break;
            case "dayChange":
                btnSortDayChange.setText("تغییر روزانه " + (sortAscending ? "↓" : "↑"));
                sortAscDayChange = sortAscending;
                btnSortDayChange.setTextColor(yellow);
                break;
            case "volumeDst":
                btnSortVolume.setText("حجم " + (sortAscending ? "↓" : "↑"));
                sortAscVolume = sortAscending;
                btnSortVolume.setTextColor(yellow);
                break;
            case "score":
                btnSortScore.setText("رشد " + (sortAscending ? "↓" : "↑"));
                sortAscScore = sortAscending;
                btnSortScore.setTextColor(yellow);
                break;
            case "lastTradeTime":
                btnSortLastTrade.setText("پر معامله " + (sortAscending ? "↓" : "↑"));
                sortAscLastTrade = sortAscending;
                btnSortLastTrade.setTextColor(yellow);
                break;
            case "name":
                btnSortName.setText("نام " + (sortAscending ? "↓" : "↑"));
                sortAscName = sortAscending;
                btnSortName.setTextColor(yellow);
                break;
        }
        // Loads the saved market's symbols from the repository and sorts them when they arrive;
        // the switch below highlights the matching filter button.
        applyFilter(coin);
        switch (coin) {
            case "IRT": {
                resetAllCoin();
                btnFilterIRT.setTextColor(yellow);
                break;
            }
            case "USDT": {
                resetAllCoin();
                btnFilterUSDT.setTextColor(yellow);
                break;
            }
            case "ALL": {
                resetAllCoin();
                btnFilterAll.setTextColor(yellow);
                break;
            }
        }
        // A tap on a row's trades opens the dialog only when the adapter already holds a trade
        // response for that symbol.
        adapter.setOnTradeClickListener((symbol, position) -> {
            TradeResponse response = adapter.getTradeResponse(symbol);
            if (response != null) {
                showTradesDialog(response.getTrades(), symbol);
            }
        });
        adapter.setOnFavoriteChangeListener((symbol, isFav) -> {
            if (isFav)
                viewModel.addFavorite(symbol);
            else
                viewModel.removeFavorite(symbol);
        });
        // The price service needs the overlay permission. Without it the settings screen opens and
        // nothing starts.
        adapter.setOnItemButtonClickListener(symbol -> {
            if (!Settings.canDrawOverlays(requireContext())) {
                openOverlaySettings(requireContext());
                return;
            }
            startPriceService(symbol);
        });
        // Restarts price services for the symbols saved under symbolHistory, one per second.
        sendStartPriceService();
        sortSymbols(sort, sortAscending);
        symbolCountText = view.findViewById(R.id.symbolCountText);
        // Shows the current count; fetchAllSymbols and applyFilter overwrite it when their lists
        // arrive.
        symbolCountText.setText("ALL: " + symbols.size());
        searchText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Case-insensitive substring match over the current symbols. Example: typing btc
                // keeps BTCIRT and BTCUSDT. The filtered list goes to the adapter, and an empty
                // result clears the rows; returning true marks the change as handled.
                List<String> filteredList = new ArrayList<>();
                for (String s: symbols) {
                    if (s.toLowerCase().contains(newText.toLowerCase()))
                        filteredList.add(s);
                }
                if (filteredList.isEmpty()) {
                    adapter.filterList(new ArrayList<>());
                } else {
                    adapter.filterList(filteredList);

                }
                return true;
            }
        });
        // هندل کردن Back button برای SearchView و ArzSearch
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A back press first collapses an open search. Otherwise the callback disables
                // itself and re-sends the back press, so the next handler or the activity's
                // default runs. The callback is bound to the view lifecycle, so it is removed
                // along with the view.
                if (searchText != null && !searchText.isIconified()) {
                    // بستن SearchView
                    searchText.setIconified(true);
                    arzSearch.setVisibility(View.GONE);
                } else {
                    // رفتار پیش‌فرض بازگشت
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });


        testRosht.setOnClickListener(v -> showFloatingScoreConfig(getContext()));
        // Retries the symbol fetch once if the list is still empty 20 seconds from now.
        checkListAfterDelay();
        return view;
    }
    /**
     * The title drops the quote suffix of the symbol, for example "BTCIRT" and "BTCUSDT" become
     * "BTC". The symbol must have at least three characters, or substring throws.
     */
    private void showTradesDialog(List<TradeResponse.Trade> trades, String symbol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View dialogView = inflater.inflate(R.layout.dialog_trades, null);

        // نمایش نام نماد بدون پسوند بازار
        String result = symbol.substring(0, symbol.length() - (symbol.endsWith("USDT") ? 4 : 3));
        TextView dialogSymbol = dialogView.findViewById(R.id.dialogSymbol);
        dialogSymbol.setText(result);

        RecyclerView tradesRecycler = dialogView.findViewById(R.id.tradesRecycler);
        tradesRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // TradesAdapter receives the full symbol, while the title shows the trimmed one.
        tradesRecycler.setAdapter(new TradesAdapter(trades, symbol));
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }
    /**
     * Starts PriceService in the foreground with the symbol as an extra, so each call delivers one
     * more start intent to the service. Does nothing when the fragment has no context or is no
     * longer added.
     */
    private void startPriceService(String symbol) {
        Context context = getContext();
        if (context != null) {
            Intent serviceIntent = new Intent(context, PriceService.class);
            serviceIntent.putExtra("symbol", symbol);

            if (isAdded())
                ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
    /**
     * Reopens a price service for each symbol saved under symbolHistory, one second apart in the
     * map's iteration order: the first at 0 ms, the second at 1000 ms, the third at 2000 ms. Each
     * delayed step checks again that the fragment is added and overlays are allowed. When overlays
     * are not allowed, it opens the overlay settings and skips that symbol.
     */
    private void sendStartPriceService() {
        if (!SharedPref.isMapEmpty("symbolHistory")) {
            Map<String, String> symbolHistoryMap = SharedPref.readMap("symbolHistory");
            int delay = 0;
            for (Map.Entry<String, String> entry : symbolHistoryMap.entrySet()) {
                String symbol = entry.getKey();
                mainHandler.postDelayed(() -> {
                    if (isAdded() && getActivity() != null) {
                        if (!Settings.canDrawOverlays(requireActivity())) {

                            requireActivity().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + requireActivity().getPackageName())));
                            return;
                        }
                        startPriceService(symbol);
                    }
                }, delay);
                delay += 1000;
            }
        }

    }
    /**
     * Splits the symbols by market, fires one refresh right away, and schedules the repeating loop
     * on ui. The list is held by reference, so each round walks whatever the list holds at that
     * moment.
     */
    private void startAutoRefresh(List<String> symbolList) {
        symbolsIRT.clear();
        symbolsUSDT.clear();
        for (String s : symbolList) {
            if (s.endsWith("IRT"))
                symbolsIRT.add(s);
            else if (s.endsWith("USDT"))
                symbolsUSDT.add(s);
        }
        // شروع درخواست اولیه
        getServer(symbolList);

        // A recreated view starts a new loop, so the loop of the earlier view is removed first.
        ui.removeCallbacks(refreshRunnable);
        // بعد از مدت مشخص، درخواست بعدی
        refreshRunnable = new Runnable() {
            // Posts the next round before raising the interval, so the second repeat still comes
            // 5000 ms after the first. Timeline: rounds at 0, 5, 10, 30 and 50 seconds, then every
            // 20 seconds.
            @Override
            public void run() {
                getServer(symbolList);
                ui.postDelayed(this, refreshInterval);

                // بعد از اولین درخواست، افزایش فاصله
                if (refreshInterval == 5_000) {
                    refreshInterval = 20_000; // افزایش به 20 ثانیه
                }
            }
        };
        ui.postDelayed(refreshRunnable, refreshInterval);
    }
    @Override
    public void onDestroy() {
        // Cancels every Volley request tagged with VOLLEY_TAG and removes the pending refresh and
        // sort callbacks, so none of them fires after the fragment is gone, and shuts the pool down.
        super.onDestroy();
        // لغو دریافت پیام
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(scoreReceiver);

        // لغو درخواست‌های Volley
        if (requestQueue != null) {
            requestQueue.cancelAll(VOLLEY_TAG);
        }

        // حذف رفرش‌ها و هندلرهای UI
        ui.removeCallbacks(refreshRunnable);
        ui.removeCallbacks(sortRunnable);
        // Tasks already queued still run; the pool's threads end after them.
        executor.shutdown();
    }
    /**
     * One refresh round. It copies the stored score weights into the weight fields, then on the
     * executor queues the market-stats request and, for each symbol, a candle request and a trades
     * request. Responses come back through Volley callbacks; this method waits for none of them.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void getServer(List<String> symbolList) {
        // isRefreshing is cleared in the worker's finally right after the requests are queued. It
        // therefore only blocks a call that arrives while the worker is still issuing them.
        if (isRefreshing) return;
        isRefreshing = true;

        // خواندن وزن‌ها
        if (etTrend != null) {
            // Defaults shown when nothing is stored: W_TREND 0.1, W_MA 0.25, W_VOLUME 0.2, W_OB
            // 0.1, W_BREAK 0.1, ALERT_THRESHOLD 0.2.
            etTrend.setText(String.valueOf(SharedPref.read("W_TREND", 0.1f)));
        }
        if (etMA != null) {
            etMA.setText(String.valueOf(SharedPref.read("W_MA", 0.25f)));
        }
        if (etVolume != null) {
            etVolume.setText(String.valueOf(SharedPref.read("W_VOLUME", 0.2f)));
        }
        if (etOB != null) {
            etOB.setText(String.valueOf(SharedPref.read("W_OB", 0.1f)));
        }
        if (etBreak != null) {
            etBreak.setText(String.valueOf(SharedPref.read("W_BREAK", 0.1f)));
        }
        if (etThreshold != null) {
            etThreshold.setText(String.valueOf(SharedPref.read("ALERT_THRESHOLD", 0.2f)));
        }

        // Favorites are read once per round. Candle and trade results for these symbols are also
        // forwarded to the shared MarketViewModel.
        List<String> favorites = SharedPref.readList(SharedPref.favorites);
        // The worker walks a copy taken here on the main thread, where the list is refilled.
        List<String> snapshot = new ArrayList<>(symbolList);

        // The stats request gets the live list, not the snapshot, so its response walks whatever
        // the list holds when it arrives.
        executor.execute(() -> {
            try {
                // دریافت آمار کلی بازار
                fetchAllMarketStats(symbolList);

                // For every symbol in the snapshot, this queues a request for 72 candles at
                // resolution 60 ending now, then a trades request.
                for (String s : snapshot) {
                    // دریافت کندل
                    fetchPastCandles(s, 72, candle -> new Handler(Looper.getMainLooper()).post(() -> {
                        // Candle callback, posted to the main looper before it touches the model
                        // or adapter. Each arrival asks for a debounced sort, so arrivals less
                        // than 200 ms apart collapse into one sort.
                        if (favorites.contains(s)) {
                            viewModel.updateCandle(s, candle);
                        }
                        SymbolModel m = getOrCreate(s);
                        m.candle = candle;
                        adapter.notifyItemChangedBySymbol(s);
                        if (isAdded() && recycler != null) {
                            requestSortDebounced(sort, sortAscending);
                        }

                    }));

                    // ترید و بروزرسانی نمادها
                    fetchTrades(s, favorites);
                }

                // Posted after the requests are queued, not after they finish. The list sent to
                // the view model therefore holds whatever stats the adapter has at that moment,
                // which may predate this round's responses.
                new Handler(Looper.getMainLooper()).post(() -> {
                    List<MarketStats> list = new ArrayList<>();
                    for (String s : adapter.getSymbols()) {
                        MarketStats stats = adapter.getMarketStats(s);
                        if (stats != null) {
                            list.add(stats);
                        }
                    }
                    viewModel.updateSymbols(list);
                });

            } finally {
                isRefreshing = false;
            }
        });
    }
    /**
     * Sorts by reading values through the adapter's own getters instead of the SymbolModel map. A
     * missing value counts as 0, so in ascending order such symbols come before any with a
     * positive value. Here lastTradeTime takes the last trade in the list, and score takes the
     * adapter's boxed score.
     */
    private void sortSymbolsByAdapterGetters(String sortField, boolean ascending) {
        List<String> sorted = new ArrayList<>(adapter.getSymbols());

        Comparator<String> comparator;
        switch (sortField) {
            case "name":
                comparator = Comparator.comparing(s -> s);
                break;

            case "latest":
                comparator = Comparator.comparingDouble(s -> {
                    MarketStats st = adapter.getMarketStats(s);
                    return st != null ? st.getLatest() : 0;
                });
                break;

            case "dayChange":
                comparator = Comparator.comparingDouble(s -> {
                    MarketStats st = adapter.getMarketStats(s);
                    return st != null ? st.getDayChange() : 0;
                });
                break;

            case "volumeDst":
                comparator = Comparator.comparingDouble(s -> {
                    MarketStats st = adapter.getMarketStats(s);
                    return st != null ? st.getVolumeDst() : 0;
                });
                break;

            case "lastTradeTime":
                comparator = Comparator.comparingLong(s -> {
                    TradeResponse resp = adapter.getTradeResponse(s);
                    if (resp != null && !resp.getTrades().isEmpty()) {
                        return resp.getTrades().get(resp.getTrades().size() - 1).getTime();
                    }
                    return 0L;
                });
                break;

            case "score":
                comparator = Comparator.comparingDouble(s -> {
                    Double score = adapter.getScore(s);
                    return score != null ? score : 0;
                });
                break;

            default:
                // پیش‌فرض مرتب‌سازی بر اساس قیمت
                comparator = Comparator.comparingDouble(s -> {
                    MarketStats st = adapter.getMarketStats(s);
                    return st != null ? st.getLatest() : 0;
                });
                break;
        }

        // اعمال ترتیب صعودی/نزولی
        if (!ascending) {
            comparator = comparator.reversed();
        }

        sorted.sort(comparator);

        // The sorted copy is handed to the adapter on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (recycler != null && recycler.getLayoutManager() != null) {
                adapter.setSymbols(sorted);
            } else {
                adapter.setSymbols(sorted);
            }
        });
    }
    /**
     * Debounce: each call cancels the pending sort and schedules a new one 200 ms ahead with its
     * own arguments. Example: calls at 0, 150 and 300 ms run a single sort at 500 ms, using the
     * arguments of the 300 ms call.
     */
    private void requestSortDebounced(String sortField, boolean ascending) {
        if (sortRunnable != null) {
            ui.removeCallbacks(sortRunnable);
        }
        sortRunnable = () -> sortSymbols(sortField, ascending);
        ui.postDelayed(sortRunnable, 200);
    }
    /**
     * Builds a loop that, at once and then every 4000 ms, requests the full trade list of every
     * symbol the adapter shows. The task is kept in tradesTask; removing it from ui stops the
     * loop.
     */
    private void startTradesLoop() {
        tradesTask = new Runnable() {
            @Override
            public void run() {
                for (String s : adapter.getSymbols()) {
                    fetchTradesFull(s);
                }
                ui.postDelayed(this, 4000);
            }
        };

        ui.post(tradesTask);
    }
    /**
     * Fetches trades for one symbol and stores them on its model. A non-ok status, an empty trade
     * array, a parse failure or a network error leaves the model as it was. A successful update
     * marks the list for a re-sort.
     */
    private void fetchTradesFull(String symbol) {
        String url = "https://apiv2.nobitex.ir/v2/trades/" + symbol;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (!response.has("status") || !"ok".equals(response.getString("status")))
                            return;

                        JSONArray tradesArray = response.getJSONArray("trades");
                        if (tradesArray.length() == 0) return;

                        TradeResponse tradeResponse = new TradeResponse();
                        List<TradeResponse.Trade> tradeList = new ArrayList<>();

                        for (int i = 0; i < tradesArray.length(); i++) {
                            JSONObject obj = tradesArray.getJSONObject(i);
                            TradeResponse.Trade t = new TradeResponse.Trade();
                            t.setTime(obj.getLong("time"));
                            t.setPrice(Double.parseDouble(obj.getString("price")));
                            t.setVolume(Double.parseDouble(obj.getString("volume")));
                            t.setType(obj.getString("type"));
                            tradeList.add(t);
                        }

                        tradeResponse.setTrades(tradeList);

                        // بروزرسانی مدل والد
                        SymbolModel m = getOrCreate(symbol);
                        m.lastTrade = tradeList.get(tradeList.size() - 1);
                        m.tradeResponse = tradeResponse;

                        adapter.notifyItemChangedBySymbol(symbol);

                        // اگر ترید جدید اومده → نیاز به sort
                        markSortDirty();

                    } catch (Exception ignored) {}
                },
                error -> {});

        // Tagged so that onDestroy's cancelAll(VOLLEY_TAG) drops it. Caching is off, so each poll
        // goes to the network.
        request.setTag(VOLLEY_TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    /**
     * Coalesces re-sort requests: each call restarts a 250 ms timer. Unlike requestSortDebounced,
     * the task reads sort and sortAscending when it fires, so a column change made during the wait
     * is honoured.
     */
    private void markSortDirty() {
        sortDirty = true;
        if (sortTask != null) ui.removeCallbacks(sortTask);
        sortTask = () -> {
            if (sortDirty) {
                sortDirty = false;
                sortSymbols(sort, sortAscending);
            }
        };
        ui.postDelayed(sortTask, 250);
    }
    /**
     * Sorts a copy of the adapter's current order by one field and posts the result to the
     * adapter, so the adapter's own list is not reordered in place. Missing models or values count
     * as 0. Example for dayChange ascending with values 3.5, none and -1.2: the order becomes
     * -1.2, none (0), 3.5, and descending reverses it.
     */
    private void sortSymbols(String sortField, boolean ascending) {
        List<String> sorted = new ArrayList<>(adapter.getSymbols());

        Comparator<String> comparator;
        switch (sortField) {
            case "name":
                // Natural String order, which is case-sensitive: uppercase letters sort before
                // lowercase ones.
                comparator = Comparator.comparing(String::toString);
                break;

            case "latest":
                comparator = Comparator.comparingDouble(s -> {
                    SymbolModel m = adapter.getSymbolModel(s);
                    return (m != null && m.stats != null) ? m.stats.getLatest() : 0;
                });
                break;

            case "dayChange":
                comparator = Comparator.comparingDouble(s -> {
                    SymbolModel m = adapter.getSymbolModel(s);
                    return (m != null && m.stats != null) ? m.stats.getDayChange() : 0;
                });
                break;

            case "volumeDst":
                comparator = Comparator.comparingDouble(s -> {
                    SymbolModel m = adapter.getSymbolModel(s);
                    return (m != null && m.stats != null) ? m.stats.getVolumeDst() : 0;
                });
                break;

            case "lastTradeTime":
                comparator = Comparator.comparingLong(s -> {
                    SymbolModel m = adapter.getSymbolModel(s);
                    // The trades list comes newest first, so element 0 is the most recent trade.
                    if (m != null && m.tradeResponse != null && !m.tradeResponse.getTrades().isEmpty()) {
                        return m.tradeResponse.getTrades().get(0).getTime();
                    }
                    return 0L;
                });
                break;

            case "score":
                comparator = Comparator.comparingDouble(s -> {
                    SymbolModel m = adapter.getSymbolModel(s);
                    return (m != null && m.score != null) ? m.score : 0;
                });
                break;

            default:
                comparator = Comparator.comparingDouble(s -> {
                    SymbolModel m = adapter.getSymbolModel(s);
                    return (m != null && m.stats != null) ? m.stats.getLatest() : 0;
                });
                break;
        }

        if (!ascending) comparator = comparator.reversed();

        sorted.sort(comparator);
        // Posted even when called on the main thread, so the adapter changes after the current
        // message finishes rather than inside it.
        ui.post(() -> adapter.setSymbols(sorted));
    }
    /**
     * Trades request used by the refresh round. On success it re-derives the direction and asks
     * for a debounced sort. Then, on the main looper, it stores the response in both the adapter
     * and the model, and forwards it to the view model for favorites.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void fetchTrades(String symbol, List<String> favorite) {
        String url = "https://apiv2.nobitex.ir/v2/trades/" + symbol;
        // Counts as an active request; hideLoading runs at the end of the success handler and in
        // the error handler.
        showLoading();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (!response.has("status") || !"ok".equals(response.getString("status"))) {
                            return;
                        }
                        JSONArray tradesArray = response.getJSONArray("trades");
                        List<TradeResponse.Trade> tradeList = new ArrayList<>();
                        for (int i = 0; i < tradesArray.length(); i++) {
                            JSONObject tradeObj = tradesArray.getJSONObject(i);
                            TradeResponse.Trade trade = new TradeResponse.Trade();
                            // time is read as a long, while price and volume are read as strings
                            // and parsed with Double.parseDouble.
                            trade.setTime(tradeObj.getLong("time"));
                            trade.setPrice(Double.parseDouble(tradeObj.getString("price")));
                            trade.setVolume(Double.parseDouble(tradeObj.getString("volume")));
                            trade.setType(tradeObj.getString("type"));
                            tradeList.add(trade);
                        }
                        TradeResponse tradeResponse = new TradeResponse();
                        tradeResponse.setTrades(tradeList);

                        // Re-derives sortAscending from the active column's own flag before the debounced
                        // sort, so the list keeps the direction that column's button last set.
                        switch (sort) {
                            case "latest":
                                sortAscending = sortAscPrice;
                                break;
                            case "dayChange":
                                sortAscending = sortAscDayChange;
                                break;
                            case "volumeDst":
                                sortAscending = sortAscVolume;
                                break;
                            case "score":
                                sortAscending = sortAscScore;
                                break;
                            case "lastTradeTime":
                                sortAscending = sortAscLastTrade;
                                break;
                            case "name":
                                sortAscending = sortAscName;
                                break;
                        }
                        if (isAdded() && recycler != null) {
                            requestSortDebounced(sort, sortAscending);
                        }

                        ui.post(() -> {
                            adapter.updateTrades(symbol, tradeResponse);
                            SymbolModel m = getOrCreate(symbol);
                            m.tradeResponse = tradeResponse;
                            adapter.notifyItemChangedBySymbol(symbol);
                        });
                        // Only favorites are forwarded to the view model.
                        if (favorite.contains(symbol)) {
                            viewModel.updateTrades(symbol, tradeResponse);
                        }
                    } catch (JSONException e) {
                        // خطا در پردازش
                    }
                    hideLoading();
                },
                error -> {
                    hideLoading();
                });
        request.setTag(VOLLEY_TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    /**
     * Like fetchTrades, but writes only to the view model: no adapter, model or sort update.
     */
    private void fetchTradesIntoViewModel(String symbol) {
        String url = "https://apiv2.nobitex.ir/v2/trades/" + symbol;
        showLoading();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.has("status") && "ok".equals(response.getString("status"))) {
                            JSONArray tradesArray = response.getJSONArray("trades");
                            List<TradeResponse.Trade> tradeList = new ArrayList<>();
                            for (int i = 0; i < tradesArray.length(); i++) {
                                JSONObject tradeObj = tradesArray.getJSONObject(i);
                                TradeResponse.Trade trade = new TradeResponse.Trade();
                                trade.setTime(tradeObj.getLong("time"));
                                trade.setPrice(Double.parseDouble(tradeObj.getString("price")));
                                trade.setVolume(Double.parseDouble(tradeObj.getString("volume")));
                                trade.setType(tradeObj.getString("type"));
                                tradeList.add(trade);
                            }
                            TradeResponse tradeResponse = new TradeResponse();
                            tradeResponse.setTrades(tradeList);
                            viewModel.updateTrades(symbol, tradeResponse);
                        }
                    } catch (JSONException e) {
                        // خطا در پردازش
                    }
                },
                error -> {});
        request.setTag(VOLLEY_TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    /**
     * Requests countback candles ending now at resolution 60 and hands them to callback as the
     * parallel lists t, o, h, l, c and v. The callback runs only when s equals ok and every array
     * parses. On a JSON or network error it is not called.
     */
    public void fetchPastCandles(String symbol, int countback,
                                 Consumer<CandleResponse> callback) {
        String resolution = "60";

        // تایم فعلی (ثانیه)
        long nowInSec = System.currentTimeMillis() / 1000;

        // to is the current time in whole seconds. Example: 12,345,678 ms gives to=12345, and with
        // countback 72 the query asks for the 72 bars up to that moment.
        String url = "https://apiv2.nobitex.ir/market/udf/history?symbol=" + symbol +
                "&resolution=" + resolution +
                "&to=" + nowInSec +
                "&countback=" + countback;
        Log.d("fetchPastCandles", url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.has("s") && "ok".equals(response.getString("s"))) {
                            CandleResponse candleResponse = new CandleResponse();

                            candleResponse.s = response.getString("s");
                            candleResponse.t = new ArrayList<>();
                            candleResponse.o = new ArrayList<>();
                            candleResponse.h = new ArrayList<>();
                            candleResponse.l = new ArrayList<>();
                            candleResponse.c = new ArrayList<>();
                            candleResponse.v = new ArrayList<>();

                            JSONArray tArray = response.getJSONArray("t");
                            JSONArray oArray = response.getJSONArray("o");
                            JSONArray hArray = response.getJSONArray("h");
                            JSONArray lArray = response.getJSONArray("l");
                            JSONArray cArray = response.getJSONArray("c");
                            JSONArray vArray = response.getJSONArray("v");

                            // The loop runs over the length of t. A shorter o, h, l, c or v array
                            // makes the read throw JSONException, which is caught, and the
                            // callback is not called.
                            for (int i = 0; i < tArray.length(); i++) {
                                candleResponse.t.add(tArray.getLong(i));
                                candleResponse.o.add(oArray.getDouble(i));
                                candleResponse.h.add(hArray.getDouble(i));
                                candleResponse.l.add(lArray.getDouble(i));
                                candleResponse.c.add(cArray.getDouble(i));
                                candleResponse.v.add(vArray.getDouble(i));
                            }

                            callback.accept(candleResponse);
                        }
                    } catch (JSONException e) {
                        // خطا در پردازش
                    }
                },
                error -> {
                    // خطای شبکه یا سرور
                }
        );
        request.setTag(VOLLEY_TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    /**
     * One request returns stats for all markets, and the response is matched against the given
     * symbols through formatKey. Each parsed MarketStats is posted to the main looper, where it is
     * stored on the model and its row is refreshed.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void fetchAllMarketStats(List<String> symbols) {
        showLoading();
        String url = "https://apiv2.nobitex.ir/market/stats";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (!response.has("stats")) return;

                        JSONObject statsJson = response.getJSONObject("stats");
                        for (String symbol : symbols) {
                            String key = formatKey(symbol);
                            // Symbols missing from the response are skipped. A missing or
                            // non-numeric field inside an entry throws JSONException, which ends
                            // the loop, so the remaining symbols get no stats this round.
                            if (!statsJson.has(key)) continue;

                            JSONObject o = statsJson.getJSONObject(key);
                            MarketStats stats = new MarketStats();
                            stats.setSymbol(symbol);
                            stats.setClosed(o.getBoolean("isClosed"));
                            stats.setBestSell(o.getDouble("bestSell"));
                            stats.setBestBuy(o.getDouble("bestBuy"));
                            stats.setLatest(o.getDouble("latest"));
                            stats.setMark(o.getDouble("mark"));
                            stats.setDayLow(o.getDouble("dayLow"));
                            stats.setDayHigh(o.getDouble("dayHigh"));
                            stats.setDayOpen(o.getDouble("dayOpen"));
                            stats.setDayClose(o.getDouble("dayClose"));
                            stats.setDayChange(o.getDouble("dayChange"));
                            stats.setVolumeSrc(o.getDouble("volumeSrc"));
                            stats.setVolumeDst(o.getDouble("volumeDst"));
                            new Handler(Looper.getMainLooper()).post(() -> {
                                getOrCreate(symbol).stats = stats;
                                adapter.notifyItemChangedBySymbol(symbol);
                            });
                        }

                    } catch (JSONException e) {
                        // خطای JSON
                    }
                    hideLoading();
                },
                error -> {
                    hideLoading();
                    if (error.networkResponse != null) {
                        String body = new String(error.networkResponse.data);
                    }
                });
        request.setTag(VOLLEY_TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    /**
     * Maps a symbol to its stats key. Examples: BTCIRT becomes btc-rls, BTCUSDT becomes btc-usdt,
     * and anything else is just lower-cased. String.replace swaps every occurrence, not only the
     * suffix.
     */
    public static String formatKey(String symbol) {
        if (symbol.endsWith("IRT")) {
            return symbol.replace("IRT", "-rls").toLowerCase();
        } else if (symbol.endsWith("USDT")) {
            return symbol.replace("USDT", "-usdt").toLowerCase();
        }
        // اگه مدل تو IRT و USDT نداره، برگردون همونو fallback
        return symbol.toLowerCase();
    }
    /**
     * Loads every market symbol: the response's keys other than status are the symbol names. A
     * non-ok status ends the load with no change.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void fetchAllSymbols() {
        showLoading();
        String url = "https://apiv2.nobitex.ir/v3/orderbook/all";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (!response.has("status") || !"ok".equals(response.getString("status"))) {
                            hideLoading();
                            return;
                        }

                        // گرفتن تمام keyهای JSON
                        Iterator<String> keysIterator = response.keys();
                        List<String> newSymbols = new ArrayList<>();
                        while (keysIterator.hasNext()) {
                            String key = keysIterator.next();
                            if (!"status".equals(key)) newSymbols.add(key);
                        }

                        // The repository save has to finish before applyFilter runs on the UI
                        // thread below, because applyFilter reads its symbols back from the
                        // repository and not from newSymbols. The activity is taken here on the
                        // main thread, as the fragment can be detached by the time the save ends.
                        Activity activity = requireActivity();
                        executor.execute(() -> {
                            SymbolRepository repo = new SymbolRepository(activity);
                            repo.saveSymbols(newSymbols);
                            // به‌روزرسانی لیست اصلی
                            activity.runOnUiThread(() -> {
                                // Skipped when the fragment is gone by the time the save ends. The
                                // list is repartitioned and shown in full, then applyFilter
                                // narrows it to the saved market.
                                if (!isAdded()) return;
                                symbols.clear();
                                symbols.addAll(newSymbols);
                                symbolsIRT.clear();
                                symbolsUSDT.clear();
                                for (String s : symbols) {
                                    if (s.endsWith("IRT"))
                                        symbolsIRT.add(s);
                                    else if (s.endsWith("USDT"))
                                        symbolsUSDT.add(s);
                                }
                                adapter.setSymbols(symbols);

                                applyFilter(coin);
                                if (symbolCountText != null) {
                                    symbolCountText.setText("ALL: " + symbols.size());
                                }
                            });
                        });

                    } catch (JSONException e) {
                        // خطا در پردازش JSON
                    }
                    // hideLoading runs once the save is queued, not when it finishes.
                    hideLoading();
                },
                error -> {
                    hideLoading();
                });
        request.setTag(VOLLEY_TAG);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    @SuppressLint("NotifyDataSetChanged")
    private void applyFilter(String filterType) {
        // The repository is queried on a new thread, and the result is applied on the UI thread.
        // The activity is taken here, as the fragment can be detached before the query ends.
        Activity activity = requireActivity();
        new Thread(() -> {
            List<String> filteredSymbols = new ArrayList<>();
            SymbolRepository repo = new SymbolRepository(activity);

            List<SymbolEntity> entities;
            // Each market uses its own repository query, and an unrecognised filter yields an
            // empty list.
            switch (filterType) {
                case "ALL":
                    entities = repo.getAll();
                    break;
                case "USDT":
                    entities = repo.getUSDT();
                    break;
                case "IRT":
                    entities = repo.getIRT();
                    break;
                default:
                    entities = new ArrayList<>();
                    break;
            }

            for (SymbolEntity e : entities) {
                filteredSymbols.add(e.symbol);
            }

            // Replaces the shown list, re-sorts with the current field and direction, saves the
            // market, and updates the count label, for example IRT: 120 for 120 symbols.
            activity.runOnUiThread(() -> {
                symbols.clear();
                symbols.addAll(filteredSymbols);
                adapter.setSymbols(symbols);
                sortSymbols(sort, sortAscending);
                SharedPref.write(SharedPref.coinType, filterType);
                if (symbolCountText != null) {
                    symbolCountText.setText(filterType + ": " + symbols.size());
                }
            });
        }).start();
    }
    // شروع لودینگ
    private void showLoading() {
        activeRequests++;
        new Handler(Looper.getMainLooper()).post(() -> {
        });
    }
    // پایان لودینگ
    private void hideLoading() {
        // Counts down the active requests and clamps at zero, so extra calls cannot drive the
        // count negative. Example: two showLoading calls followed by three hideLoading calls leave
        // 0, not -1.
        activeRequests--;
        if (activeRequests <= 0) {
            activeRequests = 0;
            new Handler(Looper.getMainLooper()).post(() -> {
            });
        }
    }
    /**
     * Clears every sort label and colour, and resets the direction flag of each other column so
     * that its first tap is predictable. Price, daily change, volume, last trade and score go to
     * true, so their first tap sorts descending. Name goes to false, so its first tap sorts
     * ascending. The column passed in keeps its flag, so repeated taps on it alternate.
     */
    private void resetAllButtons(String sort) {
        btnSortPrice.setText("قیمت");
        btnSortDayChange.setText("تغییر روزانه");
        btnSortVolume.setText("حجم");
        btnSortLastTrade.setText("پر معامله");
        btnSortName.setText("نام");
        btnSortScore.setText("رشد");
        int white = Color.WHITE;
        btnSortPrice.setTextColor(white);
        btnSortDayChange.setTextColor(white);
        btnSortVolume.setTextColor(white);
        btnSortLastTrade.setTextColor(white);
        btnSortName.setTextColor(white);
        btnSortScore.setTextColor(white);
        if (!sort.equals("latest"))
            sortAscPrice = true;
        if (!sort.equals("dayChange"))
            sortAscDayChange = true;
        if (!sort.equals("volumeDst"))
            sortAscVolume = true;
        if (!sort.equals("lastTradeTime"))
            sortAscLastTrade = true;
        if (!sort.equals("name"))
            sortAscName = false;
        if (!sort.equals("score"))
            sortAscScore = true;
    }
    /**
     * Turns all three filter labels white so the caller can highlight the chosen one.
     */
    private void resetAllCoin() {
        int white = Color.WHITE;
        btnFilterAll.setTextColor(white);
        btnFilterIRT.setTextColor(white);
        btnFilterUSDT.setTextColor(white);
    }
    /**
     * The receiver lives from here until onDestroy, so it spans the fragment's whole life rather
     * than the life of its view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ثبت Broadcast Receiver برای دریافت پیام‌های رشد
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(scoreReceiver, new IntentFilter("UPDATE_SCORE"));
    }
    private void startAutoFill() {
        new CountDownTimer(DURATION_MS, 200) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            }
        }.start();
    }
    /**
     * Opens the score settings as a floating window over other apps. Only one can be open at a
     * time: floatingConfigView marks it and the close button clears it. The weight fields here are
     * local views inside the overlay, separate from the same-named fields found in onCreateView.
     */
    public void showFloatingScoreConfig(Context context) {
        if (floatingConfigView != null) return; // قبلاً باز شده
        // Without the permission the window cannot be added, so the permission screen opens instead.
        if (!Settings.canDrawOverlays(context)) {
            openOverlaySettings(context);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View configView = inflater.inflate(R.layout.dialog_score_config_flog, null);
        floatingConfigView = configView;
        ImageView close = floatingConfigView.findViewById(R.id.close);
        ImageView  darck = floatingConfigView.findViewById(R.id.darck);
        EditText etTrend     = floatingConfigView.findViewById(R.id.etTrend);
        EditText etMA        = floatingConfigView.findViewById(R.id.etMA);
        EditText etVolume    = floatingConfigView.findViewById(R.id.etVolume);
        EditText etOB        = floatingConfigView.findViewById(R.id.etOB);
        EditText etBreak     = floatingConfigView.findViewById(R.id.etBreak);
        EditText etThreshold = floatingConfigView.findViewById(R.id.etThreshold);
        CheckBox chkOnlyGrowth = floatingConfigView.findViewById(R.id.checkOnlyGrowth);

        Button btnSave = floatingConfigView.findViewById(R.id.btnSave);

        // مقداردهی اولیه‌ها
        etTrend.setText(String.valueOf(SharedPref.read("W_TREND", 0.10f)));
        etMA.setText(String.valueOf(SharedPref.read("W_MA", 0.25f)));
        etVolume.setText(String.valueOf(SharedPref.read("W_VOLUME", 0.20f)));
        etOB.setText(String.valueOf(SharedPref.read("W_OB", 0.10f)));
        etBreak.setText(String.valueOf(SharedPref.read("W_BREAK", 0.10f)));
        etThreshold.setText(String.valueOf(SharedPref.read("ALERT_THRESHOLD", 0.20f)));
        chkOnlyGrowth.setChecked(SharedPref.read("ONLY_GROWTH", false));
        // The only-growth box is stored the moment it changes, while the weights are stored only
        // when Save is pressed.
        chkOnlyGrowth.setOnCheckedChangeListener((btn, checked) -> {
            SharedPref.write("ONLY_GROWTH", checked);
            String msg = checked ? "فقط رشد فعال شد" : "حالت کامل فعال شد";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        });
        // Save writes the keys in this order: W_TREND, W_MA, W_VOLUME, W_OB, W_BREAK,
        // ALERT_THRESHOLD. Example: if the W_OB field holds abc, the first three keys are written
        // and the last three keep their old values.
        btnSave.setOnClickListener(v -> {
            // Each field has to hold a parseable float. Otherwise the keys after it are not
            // written and a toast says the value is invalid.
            try {
                SharedPref.write("W_TREND", Float.parseFloat(etTrend.getText().toString()));
                SharedPref.write("W_MA", Float.parseFloat(etMA.getText().toString()));
                SharedPref.write("W_VOLUME", Float.parseFloat(etVolume.getText().toString()));
                SharedPref.write("W_OB", Float.parseFloat(etOB.getText().toString()));
                SharedPref.write("W_BREAK", Float.parseFloat(etBreak.getText().toString()));
                SharedPref.write("ALERT_THRESHOLD", Float.parseFloat(etThreshold.getText().toString()));
            } catch (NumberFormatException e) {
                Toast.makeText(context, "مقدار نامعتبر!", Toast.LENGTH_SHORT).show();
            }
        });

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Overlay window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before that.
        // FLAG_NOT_TOUCH_MODAL sends touches outside the window to whatever lies behind it.
        // Because FLAG_NOT_FOCUSABLE is not set, the window can take focus, so the fields accept
        // typing.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        params.x = 0; // موقعیت اولیه
        params.y = 0;
        // Top-start gravity makes x and y offsets from the top-left corner, so the window opens in
        // that corner.
        params.gravity = Gravity.TOP | Gravity.START;

        View dragArea = floatingConfigView.findViewById(R.id.dragArea);
        dragArea.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Example drag: with the window at x 100 and the finger down at raw x 300, dX
                    // is -200. Moving the finger to 350 puts the window at 150, so the window
                    // keeps the same offset under the finger.
                    dX = params.x - event.getRawX();
                    dY = params.y - event.getRawY();
                    lastAction = MotionEvent.ACTION_DOWN;
                    return true;

                case MotionEvent.ACTION_UP:
                    return true;

                case MotionEvent.ACTION_MOVE:
                    params.x = (int) (event.getRawX() + dX);
                    params.y = (int) (event.getRawY() + dY);
                    wm.updateViewLayout(configView, params);
                    lastAction = MotionEvent.ACTION_MOVE;
                    return true;
            }
            return false;
        });

        // Removes the window and clears the marker so a later call can open it again.
        close.setOnClickListener(v -> {
            if (floatingConfigView != null) {
                wm.removeView(floatingConfigView);
                floatingConfigView = null;
            }
        });
        darck.setOnClickListener(v -> {
            // Alpha toggles between fully opaque and half transparent. New params start at 1.0, so
            // the first tap dims the window.
            if (params.alpha == 1f)
                params.alpha = 0.5f; // پنجره نیمه‌شفاف
            else
                params.alpha = 1f;  // دوباره کاملاً واضح

            wm.updateViewLayout(configView, params);
        });
        // Added last, after every listener is set.
        wm.addView(configView, params);
    }
    /**
     * Starts PriceAlertService only when alerts are stored and the service is not already running.
     * Since API 26, getRunningServices lists only the calling app's own services, which is all
     * this check needs.
     */
    private void autoStartPriceAlertService(Context context) {
        Map<String, String> alertMap = SharedPref.readMap(SharedPref.priceAlertMap);

        if (alertMap == null || alertMap.isEmpty()) {
            // چیزی برای مانیتور کردن نیست
            return;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PriceAlertService.class.getName().equals(service.service.getClassName())) {
                return;
            }
        }

        // اگر هشداری وجود داشت، اجرای سرویس
        ContextCompat.startForegroundService(context, new Intent(context, PriceAlertService.class));
    }
    /**
     * Tries one settings screen after another and stops at the first that opens: the standard
     * overlay-permission screen, then vendor permission screens, then the app's details page. A
     * step moves on only when startActivity throws, for example ActivityNotFoundException.
     * NEW_TASK lets each start work from a non-activity context.
     */
    private void openOverlaySettings(Context context) {
        String packageName = context.getPackageName();

        try {
            // ۱. تلاش برای باز کردن صفحه رسمی دسترسی Overlay (همه برندها)
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName)
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // ۲. Xiaomi / Redmi / MIUI / POCO
            Intent miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            miuiIntent.setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
            );
            miuiIntent.putExtra("extra_pkgname", packageName);
            miuiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(miuiIntent);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent huaweiIntent = new Intent();
            huaweiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            huaweiIntent.setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"
            ));
            context.startActivity(huaweiIntent);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent samsungIntent = new Intent();
            samsungIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            samsungIntent.setComponent(new ComponentName(
                    "com.samsung.android.permissioncontroller",
                    "com.samsung.android.permissioncontroller.app.ui.SpecialAppAccessActivity"
            ));
            context.startActivity(samsungIntent);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent oppoIntent = new Intent();
            oppoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            oppoIntent.setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"
            ));
            context.startActivity(oppoIntent);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The settings button opens this app's details page, where the permission can be granted by
     * hand; cancel does nothing.
     */
    private void showPermissionSettingsDialog(String message) {
        new IOSDialog(requireContext())
                .setTitle("نیاز به دسترسی")
                .setMessage(message)
                .setPositive("باز کردن تنظیمات", v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
                    startActivity(intent);
                })
                .setNegative("لغو", v -> {})
                .show();
    }
    /**
     * Starts the service and records it as on, but only when no instance is running. When one
     * already runs, nothing is started and the stored flag is left unchanged.
     */
    private void startGrowthService(Context ctx) {
        Intent intent = new Intent(ctx, GrowthDetectionService.class);
        if (!isServiceRunning(GrowthDetectionService.class)) {
            ContextCompat.startForegroundService(getContext(), intent);
            SharedPref.write("growthServiceEnabled", true);
        }
    }
    /**
     * Stops the service and records it as off, whether or not it was running.
     */
    private void stopGrowthService(Context ctx) {
        ctx.stopService(new Intent(ctx, GrowthDetectionService.class));
        SharedPref.write("growthServiceEnabled", false);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101 is handled. If the permission is still missing and there is no
        // rationale to show after a request, the user has chosen not to be asked again, so only
        // the settings page can grant it.
        if (requestCode == 101) {
            if (!PermissionManager.hasNotificationPermission(requireContext()) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // کاربر "Don't ask again" زده
                showPermissionSettingsDialog(
                        "برای نمایش هشدار رشد، باید دسترسی نوتیفیکیشن فعال باشد."
                );
            }
        }
    }
    /**
     * Second step of enabling growth detection, reached after notifications are granted. If
     * overlay permission is missing, the user is sent to its settings through
     * overlayPermissionLauncher, whose callback resumes at startGrowthService.
     */
    private void checkOverlayAndStartService() {
        Context ctx = requireContext();

        // 1️⃣ اول چک کن overlay داده شده یا نه
        if (!Settings.canDrawOverlays(ctx)) {
            overlayPermissionLauncher.launch(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName())
            ));
            return;
        }

        // 2️⃣ اگر overlay داده شده
        if (SharedPref.read(SharedPref.coinType, "ALL").equals("ALL")) {
            new IOSDialog(ctx)
                    .setTitle("راهنما")
                    .setMessage("برای عملکرد بهتر برنامه توصیه می‌شود فقط یک بازار ارزی (تومان یا تتر) را انتخاب کنید.")
                    .setPositive("باشه", v -> startGrowthService(ctx))
                    .show();
        } else {
            // 3️⃣ اجرای مستقیم سرویس در صورت داشتن تمام دسترسی‌ها
            startGrowthService(ctx);
        }
    }
    /**
     * Matches running services by class name. It needs the fragment attached, because
     * getActivity() is dereferenced.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One-time check 20 seconds after the view is built. If the fragment is still attached and the
     * list is empty, a toast tells the user and the symbol fetch runs again.
     */
    private void checkListAfterDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isAdded() || getActivity() == null) return;
            if (symbols == null || symbols.isEmpty()) {
                Toast.makeText(getContext(), "در حال بازسازی لیست...", Toast.LENGTH_LONG).show();
                fetchAllSymbols();
            }
        }, 20000); // 20 ثانیه
    }


}
