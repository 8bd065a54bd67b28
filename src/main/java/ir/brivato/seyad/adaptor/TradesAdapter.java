/*
 * Binds each trade of one symbol's trade list into an item_trade row: price formatted for that
 * symbol, volume as a number, side and relative time. The symbol given to the constructor applies
 * to every row.
 */
package ir.brivato.seyad.adaptor;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.R;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.model.TradeResponse;

import java.util.List;

/**
 * Rows of the trades dialog: price, volume, buy or sell, and how long ago.
 */
public class TradesAdapter extends RecyclerView.Adapter<TradesAdapter.VH> {
    private final List<TradeResponse.Trade> trades;
    private final String symbol;

    public TradesAdapter(List<TradeResponse.Trade> trades, String symbol) {
        this.trades = trades;
        this.symbol = symbol;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trade, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        TradeResponse.Trade trade = trades.get(position);
        // Only the exact type "sell" counts as a sell; null or any other value shows as a buy in
        // green.
        boolean sell = "sell".equals(trade.getType());
        // Price and volume are turned into strings before the Tools formatters receive them.
        holder.tradePrice.setText(Tools.convertBuy(symbol, String.valueOf(trade.getPrice())));
        holder.tradeVolume.setText(Tools.formatToNumber(String.valueOf(trade.getVolume())));
        holder.tradeType.setText(sell ? "فروش" : "خرید");
        holder.tradeType.setTextColor(sell ? Color.RED : Color.GREEN);
        holder.tradeTime.setText(Tools.relTime(trade.getTime()));
    }

    @Override
    public int getItemCount() {
        return trades.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tradePrice, tradeVolume, tradeType, tradeTime;

        VH(@NonNull View itemView) {
            super(itemView);
            tradePrice = itemView.findViewById(R.id.tradePrice);
            tradeVolume = itemView.findViewById(R.id.tradeVolume);
            tradeType = itemView.findViewById(R.id.tradeType);
            tradeTime = itemView.findViewById(R.id.tradeTime);
        }
    }
}
