/*
 * Binds growth and drop rows from MarketTrend items. A tap asks the optional shared view model to
 * select the symbol and then moves the optional pager to page 3, the FragmentInfoCoin page of
 * MainPagerAdapter. A long press goes only to the optional listener. The colour follows isGrowing,
 * not the sign of changePercent.
 */
package ir.brivato.seyad.adaptor;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ir.brivato.seyad.MarketMonitorManager;
import ir.brivato.seyad.R;
import ir.brivato.seyad.SharedViewModel;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.model.MarketTrend;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the growth and drop lists. A tap shows the symbol's order book on page 3; a long press
 * goes to the listener. The view model and the pager may both be null.
 */
public class TrendAdapter extends RecyclerView.Adapter<TrendAdapter.VH> {

    public interface OnTrendLongClickListener {
        void onLongClick(MarketTrend trend);
    }

    private final List<MarketTrend> trends;
    private final SharedViewModel sharedViewModel;
    private final ViewPager2 viewPager;
    private final OnTrendLongClickListener listener;

    /**
     * The manager argument is not stored or used by the adapter.
     */
    public TrendAdapter(List<MarketTrend> trends, MarketMonitorManager manager, SharedViewModel sharedViewModel,
                        ViewPager2 viewPager, OnTrendLongClickListener listener) {
        // The list is held, not copied, so the caller's updates show after a notify call.
        this.trends = trends;
        this.sharedViewModel = sharedViewModel;
        this.viewPager = viewPager;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.trend_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        MarketTrend trend = trends.get(position);
        holder.symbol.setText(trend.symbol);
        holder.priceText.setText(Tools.convertBuy(trend.symbol, String.valueOf(trend.currentPrice)));
        // Locale.US keeps a dot as the decimal separator, e.g. 3.5 shows as 3.50%.
        holder.change.setText(String.format(Locale.US, "%.2f%%", trend.changePercent));
        // Colour comes from isGrowing alone, so a negative changePercent with isGrowing true still
        // shows green.
        holder.change.setTextColor(trend.isGrowing ? Color.GREEN : Color.RED);
        holder.growthCountText.setText("▲ " + trend.growthCount);
        holder.dropCountText.setText("▼ " + trend.dropCount);
        // A time of zero or below means no trade time, and the field is left blank.
        holder.firstTradeTimeText.setText(trend.firstTradeTime > 0 ? Tools.relTime(trend.firstTradeTime) : "");
        holder.lastTradeTimeText.setText(trend.lastTradeTime > 0 ? Tools.relTime(trend.lastTradeTime) : "");
        holder.itemView.setOnClickListener(v -> {
            // The symbol is selected before the page changes, so page 3 opens with the symbol
            // already chosen.
            if (sharedViewModel != null) sharedViewModel.selectSymbol(trend.symbol);
            if (viewPager != null) viewPager.setCurrentItem(3);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onLongClick(trend);
            // Returning true consumes the long press even when there is no listener.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return trends.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView symbol, priceText, change, growthCountText, dropCountText, firstTradeTimeText, lastTradeTimeText;

        VH(@NonNull View itemView) {
            super(itemView);
            symbol = itemView.findViewById(R.id.symbol);
            priceText = itemView.findViewById(R.id.priceText);
            change = itemView.findViewById(R.id.change);
            growthCountText = itemView.findViewById(R.id.growthCountText);
            dropCountText = itemView.findViewById(R.id.dropCountText);
            firstTradeTimeText = itemView.findViewById(R.id.firstTradeTimeText);
            lastTradeTimeText = itemView.findViewById(R.id.lastTradeTimeText);
        }
    }
}
