/*
 * Binds a live price cell per symbol and passes taps and long presses to the optional listener. A
 * price that does not parse is shown raw, as is the initial price when no change can be computed.
 * Otherwise the change is the percentage from the initial price, coloured by its sign. Click
 * handlers read the row's current position so the item they pass matches the list at tap time.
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
import ir.brivato.seyad.model.SymbolData;

import java.util.List;
import java.util.Locale;

/**
 * One live price cell per symbol: its price and the change since its initial price. Prices not
 * received yet ("...") are shown as they are. The listener may be null.
 */
public class SymbolAdapter extends RecyclerView.Adapter<SymbolAdapter.VH> {

    public interface OnSymbolClickListener {
        void onLongClick(SymbolData item, int position);

        void onClick(SymbolData item, int position);
    }

    private final List<SymbolData> items;
    private final OnSymbolClickListener listener;

    /**
     * The list is held, not copied; the caller changes it and then notifies.
     */
    public SymbolAdapter(List<SymbolData> items, OnSymbolClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.crypto_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        SymbolData item = items.get(position);
        holder.tvSymbol.setText(item.symbol);
        // Both values are parsed once, and null means not a number.
        Double price = parse(item.price), initial = parse(item.initialPrice);
        holder.tvPrice.setText(price == null ? item.price : Tools.convertBuy(item.symbol, item.price));
        // Also covers an initial price of zero, which would divide by zero below.
        if (price == null || initial == null || initial == 0) {
            holder.tvUpDown.setText(item.initialPrice);
            holder.tvUpDown.setTextColor(Color.GRAY);
        } else {
            // Price 110 with initial 100 gives (110 - 100) / 100 * 100 = 10.00%, shown green; 90
            // gives -10.00% in red.
            double change = (price - initial) / initial * 100;
            // Locale.US keeps the decimal point a dot whatever the device locale.
            holder.tvUpDown.setText(String.format(Locale.US, "%.2f%%", change));
            holder.tvUpDown.setTextColor(change > 0 ? Color.GREEN : change < 0 ? Color.RED : Color.GRAY);
        }
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onClick(items.get(pos), pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onLongClick(items.get(pos), pos);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    /**
     * Any failure, including a null string, yields null instead of throwing.
     */
    private static Double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tvSymbol, tvPrice, tvUpDown;

        VH(@NonNull View itemView) {
            super(itemView);
            tvSymbol = itemView.findViewById(R.id.tvSymbol);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvUpDown = itemView.findViewById(R.id.tvUpDown);
        }
    }
}
