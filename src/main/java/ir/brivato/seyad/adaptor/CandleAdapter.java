/*
 * Adapter for a RecyclerView of market cards, one per trading symbol, each showing price stats,
 * the first and last recent trades, a candlestick chart, a signal, a risk level, a score and
 * buttons for favorite and price alerts. The caller passes in a map of SymbolModel objects, and
 * setSymbols chooses which keys appear and in what order. The update* methods write into the
 * matching model and rebind only that row, and onBindViewHolder reads the model back into the
 * views. Tapping a row's chart expands or collapses it through expandedPosition. The alert dialog
 * saves a target price in SharedPref and starts PriceAlertService.
 */
package ir.brivato.seyad.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;

import ir.brivato.seyad.CandleResponse;
import ir.brivato.seyad.R;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.model.MarketStats;
import ir.brivato.seyad.model.SymbolModel;
import ir.brivato.seyad.model.TradeResponse;
import ir.brivato.seyad.service.PriceAlertService;
import ir.brivato.seyad.snackbar.SnackbarBottom;
import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.SignalCalculator;
import ir.brivato.seyad.tools.SignalUiMapper;
import ir.brivato.seyad.viewModel.MarketViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are identified by symbol string, and per-row state lives in the shared data map rather than
 * in the holders. Because holders are recycled, onBindViewHolder must reset every view it touches,
 * or a row can show another symbol's values.
 */
public class CandleAdapter extends RecyclerView.Adapter<CandleAdapter.VH> {
    /**
     * Map from full symbol to its model, received from the caller. The adapter reads it and also
     * adds placeholders to it, so every symbol shown in a row must have an entry here, because
     * onBindViewHolder dereferences the model without a null check.
     */
    private Map<String, SymbolModel> data;
    /**
     * Symbols in display order. Row position equals index in this list, so the update methods look
     * up rows with indexOf and skip symbols that are not shown.
     */
    private List<String> symbols = new ArrayList<>();
    /**
     * Adapter position of the one row drawn at full-width height, or -1 when every row is
     * collapsed. Only the chart click listener in VH changes it.
     */
    private int expandedPosition = -1;
    private OnItemButtonClickListener listener;
    private OnFavoriteChangeListener favoriteChangeListener;
    private OnTradeClickListener tradeClickListener;
    /**
     * Full list from the most recent setSymbols call. filterList does not change it, so a filtered
     * view can be undone by filtering back to this list.
     */
    private List<String> originalSymbols;


    /**
     * Latest signal per symbol, written by updateSignal and read at bind time. It is kept apart
     * from SymbolModel, so a signal can be stored before a model exists.
     */
    private Map<String, SignalCalculator.SignalType> signalMap = new HashMap<>();

    private Map<String, Double> scoreMap = new HashMap<>();
    private Map<String, String> riskMap = new HashMap<>();

    /**
     * Keeps the caller's map itself rather than a copy, so models added here or changed by the
     * caller are seen by both sides.
     */
    public CandleAdapter(Map<String, SymbolModel> data) {
        this.data = data;
    }

    public List<String> getSymbols() {
        return symbols;
    }

    /**
     * Replaces both the displayed list and the original list with copies of newSymbols. It then
     * adds an empty SymbolModel for each symbol not already in data, which keeps onBindViewHolder
     * from meeting a missing model. Existing models for a symbol are kept, so data that has
     * already arrived survives a list change.
     */
    public void setSymbols(List<String> newSymbols) {
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return symbols.size();
            }

            @Override
            public int getNewListSize() {
                return newSymbols.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return symbols.get(oldItemPosition).equals(newSymbols.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return areItemsTheSame(oldItemPosition, newItemPosition);
            }
        });

        // Copies are taken so that later changes to the caller's list cannot shift row positions
        // behind the adapter's back.
        this.symbols = new ArrayList<>(newSymbols);
        this.originalSymbols = new ArrayList<>(newSymbols);

        // Placeholders must be added before the rebind below, because binding reads
        // data.get(symbol) for every visible row.
        for (String symbol : newSymbols) {
            if (!data.containsKey(symbol)) {
                data.put(symbol, new SymbolModel(symbol));
            }
        }

        // Every row is rebound, so rows whose symbol kept its position also get fresh views.
        notifyDataSetChanged();
    }


    /**
     * Returns null both for an unknown symbol and for a known symbol whose trades have not arrived
     * yet.
     */
    public TradeResponse getTradeResponse(String symbol) {
        SymbolModel model = this.data.get(symbol);
        if (model != null) {
            return model.tradeResponse;
        }
        return null;
    }

    public SymbolModel getSymbolModel(String symbol) {
        return this.data.get(symbol);
    }

    /**
     * Stores the candle series and rebinds the row when the symbol is visible. For an unknown
     * symbol nothing is stored, so candles for a symbol must come after setSymbols has created its
     * model.
     */
    public void updateCandle(String symbol, CandleResponse candle) {
        SymbolModel model = data.get(symbol);
        if (model != null) {
            model.candle = candle;
            int index = symbols.indexOf(symbol);
            if (index >= 0) notifyItemChanged(index);
        }
    }

    /**
     * Stores the whole trade response and takes element 0 as the model's last trade. That matches
     * onBindViewHolder, which shows element 0 as the newest trade. A null or empty response still
     * replaces the old one, and the row then shows its waiting placeholders.
     */
    public void updateTrades(String symbol, TradeResponse trades) {
        SymbolModel model = data.get(symbol);
        if (model != null) {
            model.tradeResponse = trades;
            if (trades != null && !trades.getTrades().isEmpty()) {
                model.lastTrade = trades.getTrades().get(0); // آخرین trade
            }
            int index = symbols.indexOf(symbol);
            if (index >= 0) notifyItemChanged(index);
        }
    }

    /**
     * Stores new stats and rebinds only when there were no stats before or one of the compared
     * fields changed. This avoids redrawing the row, and its chart, on ticks that repeat the same
     * numbers.
     */
    public void updateMarketStats(String symbol, MarketStats newStats) {
        SymbolModel model = data.get(symbol);
        if (model != null) {
            MarketStats old = model.stats;
            // Each comparison here uses !=, so for any getter that returns an object rather than a
            // primitive, the check compares references and not values.
            if (old == null || old.getLatest() != newStats.getLatest()
                    || old.getDayChange() != newStats.getDayChange()
                    || old.getDayHigh() != newStats.getDayHigh()
                    || old.getDayLow() != newStats.getDayLow()
                    || old.getVolumeDst() != newStats.getVolumeDst()
                    || old.getRiskScore() != newStats.getRiskScore()
                    || old.getRiskLevel() != newStats.getRiskLevel()
                    || old.getVolumeSrc() != newStats.getVolumeSrc()) {

                model.stats = newStats;
                int index = symbols.indexOf(symbol);
                if (index >= 0) notifyItemChanged(index);
            }
        }
    }

    /**
     * Returns null for an unknown symbol as well as for a model that has no stats yet.
     */
    public MarketStats getMarketStats(String symbol) {
        SymbolModel model = data.get(symbol);
        if (model != null) {
            return model.stats;
        }
        return null;
    }


    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_candle, parent, false));
    }

    /**
     * Fills one card from its SymbolModel in this order: row height, favorite state, symbol label,
     * risk, signal, candle chart, trades, 24-hour stats, score, and then the alert button. Click
     * listeners are set again on every bind, so each one captures the symbol now bound to this
     * holder.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The model is assumed non-null. setSymbols provides that for its symbols, and filterList
        // callers must pass symbols that already have models.
        String symbol = symbols.get(position);
        SymbolModel model = data.get(symbol);

        boolean isToman = symbol.endsWith("IRT");
        boolean isUSD = symbol.endsWith("USDT");

        // Heights come from the device screen width. On a 1080-pixel-wide screen an expanded row
        // is 1080 high and every other row is 540.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int halfHeight = screenWidth / 2;

        // تنظیم ارتفاع ثابت کارت
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();


// تنظیم ارتفاع آیتم
        if (position == expandedPosition) {
            // This branch is taken only for the row whose position the chart click listener
            // stored.
            params.height = screenWidth; // برابر عرض صفحه
        } else {
            params.height = halfHeight; // نصف عرض صفحه
        }


        holder.itemView.setLayoutParams(params);


        // فعال بودن featured
        boolean featured = SharedPref.containsInList(SharedPref.favorites, symbol);

        // The initial tint comes from the saved favorites at bind time.
        if (featured) {
            holder.btnFavorite.setColorFilter(Color.YELLOW);
        } else {
            holder.btnFavorite.setColorFilter(Color.parseColor("#1D1A17"));
        }

        // The click handler reads SharedPref again instead of reusing featured, so repeated taps
        // toggle correctly even though this lambda was created at bind time.
        holder.btnFavorite.setOnClickListener(v -> {

            // The item view's context is cast to ViewModelStoreOwner, so the list has to live in a
            // context that implements it. The provider returns the MarketViewModel kept by that
            // owner.
            MarketViewModel viewModel = new ViewModelProvider((ViewModelStoreOwner) holder.itemView.getContext()).get(MarketViewModel.class);

            // The tint is set here directly, without rebinding, and the ViewModel and the optional
            // listener are told of the change with the new state.
            if (SharedPref.containsInList(SharedPref.favorites, symbol)) {

                holder.btnFavorite.setColorFilter(Color.parseColor("#1D1A17"));
                viewModel.removeFavorite(symbol);
                if (favoriteChangeListener != null) favoriteChangeListener.onFavoriteChanged(symbol, false);

            } else {

                holder.btnFavorite.setColorFilter(Color.YELLOW);
                viewModel.addFavorite(symbol);
                if (favoriteChangeListener != null) favoriteChangeListener.onFavoriteChanged(symbol, true);

            }
        });

        holder.live.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemButtonClick(symbol);
            }
        });

        // The quote suffix is cut off for display and replaced by a currency icon. For example,
        // BTCIRT shows as BTC and BTCUSDT shows as BTC, and a symbol with neither suffix is shown
        // in full.
        if (isToman) {
            holder.symbol.setText(symbol.substring(0, symbol.length() - 3));
            holder.many.setImageResource(R.drawable.ic_coin_toman);
        } else if (isUSD) {
            holder.symbol.setText(symbol.substring(0, symbol.length() - 4));
            holder.many.setImageResource(R.drawable.ic_coin_dollar);
        } else {
            holder.symbol.setText(symbol);
        }

        // Nothing on the risk label changes while riskLevel is null. A non-null but empty value
        // clears the text and makes it gray.
        String risk = model.riskLevel;
        if (risk != null) {
            if (risk != null && !risk.isEmpty()) {
                holder.riskText.setText("ریسک: " + risk);

                // 🎨 رنگ‌بندی بر اساس سطح ریسک
                switch (risk) {
                    case "LOW":
                        holder.riskText.setTextColor(Color.parseColor("#00FF00"));
                        break;
                    case "MEDIUM":
                        holder.riskText.setTextColor(Color.parseColor("#FFFF00"));
                        break;
                    case "HIGH":
                        holder.riskText.setTextColor(Color.parseColor("#FF4444"));
                        break;
                }
            } else {
                holder.riskText.setText("");
                holder.riskText.setTextColor(Color.GRAY);
            }
        }

        // This sets the latest price early. The stats block further down sets it again, with a
        // placeholder when the market is closed or every value is zero.
        if (model.stats != null) {
            holder.latestText.setText(Tools.convertBuy(symbol, String.valueOf(model.stats.getLatest())));
        }

        // The font is loaded from the app's assets on each bind and is used below for the chart's
        // no-data text and its axes.
        Typeface brivatoFont = Typeface.createFromAsset(holder.itemView.getContext().getAssets(), "brivato_en_fa.ttf");
        holder.candleChart.setNoDataTextTypeface(brivatoFont);

        // With no signal stored yet, the row shows a monitoring label and the hold icon instead of
        // mapping a signal type.
        SignalCalculator.SignalType signal = signalMap.get(symbol);
        if (signal != null) {
            SignalUiMapper.UiState ui = SignalUiMapper.map(signal);
            holder.signalText.setText(ui.label);
            holder.signalText.setTextColor(holder.itemView.getContext().getColor(ui.colorRes));
            holder.signalIcon.setImageResource(ui.iconRes);
        } else {
            holder.signalText.setText("در حال پایش");
            holder.signalText.setTextColor(Color.GRAY);
            holder.signalIcon.setImageResource(R.drawable.ic_signal_hold);
        }

        // Cleared first so a recycled holder without candles does not keep the previous symbol's
        // high and low.
        holder.candelLowText.setText("");
        holder.candelHighText.setText("");
        // The chart is drawn only when a candle response exists, its status field is exactly "ok",
        // its time list is non-empty, and stats exist. Stats are needed because they supply the
        // symbol used for the data set label and for formatting the candle high and low. Any other
        // case clears the chart and shows a waiting message.
        if (model.candle != null && model.stats != null && "ok".equals(model.candle.s) && model.candle.t != null && !model.candle.t.isEmpty()) {

            // Entries use the index as the x value. Three timestamps therefore give candles at x =
            // 0, 1 and 2.
            List<CandleEntry> entries = convertToEntries(model.candle);

            if (!entries.isEmpty()) {

                // The last entry is the most recent candle in response order.
                holder.candelLowText.setText(Tools.convertBuyCandle(model.stats.getSymbol(), String.valueOf(entries.get(entries.size() - 1).getLow())));
                holder.candelHighText.setText(Tools.convertBuyCandle(model.stats.getSymbol(), String.valueOf(entries.get(entries.size() - 1).getHigh())));

                // A new data set is built on every bind, so styling below is applied fresh each
                // time and is not inherited from the previous symbol on a recycled chart.
                CandleDataSet dataSet = new CandleDataSet(entries, model.stats.getSymbol());
                dataSet.setShadowColor(Color.WHITE);
                dataSet.setShadowWidth(0.5f);

// رنگ کندل‌های نزولی
                dataSet.setDecreasingColor(Color.RED);
                dataSet.setDecreasingPaintStyle(Paint.Style.FILL);

// رنگ کندل‌های صعودی
                dataSet.setIncreasingColor(Color.parseColor("#8CE2F2"));
                dataSet.setIncreasingPaintStyle(Paint.Style.FILL);

// رنگ خطی (در حالتی که open == close)
                dataSet.setNeutralColor(Color.GRAY);

                dataSet.setDrawValues(false);


                holder.candleChart.setData(new CandleData(dataSet));
                holder.candleChart.setBackgroundColor(Color.parseColor("#1E1E2E"));
                holder.candleChart.getDescription().setEnabled(false);
                holder.candleChart.getLegend().setEnabled(false);

                //  بررسی لمس
                holder.candleChart.setTouchEnabled(false); // لمس کلی حذف شود
                holder.candleChart.setScaleEnabled(false); // حذف زوم
                holder.candleChart.setPinchZoom(false);    // حذف دو انگشتی


                // گرید‌ها و محورها
                XAxis xAxis = holder.candleChart.getXAxis();
                xAxis.setEnabled(true);
                xAxis.setDrawLabels(false); // 🟡 این باعث مخفی شدن لیبل‌ها
                xAxis.setDrawGridLines(false);
                xAxis.setDrawLimitLinesBehindData(true); // قرار گرفتن زیر داده‌ها
                xAxis.setDrawAxisLine(false);
                xAxis.setAxisLineColor(Color.RED);
                xAxis.setAxisLineWidth(5f);
                // The chart object moves between symbols when its holder is recycled, so without
                // this call limit lines from earlier binds would pile up on the axis.
                xAxis.removeAllLimitLines(); // ❗ خیلی مهم برای حذف خط‌های قدیمی

                // A dashed vertical line is added at every index that is a multiple of 24, and a
                // line in another color at every index 12 past a multiple of 24. With 30 entries
                // this gives lines at 0 and 24, plus one at 12.
                for (int i = 0; i < entries.size(); i++) {


                    int hourDiff = i % 24;

                    // 🟡 روزها (بین نصف شب‌ها)
                    if (hourDiff == 0) {
                        LimitLine lineDay = new LimitLine(i, "");
                        lineDay.setLineColor(Color.parseColor("#898daa"));
                        lineDay.setLineWidth(0.2f);
                        lineDay.enableDashedLine(10f, 5f, 0f);
                        xAxis.addLimitLine(lineDay);
                    }
                    if (hourDiff == 12) {
                        LimitLine lineDay = new LimitLine(i, "");
                        lineDay.setLineColor(Color.parseColor("#000000"));
                        lineDay.setLineWidth(0.2f);
                        lineDay.enableDashedLine(10f, 5f, 0f);
                        xAxis.addLimitLine(lineDay);
                    }

                }

                // The left axis is styled but disabled, so only the right axis draws price labels
                // and grid lines.
                YAxis left = holder.candleChart.getAxisLeft();
                left.setEnabled(false);
                left.setDrawGridLines(true);
                left.setGridColor(Color.parseColor("#020202"));
                left.setGridLineWidth(0.5f);
                left.setDrawAxisLine(true);
                left.setAxisLineColor(Color.parseColor("#8484cc")); // خط محور
                left.setAxisLineWidth(0.5f);

                YAxis right = holder.candleChart.getAxisRight();
                right.setEnabled(true);
                right.setDrawGridLines(true);
                right.setGridColor(Color.parseColor("#020202"));
                right.setGridLineWidth(0.5f);
                right.setDrawAxisLine(true);
                right.setAxisLineColor(Color.parseColor("#8484cc")); // خط محور
                right.setAxisLineWidth(0.5f);
                right.setTextColor(Color.parseColor("#adf1f7"));
                right.setTextSize(10f);
                right.setTypeface(Typeface.SANS_SERIF);
                holder.candleChart.setNoDataTextTypeface(brivatoFont);
                right.setTypeface(brivatoFont);

                left.setTypeface(brivatoFont);
                xAxis.setTypeface(brivatoFont);
                holder.candleChart.invalidate();



            } else {
                holder.candleChart.clear();
                holder.candleChart.setNoDataText("کندل‌ها موجود نیستند");
            }
        } else {
            holder.candleChart.clear();
            holder.candleChart.setNoDataText("منتظر دریافت داده");
        }


        // The trade area always reports the fixed id "first", whichever trade row was tapped.
        holder.tradeView.setOnClickListener(v -> {
            if (tradeClickListener != null) {
                tradeClickListener.onTradeClicked(symbol, "first");
            }
        });


        // The trade list is read as newest first: element 0 fills the new price and time, and the
        // last element fills the old ones. With a single trade, both rows show the same trade.
        TradeResponse res = model.tradeResponse;


        // getTrades is checked for null here, while updateTrades and updateLastTrade call it
        // without that check.
        if (res != null && res.getTrades() != null && !res.getTrades().isEmpty()) {
            TradeResponse.Trade first = res.getTrades().get(0);
            TradeResponse.Trade last = res.getTrades().get(res.getTrades().size() - 1);

            holder.getBuyOld.setText(Tools.convertBuy(symbol, String.valueOf(last.getPrice())));
            holder.getBuyNew.setText(Tools.convertBuy(symbol, String.valueOf(first.getPrice())));

            // Any trade whose type is exactly "sell" gets a down arrow, and every other type gets
            // an up arrow.
            holder.getBuyOldFlsh.setText(last.getType().equals("sell") ? " ▼ " : " ▲ ");
            holder.getBuyNewFlsh.setText(first.getType().equals("sell") ? " ▼ " : " ▲ ");

            holder.getTimeOld.setText(Tools.relTime(last.getTime()));
            holder.getTimeNew.setText(Tools.relTime(first.getTime()));

        } else {

            holder.getBuyOld.setText("منتظر دریافت داده");
            holder.getBuyNew.setText("");
            holder.getBuyOldFlsh.setText("");
            holder.getBuyNewFlsh.setText("");
            holder.getTimeOld.setText("");
            holder.getTimeNew.setText("");

        }

        // A closed market, or stats where the latest price, best buy, best sell and both volumes
        // are all zero, is shown with placeholder labels instead of zeros.
        if (model.stats != null) {

            // The all-zero test covers stats that exist but hold no market values yet, such as a
            // response that has not been filled in.
            if (model.stats.isClosed() || (model.stats.getLatest() == 0 && model.stats.getBestSell() == 0 && model.stats.getBestBuy() == 0 && model.stats.getVolumeDst() == 0 && model.stats.getVolumeSrc() == 0)) {
                holder.latestText.setText("منتظر دریافت داده");
                holder.dayChange.setText("تغییرات 24");
                holder.dayHighText.setText("نرخ بالا 24");
                holder.dayLowText.setText("نرخ پایین 24");
                holder.vd.setText("حجم معامله");
                holder.vs.setText("");

                holder.dayChange.setTextColor(Color.GRAY);
            } else {
                holder.latestText.setText(Tools.convertBuy(symbol, String.valueOf(model.stats.getLatest())));
                holder.dayChange.setText(model.stats.getDayChange() + "%");
                holder.dayChange.setTextColor(model.stats.getDayChange() >= 0 ? Color.GREEN : Color.RED);
                holder.dayHighText.setText(Tools.convertBuy(symbol, String.valueOf(model.stats.getDayHigh())));
                holder.dayLowText.setText(Tools.convertBuy(symbol, String.valueOf(model.stats.getDayLow())));
                holder.vd.setText(Tools.formatToNumber(String.valueOf(model.stats.getVolumeDst())));
                holder.vs.setText(Tools.convertBuy(symbol, String.valueOf(model.stats.getVolumeSrc())));
            }
        } else {
            holder.dayChange.setTextColor(Color.GRAY);
            holder.latestText.setText("قیمت");
            holder.dayChange.setText("تغییرات 24");
            holder.dayHighText.setText("سقف 24");
            holder.dayLowText.setText("کف 24");
            holder.vd.setText("حجم معامله");
            holder.vs.setText("***");
        }


        // The score comes from the model. The separate scoreMap field is not read here.
        Double score = model.score;

        if (score != null) {
            holder.scoreText.setText("امتیاز: " + String.format("%.2f", score));
            // Scores of 0.7 and above are green and lower scores are red. For example, 0.756 is
            // shown as 0.76 in green and 0.69 in red, formatted with the default locale.
            if (score >= 0.7)
                holder.scoreText.setTextColor(Color.GREEN);
            else
                holder.scoreText.setTextColor(Color.RED);
        } else {
            holder.scoreText.setText("در حال پایش");
            holder.scoreText.setTextColor(Color.GRAY);
        }


        // رخداد دکمه تنظیم هشدار
        holder.btnAlert.setOnClickListener(v -> {
            showAlertDialog(holder.itemView.getContext(), symbol);
        });

    }


    /**
     * Builds and shows the price alert dialog for one symbol. It pre-fills the input with the
     * current price, formats the input with digit grouping while the user types, and on OK saves
     * the target together with an UP or DOWN direction.
     */
    private void showAlertDialog(Context ctx, String symbol) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_price_alert, null);
        EditText etPrice = view.findViewById(R.id.etAlertPrice);
        TextView symbolAlart = view.findViewById(R.id.symbolAlart);
        TextView buyText = view.findViewById(R.id.buy);
        RadioGroup rgType = view.findViewById(R.id.rgAlertType);


        // The symbol must be a key in data, because its model is dereferenced without a check.
        MarketStats stats = this.data.get(symbol).stats;
        if (stats != null) {
            // The editable field gets the price through convertBuyRemove, which is a different
            // helper from the one used for the read-only text, so the pre-filled value is in the
            // form the input formatter below expects.
            etPrice.setText(Tools.convertBuyRemove(symbol, String.valueOf(stats.getLatest())));
            buyText.setText(Tools.convertBuy(symbol, String.valueOf(stats.getLatest())));

        } else {
            etPrice.setText("");

        }

        // The caret is moved to the end on each tap, so digits typed after tapping are added after
        // the current value.
        etPrice.setOnClickListener(v -> {
            etPrice.setSelection(etPrice.getText().length());
            Log.d("showAlertDialog", String.valueOf(etPrice.getSelectionEnd()));
            Log.d("showAlertDialog", String.valueOf(etPrice.getSelectionStart()));
        });

        etPrice.setOnFocusChangeListener((v, hasFocus) -> {
            // The selection is posted so that it runs after the EditText finishes its own focus
            // handling, which would otherwise put the caret back where the touch landed.
            etPrice.post(() -> etPrice.setSelection(etPrice.getText().length()));
        });

        symbolAlart.setText(Tools.removeSymbolEnd(symbol));

        // Reformats the input after every change. Calling setText inside afterTextChanged fires
        // this watcher again, and the isEditing flag makes those nested calls return at once.
        etPrice.addTextChangedListener(new TextWatcher() {
            private boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each early return below clears the flag itself, because the reset at the end of
                // the method is skipped by a return.
                if (isEditing) return;
                isEditing = true;

                try {
                    String input = s.toString();

                    // A lone dot is left as it is, so the user can start a decimal number.
                    if (input.equals(".")) {
                        isEditing = false;
                        return;
                    }

                    // Grouping commas from the previous round are removed first, so the number is
                    // regrouped from raw digits each time.
                    String cleanString = input.replace(",", "");

                    if (cleanString.isEmpty()) {
                        etPrice.setText("");
                        isEditing = false;
                        return;
                    }

                    // A trailing dot is kept with no grouping applied, so the user can go on to
                    // type decimal digits, for example 1234. stays 1234. until more digits arrive.
                    if (cleanString.endsWith(".")) {
                        etPrice.setText(cleanString);
                        etPrice.setSelection(cleanString.length()); // مکان‌نما بعد از نقطه بماند
                        isEditing = false;
                        return;
                    }

                    String formatted;
                    // For every suffix only the integer part is grouped, and the decimal digits
                    // are appended unchanged. USDT values go through the dollar formatter with its
                    // " $" ending removed, so the field holds only numbers and separators.
                    if (symbol.endsWith("IRT")) {
                        if (cleanString.contains(".")) {
                            String[] parts = cleanString.split("\\.");
                            String intPart = parts[0];
                            String decimalPart = parts.length > 1 ? parts[1] : "";
                            formatted = Tools.formatToNumber(intPart) + "." + decimalPart;
                        } else {
                            formatted = Tools.formatToNumber(cleanString);
                        }
                    } else if (symbol.endsWith("USDT")) {
                        if (cleanString.contains(".")) {
                            String[] parts = cleanString.split("\\.");
                            String intPart = parts[0];
                            String decimalPart = parts.length > 1 ? parts[1] : "";
                            formatted = Tools.formatToDollar(intPart).replace(" $", "") + "." + decimalPart;
                        } else {
                            formatted = Tools.formatToDollar(cleanString).replace(" $", "");
                        }
                    } else {
                        // نمادهای بدون پسوند خاص
                        if (cleanString.contains(".")) {
                            String[] parts = cleanString.split("\\.");
                            String intPart = parts[0];
                            String decimalPart = parts.length > 1 ? parts[1] : "";
                            formatted = Tools.formatToNumber(intPart) + "." + decimalPart;
                        } else {
                            formatted = Tools.formatToNumber(cleanString);
                        }
                    }

                    // Setting the text fires the watcher again, which the isEditing flag turns
                    // away. The caret is then put at the end of the new text.
                    etPrice.setText(formatted);
                    etPrice.setSelection(formatted.length());
                } catch (Exception ex) {
                    // خطا نادیده گرفته شود
                }

                // This reset also runs after a caught exception, so a failed format cannot leave
                // the watcher stuck and ignoring all later edits.
                isEditing = false;
            }
        });


        // Tapping outside does not close the dialog, so it ends only through OK, Cancel, the
        // equal-price case or back navigation.
        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AlertDialogCustom).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);

        // The window is styled after show, when getWindow returns the window the dialog really
        // uses.
        dialog.show();
        // اعمال استایل شفاف به پنجره
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }


        Button okBtn = view.findViewById(R.id.btnOk);

        Button cancelBtn = view.findViewById(R.id.btnCancel);


        // Validates the typed price, turns it into a number in the same units as the stats, picks
        // a direction by comparing it with the latest price, and then saves the alert and makes
        // sure the alert service is running.
        okBtn.setOnClickListener(v -> {
            String inputPrice = etPrice.getText().toString().trim();

            if (inputPrice.isEmpty()) {
                etPrice.setError("قیمت را وارد کنید");
                return;
            }


            // Commas come from the formatter above and are removed so that Double.parseDouble
            // accepts the text.
            inputPrice = inputPrice.replace(",", "");

// اگر نماد به IRT ختم شود، قیمت را ضربدر 10 کن
            if (symbol.endsWith("IRT")) {
                // For IRT symbols, the number saved and compared is ten times the typed value. For
                // example, typing 1,500 gives 15000.0. If parsing fails here, the text is left as
                // it was and the parse below reports the error.
                try {
                    double priceValue = Double.parseDouble(inputPrice);
                    priceValue *= 10;
                    inputPrice = String.valueOf(priceValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }


            // Any text that still cannot be parsed shows the same error as an empty field.
            double targetPrice;
            try {
                targetPrice = Double.parseDouble(inputPrice);
            } catch (NumberFormatException e) {
                etPrice.setError("قیمت را وارد کنید");
                return;
            }
            // Stats are read again at press time rather than at dialog creation, so the direction
            // uses the latest price received while the dialog was open.
            MarketStats stats2 = this.data.get(symbol).stats;
            if (stats2 == null) {
                Toast.makeText(ctx, "قیمت لحظه‌ای در دسترس نیست", Toast.LENGTH_SHORT).show();
                return;
            }

            double latest = stats2.getLatest();

            String type;

            // With a latest price of 100, a target of 120 is saved as UP and a target of 80 as
            // DOWN. A target equal to the latest price saves nothing: it shows a snackbar and
            // closes the dialog.
            if (targetPrice > latest) {
                type = "UP";
            } else if (targetPrice < latest) {
                type = "DOWN";
            } else {
                // ctx is cast to Activity for the snackbar, so the dialog has to be opened from an
                // activity context.
                SnackbarBottom.show((Activity) ctx,
                        "ارز" + symbol + " همین حالا به قیمت هدف " + Tools.convertBuy(symbol, String.valueOf(targetPrice)) + " رسید!", false,3000);
                dialog.dismiss();
                return;
            }

            // Save alert: symbol, targetPrice, type
            String value = inputPrice + "|" + type;
            // The saved value has the form price|direction, for example 15000.0|UP, and it is
            // keyed by the full symbol.
            Log.d("showAlertDialog", value);

            // The value is written to SharedPref before the service starts, so the service can
            // find the new alert when it reads the map.
            SharedPref.addToMap(SharedPref.priceAlertMap, symbol, value);

            // Start alert service
            Map<String, String> map = SharedPref.readMap(SharedPref.priceAlertMap);

            // The service is started only when the stored map holds at least one alert.
            if (map != null && !map.isEmpty()) {
                ContextCompat.startForegroundService(ctx, new Intent(ctx, PriceAlertService.class));
            }


            Toast.makeText(ctx, "هشدار ثبت شد", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

    }


    /**
     * Counts the visible, possibly filtered, list and not the data map. Models for hidden symbols
     * stay in data without rows.
     */
    @Override
    public int getItemCount() {
        return symbols.size();
    }

    /**
     * Builds one CandleEntry per timestamp, using the index as x and high, low, open and close as
     * the values. The count comes from the time list, so the h, l, o and c lists must be at least
     * that long. An empty time list gives an empty list.
     */
    public List<CandleEntry> convertToEntries(CandleResponse response) {
        List<CandleEntry> entries = new ArrayList<>();
        // Values are narrowed to float because chart entries store floats, so very large or very
        // precise prices lose digits on the chart.
        for (int i = 0; i < response.t.size(); i++) {
            float high = response.h.get(i).floatValue();
            float low = response.l.get(i).floatValue();
            float open = response.o.get(i).floatValue();
            float close = response.c.get(i).floatValue();
            entries.add(new CandleEntry(i, high, low, open, close));
        }
        return entries;
    }


    /**
     * Holds the views of one card. Because it is an inner class, its chart click listener can read
     * and change the adapter's expandedPosition and call notifyItemChanged directly.
     */
    class VH extends RecyclerView.ViewHolder {
        TextView riskText, getBuyOld, getBuyNew, getBuyOldFlsh, getBuyNewFlsh, getTimeOld, getTimeNew, symbolText, bestSellText, bestBuyText, dayOpenText, dayCloseText, dayChangeText, symbol;
        ImageView many, live, btnFavorite, btnAlert;
        ImageView signalIcon;


        LinearLayout tradeView;

        TextView scoreText;
        CandleStickChart candleChart;
        TextView latestText, dayChange, dayHighText, dayLowText, candelHighText, candelLowText, vs, vd;
        TextView signalText;    // متن سیگنال

        /**
         * Finds every view the adapter fills and attaches the listeners that do not depend on the
         * bound symbol: the pass-through touch listener and the chart's expand toggle.
         */
        VH(@NonNull View itemView) {
            super(itemView);
            riskText = itemView.findViewById(R.id.tvRisk);
            signalText = itemView.findViewById(R.id.signalText);
            signalIcon = itemView.findViewById(R.id.signalIcon);
            btnAlert = itemView.findViewById(R.id.btnAlert);
            live = itemView.findViewById(R.id.live); // لایو
            many = itemView.findViewById(R.id.many); // واحد
            tradeView = itemView.findViewById(R.id.tradeView);
            btnFavorite = itemView.findViewById(R.id.btnFavorite);
            candelLowText = itemView.findViewById(R.id.candelLowText);
            candelHighText = itemView.findViewById(R.id.candelHighText);
            symbol = itemView.findViewById(R.id.symbol);
            candleChart = itemView.findViewById(R.id.candleChart);

            getTimeNew = itemView.findViewById(R.id.getTimeNew);
            getTimeOld = itemView.findViewById(R.id.getTimeOld);
            getBuyOld = itemView.findViewById(R.id.getBuyOld);
            getBuyNew = itemView.findViewById(R.id.getBuyNew);
            getBuyOldFlsh = itemView.findViewById(R.id.getBuyOldFlsh);
            getBuyNewFlsh = itemView.findViewById(R.id.getBuyNewFlsh);


            dayChange = itemView.findViewById(R.id.dayChange);
            vs = itemView.findViewById(R.id.vs);
            vd = itemView.findViewById(R.id.vd);
            scoreText = itemView.findViewById(R.id.scoreText);


            getBuyNew = itemView.findViewById(R.id.getBuyNew);

            // Returning false means the touch is not consumed, so these text views keep their
            // normal touch handling and the event can still reach the views around them.
            View.OnTouchListener ignoreTouchListener = (v, event) -> {
                return false;
            };

            getTimeOld.setOnTouchListener(ignoreTouchListener);

            getTimeNew.setOnTouchListener(ignoreTouchListener);

            getBuyOld.setOnTouchListener(ignoreTouchListener);

            getBuyNew.setOnTouchListener(ignoreTouchListener);

            // Tapping the chart of the expanded row collapses it, and tapping any other row's
            // chart makes that row the expanded one. For example, with row 2 expanded, tapping row
            // 5 sets expandedPosition to 5 and rebinds rows 2 and 5, so row 2 shrinks and row 5
            // grows.
            candleChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Update the state as expanded, itemHeight get's set in onBindViewHolder

                    int temp = expandedPosition;
                    // Collapse if the clicked item is already expanded, otherwise expand it
                    if (getAdapterPosition() == expandedPosition)
                        expandedPosition = -1;
                    else
                        expandedPosition = getAdapterPosition();

                    // Reset the old state recycler item
                    notifyItemChanged(temp);

                    // Change the state of currently clicked item
                    // onBindViewHolder will be called for the recycler view items
                    notifyItemChanged(expandedPosition);

                }
            });

            latestText = itemView.findViewById(R.id.latestText);
            dayHighText = itemView.findViewById(R.id.dayHighText);
            dayLowText = itemView.findViewById(R.id.dayLowText);
        }
    }


    public interface OnItemButtonClickListener {
        void onItemButtonClick(String symbol);
    }

    public interface OnFavoriteChangeListener {
        void onFavoriteChanged(String symbol, boolean isFavorite);
    }

    public interface OnTradeClickListener {
        void onTradeClicked(String symbol, String tradeId);
    }

    /**
     * Only one listener of each kind is kept. Setting a new one replaces the old one, and passing
     * null stops the callbacks.
     */
    public void setOnItemButtonClickListener(OnItemButtonClickListener listener) {
        this.listener = listener;
    }

    public void setOnFavoriteChangeListener(OnFavoriteChangeListener listener) {
        this.favoriteChangeListener = listener;
    }

    public void setOnTradeClickListener(OnTradeClickListener listener) {
        this.tradeClickListener = listener;
    }

    /**
     * Shows a subset without touching originalSymbols or data. The list is used as given and not
     * copied, and every symbol in it must already have a model in data, because binding
     * dereferences it.
     */
    public void filterList(List<String> filteredSymbols) {
        this.symbols = filteredSymbols;
        notifyDataSetChanged();
    }


    /**
     * Signals are stored even for symbols that are not visible and are shown when that row is next
     * bound.
     */
    public void updateSignal(String symbol, SignalCalculator.SignalType signalType) {
        // ذخیره سیگنال جدید
        signalMap.put(symbol, signalType);

        // پیدا کردن موقعیت آیتم در لیست و نوتیفای کردن آداپتر
        int position = symbols.indexOf(symbol);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Stores the risk level shown on the card. Unknown symbols are ignored and nothing is stored
     * for them.
     */
    public void updateRisk(String symbol,String riskLevel) {

        SymbolModel model = this.data.get(symbol);
        if (model != null) {
            model.riskLevel = riskLevel;

            int index = symbols.indexOf(symbol);
            if (index >= 0) notifyItemChanged(index);
        }
    }

    /**
     * Returns 0 for an unknown symbol. For a known symbol it may return null, which the card shows
     * as still monitoring.
     */
    public Double getScore(String symbol) {
        SymbolModel model = this.data.get(symbol);

        if (model == null) {
            return 0D;
        }

        return model.score;
    }

    /**
     * Returns an empty string for an unknown symbol. For a known symbol it may return null when no
     * risk has been set.
     */
    public String getRisk(String symbol) {
        SymbolModel model = this.data.get(symbol);

        if (model == null) {
            return "";
        }

        return model.riskLevel;
    }


    /**
     * Like the other update methods, this writes only to an existing model and rebinds only when
     * the symbol is visible.
     */
    public void updateScore(String symbol, double score) {
        Log.d("updateScore", symbol);
        SymbolModel model = this.data.get(symbol);
        if (model != null) {
            model.score = score;

            int index = symbols.indexOf(symbol);
            if (index >= 0) {
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Replaces the stored trades with a one-item list holding just this trade, but only when there
     * were no trades or the price differs from the oldest stored trade. After the first
     * replacement, the next call therefore compares against this trade.
     */
    public void updateLastTrade(String symbol, TradeResponse.Trade trade) {
        int index = symbols.indexOf(symbol);
        if (index == -1) return;

        SymbolModel model = data.get(symbol);
        if (model == null) return;

        // model.tradeResponse.getTrades() is called without a null check, so a stored response
        // whose trade list is null would make this call throw.
        boolean shouldUpdate = model.tradeResponse == null ||
                model.tradeResponse.getTrades().isEmpty() ||
                model.tradeResponse.getTrades().get(model.tradeResponse.getTrades().size() - 1).getPrice() != trade.getPrice();

        if (shouldUpdate) {
            TradeResponse newTradeResponse = new TradeResponse();
            // A singleton list cannot be changed, so later code must replace this response rather
            // than add trades to it.
            newTradeResponse.setTrades(Collections.singletonList(trade));
            model.tradeResponse = newTradeResponse;
            model.lastTrade = trade;
            notifyItemChanged(index);
        }
    }

    /**
     * Rebinds a row after a caller has changed a SymbolModel taken from getSymbolModel directly.
     * Symbols that are hidden or unknown are ignored.
     */
    public void notifyItemChangedBySymbol(String symbol) {
        int index = symbols.indexOf(symbol);
        if (index >= 0) notifyItemChanged(index);
    }

    // گرفتن تمام نمادها
    public List<String> getOriginalSymbols() {
        // Returns the list itself, not a copy. It is null until setSymbols has been called once.
        return originalSymbols;
    }
}
